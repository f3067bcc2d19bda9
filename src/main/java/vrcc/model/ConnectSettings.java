/*
 * Holds the connection parameters for three transports: a network host and port, a Bluetooth port
 * and device, and a cable port. Each has a default value and a plain getter and setter that stores
 * values without checking them.
 */
package vrcc.model;

import java.io.Serializable;

public class ConnectSettings implements Serializable {
	/**
	 * A fixed serialVersionUID lets saved instances deserialize only while this value stays
	 * unchanged.
	 */
	private static final long serialVersionUID = 7999328456294160271L;
	
	private int inetPort = 17171;
	private String inetAddress = "localhost";
	private int bluetoothPort = 17;
	private BTDeviceInfo bluetoothDevice = new BTDeviceInfo();
	private int cablePort = 18;
	
	public int getInetPort() {
		return inetPort;
	}
	public void setInetPort(int inetPort) {
		this.inetPort = inetPort;
	}
	public String getInetAddress() {
		return inetAddress;
	}
	public void setInetAddress(String inetAddress) {
		this.inetAddress = inetAddress;
	}
	public int getBluetoothPort() {
		return bluetoothPort;
	}
	public void setBluetoothPort(int bluetoothPort) {
		this.bluetoothPort = bluetoothPort;
	}
	public BTDeviceInfo getBluetoothDevice() {
		return bluetoothDevice;
	}
	/**
	 * Stores any value, including null, so getBluetoothDevice can return null afterwards.
	 */
	public void setBluetoothDevice(BTDeviceInfo bluetoothDevice) {
		this.bluetoothDevice = bluetoothDevice;
	}
	public int getCablePort() {
		return cablePort;
	}
	public void setCablePort(int cablePort) {
		this.cablePort = cablePort;
	}
}
