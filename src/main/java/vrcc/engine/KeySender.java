package vrcc.engine;

import java.awt.event.KeyEvent;

import vrcc.types.MessageType;

/**
 * Sends pen and key input to the phone as critical messages: the message type's ordinal first,
 * then the values, each number of two bytes high byte first.
 */
public class KeySender {
	/** Action codes, as for the pen: 0 press, 1 release, 2 typed. */
	public static final int KEY_PRESSED = 0, KEY_RELEASED = 1, KEY_TYPED = 2;
	
	private ConnectionManager connectionManager;
	
	public KeySender(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
	
	/**
	 * KEY_INPUT_EVENT, action, key code, key char.
	 */
	public void sendKeyboardMessage(KeyEvent e) {
		int action = e.getID() == KeyEvent.KEY_PRESSED ? KEY_PRESSED : e.getID() == KeyEvent.KEY_RELEASED ? KEY_RELEASED : KEY_TYPED;
		int code = e.getKeyCode();
		int c = e.getKeyChar();
		connectionManager.sendCritical(new byte[]{(byte)MessageType.KEY_INPUT_EVENT.ordinal(), (byte)action,
				(byte)(code >> 8), (byte)code, (byte)(c >> 8), (byte)c});
	}
	
	/**
	 * PEN_INPUT_EVENT, x, y, action (0 press, 1 release, 2 drag); x and y in the picture's pixels.
	 */
	public void sendMouseMessage(int x, int y, int action) {
		connectionManager.sendCritical(new byte[]{(byte)MessageType.PEN_INPUT_EVENT.ordinal(),
				(byte)(x >> 8), (byte)x, (byte)(y >> 8), (byte)y, (byte)action});
	}
}
