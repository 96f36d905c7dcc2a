/*
 * Starts the MIDlet and checks the first store, the title music and the demo's dissolving pair. It
 * then works the title menu, where LOAD GAME is skipped with nothing saved, and answers the quit
 * question first with no and then with yes, which ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 1, 2 and 11: start, the title menu, and quitting from the title. */
public class TitleTest {

	@Test
	public void startsOnTheTitleDemoAndQuitsFromItsMenu () throws Exception {
		final Phone phone = Phone.start();

		RecordStore store = RecordStore.openRecordStore ("PuzzleData", false);
		// The first start writes three records; record 3, the saved game, is a single byte until a
		// game is saved.
		assertEquals (3, store.getNumRecords());
		assertEquals (1, store.getRecordSize (3));
		store.closeRecordStore();
		phone.waitFor ("the title music", new Phone.Condition() {
			public boolean holds () {
				return "/title.mid".equals (phone.canvas.currentMusic);
			}
		});

		// the demo casts push, and the pair of same stones dissolves
		phone.waitFor ("the demo to dissolve its pair", new Phone.Condition() {
			public boolean holds () throws Exception {
				// The demo begins with one pair, so one stone is left after it dissolves.
				return phone.num ("stoneCount") == 1;
			}
		});

		phone.tap (Phone.SOFT_LEFT);
		assertTrue (phone.bool ("menuOpen"));
		assertEquals ("NEW GAME", phone.menuItem());
		phone.tap (Phone.RIGHT);
		assertEquals ("LOAD GAME is skipped while nothing is saved", "HIGHSCORE", phone.menuItem());
		phone.tap (Phone.SOFT_RIGHT);
		assertTrue (!phone.bool ("menuOpen"));

		phone.choose ("QUIT GAME");
		phone.waitState (Phone.ASKQUIT);
		// SOFT_RIGHT answers no and returns to the title with the menu still open on QUIT GAME.
		phone.tap (Phone.SOFT_RIGHT);
		assertEquals (Phone.TITLESCREEN, phone.state());
		assertTrue (phone.bool ("menuOpen"));
		// FIRE chooses the same entry again, and SOFT_LEFT then answers yes.
		phone.tap (Phone.FIRE);
		phone.waitState (Phone.ASKQUIT);
		phone.tap (Phone.SOFT_LEFT);
		phone.waitFor ("the MIDlet to end", new Phone.Condition() {
			public boolean holds () {
				return phone.ended();
			}
		});
	}
}
