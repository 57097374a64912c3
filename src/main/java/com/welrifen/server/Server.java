/*
 * Starts the game server and holds the shared GameState and the MUTEX lock that every client
 * thread uses. main binds the port, starts the ClientHandler thread and, while in the lobby state,
 * accepts connections and starts a listener for each. Once every client is ready, beginGame
 * switches to the game state and closes the listening socket, which ends the accept loop. It then
 * sends start, adds three landmasses and one ship per client, and assigns ship ids. main
 * afterwards reads console commands for fog, rain, wind and time, updating the game state and
 * broadcasting each change.
 */
package com.welrifen.server;

import com.welrifen.client.GameState;
import com.welrifen.client.Protocol;
import com.welrifen.client.Ship;
import com.welrifen.helpers.MiscLand;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Scanner;

public final class Server {
	public static final Object MUTEX = new Object();
	
	private final static GameState _gameState = new GameState();
	public static GameState getGameState() {
		return _gameState;
	}
	
	/**
	 * Stores the shape in the game state and sends the raw outline and offset to every client. A
	 * client whose send fails is disconnected.
	 */
	private static void addLandmass(float[] xy, float x, float y) {
		_gameState.addLandmass(MiscLand.create(xy, x, y));
		
		for(ClientConnection i : ClientHandler.getInstance().getClients()) {
			try {
				i.sendShore(xy, x, y);
			}
			catch(Exception e) {
				i.disconnect();
			}
		}
	}
	
	/**
	 * The lobby accepts connections. The game state begins once beginGame runs.
	 */
	private static final int STATE_LOBBY = 0;
	private static final int STATE_GAME  = 1;
	private static int _state = STATE_LOBBY;
	
	private static ServerSocket server = null;

	
	public static void beginGame() {
		// A second call returns here, so the setup runs only once.
		if(_state == STATE_GAME) return;
		_state = STATE_GAME;
		
		try {
		// Closing makes the blocked accept in main throw, so its lobby loop sees the new state and
		// ends.
		server.close();
		} catch(IOException e) { }
		
		double gameTime = GameState.getGameTime();
		
		// Start game
		ArrayList<ClientConnection> cc = ClientHandler.getInstance().getClients();
		for(ClientConnection i : cc) {
			try {
				i.sendStart();
			}
			catch(Exception e) {
				i.disconnect();
			}
		}
		
		// Add landmass
		addLandmass(MiscLand.BIG_ISLAND_02,    0f,  0f);
		addLandmass(MiscLand.SMALL_ISLAND_01, 800f,  0f);
		addLandmass(MiscLand.SMALL_ISLAND_02, 1000f, 200f);
		
		// Add each client's ship
		int shipNum = 1;
		// Ids start at 1 in list order, and 0 is left for the extra ship. Each ship's type, name
		// and state go to all clients before its owner receives its id through setShipId.
		for(ClientConnection i : ClientHandler.getInstance().getClients()) {
			Ship currentShip = new Ship(i.getShipType(), shipNum++, i.getUsername());
			// Every client ship starts at (30, 30) with speed 0 and direction 0.
			currentShip.setPosition(gameTime, 30, 30, 0, 0);
			_gameState.addShip(currentShip);
			
			for(ClientConnection j : cc) {
				try {
					j.sendShip(currentShip.getId(), currentShip.getShipType(), currentShip.getUserName());
					
					j.sendShipStateRad(
							currentShip.getId(),
							(int)currentShip.getPositionX(),
							(int)currentShip.getPositionY(),
							(float)currentShip.getSpeed(),
							currentShip.getDirection(),
							currentShip.getDamage());
				}
				catch(Exception e) {
					e.printStackTrace();
					j.disconnect();
				}
			}
			
			i.setShipId(currentShip.getId());
		}
		
		// Add an extra ship with id 0 that belongs to no client
		Ship extraShip = new Ship(0, 0, "");
		// Uses time 0 instead of the current game time, placing it at (0, 70) with speed 40 and
		// direction 0. It is not announced to clients here.
		extraShip.setPosition(0, 0, 70, 40, 0);
		_gameState.addShip(extraShip);
		
	}
	
