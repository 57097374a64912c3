/*
 * Runs a background loop, about 60 times a second, that advances the shared game state, turns
 * keyboard and mouse input into speed, heading and fire messages for the server, and paints the
 * scene into an off-screen image. The update, input handling and drawing all happen while holding
 * the GameState monitor, so other code that locks the same object never sees a half-updated state.
 * Each finished frame is swapped into a public buffer under this thread's own monitor, and then
 * the screen is asked to repaint, reading the frame through getBackBuffer.
 */
package com.welrifen.client;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * The thread responsible for updating the GameState and rendering the front buffer into the back buffer.
 */
public class GameUpdateThread extends Thread
{
    /** Whether or not we should stop the thread. */
    private volatile boolean _keepLooping = true;

    /** Reference to the game state. */
    private final GameState _gameState;
    
    /** Reference to the game screen. */
    private final GameScreen _gameScreen;

    /** Front back buffer. */
    private BufferedImage _backBufferLocal;

    /** Public back buffer reference. */
    private BufferedImage _backBufferPublic;

    /**
     * @return the back buffer.
     */
    public BufferedImage getBackBuffer()
    {
        // Holds the most recently completed frame and stays null until the first swap in run. The
        // swap happens under this thread's monitor, so a reader that synchronizes on this thread
        // sees a stable reference.
        return _backBufferPublic;
    }
    
    /** Interval between updates. */
    private static final long UPDATE_INTERVAL = 1000 / 60;
    
    /** Minimum time between handling user input. */
    private static final long USER_INPUT_INTERVAL = 100;

    /** Client-side speed of the current ship. */
    private float _speed = 0;

    /** Time of last user input. */
    private long _lastUserInputTime = 0;

