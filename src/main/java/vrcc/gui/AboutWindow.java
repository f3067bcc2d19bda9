/*
 * Builds an information dialog: one column of centred labels, three of which are clickable links,
 * plus an OK button that disposes of the dialog. Each link label shows its address without the
 * first seven characters, and a click opens the full address in the system browser through
 * Desktop. Failures are only printed. After packing, the dialog grows by 20 pixels in each
 * direction and is centred on the screen.
 */
package vrcc.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutWindow extends JDialog implements ActionListener {
	/** default serial uid */
	private static final long serialVersionUID = -256309936768115947L;

	//----------------------------------------------------------------------------------------
	// Constructors and initializers
	//----------------------------------------------------------------------------------------

	/**
	 * Creates and initializes the window
	 * 
	 * @param owner - window's owner
	 */
	public AboutWindow(JFrame owner) {
		super(owner, "About V.R.C.C.");

		// Nine rows, with a 5 px vertical gap: eight labels followed by the OK button.
		JPanel panel = new JPanel(new GridLayout(9, 1, 0, 5));
		panel.add(new JLabel("About", JLabel.CENTER));
		panel.add(new JLabel("V.R.C.C. v1.3 by Alex Example (alexdev)", JLabel.CENTER));
		panel.add(new JLabel("For new versions and other info, vistit the home page", JLabel.CENTER));
		panel.add(newLinkLabel("http://project-home.example"));
		panel.add(new JLabel("For Contact/Help/Support/FAQ, go directly to", JLabel.CENTER));
		panel.add(newLinkLabel("http://project-home.example/FAQ.jsp"));
		panel.add(new JLabel("Also you can check out project details on sourceforge", JLabel.CENTER));
		panel.add(newLinkLabel("http://www.sourceforge.net/projects/vrcc"));

		JButton okButton = new JButton("OK");
		okButton.setActionCommand("b_ok");
		okButton.addActionListener(this);
		panel.add(okButton);
		getContentPane().add(panel, BorderLayout.CENTER);

		pack();
		setSize(getWidth() + 20, getHeight() + 20);
		// Centres the dialog on the screen: on a screen 1920 wide, a dialog 400 wide gets x = 960
		// - 200 = 760, and y is found the same way.
		setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - getWidth() / 2
				, Toolkit.getDefaultToolkit().getScreenSize().height / 2 - getHeight() / 2);
	}


	//----------------------------------------------------------------------------------------
	// Custom methods
	//----------------------------------------------------------------------------------------

	/**
	 * Creates a new link label (clickable) that opens a discribed uri
	 * 
	 * @param link - Uri and text of the new link label
	 * @return label object
	 */
	private JLabel newLinkLabel(String link) {
		// substring(7) drops the first seven characters, which for the addresses passed here is
		// the scheme prefix; a string shorter than seven characters would throw
		// StringIndexOutOfBoundsException.
		JLabel linkLabel = new JLabel("<html><span color='blue'>" + link.substring(7) + "</span><html>"
				, JLabel.CENTER);
		linkLabel.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					// Desktop.getDesktop throws UnsupportedOperationException on platforms without
					// desktop support; the catch covers that as well as a malformed URI, so a
					// click never propagates an error.
					Desktop.getDesktop().browse(new URI(link));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});
		linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		return linkLabel;
	}

	//----------------------------------------------------------------------------------------
	// Interfaces ActionListener implementation
	//----------------------------------------------------------------------------------------

	/* ActionListener implementation */
	public void actionPerformed(ActionEvent e) {
		// Only the OK button registers this listener, with command b_ok.
		if (e.getActionCommand().equals("b_ok")) {
			dispose();
		}
	}	
}
