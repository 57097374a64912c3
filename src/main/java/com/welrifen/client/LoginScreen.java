/*
 * Window that asks for a server address, defaulting to localhost, and tries to connect when OK is
 * pressed or Enter is typed. Client.getInstance().connectToServer returns an error string:
 * non-empty text is shown in red under the field and the window stays open for another try, while
 * an empty string hides the window. Cancel ends the program.
 */
package com.welrifen.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class LoginScreen extends JFrame {

	private static final long serialVersionUID = 8338255008273791340L;
	private final JPanel contentPanel = new JPanel();
	private JTextField textField;
	private JButton okButton;
	private JButton cancelButton;
	private JLabel errorLabel;

	/**
	 * Builds a new, centred, fixed-size window on each call; nothing keeps a reference to it.
	 */
	public static void showLogin() {
		LoginScreen frame = new LoginScreen();
		frame.setLocationRelativeTo(null);
		frame.setResizable(false);
        frame.setVisible(true);
	}
	
	/**
	 * Only hides the frame; it is not disposed here, unlike closing it from the title bar, which
	 * DISPOSE_ON_CLOSE handles without exiting the program.
	 */
	private void closeSelf() {
		setVisible(false);
	}

	/**
	 * Create the frame.
	 */
	public LoginScreen() {
		setTitle("Connect To Server");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 408, 143);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		textField = new JTextField("localhost");
		textField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				if(event.getKeyCode() == KeyEvent.VK_ENTER) {
					okButton.doClick();
					// Consuming the event stops the same key press from reaching the Enter key
					// bindings, which would otherwise press the default OK button a second time
					// and try to connect twice.
					event.consume();
				}
			}
		});
		textField.setColumns(20);

		JLabel lblServer = new JLabel("Server:");
		lblServer.setFont(new Font("Tahoma", Font.BOLD, 15));
		
		errorLabel = new JLabel("");
		errorLabel.setFont(new Font("Tahoma", Font.PLAIN, 14));
		errorLabel.setForeground(Color.RED);
		// Field fixed at 248 px beside the label, error label on its own row below, with the
		// trailing gap free to grow.
		GroupLayout gl_contentPanel = new GroupLayout(contentPanel);
		gl_contentPanel.setHorizontalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addGap(36)
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(errorLabel)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addComponent(lblServer)
							.addPreferredGap(ComponentPlacement.RELATED)
							.addComponent(textField, GroupLayout.PREFERRED_SIZE, 248, GroupLayout.PREFERRED_SIZE)))
					.addContainerGap(38, Short.MAX_VALUE))
		);
		gl_contentPanel.setVerticalGroup(
			gl_contentPanel.createParallelGroup(Alignment.LEADING)
				.addGroup(gl_contentPanel.createSequentialGroup()
					.addContainerGap()
					.addGroup(gl_contentPanel.createParallelGroup(Alignment.LEADING)
						.addComponent(textField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addGroup(gl_contentPanel.createSequentialGroup()
							.addGap(1)
							.addComponent(lblServer)))
					.addPreferredGap(ComponentPlacement.UNRELATED)
					.addComponent(errorLabel)
					.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
		);
		contentPanel.setLayout(gl_contentPanel);
		{
			JPanel buttonPane = new JPanel();
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent event) {
						// The old error is cleared first so that a failed retry shows only the
						// newest message.
						errorLabel.setText("");
						// The returned string is the error text; an empty one means the connection
						// succeeded.
						String err = Client.getInstance().connectToServer(textField.getText());
						if(!err.isEmpty()) {
							errorLabel.setText(err);
						} else {
							closeSelf();
						}
					}
				});
				okButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
				okButton.setActionCommand("SERVERCONNECT");
				// As the default button, OK is also pressed by Enter from other components of this
				// window.
				getRootPane().setDefaultButton(okButton);
			}
			{
				cancelButton = new JButton("Cancel");
				cancelButton.setAlignmentX(Component.RIGHT_ALIGNMENT);
				cancelButton.setHorizontalAlignment(SwingConstants.RIGHT);
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// Exits the whole JVM, not just this window.
						System.exit(0);
					}
				});
				cancelButton.setActionCommand("Cancel");
			}
			GroupLayout gl_buttonPane = new GroupLayout(buttonPane);
			// A leading gap of at least 233 px that can grow pushes OK and Cancel to the right, 41
			// px from the edge.
			gl_buttonPane.setHorizontalGroup(
				gl_buttonPane.createParallelGroup(Alignment.TRAILING)
					.addGroup(gl_buttonPane.createSequentialGroup()
						.addContainerGap(233, Short.MAX_VALUE)
						.addComponent(okButton)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(cancelButton)
						.addGap(41))
			);
			gl_buttonPane.setVerticalGroup(
				gl_buttonPane.createParallelGroup(Alignment.LEADING)
					.addGroup(gl_buttonPane.createSequentialGroup()
						.addGroup(gl_buttonPane.createParallelGroup(Alignment.BASELINE)
							.addComponent(okButton)
							.addComponent(cancelButton))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
			);
			buttonPane.setLayout(gl_buttonPane);
		}
	}

}
