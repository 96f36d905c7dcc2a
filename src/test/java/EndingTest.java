/*
 * Plays level 20 to its end and checks the ending text, the walking player, the name entry and the
 * first line of the high-score table, then the title screen. Each step waits on the canvas state
 * through Phone, so the taps must come in this order.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 17: all twenty levels played through, the ending, and the finished game in the table. */
public class EndingTest {

	@Test
	public void afterLevelTwentyComesTheEnding () throws Exception {
		final Phone phone = Phone.start();
		phone.newGameAt (20);
		phone.solveLevel();
		phone.tap (Phone.FIRE);
		phone.waitState (Phone.ENDING);
		assertTrue (((String) phone.get ("textBody")).startsWith ("GRATULATION!"));
		// The start position lets the wait below see that the ending scene is moving the player.
		final int x = phone.num ("playerX");
		phone.waitFor ("the magician to walk", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("playerX") != x;
			}
		});
		phone.tap (Phone.FIRE);
		phone.waitState (Phone.ENTERNAME);
		phone.tap (Phone.SOFT_LEFT);
		phone.waitState (Phone.TEXTSCREEN);
		String table = (String) phone.get ("textBody");
		assertTrue (table, table.contains ("01. NORVIK ** "));
		phone.tap (Phone.FIRE);
		phone.waitState (Phone.TITLESCREEN);
	}
}
