package com.welrifen.client;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

/**
 * This class handles the sending and receiving of messages between the client
 * and the server.
 * 
 * All the messages sent and received consist of a command followed by zero or
 * more arguments. Arguments are separated by the colon ':' character, and a
 * semicolon ';' character is used as a message separator to signify the end of
 * the message. Client and Server should call the appropriate "send" method to
 * emit messages.
 */
public class Protocol {
	/**
	 * Wire format: ASCII text, command and arguments joined by ':', ended by ';'. A '\n' follows
	 * every message for readability, and the reader drops it.
	 */
	private ListenerThread _listener = null;
	private static boolean _debugModeEnabled = false;

	/**
	 * Starts listening for messages sent over the socket. This method must be
	 * invoked after the TCP connection is opened in order to receive messages.
	 */
	public final void startListener() {
		// The old listener is flagged to stop first. That thread is not interrupted, though, so it
		// may still finish one blocking read and dispatch that message.
		stopListener();
		_listener = new ListenerThread();
		_listener.start();
	}

	/**
	 * Enables outputting sent and received messages to the console.
	 * 
	 * @param enabled
	 *            - Sets if debug mode should be enabled or not.
	 */
	public static void setDebugModeEnabled(boolean enabled) {
		_debugModeEnabled = enabled;
	}

	/**
	 * Stops listening for messages sent over the socket.
	 */
	public final void stopListener() {
		if (_listener != null) {
			// The flag is volatile so the listener thread sees it. The loop only checks it between
			// messages.
			_listener._keepLooping = false;
			_listener = null;
		}
	}

	/**
	 * Called when an exception is thrown while processing a received message.
	 * 
	 * @param ex
	 *            The exception object.
	 */
	protected void onException(Exception ex) {
		// Any failure on one message, including a bad number or an unknown command, stops
		// listening. Nothing more is received until startListener() is called again.
		ex.printStackTrace();
		stopListener();
	}

	/**
	 * Thread that continuously listens for sent messages over the socket by
	 * invoking receiveMessage()
	 */
	private final class ListenerThread extends Thread {
		volatile boolean _keepLooping = true;

		@Override
		public void run() {
			while (_keepLooping) {
				try {
					receiveMessage();
				} catch (Exception ex) {
					// Catching Exception also covers NumberFormatException from the parsers, so a
					// malformed message ends the loop through onException rather than killing the
					// thread silently.
					onException(ex);
				}
			}
		}
	}

	public static final int PORT = 5283;

	private static final String MSG_FIRE = "fire";
	private static final String MSG_SPEED = "speed";
	private static final String MSG_SETHEADING = "setHeading";
	private static final String MSG_REGISTER = "register";
	private static final String MSG_READY = "ready";
	private static final String MSG_DISCONNECT = "disconnect";
	private static final String MSG_WIND = "wind";
	private static final String MSG_FOG = "fog";
	private static final String MSG_RAIN = "rain";
	private static final String MSG_TIME = "time";
	private static final String MSG_SHIP = "ship";
	private static final String MSG_SHIPSTATE = "shipState";
	private static final String MSG_FIRING = "firing";
	private static final String MSG_SHORE = "shore";
	private static final String MSG_START = "start";
	private static final String MSG_REGISTERED = "registered";

	private static final String MSG_GAMEOVER = "gameover";

	private static final String ARGUEMENT_SEPERATOR = ":";

	private static final char MESSAGE_SEPARATOR = ';';

	/* I/O objects */
	private final InputStreamReader _reader;
	private final OutputStreamWriter _writer;
	private StringBuilder _inputStringBuilder = new StringBuilder(1000);
	private StringBuilder _outputStringBuilder = new StringBuilder(1000);

	/* current parsed message */
	private int _selectedParam; // current parameter.
	private String[] _params; // list of parameters (all messaged split by
								// ARGUEMENT_SEPERATOR)

	public static final int TIME_DAWN = 0;
	public static final int TIME_TWILIGHT = 1;
	public static final int TIME_MIDDAY = 2;

	/**
	 * These are wire values and are not in list order: frigate is 1 and man-o-war is 2.
	 */
	public static final int SHIP_SLOOP = 0;
	public static final int SHIP_MANOWAR = 2;
	public static final int SHIP_FRIGATE = 1;

