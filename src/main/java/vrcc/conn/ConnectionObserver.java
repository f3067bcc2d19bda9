/*
 * Callbacks a connection makes to its observers on state changes, failures, and incoming ordinary
 * or critical payloads.
 */
package vrcc.conn;

public interface ConnectionObserver {
	public void changedState(Connection connection);
	public void exceptionOccurred(Exception ex, Connection connection);
	public void dataReceived(byte[] b, Connection connection);
	public void criticalDataReceived(byte[] b, Connection connection);
}
