/*
 * Runs the cable link end to end over a pseudo-terminal pair made by socat. The test's phone end
 * listens on one side through jSerialComm, and the engine connects over cable to the other side,
 * shows a streamed picture and sends a macro command back. After disconnecting, the engine is
 * pointed at a port with no device, and the test expects exactly one reported exception and a
 * return to idle. The socat process is kept in a field so that the @After method can end it even
 * when an assertion fails.
 */
package vrcc.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;

import com.fazecast.jSerialComm.SerialPort;

import vrcc.conn.ConnectionState;
import vrcc.conn.Connector;
import vrcc.types.MessageType;

/**
 * Start > Connect over Cable over a socat pair: /dev/COM250 for the program, a path for the phone.
 */
public class CableConnectorTest {
	/**
	 * The test links /dev/COM250 and sets this same number as the cable port, so the two must
	 * agree; PORT - 1 later names a port with nothing behind it.
	 */
	private static final int PORT = 250;
	private Process socat;
	
	@After
	public void stopSocat() {
		if (socat != null)
			socat.destroy();
	}
	
	@Test
	public void connectOverCableShowsPicturesAndSendsCommands() throws Exception {
		File phoneEnd = new File(System.getProperty("java.io.tmpdir"), "vrcc-test-phone");
		try {
			socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/COM" + PORT, "pty,raw,echo=0,link=" + phoneEnd).start();
		} catch (IOException ex) {
			// A failed assumption marks the test as skipped rather than failed on machines without
			// socat.
			assumeTrue("socat is not installed", false);
		}
		// socat makes its links asynchronously, so both paths must exist before either end is
		// opened.
		TestPhone.await(() -> new File("/dev/COM" + PORT).exists() && phoneEnd.exists(), "the serial pair");
		
		TestPhone phone = new TestPhone(new Connector() {
			SerialPort port = SerialPort.getCommPort(phoneEnd.getPath());
			public void listen(ConnectionSockets sockets) throws IOException {
				port.openPort();
				// A blocking read with a zero timeout waits for data rather than returning early
				// with nothing.
				port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
				// Closing this socket also closes the serial port, through the method reference.
				sockets.socket = new StreamSocket(port.getInputStream(), port.getOutputStream(), port::closePort);
			}
			// Never called, because this phone is built with listen set to true.
			public void connect(ConnectionSockets sockets) {}
			public void close() {
				port.closePort();
			}
		}, true);
		phone.stream(TestPhone.jpeg(Color.BLUE, 256, 192));
		
		TestPhone.Watcher watcher = new TestPhone.Watcher();
		ConnectionManager manager = VRCCEngine.getEngine().getConnectionManager();
		VRCCEngine.getEngine().getSettingsManager().getConnectSettings().setCablePort(PORT);
		manager.connectOverCable();
		TestPhone.await(() -> watcher.image != null, "a picture");
		assertEquals(256, watcher.image.getWidth());
		VRCCEngine.getEngine().getSettingsManager().setMacroEnabled(true);
		// The message is the type's ordinal followed by 1 for the enabled setting.
		assertArrayEquals(new byte[]{(byte)MessageType.SET_MACRO.ordinal(), 1}, phone.nextCritical());
		manager.disconnect();
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_IDLE, "idle");
		assertEquals(0, watcher.exceptions.size());
		// Closes the phone's end before the second part, which needs no phone.
		phone.connection.close();
		
		// a port with no device behind it
		VRCCEngine.getEngine().getSettingsManager().getConnectSettings().setCablePort(PORT - 1);
		manager.connectOverCable();
		// Opening the empty port must reach the observers as a single exception.
		TestPhone.await(() -> watcher.exceptions.size() == 1, "the error");
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_IDLE, "idle");
	}
}
