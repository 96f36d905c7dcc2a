/*
 * Lets an enemy in level 3 take one life and then every other life, and checks the respawn, the
 * GAME OVER dialog and the name entry. It then reads the stored high-score record to check the new
 * first entry and the shift of the old ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 6 and 12: enemies take lives until GAME OVER, then the name entry stores a high score. */
public class EnemyTest {

	/**
	 * Joins four bytes into a big-endian int, masking each with 0xff so a negative byte adds no
	 * sign bits; bytes 0, 0, 3 and -24 give 1000.
	 */
	private static int readInt (byte[] data, int offset) {
		return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
	}

	@Test
	public void enemiesTakeLivesUntilGameOverAndTheScoreIsEntered () throws Exception {
		final Phone phone = Phone.start();
		phone.newGameAt (3);
		final int lives = phone.num ("lives");
		final int score = phone.num ("score");
		phone.waitFor ("an enemy to take a life", 60000, new Phone.Condition() {
			public boolean holds () throws Exception {
				// A lower life count alone is not enough; dying must also be false, so the checks
				// below see the player after the respawn.
				return phone.num ("lives") == lives - 1 && !phone.bool ("dying");
			}
		});
		assertTrue ("blinking", phone.num ("respawnTimer") > 0);
		assertTrue ("near where it stood", Math.abs (phone.num ("playerX") - phone.num ("checkpointX")) <= 16);

		phone.waitFor ("GAME OVER", 120000, new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.state() == Phone.LEVELRESULT;
			}
		});
		assertEquals ("GAME OVER", phone.get ("dialogText"));
		phone.tap (Phone.FIRE);
		phone.waitState (Phone.ENTERNAME);
		assertEquals (0, phone.num ("highscoreSlot"));
		// These keys change the name to NORVI2, as the stored record checks; SOFT_LEFT then ends
		// the entry and shows the table.
		phone.tap (Phone.RIGHT);
		phone.tap (Phone.FIRE);
		phone.tap (Phone.SOFT_RIGHT);
		phone.tap (Phone.RIGHT);
		phone.tap (Phone.FIRE);
		phone.tap (Phone.SOFT_LEFT);
		phone.waitState (Phone.TEXTSCREEN);

		RecordStore store = RecordStore.openRecordStore ("PuzzleData", false);
		// The reads below treat record 2 as entries of 11 bytes: a 4-byte score, 6 name bytes and
		// one level byte, so entry 1 starts at 11 and entry 9 at 99.
		byte[] table = store.getRecord (2);
		store.closeRecordStore();
		assertEquals (score, readInt (table, 0));
		assertEquals ("NORVI2", new String (table, 4, 6, "ISO-8859-1"));
		assertEquals (3, table[10]);
		assertEquals ("the old best moves down", 1000, readInt (table, 11));
		// The old list ran from 1000 down to 100 in steps of 100; with the new score at the top,
		// its ninth score, 200, moves to the tenth place.
		assertEquals (100 * 2, readInt (table, 99));
		// A score below 10000 gets one extra space, so the column keeps its width.
		assertTrue (((String) phone.get ("textBody")).contains ("01. NORVI2 03 " + (score > 9999 ? "" : " ") + score));
		phone.tap (Phone.FIRE);
		phone.waitState (Phone.TITLESCREEN);
	}
}
