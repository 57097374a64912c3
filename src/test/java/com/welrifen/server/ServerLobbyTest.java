/*
 * Joins two players with ship types 0 and 2. It first checks that one ready player does not start
 * a game within 300 ms. After the second player is ready, it compares the whole message sequence
 * each player receives.
 */
package com.welrifen.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrifen.Peer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** S1: the game begins when every connected player is ready. */
public class ServerLobbyTest {
	private static List<String> heard(Peer player, int count) throws InterruptedException {
		List<String> messages = new ArrayList<String>();
		while (messages.size() < count)
			messages.add(player.await("").replaceAll("^(shore:\\d+).*", "$1"));
		return messages;
	}

	@Test
	public void gameBeginsWhenEveryConnectedPlayerIsReady() throws Exception {
		Peer[] players = Peer.join(0, 2);
		players[0].sendReady();
		assertNull("started while Ben was not ready", players[0].next(300));

		players[1].sendReady();
		List<String> world = Arrays.asList("start", "shore:83", "shore:21", "shore:35");
		List<String> ann = Arrays.asList("ship:1:0:Ann", "shipState:1:30:30:0.0:90.0:3.0");
		List<String> ben = Arrays.asList("ship:2:2:Ben", "shipState:2:30:30:0.0:90.0:4.0");
		List<String> expected = new ArrayList<String>(world);
		expected.addAll(ann);
		// Each player's registered message comes right after its own ship and state: for Ann
		// before Ben's ship, for Ben after it.
		expected.add("registered:1");
		expected.addAll(ben);
		assertEquals(expected, heard(players[0], expected.size()));

		expected = new ArrayList<String>(world);
		expected.addAll(ann);
		expected.addAll(ben);
		expected.add("registered:2");
		assertEquals(expected, heard(players[1], expected.size()));
	}
}
