/*
 * Lets the user record the incoming stream in two ways: as received frames, or at a fixed
 * resolution and frame rate. Each way has its own base file name, folder, and Record and Stop
 * buttons. A Record press copies the text fields into the matching engine recorder, starts it, and
 * swaps which of its two buttons is enabled; Stop reverses that. Each folder button opens a
 * directory chooser that writes the chosen path back into its folder field.
 */
package vrcc.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import vrcc.engine.VRCCEngine;
import vrcc.engine.record.FixedImageRecorder;
import vrcc.engine.record.RawImageRecorder;

public class RecordWindow extends JFrame implements ActionListener {

	private static final long serialVersionUID = -791985198158537909L;

	/**
	 * Fields starting riX go in the Received Images panel and drive the raw image recorder; fsX
	 * fields go in the Fixed size and fps panel and drive the fixed image recorder.
	 */
	private JTextArea riBaseName;
	private JTextArea fsBaseName;
	private JTextArea riFolder;
	private JTextArea fsFolder;
	private JButton riRecord;
	private JButton riStop;
	private JButton fsRecord;
	private JButton fsStop;
	private JTextArea fsWidth;
	private JTextArea fsHeight;
	private JTextArea fsFPS;
	
	
	public RecordWindow() {
		super("Record - V.R.R.C.");
		riBaseName = newBorderTextArea("img_");
		fsBaseName = newBorderTextArea("fs-img_");
		riFolder = newBorderTextArea("record");
		fsFolder = newBorderTextArea("record");
		riRecord = createButton("Record", "b_ri_record");
		riStop = createButton("Stop", "b_ri_stop");
		fsRecord = createButton("record", "b_fs_record");
		fsStop = createButton("stop", "b_fs_stop");
		// Default fixed output is 320x240 at 10 fps; these fields are parsed only when recording
		// starts.
		fsWidth = newBorderTextArea("320");
		fsHeight = newBorderTextArea("240");
		fsFPS = newBorderTextArea("10");

		JPanel auxPanel;
		
		
	    getContentPane().setLayout(new GridBagLayout());
		// One constraints object is reused for every add, so each setting carries over to later
		// adds until it is changed.
		GridBagConstraints c = new GridBagConstraints();

		c.fill = GridBagConstraints.HORIZONTAL;
		// With gridy left RELATIVE and gridx set, each component goes to the first row below what
		// its columns already hold, so only gridx and gridwidth need setting. Here the base-name
		// label and field share row 0, the Folder label, its field and the ... button share row 1,
		// and Record and Stop share row 2.
		c.gridy = GridBagConstraints.RELATIVE;

		
		// raw image files panel
		auxPanel = new JPanel(new GridBagLayout());
		auxPanel.setBorder(new TitledBorder("Received Images"));
		c.ipadx = 20;
		auxPanel.add(new JLabel("Base file name"), c);
		c.gridx = 1;
		c.gridwidth = 3;
		auxPanel.add(riBaseName, c);
		c.gridx = 0;
		c.ipady = 10;
		c.ipadx = 0;
		c.gridwidth = 1;
		auxPanel.add(new JLabel("Folder"), c);
		c.ipady = 0;
		c.gridx = 1;
		c.gridwidth = 2;
		auxPanel.add(riFolder, c);
		c.gridwidth = 1;
		c.gridx = 3;
		auxPanel.add(createButton("...", "b_ri_select"), c);
		c.gridx = 1;
		auxPanel.add(riRecord, c);
		c.gridx = 2;
		auxPanel.add(riStop, c);
		// Stop starts disabled, and the handlers keep exactly one button of each Record/Stop pair
		// enabled.
		riStop.setEnabled(false);
		c.gridx = 0;
		// gridx 0 with the leftover gridwidth 1 stacks each section panel below the previous one
		// in the window.
		getContentPane().add(auxPanel, c);
		
		
		// fixed size and fps panel
		auxPanel = new JPanel(new GridBagLayout());
		auxPanel.setBorder(new TitledBorder("Fixed size and fps"));
		c.ipadx = 20;
		auxPanel.add(new JLabel("Base file name"), c);
		c.gridx = 1;
		c.gridwidth = 3;
		auxPanel.add(fsBaseName, c);
		c.gridx = 0;
		c.ipady = 10;
		c.ipadx = 0;
		c.gridwidth = 1;
		auxPanel.add(new JLabel("Folder"), c);
		c.ipady = 0;
		c.gridx = 1;
		c.gridwidth = 2;
		auxPanel.add(fsFolder, c);
		c.gridwidth = 1;
		c.gridx = 3;
		auxPanel.add(createButton("...", "b_fs_select"), c);
		
		JPanel fsProps = new JPanel(new GridLayout(1, 6));
		fsProps.add(fsWidth);
		fsProps.add(new JLabel("width"));
		fsProps.add(fsHeight);
		fsProps.add(new JLabel("height"));
		fsProps.add(fsFPS);
		fsProps.add(new JLabel("fps"));
		
		c.gridx = 0;
		c.gridwidth = 4;
		// The separator and the width/height/fps row each span all four columns, on rows of their
		// own.
		auxPanel.add(new JSeparator(), c);
		auxPanel.add(fsProps, c);
		c.gridx = 1;
		c.gridwidth = 1;
		auxPanel.add(fsRecord, c);
		c.gridx = 2;
		auxPanel.add(fsStop, c);
		fsStop.setEnabled(false);
		c.gridx = 0;
		getContentPane().add(auxPanel, c);

		
		pack();
		// After pack, the folder areas keep their packed size as their preferred size, so a longer
		// path from the chooser does not widen the layout.
		riFolder.setPreferredSize(riFolder.getSize());
		fsFolder.setPreferredSize(fsFolder.getSize());
		// Adds a 20 px margin to the packed size.
		setSize(getWidth() + 20, getHeight() + 20);
	}


