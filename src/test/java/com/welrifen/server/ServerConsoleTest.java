/*
 * Starts the server with two ready players and writes seven console lines in one go. Each valid
 * command must reach every player in order. The printed output must contain both Invalid arg 1 and
 * Invalid arg 2, and neither malformed line may send anything.
 */
package com.welrifen.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrifen.Peer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** S4: the operator's console commands reach every player once the game has begun. */
public class ServerConsoleTest {
	@Test
	public void consoleCommandsReachEveryPlayer() throws Exception {
		Peer[] players = Peer.join(0, 1);
		Peer.ready(players);
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			Peer.console.write("fog 1\nrain 1\nwind 12 90\ntime 0\nfog x\nwind 5 x\ntime 2\n".getBytes());
			for (Peer player : players) {
				assertEquals("fog:1", player.await("fog"));
				assertEquals("rain:1", player.await("rain"));
				assertEquals("wind:12:90", player.await("wind"));
				assertEquals("time:0", player.await("time"));
				// next is used here instead of await, so any message between time:0 and time:2
				// fails the test instead of being skipped.
				assertEquals("the bad commands send nothing", "time:2", player.next(5000));
			}
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().contains("Invalid arg 1"));
		assertTrue(printed.toString(), printed.toString().contains("Invalid arg 2"));
	}
}
