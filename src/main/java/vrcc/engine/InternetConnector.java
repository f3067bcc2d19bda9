package vrcc.engine;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import vrcc.conn.Connector;

/**
 * TCP for the stream and a connected UDP socket for data frames. Each side's UDP socket has the
 * port of its own TCP socket, so the listener connects its UDP socket to the peer's TCP address.
 */
public class InternetConnector implements Connector {
	private String address;
	private int port;
	private volatile ServerSocket serverSocket = null;
	private volatile ConnectionSockets sockets = null;
	
	/**
	 * The address is used only to connect.
	 */
	public InternetConnector(String address, int port) {
		this.address = address;
		this.port = port;
	}
	
	@Override
	public void connect(ConnectionSockets sockets) throws IOException {
		this.sockets = sockets;
		// Both sockets are bound before the peer knows of them, so no early datagram finds the
		// port closed.
		sockets.socket = new Socket();
		sockets.socket.bind(null);
		sockets.datagramSocket = new DatagramSocket(sockets.socket.getLocalPort());
		sockets.socket.connect(new InetSocketAddress(address, port));
		sockets.datagramSocket.connect(sockets.socket.getRemoteSocketAddress());
	}
	
	@Override
	public void listen(ConnectionSockets sockets) throws IOException {
		this.sockets = sockets;
		serverSocket = new ServerSocket(port);
		sockets.datagramSocket = new DatagramSocket(port);
		try {
			sockets.socket = serverSocket.accept();
		} finally {
			serverSocket.close();
		}
		sockets.datagramSocket.connect(new InetSocketAddress(sockets.socket.getInetAddress(), sockets.socket.getPort()));
	}
	
	/**
	 * Also ends a listen still waiting.
	 */
	@Override
	public void close() throws IOException {
		if (serverSocket != null)
			serverSocket.close();
		if (sockets != null) {
			if (sockets.socket != null)
				sockets.socket.close();
			if (sockets.datagramSocket != null)
				sockets.datagramSocket.close();
		}
	}
}
