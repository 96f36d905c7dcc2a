/*
 * Drives the in-level screens of level 1 through one shared emulator. Tests cover overview mode,
 * the game menu entries, saving and loading, the quit question and what happens when another
 * screen covers the canvas. Each test starts with newGameAt and ends with quit, so the next test
 * starts from the title again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 8 to 11 and 18 in a level: overview, the game menu, load game, quit, leaving the screen. */
public class GameMenuTest {
	/**
	 * One emulator serves all tests of the class, so a test that fails midway can leave the next
	 * one in another state.
	 */
	private static Phone phone;

	@BeforeClass
	public static void start () throws Exception {
		phone = Phone.start();
	}

	/**
	 * Record 3 of the PuzzleData store holds the saved game.
	 */
	private static byte[] savedGame () throws Exception {
		RecordStore store = RecordStore.openRecordStore ("PuzzleData", false);
		byte[] data = store.getRecord (3);
		store.closeRecordStore();
		return data;
	}

	/** Walks right until the first push has dissolved the shelf pairs of level 1. */
	private void pushOnce () throws Exception {
		// Holding RIGHT until two stones are left means the first push has ended and its combo is
		// done.
		phone.hold (Phone.RIGHT, "the shelf pairs to dissolve", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("stoneCount") == 2;
			}
		});
		// The wait lets a later save or menu step see the player and the stones at rest, so the
		// saved positions can be compared.
		phone.waitFor ("the player and the stones to rest", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("velX") == 0 && phone.num ("stunTimer") == 0 && phone.num ("movingStoneCount") == 0;
			}
		});
	}

	@Test
	public void overviewScrollsTheLevelAndSnapsBack () throws Exception {
		phone.newGameAt (1);
		final int viewX = phone.num ("viewX");
		phone.tap (Phone.SOFT_RIGHT);
		assertTrue (phone.bool ("overviewMode"));
		assertEquals ("OVERVIEW ON", phone.get ("messageText"));
		int playerX = phone.num ("playerX");
		phone.hold (Phone.RIGHT, "the view to scroll", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("viewX") > viewX + 40;
			}
		});
		// In overview mode RIGHT moves only the view; the player keeps its place.
		assertEquals (playerX, phone.num ("playerX"));
		phone.tap (Phone.SOFT_RIGHT);
		assertFalse (phone.bool ("overviewMode"));
		// Leaving overview mode puts the view back where it was before scrolling.
		assertEquals (viewX, phone.num ("viewX"));
		phone.quit (Phone.SOFT_RIGHT);
	}

	@Test
	public void gameMenuPausesRestartsSavesHelpsAndQuits () throws Exception {
		phone.newGameAt (1);
		phone.choose ("PAUSE");
		assertTrue (phone.bool ("paused"));
		phone.choose ("CONTINUE");
		assertFalse (phone.bool ("paused"));

		pushOnce();
		// 640 is the combo score of the first push in level 1.
		assertEquals (640, phone.num ("score"));
		phone.choose ("RESTART LEVEL");
		phone.waitState (Phone.GAME);
		// The push raised the lives to 4 at 500 points, yet a restart goes back to the start of
		// the level: 3 lives, score 0 and all 10 stones.
		assertEquals (3, phone.num ("lives"));
		assertEquals (0, phone.num ("score"));
		assertEquals (10, phone.num ("stoneCount"));

		phone.choose ("HELP");
		assertEquals (Phone.HELP, phone.state());
		phone.tap (Phone.FIRE);
		assertEquals (Phone.GAME, phone.state());
		// Help returns to the game with the menu still open, so SOFT_RIGHT closes it before the
		// next choose.
		assertTrue (phone.bool ("menuOpen"));
		phone.tap (Phone.SOFT_RIGHT);

		phone.choose ("SAVE GAME");
		assertEquals ("GAME SAVED", phone.get ("messageText"));
		byte[] saved = savedGame();
		// Before any save the record holds a single byte, so a longer one shows a game was
		// written.
		assertTrue (saved.length > 1);
		pushOnce();
		phone.quit (Phone.SOFT_RIGHT);
		assertArrayEquals ("NO does not save", saved, savedGame());
	}

	@Test
	public void loadGameRestoresTheSavedGamePaused () throws Exception {
		phone.newGameAt (1);
		pushOnce();
		phone.choose ("SAVE GAME");
		int playerX = phone.num ("playerX");
		int[] stoneXs = ((int[]) phone.get ("stoneXs")).clone();
		phone.quit (Phone.SOFT_RIGHT);

		phone.choose ("LOAD GAME");
		phone.waitState (Phone.GAME);
		assertTrue (phone.bool ("paused"));
		assertEquals (1, phone.num ("currentLevel"));
		assertEquals (0, phone.num ("currentWorld"));
		assertEquals (640, phone.num ("score"));
		// 4 lives, not 3, because the saved game came after the push that gave a life at 500
		// points.
		assertEquals (4, phone.num ("lives"));
		assertEquals (playerX, phone.num ("playerX"));
		assertEquals (2, phone.num ("stoneCount"));
		assertEquals (stoneXs[0], ((int[]) phone.get ("stoneXs"))[0]);
		assertEquals (stoneXs[1], ((int[]) phone.get ("stoneXs"))[1]);

		phone.choose ("CONTINUE");
		phone.hold (Phone.RIGHT, "the player to move", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("playerX") > 120;
			}
		});
		byte[] before = savedGame();
		// SOFT_LEFT answers yes to the quit question, so the game is saved again with the player
		// moved on.
		phone.quit (Phone.SOFT_LEFT);
		assertFalse ("YES saves", java.util.Arrays.equals (before, savedGame()));
	}

	@Test
	public void leavingTheScreenPausesAndTurnsMusicOff () throws Exception {
		phone.newGameAt (1);
		phone.waitFor ("the level music", new Phone.Condition() {
			public boolean holds () {
				// The wait lets the music start first, so the check below proves the hidden canvas
				// turned it off.
				return phone.canvas.currentMusic != null;
			}
		});
		Display display = Display.getDisplay (phone.midlet);
		display.setCurrent (new Form ("call"));
		phone.waitFor ("the hidden canvas to pause", new Phone.Condition() {
			public boolean holds () throws Exception {
				return !phone.canvas.visible && phone.bool ("paused");
			}
		});
		// Both musicMode and currentMusic must be cleared once the canvas is hidden.
		assertEquals (0, phone.canvas.musicMode);
		assertEquals (null, phone.canvas.currentMusic);
		display.setCurrent (phone.canvas);
		phone.waitFor ("the canvas to show", new Phone.Condition() {
			public boolean holds () {
				return phone.canvas.visible;
			}
		});
		phone.tap (Phone.SOFT_LEFT);
		// After the pause from leaving, the menu opens on CONTINUE, and the music entry reads OFF.
		assertEquals ("CONTINUE", phone.menuItem());
		String[] items = (String[]) phone.get ("menuItems");
		assertEquals ("MUSIC: OFF", items[4]);
		phone.tap (Phone.SOFT_RIGHT);
		assertTrue (phone.bool ("paused"));
		phone.quit (Phone.SOFT_RIGHT);
	}
}