	public static final float getMaxShipDamage(int shipType) {
		switch (shipType) {
		// default falls through to the sloop case, so any unknown type gets 3.
		default:
		case SHIP_SLOOP:
			return 3.f; // also the default in case of an undefined ship.
		case SHIP_FRIGATE:
			return 4.f;
		case SHIP_MANOWAR:
			return 4.f;
		}
	}

	// start sending message
	private final void composeMessage(String msg) throws IOException {
		// All send methods share one builder and take no lock, so sends from different threads
		// must not overlap.
		_outputStringBuilder.setLength(0);
		_outputStringBuilder.append(msg);
	}

	// write a param (returns and argument seperator)
	private final void writeParamString(String param) throws IOException {
		// The separator is written even for null, which gives an empty argument.
		_outputStringBuilder.append(ARGUEMENT_SEPERATOR);
		if (param != null)
			_outputStringBuilder.append(param.replace(ARGUEMENT_SEPERATOR, " ").replace(MESSAGE_SEPARATOR, ' '));
	}

	// write an integer param (returns and argument seperator)
	private final void writeParamInt(int param) {
		_outputStringBuilder.append(ARGUEMENT_SEPERATOR);
		_outputStringBuilder.append(param);
	}

	// write a float param (returns and argument seperator)
	private final void writeParamFloat(float param) {
		_outputStringBuilder.append(ARGUEMENT_SEPERATOR);
		// Written with Float.toString, e.g. "0.5" or "1.0E10". Float.parseFloat reads both forms
		// back.
		_outputStringBuilder.append(param);
	}

	// finalize and send message (emit)
	private final void writeMessageEnd() throws IOException {
		_outputStringBuilder.append(MESSAGE_SEPARATOR);
		for (int i = 0; i < _outputStringBuilder.length(); ++i) {
			_writer.write(_outputStringBuilder.charAt(i));
		}
		// The newline is not part of the message. receiveMessage drops '\n' and '\r'.
		_writer.write('\n');
		if (_debugModeEnabled)
			System.out.println("> " + _outputStringBuilder.toString()); // Output
																		// message
																		// to
																		// console
																		// if
																		// debugging
																		// is
																		// enabled.
		_writer.flush();
	}

	// reads the next message param as a string
	private final String readParamString() {
		// A missing argument reads as "" (or 0 for numbers) instead of failing, so short messages
		// are filled with defaults.
		if (_selectedParam >= _params.length)
			return "";
		final String result = _params[_selectedParam];
		++_selectedParam;
		return result;
	}

	// reads next message param as an integer
	private final int readParamInt() {
		if (_selectedParam >= _params.length)
			return 0;
		// A non-numeric argument throws NumberFormatException, which stops the listener.
		final int result = Integer.parseInt(_params[_selectedParam]);
		++_selectedParam;
		return result;
	}

	// reads next message param a float
	private final float readParamFloat() {
		if (_selectedParam >= _params.length)
			return 0;
		final float result = Float.parseFloat(_params[_selectedParam]);
		++_selectedParam;
		return result;
	}

	/**
	 * Each receive hook is empty by default, so a message whose hook a subclass does not override
	 * is parsed and then ignored.
	 */
	protected void serverOnFire(int targetId) {
	}

	/**
	 * The message indicating that the player has fired at the ship
	 * <b>targetId</b>.
	 * 
	 * @param targetId
	 *            the id of the ship that was fired at.
	 */
	public final void sendFire(int targetId) throws IOException {
		composeMessage(MSG_FIRE);
		writeParamInt(targetId);
		writeMessageEnd();
	}

	private void receiveFire() throws IOException {
		final int targetId = readParamInt();
		serverOnFire(targetId);
	}

	protected void serverOnSpeed(float speed) {
	}

	/**
	 * The message indicating that the player has changed the speed of their
	 * ship to <b>speed</b>.
	 * 
	 * @param speed
	 *            the ships speed (from 0 to 1).
	 */
	public final void sendSpeed(float speed) throws IOException {
		composeMessage(MSG_SPEED);
		writeParamFloat(speed);
		writeMessageEnd();
	}

	private void receiveSpeed() throws IOException {
		final float speed = readParamFloat();
		serverOnSpeed(speed);
	}

