/*
 * Connects a real ProtocolHandler, bound to a new GameState, to a Peer on a free port, then reads
 * the effects of each message straight from the state. Fog is sent last and is the only one
 * awaited, so the earlier messages on the same connection are expected to be handled by then.
 */
package com.welrifen.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrifen.Peer;

import java.awt.Color;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** C5: fog, rain, wind and the time of day sent by the server change the client's game. */
public class ClientWeatherTest {
	@Test
	public void weatherAndTimeFromTheServerChangeTheGame() throws Exception {
		GameState state = new GameState();
		Peer server;
		try (ServerSocket listener = new ServerSocket(0)) {
			new ProtocolHandler(new Socket("localhost", listener.getLocalPort()), state).startListener();
			server = new Peer(listener.accept());
		}
		server.sendTime(Protocol.TIME_DAWN);
		server.sendWind(10, 90);
		server.sendRain(1);
		server.sendFog(1);
		Peer.waitFor("fog", state::getFogEnabled);

		assertTrue(state.getRainEnabled());
		assertEquals(10, state.getWindSpeed(), 0);
		// A wind sent as 90 degrees is stored as a direction of 0 radians.
		assertEquals("90 degrees blow east", 0, state.getWindDirection(), 1e-9);
		// Moves the palette 2.1 seconds past the current game time, beyond the two-second change,
		// so the water has fully reached dawn's colour.
		state.getPalette().update(GameState.getGameTime() + 2.1);
		assertEquals("dawn's sea", new Color(60, 99, 164), state.getPalette().getColor(ColorPalette.COLOR_WATER));

		server.sendFog(0);
		Peer.waitFor("fog lifts", () -> !state.getFogEnabled());
	}
}
