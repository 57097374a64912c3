package com.welrifen;

import com.welrifen.client.Client;
import com.welrifen.client.Protocol;
import com.welrifen.server.ClientHandler;
import com.welrifen.server.Server;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The other end of a socket, a player or a server, speaking the real Protocol: it writes what it
 * hears as the message it came in, and the tests wait for it.
 */
public class Peer extends Protocol {
	/**
	 * join takes names in this order, so joining more than three players runs past the array when
	 * they register.
	 */
	public static final String[] NAMES = { "Ann", "Ben", "Cat" };

	/** The server's console: what a test writes here, the server reads on its standard input. */
	public static PipedOutputStream console;

	/**
	 * The listener thread adds and the test thread polls, so messages cross threads here in the
	 * order they came in.
	 */
	private final LinkedBlockingQueue<String> _heard = new LinkedBlockingQueue<String>();
	private final Socket _socket;

	public Peer(Socket socket) throws IOException {
		super(socket);
		_socket = socket;
		// The listener starts only now because field initialisers run after super(socket); a
		// message heard sooner would find _heard still null.
		startListener();
	}

	public Socket getSocket() {
		return _socket;
	}

	/**
	 * Parts are joined with colons, e.g. hear("ship", 1, 0, "Ann") gives "ship:1:0:Ann"; a float
	 * prints as Float.toString does, so 0 gives "0.0".
	 */
	private void hear(Object... parts) {
		StringBuilder message = new StringBuilder();
		for (Object part : parts)
			message.append(message.length() == 0 ? "" : ":").append(part);
		_heard.add(message.toString());
	}

	/** The next message heard, or null when none comes within the time given. */
	public String next(long millis) throws InterruptedException {
		return _heard.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** Skips what is heard until a message that starts with the prefix, and returns it. */
	public String await(String prefix) throws InterruptedException {
		// The ten seconds cover every skipped message together, not each one; once they pass, next
		// gets a wait of zero or less and the loop ends as soon as the queue is empty.
		long end = System.currentTimeMillis() + 10000;
		for (String message; (message = next(end - System.currentTimeMillis())) != null; )
			if (message.startsWith(prefix))
				return message;
		throw new AssertionError("never heard " + prefix);
	}

	/** Waits until the condition holds, failing with what was awaited after ten seconds. */
	public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before any sleep, so one that already holds returns at once;
		// otherwise it is checked every 10 ms.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10))
			if (System.currentTimeMillis() > end) throw new AssertionError("never: " + what);
	}

	/**
	 * Starts the real server with its console on Peer.console, connects one player for each ship
	 * type, named from NAMES, and registers them once the server holds them all.
	 */
	public static Peer[] join(int... shipTypes) throws Exception {
		PipedInputStream stdin = new PipedInputStream();
		console = new PipedOutputStream(stdin);
		// Standard input is replaced before the server thread starts, so the server reads the pipe
		// rather than the real console.
		System.setIn(stdin);
		Thread server = new Thread(() -> Server.main(new String[0]));
		// A daemon thread, so a server still running does not keep the JVM alive after the tests.
		server.setDaemon(true);
		server.start();

		Peer[] players = new Peer[shipTypes.length];
		for (int i = 0; i < players.length; i++) {
			// The server thread may not be listening yet: a refused connect is retried every 50
			// ms, and it fails only after ten seconds.
			for (long end = System.currentTimeMillis() + 10000; players[i] == null; Thread.sleep(50)) {
				try {
					players[i] = new Peer(new Socket("localhost", Protocol.PORT));
				} catch (IOException e) {
					if (System.currentTimeMillis() > end) throw e;
				}
			}
		}
		// Registering waits until the server holds every socket, so no register reaches a server
		// that has not taken all players in.
		waitFor("the server holds every player", () -> ClientHandler.getInstance().getClients().size() == players.length);
		for (int i = 0; i < players.length; i++)
			players[i].sendRegister(shipTypes[i], NAMES[i]);
		return players;
	}

	/** Every player says it is ready; returns once each has its own ship id. */
	public static void ready(Peer... players) throws Exception {
		for (Peer player : players)
			player.sendReady();
		for (Peer player : players)
			player.await("registered");
	}

	/** Listens on the server's port, has the client connect to it, and returns the server's end. */
	public static Peer serve() throws Exception {
		// The port is listening before the client connects; closing the listening socket leaves
		// the accepted socket open.
		try (ServerSocket listener = new ServerSocket(PORT)) {
			String failure = Client.getInstance().connectToServer("localhost");
			// An empty string from connectToServer means it connected; anything else is the
			// failure text.
			if (!failure.isEmpty()) throw new AssertionError(failure);
			return new Peer(listener.accept());
		}
	}

	@Override
	protected void onException(Exception ex) {
		hear("error", ex.getMessage());
		// Listening stops after an error, so one broken stream yields a single "error" message and
		// nothing after it.
		stopListener();
	}

	@Override protected void serverOnFire(int ship) { hear("fire", ship); }
	@Override protected void serverOnSpeed(float speed) { hear("speed", speed); }
	@Override protected void serverOnSetHeading(int degrees) { hear("setHeading", degrees); }
	@Override protected void serverOnRegister(int shipType, String name) { hear("register", shipType, name); }
	@Override protected void serverOnReady() { hear("ready"); }
	@Override protected void serverOnDisconnect() { hear("disconnect"); }
	/**
	 * Radians are left out: only speed and compass degrees are kept, as in "wind:10:270".
	 */
	@Override protected void clientOnWind(int speed, int degrees, double radians) { hear("wind", speed, degrees); }
	@Override protected void clientOnFog(int level) { hear("fog", level); }
	@Override protected void clientOnRain(int level) { hear("rain", level); }
	@Override protected void clientOnTime(int time) { hear("time", time); }
	@Override protected void clientOnShip(int shipId, int shipType, String name) { hear("ship", shipId, shipType, name); }
	@Override protected void clientOnFiring(int shipId, int target) { hear("firing", shipId, target); }
	@Override protected void clientOnStart() { hear("start"); }
	@Override protected void clientOnRegistered(int shipId) { hear("registered", shipId); }
	@Override protected void clientOnGameover() { hear("gameover"); }

	@Override
	protected void clientOnShipState(int shipId, int x, int y, float speed, float degrees, double radians, float health) {
		hear("shipState", shipId, x, y, speed, degrees, health);
	}

	@Override
	protected void clientOnShore(int count, float[] positions) {
		StringBuilder coordinates = new StringBuilder();
		// Positions may be null, which gives "shore:0"; each coordinate is cut to an int, e.g.
		// count 2 with {11, 22, 13, 24} gives "shore:2:11:22:13:24".
		for (int i = 0; positions != null && i < positions.length; i++)
			coordinates.append(":").append((int)positions[i]);
		hear("shore", count + coordinates.toString());
	}
}
