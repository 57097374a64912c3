/*
 * Two joined, readied players steer their ships and each checks the broadcast ship state, where
 * index 4 holds speed and index 5 heading.
 */
package com.welrifen.server;

import static org.junit.Assert.assertEquals;

import com.welrifen.Peer;

import org.junit.Test;

/** S2: speed and heading change the server's ship, and every player hears its new state. */
public class ServerSteeringTest {
	private static String[] state(Peer player, int shipId) throws InterruptedException {
		// Waits for the next state message of that ship; splitting on colons puts the tag and ship
		// id at indices 0 and 1.
		return player.await("shipState:" + shipId + ":").split(":");
	}

	@Test
	public void speedAndHeadingReachEveryPlayer() throws Exception {
		Peer[] players = Peer.join(0, 2);
		Peer.ready(players);

		players[0].sendSpeed(1);
		for (Peer player : players)
			assertEquals("sloop's top speed", "150.0", state(player, 1)[4]);
		players[1].sendSpeed(0.5f);
		// 37.5 at half throttle means a man-o-war's top speed is 75.
		assertEquals("half a man-o-war's top speed", "37.5", state(players[0], 2)[4]);

		players[0].sendSetHeading(30);
		for (Peer player : players) {
			String[] state = state(player, 1);
			assertEquals("three times the turn, from east to south", "180.0", state[5]);
			assertEquals("150.0", state[4]);
		}
	}
}