	protected void serverOnSetHeading(int degrees) {
	}

	/**
	 * The message indicating that the player has changed the heading of their
	 * ship to <b>degrees</b>.
	 * 
	 * @param degrees
	 *            the heading (from 0 to 359).
	 */
	public final void sendSetHeading(int degrees) throws IOException {
		composeMessage(MSG_SETHEADING);
		writeParamInt(degrees);
		writeMessageEnd();
	}

	private void receiveSetHeading() throws IOException {
		final int degrees = readParamInt();
		serverOnSetHeading(degrees);
	}

	protected void clientOnWind(int speed, int degrees, double radians) {
	}

	/**
	 * This message specifies the wind's <b>speed</b> (from 0 to 20) and
	 * direction.
	 * 
	 * @param speed
	 *            the wind speed
	 * @param degrees
	 *            the direction in degrees.
	 */
	public final void sendWind(int speed, int degrees) throws IOException {
		composeMessage(MSG_WIND);
		writeParamInt(speed);
		writeParamInt(degrees);
		writeMessageEnd();
	}

	/**
	 * This message specifies the wind's <b>speed</b> (from 0 to 20) and
	 * direction.
	 * 
	 * @param speed
	 *            the wind speed
	 * @param radians
	 *            the direction in radians.
	 */
	public final void sendWindRad(int speed, double radians) throws IOException {
		// get degrees
		int degrees = (int)Math.toDegrees(radians + (Math.PI / 2.0));
		degrees = degrees % 360;
		// Java's % keeps the sign, so -90 % 360 is -90, and adding 360 gives 270.
		if (degrees < 0) {
			degrees += 360;
		}
		// call function to send degree version of the message
		sendWind(speed, degrees);
	}

	private void receiveWind() throws IOException {
		final int speed = readParamInt();
		final int degrees = readParamInt();
		// This is the inverse of sendWindRad: compass 0° becomes -PI/2 radians.
		clientOnWind(speed, degrees, Math.toRadians(degrees) - (Math.PI / 2.0));
	}

	protected void clientOnFog(int level) {
	}

	/**
	 * This message specifies the fog <b>level</b> (from 0 to 1)
	 * 
	 * @param level
	 *            the fog level
	 */
	public final void sendFog(int level) throws IOException {
		composeMessage(MSG_FOG);
		writeParamInt(level);
		writeMessageEnd();
	}

	private void receiveFog() throws IOException {
		final int level = readParamInt();
		clientOnFog(level);
	}

	protected void clientOnRain(int level) {
	}

	/**
	 * This message specifies the rain <b>level</b> (from 0 to 1)
	 * 
	 * @param level
	 *            the rain level
	 */
	public final void sendRain(int level) throws IOException {
		composeMessage(MSG_RAIN);
		writeParamInt(level);
		writeMessageEnd();
	}

	private void receiveRain() throws IOException {
		final int level = readParamInt();
		clientOnRain(level);
	}

	protected void clientOnTime(int timeOfDay) {
	}

	/**
	 * This message specifies the time of day as <b>timeOfDay</b>, and will be
	 * one of 3 possible values depending on time.
	 * 
	 * @param timeOfDay
	 *            the time of day
	 * @see TIME_DAWN
	 * @see TIME_TWILIGHT
	 * @see TIME_MIDDAY
	 */
	public final void sendTime(int timeOfDay) throws IOException {
		composeMessage(MSG_TIME);
		writeParamInt(timeOfDay);
		writeMessageEnd();
	}

	private void receiveTime() throws IOException {
		final int timeOfDay = readParamInt();
		clientOnTime(timeOfDay);
	}

	protected void clientOnShip(int shipId, int shipType, String playerName) {
	}

	/**
	 * This message specifies a particular ship that will be part of the battle,
	 * its <b>shipId</b>, <b>shipType</b>, and <b>playerName</b>.
	 * 
	 * @param shipId
	 *            the ship Id
	 * @param shipType
	 *            the ship model (0 = sloop, 1 = frigate, 2 = man-o-war)
	 * @param playerName
	 *            the player's name (comes from the register message)
	 * @see sendRegister
	 */
	public final void sendShip(int shipId, int shipType, String playerName) throws IOException {
		composeMessage(MSG_SHIP);
		writeParamInt(shipId);
		writeParamInt(shipType);
		writeParamString(playerName);
		writeMessageEnd();
	}

