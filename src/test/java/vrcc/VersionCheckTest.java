/*
 * Runs the whole program against a local HTTP server that stands in for the version host. A
 * temporary hosts file maps that host name to this machine, start serves a fixed reply at the
 * version path on port 80 and runs main on a thread of its own, and each test checks the open
 * windows through SwingFinder and that main returns. The server is stopped after each test.
 */
package vrcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import vrcc.engine.TestPhone;
import vrcc.gui.SwingFinder;

/**
 * Start: the main window opens, then the version check asks the version host, here this machine.
 */
public class VersionCheckTest {
	static {
		// Set in a static block so the JDK already resolves names from this file when the program
		// first looks one up.
		try {
			File hosts = File.createTempFile("hosts", "");
			Files.write(hosts.toPath(), "127.0.0.1 localhost www.vrcc-home.example\n".getBytes());
			System.setProperty("jdk.net.hosts.file", hosts.getPath());
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	private HttpServer server;
	
	@After
	public void stop() {
		if (server != null)
			server.stop(0);
	}
	
	/** Starts the program with the version host answering reply; returns when main returns. */
	private Thread start(String reply) throws Exception {
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (IOException ex) {
			// Binding port 80 may need privileges; without them the test is skipped rather than
			// failed.
			assumeTrue("port 80 can not be bound here", false);
		}
		server.createContext("/vrcc/version.jsp", exchange -> {
			// The length is the string's, which equals the byte count for this plain ASCII reply.
			exchange.sendResponseHeaders(200, reply.length());
			exchange.getResponseBody().write(reply.getBytes());
			exchange.close();
		});
		server.start();
		Thread main = new Thread(() -> VRCCMain.main(new String[0]));
		main.start();
		return main;
	}
	
	@Test
	public void aNewerVersionShowsTheNewVersionDialog() throws Exception {
		Thread main = start("v1.4\n");
		TestPhone.await(() -> SwingFinder.findOpen(JOptionPane.class, p -> true) != null, "the dialog");
		JOptionPane pane = SwingFinder.findOpen(JOptionPane.class, p -> true);
		assertTrue(String.valueOf(pane.getMessage()).contains("(v1.4)"));
		JDialog dialog = (JDialog) pane.getTopLevelAncestor();
		assertEquals("New Version", dialog.getTitle());
		SwingFinder.awaitModalWait();
		// Answering No closes the dialog; main is then expected to return within five seconds.
		SwingFinder.onEdt(() -> pane.setValue(JOptionPane.NO_OPTION));
		main.join(5000);
		assertTrue(!main.isAlive());
	}
	
	@Test
	public void theSameVersionShowsNothing() throws Exception {
		Thread main = start("v1.3\n");
		main.join(10000);
		assertTrue(!main.isAlive());
		// With this reply no option pane opens and the status label still shows the idle text.
		assertNull(SwingFinder.findOpen(JOptionPane.class, p -> true));
		assertEquals("Idle, Disconnected", SwingFinder.findOpen(JLabel.class, l -> l.getText().startsWith("Idle")).getText());
	}
}
