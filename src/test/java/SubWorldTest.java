/*
 * Walks through the pits of level 2 into sub-worlds and back, checking the state kept for world 0.
 * It saves and loads inside sub-world 1, then reaches sub-world 3, where the power item lets one
 * push move two touching stones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: the pits of level 2 lead into sub-worlds and back; a game saved there loads there; power. */
public class SubWorldTest {

	@Test
	public void entersASubWorldSavesThereAndComesBack () throws Exception {
		final Phone phone = Phone.start();
		phone.newGameAt (2);
		// Entering a sub-world keeps world 0's state in the saved arrays at index 0: its door is
		// open and no stone is left.
		phone.hold (Phone.RIGHT, "the first sub-world", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("currentWorld") == 1;
			}
		});
		assertTrue ("world 0 kept its open door", ((boolean[]) phone.get ("savedDoorOpened"))[0]);
		assertEquals (0, ((int[]) phone.get ("savedStoneCounts"))[0]);
		phone.hold (Phone.RIGHT, "the push item", new Phone.Condition() {
			public boolean holds () throws Exception {
				// Index 1 of magicCounts is the push magic, as in the other tests.
				return ((byte[]) phone.get ("magicCounts"))[1] == 1;
			}
		});
		// The position is taken at rest, so the loaded game can be compared with it exactly.
		phone.waitFor ("the player to rest", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("velX") == 0;
			}
		});
		int playerX = phone.num ("playerX");
		phone.choose ("SAVE GAME");
		phone.quit (Phone.SOFT_RIGHT);

		phone.choose ("LOAD GAME");
		phone.waitState (Phone.GAME);
		// The load must restore sub-world 1 itself, with its items and enemy, and not world 0.
		assertEquals (2, phone.num ("currentLevel"));
		assertEquals (1, phone.num ("currentWorld"));
		assertEquals (playerX, phone.num ("playerX"));
		assertEquals (1, ((byte[]) phone.get ("magicCounts"))[1]);
		assertEquals ("the sub-world's enemy", 22, ((byte[]) phone.get ("objectTypes"))[0]);

		phone.choose ("CONTINUE");
		// World 0 must still have its door open when the player comes back.
		phone.hold (Phone.RIGHT, "the way back to world 0", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("currentWorld") == 0 && phone.bool ("doorOpened");
			}
		});
		phone.hold (Phone.RIGHT, "the second sub-world", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("currentWorld") == 2;
			}
		});

		// the third sub-world: with the power item a push moves two touching stones
		phone.hold (Phone.RIGHT, "the power item of the third sub-world", new Phone.Condition() {
			// Index 0 of magicCounts is the power item.
			public boolean holds () throws Exception {
				return phone.num ("currentWorld") == 3 && ((byte[]) phone.get ("magicCounts"))[0] == 1;
			}
		});
		// The clone keeps the old positions, since the field returns the live array that the game
		// keeps changing.
		final int[] xs = ((int[]) phone.get ("stoneXs")).clone();
		phone.hold (Phone.RIGHT, "the first push", new Phone.Condition() {
			public boolean holds () throws Exception {
				return ((int[]) phone.get ("stoneXs"))[0] != xs[0];
			}
		});
		phone.waitFor ("the chain to slide", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("movingStoneCount") == 0;
			}
		});
		// With power, both touching stones move one step of 8.
		assertEquals (xs[0] + 8, ((int[]) phone.get ("stoneXs"))[0]);
		assertEquals (xs[1] + 8, ((int[]) phone.get ("stoneXs"))[1]);
	}
}