    /** Handle user input. */
    private void handleUserInput (double gameTime)
        throws IOException
    {
        /* Get the active ship. */
        Ship ship = _gameState.getShip(_gameState.getActiveShipId());
        // With no active ship, nothing is handled at all, including firing.
        if(ship == null)
            return;

        /* Handle user input. */
        ProtocolHandler protocol = Client.getInstance().getProtocol();

        // Speed and heading keys are taken at most once per USER_INPUT_INTERVAL (100 ms) after the
        // last accepted key. The timestamp moves only when a key is held, so with no keys down
        // this check passes every frame. Firing below is not throttled by it.
        if(_lastUserInputTime + USER_INPUT_INTERVAL < System.currentTimeMillis())
        {
            float newSpeed = _speed;
            // UP wins over DOWN when both are held. UP adds 0.05 capped at 1, and DOWN subtracts
            // 0.1 floored at 0. For example, 0.3 with DOWN gives 0.2, and 0.98 with UP gives 1.
            if(_gameScreen.getKeyState(KeyEvent.VK_UP))
            {
                _lastUserInputTime = System.currentTimeMillis();
                newSpeed = Math.min(_speed + 0.05f, 1);
            }
            else if(_gameScreen.getKeyState(KeyEvent.VK_DOWN))
            {
                _lastUserInputTime = System.currentTimeMillis();
                newSpeed = Math.max(_speed - 0.1f, 0);
            }
            // _speed is only the client's own copy, and a message is sent only on change, so
            // holding UP at full speed sends nothing.
            if(newSpeed != _speed)
            {
                _speed = newSpeed;
                protocol.sendSpeed(_speed);
            }
            
            // The heading sent is a relative turn: LEFT subtracts the ship's turning speed and
            // RIGHT adds it. Holding both cancels to 0, and nothing is sent.
            int newHeading = 0;
            if(_gameScreen.getKeyState(KeyEvent.VK_LEFT))
            {
                _lastUserInputTime = System.currentTimeMillis();
                newHeading -= ship.getTurningSpeed();
            }
            if(_gameScreen.getKeyState(KeyEvent.VK_RIGHT))
            {
                _lastUserInputTime = System.currentTimeMillis();
                newHeading += ship.getTurningSpeed();
            }
            if(newHeading != 0)
            {
                protocol.sendSetHeading(newHeading);
            }
        }

        /* Firing. */
        Point clickPoint = _gameScreen.getClickPoint();
        if(clickPoint != null)
        {
            // viewX and viewY are the world coordinates of the screen's top-left corner with the
            // ship centred. For example, a ship at (500,300) on an 800x600 screen gives (100,0),
            // so a target at (520,300) appears at screen point (420,300).
            float viewX = ship.getPositionX() - _gameScreen.getWidth() / 2;
            float viewY = ship.getPositionY() - _gameScreen.getHeight() / 2;

            /* If the ship is dead, we can't really fire things. */
            if(ship.getDamage() == 0)
                return;

            // A dead ship (damage 0) returns above, which also skips the space-bar block.
            // Otherwise each other living ship whose screen position lies near the click is a
            // candidate.
            for(Ship targetShip : _gameState.getShips())
            {
                /* Firing at self is just not smart. */
                if(targetShip == ship)
                    continue;

                /* Dead ships... dead already. */
                if(targetShip.getDamage() == 0)
                    continue;

                float size;
                // Click hit radius in pixels: SHIP_SLOOP 10, SHIP_FRIGATE 30, SHIP_MANOWAR 40, and
                // 10 for any other type.
                switch(targetShip.getShipType())
                {
                    case Protocol.SHIP_SLOOP:    size = 10; break;
                    case Protocol.SHIP_FRIGATE:  size = 30; break;
                    case Protocol.SHIP_MANOWAR:  size = 40; break;
                    default:   size = 10; break;
                }

                if(clickPoint.distance(targetShip.getPositionX() - viewX,
                                       targetShip.getPositionY() - viewY) < size)
                {
                    // Front, left (direction − π/2) and right (direction + π/2) cannons are tried
                    // independently. Each fires only when its reload has elapsed and
                    // cannonRangeTest returns a non-negative result. For example, a shot at 10.0
                    // with reload 3 is ready again once gameTime reaches 13.0.
                    if(ship.getCannonFireTime(Ship.CANNON_FRONT) + ship.getReloadSpeed() <= gameTime)
                    {
                        if(_gameState.cannonRangeTest(ship.getPositionX(),
                                                      ship.getPositionY(),
                                                      ship.getDirection(),
                                                      targetShip,
                                                      GameState.CANNON_RANGE, GameState.CANNON_SPREAD) >= 0)
                        {
                            // Only the target id goes to the server, not the cannon side, so one
                            // click can send up to three fire messages for the same target.
                            protocol.sendFire(targetShip.getId());
                            ship.setCannonFireTime(Ship.CANNON_FRONT, gameTime);
                        }
                    }
                    if(ship.getCannonFireTime(Ship.CANNON_LEFT) + ship.getReloadSpeed() <= gameTime)
                    {
                        if(_gameState.cannonRangeTest(ship.getPositionX(),
                                                      ship.getPositionY(),
                                                      ship.getDirection() - Math.PI / 2,
                                                      targetShip,
                                                      GameState.CANNON_RANGE, GameState.CANNON_SPREAD) >= 0)
                        {
                            protocol.sendFire(targetShip.getId());
                            ship.setCannonFireTime(Ship.CANNON_LEFT, gameTime);
                        }
                    }
                    if(ship.getCannonFireTime(Ship.CANNON_RIGHT) + ship.getReloadSpeed() <= gameTime)
                    {
                        if(_gameState.cannonRangeTest(ship.getPositionX(),
                                                      ship.getPositionY(),
                                                      ship.getDirection() + Math.PI / 2,
                                                      targetShip,
                                                      GameState.CANNON_RANGE, GameState.CANNON_SPREAD) >= 0)
                        {
                            protocol.sendFire(targetShip.getId());
                            ship.setCannonFireTime(Ship.CANNON_RIGHT, gameTime);
                        }
                    }
                }
            }
        }
        
        // The space bar fires at every living ship in each cannon's arc, not just a clicked one.
        // It tries left, then right, then front.
        if(_gameScreen.getKeyState(KeyEvent.VK_SPACE))
        {
            /* If the ship is dead, we can't really fire things. */
            if(ship.getDamage() == 0)
                return;

            // Reload is checked once before the loop, and setting the fire time to the same
            // gameTime inside it does not stop later iterations. Every ship in the arc this frame
            // therefore gets a fire message from this cannon.
            if(ship.getCannonFireTime(Ship.CANNON_LEFT) + ship.getReloadSpeed() <= gameTime)
            {
                for(Ship targetShip : _gameState.getShips())
                {
                    /* Firing at self is just not smart. */
                    if(targetShip == ship)
                        continue;

                    /* Dead ships... dead already. */
                    if(targetShip.getDamage() == 0)
                        continue;

                    if(_gameState.cannonRangeTest(ship.getPositionX(),
                                                  ship.getPositionY(),
                                                  ship.getDirection() - Math.PI / 2,
                                                  targetShip,
                                                  GameState.CANNON_RANGE, GameState.CANNON_SPREAD) >= 0)
                    {
                        protocol.sendFire(targetShip.getId());
                        ship.setCannonFireTime(Ship.CANNON_LEFT, gameTime);
                    }
                }
            }
            
            if(ship.getCannonFireTime(Ship.CANNON_RIGHT) + ship.getReloadSpeed() <= gameTime)
            {
                for(Ship targetShip : _gameState.getShips())
                {
                    /* Firing at self is just not smart. */
                    if(targetShip == ship)
                        continue;

                    /* Dead ships... dead already. */
                    if(targetShip.getDamage() == 0)
                        continue;

                    if(_gameState.cannonRangeTest(ship.getPositionX(),
                                                  ship.getPositionY(),
                                                  ship.getDirection() + Math.PI / 2,
                                                  targetShip,
                                                  GameState.CANNON_RANGE, GameState.CANNON_SPREAD) >= 0)
                    {
                        protocol.sendFire(targetShip.getId());
                        ship.setCannonFireTime(Ship.CANNON_RIGHT, gameTime);
                    }
                }
            }
            
            if(ship.getCannonFireTime(Ship.CANNON_FRONT) + ship.getReloadSpeed() <= gameTime)
            {
                for(Ship targetShip : _gameState.getShips())
                {
                    /* Firing at self is just not smart. */
                    if(targetShip == ship)
                        continue;

                    /* Dead ships... dead already. */
                    if(targetShip.getDamage() == 0)
                        continue;

                    if(_gameState.cannonRangeTest(ship.getPositionX(),
                                                  ship.getPositionY(),
                                                  ship.getDirection(),
                                                  targetShip,
                                                  GameState.CANNON_RANGE, GameState.CANNON_SPREAD) >= 0)
                    {
                        protocol.sendFire(targetShip.getId());
                        ship.setCannonFireTime(Ship.CANNON_FRONT, gameTime);
                    }
                }
            }
        }
    }

