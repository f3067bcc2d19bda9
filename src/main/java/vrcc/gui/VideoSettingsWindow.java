/*
 * Turns the controls of a video settings frame into calls on the engine's settings manager and on
 * the main window. The constructor builds titled panels, and every control reports to this one
 * object: sliders and the spinner go to stateChanged, while checkboxes and the close button go to
 * actionPerformed, which sometimes calls stateChanged itself with a built ChangeEvent to push
 * current values. Two flags, isBicubic and isSpeedLimited, plus the enabled state of the player
 * slider (disabled means bound to capture size) carry state between the two handlers. Which panels
 * appear depends on what the connection manager reports at construction time.
 */
package vrcc.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import vrcc.engine.VRCCEngine;
import vrcc.types.ResolutionType;

public class VideoSettingsWindow extends JFrame implements ChangeListener, ActionListener{
	private static final long serialVersionUID = -4252259220796612484L;

	private MainWindow mainWindow = null;
	private JLabel streamResolutionLabel = new JLabel ("", JLabel.CENTER);
	private JSlider streamResolutionSlider = new JSlider ();
	private JLabel playerResolutionLabel = new JLabel ("", JLabel.CENTER);
	private JSlider playerResolutionSlider = new JSlider ();
	private JLabel compressionLabel = new JLabel ("", JLabel.CENTER);
	private JSlider compressionSlider = new JSlider ();
	private JLabel streamingLabel = new JLabel ("", JLabel.CENTER);
	private JSlider streamingSlider = new JSlider ();
	/**
	 * Spinner starts at 10 and moves between 1 and 250 in steps of 5, so one click up from 10
	 * gives 15.
	 */
	private JSpinner speedSpinner = new JSpinner (new SpinnerNumberModel (10, 1, 250, 5));
	/**
	 * Matches the bicubic checkbox, which is built already selected; it is passed on with every
	 * player resize.
	 */
	private boolean isBicubic = true;
	/**
	 * Gates the spinner: while false, spinner changes reach no setting.
	 */
	private boolean isSpeedLimited = false;
	
