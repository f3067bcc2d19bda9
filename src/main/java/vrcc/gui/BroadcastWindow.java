/*
 * Window for starting and stopping two image broadcasters taken from the engine singleton: an HTTP
 * server and an FTP uploader. Each sits in its own titled GridBag panel with input fields and a
 * start and a stop button. A single GridBagConstraints object is reused and changed for every
 * cell, so each add picks up whatever gridx, gridy, ipadx and ipady were last set. Clicks reach
 * actionPerformed, which copies the fields into the chosen service, starts or stops it, and swaps
 * which of its two buttons is enabled. Each stop button starts disabled, so start comes first.
 */
package vrcc.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

import vrcc.engine.VRCCEngine;
import vrcc.engine.broadcast.FTPUploader;
import vrcc.engine.broadcast.HTTPImageServer;

public class BroadcastWindow extends JFrame implements ActionListener {
	private static final long serialVersionUID = -6887083262643307974L;

	private JSpinner httpPort = null;
	private JTextArea httpPath = null;
	private JButton httpStart = null;
	private JButton httpStop = null;
	private JTextArea ftpAddress = null;
	private JTextArea ftpPath = null;
	private JButton ftpStart = null;
	private JButton ftpStop = null;
	
	/**
	 * Creates and initializes the window
	 */
	public BroadcastWindow(){
		super("Broadcast - VRCC");
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		// ----------------------------------------------------------------------------------
		// http panel construction
		
		JPanel auxPanel = new JPanel(new GridBagLayout());
		auxPanel.setBorder(new TitledBorder("HTTP Server"));
		c.ipadx = 20;
		c.gridy = 0;
		
		auxPanel.add(new JLabel("Port"), c);
		
		c.gridx = 1;
		// Default 17180, limited to 1 through 65535, the valid non-zero TCP port range.
		httpPort = new JSpinner(new SpinnerNumberModel(17180, 1, 65535, 1));
		auxPanel.add(httpPort, c);
		
		c.gridx = 0;
		c.gridy = 1;
		// The extra 10 px of height applies only to the Path label; it is reset right after, so
		// the text field keeps its normal height.
		c.ipady = 10;
		
		auxPanel.add(new JLabel("Path"), c);
		
		c.ipady = 0;
		httpPath = new JTextArea("webcam");
		httpPath.setBorder(new BevelBorder(BevelBorder.LOWERED));
		c.gridx = 1;
		auxPanel.add(httpPath, c);
		
		c.gridx = 0;
		c.gridy = 2;
		httpStart = createButton("start", "bh_start");
		auxPanel.add(httpStart, c);
		
		c.gridx = 1;
		httpStop = createButton("stop", "bh_stop");
		httpStop.setEnabled(false);
		auxPanel.add(httpStop, c);
		
		// ----------------------------------------------------------------------------------
		// general panel construction
		c.gridx = 0; c.gridy = 0;
		// Row 0 of the content pane; the same constraints still carry ipadx 20 from the panel
		// cells, so the panel gets that padding too.
		getContentPane().add(auxPanel, c);
		
		// ----------------------------------------------------------------------------------
		// ftp panel construction
		
		auxPanel = new JPanel(new GridBagLayout());
		auxPanel.setBorder(new TitledBorder("FTP Upload"));
		c.ipadx = 10;
		// gridx is already 0 from placing the HTTP panel, so only gridy needs resetting for the
		// first FTP row.
		c.gridy = 0;
		
		auxPanel.add(new JLabel("Server"), c);
		
		c.ipady = 0;
		c.gridx = 1;
		ftpAddress = new JTextArea();
		ftpAddress.setBorder(new BevelBorder(BevelBorder.LOWERED));
		// The field starts empty, so a fixed preferred size keeps it from packing to a very narrow
		// width.
		ftpAddress.setPreferredSize(new Dimension(90,18));
		auxPanel.add(ftpAddress, c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.ipady = 10;
		
		auxPanel.add(new JLabel("Path"), c);
		
		c.ipady = 0;
		ftpPath = new JTextArea("webcam");
		ftpPath.setBorder(new BevelBorder(BevelBorder.LOWERED));
		c.gridx = 1;
		auxPanel.add(ftpPath, c);
		
		c.gridx = 0;
		c.gridy = 2;
		ftpStart = createButton("start", "bf_start");
		auxPanel.add(ftpStart, c);
		
		c.gridx = 1;
		ftpStop = createButton("stop", "bf_stop");
		ftpStop.setEnabled(false);
		auxPanel.add(ftpStop, c);
		
		// ----------------------------------------------------------------------------------
		// general panel construction
		
		c.gridx = 0; c.gridy = 1;
		getContentPane().add(auxPanel, c);
		
		// ----------------------------------------------------------------------------------
		// general proprietes
		
		pack();
		// Adds a 20 px margin in each direction beyond the packed size.
		setSize(getWidth()+20,getHeight()+20);
	}
	
	/**
	 * Creates a button on which the listener is this class. This method uses the parameters as 
	 * properties and gives back an instance of JButton
	 * 
	 * @param text : a desription and the text to be written on the button
	 * @param actionCommand : the action command of the button
	 * 
	 * @return a newly created instance of JButton with the properties given
	 */
	private JButton createButton(String text, String actionCommand){
		JButton auxButton = new JButton(text);
		auxButton.setActionCommand(actionCommand);
		auxButton.addActionListener(this);
		return auxButton;
	}
	
	/* Listener for the dialog's buttons */
	public void actionPerformed(ActionEvent e){

		if(e.getActionCommand().equals("bh_start")){
			HTTPImageServer httpImageServer = VRCCEngine.getEngine().getHttpImageServer();
			httpImageServer.setPath(httpPath.getText());
			// SpinnerNumberModel built from int arguments holds Integer values, so this cast
			// matches.
			httpImageServer.setPort((Integer)httpPort.getValue());
			try{
				// The buttons switch only when start returns normally; any exception leaves them
				// unchanged and is shown in a message dialog.
				httpImageServer.start();
				httpStart.setEnabled(false); httpStop.setEnabled(true);
			}catch (Exception ex){
				JOptionPane.showMessageDialog(this, "Error starting http server : "+ex.getMessage());
			}
		}else if(e.getActionCommand().equals("bh_stop")){
			// The buttons are swapped back once stop returns, with no error check.
			VRCCEngine.getEngine().getHttpImageServer().stop();
			httpStart.setEnabled(true); httpStop.setEnabled(false);
		}else if(e.getActionCommand().equals("bf_start")){
			FTPUploader ftpUploader = VRCCEngine.getEngine().getFtpUploader();
			// Address and path are copied again before every start, so edits made while stopped
			// take effect on the next start.
			ftpUploader.setAddress(ftpAddress.getText());
			ftpUploader.setPath(ftpPath.getText());
			try{
				ftpUploader.start();
				ftpStart.setEnabled(false); ftpStop.setEnabled(true);
			}catch (Exception ex){
				JOptionPane.showMessageDialog(this, "Error starting ftp uploader : "+ex.getMessage());
			}
		}else if(e.getActionCommand().equals("bf_stop")){
			VRCCEngine.getEngine().getFtpUploader().stop();
			ftpStart.setEnabled(true); ftpStop.setEnabled(false);
		}
	}
	
}
