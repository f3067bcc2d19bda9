/*
 * Plays the phone's end of a link on a FramedConnection and observes that same connection:
 * critical and data messages are queued for tests, which poll them with a five-second limit. The
 * static helpers make solid-colour JPEGs and free port numbers, poll conditions against a
 * deadline, and detect a bound listening port through /proc/net. Watcher records what the engine
 * reports to its windows. Callbacks come from connection threads while the test thread reads, so
 * all shared state sits in concurrent collections, queues or volatile fields.
 */
package vrcc.engine;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;
import vrcc.conn.ConnectionState;
import vrcc.conn.Connector;
import vrcc.conn.connection.FramedConnection;
import vrcc.engine.observer.ImageDecodeObserver;
import vrcc.engine.observer.LiteConnectionObserver;
import vrcc.engine.observer.ThroughputObserver;

/**
 * The phone's end of a test link: streams pictures and keeps the critical and data messages it
 * receives.
 */
public class TestPhone implements ConnectionObserver {
	/**
	 * Public so that tests can send, close and read the state directly.
	 */
	public final FramedConnection connection;
	/**
	 * Filled by observer callbacks on the connection's threads and drained by the test thread.
	 */
	private final BlockingQueue<byte[]> critical = new LinkedBlockingQueue<byte[]>();
	private final BlockingQueue<byte[]> data = new LinkedBlockingQueue<byte[]>();
	
	public TestPhone(Connector connector, boolean listen) {
		connection = new FramedConnection(connector);
		// The observer is added before listen or connect, so no early message is missed.
		connection.addObserver(this);
		if (listen)
			connection.listen();
		else
			connection.connect();
	}
	
	/** Sends the pictures in turn, every 20 ms, while connected. */
	public void stream(byte[]... pictures) {
		// Streaming runs on its own thread so the caller can go on while the link is still being
		// set up.
		new Thread(() -> {
			await(() -> connection.getConnectionState() != ConnectionState.CONNECTION_LISTENING
					&& connection.getConnectionState() != ConnectionState.CONNECTION_CONNECTING, "phone link");
			// The loop ends once the link leaves the connected state, and also at once if the wait
			// ended on a failed link. With three pictures, i % 3 sends 0, 1, 2, 0, and so on.
			for (int i = 0; connection.getConnectionState() == ConnectionState.CONNECTION_CONNECTED; i++) {
				connection.send(pictures[i % pictures.length]);
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}
	
	public byte[] nextCritical() throws InterruptedException {
		// Returns null when nothing arrives within five seconds.
		return critical.poll(5, TimeUnit.SECONDS);
	}
	
	public byte[] nextData() throws InterruptedException {
		return data.poll(5, TimeUnit.SECONDS);
	}
	
	public static byte[] jpeg(Color color, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}
	
	public static int freePort() throws IOException {
		// Port 0 makes the system pick an ephemeral port, which is free once the socket closes,
		// until someone else takes it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
	
	public static void await(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 20000; // an emulated inquiry takes up to 11 s
		while (!condition.getAsBoolean()) {
			// The assertion fails with the message naming what was awaited once the deadline has
			// passed.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Rethrown as unchecked so that callers do not have to declare
				// InterruptedException.
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * Waits until a listen that has just begun has bound its port, as the kernel's tables show: on
	 * a busy machine its thread may come after the connect, which is then refused. A probe
	 * connection would take the accept meant for the test.
	 */
	public static void awaitListening(int port) {
		// The tables list the local port as four upper-case hex digits after a colon; for example,
		// 17171 = 0x4313 gives ":4313".
		String local = String.format(":%04X", port);
		await(() -> {
			// Both the IPv4 and the IPv6 tables are read, since the listen may bind either.
			for (String table: new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
				try {
					for (String line: Files.readAllLines(Paths.get(table))) {
						// local address, remote address, state: 0A is listening
						String[] fields = line.trim().split("\\s+");
						if (fields[1].endsWith(local) && fields[3].equals("0A"))
							return true;
					}
				} catch (IOException noSuchTable) {
				}
			}
			return false;
		}, "port " + port + " listening");
	}
	
	/**
	 * Watches the engine as the main window does: states, exceptions, pictures and throughput.
	 */
	public static class Watcher implements LiteConnectionObserver, ImageDecodeObserver, ThroughputObserver {
		/**
		 * Copy-on-write lists let the test iterate and read while engine threads add entries.
		 */
		public final List<ConnectionState> states = new CopyOnWriteArrayList<ConnectionState>();
		public final List<Exception> exceptions = new CopyOnWriteArrayList<Exception>();
		public final Set<Integer> colors = new CopyOnWriteArraySet<Integer>();
		public volatile BufferedImage image;
		public volatile byte[] raw;
		public volatile float kBps, fps;
		
		public Watcher() {
			VRCCEngine engine = VRCCEngine.getEngine();
			engine.getConnectionManager().addObserver(this);
			engine.getImageDecoder().addObserver(this);
			engine.getThroughputMonitor().addObserver(this);
		}
		
		public ConnectionState state() {
			// Reports idle until a first state change is recorded.
			return states.isEmpty() ? ConnectionState.CONNECTION_IDLE : states.get(states.size() - 1);
		}
		
		public void connectionStateChanged(ConnectionState newState) {
			states.add(newState);
		}
		public void exceptionOccurred(Exception e) {
			exceptions.add(e);
		}
		public void imageReceived(BufferedImage image, byte[] rawData) {
			this.image = image;
			raw = rawData;
			// Keeping only the top two bits of each channel maps the small colour errors of JPEG
			// onto one entry; for example, red 0xFE0000 becomes 0xC00000.
			colors.add(image.getRGB(image.getWidth() / 2, image.getHeight() / 2) & 0xc0c0c0);
		}
		public void throughputChanged(float kBps, float fps) {
			this.kBps = kBps;
			this.fps = fps;
		}
	}
	
	@Override
	public void criticalDataReceived(byte[] b, Connection connection) {
		critical.add(b);
	}
	@Override
	public void changedState(Connection connection) {}
	@Override
	public void exceptionOccurred(Exception ex, Connection connection) {}
	@Override
	public void dataReceived(byte[] b, Connection connection) {
		data.add(b);
	}
}
