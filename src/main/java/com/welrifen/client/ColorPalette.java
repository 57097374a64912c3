package com.welrifen.client;

import java.awt.Color;

/**
 * Implements transitioning between the different color palettes used to
 * represent different environmental conditions (time of day, etc.).
 */
public class ColorPalette {
	/**
	 * In seconds, the same units as the currentTime values from GameState.getGameTime.
	 */
	private static final float TRANSITION_TIME = 2.0f;
	
	public static final int COLOR_COUNT = 9;
	
	public static final int TEMPLATE_COUNT = 4;
	public static final int TEMPLATE_DAWN = 0;
	public static final int TEMPLATE_TWILIGHT = 1;
	public static final int TEMPLATE_MIDDAY = 2;

	
	public static final int COLOR_INLAND = 0;	// the color of the largest inland areas (swamps, etc.)
	public static final int COLOR_BEACH = 1;	// the color of beaches and lowlands
	public static final int COLOR_WATER = 2;	// the color of the open water
	public static final int COLOR_FOG = 3;		// the color of the fog (alpha channel modulated dynamically--shouldn't be array alpha!)
	public static final int COLOR_RAIN = 4;		// the color of the lines that represent rain
	public static final int COLOR_LEAVES = 5;	// the color of the leaves on the forests
	public static final int COLOR_TREES = 6;	// the color of the trunks from trees in forests
	public static final int COLOR_SHIP_BORDER = 7;// the border color of ships and buoys
	public static final int COLOR_SHIP_FLOOR = 8;// the color of ship feet and buoys
	
	/**
	 * Indexed [template][color]. Every template must fill all COLOR_COUNT slots, because getColor
	 * hands these Color objects out directly.
	 */
	private static final Color[][] _templates = new Color[TEMPLATE_COUNT][COLOR_COUNT];
	static {
		// Midday
		_templates[TEMPLATE_MIDDAY][COLOR_INLAND] = new Color(181, 221, 71);
		_templates[TEMPLATE_MIDDAY][COLOR_BEACH] = new Color(255, 238, 152);
		_templates[TEMPLATE_MIDDAY][COLOR_WATER] = new Color(28, 107, 160);
		_templates[TEMPLATE_MIDDAY][COLOR_FOG] = new Color(0.8f, 0.8f, 0.8f, 1.0f);
		_templates[TEMPLATE_MIDDAY][COLOR_RAIN] = Color.GRAY;
		_templates[TEMPLATE_MIDDAY][COLOR_LEAVES] = new Color(3, 192, 60);
		_templates[TEMPLATE_MIDDAY][COLOR_TREES] = new Color(160, 75, 0);
		_templates[TEMPLATE_MIDDAY][COLOR_SHIP_BORDER] = new Color(70, 40, 40);
		_templates[TEMPLATE_MIDDAY][COLOR_SHIP_FLOOR] = new Color(200, 130, 3);
		
		// Dawn
		_templates[TEMPLATE_DAWN][COLOR_INLAND] = new Color(109, 141, 44);
		_templates[TEMPLATE_DAWN][COLOR_BEACH] = new Color(222, 208, 131);
		_templates[TEMPLATE_DAWN][COLOR_WATER] = new Color(60, 99, 164);
		_templates[TEMPLATE_DAWN][COLOR_FOG] = new Color(0.6f, 0.6f, 0.6f, 1.0f);
		_templates[TEMPLATE_DAWN][COLOR_RAIN] = Color.DARK_GRAY;
		_templates[TEMPLATE_DAWN][COLOR_LEAVES] = new Color(35, 95, 39);
		_templates[TEMPLATE_DAWN][COLOR_TREES] = new Color(99, 64, 29);
		_templates[TEMPLATE_DAWN][COLOR_SHIP_BORDER] = new Color(57, 40, 32);
		_templates[TEMPLATE_DAWN][COLOR_SHIP_FLOOR] = new Color(176, 116, 2);
		
		// Twilight
		_templates[TEMPLATE_TWILIGHT][COLOR_INLAND] = new Color(114, 118, 78);
		_templates[TEMPLATE_TWILIGHT][COLOR_BEACH] = new Color(200, 200, 152);
		_templates[TEMPLATE_TWILIGHT][COLOR_WATER] = new Color(21, 45, 51);
		_templates[TEMPLATE_TWILIGHT][COLOR_FOG] = new Color(0.4f, 0.4f, 0.4f, 1.0f);
		_templates[TEMPLATE_TWILIGHT][COLOR_RAIN] = Color.DARK_GRAY;
		_templates[TEMPLATE_TWILIGHT][COLOR_LEAVES] = new Color(35, 67, 40);
		_templates[TEMPLATE_TWILIGHT][COLOR_TREES] = new Color(55, 27, 0);
		_templates[TEMPLATE_TWILIGHT][COLOR_SHIP_BORDER] = new Color(164, 143, 142);
		_templates[TEMPLATE_TWILIGHT][COLOR_SHIP_FLOOR] = new Color(102, 85, 83);
	}
	
	
	/**
	 * Field initializers run before this body, so _activeTemplate (midday) and the component array
	 * already exist here.
	 */
	public ColorPalette() {
		for (int i = 0; i < COLOR_COUNT; i++) {
			_transitionComponents[i] = new TransitionComponent(_activeTemplate[i]);
		}
	}
	
	
	private boolean _isTransitionDone = true;
	private double _templateSelectionTime = 0.0;
	private Color[] _activeTemplate = _templates[TEMPLATE_MIDDAY];
	private TransitionComponent[] _transitionComponents = new TransitionComponent[COLOR_COUNT];
	
	
	/**
	 * (r, g, b) is the transition's start in 0..1, (rC, gC, bC) is the change per second, and
	 * color is what getColor currently returns.
	 */
	private static final class TransitionComponent {
		public Color color;
		
