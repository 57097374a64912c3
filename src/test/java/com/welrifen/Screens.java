package com.welrifen;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.security.Permission;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Finds the programs' windows and components as a player sees them, and stops their System.exit. */
public final class Screens {
	private Screens() { }

	/** Thrown where the program calls System.exit: the test stops there, one step before the exit. */
	public static final class Exit extends Error {
		public final int status;

		Exit(int status) {
			super("System.exit(" + status + ")");
			this.status = status;
		}
	}

	/** The last System.exit that was stopped, or null. */
	public static volatile Exit exit;

	public static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			// Every other permission is allowed, so only exits are stopped.
			@Override public void checkPermission(Permission permission) { }

			@Override public void checkExit(int status) {
				// The exit is stored before it is thrown, so a test still sees it when the Error
				// ends a thread other than its own.
				throw exit = new Exit(status);
			}
		});
	}

	public static void releaseExit() {
		// Without this, every later System.exit in the same JVM, the test runner's among them,
		// would still be stopped.
		System.setSecurityManager(null);
	}

	/** Runs on the event thread as a player's input does, and waits; an exit stopped there ends it. */
	public static void onEdt(Runnable input) throws InterruptedException {
		try {
			SwingUtilities.invokeAndWait(input);
		} catch (InvocationTargetException e) {
			// An exit stopped on the event thread counts as the input ending normally; any other
			// failure fails the test.
			if (!(e.getCause() instanceof Exit)) throw new AssertionError(e.getCause());
		}
	}

	/** The visible window of the type, waiting for it to open. */
	public static <T extends Window> T window(Class<T> type) throws InterruptedException {
		// Only showing windows count, so a window hidden by an earlier test is passed over; the
		// check repeats every 20 ms for ten seconds.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
			for (Window window : Window.getWindows())
				if (type.isInstance(window) && window.isShowing())
					return type.cast(window);
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	/** The component of the type inside the root that passes the test. */
	public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
		// Depth first, in the order the components were added; the first match wins, and null
		// means none. A child that fails the test is still searched inside.
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child)))
				return type.cast(child);
			if (child instanceof Container) {
				T found = find((Container)child, type, test);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static AbstractButton button(Container root, String text) {
		return find(root, AbstractButton.class, button -> button.getText().equals(text));
	}

	/**
	 * A click at the point. Tests that click load MouseEvent before any window shows: its class
	 * initialisation takes the toolkit's lock, which the toolkit's thread holds when it needs the class.
	 */
	public static void click(Component target, int x, int y, int button) throws InterruptedException {
		// Dispatched straight to the component on the event thread, with one click and no
		// modifiers, so no real mouse or screen position is involved.
		onEdt(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, y, 1, false, button)));
	}

	/** What the window shows, painted by the window itself. */
	public static BufferedImage paint(Component window) {
		// TYPE_INT_RGB has no alpha, so a pixel compares equal to an opaque Color.
		BufferedImage image = new BufferedImage(window.getWidth(), window.getHeight(), BufferedImage.TYPE_INT_RGB);
		window.paint(image.getGraphics());
		return image;
	}

	public static Color pixel(BufferedImage image, int x, int y) {
		return new Color(image.getRGB(x, y));
	}
}