	public VideoSettingsWindow (MainWindow mainWindow){
		super ("Video Settings - VRCC");
		//Set references
		this.mainWindow = mainWindow;
		
		//Create constraints
		GridBagConstraints constraints = new GridBagConstraints ();
		//Default constraints
		constraints.fill = GridBagConstraints.HORIZONTAL;
		// One constraints object is shared by every panel and the frame, so any change to gridx,
		// gridwidth or ipadx must be undone before the next add; RELATIVE gridy stacks each
		// component below the previous one in its column.
		constraints.gridy = GridBagConstraints.RELATIVE;
		constraints.gridx = 0;
		//Create Player Resolution
		JPanel playerResolutionPanel = new JPanel (new GridBagLayout ());
		// The listener is attached before the value is set, so a change from the slider's current
		// value runs stateChanged now and calls mainWindow, which is why the reference is stored
		// first.
		initResolutionSlider (playerResolutionSlider, ResolutionType.VIDEO_320x240);
		playerResolutionPanel.add (playerResolutionSlider, constraints);
		playerResolutionPanel.add (playerResolutionLabel, constraints);
		// Starts unselected, so the player slider starts enabled and independent of the capture
		// slider.
		JCheckBox checkBox = new JCheckBox ("Bind player to capture size");
		checkBox.setActionCommand("keep_with_streaming");
		checkBox.addActionListener(this);
		playerResolutionPanel.add(checkBox, constraints);
		checkBox = new JCheckBox ("Bicubic resize (better quality)");
		checkBox.setActionCommand("resize_bicubic");
		checkBox.setSelected(isBicubic);
		checkBox.addActionListener(this);
		playerResolutionPanel.add(checkBox, constraints);
		playerResolutionPanel.setBorder(new TitledBorder ("Player resize"));
		//Create Streaming Resolution
		JPanel streamResolutionPanel = new JPanel (new GridBagLayout ());
		initResolutionSlider (streamResolutionSlider, ResolutionType.VIDEO_256x192);
		streamResolutionPanel.add (streamResolutionSlider, constraints);
		streamResolutionPanel.add (streamResolutionLabel, constraints);
		streamResolutionPanel.setBorder(new TitledBorder ("Capture size and mode"));
		//Create Camera Settings
		JPanel cameraPanel = new JPanel (new GridLayout (3, 1));
		checkBox = new JCheckBox ("Macro mode for autofocus");
		checkBox.setActionCommand("macro_autofocus");
		checkBox.addActionListener(this);
		cameraPanel.add(checkBox, constraints);
		checkBox = new JCheckBox ("Use flash for image capture mode");
		checkBox.setActionCommand("use_flash");
		checkBox.addActionListener(this);
		cameraPanel.add(checkBox, constraints);
		checkBox = new JCheckBox ("Night mode (increase exposure)");
		checkBox.setActionCommand("night_mode");
		checkBox.addActionListener(this);
		cameraPanel.add(checkBox, constraints);
		cameraPanel.setBorder(new TitledBorder ("Camera"));
		//Create Compression Panel
		JPanel compressionPanel = new JPanel (new BorderLayout ());
		// Slider units are multiplied by 5 in stateChanged, so 3 to 20 maps to 15% to 100%, and
		// the initial 15 reports 75%.
		compressionSlider.setMinimum(3);
		compressionSlider.setMaximum(20);
		compressionSlider.addChangeListener(this);
		compressionSlider.setPreferredSize (new Dimension (160, 20));
		compressionSlider.setValue (15);
		compressionPanel.add(compressionSlider, BorderLayout.WEST);
		compressionPanel.add(compressionLabel, BorderLayout.CENTER);
		compressionPanel.setBorder(new TitledBorder ("Compression quality"));
		//Create Connection Settings
		JPanel connectionPanel = new JPanel (new GridBagLayout ());
		// The quality slider only exists when the connection can adjust quality; its top is 100
		// only if critical sending is possible, otherwise 99, and it starts at that top.
		if (VRCCEngine.getEngine ().getConnectionManager ().canAdjustQuality ()){
			streamingSlider.setMinimum (95);
			streamingSlider.setMaximum (VRCCEngine.getEngine ().getConnectionManager ().canSendCritical () ? 100 : 99);
			streamingSlider.addChangeListener(this);
			streamingSlider.setPreferredSize (new Dimension (160, 20));
			streamingSlider.setValue (VRCCEngine.getEngine ().getConnectionManager ().canSendCritical () ? 100 : 99);
			// The slider spans columns 0 and 1 so that its label lands in column 2, above the kBps
			// label.
			constraints.gridwidth = 2;
			connectionPanel.add(streamingSlider, constraints);
			constraints.gridwidth = 1;
			constraints.gridx = 2;
			connectionPanel.add(streamingLabel, constraints);
			constraints.gridx = 0;
		}//end if
		checkBox = new JCheckBox ("Limit throughput to ");
		checkBox.setActionCommand("speed_limit");
		checkBox.addActionListener(this);
		connectionPanel.add (checkBox, constraints);
		speedSpinner.addChangeListener(this);
		// Checkbox, spinner and kBps label sit in columns 0, 1 and 2 of one row; ipadx widens only
		// the label, and both are reset afterwards.
		constraints.gridx = 1;
		connectionPanel.add (speedSpinner, constraints);
		constraints.gridx = 2;
		constraints.ipadx = 15;
		connectionPanel.add (new JLabel ("kBps", JLabel.CENTER), constraints);
		constraints.gridx = 0;
		constraints.ipadx = 0;
		connectionPanel.setBorder(new TitledBorder ("Streaming quality and speed"));
		//create commands panel
		JPanel commandsPanel = new JPanel (new FlowLayout (FlowLayout.RIGHT));
		JButton closeButton = new JButton ("Close Settings");
		closeButton.setActionCommand("close");
		closeButton.addActionListener(this);
		commandsPanel.add(closeButton);
		//pack the components into the frame
		getContentPane ().setLayout(new GridBagLayout ());
		// Without critical sending, only the player resize panel and the close button are shown,
		// although the other panels were still built and their initial values still sent to the
		// settings manager.
		if (VRCCEngine.getEngine ().getConnectionManager ().canSendCritical ()){
			getContentPane ().add(streamResolutionPanel, constraints);
			getContentPane ().add(compressionPanel, constraints);
			getContentPane ().add(connectionPanel, constraints);
			getContentPane ().add(cameraPanel, constraints);
		}
		getContentPane ().add(playerResolutionPanel, constraints);
		getContentPane ().add(commandsPanel, constraints);
		// Packs to preferred size, then adds a 20 pixel margin in each direction.
		pack ();
		setSize(getWidth () + 20, this.getHeight () + 20);
	}
	
