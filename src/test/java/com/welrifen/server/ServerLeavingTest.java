package com.welrifen.server;

import static org.junit.Assert.assertEquals;

import com.welrifen.Peer;

import org.junit.Test;

/** S5: a player who leaves is seen sunk by every other player, and the server lets go of it. */
public class ServerLeavingTest {
	@Test
	public void everyOtherPlayerSeesTheFirstPlayerLeave() throws Exception {
		Peer[] players = Peer.join(0, 0, 0);
		Peer.ready(players);

		// Ship ids follow join order, so the first player's ship is 1; every other player hears it
		// with health 0.0.
		players[0].sendDisconnect();
		for (int i = 1; i < players.length; i++)
			assertEquals("shipState:1:30:30:0.0:90.0:0.0", players[i].await("shipState:1:"));
		// The step before the server exits: it drops the player, and two are left
		Peer.waitFor("two players left", () -> ClientHandler.getInstance().getClients().size() == 2);
	}
}
