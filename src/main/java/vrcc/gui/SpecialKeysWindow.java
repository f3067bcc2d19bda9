package vrcc.gui;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

import vrcc.engine.VRCCEngine;

/**
 * Window of buttons that each stand for one special key; pressing and releasing a button sends the
 * matching key press and release through the engine's key sender.
 */
public class SpecialKeysWindow extends JFrame implements MouseListener{
	private static final long serialVersionUID = 1939112945690127889L;
	
	private static final String[] buttonText = new String[]{
		"(F1) Menu",
		"(F2) Home",
		"(F3) Back",
		"(F4) Multimedia",
		"(F5) Lock"
		};

	/**
	 * Must stay in step with buttonText: a button's index picks the key code that is sent, so both
	 * arrays need the same order and length.
	 */
	private static final int[] keyEvents = new int[] {
		KeyEvent.VK_F1,
		KeyEvent.VK_F2,
		KeyEvent.VK_F3,
		KeyEvent.VK_F4,
		KeyEvent.VK_F5
		};
	
	private JButton[] buttons;

	public SpecialKeysWindow (){
		//Set default close operation
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		//Create a panel with one button per special key
		JPanel buttonPanel = new JPanel (new GridLayout (buttonText.length, 1, 0, 0));
		
		buttons = new JButton[buttonText.length];
		for (int i = 0; i < buttonText.length; i++){
			buttons[i] = new JButton (buttonText[i]);
			buttons[i].addMouseListener(this);
			buttonPanel.add(buttons[i]);
		}
		
		//Add buttons to window
		getContentPane().add(buttonPanel, BorderLayout.CENTER);

		//Pack the frame and add a margin
		pack ();
		setSize(getWidth () + 20, this.getHeight () + 20);
	}

	/** Sends a virtual key
	 * @param button
	 * @param type
	 */
	private void sendTypedKey (JButton button, int type){
		//Find the index of the button
		int keyIndex = 0;
		// Buttons are matched by identity. A source that is not one of these buttons ends the loop
		// at buttons.length, and nothing is sent.
		while (keyIndex < buttons.length && buttons[keyIndex] != button)
			keyIndex++;
		if (keyIndex >= buttons.length)
			return;
		//Send the key message through the KeySender
		VRCCEngine.getEngine().getKeySender ().sendKeyboardMessage(new KeyEvent(this, type, System.currentTimeMillis(), 0, keyEvents[keyIndex], KeyEvent.CHAR_UNDEFINED));
	}

	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e){}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
	 */
	public void mouseEntered(MouseEvent e){}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
	 */
	public void mouseExited(MouseEvent e){}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		// Press and release are sent separately, so holding the mouse button down holds the key
		// down.
		sendTypedKey((JButton)e.getSource(), KeyEvent.KEY_PRESSED);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		sendTypedKey((JButton)e.getSource(), KeyEvent.KEY_RELEASED);
	}
}
