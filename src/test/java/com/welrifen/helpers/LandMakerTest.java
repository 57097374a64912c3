/*
 * Runs the LandMaker window, sends clicks straight to its instance and captures System.out while
 * clicking. Each left click adds a point and prints the whole point list as a Java array line. The
 * right click at (500, 100) adds nothing and prints nothing. After four corners, the painted
 * window is black outside, beach along the edges, and mostly inland colour inside.
 */
package com.welrifen.helpers;

import static org.junit.Assert.assertEquals;

import com.welrifen.Screens;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** L1: each left click adds a point, prints the points so far, and draws the island they make. */
public class LandMakerTest {
	static {
		// Loads MouseEvent before any window opens, for the toolkit lock reason given at
		// Screens.click.
		MouseEvent.getMouseModifiersText(0);
	}

	private static void click(int x, int y, int button) throws InterruptedException {
		Screens.click(LandMaker._instance, x, y, button);
	}

	@Test
	public void clicksMakeAnIsland() throws Exception {
		LandMaker.main(new String[0]);
		Screens.window(LandMaker.class);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			click(100, 100, MouseEvent.BUTTON1);
			click(500, 100, MouseEvent.BUTTON3);
			click(500, 100, MouseEvent.BUTTON1);
			click(500, 400, MouseEvent.BUTTON1);
			click(100, 400, MouseEvent.BUTTON1);
		} finally {
			// Restored in finally so output after a failed click still reaches the console.
			System.setOut(out);
		}
		assertEquals("## float[] _xyData = new float[] { 100f, 100f };\n"
				+ "## float[] _xyData = new float[] { 100f, 100f, 500f, 100f };\n"
				+ "## float[] _xyData = new float[] { 100f, 100f, 500f, 100f, 500f, 400f };\n"
				+ "## float[] _xyData = new float[] { 100f, 100f, 500f, 100f, 500f, 400f, 100f, 400f };\n",
				printed.toString());

		BufferedImage image = Screens.paint(LandMaker._instance);
		assertEquals("sea", Color.BLACK, Screens.pixel(image, 50, 50));
		assertEquals("beach", new Color(255, 238, 152), Screens.pixel(image, 300, 395));
		assertEquals("beach", new Color(255, 238, 152), Screens.pixel(image, 105, 250));
		int inland = 0;
		for (int x = 100; x < 500; x++)
			for (int y = 100; y < 400; y++)
				if (image.getRGB(x, y) == new Color(181, 221, 71).getRGB()) inland++;
		// The corners enclose 400 × 300 = 120000 pixels. 80000 ± 10000 of them are expected to be
		// inland green, the rest beach or trees.
		assertEquals("inland, less what trees cover", 80000, inland, 10000);
	}
}
