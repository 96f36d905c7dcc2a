/*
 * Starts a new game and solves level 1 with RIGHT held. It checks the score and lives after each
 * combo, the opened door and the result dialog's time bonus, then that FIRE starts level 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 3 and 4: a new game, level 1 solved by key presses, and on to level 2. */
public class LevelTest {

	@Test
	public void solvesLevelOneAndStartsLevelTwo () throws Exception {
		final Phone phone = Phone.start();
		phone.choose ("NEW GAME");
		phone.waitState (Phone.GAME);
		assertEquals (1, phone.num ("currentLevel"));
		assertEquals (3, phone.num ("lives"));
		assertEquals (0, phone.num ("score"));
		assertEquals ("LEVEL 1", phone.get ("messageText"));
		phone.waitFor ("the level music", new Phone.Condition() {
			public boolean holds () {
				return "/top.mid".equals (phone.canvas.currentMusic);
			}
		});
		// Stone 8 moves with the first push, so a change in its x marks that push.
		final int stoneX = ((int[]) phone.get ("stoneXs"))[8];

		// the first push ends: the four touching pairs on the shelf dissolve in one combo
		phone.hold (Phone.RIGHT, "a stone pushed", new Phone.Condition() {
			public boolean holds () throws Exception {
				return ((int[]) phone.get ("stoneXs"))[8] != stoneX;
			}
		});
		phone.waitFor ("the shelf pairs to dissolve", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("stoneCount") == 2;
			}
		});
		// 640 is the sum in the message, with each pair in the one combo scoring more than the one
		// before.
		assertEquals ("10 + 10 + 20 + 40 + 80 + 160 + 160 + 160", 640, phone.num ("score"));
		assertEquals ("a life at 500 points", 4, phone.num ("lives"));

		phone.hold (Phone.RIGHT, "the pair to dissolve and the door to open", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("stoneCount") == 0 && phone.bool ("doorOpened");
			}
		});
		assertEquals ("DOOR OPENED!", phone.get ("messageText"));
		// The last pair adds 20 to the 640.
		assertEquals (660, phone.num ("score"));
		phone.solveLevel();
		String result = (String) phone.get ("dialogText");
		assertTrue (result, result.startsWith ("LEVEL SOLVED!##  TIME: 00:0"));
		// The bonus is cut out of the dialog text, which can span lines, so (?s) lets the dot
		// match line breaks.
		int bonus = Integer.parseInt (result.replaceAll ("(?s).*BONUS: (\\d+).*", "$1"));
		// The TIME prefix keeps the level under ten seconds, and the bonus must lie just under
		// 1000.
		assertTrue (bonus > 980 && bonus <= 1000);
		assertEquals (660 + bonus, phone.num ("score"));
		// From 4 lives, the life item and the life at 1500 points give 6, since 660 plus the bonus
		// is over 1500.
		assertEquals ("the life item and a life at 1500", 6, phone.num ("lives"));

		phone.tap (Phone.FIRE);
		phone.waitState (Phone.GAME);
		assertEquals (2, phone.num ("currentLevel"));
		assertEquals ("LEVEL 2", phone.get ("messageText"));
	}
}
