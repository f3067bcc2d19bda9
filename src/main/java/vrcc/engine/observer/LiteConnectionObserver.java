/*
 * Callback for a connection's state changes and for exceptions it reports.
 */
package vrcc.engine.observer;

import vrcc.conn.ConnectionState;

public interface LiteConnectionObserver{
	public void connectionStateChanged(ConnectionState newState);
	public void exceptionOccurred(Exception e);
}
