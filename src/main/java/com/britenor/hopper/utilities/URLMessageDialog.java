package com.britenor.hopper.utilities;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A basic class used to display a message with a hyperlink as part of it.
 */

class URLMessageDialog extends JDialog {
	private static final int VERTICAL_SPACING = 15; 
	private JPanel panel; // the panel containing the dialog
	private String url; // the URL to display
	
	/**
	 * Constructs the dialog box
	 * 
	 * @param title
	 *            of the dialog
	 * @param message
	 *            an explanatory message describing the URL
	 * @param url
	 *            the URL to display
	 * @param frame
	 *            the frame associated with the parent
	 */
	URLMessageDialog(String title, String message, String url, Frame frame) {
		// Modal: the caller is blocked until Close disposes the dialog.
		super(frame, title, true);
		this.url = url;
		
		panel = new JPanel();
		add(panel);
		
		// Use a vertical box for display
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		
		panel.add(new JLabel(message));
		panel.add(Box.createVerticalStrut(VERTICAL_SPACING));
		
		JLabel urlLabel = new JLabel(url);
		// Only the colour marks the label as a link; any click on it opens the URL.
		urlLabel.setForeground(Color.blue);
	    urlLabel.addMouseListener(new MouseAdapter() {
	        public void mouseClicked(MouseEvent e) {
	        	displayAction();
	        }
	      });
		panel.add(urlLabel);
		panel.add(Box.createVerticalStrut(VERTICAL_SPACING));
		
		JButton button = new JButton("Close");
		panel.add(HopperLib.createCenteredComponent(button));
		button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dispose();
			}
		});
		
		pack();
		validate();
	}

	/*
	 * Method to display the URL
	 */
	private void displayAction() {
		// Display the artifact using the desktop
		URI uri = null;
		try {
			// The URL, less the spaces that pad its label, must be a valid URI; on a syntax error the
			// user sees a message and nothing is opened.
			uri = new URI(url.trim());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			
			JOptionPane.showMessageDialog(panel,
					"There was an error in displaying this message.\n" + e.getMessage(),
					"Error Displaying Message", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		try {
			// Opening uses the desktop's default browser. I/O failures are reported and the dialog
			// stays open.
			Desktop.getDesktop().browse(uri);
		} catch (IOException e) {
			e.printStackTrace();
			
			JOptionPane.showMessageDialog(panel,
					"There was an error in displaying this message.\n" + e.getMessage(),
					"Error Displaying Message", JOptionPane.ERROR_MESSAGE);
		}
	}
}
