/*
 * Checks the game window once the server starts a game and sends an island and two ships. view
 * repaints the window into an image until the pixel at (352, 300) has the hull colour, which marks
 * the own ship as drawn at the centre. The assertions then read single pixels, or count pixels of
 * one colour, in that image. ClientControlsTest also uses view and red.
 */
package com.welrifen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrifen.Peer;
import com.welrifen.Screens;
import com.welrifen.helpers.MiscLand;

import java.awt.Color;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

import org.junit.Test;

/** C3: on start the game window opens on the player's own ship, with the sea, islands and other ships. */
public class ClientGameTest {
	/**
	 * WATER is the palette's default sea colour, the same one GameRulesTest expects from a new
	 * ColorPalette.
	 */
	static final Color WATER = new Color(28, 107, 160), HULL = new Color(200, 130, 3);

	static int count(BufferedImage image, Color color) {
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (image.getRGB(x, y) == color.getRGB()) count++;
		return count;
	}

	/** Red drawn over the sea, which is blue. */
	static boolean red(Color color) {
		// Compares only two channels: the sea, 28 red against 160 blue, fails, and any overlay
		// redder than it is blue passes.
		return color.getRed() > color.getBlue();
	}

	/** What the game window shows once the own ship is drawn in its middle. */
	static BufferedImage view(GameScreen screen) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			BufferedImage image = Screens.paint(screen);
			if (Screens.pixel(image, 352, 300).equals(HULL)) return image;
		}
		throw new AssertionError("the own ship is not in the middle of the game window");
	}

	@Test
	public void startOpensTheGameOnTheOwnShip() throws Exception {
		Peer server = Peer.serve();
		JFrame lobby = Screens.window(JFrame.class);
		server.sendStart();
		server.sendShore(MiscLand.SMALL_ISLAND_01, 1700, 1800);
		server.sendShip(1, Protocol.SHIP_SLOOP, "Ann");
		server.sendShipState(1, 2000, 2000, 0, 0, 3);
		server.sendShip(2, Protocol.SHIP_MANOWAR, "Ben");
		server.sendShipState(2, 2000, 2250, 0, 0, 4);
		server.sendRegistered(1);

		GameScreen screen = Screens.window(GameScreen.class);
		BufferedImage image = view(screen);
		assertFalse(lobby.isVisible());
		// Ben is 250 map units south of the own ship, so his hull and health bar are looked for
		// below the centre. A point 20 pixels above the centre is already sea for the short sloop.
		assertEquals("a sloop is short", WATER, Screens.pixel(image, 350, 280));
		assertEquals("a man-o-war is long", HULL, Screens.pixel(image, 350, 570));
		assertTrue("Ben's health bar", red(Screens.pixel(image, 340, 498)));
		assertTrue("own health bar", red(Screens.pixel(image, 60, 60)));
		// Only a count above 1000 is required for each island colour, so the test shows the shore
		// is drawn without tying it to exact positions.
		assertTrue("beach", count(image, new Color(255, 238, 152)) > 1000);
		assertTrue("inland", count(image, new Color(181, 221, 71)) > 1000);
	}
}
