/*
 * Builds the client's main frame: a command strip with rotate, autofocus and status controls, the
 * live image panel in the centre, and a menu bar. Every item and button carries a string action
 * command handled by actionPerformed. The constructor registers the image panel with the engine's
 * image decoder, and the frame itself with the connection manager and throughput monitor.
 * Connection state changes then enable or disable controls, and throughput updates rewrite the
 * status text. Secondary windows are built once and only placed or shown on demand, except the
 * about window, made on each use, and the camera settings window, made on each connected state.
 */
package vrcc.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.LineBorder;

import vrcc.conn.ConnectionState;
import vrcc.engine.VRCCEngine;
import vrcc.engine.observer.LiteConnectionObserver;
import vrcc.engine.observer.ThroughputObserver;

public class MainWindow extends JFrame implements ActionListener, LiteConnectionObserver, ThroughputObserver {

	private static final long serialVersionUID = -5033991556362353093L;
	
	private JLabel statusLabel;
	private LiveImagePanel imagePanel;
	/**
	 * Stays null until connectionStateChanged receives CONNECTION_CONNECTED; it is then replaced
	 * by a new window on each such call.
	 */
	private VideoSettingsWindow cameraSettingsWindow;
	private ConnectionSettingsWindow connectionSettingsWindow;
	private BroadcastWindow broadcastWindow;
	private RecordWindow recordWindow;
	private SpecialKeysWindow keysWindow;
	
	private JButton autofocusButton;
	private JMenu startMenu, exportMenu;
	private JMenuItem disconnectMenu, cameraMenu;
	
	
	
