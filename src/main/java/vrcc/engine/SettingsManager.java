package vrcc.engine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import vrcc.model.ConnectSettings;
import vrcc.types.MessageType;
import vrcc.types.ResolutionType;

/**
 * Keeps the connection settings in a file of the working directory and sends the camera and
 * streaming settings to the phone as critical messages.
 */
public class SettingsManager {
	public static final File SETTINGS_FILE = new File("connect_settings.ser");
	
	private ConnectionManager connectionManager;
	private ConnectSettings connectSettings = null;
	
	public SettingsManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}
	
	/**
	 * Loaded on first use from the file saveConnectSettings writes; defaults when there is no file
	 * or it can't be read.
	 */
	public synchronized ConnectSettings getConnectSettings() {
		if (connectSettings == null) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(SETTINGS_FILE))) {
				connectSettings = (ConnectSettings) in.readObject();
			} catch (Exception ex) {
				connectSettings = new ConnectSettings();
			}
		}
		return connectSettings;
	}
	
	public synchronized void saveConnectSettings() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(SETTINGS_FILE))) {
			out.writeObject(getConnectSettings());
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public void setCaptureSize(ResolutionType resolution) {
		connectionManager.sendCritical(MessageType.SET_CAPTURE_SIZE.createWithValue(resolution.ordinal()));
	}
	
	/**
	 * JPEG quality in percent, 15 to 100.
	 */
	public void setCompression(int percent) {
		connectionManager.sendCritical(MessageType.SET_COMPRESSION.createWithValue(percent));
	}
	
	public void setStreamingQuality(int quality) {
		connectionManager.sendCritical(MessageType.SET_STREAMING_QUALITY.createWithValue(quality));
	}
	
	/**
	 * In kBps, 0 for no limit.
	 */
	public void setSpeedLimit(int kBps) {
		connectionManager.sendCritical(MessageType.SET_SPPED_LIMIT.createWithValue(kBps));
	}
	
	public void setFlashEnabled(boolean enabled) {
		connectionManager.sendCritical(MessageType.SET_FLASH.createWithValue(enabled ? 1 : 0));
	}
	
	public void setMacroEnabled(boolean enabled) {
		connectionManager.sendCritical(MessageType.SET_MACRO.createWithValue(enabled ? 1 : 0));
	}
	
	public void setNightModeEnabled(boolean enabled) {
		connectionManager.sendCritical(MessageType.SET_NIGHT_MODE.createWithValue(enabled ? 1 : 0));
	}
	
	public void doAutofocus() {
		connectionManager.sendCritical(MessageType.DO_AUTOFOCUS.createWithValue(1));
	}
}
