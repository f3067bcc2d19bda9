package vrcc.engine;

import java.io.IOException;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortInvalidPortException;

import vrcc.conn.Connector;

/**
 * A serial port, "COM" and its number, with blocking reads (jSerialComm opens /dev/COM18 for COM18
 * on Linux). A cable has no caller and callee, so listening opens the port as connecting does.
 */
public class CableConnector implements Connector {
	private int port;
	private volatile SerialPort serialPort = null;
	
	public CableConnector(int port) {
		this.port = port;
	}
	
	@Override
	public void connect(ConnectionSockets sockets) throws IOException {
		try {
			serialPort = SerialPort.getCommPort("COM" + port);
		} catch (SerialPortInvalidPortException ex) {
			// FramedConnection reports only IOExceptions and returns to idle.
			throw new IOException("No serial port COM" + port, ex);
		}
		if (!serialPort.openPort())
			throw new IOException("Can not open serial port COM" + port);
		serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING | SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 0);
		sockets.socket = new StreamSocket(serialPort.getInputStream(), serialPort.getOutputStream(), serialPort::closePort);
	}
	
	@Override
	public void listen(ConnectionSockets sockets) throws IOException {
		connect(sockets);
	}
	
	@Override
	public void close() throws IOException {
		if (serialPort != null)
			serialPort.closePort();
	}
}