	private JButton createButton(String text, String actionCommand) {
		JButton auxButton = new JButton(text);
		auxButton.setActionCommand(actionCommand);
		auxButton.addActionListener(this);
		return auxButton;
	}
	
	private JTextArea newBorderTextArea(String text) {
		JTextArea textArea = new JTextArea(text);
		textArea.setBorder(new EtchedBorder());
		return textArea;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("b_ri_select")) {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			// The field changes only when a folder is approved; cancelling leaves it as it was.
			if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				riFolder.setText(fileChooser.getSelectedFile().getAbsolutePath());
			}
			return;
		}
		
		if (e.getActionCommand().equals("b_ri_record")) {
			RawImageRecorder rawImageRecorder = VRCCEngine.getEngine().getRawImageRecorder();
			// Folder and base name are set on the recorder before start is called.
			rawImageRecorder.setFolder(new File(riFolder.getText()));
			rawImageRecorder.setBaseFile(riBaseName.getText());
			rawImageRecorder.start();
			
			riStop.setEnabled(true);
			riRecord.setEnabled(false);
			return;
		}
		
		if (e.getActionCommand().equals("b_ri_stop")) {
			VRCCEngine.getEngine().getRawImageRecorder().stop();
			riStop.setEnabled(false);
			riRecord.setEnabled(true);
			return;
		}

		if (e.getActionCommand().equals("b_fs_select")) {
			JFileChooser fileChooser = new JFileChooser();
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				fsFolder.setText(fileChooser.getSelectedFile().getAbsolutePath());
			}
			return;
		}
		
		if (e.getActionCommand().equals("b_fs_record")) {
			FixedImageRecorder fixedImageRecorder = VRCCEngine.getEngine().getFixedImageRecorder();
			fixedImageRecorder.setFolder(new File(fsFolder.getText()));
			fixedImageRecorder.setBaseFile(fsBaseName.getText());
			// Integer.parseInt throws NumberFormatException on empty or non-numeric text,
			// including surrounding spaces, before start runs, so the buttons stay as they were.
			fixedImageRecorder.setResolution(new Dimension(Integer.parseInt(fsWidth.getText()), Integer.parseInt(fsHeight.getText())));
			fixedImageRecorder.setFps(Integer.parseInt(fsFPS.getText()));
			fixedImageRecorder.start();
			
			fsStop.setEnabled(true);
			fsRecord.setEnabled(false);
			return;
		}
		
		if (e.getActionCommand().equals("b_fs_stop")) {
			VRCCEngine.getEngine().getFixedImageRecorder().stop();
			fsStop.setEnabled(false);
			fsRecord.setEnabled(true);
			return;
		}
	}
	
	
}
