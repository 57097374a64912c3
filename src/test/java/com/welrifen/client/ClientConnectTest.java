package com.welrifen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.welrifen.Peer;
import com.welrifen.Screens;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.net.ServerSocket;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Test;

/** C1: the connect window connects to the server and opens the lobby, or shows why it could not. */
public class ClientConnectTest {
	@After
	public void releaseExit() {
		// An exit trapped in this test must not stop a later test or the runner from exiting.
		Screens.releaseExit();
	}

	@Test
	public void connectWindowConnectsOrShowsTheFailure() throws Exception {
		LoginScreen.showLogin();
		LoginScreen login = Screens.window(LoginScreen.class);
		// The first text field in the connect window is the address.
		JTextField address = Screens.find(login.getContentPane(), JTextField.class, field -> true);
		assertEquals("localhost", address.getText());

		// Nothing listens yet: the failure shows in red under the field
		Screens.onEdt(() -> Screens.button(login.getContentPane(), "OK").doClick());
		// The failure label is told apart by its red text.
		JLabel error = Screens.find(login.getContentPane(), JLabel.class, label -> label.getForeground().equals(Color.RED));
		assertEquals("Connection refused", error.getText());
		assertTrue(login.isVisible());

		// Enter in the field connects, and the lobby takes the connect window's place
		try (ServerSocket server = new ServerSocket(Protocol.PORT)) {
			// The port listens before Enter is pressed, so this connect finds it.
			Screens.onEdt(() -> address.dispatchEvent(new KeyEvent(address, KeyEvent.KEY_PRESSED,
					System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n')));
			// accept blocks until the client has connected.
			assertNotNull(new Peer(server.accept()));
			assertNotNull(Screens.button(Screens.window(JFrame.class).getContentPane(), "Ready"));
			assertFalse(login.isVisible());
			// The failure text from the first attempt is cleared once a connect works.
			assertEquals("", error.getText());
		}

		// Trapped only here, so the exit trapped is the one Cancel makes.
		Screens.trapExit();
		Screens.onEdt(() -> Screens.button(login.getContentPane(), "Cancel").doClick());
		assertEquals("Cancel quits", 0, Screens.exit.status);
	}
}
