/*
 * Serves one player's connection, with the serverOn* overrides of Protocol handling that player's
 * messages. Each handler takes Server.MUTEX and advances the affected ship in the shared GameState
 * to the current game time. It then applies the change to speed, heading or damage and sends the
 * resulting ship state to every client in ClientHandler's list. Ship lookups use -1 until Server
 * assigns an id through setShipId after the game begins. disconnect clears the socket, and
 * ClientHandler drops the connection on its next pass.
 */
package com.welrifen.server;

import com.welrifen.client.GameState;
import com.welrifen.client.Protocol;
import com.welrifen.client.Ship;

import java.io.IOException;
import java.net.Socket;

public class ClientConnection extends Protocol {
	/**
	 * Set at most once by serverOnReady. Other connections read it directly when checking whether
	 * everyone is ready.
	 */
	private boolean _isReady = false;
	private int _shipType = 0;
	private String _userName;
	/**
	 * -1 means no ship has been assigned, and disconnect then skips the ship removal.
	 */
	private int _shipId = -1;
	private Socket _socket;
	
	public int getShipType() {
		return _shipType;
	}
	
	public String getUsername() {
		return _userName;
	}
	
	/**
	 * If the registration reply cannot be sent, the connection is dropped at once.
	 */
	public void setShipId(int id) {
		_shipId = id;
		try {
			sendRegistered(_shipId);
		}
		catch(Exception e) {
			disconnect();
		}
	}
	
	/**
	 * Removes this player's ship and sends its last position, speed and direction to all clients
	 * with damage 0. It then nulls the socket, which isConnected reports and ClientHandler uses to
	 * remove this connection.
	 */
	public void disconnect() {
		// Remove ship
		if(_shipId != -1) {
			// Fetched before removal so its last state can still be sent.
			Ship currentShip = Server.getGameState().getShip(_shipId);
			Server.getGameState().removeShip(_shipId);
			for(ClientConnection j : ClientHandler.getInstance().getClients()) {
				try {
					// Notify
					super.stopListener();
					j.sendShipStateRad(_shipId, 
							Math.round(currentShip.getPositionX()), 
							Math.round(currentShip.getPositionY()), 
							(float)currentShip.getSpeed(), 
							currentShip.getDirection(),
							0F);
				}
				catch(Exception e) { }
			}
		}
		
		// Close errors are ignored. The null socket alone marks the connection as closed.
		try { _socket.close(); } catch(Exception e) { }
		_socket = null;
	}

	public boolean isConnected() {
		return _socket != null;
	}

	/**
	 * targetId is the ship that was shot, and _shipId is the shooter. Each shot lowers the
	 * target's damage value by 0.1, clamped at 0: 0.25, then 0.15, then 0.05, then 0. A value of 0
	 * is what checkState treats as game over.
	 */
	@Override protected void serverOnFire(int targetId)
	{
		// The target is first advanced to the current game time, so the broadcast position
		// reflects where it is now.
		synchronized (Server.MUTEX) {
			GameState gameState = Server.getGameState();
			Ship ship = gameState.getShip(targetId);
			// If ship is invalid, do not continue

			if(ship == null)
				return;

			// Update ship position
			ship.update(GameState.getGameTime(), gameState);

			// Damage other ship
			ship.setDamage(Math.max(ship.getDamage() - 0.1f, 0));

			// Notify others of the shot
			for (ClientConnection j : ClientHandler.getInstance().getClients())
			{
				try
				{
					// send fire message
					j.sendFiring(_shipId, targetId);

					// Send position update
					j.sendShipStateRad(
						ship.getId(), 
						(int)ship.getPositionX(),
						(int)ship.getPositionY(),
						(float)ship.getSpeed(),
						ship.getDirection(),
						ship.getDamage());
				}
				catch (Exception err)
				{
					// disconnect leaves the connection in the list, so this loop is not disturbed.
					// ClientHandler removes it later.
					j.disconnect();
				}
			}
		}
	}

