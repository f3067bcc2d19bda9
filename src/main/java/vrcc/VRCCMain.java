/*
 * Starts the desktop program. It applies the system look and feel and shows the main window. It
 * then reads a version string over HTTP, and if it differs from the built-in one, offers to open a
 * status page in the browser.
 */
package vrcc;

import java.awt.Desktop;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import vrcc.gui.MainWindow;

public class VRCCMain {

	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		MainWindow mw = new MainWindow();
		mw.setVisible(true);
		
		// Any network, parsing or browser failure is only printed, so the window stays open either
		// way.
		try {
			URL url = new URL("http://www.vrcc-home.example/vrcc/version.jsp?version=v1.3");
			InputStream ist = url.openStream();
			int i;
			StringBuffer page = new StringBuffer();
			try {
				while ((i=ist.read())>=0) {
					page.append((char)i);
				}
			} finally {
				ist.close();
			}
			
			String version = page.toString().trim();
			if (!version.equals("v1.3")) {
				int option = JOptionPane.showConfirmDialog(mw, "There is a new version of V.R.C.C ("+version+"), see new features / change log ?", "New Version", JOptionPane.YES_NO_OPTION);
				if (option == JOptionPane.YES_OPTION) {
					Desktop.getDesktop().browse(new URI("http://vrcc.vrcc-home.example/status.jsp"));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

}
