package vrcc.engine;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import vrcc.model.BTDeviceInfo;

/**
 * An RFCOMM link (btspp://) to a device's channel, through BlueCove. There is no datagram socket,
 * so data frames and critical messages go over the link.
 */
public class BluetoothConnector implements vrcc.conn.Connector {
	private BTDeviceInfo device;
	private int channel;
	private volatile StreamSocket socket = null;
	
	public BluetoothConnector(BTDeviceInfo device, int channel) {
		this.device = device;
		this.channel = channel;
	}
	
	@Override
	public void connect(ConnectionSockets sockets) throws IOException {
		if (device == null || device.getBluetoothAddress().isEmpty())
			throw new IOException("No Bluetooth device chosen");
		StreamConnection link = (StreamConnection) Connector.open("btspp://" + device.getBluetoothAddress() + ":" + channel + ";authenticate=false;encrypt=false;master=false");
		socket = new StreamSocket(link.openInputStream(), link.openOutputStream(), link::close);
		sockets.socket = socket;
	}
	
	/**
	 * The phone serves the channel, so listening connects as well.
	 */
	@Override
	public void listen(ConnectionSockets sockets) throws IOException {
		connect(sockets);
	}
	
	@Override
	public void close() throws IOException {
		if (socket != null)
			socket.close();
	}
}
