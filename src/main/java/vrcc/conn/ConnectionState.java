/*
 * Lifecycle states of a connection; toString returns each constant's readable message instead of
 * its name.
 */
package vrcc.conn;

public enum ConnectionState {
	CONNECTION_IDLE 		("Idle, Disconnected"),
	CONNECTION_LISTENING	("Listening for incoming connections"),
	CONNECTION_CONNECTING	("Connecting to host"),
	CONNECTION_CONNECTED	("Connected to host");
	
	ConnectionState(String message) {this.message = message;}
	public String toString() {return message;}
	
	private String message;
}
