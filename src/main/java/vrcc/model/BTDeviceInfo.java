package vrcc.model;

import java.io.Serializable;

/**
 * A Bluetooth device found by an inquiry; it is saved with ConnectSettings and shown in the
 * device list by its toString.
 */
public class BTDeviceInfo implements Serializable {
	private static final long serialVersionUID = -2130463211624376042L;
	
	private String friendlyName = "";
	private String bluetoothAddress = "";
	
	public BTDeviceInfo() {
	}
	
	public BTDeviceInfo(String friendlyName, String bluetoothAddress) {
		this.friendlyName = friendlyName;
		this.bluetoothAddress = bluetoothAddress;
	}
	
	public String getFriendlyName() {
		return friendlyName;
	}
	public String getBluetoothAddress() {
		return bluetoothAddress;
	}
	
	/**
	 * For example "Phone (0B1000000001)"; the empty device gives "".
	 */
	public String toString() {
		return bluetoothAddress.isEmpty() ? friendlyName : friendlyName + " (" + bluetoothAddress + ")";
	}
}
