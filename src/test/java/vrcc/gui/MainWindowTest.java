/*
 * Opens the main window once for the whole class and drives it through its menus, buttons and
 * mouse events, with a TestPhone on localhost as the phone. Checks are made both on the critical
 * messages that reach the phone and on the status label, the open windows and the watcher's state.
 * The window and the watcher are static and shared by both tests, so each test ends with the
 * program idle. The refused-connection test waits for the modal wait to begin before it disposes
 * of the dialogs.
 */
package vrcc.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vrcc.gui.SwingFinder.awaitModalWait;
import static vrcc.gui.SwingFinder.find;
import static vrcc.gui.SwingFinder.findOpen;
import static vrcc.gui.SwingFinder.onEdt;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;

import org.junit.BeforeClass;
import org.junit.Test;

import vrcc.conn.ConnectionState;
import vrcc.engine.InternetConnector;
import vrcc.engine.KeySender;
import vrcc.engine.TestPhone;
import vrcc.engine.VRCCEngine;
import vrcc.types.MessageType;
import vrcc.types.ResolutionType;
import vrcc.types.RotationType;

/**
 * The main window with the phone over the Internet: the menus, the camera window, the special keys,
 * autofocus, rotation, pen input and the error dialog.
 */
public class MainWindowTest {
	private static MainWindow window;
	private static TestPhone.Watcher watcher;
	
	@BeforeClass
	public static void open() throws Exception {
		onEdt(() -> {
			window = new MainWindow();
			window.setVisible(true);
		});
		watcher = new TestPhone.Watcher();
	}
	
	/**
	 * The first button under root with exactly this text is clicked on the event thread; if none
	 * is found, the call fails.
	 */
	private static void click(Component root, String text) throws Exception {
		onEdt(() -> find(root, AbstractButton.class, b -> b.getText().equals(text)).doClick());
	}
	
	private static void click(String text) throws Exception {
		// The menu bar is searched first, since find descends into the items of each menu even
		// when they are not shown; otherwise the window's own buttons are searched.
		click(find(window.getJMenuBar(), AbstractButton.class, b -> b.getText().equals(text)) != null ? window.getJMenuBar() : window, text);
	}
	
	private static String status() {
		// The status label is the one whose text starts with "Idle" or "Connect".
		return find(window, JLabel.class, l -> l.getText().startsWith("Idle") || l.getText().startsWith("Connect")).getText();
	}
	
	private static void press(Component c, int id, int x, int y) throws Exception {
		// A synthetic left-button event with a click count of 1 at (x, y) in the component's own
		// coordinates.
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}
	
	/** Skips other messages until this one arrives. */
	private static void expect(TestPhone phone, int... message) throws Exception {
		byte[] expected = new byte[message.length];
		for (int i = 0; i < message.length; i++)
			expected[i] = (byte) message[i];
		byte[] got;
		// Skips any other messages; after five seconds with nothing, the comparison against null
		// fails and shows the expected message.
		while ((got = phone.nextCritical()) != null)
			if (Arrays.equals(expected, got))
				return;
		assertArrayEquals(expected, got);
	}
	
	private static void connectTo(int port) throws Exception {
		VRCCEngine.getEngine().getSettingsManager().getConnectSettings().setInetAddress("localhost");
		VRCCEngine.getEngine().getSettingsManager().getConnectSettings().setInetPort(port);
		click("Connect over Internet");
	}
	
