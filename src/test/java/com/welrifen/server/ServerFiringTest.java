package com.welrifen.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrifen.Peer;

import org.junit.Test;

/** S3: a shot takes 0.1 off the ship it hits, never below 0, and a sunk ship's player hears gameover. */
public class ServerFiringTest {
	@Test
	public void shotsDamageTheTargetUntilGameover() throws Exception {
		Peer[] players = Peer.join(0, 0);
		Peer.ready(players);

		// No ship has id 9, so only the shot at ship 2 is heard.
		players[0].sendFire(9);
		players[0].sendFire(2);
		for (Peer player : players) {
			assertEquals("no ship 9: no shot", "firing:1:2", player.await("firing"));
			// Field 6 of shipState is health: one shot takes 3 to 2.9.
			assertEquals("2.9", player.await("shipState:2:").split(":")[6]);
		}

		// 31 more shots at 0.1 would go far below 0; health must stop at 0 and end in gameover.
		for (int shot = 0; shot < 31; shot++)
			players[0].sendFire(2);
		float health = 3;
		while (health > 0) {
			health = Float.parseFloat(players[1].await("shipState:2:").split(":")[6]);
			assertTrue("health " + health, health >= 0);
		}
		players[1].await("gameover");
	}
}
