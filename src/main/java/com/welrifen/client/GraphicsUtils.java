package com.welrifen.client;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Collection of related graphics functions.
 */
public class GraphicsUtils
{
    /** Fog with a density of 1 will have this alpha. */
	private final static float FOG_MAX_ALPHA = 0.6f;

	/** Rain drop spacing. */
	private static final float RAIN_DROP_SPACING = 15;
	
	/** How much to shrink down the rain drops based on the distance from the middle of the screen. */
	private static final float RAIN_PERSPECTIVE_MUL = 0.2f;

	/** The z value of "ground" where ships with 0 durability (fully over water) appear to be. */
	private static final float GROUND_Z_VALUE = 5;
	
	/** Returns a specific number, clamping it to the specified min and max values. */
	private static final float clamp(float val, float min, float max)
	{
	    // If min exceeds max, the result is max.
	    if(val < min)
	        val = min;
	    if (val > max)
	        val = max;
	    return val;
	}

	/** Wind arrow. */
	private static final GeneralPath WIND_ARROW_PATH = new GeneralPath(GeneralPath.WIND_NON_ZERO, 7);
	
    /**
     * Turns on bilinear interpolation. May cause the rendering to slow down.
     * 
     * @param g subject Graphics
     */
    public final static void enableInterpolation(Graphics2D g)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_SPEED);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }
    
    /**
     * Disables bilinear interpolation. May cause the rendering to speed up.
     * 
     * @param g subject Graphics
     */
    public final static void disableInterpolation(Graphics2D g)
    {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
    }

    /**
	 * Draws the fog effect on top of what was drawn before.
	 * 
	 * @param g subject graphics
	 * @param screenWidth width of screen
	 * @param screenHeight height of screen
	 * @param colors color palette
	 * @param fogFadingIn true if fog is fading in
	 * @param fogFadeStart game time at which the fade in or fade out started
	 * @param currentTime current game time
	 */
	public final static void drawFog(Graphics2D g, float screenWidth, float screenHeight, ColorPalette colors, boolean fogFadingIn, double fogFadeStart, double currentTime)
    {
		/* Determine fog alpha, value between 0 and FOG_MAX_ALPHA. */
		float fogAlpha;
		// Fades take one unit of game time. Fading in at diff 0.5 gives alpha 0.3; fading out at
		// diff 0.25 gives 0.45. This expects currentTime not before fogFadeStart. When fading out,
		// a diff below about -0.67 gives an alpha above 1, which Color rejects.
		double diff = currentTime - fogFadeStart;
		if(fogFadingIn)
        {
			if (diff < 1.0)
				fogAlpha = (float)diff * FOG_MAX_ALPHA;
			else
				fogAlpha = FOG_MAX_ALPHA;
        }
		else
        {
			if (diff < 1.0)
				fogAlpha = (1 - (float)diff) * FOG_MAX_ALPHA;
			else
				fogAlpha = 0;
        }

		/* Draw fog. */
		if (fogAlpha > 0)
		{
			// Components are 0..255, so each float is already within 0..1. The float constructor
			// is used so the fade alpha can be passed directly.
			Color fogColor = colors.getColor(ColorPalette.COLOR_FOG);
			g.setColor(new Color(clamp(fogColor.getRed()   / 255.0f, 0, 1),
			                     clamp(fogColor.getGreen() / 255.0f, 0, 1),
			                     clamp(fogColor.getBlue()  / 255.0f, 0, 1),
			                     fogAlpha));
			g.fillRect(0, 0, (int)screenWidth, (int)screenHeight);
		}
    }
	
	/**
	 * Draws a rain lines
	 * 
	 * @param g subject Graphics
	 * @param screenWidth width of screen
	 * @param screenHeight height of screen
	 * @param camX camera position x-component
	 * @param camY camera position y-component
	 * @param windDir wind direction
	 * @param windSpeed wind speed
	 * @param colors color palette
	 */
	public final static void drawRain(Graphics2D g, float screenWidth, float screenHeight, float camX, float camY, double windDir, double windSpeed, ColorPalette colors)
    {
		g.setColor(colors.getColor(ColorPalette.COLOR_RAIN));

		/* We draw rain in a 3d way. Rain is twice as long if it's dropped onto the camera and half as long if it's dropped on the horizon line. */
		/* And rain has to be drawn at the left and above the top edge of the screen, in case if drawing rain with changing wind and camera position. */
		int rainCountX = (int)(screenWidth  / RAIN_DROP_SPACING) + 1;
		int rainCountY = (int)(screenHeight / RAIN_DROP_SPACING) + 1;
		// Camera position modulo the spacing, so drops scroll with the camera. Casting truncates
		// toward zero, so camX -20 gives an offset of -5, and camX 100 gives 10.
		float rainDropOffsetX =  camX - (int)(camX / RAIN_DROP_SPACING) * RAIN_DROP_SPACING;
		float rainDropOffsetY =  camY - (int)(camY / RAIN_DROP_SPACING) * RAIN_DROP_SPACING;
		// The perspective centre shifts downwind by up to 16 * 30 = 480 px, because wind speed is
		// capped at 30.
		float centerX = screenWidth / 2f + (float)(Math.cos(windDir) * 16 * Math.min(windSpeed, 30));
		float centerY = screenHeight / 2f + (float)(Math.sin(windDir) * 16 * Math.min(windSpeed, 30));
		// Changes every 4 ms, so drop lengths flicker between frames.
		long smallRandom = System.currentTimeMillis() >> 2;

		for(int x = 0; x < rainCountX; ++x)
        {
			for(int y = 0; y < rainCountY; ++y)
            {
				/* Position of a rain drop. */
				float rainDropBaseX = (RAIN_DROP_SPACING * x) - rainDropOffsetX;
				float rainDropBaseY = (RAIN_DROP_SPACING * y) - rainDropOffsetY;
				// Each drop sways up to 20 px on both axes, seeded by its own position.
				float swayX = (float)Math.sin(rainDropBaseY + camY) * 20f;
				float rainDropX = rainDropBaseX + swayX;
				float swayY = (float)Math.sin(rainDropX + camX) * 20f;
				float rainDropY = rainDropBaseY + swayY;

				/* Length of the line. */
				float startFactor = 5 + (100 - ((smallRandom + ((long)swayX * (long)swayY)) % 120)) / 120f;
				float endFactor = Math.min(startFactor + RAIN_PERSPECTIVE_MUL, 6);
				if(startFactor < 0)
					startFactor = 0.0f;

				/* Draw a line with an offset from the center. */
				g.drawLine((int)((rainDropX - centerX) * (startFactor * RAIN_PERSPECTIVE_MUL) + centerX),
                           (int)((rainDropY - centerY) * (startFactor * RAIN_PERSPECTIVE_MUL) + centerY),
                           (int)((rainDropX - centerX) * (endFactor * RAIN_PERSPECTIVE_MUL) + centerX),
                           (int)((rainDropY - centerY) * (endFactor * RAIN_PERSPECTIVE_MUL) + centerY));
            }
        }
    }

	/**
	 * Creates a BufferedImage that is compatible with the graphics device that we're running on.
	 * 
	 * @param width width
	 * @param height height
	 * @param transparency transparency type
	 * @return the image
	 */
    public static BufferedImage createCompatibleImage(int width, int height, int transparency)
    { 
		return (GraphicsEnvironment.getLocalGraphicsEnvironment()
	            .getDefaultScreenDevice()
	            .getDefaultConfiguration()
	            .createCompatibleImage(width, height, transparency));
    }
	
	/**
	 * Loads an image from the given URL and returns a compatible BufferedImage. This method returns
	 * null if it fails to load the image it was told to load.
	 * 
	 * @param url URL of the image
	 * @return the transcoded image, or null
	 */
	public static BufferedImage loadCompatibleImage(URL url)
	{
	    try
        {
	        // ImageIO.read returns null when no reader handles the format. Read failures also end
	        // in null, because the IOException is swallowed below.
	        BufferedImage input = ImageIO.read(url);
	        if (input == null)
	        	return null;
    
	        GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment()
	            .getDefaultScreenDevice()
	            .getDefaultConfiguration();
    
	        /* Nothing to do. */
	        if (input.getColorModel().equals(gc.getColorModel()))
	        	return input;
	        
	        /* Create a compatible image. */
	        BufferedImage output = gc.createCompatibleImage(input.getWidth(), input.getHeight(), input.getTransparency());
	        Graphics2D g2d = (Graphics2D)output.getGraphics();
	        // A BufferedImage is fully loaded, so no image observer is needed.
	        g2d.drawImage(input, 0, 0, null);
	        g2d.dispose();
    
	        return output;
        }
        catch (IOException e)
        {
        }
        
        /* No image to return. */
        return null;
	}

	/**
	 * Draws a bar of a certain thick and with relative proportions of two colors.
	 * 
	 * @param g subject Graphics
	 * @param x position of the bar x-axis
	 * @param y position of the bar y-axis
	 * @param w width of the bar
	 * @param h height of the bar
	 * @param c1 color 1
	 * @param c2 color 2
	 * @param part proportion of color 1 and color 2, value between 0 and 1
	 */
    public final static void drawBar(Graphics2D g, int x, int y, int w, int h, Color c1, Color c2, float part)
    {
		/* Clamp to the range 0..1. */
    	if(part > 1)
    		part = 1;
    	// A NaN part passes both checks and rounds to 0, drawing the whole bar in color 2.
    	if(part < 0)
    		part = 0;
    	
    	/* Draw the first part - color 1. */
    	int colorPart = Math.round(part * w);
    	// Rounded pixel split. For example, w 50 with part 0.33 gives round(16.5) = 17 px of c1
    	// and 33 px of c2.
    	if(colorPart > 0)
    	{
    		g.setColor(c1);
    		g.fillRect(x, y, colorPart, h);
    	}

    	/* Draw the second part - color 2. */
    	if(colorPart < w)
    	{
    		g.setColor(c2);
    		g.fillRect(x + colorPart, y, w - colorPart, h);
    	}
    }

    /**
     * Draws a compass to indicate wind direction.
     * 
     * @param g subject Graphics
     * @param cx compass x-position
     * @param cy compass y-position
     * @param cw compass width
     * @param ch compass height
     * @param windDir wind direction
     */
    public final static void drawWindArrow(Graphics2D g, float cx, float cy, float cw, float ch, double windDir)
    {
    	// Saved so that translate, scale and rotate are undone at the end.
    	AffineTransform at = g.getTransform();

    	/* Draw an arrow in the middle of the circle. */          
    	g.setColor(Color.gray);
    	g.fillOval((int)cx, (int)cy, (int)cw, (int)ch);
    	g.translate(cx + cw / 2, cy + ch / 2);
    	// The arrow is defined in unit coordinates within about +-0.4, so scaling by the compass
    	// size keeps it inside the oval.
    	g.scale(cw, ch);
    	// The arrow tip points to -y. Adding PI/2 turns it to point at windDir, using the same
    	// cos/sin convention as the rain centre.
    	g.rotate(windDir + Math.PI / 2);
    	g.setColor(Color.blue);
    	g.fill(WIND_ARROW_PATH);
    	g.setTransform(at);
    }
    
    /**
     * The shared arrow path is built once at class initialisation and only read afterwards.
     */
    static
    {
    	/* Setup wind arrow. */
    	WIND_ARROW_PATH.moveTo(-0.15f,  0.35f);
    	WIND_ARROW_PATH.lineTo(-0.15f, -0.1f);
    	WIND_ARROW_PATH.lineTo(-0.3f,  -0.1f);
    	WIND_ARROW_PATH.lineTo( 0.0f,  -0.4f);
    	WIND_ARROW_PATH.lineTo( 0.3f,  -0.1f);
    	WIND_ARROW_PATH.lineTo( 0.15f, -0.1f);
    	WIND_ARROW_PATH.lineTo( 0.15f, 0.35f);
    	WIND_ARROW_PATH.closePath();
    }
}
