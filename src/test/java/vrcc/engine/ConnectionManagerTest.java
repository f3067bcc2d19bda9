/*
 * Drives the engine's ConnectionManager the way the windows do, with a TestPhone on localhost as
 * the far end, and then checks the framing and the datagram fallback directly on FramedConnection
 * pairs. The engine is a singleton, so every test shares its manager and settings. JUnit builds a
 * new instance for each test, so each test gets a fresh Watcher that registers itself with that
 * engine. Tests that connect end with disconnect(), which waits for idle, so the next test starts
 * from an idle manager.
 */
package vrcc.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

import vrcc.conn.ConnectionState;
import vrcc.conn.Connector;
import vrcc.model.ConnectSettings;
import vrcc.types.MessageType;
import vrcc.types.ResolutionType;

/**
 * Start > Connect over Internet / Listen on Internet, File > Disconnect, and the camera commands
 * that reach the phone, through the engine as the windows use it; then the framing beneath them.
 */
public class ConnectionManagerTest {
	private VRCCEngine engine = VRCCEngine.getEngine();
	private ConnectionManager manager = engine.getConnectionManager();
	private TestPhone.Watcher watcher = new TestPhone.Watcher();
	private ConnectSettings settings = engine.getSettingsManager().getConnectSettings();
	
	/**
	 * The wait relies on state() reporting the last state the watcher saw.
	 */
	private void disconnect() {
		manager.disconnect();
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_IDLE, "idle");
	}

	/** Start > Connect over Internet to a phone that listens. */
	private TestPhone connectToAPhone() throws Exception {
		int port = TestPhone.freePort();
		// A null address with listen set to true makes the phone the listening side.
		TestPhone phone = new TestPhone(new InternetConnector(null, port), true);
		TestPhone.awaitListening(port);
		settings.setInetAddress("localhost");
		settings.setInetPort(port);
		manager.connectOverInternet();
		return phone;
	}
	
	@Test
	public void connectOverInternetShowsThePhonesPicturesAndDisconnects() throws Exception {
		// Before any link exists, critical messages cannot be sent.
		assertFalse(manager.canSendCritical());
		// a packet that is no picture is skipped
		TestPhone phone = connectToAPhone();
		// The phone cycles through all three packets; the middle one is not a JPEG.
		phone.stream(TestPhone.jpeg(Color.RED, 320, 240), "no picture".getBytes(), TestPhone.jpeg(Color.BLUE, 320, 240));
		
		// colors keeps the masked middle pixel of each decoded picture, so red and blue give two
		// entries and the skipped packet gives none.
		TestPhone.await(() -> watcher.colors.size() == 2, "both pictures");
		assertEquals(320, watcher.image.getWidth());
		// Throughput is only known once some data has been counted, so the test waits for both
		// figures to become positive.
		TestPhone.await(() -> watcher.kBps > 0 && watcher.fps > 0, "throughput");
		assertEquals(ConnectionState.CONNECTION_CONNECTED, watcher.state());
		assertTrue(manager.canSendCritical());
		assertTrue(manager.canAdjustQuality());
		
		disconnect();
		// The disconnect must also reach the phone's end of the link.
		TestPhone.await(() -> phone.connection.getConnectionState() == ConnectionState.CONNECTION_IDLE, "phone idle");
		assertTrue(watcher.exceptions.toString(), watcher.exceptions.isEmpty());
	}

	@Test
	public void listenOnInternetTakesThePhonesConnection() throws Exception {
		int port = TestPhone.freePort();
		settings.setInetPort(port);
		manager.listenOnInternet();
		// The listening state can be reported before the port is bound, so the test also waits on
		// the kernel's tables.
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_LISTENING, "listening");
		TestPhone.awaitListening(port);
		// With listen set to false, the phone connects to the program.
		TestPhone phone = new TestPhone(new InternetConnector("localhost", port), false);
		phone.stream(TestPhone.jpeg(Color.GREEN, 160, 128));
		TestPhone.await(() -> watcher.image != null && watcher.image.getWidth() == 160, "picture");
		
		// the phone hangs up: the port is free to listen on again
		phone.connection.close();
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_IDLE, "idle");
		// and the program's sender, which waits for something to send, ends too
		TestPhone.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> thread.getName().equals("VRCC Connection")), "the senders' end");
		// The second listen uses the same port, which shows that the first listen released it.
		manager.listenOnInternet();
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_LISTENING, "listening again");
		TestPhone.awaitListening(port);
		new TestPhone(new InternetConnector("localhost", port), false).stream(TestPhone.jpeg(Color.GREEN, 176, 144));
		TestPhone.await(() -> watcher.image.getWidth() == 176, "the second phone's picture");
		assertTrue(watcher.exceptions.toString(), watcher.exceptions.isEmpty());
		disconnect();
	}

	@Test
	public void disconnectEndsAListenStillWaiting() throws Exception {
		// A free port that no phone connects to, so the listen is still waiting when the
		// disconnect comes.
		settings.setInetPort(TestPhone.freePort());
		manager.listenOnInternet();
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_LISTENING, "listening");
		disconnect();
	}

	@Test
	public void aRefusedConnectionReportsTheErrorAndReturnsToIdle() throws Exception {
		settings.setInetAddress("localhost");
		// Nothing listens on this free port, so the connection is refused.
		settings.setInetPort(TestPhone.freePort());
		manager.connectOverInternet();
		// A check on states.contains, rather than on state(), needs a recorded IDLE, because
		// state() already reports idle while the list is still empty.
		TestPhone.await(() -> watcher.states.contains(ConnectionState.CONNECTION_IDLE), "idle");
		assertEquals(1, watcher.exceptions.size());
	}

	@Test
	public void cameraCommandsAndInputReachThePhoneAsCriticalMessages() throws Exception {
		TestPhone phone = connectToAPhone();
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_CONNECTED, "connected");
		
		SettingsManager camera = engine.getSettingsManager();
		// The 4 expected below matches the ordinal that MainWindowTest expects for this size.
		camera.setCaptureSize(ResolutionType.SCREEN_240x320);
		camera.setCompression(75);
		camera.setStreamingQuality(97);
		camera.setSpeedLimit(0);
		camera.setFlashEnabled(true);
		camera.setMacroEnabled(false);
		camera.setNightModeEnabled(true);
		camera.doAutofocus();
		// The messages arrive in the order the setters were called: the type's ordinal, then one
		// value byte, with true as 1 and false as 0.
		assertArrayEquals(new byte[]{(byte)MessageType.SET_CAPTURE_SIZE.ordinal(), 4}, phone.nextCritical());
		assertArrayEquals(new byte[]{(byte)MessageType.SET_COMPRESSION.ordinal(), 75}, phone.nextCritical());
		assertArrayEquals(new byte[]{(byte)MessageType.SET_STREAMING_QUALITY.ordinal(), 97}, phone.nextCritical());
		assertArrayEquals(new byte[]{(byte)MessageType.SET_SPPED_LIMIT.ordinal(), 0}, phone.nextCritical());
		assertArrayEquals(new byte[]{(byte)MessageType.SET_FLASH.ordinal(), 1}, phone.nextCritical());
		assertArrayEquals(new byte[]{(byte)MessageType.SET_MACRO.ordinal(), 0}, phone.nextCritical());
		assertArrayEquals(new byte[]{(byte)MessageType.SET_NIGHT_MODE.ordinal(), 1}, phone.nextCritical());
		// Only the type byte of the autofocus message is checked here.
		assertEquals(MessageType.DO_AUTOFOCUS.ordinal(), phone.nextCritical()[0]);
		
		// x and y take two bytes each, high byte first
		engine.getKeySender().sendMouseMessage(300, 260, 2);
		// 300 = 1 * 256 + 44 and 260 = 1 * 256 + 4, so the coordinates become 1, 44 and 1, 4, and
		// the last argument, 2, becomes the last byte.
		assertArrayEquals(new byte[]{(byte)MessageType.PEN_INPUT_EVENT.ordinal(), 1, 44, 1, 4, 2}, phone.nextCritical());
		engine.getKeySender().sendKeyboardMessage(new java.awt.event.KeyEvent(new javax.swing.JPanel(), java.awt.event.KeyEvent.KEY_RELEASED, 0, 0, java.awt.event.KeyEvent.VK_F2, java.awt.event.KeyEvent.CHAR_UNDEFINED));
		// VK_F2 is 113, sent as 0 and 113, and CHAR_UNDEFINED is 0xFFFF, which becomes two 0xff
		// bytes.
		assertArrayEquals(new byte[]{(byte)MessageType.KEY_INPUT_EVENT.ordinal(), KeySender.KEY_RELEASED, 0, 113, (byte)0xff, (byte)0xff}, phone.nextCritical());
		disconnect();
	}
	
	@Test
	public void aPictureThatFillsItsLastFrameArrivesWhole() throws Exception {
		// frames carry 1400 bytes; the picture is padded after its end to fill its last frame
		byte[] picture = TestPhone.jpeg(Color.RED, 320, 240);
		// Rounds the length up to the next multiple of 1400; for example, 3000 bytes becomes (2 +
		// 1) * 1400 = 4200, and a length that is already a multiple, such as 2800, also gains a
		// whole frame, to 4200.
		byte[] padded = Arrays.copyOf(picture, (picture.length / 1400 + 1) * 1400);
		connectToAPhone().stream(padded);
		// a late picture of an earlier connection may come first
		TestPhone.await(() -> Arrays.equals(padded, watcher.raw), "the whole picture");
		disconnect();
	}
	
	/** A link that has only a datagram socket, connected to its peer's. */
	private static Connector datagramOnly(DatagramSocket socket) {
		return new Connector() {
			public void listen(ConnectionSockets sockets) {
				sockets.datagramSocket = socket;
			}
			public void connect(ConnectionSockets sockets) {
				sockets.datagramSocket = socket;
			}
			public void close() {
				socket.close();
			}
		};
	}
	
	@Test
	public void aLinkWithNoStreamSendsItsDataAsDatagrams() throws Exception {
		// Both sockets are bound to ephemeral loopback ports and connected to each other, so a
		// send needs no address.
		DatagramSocket phoneSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		DatagramSocket programSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		phoneSocket.connect(programSocket.getLocalSocketAddress());
		programSocket.connect(phoneSocket.getLocalSocketAddress());
		TestPhone program = new TestPhone(datagramOnly(programSocket), true);
		TestPhone phone = new TestPhone(datagramOnly(phoneSocket), false);
		// quality 100 asks for the stream, which this link lacks
		phone.connection.setQuality(100);
		byte[] picture = TestPhone.jpeg(Color.RED, 160, 128);
		// a block is handed on once the next one arrives
		phone.connection.send(picture);
		phone.connection.send(picture);
		// nextData gives null after five seconds without data, which fails the comparison.
		assertArrayEquals(picture, program.nextData());
		phone.connection.close();
		program.connection.close();
	}
}
