package vrcc.engine;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;
import vrcc.engine.observer.ImageDecodeObserver;

/**
 * Decodes each data packet of a connection as a picture and hands it, with the packet's bytes, to
 * its observers; a packet that is no picture is skipped.
 */
public class ImageDecoder implements ConnectionObserver {
	private Set<ImageDecodeObserver> observers = new HashSet<ImageDecodeObserver>();
	
	public void addObserver(ImageDecodeObserver observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}
	
	@Override
	public void dataReceived(byte[] b, Connection source) {
		BufferedImage image;
		try {
			image = ImageIO.read(new ByteArrayInputStream(b));
		} catch (IOException ex) {
			image = null;
		}
		if (image == null)
			return;
		synchronized (observers) {
			for (ImageDecodeObserver observer: observers)
				observer.imageReceived(image, b);
		}
	}
	
	@Override
	public void changedState(Connection source) {}
	@Override
	public void criticalDataReceived(byte[] b, Connection source) {}
	@Override
	public void exceptionOccurred(Exception ex, Connection source) {}
}
