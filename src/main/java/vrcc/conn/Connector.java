/*
 * Opens the sockets a connection uses: listen or connect fill the shared ConnectionSockets holder,
 * whose fields stay null until set, and close releases them.
 */
package vrcc.conn;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;

public interface Connector {
	public void listen(ConnectionSockets sockets) throws IOException ;
	public void connect(ConnectionSockets sockets) throws IOException;
	public void close() throws IOException;
	
	public static class ConnectionSockets {
		public Socket socket = null;
		public DatagramSocket datagramSocket = null;
	}
}