	/**
	 * s scales the type's top speed. For example, a frigate with s = 0.5 moves at 50, and any
	 * unlisted type caps at 50.
	 */
	@Override protected void serverOnSpeed(float s)
	{
		synchronized (Server.MUTEX) {
			GameState gameState = Server.getGameState();
			Ship ship = gameState.getShip(_shipId);

			// If ship is invalid, do not continue
			if (ship == null)
				return;

			double time = GameState.getGameTime();

			float shipMaxSpeed;

			// Max speed depends on the ship type
			switch(ship.getShipType())
			{
				case SHIP_SLOOP:
					shipMaxSpeed = 150.0f;
					break;

				case SHIP_FRIGATE:
					shipMaxSpeed = 100.0f;
					break;

				case SHIP_MANOWAR:
					shipMaxSpeed = 75.0f;
					break;

				default:
					shipMaxSpeed = 50.0f;
					break;
			}

			// Update ship
			ship.update(time, gameState);
			// Position and heading are kept and only the speed is replaced, with the current time
			// as the new reference point.
			ship.setPosition(time, ship.getPositionX(), ship.getPositionY(), shipMaxSpeed * s, ship.getDirection());

			// Store ship position
			int shipX = Math.round(ship.getPositionX());
			// Rounded once before the loop so every client receives identical values.
			int shipY = Math.round(ship.getPositionY());
			float shipS = (float)ship.getSpeed();

			// Update other ships
			for (ClientConnection j : ClientHandler.getInstance().getClients())
			{
				try
				{
					j.sendShipStateRad(
							_shipId, 
							shipX, 
							shipY, 
							shipS, 
							ship.getDirection(),
							ship.getDamage()
							);
				}
				catch (Exception err)
				{
					j.disconnect();
				}
			}
		}
	}

	@Override
	protected void serverOnSetHeading(int direction)
	{
		synchronized (Server.MUTEX) {
			GameState gameState = Server.getGameState();
			Ship ship = gameState.getShip(_shipId);

			// If ship is invalid, do not continue
			if (ship == null)
				return;

			double time = GameState.getGameTime();

			// Update ship
			ship.update(time, gameState);
			// direction is in degrees, converted to radians and tripled. For example, 10 turns the
			// heading by 30 degrees (about 0.524 rad). The speed is unchanged.
			ship.setPosition(time, ship.getPositionX(), ship.getPositionY(), ship.getSpeed(), ship.getDirection() + (Math.toRadians(direction)*3));

			// Store ship position
			int shipX = Math.round(ship.getPositionX());
			int shipY = Math.round(ship.getPositionY());
			float shipS = (float)ship.getSpeed();

			// Update other ships
			for (ClientConnection j : ClientHandler.getInstance().getClients())
			{
				try
				{
					j.sendShipStateRad(
							_shipId, 
							shipX, 
							shipY, 
							shipS, 
							ship.getDirection(),
							ship.getDamage()
							);
				}
				catch (Exception err)
				{
					j.disconnect();
				}
			}
		}
	}
	
	@Override
	protected void serverOnRegister(int shipType, String userName) {
		synchronized (Server.MUTEX) {
			_shipType = shipType;
			_userName = userName;
		}
	}

	@Override
	protected void serverOnReady() {
		synchronized (Server.MUTEX) {
			// Repeated ready messages are ignored. The client whose message completes the set
			// starts the game, and beginGame itself ignores any second call.
			if(_isReady)
				return;
		
			_isReady = true;
			
			// Check if all clients are ready
			for(ClientConnection i : ClientHandler.getInstance().getClients()) {
				if(!i._isReady)
					return;
			}
			
			// Ready to begin game
			Server.beginGame();
		}
	}

	@Override
	protected void serverOnDisconnect() {
		synchronized (Server.MUTEX) {
			disconnect();
		}
	}
	
	/**
	 * Called on every ClientHandler tick. While this player's ship has damage exactly 0, game over
	 * is sent again on each call.
	 */
	public void checkState() {
		synchronized (Server.MUTEX) {
			// Check if game is over
			Ship ownShip = Server.getGameState().getShip(_shipId);
			if(ownShip != null && ownShip.getDamage() == 0) {
				try {
					sendGameover();
				}
				catch(IOException e) { }
			}
		}
	}
	
	/**
	 * The socket is handed to Protocol and also kept here so disconnect can close it.
	 */
	public ClientConnection(Socket socket) throws IOException {
		super(socket);
		_socket = socket;
	}
}
