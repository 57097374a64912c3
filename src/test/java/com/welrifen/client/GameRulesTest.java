/*
 * Tests the game's rules directly on GameState, Ship, ColorPalette and GraphicsUtils, with no
 * socket or window. Each test builds its own objects and checks worked numbers: points in and out
 * of an island and the map, a ship stopped at a shore, distances returned for targets inside a
 * cannon's arc, palette colours part way through a change, and fog strength over time.
 */
package com.welrifen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welrifen.helpers.MiscLand;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The rules the game rests on: islands and the map's edge, cannon range, the palette, the fog and loading images. */
public class GameRulesTest {
	@Test
	public void islandsAndTheMapEdgeStopShips() {
		GameState state = new GameState();
		state.addLandmass(MiscLand.create(MiscLand.SMALL_ISLAND_01, 800, 0));
		// The island is placed at x 800, so (890, 120) falls on its land.
		assertTrue("island", state.collisionTest(890, 120, 1, 1));
		assertFalse("open sea", state.collisionTest(2000, 2000, 1, 1));
		// x of 0 or 5000 and y of 0 or 4001 all collide, so points on or beyond the map's bounds
		// count as solid.
		assertTrue(state.collisionTest(0, 100, 1, 1));
		assertTrue(state.collisionTest(5000, 100, 1, 1));
		assertTrue(state.collisionTest(100, 0, 1, 1));
		assertTrue(state.collisionTest(100, 4001, 1, 1));

		Ship ship = new Ship(Protocol.SHIP_SLOOP, 1, "Ann");
		// A single update a second later moves the ship from x 700 to 800, the island's shore.
		// Further updates keep it at 800.
		ship.setPosition(0, 700, 120, 100, 0);
		ship.update(1, state);
		assertEquals(800, ship.getPositionX(), 0.01);
		for (int time = 2; time <= 4; time++) {
			ship.update(time, state);
			assertEquals("held at the shore, never through the island", 800, ship.getPositionX(), 0.01);
		}

		// Damage 0 makes the ship sunk, so the new position is ignored and x stays at 800.
		ship.setDamage(0);
		ship.setPosition(5, 2000, 2000, 0, 0);
		assertEquals("a sunk ship stays", 800, ship.getPositionX(), 0.01);
	}

	@Test
	public void cannonsReachAheadWithinRangeAndSpread() {
		GameState state = new GameState();
		// cannonRangeTest returns the distance to a target ahead of the heading within range 350
		// and spread 25, and -1 otherwise. A heading of PI/2 points along +y.
		assertEquals(100, state.cannonRangeTest(0, 0, 0, 100, 0, 350, 25), 0.01);
		assertEquals(100, state.cannonRangeTest(0, 0, Math.PI / 2, 0, 100, 350, 25), 0.01);
		assertEquals("behind", -1, state.cannonRangeTest(0, 0, 0, -100, 0, 350, 25), 0);
		assertEquals("too far", -1, state.cannonRangeTest(0, 0, 0, 360, 0, 350, 25), 0);
		// (100, 30) is only 100 ahead but 30 to the side, wider than the spread of 25.
		assertEquals("too wide", -1, state.cannonRangeTest(0, 0, 0, 100, 30, 350, 25), 0);

		// A long ship is hit by its bow while its middle is out of the spread
		Ship manowar = new Ship(Protocol.SHIP_MANOWAR, 2, "Ben");
		// Ben's middle at (200, 50) is 50 to the side, but his bow reaches (200, 10), inside the
		// spread. The result is that bow's distance, hypot(200, 10). The shorter sloop at the same
		// place has no part within 25, so it gives -1.
		manowar.setPosition(0, 200, 50, 0, -Math.PI / 2);
		assertEquals(Math.hypot(200, 10), state.cannonRangeTest(0, 0, 0, manowar, 350, 25), 0.01);
		Ship sloop = new Ship(Protocol.SHIP_SLOOP, 3, "Cat");
		sloop.setPosition(0, 200, 50, 0, -Math.PI / 2);
		assertEquals(-1, state.cannonRangeTest(0, 0, 0, sloop, 350, 25), 0);
	}

	private static void assertColor(int r, int g, int b, Color color) {
		assertEquals("red", r, color.getRed(), 1);
		assertEquals("green", g, color.getGreen(), 1);
		assertEquals("blue", b, color.getBlue(), 1);
	}

	@Test
	public void paletteMovesToTheTimeOfDayInTwoSeconds() {
		ColorPalette palette = new ColorPalette();
		assertColor(28, 107, 160, palette.getColor(ColorPalette.COLOR_WATER));
		palette.selectTemplate(ColorPalette.TEMPLATE_DAWN, 10);
		palette.update(11);
		// Dawn's water is (60, 99, 164). One second of the two-second change lands halfway from
		// the default (28, 107, 160), at (44, 103, 162).
		assertColor(44, 103, 162, palette.getColor(ColorPalette.COLOR_WATER));
		// A new time of day starts from the colour reached so far
		palette.selectTemplate(ColorPalette.TEMPLATE_TWILIGHT, 11);
		palette.update(12);
		// Starting twilight from (44, 103, 162), one second later the water is halfway to
		// twilight's water. After 2.1 seconds it is twilight's colour, within one step per
		// channel.
		assertColor(33, 74, 107, palette.getColor(ColorPalette.COLOR_WATER));
		palette.update(13.1);
		assertColor(21, 45, 51, palette.getColor(ColorPalette.COLOR_WATER));
	}

	/**
	 * Draws fog over a single black pixel. The fog state changed at time 10 and is drawn
	 * sinceChange seconds later; the pixel's red channel measures how strong the fog is.
	 */
	private static int fog(boolean fadingIn, double sinceChange) {
		BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		GraphicsUtils.drawFog(image.createGraphics(), 1, 1, new ColorPalette(), fadingIn, 10, 10 + sinceChange);
		return new Color(image.getRGB(0, 0)).getRed();
	}

	@Test
	public void fogFadesInAndOutInASecond() {
		// Full fog gives red 122 on black. Half a second after a change gives about half of that,
		// 61, in either direction, and once out the pixel is black again.
		assertEquals("half in", 61, fog(true, 0.5), 2);
		assertEquals("in", 122, fog(true, 2), 2);
		assertEquals("half out", 61, fog(false, 0.5), 2);
		assertEquals("out", 0, fog(false, 2));
	}

	@Test
	public void aFileNoImageReaderKnowsLoadsAsNoImage() throws Exception {
		File notes = File.createTempFile("notes", ".txt");
		notes.deleteOnExit();
		Files.writeString(notes.toPath(), "no picture here");
		// A readable file that holds no image gives null, not an exception.
		assertNull(GraphicsUtils.loadCompatibleImage(notes.toURI().toURL()));
	}
}
