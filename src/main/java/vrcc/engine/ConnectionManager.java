package vrcc.engine;

import java.util.HashSet;
import java.util.Set;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;
import vrcc.conn.ConnectionState;
import vrcc.conn.connection.BroadcastConnection;
import vrcc.conn.connection.FramedConnection;
import vrcc.engine.observer.LiteConnectionObserver;
import vrcc.model.ConnectSettings;

/**
 * Opens one connection at a time with the saved settings, hands its data to the data observers
 * and reports its state changes and exceptions, and those of a relay, to the lite observers.
 */
public class ConnectionManager implements ConnectionObserver {
	private ConnectionObserver[] dataObservers;
	private Set<LiteConnectionObserver> observers = new HashSet<LiteConnectionObserver>();
	private volatile Connection connection = null;
	private volatile boolean disconnecting = false;
	
	public ConnectionManager(ConnectionObserver... dataObservers) {
		this.dataObservers = dataObservers;
	}
	
	private ConnectSettings settings() {
		return VRCCEngine.getEngine().getSettingsManager().getConnectSettings();
	}
	
	public void connectOverInternet() {
		open(new FramedConnection(new InternetConnector(settings().getInetAddress(), settings().getInetPort())), false);
	}
	
	public void listenOnInternet() {
		open(new FramedConnection(new InternetConnector(null, settings().getInetPort())), true);
	}
	
	public void connectOverBluetooth() {
		open(new FramedConnection(new BluetoothConnector(settings().getBluetoothDevice(), settings().getBluetoothPort())), false);
	}
	
	public void connectOverCable() {
		open(new FramedConnection(new CableConnector(settings().getCablePort())), false);
	}
	
	/**
	 * Receives the stream another client relays to the saved port.
	 */
	public void listenForBroadcast() {
		open(new BroadcastConnection(new FramedConnection(new InternetConnector(null, settings().getInetPort())), true), true);
	}
	
	/**
	 * Relays the current connection's data to a broadcast listener at the saved address and port;
	 * the relay ends with the current connection.
	 */
	public void relayToBroadcast() {
		BroadcastConnection relay = new BroadcastConnection(new FramedConnection(new InternetConnector(settings().getInetAddress(), settings().getInetPort())), false);
		relay.addObserver(this);
		connection.addObserver(relay);
		relay.connect();
	}
	
	private void open(Connection newConnection, boolean listen) {
		connection = newConnection;
		disconnecting = false;
		newConnection.addObserver(this);
		for (ConnectionObserver observer: dataObservers)
			newConnection.addObserver(observer);
		if (listen)
			newConnection.listen();
		else
			newConnection.connect();
	}
	
	/**
	 * The readers fail as their link closes; those failures are only printed.
	 */
	public void disconnect() {
		disconnecting = true;
		Connection current = connection;
		if (current != null)
			current.close();
	}
	
	/**
	 * Sent only where the current connection takes critical data; dropped otherwise.
	 */
	public void sendCritical(byte[] message) {
		if (canSendCritical())
			connection.sendCritical(message);
	}
	
	public boolean canAdjustQuality() {
		Connection current = connection;
		return current != null && current.canAdjustQuality();
	}
	
	/**
	 * False for a broadcast too: no phone is behind it to take commands, and it refuses them.
	 */
	public boolean canSendCritical() {
		Connection current = connection;
		return current != null && !(current instanceof BroadcastConnection) && current.canSendCritical();
	}
	
	public void addObserver(LiteConnectionObserver observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}
	
	private LiteConnectionObserver[] observers() {
		synchronized (observers) {
			return observers.toArray(new LiteConnectionObserver[0]);
		}
	}
	
	@Override
	public void changedState(Connection source) {
		// A relay's own state is not the window's.
		if (source != connection)
			return;
		for (LiteConnectionObserver observer: observers())
			observer.connectionStateChanged(source.getConnectionState());
	}
	
	/**
	 * A relay ends with the current connection, so its failures after that are only printed too.
	 */
	@Override
	public void exceptionOccurred(Exception ex, Connection source) {
		if (source == connection ? disconnecting : connection.getConnectionState() != ConnectionState.CONNECTION_CONNECTED) {
			ex.printStackTrace();
			return;
		}
		for (LiteConnectionObserver observer: observers())
			observer.exceptionOccurred(ex);
	}
	
	@Override
	public void dataReceived(byte[] b, Connection source) {}
	
	@Override
	public void criticalDataReceived(byte[] b, Connection source) {}
}
