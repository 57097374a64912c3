package com.welrifen.client;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * GameState stores the amalgamation of all data relating to the current
 * game. This allows the client to communicate with the game screen, deferring
 * all updating and rendering of the game until the message from the server
 * arrives. Furthermore, this allows for a person to login and view the lobby
 * screen without actually initializing the game.
 */
public final class GameState {
	/**
	 * Range is measured along the cannon's direction. Spread is the allowed distance to either
	 * side of that line, both in map units.
	 */
	public static final float CANNON_RANGE = 350.0f;
	public static final float CANNON_SPREAD = 25.0f;
	
	private static final float MAP_WIDTH = 5000.0f, MAP_HEIGHT = 4000.0f;
	
	private static final int MINIMAP_WIDTH = 150,
							 MINIMAP_HEIGHT = 120;
	private static final int MINIMAP_Y_PADDING = 40,
							 MINIMAP_X_PADDING = 15;

	

	
	private final static Color DAMAGE_BAR_FOREGROUND_COLOR = new Color(1.0f, 0, 0),
							DAMAGE_BAR_BACKGROUND_COLOR = new Color(0.4f, 0.4f, 0.4f);
	

	/**
	 * System.currentTimeMillis() value representing the moment this class was loaded,
	 * which in practice reflects (almost exactly) the moment the game was loaded. This
	 * is used by various rendered elements to build transition timings around a
	 * semi-monotonic time that isn't already handled by a member variable.
	 */
	private static final long _gameTimeEpoch = System.currentTimeMillis();
	
	
	/**
	 * Retrieves the current time within the game for use in timing-sensitive operations
	 * (such as transitions or particle-based effects). This time value is very nearly a
	 * a strictly monotonic clock, since it is based upon elapsed system time. However,
	 * since it is not ensured monotonic, there is a small chance that it will occasionally
	 * report a "time" in the past or "jump ahead" when the system time is altered during
	 * execution. This should not affect any part of the game unless special effort is
	 * taken to construct a scenario in which the error is amplified. (TLDR: so long as
	 * every elapsed time computation uses this source the elapsed time value should not
	 * be in error.)
	 * @return The current time within the game.
	 */
	public static double getGameTime() {
		// Seconds since this class was loaded. Example: 1500 ms elapsed gives 1.5.
		return (System.currentTimeMillis() - _gameTimeEpoch) / 1000.0;
	}


	private final ColorPalette _palette = new ColorPalette();
	public ColorPalette getPalette() { return _palette; }
	
	
	/** Changes the time of day's palette.
	 *  0 - Dawn
	 *  1 - Twilight
	 *  2 - Midday
	 *  Any other value is ignored.
	 *  
	 *  This selects the template and begins the palette's transition considering the current
	 *  game time. The transition begins immediately at the template actually being used by the
	 *  game state, so the transition may not appear smooth if this is called multiple times
	 *  without waiting for the transition to complete.
	 *  
	 * @param type The time of day code as defined by Protocol.
	 */
	public void setTimeOfDay(int type) {
		switch (type) {
			case Protocol.TIME_DAWN:
				_palette.selectTemplate(ColorPalette.TEMPLATE_DAWN, getGameTime());
				break;
				
			case Protocol.TIME_TWILIGHT:
				_palette.selectTemplate(ColorPalette.TEMPLATE_TWILIGHT, getGameTime());
				break;
			
			case Protocol.TIME_MIDDAY:
				_palette.selectTemplate(ColorPalette.TEMPLATE_MIDDAY, getGameTime());
				break;
			
			default:
				break;
		}
	}
	
	
	/**
	 * Ordered from faint to opaque. drawCannonShotTrails maps younger trails to higher indices.
	 */
	private static final Color[] CANNON_SHOT_TRAIL_COLORS = new Color[] {
		new Color(1, 0, 0, 0.1f),
		new Color(1, 0, 0, 0.3f),
		new Color(1, 0, 0, 0.5f),
		new Color(1, 0, 0, 0.8f),
		new Color(1, 0, 0, 1.0f),
	};
	
	
	private static final class CannonShotTrail {
		int x1, y1, x2, y2;
		double time;
	}
	
	
	private LinkedList<CannonShotTrail> _cannonShotTrails = new LinkedList<CannonShotTrail>();
	