	private void receiveShip() throws IOException {
		final int shipId = readParamInt();
		final int shipType = readParamInt();
		String playerName = readParamString();
		clientOnShip(shipId, shipType, playerName);
	}

	protected void clientOnShipState(int shipId, int x, int y, float speed, float deg, double heading, float health) {
	}

	/**
	 * The ships given by <b>shipId</b> non-physics state is here. The <b>x</b>
	 * and <b>y</b> ship coordinates, its <b>speed</b> from (0 to 1), the
	 * heading in <b>degrees</b> is from -180 to 180, and the ships current
	 * health.
	 * 
	 * @param shipId
	 *            the ship Id
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 * @param speed
	 *            the speed (from 0 to 1).
	 * @param degrees
	 *            the heading in degrees (-180 to 180)
	 * @param health
	 *            the current health
	 */
	public final void sendShipState(int shipId, int x, int y, float speed, float degrees,
			float health) throws IOException {
		composeMessage(MSG_SHIPSTATE);
		writeParamInt(shipId);
		writeParamInt(x);
		writeParamInt(y);
		writeParamFloat(speed);
		writeParamFloat(degrees);
		writeParamFloat(health);
		writeMessageEnd();
	}

	/**
	 * The ships given by <b>shipId</b> non-physics state is here. The <b>x</b>
	 * and <b>y</b> ship coordinates, its <b>speed</b> from (0 to 1), the
	 * <b>radians</b> in radians is from -PI to PI, and the ships current
	 * health.
	 * 
	 * @param shipId
	 *            the ship Id
	 * @param x
	 *            the x coordinate
	 * @param y
	 *            the y coordinate
	 * @param speed
	 *            the speed (from 0 to 1).
	 * @param radians
	 *            the heading in radians (now +/- M_PI)
	 * @param health
	 *            the current health
	 */
	public final void sendShipStateRad(int shipId, int x, int y, float speed, double radians,
			float health) throws IOException {
		// adapt physics coordinate system to compass coordinates
		double degrees = Math.toDegrees(radians + (Math.PI / 2.0));

		// normalize degrees about -180 and 180 degrees
		degrees = degrees - (int)(degrees / 360.0) * 360.0;
		if (degrees < -180.0) {
			degrees += 360.0;
		}
		if (degrees > 180.0) {
			degrees -= 360.0;
		}
		sendShipState(shipId, x, y, speed, (float)degrees, health);
	}

	private void receiveShipState() throws IOException {
		final int shipId = readParamInt();
		final int x = readParamInt();
		final int y = readParamInt();
		final float speed = readParamFloat();
		final float deg = readParamFloat();
		final float health = readParamFloat();
		// Degrees go back to physics radians with the same 90° shift used in sendShipStateRad.
		clientOnShipState(shipId, x, y, speed, deg, Math.toRadians(deg) - (Math.PI / 2.0), health);
	}

	protected void clientOnFiring(int shipId, int targetId) {
	}

	/**
	 * Indicates that a given <b>shipId</b> has fired at the ship
	 * <b>targetId</b>.
	 * 
	 * @param shipId
	 *            the ship Id
	 * @param targetId
	 *            the id of the ship that was fired at
	 */
	public final void sendFiring(int shipId, int targetId) throws IOException {
		composeMessage(MSG_FIRING);
		writeParamInt(shipId);
		writeParamInt(targetId);
		writeMessageEnd();
	}

	private void receiveFiring() throws IOException {
		final int shipId = readParamInt();
		final int targetId = readParamInt();
		clientOnFiring(shipId, targetId);
	}

	protected void serverOnRegister(int shipModel, String playerName) {
	}

	/**
	 * Indicates that a player with an un-empty <b>playerName</b> must be
	 * registered into a lobby. An arbitrary <b>shipModel</b> number is also
	 * passed (0 = sloop, 1 = frigate, 2 = man-o-war). The server should respond
	 * with a 'registered' message.
	 * 
	 * @param shipModel
	 *            the arbitrary ship model.
	 * @param playerName
	 *            the player's name
	 * @see sendRegistered
	 */
	public final void sendRegister(int shipModel, String playerName) throws IOException {
		composeMessage(MSG_REGISTER);
		writeParamInt(shipModel);
		writeParamString(playerName);
		writeMessageEnd();
	}

