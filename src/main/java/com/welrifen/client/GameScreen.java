package com.welrifen.client;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;

public class GameScreen extends JFrame{

	private static final long serialVersionUID = -3345342933003935185L;
	
	/**
	 * Indexed by KeyEvent key code. Codes of 512 and above are silently ignored.
	 */
	private boolean[] _keyStates = new boolean[512];
	
	/**
	 * If the key is outside the range of 0 - 511, inclusive, then this method
	 * returns false.
	 */
	public boolean getKeyState(int keyCode) {
		if (keyCode < 0 || keyCode >= _keyStates.length) {
			return false;
		}
		
		return _keyStates[keyCode];
	}
	
	
	/**
	 * If the key code is outside of the range of 0 - 511, inclusive, this function
	 * does nothing.
	 */
	private void setKeyState(int keyCode, boolean isDown) {
		if (keyCode < 0 || keyCode >= _keyStates.length) {
			return;
		}
		
		_keyStates[keyCode] = isDown;
	}
	
	
	/**
	 * Guarded by this frame's monitor, which the mouse listener and getClickPoint share.
	 */
	private Point _clickPoint = null;
	
	
	/**
	 * Retrieves the most recently captured mouse click.
	 * @return The most recently captured mouse click, or null if no click has occurred.
	 */
	public synchronized Point getClickPoint() {
		// Read-and-clear, so each click is returned at most once. Clicks between two polls
		// overwrite each other, and only the last one is kept.
		Point clickLocation = _clickPoint;
		_clickPoint = null;
		
		return clickLocation;
	}
	

	/**
	 * Holds the update thread's monitor while copying its back buffer, so the copy does not
	 * overlap other code that holds that monitor.
	 */
	public void paint(Graphics g){
		GameUpdateThread updateThread = Client.getInstance().getGameUpdateThread();
		synchronized(updateThread){
			g.drawImage(updateThread.getBackBuffer(), 0, 0, null);
		}
	}
	
	
	public GameScreen(int width, int height){
		
		setSize(width,height);
		setLocationRelativeTo(null);
		
		addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				setKeyState(e.getKeyCode(), false);
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
				setKeyState(e.getKeyCode(), true);
			}
		});
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent event) {
				// Locks the frame itself, the same monitor that getClickPoint synchronizes on.
				synchronized(GameScreen.this) {
					_clickPoint = event.getPoint();
				}
			}
		});
	}
	
}