	/**
	 * Creates a cannon-shot trail from *shipId* to *targetId*, adding them to the set
	 * of currently rendering trails. In the event that either shipId or targetId correspond to
	 * ships that do not exist, a trail is not created.
	 * @param shipId
	 * @param targetId
	 */
	public void addCannonShotTrail(int shipId, int targetId) {
		Ship shooter = _ships.get(shipId);
		if (shooter == null) return;
		
		Ship target = _ships.get(targetId);
		if (target == null) return;

		CannonShotTrail trail = new CannonShotTrail();
		trail.time = getGameTime();
		// The endpoints are captured when the shot is fired, so the trail does not follow ships
		// that move afterwards.
		trail.x1 = (int)shooter.getPositionX();
		trail.y1 = (int)shooter.getPositionY();
		trail.x2 = (int)target.getPositionX();
		trail.y2 = (int)target.getPositionY();
		
		_cannonShotTrails.add(trail);
	}
	
	
	/**
	 * Draws and removes out-of-life cannon shot trails.
	 * @param g
	 * @param offsetX
	 * @param offsetY
	 */
	public void drawCannonShotTrails(Graphics2D g, float offsetX, float offsetY) {
		AffineTransform originalTransform = g.getTransform();
		
		g.translate(-offsetX, -offsetY);
		
		// Trails live 0.5 s. The index is (0.5 - age) * 10: age 0.1 gives 4 (opaque), age 0.45
		// gives 0 (alpha 0.1), and age 0 gives 5, which is clamped to 4.
		double cutOffTime = getGameTime() - 0.5;
		for (Iterator<CannonShotTrail> iterator = _cannonShotTrails.iterator(); iterator.hasNext(); ) {
			CannonShotTrail trail = iterator.next();
			
			if (trail.time > cutOffTime) {
				int colorIndex = (int)((trail.time - cutOffTime) * 10);
				if (colorIndex < 0) colorIndex = 0;
				if (colorIndex >= 5) colorIndex = 4;
				
				g.setColor(CANNON_SHOT_TRAIL_COLORS[colorIndex]);
				g.drawLine(trail.x1, trail.y1, trail.x2, trail.y2);
			} else {
				// Removing through the iterator avoids ConcurrentModificationException. Expired
				// trails are dropped only when trails are drawn.
				iterator.remove();
			}
		}
		
		// Undoes the camera translate so later drawing in draw() is not shifted.
		g.setTransform(originalTransform);
	}
	
	
	/** Stores the generated minimap for better performance. */
	private BufferedImage _minimapCache = GraphicsUtils.createCompatibleImage(MINIMAP_WIDTH, MINIMAP_HEIGHT, Transparency.OPAQUE);
	
	/** Indicates when the minimap cache needs to be regenerated. */
	private boolean _minimapCacheIsDirty = true;
	
	
	private Hashtable<Integer, Ship> _ships = new Hashtable<Integer, Ship>();
	private LinkedList<Landmass> _land = new LinkedList<Landmass>();
	
	
	public Collection<Ship> getShips() {
		return _ships.values();
	}
	
	
	/**
	 * Identifies which of the ships the player is actively controlling locally.
	 */
	private int _activeShipId = 0;
	public int getActiveShipId() { return _activeShipId; }
	/**
	 * Clears the flag on the old ship before switching. If the new ship is added later, addShip
	 * sets its flag then.
	 */
	public void setActiveShipId(int value) {
		// Clear the "is active" flag in the previously controlled ship, if it exists
		Ship activeShip = _ships.get(_activeShipId);
		if (activeShip != null) activeShip.setIsActiveShip(false);
		
		_activeShipId = value;
		
		// Set the "is active" flag in the newly controlled ship, if it exists
		activeShip = _ships.get(_activeShipId);
		if (activeShip != null) activeShip.setIsActiveShip(true);
	}
	
	
	/** The time at which the value of _fogEnabled last changed, or 0 if no change has occurred. */
	private double _fogStateChangeTime = 0.0;
	
	/** Indicates whether or not fog effects are currently enabled. */
	private boolean _fogEnabled = false;
	
	public boolean getFogEnabled() { return _fogEnabled; }
	public void setFogEnabled(boolean value) {
		// The change time is only updated on a real change, so repeated calls do not restart the
		// fog fade.
		if (_fogEnabled == value) return;
		_fogStateChangeTime = getGameTime();
		_fogEnabled = value;
	}
	
	private boolean _rainEnabled = false;
	
