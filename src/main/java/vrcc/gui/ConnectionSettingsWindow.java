package vrcc.gui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

import vrcc.engine.VRCCEngine;
import vrcc.model.BTDeviceInfo;
import vrcc.model.ConnectSettings;

/**
 * Modal dialog for the engine's connection settings. Edits reach the model only on Save, which
 * also persists them.
 */
public class ConnectionSettingsWindow extends JDialog implements ActionListener{
	/** default serialversion uid */
	private static final long serialVersionUID = 7593791473305359695L;
	
	private JSpinner bluetoothPort = null;
	private JSpinner commPort = null;
	private JSpinner inetPort = null;
	private JTextArea inetAddress = null;
	private JComboBox bluetoothDevice = null;
	private JButton bluetoothRefresh = new JButton("Refresh");
	
	/**
	 * Creates the form by using JLabels, JTextAreas, JComboBoxes and JButtons. The data comes 
	 * from the engine's connection settings: modelToWindow loads it into the window and 
	 * windowToModel sends it back. 
	 */
	public ConnectionSettingsWindow(JFrame owner){
		// The true argument makes the dialog modal, so setVisible(true) blocks the caller until
		// Save or Cancel hides it.
		super(owner,"Connection Settings - VRCC", true);
		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		
		// ----------------------------------------------------------------------------------
		// bluetooth part construction
		
		JPanel auxPanel = new JPanel(new GridBagLayout());
		auxPanel.setBorder(new TitledBorder("Bluetooth"));
		c.ipadx = 20;	
		
		/* label constructor */
		auxPanel.add(new JLabel("Port"), c);	
		/* port constructor */
		bluetoothPort = new JSpinner(new SpinnerNumberModel(17, 1, 255, 1));
		c.gridx = 1;
		auxPanel.add(bluetoothPort,c);
		
		c.gridx = 0;
		c.gridy = 1;
		c.ipady = 10;
		
		/* device label constructor */
		auxPanel.add(new JLabel("Device"),c);
		
		/* combo and refresh button constructor */
		c.gridx = 1;
		c.ipady = 0;
		bluetoothDevice = new JComboBox();
		auxPanel.add(bluetoothDevice, c);
		c.gridx = 1;
		c.gridy = 2;
		bluetoothRefresh.setActionCommand("bt_refresh");
		bluetoothRefresh.addActionListener(this);
		auxPanel.add(bluetoothRefresh,c);
		
		// ----------------------------------------------------------------------------------
		// general part construction
		
		c.gridx = 0;
		c.gridy = 0;
		c.ipadx = 0;	
		getContentPane().add(auxPanel,c);

		// ----------------------------------------------------------------------------------
		// cable part construction
		
		auxPanel = new JPanel(new GridBagLayout());
		auxPanel.setBorder(new TitledBorder("Cable"));
		c.ipadx = 20;		
		
		auxPanel.add(new JLabel("Comm Port"),c);
		
		// Comm port is limited to 1 to 255, the same range as the Bluetooth port.
		commPort = new JSpinner(new SpinnerNumberModel(18, 1, 255, 1));
		c.gridx = 1;
		auxPanel.add(commPort,c);	
		
		// ----------------------------------------------------------------------------------
		// general part construction
		
		c.gridx = 0;
		c.gridy = 1;
		c.ipadx = 0;	
		
		getContentPane().add(auxPanel,c);
		
		// ----------------------------------------------------------------------------------
		// inet and broadcast part construction
		
		auxPanel = new JPanel(new GridBagLayout());
		auxPanel.setBorder(new TitledBorder("Internet and Broacast"));
		c.ipadx = 20;		
		c.gridy = 0;
		c.gridx = 0;
		
		auxPanel.add(new JLabel("Port"),c);
			
		// Defaults to 17172 and accepts any valid TCP port.
		inetPort = new JSpinner(new SpinnerNumberModel(17172, 1, 65535, 1));
		c.gridx = 1;
		auxPanel.add(inetPort,c);	
		
		c.gridx = 0;
		c.gridy = 1;
		c.ipady = 10;
		
		auxPanel.add(new JLabel("Address"),c);
		
		c.ipady = 0;
		inetAddress = new JTextArea("localhost");
		inetAddress.setBorder(new BevelBorder(BevelBorder.LOWERED));
		c.gridx = 1;
		auxPanel.add(inetAddress,c);
		
		// ----------------------------------------------------------------------------------
		// general part construction
		
		c.ipadx = 0;
		c.gridx = 0;
		c.ipady = 0;
		c.gridy = 2;
		getContentPane().add(auxPanel,c);
		
		// ----------------------------------------------------------------------------------
		// ok and cancel buton construction
		
		auxPanel = new JPanel(new GridLayout(1,2));
		JButton auxButton = new JButton("Save");
		auxButton.setActionCommand("save");
		auxButton.addActionListener(this);
		auxPanel.add(auxButton);
		auxButton = new JButton("Cancel");
		auxButton.setActionCommand("cancel");
		auxButton.addActionListener(this);
		auxPanel.add(auxButton);
		c.gridy = 3;
		getContentPane().add(new JLabel(" "),c);
		getContentPane().add(auxPanel, c);
		
		// ----------------------------------------------------------------------------------
		// initializer
		
		modelToWindow();
		
		// ----------------------------------------------------------------------------------
		// general proprietes
		
		pack();
		setSize(getWidth()+20,getHeight()+20);
	}
	
