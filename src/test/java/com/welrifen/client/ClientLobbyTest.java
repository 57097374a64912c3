/*
 * Uses the lobby as a player would. The chosen ship's button is the disabled one: Sloop starts
 * chosen, and picking Man Of War swaps which button is off. Enter in the name field sends register
 * with ship type 2 and the name, then ready. After that the name field and Ready are disabled, and
 * a click on Frigate leaves Man Of War chosen.
 */
package com.welrifen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrifen.Peer;
import com.welrifen.Screens;

import java.awt.Container;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

/** C2: the lobby sends the chosen ship and name, then ready, and locks. */
public class ClientLobbyTest {
	@Test
	public void readySendsShipAndNameAndLocksTheLobby() throws Exception {
		Peer server = Peer.serve();
		Container lobby = Screens.window(JFrame.class).getContentPane();
		assertFalse("Sloop at first", Screens.button(lobby, "Sloop").isEnabled());

		Screens.onEdt(() -> Screens.button(lobby, "Man Of War").doClick());
		assertTrue(Screens.button(lobby, "Sloop").isEnabled());
		assertFalse(Screens.button(lobby, "Man Of War").isEnabled());

		JTextField name = Screens.find(lobby, JTextField.class, field -> true);
		// The text is set and Enter is dispatched in the same event-thread task, so the key
		// handler already sees the new name.
		Screens.onEdt(() -> {
			name.setText("Ann");
			name.dispatchEvent(new KeyEvent(name, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ENTER, '\n'));
		});
		assertEquals("register:2:Ann", server.await("register"));
		assertEquals("ready", server.await("ready"));

		Screens.onEdt(() -> Screens.button(lobby, "Frigate").doClick());
		assertFalse("locked: the choice stays", Screens.button(lobby, "Man Of War").isEnabled());
		assertFalse(name.isEnabled());
		assertFalse(Screens.button(lobby, "Ready").isEnabled());
	}
}
