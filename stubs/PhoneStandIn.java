/*
 * STAND-IN for the phone (no phone here). Built with the tests; it is no part of the program.
 * It streams the JPEG files named on its command line, in a loop, five a second, as data over the
 * project's own FramedConnection, and prints every critical message it receives, decoded.
 *
 *   connect HOST PORT FILE...   over the Internet, to a client listening
 *   listen PORT FILE...         over the Internet, for a client to connect
 *   bluetooth FILE...           serves RFCOMM (run with -Dbluecove.stack=emulator)
 *   cable PATH FILE...          on its end of a serial pair, e.g. /tmp/vrcc-phone
 */
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.fazecast.jSerialComm.SerialPort;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;
import vrcc.conn.ConnectionState;
import vrcc.conn.Connector;
import vrcc.conn.connection.FramedConnection;
import vrcc.engine.InternetConnector;
import vrcc.engine.StreamSocket;
import vrcc.types.MessageType;

public class PhoneStandIn implements ConnectionObserver {
	private static final String[] PEN_ACTIONS = {"press", "release", "drag"};
	private static final String[] KEY_ACTIONS = {"pressed", "released", "typed"};

	public static void main(String[] args) throws Exception {
		String mode = args.length > 0 ? args[0] : "";
		int files = mode.equals("connect") ? 3 : mode.equals("bluetooth") ? 1 : 2;
		if (args.length <= files || !Arrays.asList("connect", "listen", "bluetooth", "cable").contains(mode)) {
			System.out.println("usage: connect HOST PORT FILE... | listen PORT FILE... | bluetooth FILE... | cable PATH FILE...");
			System.exit(2);
		}
		List<byte[]> pictures = new ArrayList<byte[]>();
		for (int i = files; i < args.length; i++)
			pictures.add(Files.readAllBytes(Paths.get(args[i])));

		// Served links are offered again when a client goes; a connect ends with its connection.
		do {
			FramedConnection connection = new FramedConnection(connector(args));
			connection.addObserver(new PhoneStandIn());
			if (mode.equals("connect"))
				connection.connect();
			else
				connection.listen();
			stream(connection, pictures);
		} while (!mode.equals("connect"));
	}

	private static Connector connector(String[] args) throws IOException {
		switch (args[0]) {
		case "connect":
			return new InternetConnector(args[1], Integer.parseInt(args[2]));
		case "listen":
			return new InternetConnector(null, Integer.parseInt(args[1]));
		case "bluetooth":
			return new LinkConnector() {
				StreamConnectionNotifier notifier;
				public void listen(ConnectionSockets sockets) throws IOException {
					LocalDevice device = LocalDevice.getLocalDevice();
					device.setDiscoverable(DiscoveryAgent.GIAC);
					notifier = (StreamConnectionNotifier) javax.microedition.io.Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=VRCC Phone");
					String url = device.getRecord(notifier).getConnectionURL(0, false);
					System.out.println("Bluetooth device " + device.getFriendlyName() + " (" + device.getBluetoothAddress()
							+ "), channel " + url.replaceAll("^btspp://[^:]*:(\\d+).*$", "$1"));
					StreamConnection link = notifier.acceptAndOpen();
					notifier.close();
					open(sockets, new StreamSocket(link.openInputStream(), link.openOutputStream(), link::close));
				}
				public void close() throws IOException {
					if (notifier != null)
						notifier.close();
					super.close();
				}
			};
		default:
			return new LinkConnector() {
				public void listen(ConnectionSockets sockets) throws IOException {
					SerialPort port = SerialPort.getCommPort(args[1]);
					if (!port.openPort())
						throw new IOException("Can not open " + args[1]);
					port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
					System.out.println("Serial " + args[1] + " open");
					open(sockets, new StreamSocket(port.getInputStream(), port.getOutputStream(), port::closePort));
				}
			};
		}
	}

	/** The phone's end of a served link: listening waits for the client. */
	private static abstract class LinkConnector implements Connector {
		private StreamSocket socket;
		void open(ConnectionSockets sockets, StreamSocket socket) {
			this.socket = socket;
			sockets.socket = socket;
		}
		public void connect(ConnectionSockets sockets) throws IOException {
			listen(sockets);
		}
		public void close() throws IOException {
			if (socket != null)
				socket.close();
		}
	}

	private static void stream(Connection connection, List<byte[]> pictures) throws InterruptedException {
		while (connection.getConnectionState() != ConnectionState.CONNECTION_CONNECTED) {
			if (connection.getConnectionState() == ConnectionState.CONNECTION_IDLE)
				return;
			Thread.sleep(50);
		}
		System.out.println("Connected, streaming " + pictures.size() + " pictures");
		for (int i = 0; connection.getConnectionState() == ConnectionState.CONNECTION_CONNECTED; i++) {
			connection.send(pictures.get(i % pictures.size()));
			Thread.sleep(200);
		}
		System.out.println("Disconnected");
	}

	@Override
	public void criticalDataReceived(byte[] b, Connection connection) {
		System.out.println(decode(b));
	}

	/** For example "SET_NIGHT_MODE 1", "PEN_INPUT_EVENT x=10 y=20 press", "KEY_INPUT_EVENT pressed F2". */
	static String decode(byte[] b) {
		if (b.length == 0 || (b[0] & 0xff) >= MessageType.values().length)
			return "unknown " + Arrays.toString(b);
		MessageType type = MessageType.values()[b[0] & 0xff];
		if (type == MessageType.PEN_INPUT_EVENT && b.length == 6)
			return type + " x=" + word(b, 1) + " y=" + word(b, 3) + " " + PEN_ACTIONS[b[5] % 3];
		if (type == MessageType.KEY_INPUT_EVENT && b.length == 6)
			return type + " " + KEY_ACTIONS[b[1] % 3] + " " + (b[1] == 2 ? "'" + (char) word(b, 4) + "'" : KeyEvent.getKeyText(word(b, 2)));
		if (b.length == 2)
			return type + " " + (b[1] & 0xff);
		return type + " " + Arrays.toString(b);
	}

	private static int word(byte[] b, int i) {
		return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
	}

	@Override
	public void changedState(Connection connection) {
		System.out.println("State: " + connection.getConnectionState());
	}

	@Override
	public void exceptionOccurred(Exception ex, Connection connection) {
		System.out.println("Exception: " + ex);
	}

	@Override
	public void dataReceived(byte[] b, Connection connection) {}
}