	public static void main(String[] args) {
		ClientConnection.setDebugModeEnabled(false);
		
		try {
			server = new ServerSocket(Protocol.PORT);
		}
		catch(IOException e) {
			System.out.println("Could not bind to port");
			// Exits with status -1 if the port cannot be bound.
			System.exit(-1);
		}

		ClientHandler handler = ClientHandler.getInstance();
		handler.start();
				
		// Accept clients
		while(_state == STATE_LOBBY) {
			try {
				Socket c = server.accept();
				// Held so a client is not added while the handler loop or beginGame is iterating
				// the list.
				synchronized (MUTEX) {
					ClientConnection client = new ClientConnection(c);
					handler.addClient(client);
					client.startListener();
				}
			} catch (IOException e) {
				e.printStackTrace();
				System.out.println("Failed to accept client");
			}
		}
		
		try { server.close(); } catch(IOException e) { }
		
		
		// Accept keypresses/commands
		Scanner s = new Scanner(System.in);
		while(true) {
			System.out.println("**********************************************");
			System.out.println("* Commands:");
			System.out.println("*   fog value");
			System.out.println("*   rain value");
			System.out.println("*   wind speed angle");
			System.out.println("*   time value");
			System.out.println("**********************************************");
			System.out.print("> ");
			
			// Splits on single spaces, so a doubled space adds an empty token and fails the length
			// checks. An unmatched line simply shows the menu again.
			String[] args2 = s.nextLine().split(" ");
			
			if(args2.length == 2 && args2[0].toLowerCase().equals("fog")) {
				float f;
				try {
					f = Float.parseFloat(args2[1]);
				} catch(Exception e) { System.out.println("Invalid arg 1"); continue; }
				
				// Any nonzero value turns it on. For example, "fog 0.3" enables fog and broadcasts
				// 1.
				_gameState.setFogEnabled(f != 0);
				
				handler.sendFogMessage(_gameState.getFogEnabled() ? 1.0f : 0.0f);
				
				System.out.println("Set fog to " + (_gameState.getFogEnabled() ? 1 : 0));
			}
			else if(args2.length == 3 && args2[0].toLowerCase().equals("wind")) {
				double angle, speed;
				try {
					speed = Double.parseDouble(args2[1]);
				} catch(Exception e) { System.out.println("Invalid arg 1"); continue; }
				
				
				try {
					angle = Double.parseDouble(args2[2]);
				} catch(Exception e) { System.out.println("Invalid arg 2"); continue; }
				
				_gameState.setWindSpeed(speed);
				_gameState.setWindDirection(angle);
				
				// The handler truncates both values to int, so a speed of 12.7 goes out as 12.
				handler.sendWindMessage(_gameState.getWindSpeed(), _gameState.getWindDirection());
				
				System.out.println("Set wind speed to " + _gameState.getWindSpeed() + " and direction to " + _gameState.getWindDirection());
			}
			else if(args2.length == 2 && args2[0].toLowerCase().equals("time")) {
				int f;
				try {
					f = Integer.parseInt(args2[1]);
				} catch(Exception e) { System.out.println("Invalid arg 1"); continue; }
				
				_gameState.setTimeOfDay(f);
				
				// The value is broadcast exactly as typed, without range checks.
				handler.sendTime(f);
				
				System.out.println("Set time to " + f);
			}
			else if(args2.length == 2 && args2[0].toLowerCase().equals("rain")) {
				float f;
				try {
					f = Float.parseFloat(args2[1]);
				} catch(Exception e) { System.out.println("Invalid arg 1"); continue; }
				
				// As with fog, any nonzero value turns rain on and only 1.0 or 0.0 is broadcast.
				_gameState.setRainEnabled(f != 0);
				
				handler.sendRainMessage(_gameState.getRainEnabled() ? 1.0 : 0.0);
				
				System.out.println("Set rain to " + (_gameState.getRainEnabled() ? 1 : 0));
			}
		}
	}
}