    /**
     * Thread main - actually updates and draws game state.
     */
    @Override
    public void run()
    {
        // Any exception, including an IOException from sending a message, leaves the loop. The
        // thread then prints the error and ends.
        try
        {
            // Pacing: after each frame the thread sleeps for what remains of UPDATE_INTERVAL
            // (1000/60 = 16 ms in integer maths), but at least 5 ms. A 10 ms frame sleeps 6 ms,
            // and a 20 ms frame still sleeps 5.
            while(_keepLooping)
            {
                /* Learn the start time so we can calculate the time it took
                 * to update and paint the screen. */
                long startTime = System.currentTimeMillis();
                // gameTime is sampled once per frame, so update, reload checks and recorded fire
                // times all use the same clock value.
                double gameTime = GameState.getGameTime();

                /* Update and render the screen. */
                synchronized(_gameState)
                {
                    /* Update the state, handle user input. */
                    _gameState.update(gameTime);
                    // Input runs after update, so range tests use the freshly updated positions,
                    // and both stay inside the lock.
                    handleUserInput(gameTime);

                    /* Figure out the game screen size. */
                    int gameScreenWidth = _gameScreen.getWidth();
                    // The buffer is reallocated only when the screen outgrows it, with a 200-pixel
                    // margin so small resizes reuse it. For example, 800x600 allocates 1000x800,
                    // and a later 900x700 keeps it. It never shrinks.
                    int gameScreenHeight = _gameScreen.getHeight();

                    /* Allocate the back buffer. */
                    if((_backBufferLocal == null) || (_backBufferLocal.getWidth() < gameScreenWidth) || (_backBufferLocal.getHeight() < gameScreenHeight))
                        _backBufferLocal = GraphicsUtils.createCompatibleImage(gameScreenWidth + 200, gameScreenHeight + 200, BufferedImage.OPAQUE); 

                    /* Paint onto the back buffer. */
                    Graphics2D g = _backBufferLocal.createGraphics();
                    // A fresh Graphics is created every frame, so the hints are set each time:
                    // dithering off and nearest-neighbour scaling.
                    g.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_DISABLE);
                    GraphicsUtils.disableInterpolation(g);
                    _gameState.draw(g, gameScreenWidth, gameScreenHeight);
                    // Disposing before leaving the lock frees the Graphics before the buffer is
                    // handed to readers.
                    g.dispose();
                }

                /* Flip back buffers. */
                synchronized(this)
                {
                    // Swap: the freshly painted image becomes public, and the previous public
                    // image becomes next frame's target. On the first frame that target is null,
                    // so the next frame allocates a second buffer.
                    BufferedImage back = _backBufferPublic;
                    _backBufferPublic = _backBufferLocal;
                    _backBufferLocal = back;
                }

                /* Repaint screen. */
                _gameScreen.repaint();

                /* Sleep until the next update. */
                Thread.sleep(Math.max(startTime + UPDATE_INTERVAL - System.currentTimeMillis(), 5));
            }
        }
        catch(Exception ex)
        {
            // The error is printed and the thread is not restarted, so updates and repaints from
            // this thread stop.
            ex.printStackTrace();
        }
    }

    /**
     * Constructor.
     */
    public GameUpdateThread(GameState gameState,
                            GameScreen gameScreen)
    {
        // Only stores the references; the loop begins when start() runs run().
        _gameState = gameState;
        _gameScreen = gameScreen;
    }
}