	/**
	 * Slider positions are ResolutionType ordinals, 0 to values().length - 1, and snapping keeps
	 * the value on a whole ordinal; the listener goes on before setValue so the initial value is
	 * reported.
	 */
	private void initResolutionSlider(JSlider slider, ResolutionType resolution){
		slider.setMinimum (0);
		slider.setMaximum (ResolutionType.values ().length - 1);
		slider.setMinorTickSpacing(1);
		slider.setPaintTicks(true);
		slider.setSnapToTicks(true);
		slider.addChangeListener(this);
		slider.setValue (resolution.ordinal());
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
	 */
	public void stateChanged (ChangeEvent e){
		if (e.getSource () == streamResolutionSlider){
			// Indexing values() by slider value is valid only because initResolutionSlider gave
			// the slider exactly the ordinal range.
			ResolutionType resolution = ResolutionType.values ()[streamResolutionSlider.getValue()]; 
			//set the resolution label
			streamResolutionLabel.setText(resolution.toString ());
			//Update player resolution
			if (!playerResolutionSlider.isEnabled ())
				playerResolutionSlider.setValue(streamResolutionSlider.getValue());
			//Update capture size
			VRCCEngine.getEngine ().getSettingsManager ().setCaptureSize (resolution);
			//Update main window
			mainWindow.setKeysVisible (resolution.getMode () == ResolutionType.ResolutionMode.MODE_SCREEN);
		}else if (e.getSource () == playerResolutionSlider){
			// The enabled flag is passed to the main window as well, telling it whether the player
			// size is free or bound to capture size; the new label shows the resolution's width
			// and height in pixels.
			ResolutionType resolution = ResolutionType.values ()[playerResolutionSlider.getValue()];
			//show current player resolution
			playerResolutionLabel.setText(String.format ("%1$dx%2$d pixels", resolution.getDimension ().width, resolution.getDimension ().height));
			//Update the MainWindow with the new resolution
			mainWindow.setPlayerResolution(resolution.getDimension (), playerResolutionSlider.isEnabled (), isBicubic);
		}else if (e.getSource () == compressionSlider){
			//Update compression
			compressionLabel.setText(compressionSlider.getValue () * 5 + "%");
			// Sends the percentage, not the slider unit: slider value 15 becomes 75.
			VRCCEngine.getEngine ().getSettingsManager ().setCompression (compressionSlider.getValue () * 5);
		}else if (e.getSource () == streamingSlider){
			//Update streaming quality
			streamingLabel.setText(streamingSlider.getValue () + "%");
			// The value is sent as is, between 95 and 99 or 100.
			VRCCEngine.getEngine ().getSettingsManager ().setStreamingQuality (streamingSlider.getValue ());
		}else if (e.getSource () == speedSpinner){
			//Update speed limit
			if (isSpeedLimited)
				VRCCEngine.getEngine ().getSettingsManager ().setSpeedLimit((Integer)(speedSpinner.getValue()));
		}//end if_else-if
	} //end stateChanged()

	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		//Check the command
		if (e.getActionCommand ().equals ("keep_with_streaming")){
			//If we have selections, we disable the Player Resolution slider,
			//else we enable it
			playerResolutionSlider.setEnabled(((JCheckBox)e.getSource ()).getSelectedObjects () == null);
			//Always reset value, and tell the main window even when the value is unchanged
			playerResolutionSlider.setValue(streamResolutionSlider.getValue());
			// setValue raises no change event when the value is already equal, so the player
			// branch is run explicitly to refresh the main window.
			stateChanged (new ChangeEvent (playerResolutionSlider));
		}else if (e.getActionCommand ().equals ("resize_bicubic")){
			// getSelectedObjects returns null for an unselected checkbox, which is how every
			// toggle here reads its state.
			isBicubic = ((JCheckBox)e.getSource ()).getSelectedObjects () != null;
			//call state change update the main window
			stateChanged (new ChangeEvent (playerResolutionSlider));
		}else if (e.getActionCommand ().equals ("close")){
			//close the dialog
			this.setVisible(false);
		}else if (e.getActionCommand ().equals ("use_flash")){
			// The flash, macro and night toggles go straight to the settings manager with no state
			// kept in this window.
			VRCCEngine.getEngine ().getSettingsManager ().setFlashEnabled(((JCheckBox)e.getSource ()).getSelectedObjects () != null);
		}else if (e.getActionCommand ().equals ("macro_autofocus")){
			VRCCEngine.getEngine ().getSettingsManager ().setMacroEnabled(((JCheckBox)e.getSource ()).getSelectedObjects () != null);
		}else if (e.getActionCommand ().equals ("night_mode")){
			VRCCEngine.getEngine ().getSettingsManager ().setNightModeEnabled(((JCheckBox)e.getSource ()).getSelectedObjects () != null);
		}else if (e.getActionCommand ().equals ("speed_limit")){
			//check if we must set or remove speed limits
			isSpeedLimited = ((JCheckBox)e.getSource ()).getSelectedObjects () != null;
			//If is speed limited then we have a new speed and we force change
			if (isSpeedLimited)
				stateChanged(new ChangeEvent (speedSpinner));
			else
				VRCCEngine.getEngine ().getSettingsManager ().setSpeedLimit(0);
		}//end if_else-if...
	}//end actionPerformed
	
	/**
	 * Before showing, places this frame just right of the main window, aligned to its top, and
	 * pulls it back if it would cross the right screen edge; hiding skips the placement.
	 */
	public void setVisible(boolean visible) {
		//Place window to the right of the main window, kept inside the screen
		if (visible){
			//get position of main window
			int newX = mainWindow.getLocation ().x + mainWindow.getWidth ();
			int maxX = Toolkit.getDefaultToolkit ().getScreenSize ().width;
			// Example: main window at x 800 and 400 wide on a 1280 wide screen gives newX 1200; a
			// 300 wide frame would end at 1500, so x becomes 980.
			setLocation(newX + getWidth () > maxX ? maxX - getWidth () : newX, mainWindow.getLocation ().y);
		}
			
		super.setVisible(visible);
	}// end setVisible
}//end class
