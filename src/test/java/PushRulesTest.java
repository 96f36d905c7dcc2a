/*
 * Plays level 3 to the two stones near the door and checks the push rules by cast and by walking.
 * Push and pull magic move stone 0 by 8, a pull cannot put it onto the type 14 tile, and walking
 * pushes move no stone into the door or onto that tile.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules of pushes in level 3: push and pull from a distance, no stone onto a type 14 tile or into a wall. */
public class PushRulesTest {
	private Phone phone;

	/**
	 * Reads the x of one stone from the live array.
	 */
	private int stoneX (int index) throws Exception {
		return ((int[]) phone.get ("stoneXs"))[index];
	}

	/**
	 * Selects the magic with DOWN and casts it with FIRE.
	 */
	private void cast (int magic) throws Exception {
		phone.select (magic);
		phone.tap (Phone.FIRE);
	}

	/**
	 * The stone must also be at rest, so the next cast starts from a still stone.
	 */
	private void waitStoneX (final int index, final int x) throws Exception {
		phone.waitFor ("stone " + index + " at " + x, new Phone.Condition() {
			public boolean holds () throws Exception {
				return stoneX (index) == x && phone.num ("movingStoneCount") == 0;
			}
		});
	}

	@Test
	public void stonesStopAtWallsAndTypeFourteenTiles () throws Exception {
		phone = Phone.start();
		phone.newGameAt (3);
		// The long timeout allows for deaths on the way; dying must be false so the player stands
		// there alive.
		phone.hold (Phone.RIGHT, "the stones in reach", 60000, new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("playerX") >= 384 && !phone.bool ("dying");
			}
		});
		phone.waitFor ("the player to rest", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("velX") == 0;
			}
		});
		// stone 0 stands right of the type 14 tile, stone 1 against the door
		assertEquals (448, stoneX (0));
		// Push moves stone 0 from 448 to 456, and pull brings it back.
		cast (1);
		waitStoneX (0, 456);
		cast (2);
		waitStoneX (0, 448);
		// The second pull would put the stone onto the type 14 tile, so it stays at 448.
		cast (2);
		Thread.sleep (1000);
		assertEquals ("no pull onto the type 14 tile", 448, stoneX (0));

		// RIGHT is held before UP is tapped, so the jump carries the player over stone 0.
		phone.down (Phone.RIGHT);
		Thread.sleep (150);
		phone.tap (Phone.UP);
		phone.waitFor ("the jump over the first stone", new Phone.Condition() {
			public boolean holds () throws Exception {
				return phone.num ("playerX") >= 464 && phone.bool ("onGround") && phone.num ("playerY") == 80;
			}
		});
		Thread.sleep (1000);
		phone.up (Phone.RIGHT);
		// A second of holding RIGHT against stone 1 must leave it at 496, next to the door.
		assertEquals ("no push into the door", 496, stoneX (1));

		// Walking left turns the player and brings it next to stone 0; holding LEFT there must not
		// push it onto the tile.
		phone.hold (Phone.LEFT, "the push attempts to the left", new Phone.Condition() {
			public boolean holds () throws Exception {
				return !phone.bool ("facingRight") && phone.num ("playerX") < 468;
			}
		});
		phone.down (Phone.LEFT);
		Thread.sleep (1000);
		phone.up (Phone.LEFT);
		assertEquals ("no push onto the type 14 tile", 448, stoneX (0));
	}
}
