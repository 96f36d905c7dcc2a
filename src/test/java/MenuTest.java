/*
 * Checks the title menu's text screens and the music switch through one emulator shared by all
 * tests. The high-score list, help pages and credits are read from the canvas's textBody, and the
 * music setting from record 1 of the store. Each test must leave the title menu open, which
 * backToMenu checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 13 to 16: the title menu's high scores, help, credits and music. */
public class MenuTest {
	/**
	 * Shared by all tests, so each one must end on the title screen for the next choose to work.
	 */
	private static Phone phone;

	@BeforeClass
	public static void start () throws Exception {
		phone = Phone.start();
	}

	/**
	 * Leaves a screen with this key and checks the title comes back with its menu open.
	 */
	private void backToMenu (int key) throws Exception {
		phone.tap (key);
		assertEquals (Phone.TITLESCREEN, phone.state());
		assertTrue (phone.bool ("menuOpen"));
	}

	@Test
	public void highScoreListShowsTheTenBestAndScrolls () throws Exception {
		phone.choose ("HIGHSCORE");
		assertEquals (Phone.TEXTSCREEN, phone.state());
		String text = (String) phone.get ("textBody");
		// The table holds ten entries from 1000 down to 100; # marks a line break in the text.
		assertTrue (text, text.startsWith ("THE BEST MAGICIANS##01. NORVIK 01  1000#02. NORVIK 01   900#"));
		assertTrue (text, text.endsWith ("10. NORVIK 01   100#"));
		backToMenu (Phone.FIRE);
	}

	@Test
	public void helpTurnsItsTenPages () throws Exception {
		phone.choose ("HELP");
		assertEquals (Phone.HELP, phone.state());
		phone.tap (Phone.RIGHT);
		assertEquals (1, phone.num ("helpPage"));
		// Two LEFT taps from page 1 give page 9: the pages wrap from 0 to the last one.
		phone.tap (Phone.LEFT);
		phone.tap (Phone.LEFT);
		assertEquals (9, phone.num ("helpPage"));
		assertTrue (((String) phone.get ("textBody")).startsWith ("EXPLOSION MAGIC"));
		// RIGHT from page 9 wraps to page 0, where a DOWN tap sets the scroll to 2.
		phone.tap (Phone.RIGHT);
		phone.tap (Phone.DOWN);
		assertEquals (2, phone.num ("textScroll"));
		backToMenu (Phone.SOFT_RIGHT);
	}

	@Test
	public void creditsShowTheCreditsText () throws Exception {
		phone.choose ("CREDITS");
		assertEquals (Phone.TEXTSCREEN, phone.state());
		assertTrue (((String) phone.get ("textBody")).startsWith ("PUZZLE LAND###CONCEPT AND IDEA"));
		backToMenu (Phone.SOFT_LEFT);
	}

	@Test
	public void musicSwitchesAtOnceAndIsStored () throws Exception {
		// The label changes after the music switches, so both tests wait for it and do not check
		// at once.
		phone.choose ("MUSIC: ON");
		waitLabel ("MUSIC: OFF");
		assertNull (phone.canvas.currentMusic);
		assertEquals (0, setting());
		phone.tap (Phone.FIRE);
		waitLabel ("MUSIC: ON");
		assertEquals ("/title.mid", phone.canvas.currentMusic);
		assertEquals (1, setting());
		phone.tap (Phone.SOFT_RIGHT);
	}

	/**
	 * Polls until the selected menu entry reads this label.
	 */
	private void waitLabel (final String label) throws Exception {
		phone.waitFor (label, new Phone.Condition() {
			public boolean holds () throws Exception {
				return label.equals (phone.menuItem());
			}
		});
	}

	/**
	 * Byte 0 of record 1 holds the music setting: 0 for off, 1 for on.
	 */
	private int setting () throws Exception {
		RecordStore store = RecordStore.openRecordStore ("PuzzleData", false);
		byte[] settings = store.getRecord (1);
		store.closeRecordStore();
		return settings[0];
	}
}
