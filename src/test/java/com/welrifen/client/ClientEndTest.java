/*
 * Drives one client through three endings: the server's gameover, a socket the server closes under
 * it, and the game window closed by the player. Each ending gets its own Peer.serve connection and
 * its own exit trap. awaitExit is the common last step: it waits for the trapped System.exit,
 * releases the trap, checks status 0 and clears the record. In the broken-socket case the exit
 * comes only after the error dialog's OK is clicked.
 */
package com.welrifen.client;

import static org.junit.Assert.assertEquals;

import com.welrifen.Peer;
import com.welrifen.Screens;

import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

/** C6: gameover, closing the game window or a broken connection end the client, telling the server. */
public class ClientEndTest {
	@After
	public void releaseExit() {
		Screens.releaseExit();
	}

	private static void awaitExit() throws InterruptedException {
		Peer.waitFor("the client quits", () -> Screens.exit != null);
		Screens.releaseExit();
		assertEquals(0, Screens.exit.status);
		// Clearing the record makes the next awaitExit wait for a new exit instead of passing at
		// once on this one.
		Screens.exit = null;
	}

	@Test
	public void theEndDisconnectsAndQuits() throws Exception {
		Peer server = Peer.serve();
		server.sendStart();
		GameScreen screen = Screens.window(GameScreen.class);
		Screens.trapExit();
		server.sendGameover();
		assertEquals("disconnect", server.await("disconnect"));
		awaitExit();

		// A connection that breaks shows its message, then quits
		server = Peer.serve();
		Screens.trapExit();
		server.getSocket().close();
		JDialog dialog = Screens.window(JDialog.class);
		JOptionPane message = Screens.find(dialog.getContentPane(), JOptionPane.class, pane -> true);
		assertEquals("The connection was closed before the message ended.", message.getMessage());
		Screens.onEdt(() -> Screens.button(dialog.getContentPane(), "OK").doClick());
		awaitExit();

		server = Peer.serve();
		Screens.trapExit();
		Screens.onEdt(() -> screen.dispatchEvent(new WindowEvent(screen, WindowEvent.WINDOW_CLOSING)));
		assertEquals("disconnect", server.await("disconnect"));
		awaitExit();
	}
}
