/*
 * Lobby window where a player enters a name, picks one of three ship types and ticks Ready. The
 * pick is kept only as button state: the single disabled ship button is the current choice, and
 * getShipType reads it back. Ticking Ready, directly or by pressing Enter in the name field, locks
 * the checkbox and name field. It also sets the ready flag that makes later ship clicks do
 * nothing, and passes the ship type and name to Client.getInstance().setReady.
 */
package com.welrifen.client;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

public class LobbyScreen {

	private JFrame frame;
	private JTextField textField;

	private JButton shipSloop;
	private JButton shipManowar;
	private JButton shipFrigate;
	private JCheckBox chckbxReady;
	
	/**
	 * Window from the latest show() call; hide() acts on it and needs show() to have run first, or
	 * _window is still null.
	 */
	private static LobbyScreen _window;
	
	private boolean ready = false;

	public static void show() {
		_window = new LobbyScreen();
		_window.frame.setLocationRelativeTo(null);
		_window.frame.setResizable(false);
        _window.frame.setVisible(true);
	}
	
	public static void hide() {
		_window.frame.setVisible(false);
	}

	/**
	 * Create the application.
	 */
	public LobbyScreen() {
		initialize();
	}
	
	/**
	 * Re-enables every ship button; each caller then disables the picked one, so exactly one stays
	 * disabled.
	 */
	private void clearButtons() {
		shipSloop.setEnabled(true);
		shipManowar.setEnabled(true);
		shipFrigate.setEnabled(true);
	}
	
	/**
	 * Reads the pick back from button state, testing Sloop first, then Man Of War, else Frigate;
	 * with only Man Of War disabled it returns SHIP_MANOWAR, which is 2.
	 */
	private int getShipType() {
		if(!shipSloop.isEnabled()) {
			return Protocol.SHIP_SLOOP;
		} else if(!shipManowar.isEnabled()) {
			return Protocol.SHIP_MANOWAR;
		} else {
			return Protocol.SHIP_FRIGATE;
		}
	}

	/**
	 * Initialize the contents of the frame.
	 */
	private void initialize() {
		frame = new JFrame();
		frame.setBounds(100, 100, 348, 122);
		// Closing this window ends the whole program.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JLabel lblUsername = new JLabel("Username:");
		lblUsername.setFont(new Font("Tahoma", Font.BOLD, 14));

		textField = new JTextField();
		textField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent event) {
				// Enter acts as a click on Ready, which runs its item listener and submits.
				if(event.getKeyCode() == KeyEvent.VK_ENTER) {
					chckbxReady.doClick();
				}
			}
		});
		textField.setColumns(10);

		shipSloop = new JButton("Sloop");
		// Sloop starts disabled, so it is the pick until another ship is clicked.
		shipSloop.setEnabled(false);
		shipSloop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Once ready, the pick is frozen because it was already sent.
				if(!ready) {
					clearButtons();
					shipSloop.setEnabled(false);
				}
			}
		});

		shipManowar = new JButton("Man Of War");
		shipManowar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!ready) {
					clearButtons();
					shipManowar.setEnabled(false);
				}
			}
		});

		shipFrigate = new JButton("Frigate");
		shipFrigate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(!ready) {
					clearButtons();
					shipFrigate.setEnabled(false);
				}
			}
		});

		chckbxReady = new JCheckBox("Ready");
		chckbxReady.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent event) {
				// Disabling the box and name field keeps the player from unticking or renaming
				// after the data is sent.
				chckbxReady.setEnabled(false);
				textField.setEnabled(false);
				ready = true;
				// The ship type is read from button state at this moment, and the name goes out as
				// typed, even if empty.
				Client.getInstance().setReady(getShipType(), textField.getText());
			}
		});
		chckbxReady.setFont(new Font("Tahoma", Font.BOLD, 14));
		GroupLayout groupLayout = new GroupLayout(frame.getContentPane());
		// Top row: label, name field fixed at 129 px, then Ready; bottom row: a stretchable
		// Frigate, then Man Of War at 106 px and Sloop at 79 px.
		groupLayout.setHorizontalGroup(groupLayout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						groupLayout
								.createSequentialGroup()
								.addGap(30)
								.addGroup(
										groupLayout
												.createParallelGroup(Alignment.LEADING)
												.addGroup(
														groupLayout
																.createSequentialGroup()
																.addComponent(
																		lblUsername)
																.addGap(18)
																.addComponent(
																		textField,
																		129,
																		129,
																		129)
																.addPreferredGap(
																		ComponentPlacement.RELATED)
																.addComponent(
																		chckbxReady))
												.addGroup(
														groupLayout
																.createSequentialGroup()
																.addComponent(
																		shipFrigate,
																		GroupLayout.DEFAULT_SIZE,
																		74,
																		Short.MAX_VALUE)
																.addPreferredGap(
																		ComponentPlacement.RELATED)
																.addComponent(
																		shipManowar,
																		GroupLayout.PREFERRED_SIZE,
																		106,
																		GroupLayout.PREFERRED_SIZE)
																.addPreferredGap(
																		ComponentPlacement.RELATED)
																.addComponent(
																		shipSloop,
																		GroupLayout.PREFERRED_SIZE,
																		79,
																		GroupLayout.PREFERRED_SIZE)
																.addGap(34)))
								.addGap(30)));
		// Both rows align on their text baselines.
		groupLayout.setVerticalGroup(groupLayout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						groupLayout
								.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										groupLayout.createParallelGroup(Alignment.BASELINE)
												.addComponent(lblUsername)
												.addComponent(textField,GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,GroupLayout.PREFERRED_SIZE)
												.addComponent(chckbxReady))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(
										groupLayout
												.createParallelGroup(Alignment.BASELINE).addComponent(shipSloop)
												.addComponent(shipFrigate).addComponent(shipManowar))
								.addContainerGap(29, Short.MAX_VALUE)));
		frame.getContentPane().setLayout(groupLayout);
	}
}