	/* Listener for the dialog's buttons */
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand().equals("bt_refresh")){
			
			refreshBTDevice();
			
			
		}else if(e.getActionCommand().equals("cancel")){ // cancel button
			
			// Reloads from the model so the next opening shows the saved values, not abandoned
			// edits.
			modelToWindow();
			setVisible(false);
			
		}else if(e.getActionCommand().equals("save")){ // save button
		
			// The model must be updated before saving, or the old values would be persisted.
			windowToModel();
			VRCCEngine.getEngine().getSettingsManager().saveConnectSettings();
			setVisible(false);
		}
	}
	
	/**
	 * Clears the device list and starts a bluetooth inquiry that fills it 
	 * with the discovered devices.
	 */
	private void refreshBTDevice(){
		// The list is cleared first, so entries come only from this inquiry.
		bluetoothDevice.removeAllItems();
		DiscoveryListener inquirySearchListener = new DiscoveryListener(){
			
			public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass){
				try{
					// Each found device goes to the front and is selected, so the most recently
					// found one becomes the selection. getFriendlyName(false) uses the cached name
					// without asking the device; if it throws IOException, that device is skipped.
					// The stack calls back on its own thread, so the list changes on the event thread.
					BTDeviceInfo found = new BTDeviceInfo(
							device.getFriendlyName(false)
							,device.getBluetoothAddress());
					SwingUtilities.invokeLater(() -> {
						bluetoothDevice.insertItemAt(found, 0);
						bluetoothDevice.setSelectedIndex(0);
						bluetoothDevice.repaint();
					});
				}catch (IOException e){
					e.printStackTrace();
				}
			}
			
			// Runs once the inquiry ends, whatever the reason, and re-enables the controls
			// disabled below.
			public void inquiryCompleted(int discType){
				SwingUtilities.invokeLater(() -> {
					bluetoothDevice.setEnabled(true);
					bluetoothRefresh.setEnabled(true);
				});
			}	
			public void serviceSearchCompleted(int transID, int responseCode){}
			public void servicesDiscovered(int transID, ServiceRecord[] servRecord){}
		};
		try{
			// GIAC finds all generally discoverable devices. The controls are disabled only if the
			// inquiry actually started, so a false return leaves them usable.
			if(LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC,inquirySearchListener)){
				bluetoothDevice.setEnabled(false);
				bluetoothRefresh.setEnabled(false);
			}
		}catch( Throwable e ){
			JOptionPane.showMessageDialog(this, "Error refreshing device list : "+e.getMessage());
			e.printStackTrace();
			bluetoothDevice.setEnabled(true);
			bluetoothRefresh.setEnabled(true);
		}
	}
	
	/**
	 * Sets the data from the window to the model
	 */
	private void windowToModel(){
		ConnectSettings model = VRCCEngine.getEngine().getSettingsManager().getConnectSettings();
		
		// These casts rely on number models built from ints, which hold Integer values.
		model.setInetPort((Integer)inetPort.getValue());
		model.setInetAddress(inetAddress.getText());
		model.setBluetoothPort((Integer)bluetoothPort.getValue());
		// getSelectedItem gives null when the list is empty, for example after a refresh that
		// found nothing.
		model.setBluetoothDevice((BTDeviceInfo)bluetoothDevice.getSelectedItem());
		model.setCablePort((Integer)commPort.getValue());
	}
	
	/**
	 * Sets the data from the model to the window
	 */
	private void modelToWindow(){
		ConnectSettings model = VRCCEngine.getEngine().getSettingsManager().getConnectSettings();
		
		inetPort.setValue(model.getInetPort());
		inetAddress.setText(model.getInetAddress());
		
		commPort.setValue(model.getCablePort());
		
		bluetoothPort.setValue(model.getBluetoothPort());
		// The saved device is moved to the front, once, and selected, so it is the choice even
		// before any refresh.
		bluetoothDevice.removeItem(model.getBluetoothDevice());
		bluetoothDevice.insertItemAt(model.getBluetoothDevice(), 0);
		bluetoothDevice.setSelectedIndex(0);
	}
	
}
