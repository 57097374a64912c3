/*
 * Client-side model and renderer for one ship. Server state messages reach setPosition, which
 * stores a start point, a time, a speed and a heading. update then extrapolates the position along
 * the heading and holds the ship at its last free point when GameState reports a collision. draw
 * works in two passes chosen by mode: mode 0 draws the hull rotated to the heading, and any other
 * mode draws a damage bar and user name above ships other than the active one. Reload, turning
 * speed and hull shape all follow the ship type constant from Protocol.
 */
package com.welrifen.client;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

public class Ship {
    private static final Stroke SHIP_STROKE     = new BasicStroke(6.0f);

    /**
     * Hull for unknown ship types; it is filled in orange with no border band.
     */
    private static final GeneralPath ASTEROIDS_SHIP_PATH = new GeneralPath(Path2D.WIND_NON_ZERO, 5);
    static {
        ASTEROIDS_SHIP_PATH.moveTo(0.0f, -16.0f);
        ASTEROIDS_SHIP_PATH.lineTo(16.0f, 16.0f);
        ASTEROIDS_SHIP_PATH.lineTo(5.0f, 8.0f);
        ASTEROIDS_SHIP_PATH.lineTo(-5.0f, 8.0f);
        ASTEROIDS_SHIP_PATH.lineTo(-16.0f, 16.0f);
        ASTEROIDS_SHIP_PATH.closePath();
    }


    private static final GeneralPath MANOFWAR_SHIP_PATH = new GeneralPath(
            Path2D.WIND_NON_ZERO, 9);
    static {
        MANOFWAR_SHIP_PATH.moveTo(0.0f, -40.0f);
        MANOFWAR_SHIP_PATH.lineTo(10.0f, -15.0f);
        MANOFWAR_SHIP_PATH.lineTo(10.0f, 30.0f);
        MANOFWAR_SHIP_PATH.lineTo(8.0f, 35.0f);
        MANOFWAR_SHIP_PATH.lineTo(5.0f, 40.0f);
        MANOFWAR_SHIP_PATH.lineTo(-5.0f, 40.0f);
        MANOFWAR_SHIP_PATH.lineTo(-8.0f, 35.0f);
        MANOFWAR_SHIP_PATH.lineTo(-10.0f, 30.0f);
        MANOFWAR_SHIP_PATH.lineTo(-10.0f, -15.0f);
        MANOFWAR_SHIP_PATH.closePath();
    }
    /**
     * Stroking the hull with the 6-unit pen gives a band 3 units either side of the outline, and
     * intersecting it with the hull keeps only the inner 3 units, so the border lies inside the
     * fill and never widens the silhouette.
     */
    private static final Area MANOFWAR_SHIP_BORDER = new Area(
            SHIP_STROKE.createStrokedShape(MANOFWAR_SHIP_PATH));
    static {
        MANOFWAR_SHIP_BORDER.intersect(new Area(MANOFWAR_SHIP_PATH));
    }

    private static final GeneralPath FRIGATE_SHIP_PATH = new GeneralPath(
            Path2D.WIND_NON_ZERO, 9);
    static {
        FRIGATE_SHIP_PATH.moveTo(0.0f, -30.0f);
        FRIGATE_SHIP_PATH.lineTo(8.0f, -15.0f);
        FRIGATE_SHIP_PATH.lineTo(10.0f, -10.0f);
        FRIGATE_SHIP_PATH.lineTo(10.0f, 25.0f);
        FRIGATE_SHIP_PATH.lineTo(7.0f, 30.0f);
        FRIGATE_SHIP_PATH.lineTo(-7.0f, 30.0f);
        FRIGATE_SHIP_PATH.lineTo(-10.0f, 25.0f);
        FRIGATE_SHIP_PATH.lineTo(-10.0f, -10.0f);
        FRIGATE_SHIP_PATH.lineTo(-8.0f, -15.0f);
        FRIGATE_SHIP_PATH.closePath();
    }
    private static final Area FRIGATE_SHIP_BORDER = new Area(
            SHIP_STROKE.createStrokedShape(FRIGATE_SHIP_PATH));
    static {
        FRIGATE_SHIP_BORDER.intersect(new Area(FRIGATE_SHIP_PATH));
    }