	public boolean getRainEnabled() { return _rainEnabled; }
	public void setRainEnabled(boolean value) { _rainEnabled = value; }
	
	private double _windDirection = 0.0;
	public double getWindDirection() { return _windDirection; }
	public void setWindDirection(double value) { _windDirection = value; }
		
	private double _windSpeed = 0.0;
	public double getWindSpeed() { return _windSpeed; }
	public void setWindSpeed(double value) { _windSpeed = value; }
	
	
	/**
	 * Tests whether or not a line intersects any of the land *killzones*. This is
	 * used by ships when checking whether or not a proposed new position is valid.
	 * If the proposed position is not valid, the ship's position should not be
	 * updated, thereby preventing ships and land from colliding.
	 * 
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 * @return True if any land killzones are intersected.
	 */
	public boolean collisionTest(float x1, float y1, float x2, float y2) {
		for (Landmass landmass : _land) {
			if (landmass.intersects(x1, y1, x2, y2)) return true;
		}
		
		// Only the first endpoint is checked against the map rectangle. Landmasses are tested
		// against the whole segment.
		if (x1 <= 0 || x1 >= MAP_WIDTH ||
			y1 <= 0 || y1 > MAP_HEIGHT) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Adds a ship to the game world.
	 * @param ship
	 */
	public void addShip(Ship ship) {
		// Replaces any ship with the same id. The active flag is recomputed so that a ship
		// arriving after setActiveShipId is marked.
		removeShip(ship.getId());
		_ships.put(ship.getId(), ship);
		
		ship.setIsActiveShip(_activeShipId == ship.getId());
	}
	
	/**
	 * Removes a ship from the game world.
	 * @param id
	 */
	public void removeShip(int id) { _ships.remove(id); }	
	
	
	public void addLandmass(Landmass landmass) {
		_land.add(landmass);
		// Forces draw() to regenerate the cached minimap, since the land has changed.
		_minimapCacheIsDirty = true;
	}
	
	public Ship getShip(int shipId) {
		return _ships.get(shipId);
	}
	
	/**
	 * Draws every landmass offset by the given view position.
	 */
	public void drawLand(Graphics2D g, float x, float y, boolean minimap) {
		for (Iterator<Landmass> iterator = _land.iterator(); iterator.hasNext(); /**/ ) {
			iterator.next().draw(g, -x, -y, minimap, _palette);
		}
	}
	
	public void drawShips(Graphics2D g, float x, float y, int layer) {
		for (Iterator<Ship> iterator = _ships.values().iterator(); iterator.hasNext(); /**/ ) {
			iterator.next().draw(g, -x, -y, _palette, layer);
		}
	}
	
	/**
	 * Draw order sets what overlaps: water, land, ship layer 0, trails, fog, rain, ship layer 1,
	 * then the minimap and the indicators.
	 */
	public void draw(Graphics2D g, float width, float height) {
		float x=0, y=0;
		
		double gameTime = getGameTime();
		
		_palette.update(gameTime);
		
		g.setColor(_palette.getColor(ColorPalette.COLOR_WATER));
		g.fillRect(0, 0, (int)width, (int)height);
		
		Ship activeShip = _ships.get(_activeShipId);
		
		if(activeShip != null){
			// Centers the view on the active ship. With no active ship, the view stays at the map
			// origin.
			x = activeShip.getPositionX() - width / 2;
			y = activeShip.getPositionY() - height / 2;
		}
		drawLand(g, x, y, false);
		
		drawShips(g, x, y, 0);
		
		drawCannonShotTrails(g, x, y);
		
		
		// Update the minimap when necessary
		if (_minimapCacheIsDirty) {
			Graphics2D minimapGraphics = _minimapCache.createGraphics();
			
			minimapGraphics.setColor(Color.gray);
			minimapGraphics.fillRect(0, 0, MINIMAP_WIDTH, MINIMAP_HEIGHT);
			
			// 0.03 maps the 5000x4000 map onto exactly the 150x120 minimap image.
			minimapGraphics.scale(0.03, 0.03);
			
			drawLand(minimapGraphics, 0, 0, true);
			
			minimapGraphics.dispose();
			
			_minimapCacheIsDirty = false;
		}
		
		GraphicsUtils.drawFog(g, width, height, _palette, _fogEnabled, _fogStateChangeTime, gameTime);
		
		if (_rainEnabled) {
			GraphicsUtils.drawRain(g, width, height, x, y, _windDirection, _windSpeed, _palette);
		}
		
		// Draw the minimap
		drawShips(g,x,y,1);
		// This 50% composite is never reset, so everything drawn after it in this call is also
		// half transparent.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		g.drawImage(_minimapCache, (int)width - MINIMAP_WIDTH - MINIMAP_X_PADDING, MINIMAP_Y_PADDING, null);
		drawShipsForMinimap(g,(int)width,(int)height);
		
		// Draw the wind indicator
		GraphicsUtils.drawWindArrow(g, width - 100, height - 100, 80, 80, _windDirection);
		
		if (activeShip != null) {
			// Draw the damage bar.
			GraphicsUtils.drawBar(g, 50, 50, 100, 20, DAMAGE_BAR_FOREGROUND_COLOR, DAMAGE_BAR_BACKGROUND_COLOR, activeShip.getDamage() / Protocol.getMaxShipDamage(activeShip.getShipType()));
			
			// Draw the port cannon indicator
			float loadTime = (float)((gameTime - activeShip.getCannonFireTime(Ship.CANNON_LEFT)) / activeShip.getReloadSpeed());
			if (loadTime < 0) loadTime = 0;
			if (loadTime > 1) loadTime = 1;
			
			// Angles are relative to the ship's heading: -PI/2 is port, 0 is forward and PI/2 is
			// starboard.
			drawCannonRange(g, activeShip, -Math.PI/2, CANNON_RANGE, CANNON_SPREAD, x, y,activeShip.getCannonFireTime(Ship.CANNON_LEFT) + activeShip.getReloadSpeed() <= gameTime);
			drawShips(g, x, y,1);
			GraphicsUtils.drawBar(g, 160, 50, 30, 6, DAMAGE_BAR_FOREGROUND_COLOR, DAMAGE_BAR_BACKGROUND_COLOR, loadTime);
			
			// Draw the forward cannon indicator
			loadTime = (float)((gameTime - activeShip.getCannonFireTime(Ship.CANNON_FRONT)) / activeShip.getReloadSpeed());
			if (loadTime < 0) loadTime = 0;
			if (loadTime > 1) loadTime = 1;
			
			drawCannonRange(g, activeShip, 0, CANNON_RANGE, CANNON_SPREAD, x, y,activeShip.getCannonFireTime(Ship.CANNON_FRONT) + activeShip.getReloadSpeed() <= gameTime);
			GraphicsUtils.drawBar(g, 160, 57, 30, 6, DAMAGE_BAR_FOREGROUND_COLOR, DAMAGE_BAR_BACKGROUND_COLOR, loadTime);
			// Draw the starboard cannon indicator
			loadTime = (float)((gameTime - activeShip.getCannonFireTime(Ship.CANNON_RIGHT)) / activeShip.getReloadSpeed());
			if (loadTime < 0) loadTime = 0;
			if (loadTime > 1) loadTime = 1;
			
			drawCannonRange(g, activeShip, Math.PI/2, CANNON_RANGE, CANNON_SPREAD, x, y,activeShip.getCannonFireTime(Ship.CANNON_RIGHT) + activeShip.getReloadSpeed() <= gameTime);
			GraphicsUtils.drawBar(g, 160, 64, 30, 6, DAMAGE_BAR_FOREGROUND_COLOR, DAMAGE_BAR_BACKGROUND_COLOR, loadTime);
		}
		
	}
	
	
	/**
	 * Rotates the offset to the target into the cannon's frame. xError runs along the barrel and
	 * yError across it. Example: direction 0 and target at (100, 20) gives xError 100 and yError
	 * 20, which is inside 350/25, so about 102 is returned.
	 */
	public float cannonRangeTest(float ox, float oy, double direction, float tx, float ty, float range, float spread) {
		double dx = tx - ox;
		double dy = ty - oy;
		double hypError = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
		double thetaError = Math.atan2(dy, dx) - direction;
		
		float xError = (float)(Math.cos(thetaError) * hypError);
		
		// Targets behind the cannon, or beyond range, miss.
		if (xError < 0 || xError > range) return -1;
		
		float yError = (float)(Math.sin(thetaError) * hypError);
		
		if (yError < -spread || yError > spread) return -1;
		return (float)hypError;
	}
	
	
	/**
	 * Determines whether or not the target ship is within cannon range in the specified direction.
	 * If the target is within cannon range, then its distance is returned. (This allows the drawCannonRange
	 * function to only need a single evaluation to determine whether or not to fire a shot at a ship.)
	 * @param ox
	 * @param oy
	 * @param direction
	 * @param target
	 * @param range
	 * @param spread
	 * @return The distance to the target, or a negative value if it is out of range.
	 */
	public float cannonRangeTest(float ox, float oy, double direction, Ship target, float range, float spread) {
		// Besides the center, points shipFrontLength ahead of and behind the target along its
		// heading are tested, so a long ship can be hit at either end.
		float shipFrontLength;
		switch(target.getShipType()){
		case Protocol.SHIP_SLOOP:
			shipFrontLength = 10;
			break;
		case Protocol.SHIP_FRIGATE:
			shipFrontLength = 30;
			break;
		case Protocol.SHIP_MANOWAR:
			shipFrontLength = 40;
			break;
		default:
			shipFrontLength = 10;
		}
		float hitRange = cannonRangeTest(ox, oy, direction, target.getPositionX(), target.getPositionY(), range, spread);
		float hitFront = cannonRangeTest(ox, oy, direction, target.getPositionX() + shipFrontLength * (float)Math.cos(target.getDirection()), target.getPositionY() + shipFrontLength * (float)Math.sin(target.getDirection()), range, spread);
		float hitBack = cannonRangeTest(ox, oy, direction, target.getPositionX() - shipFrontLength * (float)Math.cos(target.getDirection()), target.getPositionY() - shipFrontLength * (float)Math.sin(target.getDirection()), range, spread);
		
		float distance = hitRange;
		// Keeps the smallest non-negative of the three distances. The result is negative only when
		// all three points are out of range.
		if ((distance < 0) || (distance > hitFront && hitFront >= 0)) distance = hitFront;
		if ((distance < 0) || (distance > hitBack && hitBack >= 0)) distance = hitBack;
		
		return distance;
	}
	
	/**
	 * Draws the cannon range box when another ship is within range in the given direction.
	 * @param g
	 * @param from
	 * @param direction
	 * @param range
	 * @param spread
	 * @param offsetX
	 * @param offsetY
	 * @param ready Indicates whether or not the cannon is ready to fire.
	 */
	public void drawCannonRange(Graphics2D g, Ship from, double direction, float range, float spread, float offsetX, float offsetY, boolean ready) {
		float ox = from.getPositionX();
		float oy = from.getPositionY();
		double cannonDirection = from.getDirection() + direction;
		
		for (Ship enemy : _ships.values()) {
			if (enemy == from) continue;
			
			// Only the first ship in range draws the box. The return below stops the search.
			if (cannonRangeTest(ox, oy, cannonDirection, enemy, range, spread) >= 0) {
				if(enemy.getDamage() != 0){
					
					AffineTransform originalTransform = g.getTransform();
	
					g.translate(Math.round(ox - offsetX), Math.round(oy - offsetY));
					g.rotate(cannonDirection);
	
					g.setColor(ready ? Color.green : Color.red);
					// The box runs from the ship out to range and is 2 * spread tall, centered on
					// the cannon line. Example: 350 x 50.
					g.drawRect(0, (int)-spread, (int)range, ((int)spread) << 1);
	
					g.setTransform(originalTransform);
					return;
				} // ships whose damage value is zero are not targeted
			}
		}
	}
	
	
	public void update(double currentTime) {
		for (Ship ship : _ships.values()) {
			// Passes this GameState so ships can run collisionTest against the land.
			ship.update(currentTime,this);
		}
	}
	
	private void drawShipsForMinimap(Graphics2D g,int width, int height){
		// Save color
		Color originalColor = g.getColor();
		
		// Must match the 0.03 scale of the cached minimap so the dots line up. Example: a ship at
		// (2500, 2000) lands 75, 60 pixels into the minimap.
		float dimensionScale = 0.03f;
		
		g.setColor(Color.RED);
		Enumeration<Ship> e = _ships.elements();
		for(int i = 0; i < _ships.size(); i++){
			Ship ship = e.nextElement();
			g.fillRect((int)(ship.getPositionX()*dimensionScale + (width - MINIMAP_WIDTH - MINIMAP_X_PADDING)),(int)(ship.getPositionY()*dimensionScale + MINIMAP_Y_PADDING), 3, 3);
		}
		
		g.setColor(originalColor);
	}
	
	
}
