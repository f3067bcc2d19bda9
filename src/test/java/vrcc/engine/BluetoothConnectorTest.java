/*
 * Drives the program's Bluetooth path against an in-process emulator. The class setup starts the
 * emulator, makes the current emulated device the one for every thread with none of its own, and
 * on a second emulated stack registers a serial service, records its device address and channel,
 * and starts a TestPhone that accepts one link on it. The tests use those two values to find the
 * phone from the settings window and to connect, receive a picture and send a command.
 */
package vrcc.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import vrcc.conn.ConnectionState;
import vrcc.conn.Connector;
import vrcc.gui.ConnectionSettingsWindow;
import vrcc.gui.SwingFinder;
import vrcc.model.BTDeviceInfo;
import vrcc.model.ConnectSettings;
import vrcc.types.MessageType;

/**
 * Settings > Connection > Refresh and Start > Connect over Bluetooth against BlueCove's in-process
 * emulator: the program on the default emulated device, the phone on a device of its own.
 */
public class BluetoothConnectorTest {
	private static TestPhone phone;
	private static String address;
	private static int channel;
	
	@BeforeClass
	public static void startEmulatorAndPhone() throws Exception {
		System.setProperty("bluecove.stack", "emulator");
		EmulatorTestsHelper.startInProcessServer();
		// the program's device serves every thread that has none of its own
		EmulatorTestsHelper.useThreadLocalEmulator();
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		BlockingQueue<Object> served = new LinkedBlockingQueue<Object>();
		// The phone's device runs on a stack of its own thread so the two devices have different
		// addresses; the queue carries back either the friendly name or the exception.
		EmulatorTestsHelper.runNewEmulatorStack(() -> {
			try {
				LocalDevice device = LocalDevice.getLocalDevice();
				device.setDiscoverable(DiscoveryAgent.GIAC);
				StreamConnectionNotifier notifier = (StreamConnectionNotifier) javax.microedition.io.Connector.open("btspp://localhost:" + new UUID(0x1101) + ";name=phone");
				String url = device.getRecord(notifier).getConnectionURL(0, false);
				address = device.getBluetoothAddress();
				channel = Integer.parseInt(url.replaceAll("^btspp://[^:]*:(\\d+).*$", "$1"));
				// The phone only listens: its connector accepts one link and wraps it in a
				// StreamSocket as BluetoothConnector does, and connect and close do nothing.
				phone = new TestPhone(new Connector() {
					public void listen(ConnectionSockets sockets) throws IOException {
						StreamConnection link = notifier.acceptAndOpen();
						sockets.socket = new StreamSocket(link.openInputStream(), link.openOutputStream(), link::close);
					}
					public void connect(ConnectionSockets sockets) {}
					public void close() {}
				}, true);
				served.add(device.getFriendlyName());
			} catch (Exception ex) {
				served.add(ex);
			}
		});
		// Fails the setup with the exception's text if the phone's stack did not come up; after
		// ten seconds poll gives null, which is no String either.
		Object name = served.poll(10, TimeUnit.SECONDS);
		assertTrue(String.valueOf(name), name instanceof String);
	}
	
	@Test
	public void refreshListsThePhone() throws Exception {
		ConnectionSettingsWindow[] window = new ConnectionSettingsWindow[1];
		SwingFinder.onEdt(() -> window[0] = new ConnectionSettingsWindow(null));
		// The list fills after the click returns, so the test waits until the first entry shows
		// the phone's address.
		SwingFinder.onEdt(() -> SwingFinder.find(window[0], JButton.class, b -> b.getText().equals("Refresh")).doClick());
		JComboBox<?> devices = SwingFinder.find(window[0], JComboBox.class, c -> true);
		TestPhone.await(() -> devices.getItemCount() > 0 && String.valueOf(devices.getItemAt(0)).contains(address), "the phone in the list");
	}
	
	@Test
	public void connectOverBluetoothShowsPicturesAndSendsCommands() throws Exception {
		TestPhone.Watcher watcher = new TestPhone.Watcher();
		ConnectionManager manager = VRCCEngine.getEngine().getConnectionManager();
		ConnectSettings settings = VRCCEngine.getEngine().getSettingsManager().getConnectSettings();
		
		// An empty device makes BluetoothConnector throw before opening anything; the test expects
		// one reported exception and a return to idle.
		settings.setBluetoothDevice(new BTDeviceInfo());
		manager.connectOverBluetooth();
		TestPhone.await(() -> watcher.states.contains(ConnectionState.CONNECTION_IDLE), "idle with no device");
		assertEquals(1, watcher.exceptions.size());
		
		settings.setBluetoothDevice(new BTDeviceInfo("phone", address));
		settings.setBluetoothPort(channel);
		phone.stream(TestPhone.jpeg(Color.RED, 176, 144));
		manager.connectOverBluetooth();
		TestPhone.await(() -> watcher.image != null, "a picture");
		assertEquals(176, watcher.image.getWidth());
		// The test expects no quality adjustment over a link that has no datagram socket.
		assertFalse(manager.canAdjustQuality());
		VRCCEngine.getEngine().getSettingsManager().setNightModeEnabled(true);
		// The command reaches the phone as the message type's ordinal followed by the value 1.
		assertArrayEquals(new byte[]{(byte)MessageType.SET_NIGHT_MODE.ordinal(), 1}, phone.nextCritical());
		
		manager.disconnect();
		TestPhone.await(() -> watcher.state() == ConnectionState.CONNECTION_IDLE, "idle");
		// Disconnecting adds no exception: with disconnecting set, the manager only prints the
		// reader's failure on the closed link.
		assertEquals(1, watcher.exceptions.size());
	}
}
