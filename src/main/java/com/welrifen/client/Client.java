/*
 * A lazily created singleton that runs the client's lifecycle. connectToServer opens a socket on
 * Protocol.PORT, builds a fresh GameState with a ProtocolHandler over it, shows the lobby and
 * starts listening. setReady registers a ship and name through that handler, then sends ready.
 * startGame swaps the lobby for the game window and starts an update thread on the same GameState.
 * endGame disconnects and exits the process.
 */
package com.welrifen.client;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.Socket;

public class Client {
	private GameScreen _gameScreen;
	private GameUpdateThread _gameUpdateThread;

	
	/**
	 * Stays null until startGame runs, and GameScreen.paint locks on the returned thread.
	 */
	public GameUpdateThread getGameUpdateThread() {
		return _gameUpdateThread;
	}
	
	private Client() { }	// Private dummy constructor for singleton class
	

	private Socket _socket = null;
	private ProtocolHandler _protocol = null;
	private GameState _gameState;

	
	public ProtocolHandler getProtocol() {
		return _protocol;
	}

	
	private static Client _instance;
	public static final Client getInstance() {
		if (_instance == null) {
			_instance = new Client();
		}
		
		return _instance;
	}

	
	public static void main(String[] args) {
		ProtocolHandler.setDebugModeEnabled(true);
		LoginScreen.showLogin();
	}
	
	
	/**
	 * Returns an empty string on success, otherwise the exception's message.
	 */
	public String connectToServer(String address){
		try {
			_socket = new Socket(address, Protocol.PORT);
			
			_gameState = new GameState();
			_protocol = new ProtocolHandler(_socket, _gameState);
			
			LobbyScreen.show();
			_protocol.startListener();
			return "";
		} catch (Exception e) {
			return e.getMessage();
		}
		
	}

	public String setReady(int shipId, String name){
		try {
			ProtocolHandler protocol = getInstance().getProtocol();

			protocol.sendRegister(shipId, name);
			protocol.sendReady();
			
			return "";
		} catch (Exception e) {
			return e.getMessage();
		}
	}
	
	
	public void endGame(){
		try {
			ProtocolHandler protocol = getInstance().getProtocol();
			protocol.stopListener();
			protocol.sendDisconnect();
			_socket.close();
		} catch (IOException e) {
			System.out.println("Error disconnecting from server");
			e.printStackTrace();
		}
		// Runs even when closing fails, so the process always ends here.
		System.exit(0);		
	}
	
	
	public void  startGame(){
		LobbyScreen.hide();
		
		_gameScreen = new GameScreen(700,600);
		_gameScreen.setResizable(false);
		_gameScreen.addWindowListener(
				new WindowAdapter() {
					public void windowClosing(WindowEvent e){
						// Closing the game window disconnects and ends the process.
						Client.getInstance().endGame();
					}
				});
		
		// Relies on the GameState that connectToServer created.
		_gameUpdateThread = new GameUpdateThread(_gameState, _gameScreen);
		
		_gameScreen.setVisible(true);
		_gameUpdateThread.start();
	}
}