	public MainWindow() {
		super("VRCC Client");
		statusLabel = null; 
		imagePanel = new LiveImagePanel();
		cameraSettingsWindow = null;
		connectionSettingsWindow = new ConnectionSettingsWindow(this);
		broadcastWindow = new BroadcastWindow();
		recordWindow = new RecordWindow();
		keysWindow = new SpecialKeysWindow();
		autofocusButton = null;
		startMenu = exportMenu = null;
		disconnectMenu = cameraMenu = null;

		// Closing does nothing by itself; the listener below turns the close button into an m_exit
		// command, so closing follows the same disconnect-then-exit path.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				((MainWindow)e.getSource()).actionPerformed(new ActionEvent(disconnectMenu, 0, "m_exit"));
			}
		});
		
		// create the main menu and the user interface
		createComponents();
		// Runs after createComponents; actionPerformed and connectionStateChanged read the menu
		// fields it sets.
		createMenu();
		
		// set initial player dimensions
		setPlayerResolution(new Dimension(320, 240), true, true);
		
		pack();
		
		// Centres the packed window on the screen.
		setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - getWidth() / 2, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - getHeight() / 2);
	}
	
	
	/**
	 * Creates the window's components (menus are separated)
	 */
	private void createComponents() {
		JButton auxButton;
		JPanel commandPanel, borderPanel;
		
		/* first, create the bottom panel with commands */
		commandPanel = new JPanel(new FlowLayout());
		
		// - rotate picture
		borderPanel = new JPanel(new GridLayout(1, 2));
		borderPanel.setBorder(BorderFactory.createTitledBorder("Rotate"));
		auxButton = new JButton("Left");
		auxButton.setActionCommand("rotate_left");
		auxButton.addActionListener(this);
		borderPanel.add(auxButton);
		auxButton = new JButton("Right");
		auxButton.setActionCommand("rotate_right");
		auxButton.addActionListener(this);
		borderPanel.add(auxButton);
		commandPanel.add(borderPanel);
		
		// - real time camera control
		borderPanel = new JPanel(new BorderLayout());
		borderPanel.setBorder(BorderFactory.createTitledBorder("Focus"));
		autofocusButton = new JButton("Do Autofocus");
		autofocusButton.setActionCommand("do_autofocus");
		autofocusButton.addActionListener(this);
		autofocusButton.setEnabled(false);
		borderPanel.add(autofocusButton);
		commandPanel.add(borderPanel);
		
		// - display connection status
		borderPanel = new JPanel(new BorderLayout());
		borderPanel.setBorder(BorderFactory.createTitledBorder("Connection Status"));
		statusLabel = new JLabel();
		statusLabel.setText(ConnectionState.CONNECTION_IDLE.toString());
		borderPanel.add(statusLabel, BorderLayout.CENTER);
		statusLabel.setHorizontalAlignment(JLabel.CENTER);
		// A fixed preferred size keeps the strip from changing width as the status text changes
		// length.
		borderPanel.setPreferredSize(new Dimension(190, 45));
		commandPanel.add(borderPanel);
		
		
		/* now grab the image panel */
		imagePanel.setBorder(BorderFactory.createCompoundBorder(new BevelBorder(BevelBorder.LOWERED),  new LineBorder(Color.GRAY)));
		// From here on, each decoded frame reaches the image panel's imageReceived.
		VRCCEngine.getEngine().getImageDecoder().addObserver(imagePanel);
		
		
		/* finally, add these components to the main panel */
		getContentPane().add(commandPanel, BorderLayout.SOUTH);
		getContentPane().add(imagePanel, BorderLayout.CENTER);

		
		VRCCEngine.getEngine().getConnectionManager().addObserver(this);
		VRCCEngine.getEngine().getThroughputMonitor().addObserver(this);
	}

	
	/**
	 * Creates the menus of the main form
	 */
	private void createMenu() {
		JMenuBar menuBar = new JMenuBar();
		JMenu auxMenu;
		
		// File menu
		auxMenu = new JMenu("File");
		disconnectMenu = addMenuItem(auxMenu, "Disconnect", "m_disconnect");
		disconnectMenu.setEnabled(false);
		addMenuItem(auxMenu, "Exit", "m_exit");
		menuBar.add(auxMenu);
		
		// Start menu
		startMenu = new JMenu("Start");
		addMenuItem(startMenu, "Connect over Bluetooth", "m_bt_connect");
		addMenuItem(startMenu, "Connect over Cable", "m_cable_connect");
		addMenuItem(startMenu, "Connect over Internet", "m_inet_connect");
		addMenuItem(startMenu, "Listen on Internet", "m_inet_listen");
		addMenuItem(startMenu, "Listen for a Broadcast", "m_bcast_listen");
		menuBar.add(startMenu);
		
		// Settings menu
		auxMenu = new JMenu("Settings");
		addMenuItem(auxMenu, "Connection", "m_connection");
		cameraMenu = addMenuItem(auxMenu, "Camera and Streaming", "m_camera");
		cameraMenu.setEnabled(false);
		menuBar.add(auxMenu);
		
		// Export menu
		exportMenu = new JMenu("Export");
		addMenuItem(exportMenu, "Broadcast", "m_bcast");
		addMenuItem(exportMenu, "Record", "m_record");
		addMenuItem(exportMenu, "Relay to a Broadcast Listener", "m_bcast_connect");
		exportMenu.setEnabled(false);
		menuBar.add(exportMenu);
		
		// Help menu
		auxMenu = new JMenu("Help");
		addMenuItem(auxMenu, "Quick Start Tutorial", "m_qst");
		addMenuItem(auxMenu, "User Manual", "m_manual");
		addMenuItem(auxMenu, "About / Links", "m_about");
		menuBar.add(auxMenu);
		
		setJMenuBar(menuBar);
	}
	
	/**
	 * Appends the item at the end of the menu and routes its clicks to actionPerformed; it returns
	 * the item so callers can keep it for enabling later.
	 */
	private JMenuItem addMenuItem(JMenu menu, String name, String actionCommand) {
		JMenuItem item = new JMenuItem(name);
		item.setActionCommand(actionCommand);
		item.addActionListener(this);
		menu.insert(item, menu.getItemCount());
		return item;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Compares the command against each known string in turn; each match returns at once, and
		// an unknown command does nothing.
		if (e.getActionCommand().equals("rotate_left")) {
			// invalidate and repaint make the panel redraw with the new rotation, and
			// sendMouseMessage maps later clicks with it too.
			imagePanel.setRotation(imagePanel.getRotation().getCounterClockwise());
			imagePanel.invalidate();
			imagePanel.repaint();
			return;
		}
		if (e.getActionCommand().equals("rotate_right")) {
			imagePanel.setRotation(imagePanel.getRotation().getClockwise());
			imagePanel.invalidate();
			imagePanel.repaint();
			return;
		}
		if (e.getActionCommand().equals("do_autofocus")) {
			VRCCEngine.getEngine().getSettingsManager().doAutofocus();
			return;
		}
		
		// The disconnect item is enabled in every state except CONNECTION_IDLE, so the connection
		// manager is asked to disconnect before exit whenever the state is not idle.
		if (e.getActionCommand().equals("m_exit")) {
			if (disconnectMenu.isEnabled())
				VRCCEngine.getEngine().getConnectionManager().disconnect();
			System.exit(0);
			return;
		}
		
		if (e.getActionCommand().equals("m_bt_connect")) {
			VRCCEngine.getEngine().getConnectionManager().connectOverBluetooth();
			return;
		}
		if (e.getActionCommand().equals("m_cable_connect")) {
			VRCCEngine.getEngine().getConnectionManager().connectOverCable();
			return;
		}
		if (e.getActionCommand().equals("m_inet_connect")) {
			VRCCEngine.getEngine().getConnectionManager().connectOverInternet();
			return;
		}
		if (e.getActionCommand().equals("m_inet_listen")) {
			VRCCEngine.getEngine().getConnectionManager().listenOnInternet();
			return;
		}
		if (e.getActionCommand().equals("m_bcast_connect")) {
			VRCCEngine.getEngine().getConnectionManager().relayToBroadcast();
			return;
		}
		if (e.getActionCommand().equals("m_bcast_listen")) {
			VRCCEngine.getEngine().getConnectionManager().listenForBroadcast();
			return;
		}
		if (e.getActionCommand().equals("m_camera")) {
			cameraSettingsWindow.setVisible(true);
			return;
		}
		if (e.getActionCommand().equals("m_bcast")) {
			// Places the broadcast window flush against the left edge of this frame, top-aligned;
			// the record window is placed the same way.
			broadcastWindow.setLocation(getLocation().x - broadcastWindow.getWidth(), getLocation().y);
			broadcastWindow.setVisible(true);
			return;
		}
		if (e.getActionCommand().equals("m_connection")) {
			// Centres the settings window over this frame.
			connectionSettingsWindow.setLocation(getWidth() / 2 - connectionSettingsWindow.getWidth() / 2 + getLocation().x, getHeight() / 2 - connectionSettingsWindow.getHeight() / 2 + getLocation().y);
			connectionSettingsWindow.setVisible(true);
			return;
		}
		if (e.getActionCommand().equals("m_record")) {
			recordWindow.setLocation(getLocation().x - recordWindow.getWidth(), getLocation().y);
			recordWindow.setVisible(true);
			return;
		}
		if (e.getActionCommand().equals("m_disconnect")) {

			// Runs the disconnect on its own thread, so this handler returns without waiting for
			// it.
			new Thread() {
				public void run() {
					VRCCEngine.getEngine().getConnectionManager().disconnect();
				}
			}.start();			 
			return;
		}
		if (e.getActionCommand().equals("m_about")) {
			new AboutWindow(this).setVisible(true);
			return;
		}
		if (e.getActionCommand().equals("m_qst")) {
			try {
				// The file is opened relative to the working directory; an IOException is only
				// printed to the error stream.
				Desktop.getDesktop().open(new File("tutorial_qs.pdf"));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
		if (e.getActionCommand().equals("m_manual")) {
			try {
				Desktop.getDesktop().open(new File("user_manual.pdf"));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return;
		}
	}
	
	
	/**
	 * Unless the window is maximised, sizes the image panel to a square of the frame's larger side
	 * plus 15 px, capped by the screen width and by the screen height minus 130. Example: 640x480
	 * on a 1280x1024 screen gives min(655, 1280) by min(655, 894), which is 655x655. After
	 * packing, a window that overruns those limits is recentred 50 px below the middle of the
	 * reduced height. With force the panel scales frames to d; otherwise frames are drawn at their
	 * own size.
	 */
	void setPlayerResolution(Dimension d, boolean force, boolean bicubic) {
		if (getExtendedState() != Frame.MAXIMIZED_BOTH) {
			int sideSize = (d.width > d.height ? d.width : d.height) + 15;
			
			int screenWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
			int screenHeight = Toolkit.getDefaultToolkit().getScreenSize().height - 130;
			
			imagePanel.setPreferredSize(new Dimension(screenWidth > sideSize ? sideSize : screenWidth, screenHeight > sideSize ? sideSize : screenHeight));
			pack();
			
			if (getLocation().x + getWidth() > screenWidth || getLocation().y + getHeight() > screenHeight) 
				setLocation(screenWidth / 2 - getWidth() / 2, screenHeight / 2 - getHeight() / 2 + 50);
		}
		imagePanel.setResize(force ? d : null, bicubic);
		imagePanel.invalidate();
		imagePanel.repaint();
	}
	
	public void setKeysVisible(boolean b) {
		keysWindow.setVisible(b);
	}
	
	/**
	 * Only CONNECTION_CONNECTED enables autofocus, camera settings and export. Start is usable
	 * only while idle, and Disconnect in every other state. Leaving the connected state hides the
	 * camera settings and keys windows once a camera window exists.
	 */
	@Override
	public void connectionStateChanged(ConnectionState state) {
		statusLabel.setText(state.toString());
		statusLabel.repaint();
		boolean isConnected = state == ConnectionState.CONNECTION_CONNECTED;
		
		if (isConnected) {
			// The keys window is only positioned here; it is shown through setKeysVisible.
			keysWindow.setLocation(getLocation().x - keysWindow.getWidth(), getLocation().y);
			cameraSettingsWindow = new VideoSettingsWindow(this);
		} else if (cameraSettingsWindow != null) {
			cameraSettingsWindow.setVisible(false);
			keysWindow.setVisible(false);
		}
		
		autofocusButton.setEnabled(isConnected);
		cameraMenu.setEnabled(isConnected);
		exportMenu.setEnabled(isConnected);
		startMenu.setEnabled(state == ConnectionState.CONNECTION_IDLE);
		disconnectMenu.setEnabled(state != ConnectionState.CONNECTION_IDLE);
	}

	
	@Override
	public void exceptionOccurred(Exception ex) {
		// The message text uses the exception's toString.
		JOptionPane.showMessageDialog(this, "Exception occured : " + ex);
		ex.printStackTrace();
	}


	@Override
	public void throughputChanged(float kBps, float fps) {
		// Start is disabled in every state but CONNECTION_IDLE, so rates overwrite the status only
		// then; for example, 12.34 kBps and 9.96 fps show as Connected - 12.3 kBps - 10.0 fps.
		if (!startMenu.isEnabled()) {
			statusLabel.setText(String.format("Connected - %1$.1f kBps - %2$.1f fps", kBps, fps));
			statusLabel.repaint();	
		}
	}
}
