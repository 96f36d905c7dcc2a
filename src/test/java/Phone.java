import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs PuzzleLand in MicroEmulator inside the test JVM (headless, record store in memory) and
 * plays it with key events, as the emulator delivers them.
 */
public final class Phone {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final int GAME = 1, TITLESCREEN = 3, TEXTSCREEN = 4, ENTERNAME = 6, LEVELRESULT = 7,
			ENDING = 8, HELP = 9, ASKQUIT = 10;

	public final MIDlet midlet;
	public final PuzzleCanvas canvas;

	private Phone (MIDlet midlet, PuzzleCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the MIDlet and waits for the title screen. */
	public static Phone start () throws Exception {
		System.setProperty ("java.awt.headless", "true");
		Headless.main (new String[] {"--rms", "memory", "--appclassloader", "system", "PuzzleLand"});
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		long end = System.currentTimeMillis() + 20000;
		while (!(Display.getDisplay (midlet).getCurrent() instanceof PuzzleCanvas)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError ("the canvas is not shown");
			Thread.sleep (10);
		}
		Phone phone = new Phone (midlet, (PuzzleCanvas) Display.getDisplay (midlet).getCurrent());
		phone.waitState (TITLESCREEN);
		return phone;
	}

	public interface Condition {
		boolean holds () throws Exception;
	}

	public void waitFor (String what, Condition c) throws Exception {
		waitFor (what, 20000, c);
	}

	public void waitFor (String what, long millis, Condition c) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError ("timed out waiting for " + what);
			Thread.sleep (10);
		}
	}

	public void waitState (final int state) throws Exception {
		waitFor ("state " + state, new Condition() {
			public boolean holds () throws Exception {
				return state() == state && (state == TITLESCREEN || state == GAME ? bool ("scrollHintVisible") : true);
			}
		});
	}

	public int state () throws Exception {
		return num ("gameState");
	}

	public void down (int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed (key);
	}

	public void up (int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased (key);
	}

	/** A press held for two passes of the game loop, so the loop sees it once. */
	public void tap (int key) throws Exception {
		down (key);
		Thread.sleep (150);
		up (key);
		Thread.sleep (60);
	}

	/** Holds a key until the condition holds. */
	public void hold (int key, String what, Condition c) throws Exception {
		hold (key, what, 20000, c);
	}

	public void hold (int key, String what, long millis, Condition c) throws Exception {
		down (key);
		try {
			waitFor (what, millis, c);
		} finally {
			up (key);
		}
	}

	/** Opens the menu with the left soft key and chooses the entry with this label. */
	public void choose (String label) throws Exception {
		if (!bool ("menuOpen")) {
			tap (SOFT_LEFT);
			waitFor ("menu", new Condition() {
				public boolean holds () throws Exception {
					return bool ("menuOpen");
				}
			});
		}
		for (int a = 0; a < 8 && !label.equals (menuItem()); a++)
			tap (RIGHT);
		if (!label.equals (menuItem()))
			throw new AssertionError ("no menu entry " + label);
		tap (FIRE);
	}

	/** QUIT GAME from the menu, answered with this key, back to the title. */
	public void quit (int answer) throws Exception {
		choose ("QUIT GAME");
		waitState (ASKQUIT);
		tap (answer);
		waitState (TITLESCREEN);
	}

	/** NEW GAME from the title, then each level solved by walking right until this one runs. */
	public void newGameAt (int level) throws Exception {
		choose ("NEW GAME");
		waitState (GAME);
		while (num ("currentLevel") < level) {
			solveLevel();
			tap (FIRE);
			waitState (GAME);
		}
	}

	/** Holds the joystick right until the level's result shows. */
	public void solveLevel () throws Exception {
		hold (RIGHT, "level " + num ("currentLevel") + " solved", new Condition() {
			public boolean holds () throws Exception {
				return state() == LEVELRESULT;
			}
		});
	}

	/** Presses down until this magic is selected. */
	public void select (int magic) throws Exception {
		for (int a = 0; a < 30 && num ("selectedMagic") != magic; a++)
			tap (DOWN);
		if (num ("selectedMagic") != magic)
			throw new AssertionError ("magic " + magic + " cannot be selected");
	}

	public String menuItem () throws Exception {
		String[] items = (String[]) get ("menuItems");
		return items == null ? null : items[num ("menuIndex")];
	}

	public Object get (String name) throws Exception {
		Field f = PuzzleCanvas.class.getDeclaredField (name);
		f.setAccessible (true);
		return f.get (canvas);
	}

	public int num (String name) throws Exception {
		return ((Number) get (name)).intValue();
	}

	public boolean bool (String name) throws Exception {
		return ((Boolean) get (name)).booleanValue();
	}

	public boolean ended () {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}
}
