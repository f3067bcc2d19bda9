/*
 * Base class for connections that keeps quality, speed limit, current state and the observer set.
 * The observer set is guarded by its own lock. Subclasses report through setConnectionState and
 * registerException, and these broadcast to every observer. Exceptions are dropped while the state
 * is idle.
 */
package vrcc.conn.connection;

import java.util.HashSet;
import java.util.Set;

import vrcc.conn.Connection;
import vrcc.conn.ConnectionObserver;
import vrcc.conn.ConnectionState;

public abstract class AbstractConnection implements Connection {

	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}	

	public int getSpeedLimit() {
		return speedLimit;
	}

	public void setSpeedLimit(int speedLimit) {
		this.speedLimit = speedLimit;
	}

	protected void registerException(Exception ex) {
		if (connectionState == ConnectionState.CONNECTION_IDLE)
			return;
		synchronized (observers) {
			for (ConnectionObserver observer: observers) {
				observer.exceptionOccurred(ex, this);
			}
		}
	}
	
	protected void setConnectionState(ConnectionState state) {
		// Setting the state it already has notifies nobody.
		if (connectionState == state) return;
		connectionState = state;
		
		// Observers are copied under the lock and called outside it, so a changedState callback
		// may add or remove observers without holding up other threads on the lock.
		Object[] auxObservers = null;
		synchronized (observers) {
			auxObservers = observers.toArray();
		}
		for (Object auxObserver: auxObservers) {
			((ConnectionObserver) auxObserver).changedState(this);
		}
	}
	
	@Override
	public void addObserver(ConnectionObserver observer) {
		synchronized (observers) {
			observers.add(observer);
		}
	}

	@Override
	public ConnectionState getConnectionState() {
		return connectionState;
	}

	@Override
	public void removeObserver(ConnectionObserver observer) {
		synchronized (observers) {
			observers.remove(observer);
		}
	}
	
	protected Set<ConnectionObserver> observers = new HashSet<ConnectionObserver>();
	protected ConnectionState connectionState = ConnectionState.CONNECTION_IDLE;
	
	/**
	 * At 100, FramedConnection sends data frames only over the stream, when it has one.
	 */
	protected int quality = 99;
	protected int speedLimit = 0;
}
