/*
 * Tests relaying over loopback, with TestPhone instances listening on free ports. One test
 * connects the manager to a streaming phone, relays its pictures to a BroadcastConnection
 * listener, ends the phone connection and checks the relay ends without a reported error, then
 * checks that a relay with nobody listening only reports its own error. The other makes the
 * manager listen for a broadcast fed by a hand-built relay. The manager, the saved settings and
 * the watcher are the engine's shared ones, so each step sets the port it needs before the call
 * that reads it.
 */
package vrcc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.Color;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;
import vrcc.conn.ConnectionState;
import vrcc.conn.connection.BroadcastConnection;
import vrcc.conn.connection.FramedConnection;
import vrcc.model.ConnectSettings;

/**
 * Export > Relay to a Broadcast Listener and Start > Listen for a Broadcast over loopback.
 */
public class BroadcastTest {
	private ConnectionManager manager = VRCCEngine.getEngine().getConnectionManager();
	private ConnectSettings settings = VRCCEngine.getEngine().getSettingsManager().getConnectSettings();
	private TestPhone.Watcher watcher = new TestPhone.Watcher();
	
	private TestPhone streamingPhone(int port) throws Exception {
		// A listening phone given two pictures of different colours to stream.
		TestPhone phone = new TestPhone(new InternetConnector(null, port), true);
		TestPhone.awaitListening(port);
		phone.stream(TestPhone.jpeg(Color.RED, 160, 128), TestPhone.jpeg(Color.BLUE, 160, 128));
		return phone;
	}
	
	private TestPhone connectToAPhone() throws Exception {
		int phonePort = TestPhone.freePort();
		TestPhone phone = streamingPhone(phonePort);
		settings.setInetAddress("localhost");
		settings.setInetPort(phonePort);
		// Cleared so the wait below sees a picture from this connection, not one left from an
		// earlier round.
		watcher.image = null;
		manager.connectOverInternet();
		TestPhone.await(() -> watcher.image != null, "the phone's pictures");
		return phone;
	}
	
	@Test
	public void theRelayKeepsTheListenerFedUntilThePhoneConnectionEnds() throws Exception {
		// the relay ends with the phone connection, by Disconnect or by the phone, and that is no
		// error; closing its link races its reader, so it is tried a few times
		for (int i = 0; i < 6; i++) {
			int listenerPort = TestPhone.freePort();
			AtomicInteger relayed = new AtomicInteger();
			BroadcastConnection listener = new BroadcastConnection(new FramedConnection(new InternetConnector(null, listenerPort)), true);
			listener.addObserver(new ConnectionObserver() {
				public void dataReceived(byte[] b, Connection connection) {
					relayed.incrementAndGet();
				}
				public void changedState(Connection connection) {}
				public void exceptionOccurred(Exception ex, Connection connection) {}
				public void criticalDataReceived(byte[] b, Connection connection) {}
			});
			listener.listen();
			TestPhone.awaitListening(listenerPort);
			TestPhone phone = connectToAPhone();
			// relayToBroadcast reads the saved port, so it is pointed at the listener only after
			// connectToAPhone has used the phone's port.
			settings.setInetPort(listenerPort);
			manager.relayToBroadcast();
			// past 150 pictures the relay goes on only with the listener's keep-alives
			int enough = i == 0 ? 200 : 5;
			TestPhone.await(() -> relayed.get() > enough, enough + " relayed pictures");
			assertEquals(ConnectionState.CONNECTION_CONNECTED, listener.getConnectionState());
			
			// Even rounds end the link from the program, odd rounds from the phone, so each end is
			// tried three times in six rounds.
			if (i % 2 == 0)
				manager.disconnect();
			else
				phone.connection.close();
			TestPhone.await(() -> listener.getConnectionState() == ConnectionState.CONNECTION_IDLE, "the listener idle");
			TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_IDLE, "idle");
			// No exception reaches the observers: the manager only prints those of the ended
			// connection and those of the relay once the current connection is no longer
			// connected.
			assertEquals(0, watcher.exceptions.size());
		}
		
		// nothing listens: the error is reported and the phone's stream goes on
		connectToAPhone();
		// A fresh free port that nothing listens on.
		settings.setInetPort(TestPhone.freePort());
		manager.relayToBroadcast();
		// This relay failure is reported because the phone connection is still connected.
		TestPhone.await(() -> watcher.exceptions.size() == 1, "the relay's error");
		watcher.image = null;
		TestPhone.await(() -> watcher.image != null, "more pictures");
		assertEquals(ConnectionState.CONNECTION_CONNECTED, watcher.state());
		manager.disconnect();
	}
	
	@Test
	public void listenForBroadcastShowsTheRelayedPictures() throws Exception {
		int listenerPort = TestPhone.freePort();
		settings.setInetPort(listenerPort);
		manager.listenForBroadcast();
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_LISTENING, "listening");
		TestPhone.awaitListening(listenerPort);
		
		int phonePort = TestPhone.freePort();
		streamingPhone(phonePort);
		// The relay is built by hand, since the manager's current connection is the listening one.
		FramedConnection phoneLink = new FramedConnection(new InternetConnector("localhost", phonePort));
		BroadcastConnection relay = new BroadcastConnection(new FramedConnection(new InternetConnector("localhost", listenerPort)), false);
		phoneLink.addObserver(relay);
		phoneLink.connect();
		relay.connect();
		
		// Both colours arriving shows that both pictures were relayed.
		TestPhone.await(() -> watcher.colors.size() == 2, "both relayed pictures");
		assertEquals(ConnectionState.CONNECTION_CONNECTED, watcher.state());
		TestPhone.await(() -> watcher.fps > 0, "throughput");
		// no phone behind a broadcast: no camera command goes to it
		assertFalse(manager.canSendCritical());
		// canSendCritical is false, so sendCritical drops this message.
		VRCCEngine.getEngine().getSettingsManager().setNightModeEnabled(true);
		
		// Closing the phone's link ends the relay and with it the listener's connection; the
		// manager goes idle and reports no exception.
		phoneLink.close();
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_IDLE, "idle");
		assertEquals(0, watcher.exceptions.size());
	}
}