    private static final GeneralPath SLOOP_SHIP_PATH = new GeneralPath(
            Path2D.WIND_NON_ZERO, 3);
    static {
        SLOOP_SHIP_PATH.moveTo(0.0f, -10.0f);
        SLOOP_SHIP_PATH.lineTo(6.0f, -3.0f);
        SLOOP_SHIP_PATH.lineTo(6.0f, 10.0f);
        SLOOP_SHIP_PATH.lineTo(-6.0f, 10.0f);
        SLOOP_SHIP_PATH.lineTo(-6.0f, -3.0f);
        SLOOP_SHIP_PATH.closePath();
    }
    private static final Area SLOOP_SHIP_BORDER = new Area(
            SHIP_STROKE.createStrokedShape(SLOOP_SHIP_PATH));
    static {
        SLOOP_SHIP_BORDER.intersect(new Area(SLOOP_SHIP_PATH));
    }


    /**
     * Both bar colours have alpha 0.5, so the water and ships underneath show through.
     */
    private static final Color DAMAGE_BAR_FOREGROUND_COLOR = new Color(1.0f,
            0.0f, 0.0f, 0.5f);
    private static final Color DAMAGE_BAR_BACKGROUND_COLOR = new Color(0.4f,
            0.4f, 0.4f, 0.5f);

    private int _id;

    /**
     * These three values index _cannonFireTime; any other value is ignored by getCannonFireTime
     * and setCannonFireTime.
     */
    public static final int CANNON_LEFT = 0;
    
    public static final int CANNON_FRONT = 1;   
    
    public static final int CANNON_RIGHT = 2;
    
    private double[] _cannonFireTime = new double[3];
    private boolean _isActiveShip = false;

    private int _shipType;

    /**
     * The constructor overwrites this with the maximum damage for the ship type.
     */
    private float   _damage = 1.0f;

    private float _positionX;
    private float _positionY;
    /**
     * _startX, _startY and _startTime anchor the extrapolation in update; setPosition sets them,
     * and update resets them after a collision.
     */
    private double _startX;
    private double _startY;
    private double _startTime;
    /**
     * Radians, since update passes it to Math.cos and Math.sin.
     */
    private double _direction;
    private double _speed;
    private String _userName;

    public int getId()
    {
      return _id;
    }
    
    /**
     * Larger hull types return larger values, and unknown types get the sloop value.
     */
    public final double getReloadSpeed() {
        switch (_shipType) {
            case Protocol.SHIP_SLOOP:
                return 1.0;
            case Protocol.SHIP_FRIGATE:
                return 2.0;
            case Protocol.SHIP_MANOWAR:
                return 3.0;
            default:
                return 1.0;
        }
    }

    /**
     * Smaller hulls turn faster, and unknown types get the man-of-war value of 1.
     */
    public final int getTurningSpeed() {
        switch (_shipType) {
            case Protocol.SHIP_SLOOP:
                return 3;
            case Protocol.SHIP_FRIGATE:
                return 2;
            case Protocol.SHIP_MANOWAR:
                return 1;
            default:
                return 1;
        }
    }

    /**
     * A cannon index outside the three constants returns 0.0 instead of throwing.
     */
    public double getCannonFireTime(int cannon) {
        switch (cannon) {
            case CANNON_LEFT:
            case CANNON_FRONT:
            case CANNON_RIGHT:
                return _cannonFireTime[cannon];
            default:
                return 0.0;
        }
    }

    /**
     * A cannon index outside the three constants is silently ignored.
     */
    public void setCannonFireTime(int cannon, double time){
        switch (cannon) {
            case CANNON_LEFT:
            case CANNON_FRONT:
            case CANNON_RIGHT:
                _cannonFireTime[cannon] = time;
                break;
            default:
                break;
        }
    }

    public boolean getIsActiveShip()
    {
      return _isActiveShip;
    }

    public void setIsActiveShip(boolean val)
    {
      _isActiveShip = val;
    }

    public int getShipType() {
        return _shipType;
    }

    public float getDamage() {
        return _damage;
    }

    public void setDamage(float val) {
        _damage = val;
    }

    public float getPositionX() {
        return _positionX;
    }

    public float getPositionY() {
        return _positionY;
    }

    public double getDirection() {
      return _direction;
    }
    
    public double getSpeed() {
      return _speed;
    }

    public String getUserName() {
        return _userName;
    }

