/*
 * Shows the latest decoded frame centred in the panel, optionally scaled to a fixed size and
 * rotated about the panel centre. It turns presses, releases, drags and key events on the panel
 * into messages for the engine's key sender. paint stores the offset and scale it used in fields,
 * and sendMouseMessage reads them back to map a mouse point to a frame pixel, so the mapping
 * follows the last paint. Frames arrive through imageReceived, which swaps the image and asks for
 * a repaint.
 */
package vrcc.gui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

import vrcc.engine.VRCCEngine;
import vrcc.engine.observer.ImageDecodeObserver;
import vrcc.types.RotationType;

public class LiveImagePanel extends JPanel implements ImageDecodeObserver, MouseMotionListener, MouseInputListener, KeyListener {

	private static final long serialVersionUID = 1442787779630726737L;
	
	/**
	 * Null until the first frame arrives; paint and sendMouseMessage both do nothing while it is
	 * null.
	 */
	private volatile BufferedImage image;
	private Dimension resizeDimension;
	private boolean resizeBicubic;
	private RotationType rotation;
	/**
	 * Top-left corner of the drawn frame before the 2 px inset, written by paint and read by
	 * sendMouseMessage.
	 */
	private int moveX, moveY;
	/**
	 * Scale used by the last paint; 1 when no resize is set or when the resize equals the frame
	 * size.
	 */
	private double scaleX;
	private double scaleY;

	public LiveImagePanel() {
		image = null;
		resizeDimension = null;
		resizeBicubic = false;
		rotation = RotationType.ORIGINAL;
		moveX = moveY = 0;
		scaleX = scaleY = 1.0;
		addMouseMotionListener(this);
		addMouseListener(this);
		addKeyListener(this);
		setFocusable(true);
	}
	
	/**
	 * Holds the panel's lock for the whole draw and recomputes scale and offset on every call from
	 * the current frame, the resize setting and the panel size.
	 */
	@Override
	public synchronized void paint(Graphics g) {
		super.paint(g);

		// nothing to draw until the first image has been received
		if (image == null)
			return;

		Graphics2D g2d = (Graphics2D) g;
		int imageWidth = image.getWidth(null);
		int imageHeight = image.getHeight(null);
		
		BufferedImageOp op = null;
		
		// Example: a 640x480 resize on a 320x240 frame gives scale 2.0 both ways and a drawn size
		// of 640x480; a resize that matches the frame skips the transform op.
		if (resizeDimension == null || (resizeDimension.width == imageWidth && resizeDimension.height == imageHeight)) {
			scaleX = scaleY = 1;
		} else {
			scaleX = resizeDimension.getWidth() / imageWidth;
			scaleY = resizeDimension.getHeight() / imageHeight;

			// The compound assignment narrows the product back to int, dropping any fraction.
			imageWidth *= scaleX;
			imageHeight *= scaleY;
			op = new AffineTransformOp(AffineTransform.getScaleInstance(scaleX, scaleY), resizeBicubic ? AffineTransformOp.TYPE_BICUBIC : AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		}
		
		if (rotation != RotationType.ORIGINAL) 
			g2d.rotate(rotation.getRadians(), getWidth() / 2, getHeight() / 2);

		// Centres with integer division: a 400x300 panel and a 320x240 frame give moveX 40 and
		// moveY 30.
		moveX = getWidth() / 2 - imageWidth / 2;
		moveY = getHeight() / 2 - imageHeight / 2;
		
		// The frame sits 2 px inside a raised border that is 3 px larger than the frame.
		g2d.draw3DRect(moveX, moveY, imageWidth + 3, imageHeight + 3, true);
		if (op != null)
			g2d.drawImage(image, op, moveX + 2, moveY + 2);
		else
			g2d.drawImage(image, moveX + 2, moveY + 2, null);
	}

	public synchronized void setResize(Dimension d, boolean bicubic) {
		// The dimension is cloned, so later changes to the caller's object do not alter the drawn
		// size; null turns resizing off.
		this.resizeDimension = d == null ? null : (Dimension)d.clone();
		resizeBicubic = bicubic;
	}

	public RotationType getRotation() {
		return rotation;
	}

	public synchronized void setRotation(RotationType rotation) {
		this.rotation = rotation;
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		// Each drag event sends action 2 at the mapped point; plain moves send nothing.
		sendMouseMessage(e, 2);
	}

	@Override
	public void mouseMoved(MouseEvent e) {}

	@Override
	public void imageReceived(BufferedImage image, byte[] rawSource) {
		// Swaps the frame under the panel's lock, which paint also holds, so a frame cannot change
		// in the middle of a paint.
		synchronized (this) {
			this.image = image;
		}
		invalidate();
		repaint();
	}

	@Override
	public void keyTyped(KeyEvent e) {
		// Typed, pressed and released events all go to the key sender unchanged.
		VRCCEngine.getEngine().getKeySender().sendKeyboardMessage(e);
	}

	@Override
	public void keyReleased(KeyEvent e) {
		VRCCEngine.getEngine().getKeySender().sendKeyboardMessage(e);
	}

	@Override
	public void keyPressed(KeyEvent e) {
		VRCCEngine.getEngine().getKeySender().sendKeyboardMessage(e);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Keys typed on the picture reach keyPressed only while the panel has the focus.
		requestFocusInWindow();
		sendMouseMessage(e, 0);
	}

	/**
	 * Trace with the 400x300 panel and unscaled 320x240 frame, no rotation: a press at (142, 82)
	 * gives ((142-40-2)/1, (82-30-2)/1) = (100, 50), sent with action 0.
	 */
	private void sendMouseMessage(MouseEvent e, int action) {
		if (image == null)
			return;

		// This undoes the paint rotation about the panel centre, the 2 px inset and the scaling.
		// Points that fall outside the frame's pixel range are dropped. Action codes: 0 press,
		// 1 release, 2 drag.
		Point2D point = AffineTransform.getRotateInstance(-rotation.getRadians(), getWidth() / 2, getHeight() / 2).transform(e.getPoint(), null);
		int xLoc = (int)((point.getX() - moveX - 2) / scaleX);
		int yLoc = (int)((point.getY() - moveY - 2) / scaleY);
		
		if (xLoc >= 0 && yLoc >= 0 && xLoc < image.getWidth() && yLoc < image.getHeight())
			VRCCEngine.getEngine().getKeySender()
					.sendMouseMessage(xLoc, yLoc, action);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		sendMouseMessage(e, 1);
	}

	@Override
	public void mouseEntered(MouseEvent e) {}

	@Override
	public void mouseExited(MouseEvent e) {}

	@Override
	public void mouseClicked(MouseEvent e) {}
}