		public float r, g, b;
		public float rC, gC, bC;
		
		
		/**
		 * Resets the color transition information, moving this color immediately from its current
		 * state to the specified target color.
		 * @param target The color to clear to.
		 */
		public void clearTo(Color target) {
			// Resets only the start point. The rates are left as they are, so callers recompute
			// them afterwards.
			r = target.getRed() / 255.0f;
			g = target.getGreen() / 255.0f;
			b = target.getBlue() / 255.0f;
			
			color = target;
		}
		
		
		/**
		 * Creates a new transition component with the specified color as its current color.
		 */
		public TransitionComponent(Color initialColor) {
			clearTo(initialColor);
		}
	}
	
	
	/**
	 * Limits a floating-point value to a finite range.
	 */
	private static final float clamp(float value, float min, float max) {
		if (value < min) value = min;
		if (value > max) value = max;
		return value;
	}
	
	
	/**
	 * Switches to the specified palette template. This immediately begins a transition between
	 * the specified color template and the active color template (if one is already active).
	 * @param templateType One of the TEMPLATE_* constants.
	 * @param currentTime The time at which the template was selected.
	 */
	public final void selectTemplate(int templateType, double currentTime) {
		// Reselecting the active template is a no-op, so a repeated selection does not restart a
		// transition.
		if (_activeTemplate == _templates[templateType]) return;
		
		// Brings each component's color up to the blend reached so far, so a transition that is
		// cut short restarts from what is on screen.
		update(currentTime);
		
		_activeTemplate = _templates[templateType];
		
		for (int i = 0; i < COLOR_COUNT; i++) {
			TransitionComponent component = _transitionComponents[i];
			
			// When no transition is running, r, g and b already equal the old template from the
			// last clearTo.
			if (!_isTransitionDone) component.clearTo(component.color);
			
			float nr = _activeTemplate[i].getRed() / 255.0f;
			float ng = _activeTemplate[i].getGreen() / 255.0f;
			float nb = _activeTemplate[i].getBlue() / 255.0f;
			
			// Rate per second. Example: red going from 0.2 to 0.6 over 2.0 gives rC = 0.2, and red
			// = 0.4 after 1 second.
			component.rC = (nr - component.r) / TRANSITION_TIME;
			component.gC = (ng - component.g) / TRANSITION_TIME;
			component.bC = (nb - component.b) / TRANSITION_TIME;
		}
		
		_templateSelectionTime = currentTime;
		_isTransitionDone = false;
	}
	
	
	
	/**
	 * Updates the current palette to account for any transitions still in progress.
	 * @param currentTime The current time in the game (as measured by GameState).
	 */
	public final void update(double currentTime) {
		if (_isTransitionDone) return;	// shortcut for times when nothing is happening
		
		// The game clock can step backwards, which makes delta negative. The clamping below keeps
		// the extrapolated values inside 0..1.
		float delta = (float)(currentTime - _templateSelectionTime);
		
		// Once time has passed the transition length, snap to the exact target colors so rounding
		// error cannot linger.
		if (delta > TRANSITION_TIME) {
			_isTransitionDone = true;
			for (int i = 0; i < COLOR_COUNT; i++) {
				_transitionComponents[i].clearTo(_activeTemplate[i]);
			}
		} else {
			for (int i = 0; i < COLOR_COUNT; i++) {
				TransitionComponent component = _transitionComponents[i];
				
				// Clamping here costs us a couple function calls, but it's better than losing some of
				// our color to the vagaries of numerical error
				component.color = new Color(clamp(component.r + component.rC * delta, 0.0f, 1.0f),
						clamp(component.g + component.gC * delta, 0.0f, 1.0f),
						clamp(component.b + component.bC * delta, 0.0f, 1.0f), 1.0f);
			}
		}
	}
	
	
	/**
	 * Retrieves the specified color from the palette.
	 * @param identifier A COLOR_* constant indicating a particular color.
	 * @return The specified color, properly modulated to reflect any transition in progress.
	 */
	public final Color getColor(int identifier) {
		// identifier must be in 0..COLOR_COUNT-1; any other value throws
		// ArrayIndexOutOfBoundsException.
		return _transitionComponents[identifier].color;
	}
}