	private void receiveRegister() throws IOException {
		final int shipModel = readParamInt();
		final String playerName = readParamString();
		serverOnRegister(shipModel, playerName);
	}

	protected void serverOnReady() {
	}

	/**
	 * The message indicates that the client has set himself as "Ready" for the
	 * game. It should be sent by all clients and must be received by the server
	 * before the game starts. (Not to be confused with the "Start" message)
	 */
	public final void sendReady() throws IOException {
		composeMessage(MSG_READY);
		writeMessageEnd();
	}

	private void receiveReady() throws IOException {
		serverOnReady();
	}

	protected void serverOnDisconnect() {
	}

	/**
	 * The message indicates that the client will be disconnecting.
	 */
	public final void sendDisconnect() throws IOException {
		composeMessage(MSG_DISCONNECT);
		writeMessageEnd();
	}

	private void receiveDisconnect() throws IOException {
		serverOnDisconnect();
	}

	protected void clientOnStart() {
	}

	/**
	 * The Server sends this message when the game should start. It must be
	 * received by players before the game begins. (Not to be confused with the
	 * "ready" message).
	 */
	public final void sendStart() throws IOException {
		composeMessage(MSG_START);
		writeMessageEnd();
	}

	private void receiveStart() throws IOException {
		clientOnStart();
	}

	protected void clientOnRegistered(int shipId) {
	}

	/**
	 * This message indicates to the client that they have been register and may
	 * now redirect to the game lobby.
	 * 
	 * @param shipId
	 *            the ship ID assigned to them by the server.
	 */
	public final void sendRegistered(int shipId) throws IOException {
		composeMessage(MSG_REGISTERED);
		writeParamInt(shipId);
		writeMessageEnd();
	}

	private void receiveRegistered() throws IOException {
		final int shipId = readParamInt();
		clientOnRegistered(shipId);
	}

	protected void clientOnShore(int count, float positions[]) {
	}

	/**
	 * The message indicating that the server wants to spawn shore terrain in
	 * the game world, <b>positions</b> is an array of locations where to spawn
	 * small shore. If <b>positions</b> is null, "x" is sent and any previously
	 * spawned shore should be cleared.
	 * 
	 * @param positions
	 *            the small shore spawn positions
	 */
	public final void sendShore(float[] positions, float offsetX, float offsetY) throws IOException {
		composeMessage(MSG_SHORE);
		if (positions != null) {
			// The count is the number of x,y pairs. Six values give 3. With an odd length the last
			// value is still written but is not counted.
			writeParamInt(positions.length >> 1);
			for (int i = 0; i < positions.length; ++i) {
				// Even indices are x and get offsetX, odd indices are y and get offsetY. Both are
				// truncated to int.
				if ((i & 1) == 0) {
					writeParamInt((int)(positions[i] + offsetX));
				}
				else {
					writeParamInt((int)(positions[i] + offsetY));
				}
			}
		}
		else {
			// "x" in place of a count tells the receiver to clear the shore.
			writeParamString("x");
		}
		writeMessageEnd();
	}
	public final void sendShore(float[] positions) throws IOException {
		sendShore(positions, 0.0f, 0.0f);
	}

	private void receiveShore() throws IOException {
		int count = 0;
		String countstr = readParamString();
		// "x" in either case means 0. A non-numeric count throws.
		if (!countstr.equalsIgnoreCase("x"))
			count = Integer.parseInt(countstr);
		// The count is clamped to the pairs actually present, so a wrong count never reads past
		// the arguments. For example, "shore:5:1:2:3:4" yields 2 pairs.
		count = Math.min(count, (_params.length - _selectedParam) >> 1);
		// A count of 0 or less is treated the same as "x": clientOnShore(0, null).
		if (count > 0) {
			count = count << 1;
			float[] coords = new float[count];
			for (int i = 0; i < count; ++i) {
				coords[i] = readParamInt();
			}
			// The first argument is the pair count. The array holds twice that many values, stored
			// as x,y,x,y.
			clientOnShore(count >> 1, coords);
		}
		else {
			clientOnShore(0, null);
		}
	}

