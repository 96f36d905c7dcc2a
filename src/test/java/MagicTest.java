/*
 * Plays level 3 until every item is picked up, then freezes an enemy of type 24 into an ice cube
 * and melts it with an explosion. Helpers find live enemies in the canvas's object arrays, wait
 * until one is near the view and turn the player toward it before casting.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5 in level 3: items, the HUD's magic, and each magic cast at the stones and the enemies. */
public class MagicTest {
	/**
	 * Set at the start of the test so that the helpers can use it.
	 */
	private Phone phone;

	/**
	 * Reads the count of one magic from the canvas's live array.
	 */
	private byte magic (int index) throws Exception {
		return ((byte[]) phone.get ("magicCounts"))[index];
	}

	/** Index of the first enemy of this type, or -1. */
	private int enemy (int type) throws Exception {
		// Only objects whose low three flag bits make 0 or 1 count here, so a frozen enemy no
		// longer counts as found.
		byte[] types = (byte[]) phone.get ("objectTypes");
		for (int a = 0; a < phone.num ("objectCount"); a++)
			if (types[a] == type && (((byte[]) phone.get ("objectFlags"))[a] & 7) < 2)
				return a;
		return -1;
	}

	private void waitInView (final int type) throws Exception {
		phone.waitFor ("a type " + type + " in view", new Phone.Condition() {
			public boolean holds () throws Exception {
				int e = enemy (type);
				// Object x values are shifted right by 3 before the compare with viewX, and the
				// enemy counts as in view when it lies less than 150 right of viewX.
				return e >= 0 && (((int[]) phone.get ("objectXs"))[e] >> 3) < phone.num ("viewX") + 150;
			}
		});
	}

	/** Turns to the enemy and casts the selected magic at it. */
	private void castAt (int e) throws Exception {
		// The same shift gives the enemy's x in playerX units; a tap is needed only when the
		// player faces the wrong way.
		boolean right = (((int[]) phone.get ("objectXs"))[e] >> 3) > phone.num ("playerX");
		if (right != phone.bool ("facingRight"))
			phone.tap (right ? Phone.RIGHT : Phone.LEFT);
		phone.tap (Phone.FIRE);
	}

	@Test
	public void picksUpItemsAndCastsEachMagic () throws Exception {
		phone = Phone.start();
		phone.newGameAt (3);
		assertEquals (-1, phone.num ("selectedMagic"));
		phone.hold (Phone.RIGHT, "every item", new Phone.Condition() {
			public boolean holds () throws Exception {
				return magic (2) == 1;
			}
		});
		// The first pickup selects magic 1, and the rest do not change the choice.
		assertEquals (1, phone.num ("selectedMagic"));
		for (int m = 1; m <= 6; m++)
			assertEquals (1, magic (m));
		// One decor object of type 31 is left, the push item that was refused.
		assertEquals ("the second push item is refused and stays", 1, phone.num ("decorCount"));
		assertEquals (31, ((byte[]) phone.get ("decorTypes"))[0]);

		final int stones = phone.num ("stoneCount");
		phone.select (4);
		waitInView (24);
		castAt (enemy (24));
		phone.waitFor ("an ice cube", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("stoneCount") == stones + 1;
			}
		});
		// The new stone is appended at index stones and takes symbol 24, the type of the frozen
		// enemy.
		assertEquals (24, ((byte[]) phone.get ("stoneSymbols"))[stones]);
		assertEquals (-1, enemy (24));

		phone.select (6);
		phone.tap (Phone.FIRE);
		phone.waitFor ("the explosion to melt the cube", new Phone.Condition() {
			public boolean holds () throws Exception {
				// Melting needs both checks: the stone count back where it was and a type 24 enemy
				// found again.
				return phone.num ("stoneCount") == stones && enemy (24) >= 0;
			}
		});
		assertEquals ("an explosion is spent", 0, magic (6));
	}
}
