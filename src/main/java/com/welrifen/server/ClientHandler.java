/*
 * Runs the server's update loop on one lazily created background thread that owns the list of
 * connected clients. About every 33 ms it takes Server.MUTEX and advances the shared game state to
 * the current game time. In the same pass it drops connections whose socket was cleared and lets
 * each live one check for game over. The process exits when the last client is removed. The send
 * methods broadcast weather and time under the same lock and ignore per-client send failures.
 */
package com.welrifen.server;

import com.welrifen.client.GameState;

import java.io.IOException;
import java.util.ArrayList;

public class ClientHandler extends Thread {
	/**
	 * Target length of one loop pass, in milliseconds.
	 */
	private static final long UPDATE_INTERVAL = 33;
	
	private static ClientHandler _instance = null;
	
	private ArrayList<ClientConnection> _clients = new ArrayList<ClientConnection>();
	
	public ArrayList<ClientConnection> getClients() {
		return _clients;
	}
	
	
	public static ClientHandler getInstance() {
		if(_instance == null)
			_instance = new ClientHandler();
		return _instance;
	}
	
	private ClientHandler() { }
	
	
	public void addClient(ClientConnection client) {
		_clients.add(client);
	}
	
	
	public void run() {
		try {
			while(true) {
				// The start time sets the sleep to the rest of the interval, with a floor of 5 ms.
				// A pass taking 10 ms sleeps 23 ms, and one taking 40 ms sleeps 5 ms.
				long time = System.currentTimeMillis();
				double gameTime = GameState.getGameTime();
				
				// Update game state
				synchronized(Server.MUTEX) {
					Server.getGameState().update(gameTime);
					
					// i advances only when the client stays, because a removal shifts the next
					// client into slot i.
					int i = 0;
					while(i < _clients.size()) {
						ClientConnection cc = _clients.get(i);
						
						if(!cc.isConnected()) {
							_clients.remove(cc);
							System.out.println("Removed client");
							
							if(_clients.size() == 0) {
								System.exit(0);
							}
						}
						else {
							cc.checkState();
							i++;
						}
					}
				}
				
				// Do not update too fast
				Thread.sleep(Math.max((time + UPDATE_INTERVAL) - System.currentTimeMillis(), 5));
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	public void sendFogMessage(float fogEnabled) {
		synchronized(Server.MUTEX) {
			for(ClientConnection i : _clients) {
				try {
					// The float is truncated to int. Server passes only 1.0 or 0.0.
					i.sendFog((int)fogEnabled);
				}
				catch (IOException e) { }
			}
		}
	}

	public void sendWindMessage(double currentWindSpeed, double currentWindDirection) {
		synchronized(Server.MUTEX) {
			for(ClientConnection i : _clients) {
				try {
					i.sendWind((int)currentWindSpeed, (int)currentWindDirection);
				}
				catch (IOException e) { }
			}
		}
	}
	
	public void sendTime(int time) {
		synchronized(Server.MUTEX) {
			for(ClientConnection i : _clients) {
				try {
					i.sendTime(time);
				}
				catch (IOException e) { }
			}
		}
	}
	
	public void sendRainMessage(double rainEnabled) {
		synchronized(Server.MUTEX) {
			for(ClientConnection i : _clients) {
				try {
					i.sendRain((int)rainEnabled);
				}
				catch (IOException e) { }
			}
		}
	}

}
