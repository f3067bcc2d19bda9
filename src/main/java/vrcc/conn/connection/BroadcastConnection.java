/*
 * Wraps one connection and also observes other connections. As a client, it passes each received
 * payload to its own observers and sometimes answers with a keep-alive. Otherwise, it relays data
 * from the other connections into the wrapped one and closes the wrapped one when that traffic
 * goes quiet or another connection goes idle. Direct sends are refused, while lifecycle, quality
 * and speed calls pass straight to the wrapped connection.
 */
package vrcc.conn.connection;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;
import vrcc.conn.ConnectionState;

public final class BroadcastConnection extends AbstractConnection implements ConnectionObserver {

	@Override
	public void changedState(Connection connection) {
		// When a different observed connection drops to idle while the wrapped one is connected,
		// the wrapped one is closed too. The wrapped connection's own changes are mirrored to this
		// object's observers.
		if (connection != this.connection && this.connection.getConnectionState() == ConnectionState.CONNECTION_CONNECTED && connection.getConnectionState() == ConnectionState.CONNECTION_IDLE) {
			this.connection.close();
		}
		
		if (connection == this.connection) {
			setConnectionState(connection.getConnectionState());
		}
	}

	@Override
	public void criticalDataReceived(byte[] b, Connection connection) {}

	@Override
	public void dataReceived(byte[] b, Connection connection) {
		if (isClient) {
			// The counter cycles 1, 2, … 49, 0, so every 50th payload sends the keep-alive text
			// back over the connection that delivered it.
			if (keepAliveCounter.updateAndGet(count -> (count + 1) % KEEP_ALIVE_SEND) == 0) {
				connection.send(keepAliveMessage);
			}
			synchronized(observers) {
				for (ConnectionObserver observer : observers) {
					observer.dataReceived(b, this);
				}
			}
		} else {
			if (connection == this.connection) {
				// Traffic from the wrapped connection restarts the count of foreign payloads.
				keepAliveCounter.set(0);
			} else if (this.connection.getConnectionState() == ConnectionState.CONNECTION_CONNECTED) {
				// Example: with no wrapped traffic in between, 149 foreign payloads are relayed,
				// and the 150th is not. Instead it stops observing its sender and closes the
				// wrapped connection. The counter is shared by all foreign senders.
				if (keepAliveCounter.updateAndGet(count -> (count + 1) % KEEP_ALIVE_WAIT) == 0) {
					connection.removeObserver(this);
					this.connection.close();
				} else
					this.connection.send(b);
			}
		}
	}

	@Override
	public void exceptionOccurred(Exception ex, Connection connection) {
		if (connection == this.connection) {
			registerException(ex);
			ex.printStackTrace();
		}
	}

	public BroadcastConnection(Connection connection, boolean isClient) {
		this.connection = connection;
		this.isClient = isClient;
		this.connection.addObserver(this);
	}
	
	@Override
	public boolean canAdjustQuality() {
		return connection.canAdjustQuality();
	}

	@Override
	public boolean canSendCritical() {
		return connection.canSendCritical();
	}

	@Override
	public void close() {
		connection.close();
	}

	@Override
	public void connect() {
		connection.connect();
	}

	@Override
	public ConnectionState getConnectionState() {
		return connection.getConnectionState();
	}

	@Override
	public void listen() {
		connection.listen();
	}

	@Override
	public boolean send(byte[] b) {
		// The refusal is reported only when this object's own state field is not idle, since
		// registerException checks that field.
		registerException(new IOException("Broadcast Connections can not send data directly"));
		return false;
	}

	@Override
	public void sendCritical(byte[] b) {
		registerException(new IOException("Broadcast Connections can not send data directly"));
	}

	@Override
	public void setQuality(int quality) {
		connection.setQuality(quality);
	}

	@Override
	public int getQuality() {
		return connection.getQuality();
	}

	@Override
	public void setSpeedLimit(int speedLimit) {
		connection.setSpeedLimit(speedLimit);
	}

	@Override
	public int getSpeedLimit() {
		return connection.getSpeedLimit();
	}

	private boolean isClient;
	private Connection connection = null;
	
	private static int KEEP_ALIVE_WAIT = 150;
	private static int KEEP_ALIVE_SEND = 50;
	
	private AtomicInteger keepAliveCounter = new AtomicInteger(0); // counted on every observed connection's readers
	
	private static byte[] keepAliveMessage = "VRCC Keep Alive".getBytes();
}