    public Ship(int shipType, int id, String userName) {
        _id = id;
        _shipType = shipType;
        _userName = userName;
        // Starting at the maximum makes the bar fraction in draw exactly 1 for a new ship.
        _damage = Protocol.getMaxShipDamage(shipType);
    }
    
    public void update(double time, GameState gameState)
    {
      // The position is the anchor plus velocity times elapsed time: start (100, 50), direction 0,
      // speed 20 and elapsed 0.5 give (110, 50).
      final double elapsed = time - _startTime;
      final float nextX = (float) (_startX + (
          Math.cos(_direction)
          * _speed)
          * elapsed);
      final float nextY = (float) (_startY + (
          Math.sin(_direction)
          * _speed)
          * elapsed);

      // The candidate point is tested with a 1x1 box. On a hit, the anchor moves to the last free
      // position and the time resets, but speed and direction are kept, so each later call probes
      // again from there.
      if (!gameState.collisionTest(nextX, nextY, 1.0f, 1.0f)) {
        _positionX = nextX;
        _positionY = nextY;
      } else {
        // blocked: restart extrapolation from the last free position
        _startX = _positionX;
        _startY = _positionY;
        _startTime = time;
      }
    }

    public void setPosition(double time, float x, float y, double speed,
            double direction) {
        // When damage is exactly zero, the update is skipped entirely and the ship stays frozen
        // where it was.
        if(_damage != 0)
        {
          _positionX = x;
          _positionY = y;
          
          _startX = x;
          _startY = y;
          
          _startTime = time;
          
          _speed = speed;
          _direction = direction;
        }
    }

    public void draw(Graphics2D g, float offsetX, float offsetY,
            ColorPalette palette, int mode) {
        // Interpolation is enabled for this ship only; the end of draw disables it again.
        GraphicsUtils.enableInterpolation(g);

        if (mode == 0) {
            // The saved transform is restored after the hull is filled, so later drawing does not
            // inherit the translation and rotation.
            final AffineTransform transform = g.getTransform();
            g.translate(offsetX + _positionX, offsetY + _positionY);
            // The hull paths point toward -y, and adding pi/2 turns that to +x at heading 0, which
            // matches the cos and sin motion in update.
            g.rotate(_direction + (Math.PI / 2.0));
            switch (_shipType) {
                case Protocol.SHIP_SLOOP:
                    g.setColor(palette.getColor(ColorPalette.COLOR_SHIP_FLOOR));
                    g.fill(SLOOP_SHIP_PATH);
                    g.setColor(palette.getColor(ColorPalette.COLOR_SHIP_BORDER));
                    g.fill(SLOOP_SHIP_BORDER);
                    break;
                case Protocol.SHIP_FRIGATE:
                    g.setColor(palette.getColor(ColorPalette.COLOR_SHIP_FLOOR));
                    g.fill(FRIGATE_SHIP_PATH);
                    g.setColor(palette.getColor(ColorPalette.COLOR_SHIP_BORDER));
                    g.fill(FRIGATE_SHIP_BORDER);
                    break;
                case Protocol.SHIP_MANOWAR:
                    g.setColor(palette.getColor(ColorPalette.COLOR_SHIP_FLOOR));
                    g.fill(MANOFWAR_SHIP_PATH);
                    g.setColor(palette.getColor(ColorPalette.COLOR_SHIP_BORDER));
                    g.fill(MANOFWAR_SHIP_BORDER);
                    break;
                default:
                    g.setColor(Color.orange);
                    g.fill(ASTEROIDS_SHIP_PATH);
                    break;
            }
            g.setTransform(transform);
        } else if (!_isActiveShip) {
            // The bar is 50 wide and 7 high, centred on the ship and 55 units above it, filled to
            // damage divided by the type maximum. The name is drawn 10 units higher, starting at
            // the bar's left edge.
            GraphicsUtils.drawBar(g, (int) (offsetX + _positionX - 25),
                    (int) (offsetY + _positionY - 55), 50, 7,
                    DAMAGE_BAR_FOREGROUND_COLOR, DAMAGE_BAR_BACKGROUND_COLOR,
                    _damage / Protocol.getMaxShipDamage(_shipType));
            // DRAW USERNAME
            g.drawChars(_userName.toCharArray(), 0, _userName.length(), (int) (offsetX
                    + _positionX - 25), (int) (offsetY + _positionY
                    - 65));
        }

        GraphicsUtils.disableInterpolation(g);
    }
}
