/*
 * Checks the Connection settings window against the settings file. Save must write the edits to
 * the file, read back as after a restart by building a fresh SettingsManager. Cancel must restore
 * the fields and keep both the engine's settings and the file unchanged. A file that cannot be
 * parsed must yield the default address and port.
 */
package vrcc.gui;

import static org.junit.Assert.assertEquals;
import static vrcc.gui.SwingFinder.find;
import static vrcc.gui.SwingFinder.onEdt;

import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JSpinner;
import javax.swing.JTextArea;

import org.junit.Test;

import vrcc.engine.SettingsManager;
import vrcc.engine.VRCCEngine;
import vrcc.model.ConnectSettings;

/**
 * Settings > Connection: Save keeps the settings across restarts, Cancel drops the edits.
 */
public class ConnectionSettingsWindowTest {
	private ConnectionSettingsWindow window;
	
	private void click(String text) throws Exception {
		onEdt(() -> find(window, JButton.class, b -> b.getText().equals(text)).doClick());
	}
	
	private ConnectSettings afterRestart() {
		// Each call builds a new manager, which reads the settings file again.
		return new SettingsManager(null).getConnectSettings();
	}
	
	@Test
	public void saveKeepsTheSettingsAndCancelDropsEdits() throws Exception {
		// With no file, the window opens with the defaults, which lets the port spinner be found
		// by its value.
		Files.deleteIfExists(SettingsManager.SETTINGS_FILE.toPath());
		onEdt(() -> window = new ConnectionSettingsWindow(null));
		JTextArea address = find(window, JTextArea.class, t -> true);
		// The Internet port spinner is the one that holds the default of 17171.
		JSpinner inetPort = find(window, JSpinner.class, s -> s.getValue().equals(17171));
		onEdt(() -> {
			address.setText("phone.example");
			inetPort.setValue(17200);
		});
		click("Save");
		assertEquals("phone.example", afterRestart().getInetAddress());
		assertEquals(17200, afterRestart().getInetPort());
		
		onEdt(() -> address.setText("other.example"));
		click("Cancel");
		// Cancel puts back the last saved value, both in the field and in the engine.
		assertEquals("phone.example", address.getText());
		assertEquals("phone.example", VRCCEngine.getEngine().getSettingsManager().getConnectSettings().getInetAddress());
		assertEquals("phone.example", afterRestart().getInetAddress());
	}
	
	@Test
	public void anUnreadableSettingsFileGivesTheDefaults() throws Exception {
		// Content that is not settings must fall back to the defaults.
		Files.write(SettingsManager.SETTINGS_FILE.toPath(), "not settings".getBytes());
		assertEquals(17171, afterRestart().getInetPort());
		assertEquals("localhost", afterRestart().getInetAddress());
	}
}
