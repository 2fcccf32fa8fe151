package com.britenor.hopper.utilities;

import java.awt.Frame;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SpringLayout;

/**
 * A prompt dialog to get login name and password from user.
 * <p>
 * If the user pressed <code>Login</code>, getResults() returns an array
 * holding the login name and the password. If the user pressed
 * <code>Cancel</code>, getResults() returns <code>null</code>.
 * </p>
 */

class Login extends JDialog {
	/**
	 * Width in columns, used only to size the field; longer input is still accepted.
	 */
	private static final int LOGIN_FIELD_LENGTH = 12; 
	private static final int PASSWORD_FIELD_LENGTH = 12; 
	
	private JTextField loginField; // for getting the login name
	private JPasswordField passwordField; // for getting the password
	/**
	 * Stays null unless Login passes validation, so Cancel or closing the window leaves
	 * getResults() returning null.
	 */
	private String[] results = null;

	/**
	 * Constructs the <code>Login</code> dialog box
	 * 
	 * @param frame
	 *            the frame over which the dialog is displayed
	 */
	Login(Frame frame) {
		// Modal, so showing the dialog blocks the caller until Login or Cancel disposes it;
		// getResults() is read after that.
		super(frame, "Login", true);
		Box mainBox = Box.createVerticalBox();
		add(mainBox);
		
		JPanel panel = new JPanel(new SpringLayout());
		mainBox.add(panel);
		panel.add(new JLabel("Login name:"));
		loginField = new JTextField(LOGIN_FIELD_LENGTH);
		panel.add(loginField);
		panel.add(new JLabel("Password:"));
		passwordField = new JPasswordField(PASSWORD_FIELD_LENGTH);
		panel.add(passwordField);
		// Lays out the four components as two rows of label and field, with 3-pixel initial
		// offsets and padding.
		SpringUtilities.makeCompactGrid(panel, 2, 2, 3, 3, 3, 3);
		
		Box box = Box.createHorizontalBox();
		mainBox.add(box);
		JButton button = new JButton("Login");
		button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				loginAction();
			}
		});
		box.add(Box.createHorizontalGlue());
		box.add(button);
		// Pressing Enter in either field acts as a Login click.
		getRootPane().setDefaultButton(button);

		button = new JButton("Cancel");
		button.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dispose();
			}
		});
		box.add(Box.createHorizontalGlue());
		box.add(button);
		box.add(Box.createHorizontalGlue());
		pack();
	}
	
	void setLogin(String login) {
		loginField.setText(login);
	}
	
	private void loginAction() {
		String password = new String(passwordField.getPassword());
		
		// Whitespace-only input counts as empty, and the dialog stays open so the user can correct
		// it.
		if ((loginField.getText().trim().equals("")) ||
				(password.trim().equals(""))) {
			JOptionPane.showMessageDialog(loginField, 
					"You must enter a login and a password.");
			return;
		}
		
		// Both values are stored trimmed, so leading and trailing spaces in a password are
		// dropped.
		results = new String[2];
		results[0] = loginField.getText().trim();
		results[1] = password.trim();
		dispose();
	}
	
	String[] getResults() {
		return results;
	}
}