	@Test
	public void cameraWindowSpecialKeysAndInputReachThePhone() throws Exception {
		assertEquals("Idle, Disconnected", status());
		int port = TestPhone.freePort();
		// The phone listens on a free port, and the window connects to it.
		TestPhone phone = new TestPhone(new InternetConnector(null, port), true);
		TestPhone.awaitListening(port);
		connectTo(port);
		phone.stream(TestPhone.jpeg(Color.RED, 320, 240));
		TestPhone.await(() -> watcher.image != null, "a picture");
		// For example, "Connected - 12.3 kBps - 25.0 fps".
		TestPhone.await(() -> status().matches("Connected - \\d+\\.\\d kBps - \\d+\\.\\d fps"), "throughput status");
		
		click("Camera and Streaming");
		// The camera window is the most recently opened one that is showing.
		VideoSettingsWindow camera = findOpen(VideoSettingsWindow.class, w -> true);
		click(camera, "Night mode (increase exposure)");
		expect(phone, MessageType.SET_NIGHT_MODE.ordinal(), 1);
		click(camera, "Limit throughput to ");
		// Ticking the limit box sends a limit of 10.
		expect(phone, MessageType.SET_SPPED_LIMIT.ordinal(), 10);
		
		// the capture size slider comes first; screen mode shows the special keys
		onEdt(() -> find(camera, JSlider.class, s -> true).setValue(ResolutionType.SCREEN_240x320.ordinal()));
		expect(phone, MessageType.SET_CAPTURE_SIZE.ordinal(), ResolutionType.SCREEN_240x320.ordinal());
		// Searched in every open window, since the special keys appear only in screen mode.
		AbstractButton home = findOpen(AbstractButton.class, b -> b.getText().equals("(F2) Home"));
		assertTrue(home != null && home.isShowing());
		press(home, MouseEvent.MOUSE_PRESSED, 5, 5);
		// A press and a release on the button give two key messages for F2: 113 as 0 and 113,
		// followed by 0xff, 0xff.
		press(home, MouseEvent.MOUSE_RELEASED, 5, 5);
		expect(phone, MessageType.KEY_INPUT_EVENT.ordinal(), KeySender.KEY_PRESSED, 0, KeyEvent.VK_F2, 0xff, 0xff);
		expect(phone, MessageType.KEY_INPUT_EVENT.ordinal(), KeySender.KEY_RELEASED, 0, KeyEvent.VK_F2, 0xff, 0xff);
		
		click("Do Autofocus");
		// Here the autofocus message carries a value of 1.
		expect(phone, MessageType.DO_AUTOFOCUS.ordinal(), 1);
		
		// the 320x240 picture is centred and drawn 2 px inside its bevel, so its middle is 2 px
		// right of and below the panel's
		LiveImagePanel panel = find(window, LiveImagePanel.class, p -> true);
		int x = panel.getWidth() / 2, y = panel.getHeight() / 2;
		press(panel, MouseEvent.MOUSE_PRESSED, x + 2, y + 2);
		// The middle of the 320x240 picture is pixel (160, 120), sent as 0, 160 and 0, 120.
		expect(phone, MessageType.PEN_INPUT_EVENT.ordinal(), 0, 160, 0, 120, 0);
		
		click("Right");
		// One click on Right turns the picture a quarter clockwise.
		assertEquals(RotationType.CLOCKWISE_90, panel.getRotation());
		// turned a quarter clockwise about the panel's middle, pixel (170, 120), drawn 12 right of
		// and 2 below that middle, shows 2 left of and 12 below it
		press(panel, MouseEvent.MOUSE_PRESSED, x - 2, y + 12);
		expect(phone, MessageType.PEN_INPUT_EVENT.ordinal(), 0, 170, 0, 120, 0);
		click("Left");
		// From CLOCKWISE_90, each click on Left turns a quarter back, so the first gives no
		// rotation and the second gives CLOCKWISE_270.
		click("Left");
		assertEquals(RotationType.CLOCKWISE_270, panel.getRotation());
		
		click("Disconnect");
		// Disconnecting must also hide the special keys.
		TestPhone.await(() -> status().equals("Idle, Disconnected") && !home.isShowing(), "idle, the special keys hidden");
	}
	
	@Test
	public void aRefusedConnectionShowsTheErrorDialogAndReturnsToIdle() throws Exception {
		connectTo(TestPhone.freePort());
		// The error dialog is found by the start of its message text.
		TestPhone.await(() -> findOpen(JOptionPane.class, p -> String.valueOf(p.getMessage()).startsWith("Exception occured")) != null, "error dialog");
		awaitModalWait();
		// Every dialog that is showing, the error dialog among them, is disposed of on the event
		// thread.
		for (Window w: Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
				onEdt(w::dispose);
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_IDLE, "idle");
		// The status label must follow the watcher's return to idle.
		TestPhone.await(() -> status().equals("Idle, Disconnected"), "idle status");
	}
}
