/*
 * Turns callbacks from Protocol into changes to a shared GameState. Each weather, ship, firing,
 * registration and shore callback locks the GameState instance while it changes it, so any reader
 * that locks the same object sees each update whole. Errors and game over are passed to the Client
 * singleton, and errors first show a dialog on the Swing event thread. The GameState is supplied
 * once through the constructor and shared with the rest of the client.
 */
package com.welrifen.client;

import java.io.IOException;
import java.net.Socket;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public final class ProtocolHandler extends Protocol {
    private final GameState _gameState;

    /**
     * Lets an anonymous Runnable carry a value captured when it is created; here it hands the
     * exception over to the event thread.
     */
    private abstract static class ParameterizedRunnable<T> implements Runnable {
        protected final T _param;

        public ParameterizedRunnable(final T param) {
            _param = param;
        }
    }

    @Override
    protected void onException(final Exception ex) {
        super.onException(ex);
        // The dialog and endGame run later on the Swing event thread, since Swing components
        // belong to that thread, so the calling thread returns straight after the superclass
        // handling.
        SwingUtilities.invokeLater(new ParameterizedRunnable<Exception>(ex) {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(null, _param.getMessage());
                Client.getInstance().endGame();
            }
        });
    }

    @Override
    protected void clientOnWind(final int speed, final int degrees,
            final double direction) {
        synchronized (_gameState) {
            _gameState.setWindDirection(direction);
            _gameState.setWindSpeed(speed);
        }
    }

    @Override
    protected void clientOnFog(int level) {
        synchronized (_gameState) {
            // Any nonzero level switches fog on and the level itself is not kept, so level 3 and
            // level 1 both give true.
            _gameState.setFogEnabled(level != 0);
        }
    }

    @Override
    protected void clientOnRain(int level) {
        synchronized (_gameState) {
            _gameState.setRainEnabled(level != 0);
        }
    }

    @Override
    protected void clientOnTime(int timeOfDay) {
        synchronized (_gameState) {
            _gameState.setTimeOfDay(timeOfDay);
        }
    }

    @Override
    protected void clientOnShip(final int shipId, final int shipType,
            final String userName) {
        synchronized (_gameState) {
            // The Ship constructor starts the ship's damage at the maximum for its type.
            final Ship ship = new Ship(shipType, shipId, userName);
            _gameState.addShip(ship);
        }
    }

    @Override
    protected void clientOnShipState(final int shipId, final int x,
            final int y, final float speed, final float degrees,
            final double direction, float damage) {
        synchronized (_gameState) {
            // Unknown ids create no ship, so a state message that arrives before its ship message
            // is dropped.
            final Ship ship = _gameState.getShip(shipId);
            if (ship != null) { // should always be true but to avoid
                                // exceptions due to bad network connection or bad
                                // programing check this anyways
                ship.setPosition(GameState.getGameTime(), x, y, speed,
                        direction);
                // Damage is stored after setPosition, so the zero check in setPosition sees the
                // previous value: a ship at zero damage stays put for this message even if this
                // message raises its damage.
                ship.setDamage(damage);
            }
        }
    }

    @Override
    protected void clientOnFiring(int shipId, int targetId) {
        synchronized (_gameState) {
            _gameState.addCannonShotTrail(shipId, targetId);
        }
    }

    @Override
    protected void clientOnStart() {
        synchronized (_gameState) {
            // startGame runs while this thread holds the GameState lock, so other code locking
            // GameState waits until it returns.
            Client.getInstance().startGame();
        }
    }

    @Override
    protected void clientOnRegistered(int shipId) {
        synchronized (_gameState) {
            _gameState.setActiveShipId(shipId);
        }
    }

    @Override
    protected void clientOnShore(int numVertices, float[] vertices) {
        if (vertices == null) {
            return;
        }
        // Vertices are interleaved x,y pairs, so the point count is the array length halved; for
        // example 8 floats give 4 points. The Landmass is built before locking to keep the lock
        // short.
        final Landmass landmass = new Landmass(vertices, 0.0f, 0.0f, vertices.length >> 1);
        synchronized (_gameState) {
          _gameState.addLandmass(landmass);
        }
    }
    
    @Override
    protected void clientOnGameover()
    {
      // Unlike the other callbacks, this one takes no GameState lock.
      Client.getInstance().endGame();
    }

    public ProtocolHandler(Socket socket, GameState gameState)
            throws IOException {
        // If super(socket) throws IOException, no handler is created.
        super(socket);
        _gameState = gameState;
    }
}