	protected void clientOnGameover() {
	}

	
	/**
	 * The signal from the server that the game is over.
	 */
	public final void sendGameover() throws IOException {
		composeMessage(MSG_GAMEOVER);
		writeMessageEnd();
	}

	private void receiveGameover() throws IOException {
		clientOnGameover();
	}

	
	/**
	 * Reads the next message from the socket and call the receiver (one of the
	 * "receive*XXX*(); methods). This method is used by the ListenerThread, do
	 * not use it yourself when extending the class.
	 */
	public final void receiveMessage() throws IOException {
		_inputStringBuilder.setLength(0);
		int read;
		// Blocks one char at a time until ';'. End of stream before ';' is an error. '\n' and '\r'
		// are dropped anywhere, so the newline after the previous message vanishes here.
		while ((read = _reader.read()) != MESSAGE_SEPARATOR) {
			if (read < 0)
				throw new IOException("The connection was closed before the message ended.");
			char c = (char) read;
			if (c != '\n' && c != '\r')
				_inputStringBuilder.append(c);
		}
		{
			final String msg = _inputStringBuilder.toString();
			if (_debugModeEnabled)
				System.out.println("< " + msg);
			// String.split drops trailing empty strings, so an empty last argument (such as a null
			// player name) is simply missing and reads back as "".
			_params = msg.split(ARGUEMENT_SEPERATOR);
			_selectedParam = 0;
		}
		final String messageType = readParamString();

		// Commands match without regard to case. An unknown command throws, which stops the
		// listener.
		if (messageType.equalsIgnoreCase(MSG_FIRE)) {
			receiveFire();
		}
		else if (messageType.equalsIgnoreCase(MSG_SPEED)) {
			receiveSpeed();
		}
		else if (messageType.equalsIgnoreCase(MSG_SETHEADING)) {
			receiveSetHeading();
		}
		else if (messageType.equalsIgnoreCase(MSG_REGISTER)) {
			receiveRegister();
		}
		else if (messageType.equalsIgnoreCase(MSG_READY)) {
			receiveReady();
		}
		else if (messageType.equalsIgnoreCase(MSG_DISCONNECT)) {
			receiveDisconnect();
		}
		else if (messageType.equalsIgnoreCase(MSG_WIND)) {
			receiveWind();
		}
		else if (messageType.equalsIgnoreCase(MSG_FOG)) {
			receiveFog();
		}
		else if (messageType.equalsIgnoreCase(MSG_RAIN)) {
			receiveRain();
		}
		else if (messageType.equalsIgnoreCase(MSG_TIME)) {
			receiveTime();
		}
		else if (messageType.equalsIgnoreCase(MSG_SHIP)) {
			receiveShip();
		}
		else if (messageType.equalsIgnoreCase(MSG_SHIPSTATE)) {
			receiveShipState();
		}
		else if (messageType.equalsIgnoreCase(MSG_FIRING)) {
			receiveFiring();
		}
		else if (messageType.equalsIgnoreCase(MSG_START)) {
			receiveStart();
		}
		else if (messageType.equalsIgnoreCase(MSG_REGISTERED)) {
			receiveRegistered();
		}
		else if (messageType.equalsIgnoreCase(MSG_SHORE)) {
			receiveShore();
		}
		else if (messageType.equalsIgnoreCase(MSG_GAMEOVER)) {
			receiveGameover();
		}
		else {
			throw new IOException("The message that was received was invalid! Message recieved was: " + messageType);
		}
	}

	/**
	 * Create a new Protocol.
	 * 
	 * @param socket
	 *            The client/server TCP socket to setup reading, and writing
	 *            from.
	 * @throws IOException
	 *             Generally thrown if opening the client has failed. This
	 *             should not occur unless the socket is null or closed. Closing
	 *             the socket is generally a bad idea!
	 */
	public Protocol(Socket socket) throws IOException {
		// US-ASCII is used both ways. Characters outside ASCII, e.g. in player names, are written
		// as '?'.
		_writer = new OutputStreamWriter(socket.getOutputStream(), "US-ASCII");
		_reader = new InputStreamReader(socket.getInputStream(), "US-ASCII");
	}

}
