package com.welrifen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welrifen.Peer;
import com.welrifen.Screens;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.junit.Test;

/** C4: the arrow keys steer, Space and a click fire the loaded cannons that bear, and shots are drawn. */
public class ClientControlsTest {
	static {
		// Loads MouseEvent before any window shows; see Screens.click for the lock this avoids.
		MouseEvent.getMouseModifiersText(0);
	}

	private static void key(GameScreen screen, int id, int keyCode) throws InterruptedException {
		Screens.onEdt(() -> screen.dispatchEvent(new KeyEvent(screen, id, System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
	}

	/**
	 * The key is held until its message is heard, then released, so each call is one press.
	 */
	private static String press(GameScreen screen, int keyCode, Peer server, String prefix) throws InterruptedException {
		key(screen, KeyEvent.KEY_PRESSED, keyCode);
		String sent = server.await(prefix);
		key(screen, KeyEvent.KEY_RELEASED, keyCode);
		return sent;
	}

	@Test
	public void keysAndClicksSteerAndFire() throws Exception {
		Peer server = Peer.serve();
		server.sendStart();
		server.sendShip(1, Protocol.SHIP_SLOOP, "Ann");
		// The last argument is health: 3 for the sloop, 4 for the other two.
		server.sendShipState(1, 2000, 2000, 0, 0, 3);
		server.sendShip(2, Protocol.SHIP_MANOWAR, "Ben");
		server.sendShipState(2, 1800, 2000, 0, 0, 4);
		server.sendShip(3, Protocol.SHIP_FRIGATE, "Cat");
		server.sendShipState(3, 2200, 2000, 0, 0, 4);
		server.sendRegistered(1);
		GameScreen screen = Screens.window(GameScreen.class);
		// Clicks below are placed by window pixels, so they wait until the own ship is drawn in
		// the middle.
		ClientGameTest.view(screen);

		// One press of Up from a standstill sends a speed of 0.05.
		assertEquals("speed:0.05", press(screen, KeyEvent.VK_UP, server, "speed"));
		assertEquals("a sloop turns by 3", "setHeading:-3", press(screen, KeyEvent.VK_LEFT, server, "setHeading"));

		// Ben is off the port side: a click on him fires the port cannon only
		Screens.click(screen, 150, 300, MouseEvent.BUTTON1);
		assertEquals("fire:2", server.await("fire"));
		// Cat is off the starboard side: Space fires that cannon, the port one is still loading
		assertEquals("fire:3", press(screen, KeyEvent.VK_SPACE, server, "fire"));
		// Any message in the next 300 ms must not be a fire; next gives null after 300 ms of
		// silence and ends the loop.
		for (String sent; (sent = server.next(300)) != null; )
			assertFalse(sent, sent.startsWith("fire"));

		server.sendFiring(1, 3);
		// The trail from ship 1 to ship 3 crosses (450, 300); the window is repainted until it
		// shows red there.
		Peer.waitFor("a shot trail drawn", () -> ClientGameTest.red(Screens.pixel(Screens.paint(screen), 450, 300)));
	}
}
