/*
 * Runs a puzzle platform game as a full-screen MIDP canvas. A worker thread running run() calls
 * update() and paint() at a fixed tick, and gameState picks which update and draw routines handle
 * that tick: title demo, play, menus, text screens, name entry or ending. Level content is read
 * from resources into parallel arrays for stones, enemies, triggers and pickups. A per-column long
 * bitmask, collisionBits, marks solid 8-pixel cells. Each of up to four areas of a level keeps its
 * arrays in the saved* slots, which saveLevelSlot and restoreLevelSlot swap by reference. The map
 * is drawn through a wrapping tile buffer image patched only where the view scrolls or a tile
 * changes, and settings, high scores and a saved game live in three records of one record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * The Runnable side is the game loop in run(); key and show/hide callbacks only change flags that
 * the loop reads on its next tick.
 */
public final class PuzzleCanvas extends FullCanvas implements Runnable {

	/**
	 * 1 means music on, 0 off; loaded from and saved to the first byte of the settings record.
	 */
	public byte musicMode;
	/**
	 * Resource name of the looping track now playing, or null; lets playMusic skip restarting the
	 * same track.
	 */
	public String currentMusic = null;
	private Player player = null;

	private PuzzleLand midlet;
	private Random random;

	private int screenWidth;
	private int screenHeight;
	/**
	 * One of the constants below; update() and paint() switch on it, and repaintNow briefly
	 * overrides it with LOADING.
	 */
	private int gameState;
	private static final int STARTUP			= 0;
	private static final int GAME				= 1; 
	private static final int EXIT				= 2;
	private static final int TITLESCREEN		= 3;
	private static final int TEXTSCREEN			= 4;
	private static final int LOADING			= 5;
	private static final int ENTERNAME			= 6;
	private static final int LEVELRESULT		= 7;
	private static final int ENDING				= 8;
	private static final int HELP				= 9;
	private static final int ASKQUIT			= 10;

	// message box positions
	private static final byte MP_CENTER			= 0;
	private static final byte MP_TOP			= 1;

	/**
	 * Starts a MIDI resource, replacing any current track. A repeating request for the track
	 * already in currentMusic returns at once, so re-entering a level does not restart its music.
	 * A one-shot request first clears currentMusic, so the next repeating call is not skipped. The
	 * volume is scaled by 25 onto VolumeControl's 0 to 100 range, so the 3 that every caller
	 * passes gives 75. Any failure is swallowed and leaves the game silent.
	 */
	private final void				playMusic (String name, int volume, boolean repeat) {
		if (repeat) {
			if (currentMusic != null)
				if (currentMusic.compareTo(name) == 0)
					return;
		}
		else currentMusic = null;
		stopMusic();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(name), "audio/midi");
			// A loop count of -1 repeats without end; 1 plays once.
			player.setLoopCount(repeat ? -1 : 1);
			player.realize();
			try {
				// Players may offer no volume control, so a null control or a failure here only
				// skips the volume setting and playback still starts.
				VolumeControl vc = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
				if (vc != null)
					vc.setLevel(volume * 25);
			} catch(Exception ignored) {}
			player.prefetch();
			player.start();
			// Recorded only after start succeeded, so a failed attempt leaves currentMusic null
			// and a later request tries again.
			currentMusic = name;
			try {
				Thread.sleep(250);
			} catch(Exception ignored) {}
		} catch (Exception ignored) {}
	}

	/**
	 * Releases the player in stop, deallocate, close order and drops it. currentMusic is cleared
	 * even when nothing was playing, so the next repeating playMusic call builds a new player.
	 */
	private final void				stopMusic () {
		if (player != null) {
			try {
				player.stop();
				player.deallocate();
				player.close();
				try { 
					Thread.sleep(250);
				} catch (Exception ignored) {}
			} catch (Exception ignored) {}
			player = null;
		}
		currentMusic = null;
	}

	/**
	 * Set by showNotify and cleared by hideNotify; run() paints only while it is true.
	 */
	public	boolean visible = false;
	/**
	 * run() loops until this becomes true, then stops the music and ends the MIDlet.
	 */
	public	boolean stopped = false;

	/**
	 * Music starts on until loadSettings reads the stored choice, and the random generator is
	 * seeded from the clock. Screen size is read once here and not re-read later. STARTUP makes
	 * the first update() call load images and settings.
	 */
	public 				PuzzleCanvas (PuzzleLand midlet) {
		musicMode = 1;
		currentMusic = null;
		player = null;

		this.midlet = midlet;
		random = new Random(System.currentTimeMillis());
		gameState = STARTUP;
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Blocks the calling thread, polling every 50 ms, until fireHeld is set by keyPressed. It can
	 * only return when called from a thread other than the one that delivers key events. Once the
	 * MIDlet is stopping, a later failure in the same pass shows nothing more.
	 */
	private final void			showError () {
		if (stopped)
			return;
		Alert alert = new Alert ("Error",
				"A program error occured. Close this dialog, quit the game with the Fire-Key and restart.", null,
				AlertType.ERROR);
		alert.setTimeout (Alert.FOREVER);
		midlet.display.setCurrent (alert, this);
		while (!fireHeld) {
			try {
				Thread.sleep (50);
			} catch (Exception ignored) {}
		}
		// Reached only after Fire was pressed; the MIDlet is then destroyed.
		midlet.destroyApp (true);
	}

	/**
	 * When the canvas is hidden with music on, the track is stopped and musicMode switched to 0,
	 * so music stays off until re-enabled from the menu. That change is not written to the
	 * settings record.
	 */
	public void			hideNotify () {
		if (visible) {
			visible = false;
			if (musicMode == 1) {
				stopMusic();
				musicMode = 0;
			}
		}
		// The clock runs only in a level with the menu closed and not paused; elsewhere it has
		// already stopped, and adding the elapsed time again would count it twice.
		if (!paused) {
			paused = true;
			if (gameState == GAME && !menuOpen)
				accumulateTime();
		}
	}

	/**
	 * Refreshes the MUSIC menu label (action 11) on return to view, because hideNotify may have
	 * switched music off while the menu was open.
	 */
	public void			showNotify () {
		if (!visible && menuItems != null) {
			for (int a = 0; a < menuActions.length; a++)
				if (menuActions[a] == 11)
					menuItems[a] = musicMode == 1 ? "MUSIC: ON" : "MUSIC: OFF";
		}
		visible = true;
	}

	/**
	 * Fixed-rate loop. update() runs twice per pass, before and after painting, and any true
	 * result requests a repaint. The repaint is drawn only while the canvas is visible and is held
	 * over until it is. The sleep keeps each pass near TPF minus idle milliseconds: with 20 ms of
	 * work, delay is 30 and the thread sleeps 32, a 52 ms pass. When work exceeds that budget
	 * there is no sleep, and the game slows instead of skipping ticks.
	 */
	public void			run () {
		long now;
		long idle = 10;
		long delay;

		boolean repaint = true;
		while (!stopped) {
			now = System.currentTimeMillis();
			repaint |= update();
			if (visible) {
				if (repaint) {
					repaint = false;
					repaint();
					// Waits for paint to finish, so the second update() of the pass never overlaps
					// a paint.
					serviceRepaints();
				}
			}

			repaint |= update();

			delay = System.currentTimeMillis() - now + idle;
			if (delay < TPF)
				try {
					Thread.sleep(TPF - delay);
				} catch (Exception ignored) {}
		}

		// Leaving the loop stops music and tells the platform that the MIDlet has ended.
		if (musicMode == 1)
			stopMusic();
		midlet.notifyDestroyed();
	}

	/**
	 * Font strip of 6-pixel-wide glyphs read by drawChar; it is loaded first so the LOADING box
	 * can be drawn.
	 */
	private Image								fontImage;
	private Image								arrowsImage;
	/**
	 * Tile sheet, 16 tiles per row, composited onto the level background so drawTile paints opaque
	 * tiles.
	 */
	private Image								tilesetOnBackground;
	private Image								merlinImage;
	private Image								blocksImage;
	private Image								enemiesImage;
	private Image								itemsImage;
	private Image								miscImage;
	/**
	 * Off-screen strip SCREEN_EXTRA_DATA pixels high holding magic icons, lives and score; drawHud
	 * redraws it only when those values change, and paint blits it under the view.
	 */
	private Image								hudImage;
	private Graphics							hudGraphics;
	/**
	 * Animated tile frames composited onto the level background; column 0 serves tile 95, and
	 * columns 1 and 2 serve tiles 94 and 93.
	 */
	private Image								tileAnimOnBackground;
	private Image								numbersImage;

	/**
	 * Six ASCII bytes of the name offered in high-score entry; stored in the settings record.
	 */
	private byte[]								playerName					= new byte[6];

	/**
	 * Direction and fire flags set by keyPressed and cleared by keyReleased; update code also
	 * clears some of them so that a press counts as a single event.
	 */
	private boolean upHeld;
	private boolean downHeld;
	private boolean leftHeld;
	private boolean rightHeld;
	private boolean fireHeld;

	/**
	 * Soft key flags for key codes -6 and -7; the handlers clear them once they have acted on
	 * them.
	 */
	private boolean						 		softKeyLeft;
	private boolean						 		softKeyRight;

	/**
	 * Scratch position and velocity for sweepBlocked and hitsWall, in 1/8-pixel units; after a
	 * blocked sweep they hold the corrected values for the caller.
	 */
	private int									sweepX;
	private int									sweepY;
	private int									sweepDX;
	private int									sweepDY;

	/**
	 * Toggles between 0 and 1 on each animatePlayer call, so animation frames advance every second
	 * tick.
	 */
	private	int									walkFrame;
	/**
	 * Player top-left in pixels. playerPixelX/Y hold the same position in 1/8-pixel units, and
	 * playerX/Y are derived from them by shifting right by 3.
	 */
	private	int									playerX;
	private	int									playerY;
	/**
	 * Last position where the player stood on ground; respawnPlayer starts its search here.
	 */
	private	int									checkpointX;
	private	int									checkpointY;
	/**
	 * Map size in pixels minus one, which is the largest valid coordinate.
	 */
	private	int									mapPixelWidth, mapPixelHeight;
	private	int									playerPixelX;
	private	int									playerPixelY;
	/**
	 * Player velocity in 1/8 pixels per tick, so 16 moves 2 pixels per tick.
	 */
	private	int									velX;
	private	int									velY;
	/**
	 * Frame index within the current animation; spriteCol is animIndex * 16.
	 */
	private	int									animIndex;
	/**
	 * spriteRow is the source x offset in merlinImage, passed as drawSprite's sx; spriteCol is the
	 * source y offset.
	 */
	private	int									spriteRow;
	private	int									spriteCol;
	/**
	 * Ticks of invulnerability after a respawn or area change. paint hides the player while bit 2
	 * is set, so the player blinks every four ticks.
	 */
	private	int									respawnTimer;
	/**
	 * Ticks the player stays locked after starting a push; while it is positive, input is ignored.
	 */
	private	int									stunTimer;
	/**
	 * True from killPlayer until a successful respawn. The title demo also sets it so that falling
	 * stones skip the crush test for the demo player.
	 */
	private	boolean								dying;
	/**
	 * Makes the player play landing frames 6 to 9 after touching ground while standing still.
	 */
	private	boolean								justLanded;
	private boolean								facingRight;
	private	boolean								onGround;
	/**
	 * True when the current stun came from a magic push or pull rather than walking into a stone;
	 * the player then stays in place and can cast again when the stun ends.
	 */
	private	boolean								castFlag;
	private	int									lives;
	private	int									score;
	/**
	 * Lives and score at level start, restored by RESTART LEVEL.
	 */
	private	int									checkpointLives;
	private	int									checkpointScore;
	/**
	 * Index into magicCounts of the magic fired with Fire, 1 to 6, or -1 for none; selectNextMagic
	 * never picks index 0.
	 */
	private	int									selectedMagic;
	/**
	 * Charges per magic, in HUD and help-page order: 0 power, 1 push, 2 pull, 3 fire, 4 ice, 5
	 * mutation, 6 explosion.
	 */
	private	byte[]								magicCounts					= new byte [7];

	/**
	 * Frame of animated tile 95, stepping 1, 2, 1, 0 and repeating; frame 0 draws the static tile.
	 */
	private	int									tileFrameA;
	/**
	 * Frame of tiles 94 and 93, cycling 1, 2, 3, 0.
	 */
	private	int									tileFrameB;
	/**
	 * Counts 0 to 5, so tile frames change every sixth tick.
	 */
	private	int									tileAnimTick;
	private	boolean								tileFrameReverse;

	/**
	 * Single sparkle effect in pixels; it moves by effectDX/DY each tick while effectTtl counts
	 * down.
	 */
	private	int									effectX;
	private	int									effectY;
	private	byte								effectTtl;
	private	byte								effectDX;
	private	byte								effectDY;
	/**
	 * Shared four-frame sparkle animation, advanced every fourth tick through sparkleTick.
	 */
	private	byte								sparkleFrame;
	private	byte								sparkleTick;


	/**
	 * Player projectile in 1/8 pixels; shotX -1 means none is in flight. shotType 0 is fire, 1 ice
	 * and 2 mutation.
	 */
	private	int									shotX;
	private	int									shotY;
	private	int									shotDX;
	private	int									shotDY;
	private	byte								shotType;
	private	byte								shotFrame;
	private	byte								shotTick;

	/**
	 * Enemy projectile in 1/8 pixels; arrowX -1 means none. Only one can exist at a time, and
	 * spitCooldown delays the next.
	 */
	private	int									arrowX;
	private	int									arrowY;
	private	int									arrowDX;
	private	int									arrowDY;
	private	int									spitCooldown;
	private	byte								arrowFrame;
	private	byte								arrowTick;

	/**
	 * Second result of computeTurn: the direction bits after a possible reversal.
	 */
	private	byte								dirFlags;

	/**
	 * Ticks until a random resting stone plays its idle animation.
	 */
	private	int									stoneSpawnTimer;
	/**
	 * Requests a fall and match check on the next updateStoneStates call.
	 */
	private boolean								stonesChanged;

	/**
	 * 0 none, 1 dying, 2 casting; while it is non-zero, updatePlayer only runs updateAnimPhase.
	 */
	private	int									animPhase;
	/**
	 * phaseStep counts steps of the phase, and frameCounter counts ticks within a step.
	 */
	private	int									phaseStep;
	private	int									frameCounter;

	/**
	 * Ids of the stones moved by one push. Three is the most, since power-ups are capped at 2 and
	 * a push moves one more stone than that.
	 */
	private	byte[]								pushedStones				= new byte[3];

	/**
	 * Top-left of the visible part of the map in pixels, clamped to 0..maxViewX and 0..maxViewY.
	 */
	private	int									viewX;
	private	int									viewY;
	private	int									maxViewX;
	private	int									maxViewY;
	/**
	 * Extra distance around the view inside which enemies are updated and drawn; at least 64 and
	 * 32 pixels.
	 */
	private	int									viewMarginX;
	private	int									viewMarginY;
	private	int									currentLevel;
	/**
	 * Active area slot: 0 is the main area, and 1 to 3 are side areas entered through triggers 10
	 * to 12.
	 */
	private	int									currentWorld;
	private	boolean								levelSolved;
	/**
	 * Milliseconds played in this level, added up from timerStart each time the clock stops.
	 */
	private	long								levelElapsed;
	private	long								timerStart;
	/**
	 * Chooses between the two level tracks; saved with the game.
	 */
	private boolean								useTopMusic;

	/**
	 * Target milliseconds per pass of the run loop.
	 */
	private static final int					TPF							= 62;
	/**
	 * Height in pixels of the HUD strip at the bottom of the screen.
	 */
	private static final int					SCREEN_EXTRA_DATA			= 17;

	/**
	 * Raw tile sheet, kept so it can be recomposited over each level's background.
	 */
	private Image								tilesetImage				= null;
	private Image								tileAnimImage				= null;
	/**
	 * Per-area slots 0 to 3. Each live level field below has a saved* twin, and saveLevelSlot and
	 * restoreLevelSlot swap them.
	 */
	private int[]								savedMapCols				= new int[4];
	private int[]								savedMapRows				= new int[4];
	private byte[][][]							savedTileMaps				= new byte[4][][];
	/**
	 * Tile ids by [row][column]; each tile is 16 by 16 pixels.
	 */
	private byte[][]							tileMap;
	private long[][]							savedCollisionBits			= new long[4][];
	/**
	 * Solid cells, one long per 8-pixel column (two per tile column); bit n marks 8-pixel row n. A
	 * long has 64 bits, so at most 64 cell rows (32 tile rows) fit. A resting stone sets two bits
	 * in each of its two columns.
	 */
	private long[]								collisionBits;

	private int[]								savedStoneCounts			= new int[4];
	/**
	 * Number of live stones. The stone arrays are sized for the level's stones plus one per enemy,
	 * so every enemy can be frozen into an extra stone.
	 */
	private int									stoneCount;
	private byte[][]							savedStoneSymbols			= new byte[4][];
	private byte[][]							savedStoneStates			= new byte[4][];
	private byte[][]							savedStoneSubstates			= new byte[4][];
	private byte[][]							savedStoneTimers			= new byte[4][];
	/**
	 * Symbols 1 to 9 are puzzle symbols; 20 to 24 mark an ice cube holding that enemy type.
	 */
	private byte[] 								stoneSymbols;
	/**
	 * 0 resting, 1 idle animation, 2 sliding right, 3 sliding left, 4 falling, 5 just matched, 6
	 * dissolving.
	 */
	private byte[] 								stoneStates;
	/**
	 * Sprite row in blocksImage, used as source y / 16.
	 */
	private byte[] 								stoneSubstates;
	/**
	 * Countdown per state. For sliding stones the low 6 bits count the pixels left and 0x40 marks
	 * the stone nearest the player.
	 */
	private byte[] 								stoneTimers;
	private int[][]								savedStoneXs				= new int[4][];
	private int[][]								savedStoneYs				= new int[4][];
	/**
	 * Stone top-left in plain pixels, unlike enemies and pickups, which are in 1/8 pixels.
	 */
	private int[]								stoneXs;
	private int[]								stoneYs;

	private byte[][]							savedVisibleStones			= new byte[4][];
	private byte[][]							savedMovingStones			= new byte[4][];
	/**
	 * Indices of stones near the view; only these are drawn, pushed and chosen for idle animation.
	 */
	private byte[]								visibleStones;
	/**
	 * Indices of stones in an active state; updateStoneStates walks only these.
	 */
	private byte[]								movingStones;
	private int[]								savedVisibleStoneCounts		= new int[4];
	private int[]								savedMovingStoneCounts		= new int[4];
	private int									visibleStoneCount;
	private int									movingStoneCount;

	private int[]								savedTriggerCounts			= new int[4];
	private int									triggerCount;
	private byte[][]							savedTriggerTypes			= new byte[4][];
	/**
	 * 10 to 12 enter side areas 1 to 3, 13 leaves an area or ends the level, and 14 forbids
	 * pushing a stone next to it.
	 */
	private byte[]								triggerTypes;
	private int[][]								savedTriggerXs				= new int[4][];
	private int[][]								savedTriggerYs				= new int[4][];
	private int[]								triggerXs;
	private int[]								triggerYs;

	private int[]								savedObjectCounts			= new int[4];
	private int									objectCount;
	private byte[][]							savedObjectTypes			= new byte[4][];
	private byte[][]							savedObjectFlags			= new byte[4][];
	private byte[][]							savedObjectStates			= new byte[4][];
	private byte[][]							savedObjectVelX				= new byte[4][];
	private byte[][]							savedObjectVelY				= new byte[4][];
	private byte[][]							savedObjectAnims			= new byte[4][];

	/**
	 * Enemy type, 20 to 24.
	 */
	private byte[]								objectTypes;
	/**
	 * Bits 0 to 2 are the mode (0 normal, 1 alternate behaviour, 2 dying); bits 3 and 4 are a 0 to
	 * 3 step counter that paces animation. 0x20 is the vertical direction of type 20, 0x40 means
	 * facing left, and 0x80 is the direction of a back-and-forth frame sequence.
	 */
	private byte[]								objectFlags;
	/**
	 * Frame index into enemiesImage, decoded by drawEnemy.
	 */
	private byte[]								objectAnims;
	/**
	 * Velocity in 1/8 pixels per tick; while an enemy is dying, objectVelX instead counts its
	 * remaining ticks.
	 */
	private byte[]								objectVelX;
	private byte[]								objectVelY;
	/**
	 * Per-type timer for hovering or attacking; bit 0x40 records that the enemy turned on its last
	 * tick.
	 */
	private byte[]								objectStates;
	private int[][]								savedObjectXs				= new int[4][];
	private int[][]								savedObjectYs				= new int[4][];
	/**
	 * Enemy top-left in 1/8 pixels.
	 */
	private int[]								objectXs;
	private int[]								objectYs;

	private int[]								savedDecorCounts			= new int[4];
	private int									decorCount;
	private byte[][]							savedDecorTypes				= new byte[4][];
	/**
	 * Pickup type 30 to 37: 30 to 36 add one charge of magic index type - 30, and 37 adds a life.
	 */
	private byte[]								decorTypes;
	private int[][]								savedDecorXs				= new int[4][];
	private int[][]								savedDecorYs				= new int[4][];
	/**
	 * Pickup position in 1/8 pixels.
	 */
	private int[]								decorXs;
	private int[]								decorYs;

	private byte[][]							savedVisibleObjects			= new byte[4][];
	private byte[]								visibleObjects;
	private int[]								savedVisibleObjectCounts	= new int[4];
	private int									visibleObjectCount;
	private byte[][]							savedVisibleDecors			= new byte[4][];
	private byte[]								visibleDecors;
	private int[]								savedVisibleDecorCounts		= new int[4];
	private int									visibleDecorCount;

	/**
	 * Per-slot copy of doorReturnX/Y, the position where the player enters that area.
	 */
	private int[]								savedCheckpointXs			= new int[4];
	private int[]								savedCheckpointYs			= new int[4];
	/**
	 * Entry position of the active area in pixels; set from the level file or, for area 0, to
	 * where the player left it.
	 */
	private int				 					doorReturnX;
	private int				 					doorReturnY;
	private boolean[]							savedDoorOpened				= new boolean[4];
	/**
	 * Set after tryOpenDoor has run its check, so later calls do nothing.
	 */
	private boolean		 						doorOpened;
	private long[]								savedLevelTimes				= new long[4];
	/**
	 * Level time target in ms. Time left under it becomes a bonus, and reaching it turns type 23
	 * enemies into chasers.
	 */
	private long								timeLimit;
	private short[]								savedCombos					= new short[4];
	/**
	 * Score step for dissolving stones in a run; reset by any push, freeze or explosion.
	 */
	private short					  			comboBonus;

	private	int									mapCols;
	private	int									mapRows;

	/**
	 * Size of the map view in pixels: the screen minus the HUD strip.
	 */
	private int									viewWidth;
	private int									viewHeight;
	/**
	 * Tiles needed to cover the view, rounded up.
	 */
	private int				 					tilesAcross;
	private int				 					tilesDown;
	/**
	 * Size of the wrapping tile buffer: the view's tiles plus one, or plus three when fitsScreen
	 * is false.
	 */
	private int									bufferWidth;
	private int					 				bufferHeight;
	private int				 					bufferCols;
	private int					 				bufferRows;

	/**
	 * When false, refreshBuffer and refreshBufferEdges also draw one extra tile on each side.
	 */
	private boolean		 						fitsScreen;

	/**
	 * Tile id currently drawn in each buffer cell, or -1 when the cell is empty; lets
	 * updateBufferTile skip unchanged cells.
	 */
	private byte[][]							bufferTiles;
	private Image								viewImage;
	private Graphics							viewGraphics;

	private Image								logoImage					= null;
	private Image 								lettersImage				= null;
	/**
	 * Stops play updates and the level clock; hideNotify also sets it.
	 */
	private boolean				 				paused						= false;
	/**
	 * When true, the joystick scrolls the view instead of moving the player, and the level does
	 * not advance.
	 */
	private boolean				 				overviewMode				= false;
	private boolean								menuOpen					= false;
	/**
	 * Shows the menu hint arrow; it also gates the left soft key opening the menu.
	 */
	private boolean								scrollHintVisible			= false;
	private String[]							menuItems;
	/**
	 * Action code for each menu item; -1 marks an item that navigation skips.
	 */
	private byte[]								menuActions;
	private byte				 				menuIndex;
	/**
	 * Ticks left to show messageText; the title screen and name entry reuse it as a blink counter.
	 */
	private byte				 				messageTimer;
	private byte				 				messagePosition;
	private String				 				messageText;
	/**
	 * Level result text with lines split at '#'; dialogWidth/Height come from a measuring pass of
	 * drawDialog.
	 */
	private String				 				dialogText;
	private int				 					dialogWidth;
	private int				 					dialogHeight;

	/**
	 * State to resume when a text screen or the quit prompt closes.
	 */
	private int				 					returnState;
	/**
	 * Top of the text box and the gap below it, in pixels.
	 */
	private int									textTop;
	private int									textBottomGap;
	/**
	 * First line shown. textMaxScroll is total lines minus visible lines and is negative when the
	 * text fits.
	 */
	private int									textScroll;
	private int				 					textMaxScroll;
	/**
	 * Whether the menu was open when a text screen opened, so closing the text reopens the menu.
	 */
	private boolean				  				menuWasOpen;

	private String				 				textBody;
	/**
	 * Copy of the high-score record during name entry: 10 entries of 11 bytes, each a 4-byte
	 * score, 6 name bytes and a level byte.
	 */
	private byte[]								highscoreTable;
	private byte				 				highscoreSlot;
	/**
	 * nameCursor is the position 0 to 5 in playerName being edited; charCursor is the selected
	 * cell 0 to 39 of the character grid.
	 */
	private byte				 				nameCursor;
	private byte				 				charCursor;
	/**
	 * Screen positions of the name field and of the grid's first row, captured while the entry
	 * screen is drawn.
	 */
	private int				 					nameStartX;
	private int				 					nameRowY;
	private int				 					digitsStartX;
	private int				 					digitsRowY;
	private boolean	  							nameCursorBright;
	private boolean								levelSolvedUnused;
	private byte				 				helpPage					= 0;
	/**
	 * Help texts, where '#' forces a line break. Pages 3 to 9 describe magic indices 0 to 6 and
	 * are shown with that item's icon.
	 */
	private String[]							helpPages					= {
		"USE THE JOYSTICK TO MOVE THE MAGICIAN - LEFT AND " +
		"RIGHT FOR THE DESIRED DIRECTION, AND UP TO JUMP. " +
		"FOR HIGHER JUMPS YOU WILL NEED SOME SPEED. " +
		"PRESS THE JOYSTICK DOWN TO CHANGE FROM ONE MAGIC " +
		"TO ANOTHER AND FOR FIRING PUSH THE JOYSTICK. " +
		"ALTERNATIVELY YOU CAN ALSO USE THE KEYS 2, 4, " +
		"6, 8 AND 5.##FOR ORIENTATION IN A LEVEL YOU " +
		"CAN USE THE OVERVIEW MODE. PRESS THE RIGHT MENU " +
		"KEY AND MOVE WITH THE JOYSTICK THROUGH THE " +
		"LEVEL. PRESS THE RIGHT MENU KEY AGAIN TO END " +
		"OVERVIEW MODE.",
		"EACH LEVEL IS A UNIQUE PUZZLE WITH THE GOAL TO " +
		"DISSOLVE ALL PUZZLE STONES. THE STONES WILL " +
		"DISSOLVE WHEN AT LEAST 2 STONES WITH THE SAME " +
		"SYMBOL LIE ON TOP OR NEXT TO EACH OTHER. THIS " +
		"IS ACHIEVED THROUGH MOVING THE STONES BY THE " +
		"MAGICIAN. FOR AN UNEVEN NUMBER OF SIMILAR STONES " +
		"IT WILL BE NECESSARY TO PLACE 2 STONES IN A " +
		"WAY, THAT YOU HAVE SPACE FOR A THIRD STONE TO " +
		"BE PLACED IN BETWEEN. THE 3 STONES WILL DISSOLVE " +
		"TOGETHER.##IF A SINGLE STONE REMAINS OR YOU " +
		"REACHED A POINT WITH NO WAY OUT, YOU HAVE TO " +
		"START THE LEVEL AGAIN. IN DOING SO YOU WILL " +
		"LOSE ALL MAGICS AND THE NUMBER OF YOUR LIFES AS " +
		"WELL AS YOUR SCORE WILL BE RESET.##IF ALL " +
		"STONES ARE DISSOLVED THE DOOR AT THE END OF THE " +
		"LEVEL WILL OPEN AND THE NEXT LEVEL STARTS.",
		"SOME PUZZLES - TO BE HONEST, NEARLY ALL OF THEM - " +
		"WILL NOT BE SOLVED BY JUST MOVING AROUND THE " +
		"STONES. TO DISSOLVE THE STONES IT IS OFTEN " +
		"NECESSARY TO OVERCOME STAIRS OR THE LIKE - YOU " +
		"WOULD BE QUITE HELPLESS WITHOUT SOME MAGIC.##YOU " +
		"WILL FIND THE MAGICS THAT HELP YOU THROUGHOUT " +
		"THE LEVELS. THEY ARE VALID FOR ONLY THE CURRENT " +
		"LEVEL.",
		"MAGICAL POWER##WITH THIS MAGIC YOU CAN MOVE " +
		"UP TO 3 STONES AT ONCE, DEPENDING ON HOW MANY " +
		"YOU COLLECTED. THIS AFFECTS THE MAGICAL PUSH AS " +
		"WELL.##THE MAGICAL POWER IS ACTIVATED AS SOON " +
		"AS IT IS COLLECTED, YOU DO NOT HAVE TO ACTIVATE " +
		"IT MANUALLY. YOU CAN COLLECT UP TO 2 POWER-UPS IN " +
		"A LEVEL.",
		"MAGICAL PUSH##STONES CAN BE MOVED FROM A " +
		"DISTANCE BUT VISUAL CONTACT IS NEEDED.",
		"MAGICAL PULL##IS USED TO PULL STONES IN " +
		"YOUR DIRECTION - THIS IS NEEDED FOR EXAMPLE TO MOVE " +
		"STONES OVER STAIRS. VISUAL CONTACT IS NEEDED " +
		"HERE AS WELL.",
		"FIRE MAGIC##WITH ITS HELP THE MAGICIAN CAN KILL " +
		"ENEMIES.##BUT BE WARNED: DO NOT IMMEDIATELY " +
		"DESTROY ALL OF YOUR ENEMIES. SOME OF THEM CAN " +
		"BE HELPFUL SOMETIMES.",
		"ICE MAGIC##TRANSFORMS AN ENEMY INTO AN ICE " +
		"CUBE.##HINT: WITH AN ICE CUBE YOU CAN FILL HOLES TO " +
		"MOVE PUZZLE STONES OVER THEM. OTHERWISE THE ICE " +
		"CUBES ARE LIKE PUZZLE STONES, MEANING TWO ICE " +
		"CUBES CONTAINING THE SAME ENEMY CAN BE DISSOVLED " +
		"AS WELL.",
		"MUTATION MAGIC##TRANSFORMS AN ENEMY INTO ANOTHER. " +
		"THE MUTATION FOLLOWS CERTAIN RULES, BUT YOU " +
		"SHOULD FIND THEM OUT FOR YOURSELF...",
		"EXPLOSION MAGIC##ALL ENEMIES WITHIN SIGHT WILL " +
		"BE DESTROYED. BUT BE CAREFULL: ICE CUBES WILL " +
		"MELT BY THIS MAGIC!##THE EXPLOSION MAGIC IS " +
		"LIMITED AND CAN ONLY BE USED AS OFTEN AS YOU " +
		"COLLECTED IT."
	};

	/**
	 * Startup sequence run by the first update(). The font loads first so repaintNow can show the
	 * loading box, settings are read before any music can start, and the view buffer is built
	 * before showTitle draws into it.
	 */
	private final void loadImages () {
		fontImage 					= loadImage (fontImage, "/font.png");
		repaintNow();
		numbersImage				= loadImage (numbersImage, "/numbers.png");

		// Creates the store on first run, so loadSettings finds a record to read.
		ensureSaveData ();
		loadSettings();

		arrowsImage					= loadImage (arrowsImage, "/arrows.png");
		merlinImage					= loadImage (merlinImage, "/merlin.png");
		blocksImage					= loadImage (blocksImage, "/blocks.png");
		enemiesImage				= loadImage (enemiesImage, "/enemies.png");
		itemsImage					= loadImage (itemsImage, "/items.png");
		miscImage					= loadImage (miscImage, "/misc.png");
		// A mutable image, so drawHud can draw into it through hudGraphics.
		hudImage					= Image.createImage (screenWidth, SCREEN_EXTRA_DATA);
		hudGraphics					= hudImage.getGraphics();

		// The view fills the screen above the HUD strip.
		setViewSize (screenWidth, screenHeight - SCREEN_EXTRA_DATA, true);
		createBuffers ();
		// Enemy activity margins are half of what the view lacks toward 386 by 324, floored at 64
		// and 32. A 176 by 191 view gives (386-176)>>1 = 105 and (324-191)>>1 = 66.
		viewMarginX					= (386 - viewWidth) >> 1;
		viewMarginY					= (324 - viewHeight) >> 1;
		if (viewMarginX < 64) viewMarginX = 64;
		if (viewMarginY < 32) viewMarginY = 32;

		showTitle();
	}

	/**
	 * Fills an empty store with three records, created in id order 1, 2, 3: settings, a default
	 * high-score table, and a one-byte placeholder that hasSavedGame reads as no saved game.
	 */
	private final void ensureSaveData () {
		try {
			RecordStore save = RecordStore.openRecordStore (
					"PuzzleData", true);
			if (save.getNumRecords() == 0) {
				byte[] settings = new byte [11];
				settings[0] = musicMode;
				writeString (settings, 1, "NORVIK");
				// Only 7 of the 11 bytes are stored: the music flag and six name bytes.
				// saveSettings later writes all 11.
				save.addRecord (settings, 0, 7);
				byte[] highscores = new byte [110];
				int co = 0;
				// Ten entries of 11 bytes: scores from 1000 down to 100, a default six-letter name
				// and level 1.
				for (int a = 0; a < 10; a++) {
					co += writeInt (highscores, co, (10 - a) * 100);
					co += writeString (highscores, co, "NORVIK");
					highscores[co++] = 1;
				}
				save.addRecord (highscores, 0, 110);
				// Record 3 starts as a single zero byte.
				highscores[0] = 0;
				save.addRecord (highscores, 0, 1);
			}
			save.closeRecordStore ();
		} catch (Exception ignored) {
			showError();
		}
	}

	/**
	 * Record 1 layout: byte 0 is the music flag, and bytes 1 to 6 are the player name.
	 */
	private final void loadSettings () {
		byte[] data = readRecord (1);
		musicMode = data[0];
		System.arraycopy (data, 1, playerName, 0, 6);
	}

	private final void saveSettings () {
		byte[] data = new byte [11];
		data[0] = musicMode;
		System.arraycopy (playerName, 0, data, 1, 6);
		writeRecord (1, data);
	}

	/**
	 * Writes i big-endian into four bytes and returns 4 so callers can advance their offset; 1000
	 * becomes 00 00 03 E8.
	 */
	private int writeInt (byte[] data, int offset, int i) {
		int pos = 24;
		for (int a = 0; a < 4; a++) {
			data[offset + a] = (byte) ((i >>> pos) & 0xFF);
			pos -= 8;
		}
		return 4;
	}

	/**
	 * Inverse of writeInt. Shifting sign-extends each byte, so it is masked to its own 8 bits: E8,
	 * read as -24 at shift 0, still yields 0xE8.
	 */
	private int readInt (byte[] data, int offset) {
		int pos = 24;
		int res = 0;
		for (int a = 0; a < 4; a++) {
			res |= (data[offset + a] << pos) & (0xFF << pos);
			pos -= 8;
		}
		return res;
	}

	/**
	 * Writes the whole game into record 3: player, effect and projectile state, then each area
	 * slot's stones, moving list, enemies and pickups. Tile maps, collision and triggers are not
	 * stored; loadLevelData rebuilds them from the level resource when the game continues.
	 */
	private final void saveGame () {
		// Puts the live arrays back into their slot, so the loop below sees current data.
		saveLevelSlot (currentWorld);

		int co = 0;
		// 129 bytes of fixed fields. A present slot adds 56 bytes of lengths and counts, plus 12
		// per stone, 1 per moving entry, 14 per enemy and 9 per pickup; an absent slot adds 4.
		int num = 129;
		for (int a = 0; a < 4; a++) {
			if (savedVisibleStones[a] != null) {
				num += 56;
				num += savedStoneCounts[a] * 12
				       + savedMovingStoneCounts[a]
				       + savedObjectCounts[a] * 14
				       + savedDecorCounts[a] * 9;
			}
			else
				num += 4;
		}

		byte[] data = new byte [num];

		// Field order and widths here must match loadGame exactly.
		data[co++] = (byte) currentLevel;
		data[co++] = (byte) currentWorld;
		data[co++] = (byte) lives;
		data[co++] = (byte) checkpointLives;
		co += writeInt (data, co, score);
		co += writeInt (data, co, checkpointScore);
		co += writeInt (data, co, (int) levelElapsed);
		data[co++] = (byte) (useTopMusic ? 1 : 0);
		co += writeInt (data, co, playerX);
		co += writeInt (data, co, playerY);
		co += writeInt (data, co, checkpointX);
		co += writeInt (data, co, checkpointY);
		co += writeInt (data, co, playerPixelX);
		co += writeInt (data, co, playerPixelY);
		data[co++] = (byte) velX;
		data[co++] = (byte) velY;
		co += writeInt (data, co, animIndex);
		co += writeInt (data, co, spriteRow);
		co += writeInt (data, co, spriteCol);
		co += writeInt (data, co, respawnTimer);
		data[co++] = (byte) stunTimer;
		data[co++] = (byte) (castFlag ? 1 : 0);
		data[co++] = (byte) (dying ? 1 : 0);
		data[co++] = (byte) (justLanded ? 1 : 0);
		data[co++] = (byte) (facingRight ? 1 : 0);
		data[co++] = (byte) (onGround ? 1 : 0);
		co += writeInt (data, co, animPhase);
		co += writeInt (data, co, phaseStep);
		co += writeInt (data, co, frameCounter);

		data[co++] = (byte) selectedMagic;
		for (int a = 0; a < 7; a++)
			data[co++] = magicCounts[a];

		data[co++] = effectTtl;
		co += writeInt (data, co, effectX);
		co += writeInt (data, co, effectY);
		data[co++] = effectDX;
		data[co++] = effectDY;

		data[co++] = shotType;
		co += writeInt (data, co, shotX);
		co += writeInt (data, co, shotY);
		co += writeInt (data, co, shotDX);
		co += writeInt (data, co, shotDY);

		co += writeInt (data, co, arrowX);
		co += writeInt (data, co, arrowY);
		co += writeInt (data, co, arrowDX);
		co += writeInt (data, co, arrowDY);

		for (int a = 0; a < 4; a++) {
			// A slot counts as present when it has a visible-stone array; unused areas keep null
			// arrays after clearLevelData.
			if (savedVisibleStones[a] != null) {
				// The first int of a slot is its visibleStones length, and loadGame treats 0 as an
				// absent slot, so an empty array is written as -1.
				co += writeInt (data, co, savedVisibleStones[a].length == 0 ? -1
						: savedVisibleStones[a].length);
				// These lengths size the arrays that loadGame allocates, and they may exceed the
				// counts written after them.
				co += writeInt (data, co, savedVisibleObjects[a].length);
				co += writeInt (data, co, savedVisibleDecors[a].length);
				co += writeInt (data, co, savedMovingStones[a].length);
				co += writeInt (data, co, savedStoneSymbols[a].length);
				co += writeInt (data, co, savedObjectTypes[a].length);
				co += writeInt (data, co, savedDecorTypes[a].length);
				co += writeInt (data, co, savedCheckpointXs[a]);
				co += writeInt (data, co, savedCheckpointYs[a]);
				co += writeInt (data, co, savedCombos[a]);

				co += writeInt (data, co, savedStoneCounts[a]);
				for (int b = 0; b < savedStoneCounts[a]; b++) {
					data[co++] = savedStoneSymbols[a][b];
					data[co++] = savedStoneStates[a][b];
					data[co++] = savedStoneSubstates[a][b];
					data[co++] = savedStoneTimers[a][b];
					co += writeInt (data, co, savedStoneXs[a][b]);
					co += writeInt (data, co, savedStoneYs[a][b]);
				}

				co += writeInt (data, co, savedMovingStoneCounts[a]);
				for (int b = 0; b < savedMovingStoneCounts[a]; b++)
					data[co++] = savedMovingStones[a][b];

				co += writeInt (data, co, savedObjectCounts[a]);
				for (int b = 0; b < savedObjectCounts[a]; b++) {
					data[co++] = savedObjectTypes[a][b];
					data[co++] = savedObjectFlags[a][b];
					data[co++] = savedObjectAnims[a][b];
					data[co++] = savedObjectVelX[a][b];
					data[co++] = savedObjectVelY[a][b];
					data[co++] = savedObjectStates[a][b];
					co += writeInt (data, co, savedObjectXs[a][b]);
					co += writeInt (data, co, savedObjectYs[a][b]);
				}

				co += writeInt (data, co, savedDecorCounts[a]);
				for (int b = 0; b < savedDecorCounts[a]; b++) {
					data[co++] = savedDecorTypes[a][b];
					co += writeInt (data, co, savedDecorXs[a][b]);
					co += writeInt (data, co, savedDecorYs[a][b]);
				}
			}
			else
				co += writeInt (data, co, 0);
		}
		writeRecord (3, data);
	}

	/**
	 * Reads record 3 in saveGame's order into the current fields and the saved* slots.
	 * clearLevelData first drops every slot, so areas absent from the record stay null. Tile maps,
	 * triggers and visible lists are left for enterLevel(true, ...) to rebuild.
	 */
	private final void loadGame () {
		int co = 0;

		clearLevelData();
		byte[] data = readRecord (3);

		currentLevel = data[co++];
		currentWorld = data[co++];
		lives = data[co++];
		checkpointLives = data[co++];
		score = readInt (data, co);
		co += 4;
		checkpointScore = readInt (data, co);
		co += 4;
		levelElapsed = readInt (data, co);
		co += 4;
		useTopMusic = data[co++] != 0;
		playerX = readInt (data, co);
		co += 4;
		playerY = readInt (data, co);
		co += 4;
		checkpointX = readInt (data, co);
		co += 4;
		checkpointY = readInt (data, co);
		co += 4;
		playerPixelX = readInt (data, co);
		co += 4;
		playerPixelY = readInt (data, co);
		co += 4;
		velX = data[co++];
		velY = data[co++];
		animIndex = readInt (data, co);
		co += 4;
		spriteRow = readInt (data, co);
		co += 4;
		spriteCol = readInt (data, co);
		co += 4;
		respawnTimer = readInt (data, co);
		co += 4;
		stunTimer = data[co++];
		castFlag = data[co++] != 0;
		dying = data[co++] != 0;
		justLanded = data[co++] != 0;
		facingRight = data[co++] != 0;
		onGround = data[co++] != 0;
		animPhase = readInt (data, co);
		co += 4;
		phaseStep = readInt (data, co);
		co += 4;
		frameCounter = readInt (data, co);
		co += 4;

		selectedMagic = data[co++];
		for (int a = 0; a < 7; a++)
			magicCounts[a] = data[co++];

		effectTtl = data[co++];
		effectX = readInt (data, co);
		co += 4;
		effectY = readInt (data, co);
		co += 4;
		effectDX = data[co++];
		effectDY = data[co++];

		shotType = data[co++];
		shotX = readInt (data, co);
		co += 4;
		shotY = readInt (data, co);
		co += 4;
		shotDX = readInt (data, co);
		co += 4;
		shotDY = readInt (data, co);
		co += 4;

		arrowX = readInt (data, co);
		co += 4;
		arrowY = readInt (data, co);
		co += 4;
		arrowDX = readInt (data, co);
		co += 4;
		arrowDY = readInt (data, co);
		co += 4;

		for (int a = 0; a < 4; a++) {
			int b = readInt (data, co);
			co += 4;
			int c;
			if (b != 0) {
				// A length of -1 stands for an empty visible-stone array.
				savedVisibleStones[a] = new byte [b < 0 ? 0 : b];
				c = readInt (data, co);
				co += 4;
				savedVisibleObjects[a] = new byte [c];
				c = readInt (data, co);
				co += 4;
				savedVisibleDecors[a] = new byte [c];
				c = readInt (data, co);
				co += 4;
				savedMovingStones[a] = new byte [c];
				c = readInt (data, co);
				co += 4;
				savedStoneSymbols[a] = new byte [c];
				savedStoneStates[a] = new byte [c];
				savedStoneSubstates[a] = new byte [c];
				savedStoneTimers[a] = new byte [c];
				savedStoneXs[a] = new int [c];
				savedStoneYs[a] = new int [c];
				c = readInt (data, co);
				co += 4;
				savedObjectTypes[a] = new byte [c];
				savedObjectFlags[a] = new byte [c];
				savedObjectAnims[a] = new byte [c];
				savedObjectVelX[a] = new byte [c];
				savedObjectVelY[a] = new byte [c];
				savedObjectStates[a] = new byte [c];
				savedObjectXs[a] = new int [c];
				savedObjectYs[a] = new int [c];
				c = readInt (data, co);
				co += 4;
				savedDecorTypes[a] = new byte [c];
				savedDecorXs[a] = new int [c];
				savedDecorYs[a] = new int [c];

				savedCheckpointXs[a] = readInt (data, co);
				co += 4;
				savedCheckpointYs[a] = readInt (data, co);
				co += 4;
				// The combo was written as an int but is held in a short.
				savedCombos[a] = (short) readInt (data, co);
				co += 4;

				int e = readInt (data, co);
				savedStoneCounts[a] = e;
				co += 4;
				for (int f = 0; f < e; f++) {
					savedStoneSymbols[a][f] = data[co++];
					savedStoneStates[a][f] = data[co++];
					savedStoneSubstates[a][f] = data[co++];
					savedStoneTimers[a][f] = data[co++];

					savedStoneXs[a][f] = readInt (data, co);
					co += 4;
					savedStoneYs[a][f] = readInt (data, co);
					co += 4;
				}

				e = readInt (data, co);
				savedMovingStoneCounts[a] = e;
				co += 4;
				for (int f = 0; f < e; f++)
					savedMovingStones[a][f] = data[co++];

				e = readInt (data, co);
				savedObjectCounts[a] = e;
				co += 4;
				for (int f = 0; f < e; f++) {
					savedObjectTypes[a][f] = data[co++];
					savedObjectFlags[a][f] = data[co++];
					savedObjectAnims[a][f] = data[co++];
					savedObjectVelX[a][f] = data[co++];
					savedObjectVelY[a][f] = data[co++];
					savedObjectStates[a][f] = data[co++];

					savedObjectXs[a][f] = readInt (data, co);
					co += 4;
					savedObjectYs[a][f] = readInt (data, co);
					co += 4;
				}

				e = readInt (data, co);
				savedDecorCounts[a] = e;
				co += 4;
				for (int f = 0; f < e; f++) {
					savedDecorTypes[a][f] = data[co++];

					savedDecorXs[a][f] = readInt (data, co);
					co += 4;
					savedDecorYs[a][f] = readInt (data, co);
					co += 4;
				}
			}
		}
	}

	/**
	 * A saved game exists when record 3 is longer than the one-byte placeholder made by
	 * ensureSaveData.
	 */
	private final boolean hasSavedGame () {
		boolean saved = false;
		try {
			RecordStore save = RecordStore.openRecordStore (
					"PuzzleData", false);

			saved = save.getRecordSize (3) > 1;

			save.closeRecordStore();
		} catch (Exception ignored) {
			showError();
		}
		return saved;
	}

	/**
	 * Opens, reads and closes the store on each call; on any failure it shows the error alert and
	 * returns null.
	 */
	private final byte[] readRecord (int id) {
		byte[] data = null;
		try {
			RecordStore save = RecordStore.openRecordStore ("PuzzleData", false);
			data = save.getRecord (id);
			save.closeRecordStore();
		} catch (Exception ignored) {
			showError();
		}
		return data;
	}

	/**
	 * Replaces a whole record. The record ids in use are 1 for settings, 2 for high scores and 3
	 * for the saved game.
	 */
	private final void writeRecord (int id, byte[] data) {
		try {
			RecordStore save = RecordStore.openRecordStore ("PuzzleData", false);
			save.setRecord (id, data, 0, data.length);
			save.closeRecordStore();
		} catch (Exception ignored) {
			showError();
		}
	}

	/**
	 * Paints the LOADING box before a slow step: it switches gameState for one synchronous repaint
	 * and then restores it.
	 */
	private final void repaintNow () {
		int savedState = gameState;
		gameState = LOADING;
		repaint();
		serviceRepaints();
		gameState = savedState;
	}

	/**
	 * Only records the key. -6 and -7 are taken as the left and right soft keys, other keys are
	 * mapped through getGameAction, and key code 0 is ignored. The flags stay set until
	 * keyReleased clears them or update code consumes them.
	 */
	public final void keyPressed (int key) {
		if (key == 0)
			return;

		if (key == -6) {
			softKeyLeft = true;
			return;
		}
		if (key == -7) {
			softKeyRight = true;
			return;
		}
		// A key with no game action leaves every flag unchanged.
		int dir = getGameAction (key);
		if (dir == Canvas.UP)
			upHeld = true;
		else if (dir == Canvas.DOWN)
			downHeld = true;
		else if (dir == Canvas.LEFT)
			leftHeld = true;
		else if (dir == Canvas.RIGHT)
			rightHeld = true;
		else if (dir == Canvas.FIRE)
			fireHeld = true;
	}

	/**
	 * Mirrors keyPressed; the bare UP to FIRE names are Canvas constants inherited by this class.
	 */
	public final void keyReleased (int key) {
		if (key == 0)
			return;

		if (key == -6) {
			softKeyLeft = false;
			return;
		}
		if (key == -7) {
			softKeyRight = false;
			return;
		}
		int dir = getGameAction (key);
		if (dir == UP)
			upHeld = false;
		else if (dir == DOWN)
			downHeld = false;
		else if (dir == LEFT)
			leftHeld = false;
		else if (dir == RIGHT)
			rightHeld = false;
		else if (dir == FIRE)
			fireHeld = false;
	}

	/**
	 * Draws the current state. The game view is layered as tiles, stones, pickups, player, enemies
	 * and projectiles, each offset by viewX/viewY, followed by the HUD strip and any message. The
	 * menu box and scroll hint are drawn over every state except LOADING, which returns early.
	 */
	public final void paint (Graphics g) {
		switch (gameState) {
		case GAME:
			drawViewBuffer (g, viewX, viewY);
			drawStones (g, viewX, viewY);
			drawDecor (g, viewX, viewY);
			// Bit 2 of respawnTimer hides the player for four ticks out of every eight, which
			// makes the invulnerability blink.
			if ((respawnTimer & 4) == 0)
				drawPlayer (g, viewX, viewY);
			drawObjects (g, viewX, viewY);
			drawMagicEffects (g, viewX, viewY);
			// drawSprite leaves a small clip behind, so the clip is reset before full-size
			// drawing.
			g.setClip (0, 0, screenWidth, screenHeight);
			g.drawImage (hudImage, 0, screenHeight - SCREEN_EXTRA_DATA, Graphics.TOP | Graphics.LEFT);
			// PAUSED takes precedence over a timed message.
			if (paused)
				drawMessageBox (g, "PAUSED", MP_CENTER, 0);
			else
				if (messageTimer > 0)
					drawMessageBox (g, messageText, messagePosition, 0);
			break;

		case TITLESCREEN:
			drawViewBuffer (g, viewX, viewY);
			drawStones (g, viewX, viewY);
			drawObjects (g, viewX, viewY);
			drawPlayer (g, viewX, viewY);
			// updateTitleDemo counts messageTimer from 40 down to 0, so the prompt shows for about
			// half of each cycle.
			if (messageTimer > 20)
				drawText ("PRESS MENU KEY!", g, screenWidth >> 1, screenHeight - 11, true);
			break;

		case TEXTSCREEN:
			drawTextScreen (g, 0xc08000, 0x906000);
			break;

		case ASKQUIT:
			drawTextScreen (g, 0xc08000, 0x906000);
			drawText ("YES", g, 2, screenHeight - 11, false);
			// Right-aligned: 7 pixels per character plus a one-pixel margin.
			drawText ("NO", g, screenWidth - "NO".length() * 7 - 1, screenHeight - 11, false);
			break;

		case LOADING:
			g.setClip (0, 0, screenWidth, screenHeight);
			g.setColor (0x000000);
			g.fillRect (0, 0, screenWidth, screenHeight);
			drawMessageBox (g, "LOADING...", MP_CENTER, 0);
			return;

		case ENTERNAME:
			g.setClip (0, 0, screenWidth, screenHeight);
			// The name entry screen was drawn into viewImage once; only the cursors are drawn on
			// each paint.
			g.drawImage (viewImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			drawNameCursor (g);
			break;

		case LEVELRESULT:
			drawViewBuffer (g, viewX, viewY);
			drawStones (g, viewX, viewY);
			drawObjects (g, viewX, viewY);
			g.setClip (0, 0, screenWidth, screenHeight);
			g.drawImage (hudImage, 0, screenHeight - SCREEN_EXTRA_DATA, Graphics.TOP | Graphics.LEFT);
			drawDialog (g);
			break;

		case ENDING:
			g.setClip (0, 0, screenWidth, screenHeight);
			g.drawImage (viewImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			// The ending screen uses screen coordinates, so the view offset is 0.
			drawPlayer (g, 0 , 0);
			drawMagicEffects (g, 0 , 0);
			break;

		case HELP:
			drawHelpScreen (g);
			break;

		default:
			break;
		}
		if (menuOpen)
			drawMenuBox (g);

		if (scrollHintVisible)
			drawSprite (g, arrowsImage, 0, 5, 9, 5, 2, screenHeight - 7);
	}

	private final void drawPlayer (Graphics g, int x, int y) {
		drawSprite (g, merlinImage, spriteRow, spriteCol, 16, 16, playerX - x, playerY - y);
	}

	/**
	 * The arrow and shot are stored in 1/8 pixels and shifted down to pixels; the sparkle is
	 * already in pixels. Animation frames sit 8 pixels apart vertically in merlinImage.
	 */
	private final void drawMagicEffects (Graphics g, int x, int y) {
		if (arrowX != -1)
			drawSprite (g, merlinImage, 88, 112 + (arrowFrame << 3),
					8, 8, (arrowX >> 3) - x, (arrowY >> 3) - y);
		if (effectTtl > 0)
			drawSprite (g, merlinImage, 80, 112 + (sparkleFrame << 3),
					8, 8,
					effectX - x, effectY - y);
		if (shotX != -1) {
			if (shotType == 0)
				drawSprite (g, merlinImage, 88, 128 + (shotFrame << 3),
						8, 8, (shotX >> 3) - x, (shotY >> 3) - y);
			else
				drawSprite (g, merlinImage, 80, 112 + (shotFrame << 3),
						8, 8, (shotX >> 3) - x, (shotY >> 3) - y);
		}
	}

	/**
	 * Symbols 1 to 9 pick the 16-pixel column (symbol - 1) * 16 of blocksImage, and the substate
	 * picks the row. Higher symbols are ice cubes: the frozen enemy's frame is drawn, the ice
	 * overlay goes on top, and a jittered sparkle is added while the cube dissolves.
	 */
	private final void drawStones (Graphics g, int x, int y) {
		byte i;
		for (int a = 0; a < visibleStoneCount; a++) {
			i = visibleStones[a];
			if (stoneSymbols[i] <= 9)
				drawSprite (g, blocksImage, (stoneSymbols[i] - 1) << 4, stoneSubstates[i] << 4, 16, 16,
						stoneXs[i] - x, stoneYs[i] - y);
			else {
				int index = 0;
				switch (stoneSymbols[i]) {
				case 20:
					index = 0;
					break;
				case 21:
					index = 8;
					break;
				case 22:
					index = 40;
					break;
				case 23:
					index = 48;
					break;
				case 24:
					index = 35;
					break;
				}
				drawEnemy (stoneXs[i], stoneYs[i], (byte) index, g, x, y);
				drawSprite (g, merlinImage, 64, 112, 16, 16, stoneXs[i] - x, stoneYs[i] - y);
				if (!(overviewMode || paused || menuOpen))
					if (stoneStates[i] == 6)
						drawSprite (g, merlinImage, 80, 112 + (sparkleFrame << 3),
								8, 8, stoneXs[i] - 4 + randomBelow (16) - x, stoneYs[i] - 4 + randomBelow (16) - y);
			}
		}
	}

	/**
	 * Each pickup is its 11-pixel item icon, inset 2 pixels inside the 15-pixel bubble frame;
	 * positions are converted from 1/8 pixels.
	 */
	private final void drawDecor (Graphics g, int x, int y) {
		byte i;
		for (int a = 0; a < visibleDecorCount; a++) {
			i = visibleDecors[a];
			drawSprite (g, itemsImage, (decorTypes[i] - 30) * 11, 0,
					11, 11, (decorXs[i] >> 3) - x + 2, (decorYs[i] >> 3) - y + 2);
			drawSprite (g, merlinImage, 64, 128,
					15, 15, (decorXs[i] >> 3) - x, (decorYs[i] >> 3) - y);
		}
	}

	/**
	 * Redraws the whole HUD image. It draws seven magic icons 12 pixels apart from x 13, with a
	 * highlight frame behind the selected one and a cross over any without charges. Lives, shown
	 * as at most 9, and the score are drawn right-aligned.
	 */
	private final void drawHud () {
		hudGraphics.setClip (0, 0, screenWidth, SCREEN_EXTRA_DATA);
		hudGraphics.setColor (0x000000);
		hudGraphics.fillRect (0, 0, screenWidth, SCREEN_EXTRA_DATA);
		int x = 13;
		for (int a = 0; a < 7; a++) {
			if (a == selectedMagic)
				drawSprite (hudGraphics, miscImage, 0, 0, 13, 13, x - 1, 2);
			drawSprite (hudGraphics, itemsImage, a * 11, 0, 11, 11, x, 3);
			if (magicCounts[a] <= 0)
				drawSprite (hudGraphics, miscImage, 13, 0, 11, 11, x, 3);
			x += 12;
		}
		drawSprite (hudGraphics, miscImage, 24, 0, 6, 6, screenWidth - 6 - 1 - 6, 2);
		drawNumber (lives > 9 ? 9 : lives, hudGraphics, screenWidth - 1, 1, false);
		drawNumber (score, hudGraphics, screenWidth - 1, 9, false);
	}

	/**
	 * Enemies in the visible list; those in mode 2 (dying) also get a jittered sparkle.
	 */
	private final void drawObjects (Graphics g, int x, int y) {
		byte i;
		for (int a = 0; a < visibleObjectCount; a++) {
			i = visibleObjects[a];
			drawEnemy (objectXs[i] >> 3, objectYs[i] >> 3, objectAnims[i], g, x, y);
			if ((objectFlags[i] & 7) == 2)
				if (!(overviewMode || paused || menuOpen))
					drawSprite (g, merlinImage, 80, 112 + (sparkleFrame << 3),
							8, 8, (objectXs[i] >> 3) - 4 + randomBelow (16) - x, (objectYs[i] >> 3) - 4 + randomBelow (16) - y);
		}
	}

	/**
	 * enemiesImage holds 8 frames per 16-pixel column. Frame 35 gives source x (35>>3)<<4 = 64 and
	 * source y (35-32)<<4 = 48.
	 */
	private final void drawEnemy (int x, int y, byte frame, Graphics g, int vx, int vy) {
		int sx = (frame >> 3) << 4;
		int sy = (frame - ((frame >> 3) << 3)) << 4;
		drawSprite (g, enemiesImage, sx, sy, 16, 16, x - vx, y - vy);
	}

	/**
	 * Draws the sw by sh region at (sx, sy) of img at (dx, dy) by clipping to the destination and
	 * offsetting the whole image. The clip is left set for the caller.
	 */
	private final void drawSprite (Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy) {
		g.setClip (dx, dy, sw, sh);
		g.drawImage (img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Paints one tile into the view buffer. Tiles 95, 94 and 93 come from columns 0, 1 and 2 of
	 * the animation sheet, row frame - 1. Frame 0 and all other tiles use the tile sheet at 16
	 * tiles per row, so tile 37 is read from x 80, y 32.
	 */
	private final void drawTile (byte tile, int x, int y) {
		viewGraphics.setClip (x, y, 16, 16);

		if (tile == 95 && tileFrameA != 0) {
			viewGraphics.drawImage (tileAnimOnBackground, x, y - ((tileFrameA - 1) << 4),
					Graphics.TOP | Graphics.LEFT);
		} else if (tile == 94 && tileFrameB != 0) {
			viewGraphics.drawImage (tileAnimOnBackground, x - 16, y - ((tileFrameB - 1) << 4),
					Graphics.TOP | Graphics.LEFT);
		} else if (tile == 93 && tileFrameB != 0) {
			viewGraphics.drawImage (tileAnimOnBackground, x - 32, y - ((tileFrameB - 1) << 4),
					Graphics.TOP | Graphics.LEFT);
		} else {
			int ty = tile >> 4;
			int tx = tile - (ty << 4);
			viewGraphics.drawImage (tilesetOnBackground, x - (tx << 4), y - (ty << 4),
					Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Closes a stretch of play time. showMenu, hideNotify and showLevelResult call it, and
	 * markTimerStart opens the next stretch when a level starts or the menu closes.
	 */
	private final void accumulateTime () {
		levelElapsed += System.currentTimeMillis() - timerStart;
	}

	private final void markTimerStart () {
		timerStart = System.currentTimeMillis();
	}

	/**
	 * Advances one tick of the current state and returns whether the screen needs repainting. An
	 * open menu takes all input first, and any exception during a tick is reported through
	 * showError.
	 */
	public final boolean update () {
		try {
			if (menuOpen)
				return updateMenu();

			switch (gameState) {
			case STARTUP:
				// First tick only: loadImages ends in showTitle, which leaves STARTUP.
				loadImages();
				return true;
			case TITLESCREEN:
				animateTiles();
				updateStoneStates();
				updateObjects();
				updateTitleDemo();
				return true;
			case GAME:
				// Tested before the pause check, so the menu can be opened while paused.
				if (scrollHintVisible && softKeyLeft) {
					softKeyLeft = false;
					showMenu ((byte) 1);
					return true;
				}

				if (paused)
					return false;
				if (messageTimer > 0)
					messageTimer--;

				// Leaving overview recentres on the player and rebuilds the buffer and visible
				// lists, since scrolling may have moved far from them.
				if (softKeyRight) {
					softKeyRight = false;
					overviewMode = !overviewMode;
					if (!overviewMode) {
						centerView();
						refreshBuffer (viewX, viewY);
						updateVisibleStones();
						updateVisibleObjects();
						updateVisibleDecor();
					}
					showMessage ((byte) 40, "OVERVIEW " + (overviewMode ? "ON" : "OFF"), MP_TOP);
				}

				if (!overviewMode) {
					animateTiles();
					updateStoneStates();
					updateEffects();
					updatePlayer();
					updateObjects();
					return true;
				}

				int scrollX = viewX;
				int scrollY = viewY;

				// Overview scrolls 4 pixels per tick in one direction, with left taking priority;
				// in overview mode centerView only clamps.
				if (leftHeld)
					viewX -= 4;
				else if (rightHeld)
					viewX += 4;
				else if (upHeld)
					viewY -= 4;
				else if (downHeld)
					viewY += 4;
				centerView();
				// An unchanged view after clamping means the edge was reached, so nothing is
				// redrawn.
				if (scrollX == viewX && scrollY == viewY)
					return true;
				refreshView (scrollX, scrollY);
				return true;
			case EXIT:
				midlet.destroyApp (true);
				return false;
			case TEXTSCREEN:
				return updateTextScreen();
			case ENTERNAME:
				return updateNameEntry();
			case LEVELRESULT:
				return updateLevelResult();
			case ENDING:
				return updateEnding();
			case HELP:
				return updateHelp();
			case ASKQUIT:
				return updateQuitPrompt();
			}
		}
		catch (Exception ignored) {
			showError();
		}
		return false;
	}

	/**
	 * Resolves a move from the old position (x - dx, y - dy) to (x, y), in 1/8 pixels. If the
	 * target is clear it returns false. Otherwise it tries, in order: undoing the horizontal step,
	 * snapping an upward move down to the next 8-pixel row, undoing the vertical step, and undoing
	 * both. The first clear position goes into sweepX/sweepY with the blocked velocity component
	 * zeroed, and it returns true. If none is clear, the target is kept and it returns false.
	 */
	private final boolean sweepBlocked (int x, int y, int dx, int dy) {
		sweepX = x;
		sweepY = y;
		sweepDX = dx;
		sweepDY = dy;

		if (!hitsWall())
			return false;
		if (dx != 0) {
			sweepX -= dx;
			if (!hitsWall()) {
				sweepDX = 0;
				return true;
			}
			sweepX = x;
		}

		if (dy != 0) {
			if (dy < 0) {
				// snap upward movement to the next full collision cell
				if ((y >> 3) >> 3 << 3 != (y >> 3))
					sweepY = (((y >> 3) >> 3) + 1) << 3 << 3;
				sweepDY = 0;
				if (!hitsWall())
					return true;
				sweepDY = dy;
				sweepY = y;
			}
			sweepY -= dy;
			if (!hitsWall()) {
				sweepDY = 0;
				return true;
			}
			sweepY = y;
		}

		sweepX -= dx;
		sweepY -= dy;
		if (!hitsWall()) {
			sweepDY = 0;
			sweepDX = 0;
			return true;
		}
		sweepX = x;
		sweepY = y;
		return false;
	}

	/**
	 * Tests the 16 by 16 body at (sweepX, sweepY) against collisionBits. The columns come from
	 * pixel x + 4, so the body spans 8-pixel columns x and x+1. For an aligned top, y is the row
	 * above the head and the body rows are y+1 and y+2. Moving up, rows y to y+3 are checked, and
	 * only the seven listed fill patterns count as a hit. Otherwise a hit is a solid lower body
	 * row y+2.
	 */
	private final boolean hitsWall () {
		int col;
		int x = ((sweepX >> 3) + 4) >> 3;
		int y = ((((sweepY >> 3) + 8 - 1) >> 3) - 1);
		if (sweepDY < 0) {
			long rows0to3	= 0x000000000000000FL << y;
			long rows01	= 0x0000000000000003L << y;
			long rows12	= 0x0000000000000006L << y;
			long rows23	= 0x000000000000000CL << y;
			long rows012	= 0x0000000000000007L << y;
			long rows123	= 0x000000000000000EL << y;
			long rows013	= 0x000000000000000BL << y;
			long filled;
			for (col = 0; col < 2; col++) {
				filled = collisionBits[x + col] & rows0to3;
				if (filled == rows0to3 || filled == rows01 || filled == rows12
						|| filled == rows23 || filled == rows012 || filled == rows123
						|| filled == rows013)
					return true;
			}
			return false;
		}
		else {
			long below = 0x0000000000000006L << y;
			long lowerOnly = 0x0000000000000004L << y;
			// A row of -1 makes the shift count wrap to 63 and both masks come out 0; they then
			// fall back to bit 0, the top row.
			below = below == 0 ? 0x0000000000000001L : below;
			lowerOnly = lowerOnly == 0 ? 0x0000000000000001L : lowerOnly;
			long filled;
			for (col = 0; col < 2; col++) {
				filled = collisionBits[x + col] & below;
				if (filled == below || filled == lowerOnly)
					return true;
			}
			return false;
		}
	}

	/**
	 * True only when y, in pixels, sits exactly on an 8-pixel row and the row just below a
	 * 16-pixel body, bit (y>>3)+2, is solid in either column. At y 32 that is row 6, pixels 48 to
	 * 55. Used for the player, enemies and stones.
	 */
	private final boolean isStandingOn (int x, int y) {
		if ((y >> 3) << 3 != y)
			return false;
		int mx = (x + 4) >> 3;
		int my = y >> 3;
		long ground = 0x0000000000000004L << my;
		if ((collisionBits[mx    ] & ground) != 0) return true;
		if ((collisionBits[mx + 1] & ground) != 0) return true;
		return false;
	}

	/**
	 * Picks the sprite for the current movement from the position before this tick; frames advance
	 * only when walkFrame is 0, at half rate. In the air, rising steps frames up to 3 and falling
	 * holds frames 4 to 6 in jump columns 96/112. On ground it plays landing frames 6 to 9, idle
	 * frame 0, or walking frames 0 to 6 in columns 0/16, or 32/48 above speed 12. During a walking
	 * push it uses the pushing columns 64/80.
	 */
	private final void animatePlayer (int prevX, int prevY) {
		if (!onGround) {
			if (walkFrame == 0)
				if (prevY != playerY) {
					if (prevY > playerY) {
						animIndex++;
						if (animIndex > 3)
							animIndex = 3;
					}
					else {
						if (animIndex < 4)
							animIndex = 4;
						else
							animIndex++;
						if (animIndex > 6)
							animIndex = 6;
					}
				}

			if (facingRight)
				spriteRow = 112;
			else
				spriteRow = 96;
		}
		else {
			if (stunTimer <= 0) {
				if (velX == 0) {
					if (justLanded) {
						if (walkFrame == 0) {
							animIndex++;
							if (animIndex >= 10) {
								justLanded = false;
								animIndex = 0;
								if (facingRight)
									spriteRow = 16;
								else
									spriteRow = 0;
							}
						}
						else
						{
							if (facingRight)
								spriteRow = 112;
							else
								spriteRow = 96;
						}
					}
					else {
						animIndex = 0;
						if (facingRight)
							spriteRow = 16;
						else
							spriteRow = 0;
					}
				}
				else {
					if (justLanded) {
						animIndex = 0;
						justLanded = false;
					}
					if (walkFrame == 0)
						if (prevX != playerX) {
							animIndex++;
							if (animIndex > 6)
								animIndex = 0;
						}

					if (Math.abs (velX) <= 12) {
						if (facingRight)
							spriteRow = 16;
						else
							spriteRow = 0;
					}
					else {
						if (facingRight)
							spriteRow = 48;
						else
							spriteRow = 32;
					}
				}
			}
			else {
				if (!castFlag) {
					if (walkFrame == 0)
						if (prevX != playerX) {
							animIndex++;
							if (animIndex > 6)
								animIndex = 0;
						}

					if (facingRight)
						spriteRow = 80;
					else
						spriteRow = 64;
				}
			}
		}
		// spriteCol is the source y of the chosen frame.
		spriteCol = animIndex << 4;

		walkFrame++;
		if (walkFrame > 1)
			walkFrame = 0;
	}

	/**
	 * Enters the casting phase from frame 7 of the fast-run columns and stops horizontal motion;
	 * updateAnimPhase runs the phase and casts at its end.
	 */
	private final void startCasting () {
		animPhase = 2;
		phaseStep = 0;
		frameCounter = 0;
		animIndex = 7;
		if (facingRight)
			spriteRow = 48;
		else
			spriteRow = 32;
		spriteCol = animIndex << 4;

		velX = 0;
	}

	/**
	 * One player tick. It handles one input per tick in the order up, right, left, down, fire,
	 * moves with collision through sweepBlocked, then applies friction and gravity. The view is
	 * refreshed only when position or sprite changed. Death and casting animations take precedence
	 * through animPhase.
	 */
	private final void updatePlayer () {
		// The invulnerability countdown runs even during animations.
		if (respawnTimer > 0)
			respawnTimer--;

		if (animPhase != 0) {
			updateAnimPhase();
			return;
		}
		// dying stays true until respawnPlayer succeeds, which waits for stones to stop, so this
		// retries every tick.
		if (dying) {
			if (lives > 0)
				respawnPlayer();
			else
				showLevelResult (false);
			return;
		}

		int lastX = playerX;
		int lastY = playerY;
		int lastSpriteRow = spriteRow;
		int lastSpriteCol = spriteCol;
		boolean intendedStop = true;
		boolean moveBlocked = false;
		boolean forceRefresh = false;

		if (stunTimer <= 0) {
			// A jump consumes the key, and a running jump is stronger: -32 against -24 standing.
			if (upHeld) {
				if (onGround) {
					upHeld = false;
					animIndex = 0;
					if (Math.abs (velX) > 0)
						velY = -32;
					else
						velY = -24;
				}
			}
			else if (rightHeld) {
				facingRight = true;
				intendedStop = false;
				// While stopped or moving the other way, speed changes by 4 per tick, then by 1 up
				// to 16. From rest that is 4, 5, ... reaching 16 after 13 ticks.
				if (velX <= 0)
					velX += 4;
				else if (velX < 16)
					velX++;
			}
			else if (leftHeld) {
				facingRight = false;
				intendedStop = false;
				if (velX >= 0)
					velX -= 4;
				else if (velX > -16)
					velX--;
			}
			else if (downHeld) {
				// forceRefresh forces the tail of the method to run even if nothing moved, so the
				// magic change reaches the screen.
				downHeld = false;
				selectNextMagic();
				forceRefresh = true;
			}
			else if (fireHeld) {
				// Casting needs ground, a selected magic with charges and, for projectile magics
				// 3, 4 and 5, no shot already in flight. fireHeld stays set, so a held key can
				// cast again when the stun of a magic push ends.
				if (onGround && selectedMagic != -1 && magicCounts[selectedMagic] > 0
						&& (selectedMagic != 3 && selectedMagic != 4 && selectedMagic != 5 || shotX == -1))
				{
					startCasting();
					return;
				}
				fireHeld = false;
			}

			if (velX != 0 || velY != 0) {
				int tileX = (playerX + 8) >> 4;
				int tileY = (playerY + 8) >> 4;
				// Tile 46 caps speed at 12 and jump strength at -24 while the player's centre is
				// on it.
				if (tileX >= 0 && tileX < mapCols && tileY >= 0 && tileY < mapRows)
					if (tileMap[tileY][tileX] == 46) {
						if (velX > 12)
							velX = 12;
						else
							if (velX < -12)
								velX = -12;
						if (velY < -24)
							velY = -24;
					}

				// Speed before the sweep, which may zero velX.
				int checkDX = velX;
				playerPixelX += velX;

				playerPixelY += velY;

				if (sweepBlocked (playerPixelX, playerPixelY, velX, velY)) {
					playerPixelX = sweepX;
					playerPixelY = sweepY;
					velX = sweepDX;
					velY = sweepDY;
					moveBlocked = true;
				}
				playerX = playerPixelX >> 3;
				playerY = playerPixelY >> 3;

				// Touching down cancels horizontal speed and starts the landing frames.
				boolean onGroundBefore = onGround;
				onGround = isStandingOn (playerX, playerY);
				if (!onGroundBefore && onGround) {
					velX = 0;
					justLanded = true;
					animIndex = 6;
				}

				// Friction of 2 per tick applies only on ground with no direction held.
				if (intendedStop && onGround) {
					if (velX > 0) {
						velX -= 2;
						if (velX < 0)
							velX = 0;
					}
					else if (velX < 0) {
						velX += 2;
						if (velX > 0)
							velX = 0;
					}
				}

				// |checkDX| is exactly 4 only on the first tick after stopping or turning. A
				// blocked sweep zeroes velX, so holding the key against a stone reaches that value
				// on the next tick, and the push is tried then.
				if ((leftHeld || rightHeld) && moveBlocked && onGround
						&& Math.abs (checkDX) == 4)
					pushStones (facingRight, false, false);
			}

			animatePlayer (lastX, lastY);
		}
		else {
			// A walking push carries the player 1 pixel per tick behind the stone; a magic push
			// keeps the player still.
			if (!castFlag) {
				playerPixelX += (facingRight ? 8 : -8);
				playerX = playerPixelX >> 3;

				animatePlayer (lastX, lastY);
			}
			stunTimer--;
			// A magic push or pull with Fire still held repeats when the stun ends.
			if (castFlag && stunTimer == 0 && fireHeld)
				castMagic (selectedMagic);
		}
		if (!onGround) {
			// Gravity adds 2 per tick up to a fall speed of 16.
			if (velY < 16)
				velY += 2;
		}
		else {
			// Every grounded tick moves the respawn point here.
			checkpointX = playerX;
			checkpointY = playerY;
		}

		// Falling below the map costs a life.
		if (playerY > mapPixelHeight) {
			killPlayer();
			forceRefresh = true;
		}

		// Nothing visible changed, so pickups, triggers and scrolling are skipped.
		if (!forceRefresh)
			if (playerX == lastX && playerY == lastY && spriteRow == lastSpriteRow && spriteCol == lastSpriteCol)
				return;
		if (playerX != lastX || playerY != lastY) {
			collectDecor();
			checkTriggers();
		}
		int oldViewX = viewX;
		int oldViewY = viewY;
		centerView();
		if (oldViewX != viewX || oldViewY != viewY)
			refreshView (oldViewX, oldViewY);
	}

	/**
	 * After a scroll, draws only the tiles entering at the buffer edges. The visible lists are
	 * rebuilt only when the view crosses an 8-pixel boundary.
	 */
	private final void refreshView (int oldViewX, int oldViewY) {
		refreshBufferEdges (viewX, viewY);
		if ((viewX >> 3) != (oldViewX >> 3) || (viewY >> 3) != (oldViewY >> 3)) {
			updateVisibleStones();
			updateVisibleObjects();
			updateVisibleDecor();
		}
	}

	/**
	 * Cycles the active magic through indices 1 to 6 that have charges, wrapping from 6 to 1.
	 * Starting from a selection in 1 to 6, the sixth step returns to it, so a sole magic stays
	 * selected. With no charges left the selection becomes -1. Index 0 is skipped, as the power-up
	 * acts without casting.
	 */
	private final void selectNextMagic () {
		if (selectedMagic == -1) {
			for (int m = 1; m < 7; m++)
				if (magicCounts[m] > 0) {
					selectedMagic = m;
					drawHud();
					return;
				}
		}
		else {
			int m = selectedMagic;
			for (int a = 0; a < 6; a++) {
				m++;
				if (m > 6)
					m = 1;
				if (magicCounts[m] > 0) {
					selectedMagic = m;
					drawHud();
					return;
				}
			}
			selectedMagic = -1;
			drawHud();
		}
	}

	/**
	 * Every sixth tick, steps the animated tile frames and redraws those tiles wherever they sit
	 * in the buffer.
	 */
	private final void animateTiles () {
		if (tileAnimTick == 0) {
			if (tileFrameReverse) {
				tileFrameA++;
				if (tileFrameA > 2) {
					tileFrameA = 1;
					tileFrameReverse = false;
				}
			}
			else {
				tileFrameA--;
				if (tileFrameA < 0) {
					tileFrameA = 1;
					tileFrameReverse = true;
				}
			}
			tileFrameB++;
			if (tileFrameB > 3)
				tileFrameB = 0;

			redrawTilesOf ((byte) 95);
			redrawTilesOf ((byte) 94);
			redrawTilesOf ((byte) 93);

		}

		if (++tileAnimTick == 6)
			tileAnimTick = 0;
	}

	/**
	 * True when any corner of the second rectangle lies inside the first, bounds inclusive. For
	 * (0,0,8,16) and (6,10,8,8), the corner (6,10) is inside.
	 */
	private final boolean rectsOverlap (int x1, int y1, int w1, int h1,
			int x2, int y2, int w2, int h2) {
		int x1b = x1 + w1 - 1;
		int y1b = y1 + h1 - 1;
		int x2b = x2 + w2 - 1;
		int y2b = y2 + h2 - 1;
		if ((x2 >= x1) && (x2 <= x1b) && (y2 >= y1) && (y2 <= y1b))
			return true;
		if ((x2b >= x1) && (x2b <= x1b) && (y2 >= y1) && (y2 <= y1b))
			return true;
		if ((x2b >= x1) && (x2b <= x1b) && (y2b >= y1) && (y2b <= y1b))
			return true;
		if ((x2 >= x1) && (x2 <= x1b) && (y2b >= y1) && (y2b <= y1b))
			return true;
		return false;
	}

	/**
	 * Starts the player projectile in 1/8 pixels; a new shot replaces the old one.
	 */
	private final void launchShot (byte type, int x, int y, int dx, int dy) {
		shotFrame = 0;
		shotType = type;
		shotX = x;
		shotY = y;
		shotDX = dx;
		shotDY = dy;
	}

	/**
	 * Starts the single sparkle effect in pixels, replacing any running one.
	 */
	private final void startEffect (byte ttl, int x, int y, byte dx, byte dy) {
		effectTtl = ttl;
		effectX = x;
		effectY = y;
		effectDX = dx;
		effectDY = dy;
	}

	/**
	 * Moves the enemy arrow, the sparkle and the player shot by one tick, and ends projectiles
	 * that leave the view or reach a solid cell.
	 */
	private final void updateEffects () {
		// Arrow frames alternate every seventh tick.
		if (arrowTick == 0)
			arrowFrame = (byte) ((arrowFrame + 1) % 2);
		if (++arrowTick > 6)
			arrowTick = 0;
		if (arrowX != -1) {
			arrowX += arrowDX;
			arrowY += arrowDY;

			int ax = arrowX >> 3;
			int ay = arrowY >> 3;
			// The player's hit box is 8 by 16, inset 4 pixels from the sprite's left edge.
			if (!dying && respawnTimer <= 0 &&
					rectsOverlap (playerX + 4, playerY, 8, 16, ax, ay, 8, 8))
			{
				arrowX = -1;
				killPlayer();
			}
			else {
				if (ax < viewX - 8 || ax > viewX + viewWidth
						|| ay < viewY - 8 || ay > viewY + viewHeight)
					arrowX = -1;
				else {
					int cx = ax >> 3;
					// cx is the 8-pixel column; a hit is any solid bit in the two rows starting at
					// the projectile's top row.
					if (cx < 0 || cx >= mapCols << 1 ||
							(collisionBits[cx] & 3L << (ay >> 3)) != 0)
						arrowX = -1;
				}
			}
		}

		if (sparkleTick == 0)
			sparkleFrame = (byte) ((sparkleFrame + 1) % 4);
		if (++sparkleTick > 3)
			sparkleTick = 0;

		if (effectTtl > 0) {
			effectX += effectDX;
			effectY += effectDY;
			effectTtl--;

			// A moving sparkle, such as a magic push trail, becomes a 12-tick stationary sparkle
			// where it ends.
			if (effectTtl <= 0 && (effectDX != 0 || effectDY != 0)) {
				effectDY = 0;
				effectDX = 0;
				effectTtl = 12;
			}
		}

		if (shotX != -1) {
			if (shotTick == 0) {
				// Fire animates 2 frames, changing every 7 ticks; the other shots animate 4
				// frames, changing every 4 ticks.
				shotFrame = (byte) ((shotFrame + 1) % (shotType == 0 ? 2 : 4));
			}
			if (++shotTick > (shotType == 0 ? 6 : 3))
				shotTick = 0;

			shotX += shotDX;
			shotY += shotDY;
			// Fire shots fall: downward speed grows by 2 up to 24.
			if (shotType == 0 && shotDY < 24)
				shotDY += 2;
			int ax = shotX >> 3;
			int ay = shotY >> 3;
			if (ax < viewX - 8 || ax > viewX + viewWidth
					|| ay < viewY - 8 || ay > viewY + viewHeight)
				shotX = -1;
			else
			{
				int cx = ax >> 3;
				if (cx < 0 || cx >= mapCols << 1 ||
						(collisionBits[cx] & 3L << (ay >> 3)) != 0)
				{
					shotX = -1;
					// Hitting a wall leaves a 12-tick sparkle at the impact point.
					startEffect ((byte) 12, ax, ay, (byte) 0, (byte) 0);
				}
			}
		}
	}

	/**
	 * Runs one tick for each enemy in the visible list. Dying enemies count down and are removed
	 * with a score; living ones move by type, with flags and state unpacked into locals and
	 * written back at the end. Each moved enemy is then tested against the player and the shot,
	 * which may freeze, mutate, stun or kill it. A removal swaps the last visible entry into slot
	 * a and steps a back so that entry is processed too.
	 */
	private final void updateObjects() {
		for (int a = 0; a < visibleObjectCount; a++) {
			byte id = visibleObjects[a];
			byte type = objectTypes[id];
			byte flags = objectFlags[id];
			byte dir = (byte) (flags & 0xe0);
			byte step = (byte) ((flags & 0x18) >> 3);
			byte mode = (byte) (flags & 7);
			if (mode != 0 && mode != 1) {
				// melting or dying: the x velocity slot counts down the remaining frames
				byte left = (byte) (objectVelX[id] - 1);
				if (left <= 0) {
					visibleObjects[a] = visibleObjects[--visibleObjectCount];
					removeObject (id);
					// Types 20 and 21 are worth 50 points and the others 30.
					if (type != 20 && type != 21)
						addScore (30);
					else
						addScore (50);
					a--;
				}
				else
					objectVelX[id] = left;
			}
			else {
				int px = objectXs[id];
				int py = objectYs[id];
				byte vx = objectVelX[id];
				byte vy = objectVelY[id];
				byte state = objectStates[id];
				boolean wasTurned;
				// Bit 0x40 of the state marks a turn on the previous tick. Two turns in a row stop
				// type 20, and a walker gets no stone ride on a repeated turn.
				if ((state & 0x40) != 0) {
					state -= 64;
					wasTurned = true;
				}
				else
					wasTurned = false;
				// tx and ty are pixels; enemy positions are held in 1/8 pixels.
				int tx = px >> 3;
				int ty = py >> 3;
				boolean tall = false;
				boolean attacking = false;
				boolean turned = false;

				// Type 20 flies: it bobs vertically, turns at walls, and drops an arrow straight
				// down while on screen.
				if (type == 20) {
					tall = true;
					// The cooldown runs only while the enemy's top-left is on screen; after a drop
					// the next waits 200 to 319 ticks.
					if (tx >= viewX && tx < viewX + viewWidth && ty >= viewY && ty < viewY + viewHeight) {
						if (spitCooldown > 0)
							spitCooldown--;
						else if (arrowX == -1) {
							arrowX = (tx + 4) << 3;
							arrowY = (ty + 8) << 3;
							arrowDX = 0;
							arrowDY = 16;
							spitCooldown = 200 + randomBelow (120);
						}
					}
					turned = false;
					int cx = (tx + 4) >> 3;
					int cy = ty >> 3;
					int ahead;
					byte reversed;
					// Looks one 8-pixel column past its two-column body in the facing direction
					// (-1 or +2) at its top row. A solid cell there or the map edge reverses it.
					if ((dir & 0x40) != 0) {
						ahead = -1;
						reversed = (byte) (dir - 64);
					}
					else {
						ahead = 2;
						reversed = (byte) (dir + 64);
					}
					if (cx + ahead >= 0 && cx + ahead < mapCols << 1) {
						if ((collisionBits[cx + ahead] & 3L << cy) != 0) {
							dir = reversed;
							turned = true;
						}
					}
					else {
						dir = reversed;
						turned = true;
					}

					// Horizontal speed builds by 1 up to 8; it also turns 16 pixels inside the map
					// edge or the edge of the enemy activity area.
					if ((dir & 0x40) != 0) {
						if (tx >= 16 && tx > viewX - viewMarginX + 16) {
							if (vx > -8)
								vx--;
						}
						else {
							dir -= 64;
							turned = true;
						}
					}
					else if (tx <= mapPixelWidth - 16 && tx < viewX + viewWidth + viewMarginX - 16) {
						if (vx < 8)
							vx++;
					}
					else {
						dir += 64;
						turned = true;
					}

					// A positive state holds the height, as in the hover after a fire hit.
					// Otherwise vertical speed changes by 1 toward 8 or -8 and flips direction at
					// the extreme, with 0x20 meaning up, which gives the bob.
					if (state > 0)
						state--;
					else if ((dir & 0x20) != 0) {
						if (vy <= -8)
							dir -= 32;
						else
							vy--;
					}
					else if (vy >= 8)
						dir += 32;
					else
						vy++;

					if (wasTurned && turned) {
						vx = 0;
						vy = 0;
					}

					px += vx;
					if (state <= 0)
						py += vy;
					int nx = px >> 3;
					int ny = py >> 3;
					// While bobbing, the frame changes with the row: 0, 1 or 2 for up, level or
					// down, plus 3 when moving right. While hovering, frames 6 and 7 change with
					// the column.
					if (state <= 0) {
						if (ny != ty) {
							byte anim;
							if (vy < 0)
								anim = 0;
							else if (vy == 0)
								anim = 1;
							else
								anim = 2;
							if (vx > 0)
								anim += 3;
							objectAnims[id] = anim;
						}
					}
					else if (nx != tx)
						objectAnims[id] = (byte) (vx > 0 ? 7 : 6);
				}
				else if (type >= 21 && type <= 24) {
					boolean chaser = false;
					byte anim = objectAnims[id];
					boolean onScreen = false;
					boolean canClimb;
					boolean canJump;
					switch (type) {
					case 21:
						canClimb = true;
						canJump = true;
						tall = true;
						// A positive state is the attack countdown started below; while attacking,
						// the enemy does not walk.
						if (state > 0)
							attacking = true;
						if (tx >= viewX && tx < viewX + viewWidth && ty >= viewY && ty < viewY + viewHeight) {
							onScreen = true;
							if (spitCooldown > 0)
								spitCooldown--;
						}
						break;
					case 22:
						canClimb = false;
						canJump = false;
						break;
					case 23:
						canClimb = true;
						if (mode == 1) {
							canJump = true;
							chaser = true;
						}
						else
							canJump = false;
						break;
					default:
						canClimb = false;
						canJump = false;
						if (anim >= 32 && anim <= 35 || anim >= 36 && anim <= 39)
							tall = true;
						break;
					}

					if (!attacking) {
						int startX = tx;
						// Steering is decided only on ground; in the air, gravity adds 2 per tick
						// up to 16.
						if (isStandingOn (tx, ty)) {
							// Type 21 starts a 24-tick attack when it is on screen, its cooldown
							// has run out and no arrow is out.
							if (type == 21 && onScreen && spitCooldown == 0 && arrowX == -1) {
								state = 24;
								spitCooldown = 200 + randomBelow (120);
							}
							else {
								// Chasers turn toward the player's x, with 7 pixels of slack on
								// the right.
								if (chaser) {
									if ((dir & 0x40) != 0) {
										if (tx < playerX) {
											dir -= 64;
											turned = true;
										}
									}
									else if (tx > playerX + 8 - 1) {
										dir += 64;
										turned = true;
									}
								}
								if ((dir & 0x40) != 0) {
									if (tx <= viewX - viewMarginX + 16) {
										dir -= 64;
										turned = true;
									}
								}
								else if (tx >= viewX + viewWidth + viewMarginX - 16) {
									dir += 64;
									turned = true;
								}

								// Terrain probe in 8-pixel cells, one column ahead of the body:
								// rows cy and cy+1 are the body and cy+2 the floor.
								int cx = (tx + 4) >> 3;
								int cy = ty >> 3;
								int ahead;
								int under;
								int landing;
								boolean facingLeft;
								byte reversed;
								if ((dir & 0x40) != 0) {
									ahead = -1;
									under = 0;
									landing = -3;
									facingLeft = true;
									reversed = (byte) (dir - 64);
								}
								else {
									ahead = 2;
									under = 1;
									landing = 4;
									facingLeft = false;
									reversed = (byte) (dir + 64);
								}
								if (cx + ahead >= 0 && cx + ahead < mapCols << 1) {
									long mask = 3L << cy;
									long solid = 2L << cy;
									// A masked value below 2 << cy means the lower body row cy+1
									// is free, both ahead and in the leading column. If that row
									// is blocked ahead, a jumper hops when the two rows above it
									// are free ahead, and any other walker turns.
									if ((collisionBits[cx + ahead] & mask) < solid && (collisionBits[cx + under] & mask) < solid) {
										// Rows cy+1 and cy+2 empty ahead means there is no floor
										// ahead.
										if ((collisionBits[cx + ahead] & 3L << (cy + 1)) == 0) {
											// Rows cy+3 and cy+4 also empty means a drop deeper
											// than one step. A jumper moving at speed 4 or more
											// leaps if column cx-3 or cx+4 has a free body row
											// above a floor; otherwise it turns. A one-step drop
											// turns only non-climbers.
											if ((collisionBits[cx + ahead] & 3L << (cy + 3)) == 0) {
												if (canJump && cx + landing >= 0 && cx + landing < mapCols << 1
														&& (collisionBits[cx + landing] & 3L << cy) == 0
														&& (collisionBits[cx + landing] & 3L << (cy + 1)) != 0) {
													if (facingLeft && vx <= -4 || !facingLeft && vx >= 4)
														vy = -24;
												}
												else {
													dir = reversed;
													turned = true;
												}
											}
											else if (!canClimb) {
												dir = reversed;
												turned = true;
											}
										}
									}
									else if (canJump && (collisionBits[cx + ahead] & 3L << (cy - 2)) == 0)
										vy = -24;
									else {
										dir = reversed;
										turned = true;
									}
								}
								else {
									dir = reversed;
									turned = true;
								}
							}
						}
						else if (vy < 16)
							vy += 2;

						// Speed builds by 1 up to 8 unless the enemy is falling.
						if (vy <= 0) {
							if ((dir & 0x40) != 0) {
								if (vx > -8)
									vx--;
							}
							else if (vx < 8)
								vx++;
						}

						// A turn zeroes speed, except on the first turn in a row at speed above 1
						// when a stone in the same row within 32 pixels on the far side slides in
						// the new direction; speed then becomes 4 that way.
						if (turned) {
							if (!wasTurned && Math.abs (vx) > 1) {
								// a stone sliding towards the enemy carries it along
								int from;
								int to;
								int slideState;
								byte push;
								if ((dir & 0x40) != 0) {
									from = tx;
									to = from + 32;
									slideState = 3;
									push = -4;
								}
								else {
									from = tx - 32;
									to = tx + 16;
									slideState = 2;
									push = 4;
								}
								for (int b = 0; b < movingStoneCount; b++) {
									byte stone = movingStones[b];
									if (stoneStates[stone] == slideState && stoneYs[stone] == ty) {
										int sx = stoneXs[stone];
										if (sx >= from && sx <= to) {
											vx = push;
											break;
										}
									}
								}
							}
							else
								vx = 0;

							// Once total level time (saved elapsed plus the running stretch)
							// reaches timeLimit, a calm type 23 turns chaser at its next turn and
							// uses frames 4 higher.
							if (type == 23 && mode == 0 && state == 0
									&& System.currentTimeMillis() - timerStart + levelElapsed >= timeLimit) {
								state = 1;
								mode = 1;
								if (anim <= 51) {
									anim += 4;
									objectAnims[id] = anim;
								}
							}
						}

						px += vx;
						py += vy;
						// Same collision sweep as the player; blocked components are zeroed.
						if (sweepBlocked (px, py, vx, vy)) {
							px = sweepX;
							py = sweepY;
							vx = (byte) sweepDX;
							vy = (byte) sweepDY;
						}
						int nx = px >> 3;
						int ny = py >> 3;
						// Frames advance only when the enemy reached a new pixel column and step
						// is 0, so at most every fourth tick.
						if (nx != startX) {
							switch (type) {
							// Type 21 walks with frames 8 to 11 (left) or 12 to 15 (right), rises
							// with 30 to 31 or 46 to 47, and falls with 20 to 21 or 22 to 23.
							case 21:
								if (vy == 0) {
									if (vx > 0) {
										if (anim >= 12 && anim <= 15) {
											if (step == 0) {
												anim++;
												if (anim > 15)
													anim = 12;
											}
										}
										else
											anim = 12;
									}
									else {
										if (anim >= 8 && anim <= 11) {
											if (step == 0) {
												anim++;
												if (anim > 11)
													anim = 8;
											}
										}
										else
											anim = 8;
									}
								}
								else if (vy < 0) {
									if (anim >= 30 && anim <= 47) {
										if (step == 0) {
											anim++;
											if (vx > 0) {
												if (anim > 47)
													anim = 47;
											}
											else if (anim > 31)
												anim = 31;
										}
									}
									else
										anim = (byte) (vx > 0 ? 46 : 30);
								}
								else {
									if (anim >= 20 && anim <= 23) {
										if (step == 0) {
											anim++;
											if (vx > 0) {
												if (anim > 23)
													anim = 23;
											}
											else if (anim > 21)
												anim = 21;
										}
									}
									else
										anim = (byte) (vx > 0 ? 22 : 20);
								}
								break;
							// Type 22 runs frames 40 to 42 back and forth (43 to 45 facing right);
							// leaving that range restarts the sequence.
							case 22:
								if (vx > 0) {
									if (anim < 43 || anim > 45)
										step = 0;
								}
								else if (anim < 40 || anim > 42)
									step = 0;
								if (step == 0) {
									anim = computeTurn (anim, (byte) 40, (byte) 42, (byte) 3, dir, vx > 0);
									dir = dirFlags;
								}
								break;
							// Type 23 cycles frames 48 to 51, backward when moving right, with 4
							// added in chase mode.
							case 23:
								if (step == 0) {
									if (anim > 51)
										anim -= 4;
									if (vx <= 0) {
										anim++;
										if (anim > 51)
											anim = 48;
									}
									else {
										anim--;
										if (anim < 48)
											anim = 51;
									}
									if (mode == 1)
										anim += 4;
								}
								break;
							// Near the player (within 24 pixels), type 24 starts its tall sequence
							// 32 to 35 (36 to 39 right), played forward and back before returning
							// to walk frames. Otherwise it runs walk frames 24 to 26 (27 to 29
							// right) back and forth.
							default:
								if (anim >= 32 && anim <= 35 || anim >= 36 && anim <= 39) {
									if (step == 0) {
										if (vx > 0) {
											if ((dir & 0x80) != 0) {
												anim++;
												if (anim > 39) {
													anim -= 2;
													dir -= 128;
												}
											}
											else {
												anim--;
												if (anim < 36) {
													anim = 27;
													dir += 128;
												}
											}
										}
										else {
											if ((dir & 0x80) != 0) {
												anim++;
												if (anim > 35) {
													anim -= 2;
													dir -= 128;
												}
											}
											else {
												anim--;
												if (anim < 32) {
													anim = 24;
													dir += 128;
												}
											}
										}
									}
								}
								else if (playerX > nx - 16 - 8 && playerX < nx + 16 + 8
										&& playerY > ny - 16 - 8 && playerY < ny + 16 + 8) {
									if (vx > 0)
										anim = 36;
									else
										anim = 32;
									if ((dir & 0x80) == 0)
										dir += 128;
									step = 0;
								}
								else {
									if (vx > 0) {
										if (anim < 27 || anim > 29)
											step = 0;
									}
									else if (anim < 24 || anim > 26)
										step = 0;
									if (step == 0) {
										anim = computeTurn (anim, (byte) 24, (byte) 26, (byte) 3, dir, vx > 0);
										dir = dirFlags;
									}
								}
								break;
							}
							objectAnims[id] = anim;
						}
						// Falling off the map removes the enemy without score; id -1 skips the
						// write-back below.
						if (ny > mapPixelHeight) {
							visibleObjects[a] = visibleObjects[--visibleObjectCount];
							removeObject (id);
							id = -1;
							a--;
						}
					}
					else {
						if (state == 24) {
							vx = 0;
							vy = 0;
							objectAnims[id] = (byte) ((dir & 0x40) != 0 ? 16 : 18);
						}
						else if (state == 16)
							objectAnims[id] = (byte) ((dir & 0x40) != 0 ? 17 : 19);
						else if (state == 8) {
							arrowX = (tx + ((dir & 0x40) != 0 ? 0 : 8)) << 3;
							arrowY = (ty + 4) << 3;
							arrowDX = (dir & 0x40) != 0 ? -16 : 16;
							arrowDY = 0;
							objectAnims[id] = (byte) ((dir & 0x40) != 0 ? 8 : 12);
						}
						state--;
					}
				}

				if (id != -1) {
					objectStates[id] = (byte) (state + (turned ? 64 : 0));
					objectVelX[id] = vx;
					objectVelY[id] = vy;
					objectXs[id] = px;
					objectYs[id] = py;
					// step runs 0 to 3 and is repacked with the mode and direction bits.
					byte nextStep = (byte) (step + 1);
					if (nextStep > 3)
						nextStep = 0;
					objectFlags[id] = (byte) (mode | nextStep << 3 | dir);
					// Contact kills the player. Tall enemies use an 8 by 16 box and short ones the
					// lower 8 by 8, both inset 4 pixels.
					if (!dying && respawnTimer <= 0
							&& rectsOverlap (playerX + 4, playerY, 8, 16, (px >> 3) + 4,
									(py >> 3) + (tall ? 0 : 8), 8, tall ? 16 : 8))
						killPlayer();

					// The shot hit box is 16 pixels wide (8, inset 4, for type 23) and as tall as
					// the contact box.
					if (shotX != -1 && rectsOverlap ((px >> 3) + (type == 23 ? 4 : 0),
							(py >> 3) + (tall ? 0 : 8), type == 23 ? 8 : 16, tall ? 16 : 8,
							shotX >> 3, shotY >> 3, 8, 8))
					{
						shotX = -1;
						// Ice and mutation need the 16 by 16 spot at the enemy's position, rounded
						// to the nearest 8 pixels, to be free of solid cells; ((x + 4) >> 3) << 3
						// turns x 13 into 16.
						if (shotType != 0) {
							int bx = (((px >> 3) + 4) >> 3) << 3;
							int by = (((py >> 3) + 4) >> 3) << 3;

							if ((collisionBits[bx >> 3] & 3L << (by >> 3)) == 0
									&& (collisionBits[(bx >> 3) + 1] & 3L << (by >> 3)) == 0)
							{
								if (shotType == 1) {
									// No freeze where the cube would overlap the player.
									if (!rectsOverlap (playerX, playerY, 16, 16, bx, by, 16, 16))
									{
										// freeze the enemy into an ice cube stone
										stoneSymbols[stoneCount] = type;
										stoneStates[stoneCount] = 0;
										stoneSubstates[stoneCount] = 0;
										stoneXs[stoneCount] = bx;
										stoneYs[stoneCount] = by;

										int cx = bx >> 3;
										int cy = by >> 3;
										// The cube occupies two rows in both columns like any
										// stone, and stonesChanged makes it fall and match on the
										// next stone update.
										collisionBits[cx] |= 3L << cy;
										collisionBits[cx + 1] |= 3L << cy;

										addVisibleStone ((byte) stoneCount);

										stoneCount++;
										stonesChanged = true;
										startEffect ((byte) 24, bx - 3, by - 3, (byte) 0, (byte) 0);

										visibleObjects[a] = visibleObjects[--visibleObjectCount];
										removeObject (id);

										// Enemies whose cells overlap the new cube die over 12
										// ticks.
										for (int b = 0; b < visibleObjectCount; b++) {
											byte other = visibleObjects[b];
											int ox = ((objectXs[other] >> 3) + 4) >> 3;
											if (cx >= ox - 1 && cx <= ox + 1) {
												int oy = ((objectYs[other] >> 3) + 8 - 1) >> 3;
												if (cy >= oy - 2 && cy <= oy) {
													objectVelX[other] = 12;
													objectFlags[other] = 2;
												}
											}
										}
										comboBonus = 0;
										a--;
									}
								}
								else {
									// Mutation calms a chasing type 23 back to mode 0 instead of
									// changing its type.
									if (type == 23 && mode == 1)
									{
										objectFlags[id] = (byte) (nextStep << 3 | dir);
										if (objectAnims[id] > 51)
											objectAnims[id] -= 4;
									}
									else {
										int mutated;
										// Mutation chain: 20 becomes 21, 21 a random 22 to 24, 22
										// becomes 24, 23 becomes 21, and 24 becomes 23.
										// spawnObject rebuilds the enemy in place.
										switch (type) {
										case 20:
											mutated = 21;
											break;
										case 21:
											mutated = randomBelow (3) + 22;
											break;
										case 22:
											mutated = 24;
											break;
										case 23:
											mutated = 21;
											break;
										default:
											mutated = 23;
											break;
										}
										spawnObject (id, (byte) mutated, px >> 3, py >> 3);
									}
									startEffect ((byte) 24, (px >> 3) - 3, (py >> 3) - 3, (byte) 0, (byte) 0);
								}
							}
						}
						else if (type == 20 && mode == 0)
						{
							// Fire knocks a calm type 20 into mode 1 with a 24-tick hover. A
							// second fire hit, or a fire hit on any other type, kills over 24
							// ticks.
							objectFlags[id] = (byte) (1 | nextStep << 3 | dir);
							objectStates[id] = 24;
						}
						else {
							objectVelX[id] = 24;
							objectFlags[id] = 2;
						}
					}
				}
			}
		}
	}

	/**
	 * Steps a frame sequence back and forth over min..max, where bit 128 of dir means counting up.
	 * Frames above max belong to the right-facing copy and are shifted down by add first; the
	 * result is shifted back when positive. The new direction bits are left in dirFlags. Example
	 * with min 40, max 42, add 3 and frame 45 counting up: 45 becomes 42, 43 overshoots so the
	 * frame is 41 and the bit clears, and positive gives 44.
	 */
	private final byte computeTurn (byte frame, byte min, byte max,
			byte add, byte dir, boolean positive) {
		dirFlags = dir;
		if (frame > max)
			frame -= add;
		byte next;
		if ((dir & 128) != 0) {
			next = (byte) (frame + 1);
			if (next > max) {
				next -= 2;
				dirFlags -= 128;
			}
		} else {
			next = (byte) (frame - 1);
			if (next < min) {
				next += 2;
				dirFlags += 128;
			}
		}
		if (positive)
			next += add;
		return next;
	}

	/**
	 * Deletes stone id by moving the last stone into its slot and repointing the moving and
	 * visible lists from the old last index to id. Callers must first drop id itself from both
	 * lists.
	 */
	private final void removeStone (int id) {
		stoneCount--;
		stoneSymbols[id] = stoneSymbols[stoneCount];
		stoneStates[id] = stoneStates[stoneCount];
		stoneSubstates[id] = stoneSubstates[stoneCount];
		stoneTimers[id] = stoneTimers[stoneCount];
		stoneXs[id] = stoneXs[stoneCount];
		stoneYs[id] = stoneYs[stoneCount];
		for (int b = 0; b < movingStoneCount; b++)
			if (stoneCount == movingStones[b]) {
				movingStones[b] = (byte) id;
				break;
			}
		for (int b = 0; b < visibleStoneCount; b++)
			if (stoneCount == visibleStones[b]) {
				visibleStones[b] = (byte) id;
				break;
			}
	}

	/**
	 * Deletes enemy id by moving the last enemy into its slot; only the visible list is repointed,
	 * and callers drop id from it first.
	 */
	private final void removeObject (int id) {
		objectCount--;
		objectTypes[id] = objectTypes[objectCount];
		objectFlags[id] = objectFlags[objectCount];
		objectAnims[id] = objectAnims[objectCount];
		objectVelX[id] = objectVelX[objectCount];
		objectVelY[id] = objectVelY[objectCount];
		objectStates[id] = objectStates[objectCount];
		objectXs[id] = objectXs[objectCount];
		objectYs[id] = objectYs[objectCount];
		for (int b = 0; b < visibleObjectCount; b++)
			if (objectCount == visibleObjects[b]) {
				visibleObjects[b] = (byte) id;
				break;
			}
	}

	/**
	 * One tick of stone physics. Each stone in movingStones advances its state (falling, idle
	 * animation, dissolving or sliding), and a finished stone leaves the list by swapping in its
	 * last entry and stepping the index back. When a stone settled or stonesChanged was set, every
	 * resting stone is checked for support and every pair for a match. Finally a random visible
	 * stone may start its idle animation.
	 */
	private final void updateStoneStates () {
		boolean checkFalls = stonesChanged;
		boolean checkMatches = stonesChanged;
		boolean stoneFell = false;

		stonesChanged = false;
		for (int moveIndex = 0; moveIndex < movingStoneCount; moveIndex++) {
			byte id = movingStones[moveIndex];
			byte state = stoneStates[id];
			if (state != 2 && state != 3) {
				if (state == 4) {
					// falling
					int sx = stoneXs[id];
					int sy = stoneYs[id];
					// Falls 2 pixels per tick; collision is updated as it crosses each 8-pixel
					// row.
					sy += 2;
					if (sy >> 3 << 3 == sy) {
						// While falling, a stone holds three rows of collision. Crossing a row
						// adds the row below and removes the one left behind, so a landed stone is
						// back to two rows.
						long add = 0;
						int cx = sx >> 3;
						int cy = sy >> 3;
						if (isStandingOn (sx, sy)) {
							stoneStates[id] = 0;
							stoneSubstates[id] = 0;
							movingStones[moveIndex] = movingStones[--movingStoneCount];
							moveIndex--;
							stoneFell = true;
							checkMatches = true;
						}
						else
							add = 1L << (cy + 2);
						long remove = 1L << (cy - 1);
						collisionBits[cx] += add - remove;
						collisionBits[cx + 1] += add - remove;

						// A stone entering the cells of the player or an enemy crushes them.
						if (!dying) {
							int pcx = ((playerPixelX >> 3) + 4) >> 3;
							if (cx >= pcx - 1 && cx <= pcx + 1) {
								int pcy = ((playerPixelY >> 3) + 8 - 1) >> 3;
								if (cy >= pcy - 2 && cy <= pcy)
									killPlayer();
							}
						}
						for (int b1 = 0; b1 < visibleObjectCount; b1++) {
							byte other = visibleObjects[b1];
							int ox = ((objectXs[other] >> 3) + 4) >> 3;
							if (cx >= ox - 1 && cx <= ox + 1) {
								int oy = ((objectYs[other] >> 3) + 8 - 1) >> 3;
								if (cy >= oy - 2 && cy <= oy) {
									objectVelX[other] = 12;
									objectFlags[other] = 2;
								}
							}
						}
						checkFalls = true;
					}
					stoneYs[id] = sy;

					// Leaving the view drops the stone from the visible list; below the map it is
					// deleted along with its collision bits.
					if (sx < viewX - 16 + 1
							|| sx > viewX + viewWidth
							|| sy < viewY - 16 + 1
							|| sy > viewY + viewHeight)
					{
						for (int b = 0; b < visibleStoneCount; b++) {
							if (id == visibleStones[b]) {
								visibleStones[b] = visibleStones[--visibleStoneCount];
								break;
							}
						}
						if (sy > mapPixelHeight)
						{
							long mask = (long) (stoneFell ? 3 : 7) << (sy >> 3);
							int cx = sx >> 3;
							collisionBits[cx] -= mask;
							collisionBits[cx + 1] -= mask;
							if (!stoneFell)
							{
								movingStones[moveIndex] = movingStones[--movingStoneCount];
								moveIndex--;
							}
							removeStone (id);
						}
					}
					else
						addVisibleStone (id);
				}
				else if (state == 1) {
					// The idle animation ends when its 6-tick timer runs out.
					byte b = stoneTimers[id];
					if (b > 0)
						stoneTimers[id] = (byte) (b - 1);
					else {
						stoneStates[id] = 0;
						stoneSubstates[id] = 0;
						movingStones[moveIndex] = movingStones[--movingStoneCount];
						moveIndex--;
					}
				}
				else if (state == 6 || state == 5) {
					// Dissolving shows substates 2, 1, 0 and 3 for 6 ticks each, then removes the
					// stone.
					stoneStates[id] = 6;
					byte b = stoneTimers[id];
					if (b > 0)
						stoneTimers[id] = (byte) (b - 1);
					else {
						byte substate = stoneSubstates[id];
						if (substate == 2)
							substate = 1;
						else if (substate == 1)
							substate = 0;
						else if (substate != 0) {
							long mask = 3L << (stoneYs[id] >> 3);
							int cx = stoneXs[id] >> 3;
							collisionBits[cx] -= mask;
							collisionBits[cx + 1] -= mask;
							checkFalls = true;
							// The first stone of a run earns 10 and sets the combo to 10. Each
							// further stone earns the current combo and doubles it while it is
							// below 160, so a run pays 10, 10, 20, 40, 80, 160, 160 and so on. Ice
							// cubes add 30 for type 20, 15 for type 21 and 10 for the others.
							int m = comboBonus;
							if (m == 0) {
								m = 10;
								comboBonus = 10;
							}
							else if (comboBonus < 160)
								comboBonus <<= 1;

							if (stoneSymbols[id] == 20)
								m += 30;
							else if (stoneSymbols[id] == 21)
								m += 15;
							else if (stoneSymbols[id] > 9)
								m += 10;
							addScore (m);

							movingStones[moveIndex] = movingStones[--movingStoneCount];
							moveIndex--;

							for (int b1 = 0; b1 < visibleStoneCount; b1++)
								if (id == visibleStones[b1]) {
									visibleStones[b1] = visibleStones[--visibleStoneCount];
									break;
								}

							removeStone (id);
							id = -1;
							// The removed stone may have been the last puzzle stone.
							tryOpenDoor();
						}
						else
							substate = 3;
						if (id != -1)
						{
							stoneSubstates[id] = substate;
							stoneTimers[id] = 5;
						}
					}
				}
			}
			else {
				// sliding left or right
				byte steps = (byte) (stoneTimers[id] & 0x3f);
				// Bit 0x40 marks the lead stone, the one nearest the player, whose vacated column
				// must be freed at the end; the low 6 bits count the remaining 1-pixel steps, 8
				// for one cell.
				byte lead = (byte) (stoneTimers[id] & 0x40);
				if (steps > 0) {
					stoneXs[id] += state == 2 ? 1 : -1;
					stoneTimers[id] = (byte) (steps - 1 + lead);
				}
				else {
					int mx = stoneXs[id] >> 3;
					int my = stoneYs[id] >> 3;

					// The push reserved the destination column in advance. The lead stone now
					// frees the column it left: the one to its left when sliding right, or two
					// columns to its right when sliding left.
					if (lead != 0)
						collisionBits[mx + (state == 2 ? -1 : 2)] -= 3L << my;

					stoneStates[id] = 0;
					stoneSubstates[id] = 0;
					movingStones[moveIndex] = movingStones[--movingStoneCount];
					moveIndex--;
					updateVisibleStones();
					// A stone arriving in the cells of an enemy or the player crushes them.
					for (int b1 = 0; b1 < visibleObjectCount; b1++) {
						byte other = visibleObjects[b1];
						int ox = ((objectXs[other] >> 3) + 4) >> 3;
						if (mx >= ox - 1 && mx <= ox + 1) {
							int oy = ((objectYs[other] >> 3) + 8 - 1) >> 3;
							if (my >= oy - 2 && my <= oy) {
								objectVelX[other] = 12;
								objectFlags[other] = 2;
							}
						}
					}
					if (!dying) {
						int pcx = ((playerPixelX >> 3) + 4) >> 3;
						if (mx >= pcx - 1 && mx <= pcx + 1) {
							int pcy = ((playerPixelY >> 3) + 8 - 1) >> 3;
							if (my >= pcy - 2 && my <= pcy)
								killPlayer();
						}
					}
					checkFalls = true;
					checkMatches = true;
				}
			}
		}
		if (checkFalls || checkMatches) {
			if (checkFalls) {
				// Unsupported resting stones start falling; the extra collision bit below gives
				// their three-row fall footprint.
				for (int s = 0; s < stoneCount; s++) {
					byte st = stoneStates[s];
					if ((st == 0 || st == 1) && !isStandingOn (stoneXs[s], stoneYs[s])) {
						stoneStates[s] = 4;
						int mx = stoneXs[s] >> 3;
						long mask = 1L << ((stoneYs[s] >> 3) + 2);
						collisionBits[mx] += mask;
						collisionBits[mx + 1] += mask;
						stoneSubstates[s] = 1;
						addMovingStone ((byte) s);
					}
				}
			}

			if (checkMatches) {
				// stones with the same symbol touching each other start dissolving
				for (int s = 0; s < stoneCount; s++) {
					byte st = stoneStates[s];
					if (st == 0 || st == 5 || st == 1) {
						int sx = stoneXs[s];
						int sy = stoneYs[s];
						byte symbol = stoneSymbols[s];
						for (int o = 0; o < stoneCount; o++) {
							if (o != s && symbol == stoneSymbols[o]) {
								byte ost = stoneStates[o];
								if (ost == 0 || ost == 5 || ost == 1) {
									int ox = stoneXs[o];
									int oy = stoneYs[o];
									// The stones must be exactly one tile apart horizontally or
									// vertically; both then enter state 5 with a 6-tick first
									// frame. Ice cubes match only cubes holding the same enemy
									// type.
									if (sy == oy && (sx == ox - 16 || sx == ox + 16)
											|| sx == ox && (sy == oy - 16 || sy == oy + 16))
									{
										stoneStates[s] = 5;
										stoneSubstates[s] = 2;
										stoneTimers[s] = 5;
										addMovingStone ((byte) s);
										stoneStates[o] = 5;
										stoneSubstates[o] = 2;
										stoneTimers[o] = 5;
										addMovingStone ((byte) o);
									}
								}
							}
						}
					}
				}
			}
			// Stones may have moved under or away from the player.
			onGround = isStandingOn (playerX, playerY);
		}
		// Every 100 to 399 ticks, a random visible resting stone plays its idle animation.
		stoneSpawnTimer--;
		if (stoneSpawnTimer <= 0 && visibleStoneCount > 0) {
			stoneSpawnTimer = 100 + randomBelow (300);
			byte id = visibleStones[randomBelow (visibleStoneCount)];
			if (stoneStates[id] == 0) {
				stoneStates[id] = 1;
				stoneSubstates[id] = 1;
				stoneTimers[id] = 5;
				movingStones[movingStoneCount++] = id;
			}
		}
	}

	/**
	 * Opens the exit once no puzzle stone (symbol 9 or below) remains; ice cubes do not count.
	 * Door tiles 88 become 87 with their collision cleared. The message shows only if a door tile
	 * was changed, but doorOpened is set either way so the check does not repeat.
	 */
	private final void tryOpenDoor () {
		if (doorOpened)
			return;
		if (stoneCount != 0)
			for (int a = 0; a < stoneCount; a++)
				if (stoneSymbols[a] <= 9)
					return;

		if (replaceTiles ((byte) 88, (byte) 87, 0L, 0L))
		{
			showMessage ((byte) 40, "DOOR OPENED!", MP_TOP);
		}
		doorOpened = true;
	}

	/**
	 * Remainder of the random int's absolute value divided by to; -37 with to 16 gives 5.
	 */
	private final int randomBelow (int to) {
		int rand = random.nextInt();
		if (rand < 0)
			rand = -rand;
		return rand % to;
	}

	/**
	 * Replaces every from tile with to and rewrites that tile's two collision rows, putting maskA
	 * in the left column and maskB in the right, each a two-bit pattern. The buffer is redrawn if
	 * anything changed, and the return value reports whether it did.
	 */
	private final boolean replaceTiles (byte from, byte to,
			long maskA, long maskB)
	{
		boolean changed = false;
		for (int a = 0; a < mapRows; a++) {
			for (int b = 0; b < mapCols; b++) {
				if (tileMap[a][b] == from) {
					tileMap[a][b] = to;
					int cx = b << 1;
					int cy = a << 1;
					long c1 = collisionBits[cx];
					long c2 = collisionBits[cx + 1];
					collisionBits[cx] = c1 - (c1 & (3L << cy))
							+ (maskA << cy);
					collisionBits[cx + 1] = c2 - (c2 & (3L << cy))
							+ (maskB << cy);
					changed = true;
				}
			}
		}
		if (changed)
			refreshBuffer (viewX, viewY);
		return changed;
	}

	/**
	 * Runs the dying and casting animations while animPhase is set.
	 */
	private final void updateAnimPhase () {
		switch (animPhase) {
		case 1:
			// dying
			frameCounter++;
			// Dying advances one frame every 11 ticks for 4 steps; updatePlayer then sees dying
			// and either respawns the player or ends the game.
			if (frameCounter >= 11) {
				frameCounter = 0;
				phaseStep++;
				if (phaseStep >= 4) {
					animPhase = 0;
					break;
				}
				if (animIndex <= 9) {
					animIndex++;
					spriteCol = animIndex << 4;
				}
			}
			break;
		case 2:
			// casting
			frameCounter++;
			// Casting takes 3 steps of 6 ticks and then calls castMagic. Push and pull keep the
			// casting pose through their stun, and only the explosion uses up a charge.
			if (frameCounter >= 6) {
				frameCounter = 0;
				phaseStep++;
				if (phaseStep >= 3) {
					animPhase = 0;
					animIndex = 0;
					if (selectedMagic != 1 && selectedMagic != 2) {
						if (facingRight)
							spriteRow = 16;
						else
							spriteRow = 0;
						spriteCol = animIndex << 4;
						fireHeld = false;
					}
					castMagic (selectedMagic);
					if (selectedMagic == 6)
						consumeMagic();
					break;
				}
				if (animIndex < 9) {
					animIndex++;
					spriteCol = animIndex << 4;
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Uses one charge; at zero the selection moves on to the next magic with charges.
	 */
	private final void consumeMagic () {
		magicCounts[selectedMagic]--;
		if (magicCounts[selectedMagic] <= 0) {
			magicCounts[selectedMagic] = 0;
			selectNextMagic();
		}
		drawHud();
	}

	/**
	 * Performs a magic. 1 (push) and 2 (pull) act on the nearest stone in the facing direction. 3
	 * to 5 launch a projectile 16 pixels right of the sprite's left edge or 8 pixels left of it. 6
	 * destroys enemies on screen and frees ice cubes.
	 */
	private final void castMagic (int type) {
		switch (type) {
		case 1:
			// A failed push clears Fire, so a held key does not retry it.
			if (!pushStones (facingRight, false, true))
				fireHeld = false;
			break;
		case 2:
			if (!pushStones (facingRight, true, true))
				fireHeld = false;
			break;
		case 3:
			// Fire arcs, starting 12 forward and 24 up, with gravity applied in updateEffects; ice
			// and mutation fly straight at 16 from mid-height.
			launchShot ((byte) 0, (playerX + (facingRight ? 16 : -8)) << 3,
					playerY << 3, facingRight ? 12 : -12,
					-24);
			break;
		case 4:
			launchShot ((byte) 1, (playerX + (facingRight ? 16 : -8)) << 3,
					(playerY + 4) << 3, facingRight ? 16 : -16,
					0);
			break;
		case 5:
			launchShot ((byte) 2, (playerX + (facingRight ? 16 : -8)) << 3,
					(playerY + 4) << 3, facingRight ? 16 : -16,
					0);
			break;
		case 6:
			comboBonus = 0;

			// The explosion area is the view widened 15 pixels up and to the left, so enemies
			// partly on screen count.
			int left = viewX - (16 - 1);
			int top = viewY - (16 - 1);
			int right = viewX + viewWidth - 1;
			int bottom = viewY + viewHeight - 1;
			for (int b = 0; b < objectCount; b++) {
				int xx = objectXs[b] >> 3;
				if (xx >= left && xx <= right) {
					int yy = objectYs[b] >> 3;
					if (yy >= top && yy <= bottom) {
						objectVelX[b] = 24;
						objectFlags[b] = 2;
					}
				}
			}

			// Each visible ice cube releases its enemy again: its collision is cleared, the enemy
			// is re-created at the next object index, and the stone is removed from both lists.
			for (int b = 0; b < visibleStoneCount; b++) {
				byte id = visibleStones[b];
				if (stoneSymbols[id] > 9) {
					long mask = 0x0000000000000003L << (stoneYs[id] >> 3);
					int cx = stoneXs[id] >> 3;
					collisionBits[cx] -= mask;
					collisionBits[cx + 1] -= mask;

					spawnObject (objectCount, stoneSymbols[id],
							stoneXs[id], stoneYs[id]);
					startEffect ((byte) 24, stoneXs[id],
							stoneYs[id], (byte) 0, (byte) 0);
					objectCount++;

					visibleStones[b] = visibleStones[--visibleStoneCount];
					b--;

					for (int m = 0; m < movingStoneCount; m++) {
						if (id == movingStones[m]) {
							movingStones[m] = movingStones[--movingStoneCount];
							break;
						}
					}
					removeStone (id);

					// Stones above the freed cubes may now fall.
					stonesChanged = true;
				}
			}
			updateVisibleObjects();
			break;
		default:
			break;
		}
	}

	/**
	 * Adds points and grants a life each time (score + 500) / 1000 rises, which happens at 500,
	 * 1500, 2500 and so on: 480 + 30 crosses 500 and gives one life. Returns whether a life was
	 * given.
	 */
	private final boolean addScore (int p) {
		int before = (byte) ((score + 500) / 1000);
		score += p;
		int after = (byte) ((score + 500) / 1000);
		if ((after - before) > 0)
			lives += (after - before);
		drawHud();
		return (after - before) > 0;
	}

	/**
	 * Costs a life and starts the death animation; updatePlayer respawns the player once it ends.
	 */
	private final void killPlayer () {
		lives--;
		drawHud();

		dying = true;
		animPhase = 1;
		phaseStep = 0;
		frameCounter = 0;
		animIndex = 7;
		if (facingRight)
			spriteRow = 16;
		else
			spriteRow = 0;
		spriteCol = animIndex << 4;
	}

	/**
	 * Returns false while any stone moves, so the player waits. Otherwise it searches outward from
	 * the checkpoint in 8-pixel steps, trying left, right and up at each distance, until hitsWall
	 * finds a clear spot. It then places the player there with 128 ticks of blinking
	 * invulnerability and redraws the view.
	 */
	private final boolean respawnPlayer () {
		if (movingStoneCount != 0)
			return false;

		velX = 0;
		velY = 0;
		animIndex = 0;
		dying = false;
		justLanded = false;
		onGround = false;
		stunTimer = 0;
		respawnTimer = 128;
		int spreadOff = 0;
		// A sweepDY of 0 selects hitsWall's lower-body test.
		sweepDY = 0;

		do {
			sweepX = (checkpointX << 3) - spreadOff;
			sweepY = (checkpointY << 3);
			if (!hitsWall())
				break;
			sweepX = (checkpointX << 3) + spreadOff;
			sweepY = (checkpointY << 3);
			if (!hitsWall())
				break;
			sweepX = (checkpointX << 3);
			sweepY = (checkpointY << 3) - spreadOff;
			if (!hitsWall())
				break;
			spreadOff += 64;
		} while (true);

		playerPixelX = sweepX;
		playerPixelY = sweepY;
		playerX = playerPixelX >> 3;
		playerY = playerPixelY >> 3;
		animatePlayer (playerX, playerY);
		centerView();
		refreshBuffer (viewX, viewY);
		updateVisibleStones();
		updateVisibleDecor();
		startEffect ((byte) 24, playerX, playerY, (byte) 0, (byte) 0);
		return true;
	}

	/**
	 * Appends id unless it is already present, so the list holds no duplicates.
	 */
	private final void addMovingStone (byte id) {
		for (int a = 0; a < movingStoneCount; a++)
			if (movingStones[a] == id)
				return;
		movingStones[movingStoneCount++] = id;
	}

	private final void addVisibleStone (byte id) {
		for (int a = 0; a < visibleStoneCount; a++)
			if (visibleStones[a] == id)
				return;
		visibleStones[visibleStoneCount++] = id;
	}

	/**
	 * Finds the first trigger whose 16-pixel square contains the player's centre and acts on it.
	 */
	private final void checkTriggers () {
		int a = 0;
		boolean found = false;

		int playerCenterX = playerX + 8;
		int playerCenterY = playerY + 8;

		while (!found && a < triggerCount) {
			int cx = triggerXs[a];
			int cy = triggerYs[a];
			if (playerCenterX >= cx && playerCenterX <= cx + 16 - 1
					&& playerCenterY >= cy && playerCenterY <= cy + 16 - 1)
				found = true;
			else
				a++;
		}

		if (!found)
			return;
		byte type = triggerTypes[a];

		// In the main area, triggers 10 to 12 save the area with the current position as its
		// return point and enter side area 1 to 3.
		if (currentWorld == 0 && type >= 10 && type <= 12) {
			doorReturnX = playerX;
			doorReturnY = playerY;
			saveLevelSlot (0);
			loadLevel (type - 9, false, false);
		}
		else if (type == 13) {
			// Trigger 13 leaves a side area for the main one with a small hop; in the main area it
			// ends the level.
			if (currentWorld != 0) {
				saveLevelSlot (currentWorld);
				loadLevel (0, false, false);
				animIndex = 0;
				velY = -32;
				animatePlayer (playerX, playerY);
			}
			else
				showLevelResult (true);
		}
	}

	/**
	 * Picks up the first pickup overlapping the player's body. Power-ups stack to 2, magics 1 to 5
	 * to 1 each, and explosions without limit; a pickup at its limit stays in place. A collected
	 * pickup is removed by swapping in the last one and repointing the visible list.
	 */
	private final void collectDecor() {
		int a = 0;
		boolean found = false;
		byte decor = -1;

		while (!found && a < visibleDecorCount) {
			decor = visibleDecors[a];
			if (rectsOverlap (playerX + 4, playerY, 8, 16,
								  (decorXs[decor] >> 3) + 4, (decorYs[decor] >> 3) + 4, 8, 8))
				found = true;
			else
				a++;
		}
		if (!found)
			return;

		byte decorType = (byte) (decorTypes[decor] - 30);
		if (decorType == 7) {
			lives++;
		} else
		{
			if ((decorType == 0 && magicCounts[0] >= 2)
					|| (decorType != 6 && decorType != 0 && magicCounts[decorType] >= 1))
				found = false;

			if (found) {
				magicCounts[decorType]++;
				// A first magic becomes selected right away.
				if (selectedMagic == -1)
					selectNextMagic();
			}
		}

		if (found) {
			drawHud();

			visibleDecors[a] = visibleDecors[--visibleDecorCount];
			decorCount--;
			decorTypes[decor] = decorTypes[decorCount];
			decorXs[decor] = decorXs[decorCount];
			decorYs[decor] = decorYs[decorCount];
			for (int aa = 0; aa < visibleDecorCount; aa++) {
				if (decorCount == visibleDecors[aa]) {
					visibleDecors[aa] = decor;
					return;
				}
			}
		}
	}

	/**
	 * right is true when facing right. Returns true once a move has started.
	 */
	private final boolean pushStones (boolean right,
			boolean pull, boolean magic)
	{
		// A push moves at most one stone more than the number of power-ups collected.
		int max = magicCounts[0] + 1;
		int xx, xDiff;
		// xx is the 8-pixel column just in front of the player in the facing direction.
		if (right) {
			xx = (playerX >> 3) + 2;
			xDiff = 2;
		}
		else {
			xx = (playerX >> 3) - 1;
			xDiff = -2;
		}
		int yy = playerY >> 3;

		// Magic push and pull reach the nearest resting stone in the player's row in the facing
		// direction.
		if (magic) {
			boolean found = false;
			int limit = right ? mapCols << 1 : -1;
			for (int b = 0; b < visibleStoneCount; b++) {
				byte id = visibleStones[b];
				byte st = stoneStates[id];
				if ((st == 0 || st == 1) && (stoneYs[id] >> 3 == yy)) {
					int tx = stoneXs[id] >> 3;
					if (right && tx >= xx && tx <= limit) {
						limit = tx;
						found = true;
					}
					else if (!right && tx <= xx && tx >= limit) {
						limit = tx;
						found = true;
					}
				}
			}
			if (!found)
				return false;
			xx = limit;
		}

		if (pull)
			max = 1;

		int count = 0;
		int scan = 0;
		// Collects a chain of touching stones, 2 columns apart, up to max; the scan restarts after
		// each find because the list is unordered.
		while (scan < visibleStoneCount && count < max) {
			byte id = visibleStones[scan];
			byte st = stoneStates[id];
			if (st != 0 && st != 1 || stoneXs[id] >> 3 != xx || stoneYs[id] >> 3 != yy) {
				scan++;
				continue;
			}
			pushedStones[count++] = id;
			xx += xDiff;
			scan = 0;
		}

		if (count == 0)
			return false;

		// A pull moves the stone one column toward the player; xx becomes that column, and the
		// pull fails if it would overlap the player.
		if (pull)
		{
			if (!right) {
				xx += 4;
				if ((xx << 3) + 8 - 1 >= playerX)
					return false;
			}
			else {
				xx -= 3;
				if (xx << 3 <= playerX + 16 - 1)
					return false;
			}
		}
		else {
			// A left push's destination is one column left of the last stone.
			if (!right)
				xx++;
		}

		// The destination must be inside the map, free, and not next to a trigger 14.
		if (xx >= 0 && xx < mapCols << 1) {
			long mx = 0x0000000000000003L << yy;
			if ((collisionBits[xx] & mx) != 0)
				return false;

			for (int b = 0; b < triggerCount; b++) {
				if (triggerTypes[b] == 14) {
					int tx = triggerXs[b] >> 3;
					if (tx == xx || tx + 1 == xx) {
						int ty = triggerYs[b] >> 3;
						if (ty == yy || ty + 1 == yy || ty - 1 == yy)
							return false;
					}
				}
			}
			// The destination is reserved at once; the lead stone frees its old column when the
			// slide ends.
			collisionBits[xx] |= mx;
			for (int b = 0; b < count; b++) {
				addMovingStone (pushedStones[b]);
				boolean slideRight = (right && !pull) || (!right && pull);
				if (slideRight)
					stoneStates[pushedStones[b]] = 2;
				else
					stoneStates[pushedStones[b]] = 3;
				stoneSubstates[pushedStones[b]] = 1;
				// The first stone carries the lead flag (72 is 8 steps plus 0x40), and a magic
				// push also sends a moving sparkle along with it.
				if (b == 0) {
					stoneTimers[pushedStones[b]] = 72;
					if (magic)
						startEffect ((byte) 8, stoneXs[pushedStones[b]] + (right
								? -3
								: 13), stoneYs[pushedStones[b]]
								- 3, (byte) (slideRight ? 1 : -1), (byte) 0);
				}
				else
				{
					stoneTimers[pushedStones[b]] = 8;
				}
			}
			// The player is locked for 8 ticks (9 for magic) and the combo restarts.
			stunTimer = 8 + (magic ? 1 : 0);
			castFlag = magic;
			comboBonus = 0;
			return true;
		}
		return false;
	}

	/**
	 * Centres the view on the player's 16-pixel sprite except in overview mode, then clamps it to
	 * the map in both modes.
	 */
	private final void centerView() {
		if (!overviewMode) {
			viewX = playerX + 8 - (viewWidth >> 1);
			viewY = playerY + 8 - (viewHeight >> 1);
		}
		if (viewX < 0)
			viewX = 0;
		else
			if (viewX > maxViewX)
				viewX = maxViewX;
		if (viewY < 0)
			viewY = 0;
		else
			if (viewY > maxViewY)
				viewY = maxViewY;
	}

	/**
	 * Rebuilds the list of stones the stone logic and drawing consider: every stone whose top-left
	 * lies within the view plus 15 pixels. A view side under 128 pixels is widened to 128, so a
	 * width of 96 adds 16 on each side.
	 */
	private final void updateVisibleStones() {
		int widen;
		int x1 = viewX - (16 - 1);
		int x2 = viewX + viewWidth;
		if (viewWidth < 128) {
			widen = (128 - viewWidth) >> 1;
			x1 -= widen;
			x2 += widen;
		}
		int y1 = viewY - (16 - 1);
		int y2 = viewY + viewHeight;
		if (viewHeight < 128) {
			widen = (128 - viewHeight) >> 1;
			y1 -= widen;
			y2 += widen;
		}
		visibleStoneCount = 0;
		for (int a = 0; a < stoneCount; a++)
			if (stoneXs[a] >= x1 && stoneXs[a] <= x2)
				if (stoneYs[a] >= y1 && stoneYs[a] <= y2)
					visibleStones[visibleStoneCount++] = (byte) a;
	}

	/**
	 * Lists enemies within the view plus the activity margins, converting their positions from 1/8
	 * pixels.
	 */
	private final void updateVisibleObjects() {
		int x1 = viewX - viewMarginX;
		int y1 = viewY - viewMarginY;
		int x2 = viewX + viewWidth + viewMarginX;
		int y2 = viewY + viewHeight + viewMarginY;
		visibleObjectCount = 0;
		for (int a = 0; a < objectCount; a++)
			if ((objectXs[a] >> 3) >= x1 && (objectXs[a] >> 3) <= x2)
				if ((objectYs[a] >> 3) >= y1 && (objectYs[a] >> 3) <= y2)
					visibleObjects[visibleObjectCount++] = (byte) a;
	}

	/**
	 * Lists pickups touching the view, converting their positions from 1/8 pixels.
	 */
	private final void updateVisibleDecor() {
		int x1 = viewX - (16 -1);
		int x2 = viewX + viewWidth;
		int y1 = viewY - (16 - 1);
		int y2 = viewY + viewHeight;
		visibleDecorCount = 0;
		for (int a = 0; a < decorCount; a++)
			if ((decorXs[a] >> 3) >= x1 && (decorXs[a] >> 3) <= x2)
				if ((decorYs[a] >> 3) >= y1 && (decorYs[a] >> 3) <= y2)
					visibleDecors[visibleDecorCount++]= (byte) a;
	}


	/**
	 * A new game (isContinue false) starts with 3 lives and score 0 on level 1, or on level 0 for
	 * the title demo.
	 */
	private final void enterLevel (boolean isContinue, boolean titleDemo) {
		if (!isContinue) {
			lives = 3;
			score = 0;
			currentLevel = titleDemo ? 0 : 1;
		}
		startLevel (isContinue, false, titleDemo);
	}

	/**
	 * Loads the current level. Without isContinue it resets magic and timers; with isResume it
	 * restores lives and score from the level start (RESTART LEVEL), and otherwise it records
	 * them. The main area and each side area named by triggers 10 to 12 are loaded into their
	 * slots, then play enters area 0 or, when continuing, the saved area.
	 */
	private final void startLevel (boolean isContinue, boolean isResume, boolean titleDemo) {
		if (!isContinue) {
			if (isResume) {
				lives = checkpointLives;
				score = checkpointScore;
			}
			else {
				checkpointLives = lives;
				checkpointScore = score;
			}

			for (int a = 0; a < 7; a++)
				magicCounts[a] = 0;
			stoneSpawnTimer = 0;
			respawnTimer = 0;
			tileFrameB = 0;
			tileFrameA = 0;
			clearLevelData();
		}
		loadLevelData (currentLevel, 0, isContinue);
		saveLevelSlot (0);
		for (int a = 0; a < savedTriggerCounts[0]; a++) {
			byte type = savedTriggerTypes[0][a];
			// A side area is loaded only while its slot is empty, so two triggers leading to it
			// share one copy.
			if (type >= 10 && type <= 12 && savedTileMaps[type - 9] == null) {
				loadLevelData (currentLevel, type - 9, isContinue);
				saveLevelSlot (type - 9);
			}
		}
		if (!isContinue) {
			loadLevel (0, false, titleDemo);
			if (!titleDemo) {
				selectNextMagic();
				// A fresh level resets levelElapsed; a continued game keeps its saved time.
				showMessage ((byte) 40, "LEVEL " + currentLevel, MP_CENTER);
				levelElapsed = 0;
			}
		}
		else
			loadLevel (currentWorld, true, false);
		drawHud();
		// The music already playing is kept for the title demo and for a restart.
		if (!(titleDemo || isResume)) {
			if (!isContinue)
				chooseLevelMusic();
			if (musicMode == 1)
				playLevelMusic();
		}
		markTimerStart();
	}

	private final void chooseLevelMusic() {
		// The tile at the main area's entry point chooses the music: the listed tiles select
		// top.mid.
		int t = savedTileMaps[0][savedCheckpointYs[0] >> 4][savedCheckpointXs[0] >> 4];
		switch (t) {
		case 61:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 91:
		case 92:
			useTopMusic = true;
			break;

		default:
			useTopMusic = false;
			break;
		}
	}

	private final void playLevelMusic() {
		playMusic (useTopMusic ? "/top.mid" : "/sub.mid", 3, true);
	}

	private final void showMessage(byte timer, String text, byte pos) {
		messageTimer = timer;
		messageText = text;
		messagePosition = pos;
	}

	/**
	 * Returns the cached image if one is loaded; otherwise loads it, and on failure shows the
	 * error alert and returns null.
	 */
	private final Image loadImage (Image img, String filename) {
		if (img != null)
			return img;
		try {
			img = Image.createImage (filename);
		} catch (Exception ignored) {
			showError();
		}
		return img;
	}

	/**
	 * Bakes the level background colour under the tile and animation sheets, so tiles draw without
	 * transparency. The target images are created once and repainted for each level.
	 */
	private final void buildTileImages (int background) {
		try {
			tilesetImage					= loadImage(tilesetImage, "/tileset.png");
			if (tilesetOnBackground == null) {
				tilesetOnBackground = Image.createImage (tilesetImage.getWidth(), tilesetImage.getHeight());
			}
			Graphics g = tilesetOnBackground.getGraphics();
			g.setColor (background);
			g.fillRect (0, 0, tilesetImage.getWidth(), tilesetImage.getHeight());
			g.drawImage (tilesetImage, 0, 0, Graphics.TOP | Graphics.LEFT);

			tileAnimImage					= Image.createImage ("/tileanim.png");
			if (tileAnimOnBackground == null) {
				tileAnimOnBackground =
																	Image.createImage (tileAnimImage.getWidth(),
																			tileAnimImage.getHeight());
			}
			g = tileAnimOnBackground.getGraphics();
			g.setColor (background);
			g.fillRect(0, 0, tileAnimImage.getWidth(), tileAnimImage.getHeight());
			g.drawImage (tileAnimImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (IOException ignored) {
			showError();
		}
	}

	/**
	 * Drops every live and saved level array and zeroes the counters, so no area of the previous
	 * level survives.
	 */
	private final void clearLevelData () {
		mapCols = 0;
		mapRows = 0;
		tileMap = null;
		collisionBits = null;

		stoneCount = 0;
		stoneSymbols = null;
		stoneStates = null;
		stoneSubstates = null;
		stoneTimers = null;
		stoneXs = null;
		stoneYs = null;

		visibleStones = null;
		visibleStoneCount = 0;
		movingStones = null;
		movingStoneCount = 0;

		triggerCount = 0;
		triggerTypes = null;
		triggerXs = null;
		triggerYs = null;

		objectCount = 0;
		objectTypes = null;
		objectFlags = null;
		objectAnims = null;
		objectVelX = null;
		objectVelY = null;
		objectStates = null;
		objectXs = null;
		objectYs = null;

		decorCount = 0;
		decorTypes = null;
		decorXs = null;
		decorYs = null;

		visibleObjects = null;
		visibleObjectCount = 0;
		visibleDecors = null;
		visibleDecorCount = 0;
		doorReturnX = 0;
		doorReturnY = 0;

		doorOpened = false;

		timeLimit = 0;

		comboBonus = 0;

		for (int a = 0; a < 4; a++) {
			savedMapCols[a] = 0;
			savedMapRows[a] = 0;
			savedTileMaps[a] = null;
			savedCollisionBits[a] = null;
			savedStoneCounts[a] = 0;
			savedStoneSymbols[a] = null;
			savedStoneStates[a] = null;
			savedStoneSubstates[a] = null;
			savedStoneTimers[a] = null;
			savedStoneXs[a] = null;
			savedStoneYs[a] = null;
			savedVisibleStones[a] = null;
			savedVisibleStoneCounts[a] = 0;
			savedMovingStones[a] = null;
			savedMovingStoneCounts[a] = 0;
			savedTriggerCounts[a] = 0;
			savedTriggerTypes[a] = null;
			savedTriggerXs[a] = null;
			savedTriggerYs[a] = null;
			savedObjectCounts[a] = 0;
			savedObjectTypes[a] = null;
			savedObjectFlags[a] = null;
			savedObjectStates[a] = null;
			savedObjectVelX[a] = null;
			savedObjectVelY[a] = null;
			savedObjectAnims[a] = null;
			savedObjectXs[a] = null;
			savedObjectYs[a] = null;
			savedDecorCounts[a] = 0;
			savedDecorTypes[a] = null;
			savedDecorXs[a] = null;
			savedDecorYs[a] = null;
			savedVisibleObjects[a] = null;
			savedVisibleObjectCounts[a] = 0;
			savedVisibleDecors[a] = null;
			savedVisibleDecorCounts[a] = 0;
			savedCheckpointXs[a] = 0;
			savedCheckpointYs[a] = 0;
			savedDoorOpened[a] = false;
			savedLevelTimes[a] = 0;
			savedCombos[a] = 0;
		}
	}

	/**
	 * Stores references to the live arrays, not copies, so the slot and the live fields share them
	 * until the next restore.
	 */
	private final void saveLevelSlot (int a) {
		savedMapCols[a] = mapCols;
		savedMapRows[a] = mapRows;
		savedTileMaps[a] = tileMap;
		savedCollisionBits[a] = collisionBits;
		savedStoneCounts[a] = stoneCount;
		savedStoneSymbols[a] = stoneSymbols;
		savedStoneStates[a] = stoneStates;
		savedStoneSubstates[a] = stoneSubstates;
		savedStoneTimers[a] = stoneTimers;
		savedStoneXs[a] = stoneXs;
		savedStoneYs[a] = stoneYs;

		savedVisibleStones[a] = visibleStones;
		savedVisibleStoneCounts[a] = visibleStoneCount;
		savedMovingStones[a] = movingStones;
		savedMovingStoneCounts[a] = movingStoneCount;

		savedTriggerCounts[a] = triggerCount;
		savedTriggerTypes[a] = triggerTypes;
		savedTriggerXs[a] = triggerXs;
		savedTriggerYs[a] = triggerYs;

		savedObjectCounts[a] = objectCount;
		savedObjectTypes[a] = objectTypes;
		savedObjectFlags[a] = objectFlags;
		savedObjectStates[a] = objectStates;
		savedObjectVelX[a] = objectVelX;
		savedObjectVelY[a] = objectVelY;
		savedObjectAnims[a] = objectAnims;
		savedObjectXs[a] = objectXs;
		savedObjectYs[a] = objectYs;

		savedDecorCounts[a] = decorCount;
		savedDecorTypes[a] = decorTypes;
		savedDecorXs[a] = decorXs;
		savedDecorYs[a] = decorYs;

		savedVisibleObjects[a] = visibleObjects;
		savedVisibleObjectCounts[a] = visibleObjectCount;
		savedVisibleDecors[a] = visibleDecors;
		savedVisibleDecorCounts[a] = visibleDecorCount;

		savedCheckpointXs[a] = doorReturnX;
		savedCheckpointYs[a] = doorReturnY;

		savedDoorOpened[a] = doorOpened;

		savedLevelTimes[a] = timeLimit;

		savedCombos[a] = comboBonus;
	}

	/**
	 * Makes slot a the live area; the inverse of saveLevelSlot.
	 */
	private final void restoreLevelSlot (int a) {
		mapCols = savedMapCols[a];
		mapRows = savedMapRows[a];
		tileMap = savedTileMaps[a];
		collisionBits = savedCollisionBits[a];
		stoneCount = savedStoneCounts[a];
		stoneSymbols = savedStoneSymbols[a];
		stoneStates = savedStoneStates[a];
		stoneSubstates = savedStoneSubstates[a];
		stoneTimers = savedStoneTimers[a];
		stoneXs = savedStoneXs[a];
		stoneYs = savedStoneYs[a];

		visibleStones = savedVisibleStones[a];
		visibleStoneCount = savedVisibleStoneCounts[a];
		movingStones = savedMovingStones[a];
		movingStoneCount = savedMovingStoneCounts[a];

		triggerCount = savedTriggerCounts[a];
		triggerTypes = savedTriggerTypes[a];
		triggerXs = savedTriggerXs[a];
		triggerYs = savedTriggerYs[a];

		objectCount = savedObjectCounts[a];
		objectTypes = savedObjectTypes[a];
		objectFlags = savedObjectFlags[a];
		objectStates = savedObjectStates[a];
		objectVelX = savedObjectVelX[a];
		objectVelY = savedObjectVelY[a];
		objectAnims = savedObjectAnims[a];
		objectXs = savedObjectXs[a];
		objectYs = savedObjectYs[a];

		decorCount = savedDecorCounts[a];
		decorTypes = savedDecorTypes[a];
		decorXs = savedDecorXs[a];
		decorYs = savedDecorYs[a];

		visibleObjects = savedVisibleObjects[a];
		visibleObjectCount = savedVisibleObjectCounts[a];
		visibleDecors = savedVisibleDecors[a];
		visibleDecorCount = savedVisibleDecorCounts[a];

		doorReturnX = savedCheckpointXs[a];
		doorReturnY = savedCheckpointYs[a];

		doorOpened = savedDoorOpened[a];

		timeLimit = savedLevelTimes[a];

		comboBonus = savedCombos[a];
	}

	/**
	 * Switches to an area. Map bounds come from its size: 20 columns give mapPixelWidth 319.
	 * Unless resuming, the player is reset to the area's entry point with 64 more ticks of
	 * invulnerability. The buffer is cleared so every tile redraws, and a resumed game starts
	 * paused.
	 */
	private final void loadLevel (int world, boolean isResume, boolean titleDemo) {

		restoreLevelSlot (world);
		currentWorld = world;

		mapPixelWidth = (mapCols << 4) - 1;
		mapPixelHeight = (mapRows << 4) - 1;
		maxViewX = mapPixelWidth - viewWidth;
		maxViewY = mapPixelHeight - viewHeight;
		if (maxViewX < 0)
			maxViewX = 0;
		if (maxViewY < 0)
			maxViewY = 0;

		if (!isResume) {
			effectTtl = 0;
			shotX = -1;
			arrowX = -1;
			velX = 0;
			velY = 0;
			facingRight = true;
			animIndex = 0;
			dying = false;
			justLanded = false;
			onGround = false;
			stunTimer = 0;
			animPhase = 0;
			// Added rather than set, so any blink left from a respawn carries over.
			respawnTimer += 64;

			playerX = doorReturnX;
			playerY = doorReturnY;
			playerPixelX = playerX << 3;
			playerPixelY = playerY << 3;
			checkpointX = doorReturnX;
			checkpointY = doorReturnY;
			animatePlayer (playerX, playerY);
		}
		spitCooldown = 200 + randomBelow (120);
		overviewMode = false;
		if (!titleDemo)
			centerView();
		else
		{
			viewX = 0;
			viewY = 0;
		}
		clearViewBuffer();
		refreshBuffer (viewX, viewY);
		updateVisibleStones();
		updateVisibleObjects();
		updateVisibleDecor();
		// An area without puzzle stones opens its door at once.
		tryOpenDoor();
		startEffect ((byte) 24, playerX, playerY, (byte) 0, (byte) 0);
		paused = isResume;
	}

	/**
	 * Reads "/level-world": short cols, byte rows, int background colour, short time limit in
	 * seconds, rows x cols tile bytes, cols * 2 collision longs, then door, enemy, stone, trigger
	 * and decor records with tile coordinates.
	 */
	private final void loadLevelData (int level, int world, boolean isContinue) {
		if (isContinue) {
			restoreLevelSlot (world);
		}
		try{
			DataInputStream dis =
					new DataInputStream (getClass().getResourceAsStream (
							"/" + level + "-" + world));

			mapCols = dis.readShort();
			mapRows = dis.readByte();
			int background = dis.readInt();
			// The tile images are rebuilt only for the main area; side areas reuse them.
			if (world == 0)
				buildTileImages (background);

			// The file gives the limit in seconds.
			timeLimit = dis.readShort() * 1000;

			tileMap = new byte [mapRows][mapCols];
			for (int a = 0; a < mapRows; a++)
				dis.readFully (tileMap[a]);

			collisionBits = new long[mapCols << 1];
			for (int a = 0; a < (mapCols << 1); a++)
				collisionBits[a] = dis.readLong();

			if (!isContinue) {
				// Coordinates in the file are tiles; << 4 converts them to pixels.
				doorReturnX = dis.readShort() << 4;
				doorReturnY = dis.readByte() << 4;
				objectCount = dis.readByte();
				objectTypes = new byte [objectCount];
				objectFlags = new byte [objectCount];
				objectAnims = new byte [objectCount];
				objectVelX = new byte [objectCount];
				objectVelY = new byte [objectCount];
				objectStates = new byte [objectCount];
				objectXs = new int [objectCount];
				objectYs = new int [objectCount];
				for (int a = 0; a < objectCount; a++)
					spawnObject (a, dis.readByte(),
							dis.readShort() << 4, dis.readByte() << 4);
				stoneCount = dis.readByte();
				// Stone arrays get one extra slot per enemy, so each enemy can be frozen into a
				// cube.
				stoneSymbols = new byte [stoneCount + objectCount];
				stoneStates = new byte [stoneCount + objectCount];
				stoneSubstates = new byte [stoneCount + objectCount];
				stoneTimers = new byte [stoneCount + objectCount];
				stoneXs = new int [stoneCount + objectCount];
				stoneYs = new int [stoneCount + objectCount];
				for (int a = 0; a < stoneCount; a++) {
					stoneSymbols[a] = dis.readByte();
					stoneStates[a] = 0;
					stoneSubstates[a] = 0;
					stoneXs[a] = dis.readShort() << 4;
					stoneYs[a] = dis.readByte() << 4;
				}
			}
			else {
				// When continuing, the door, enemies and stones come from the saved game, so their
				// records are read and discarded.
				dis.readShort();
				dis.readByte();
				byte c = dis.readByte();
				for (int a = 0; a < c; a++) {
					dis.readByte();
					dis.readShort();
					dis.readByte();
				}
				c = dis.readByte();
				for (int a = 0; a < c; a++) {
					dis.readByte();
					dis.readShort();
					dis.readByte();
				}
			}
			triggerCount = dis.readByte();
			triggerTypes = new byte [triggerCount];
			triggerXs = new int [triggerCount];
			triggerYs = new int [triggerCount];
			for (int a = 0; a < triggerCount; a++) {
				triggerTypes[a] = dis.readByte();
				triggerXs[a] = dis.readShort() << 4;
				triggerYs[a] = dis.readByte() << 4;
			}
			if (!isContinue) {
				decorCount = dis.readByte();
				decorTypes = new byte [decorCount];
				decorXs = new int [decorCount];
				decorYs = new int [decorCount];
				for (int a = 0; a < decorCount; a++) {
					decorTypes[a] = dis.readByte();
					// Pickups are held in 1/8 pixels.
					decorXs[a] = (dis.readShort() << 4) << 3;
					decorYs[a] = (dis.readByte() << 4) << 3;
				}
			}
			dis.close();
		} catch (Exception ignored) {
			showError();
		}

		if (!isContinue) {
			visibleStones = new byte [stoneCount + objectCount];
			visibleStoneCount = 0;
			visibleObjects = new byte [objectCount];
			visibleObjectCount = 0;
			visibleDecors = new byte [decorCount];
			visibleDecorCount = 0;
			movingStones = new byte [stoneCount + objectCount];
			movingStoneCount = 0;
		}

		// Each stone adds its two rows, in both of its columns, to the collision map read from the
		// file.
		for (int a = 0; a < stoneCount; a++) {
			int xx = stoneXs[a];
			int yy = stoneYs[a];
			collisionBits[xx >> 3] |= (0x0000000000000003L
					<< (yy >> 3));
			collisionBits[(xx >> 3) + 1] |= (0x0000000000000003L
					<< (yy >> 3));
			if (isContinue) {
				if (stoneStates[a] == 2
						|| stoneStates[a] == 3) {
					collisionBits[(xx >> 3) + 2] |=
							0x0000000000000003L << (yy >> 3);
				}
			}
		}
	}

	/**
	 * Initialises enemy index at a pixel position, stored in 1/8 pixels. Flags 96 set facing left
	 * and, for type 20, moving up; the frame is the type's first frame.
	 */
	private final void spawnObject (int index, byte type, int x, int y) {
		objectTypes[index] = type;
		objectFlags[index] = 96;
		objectXs[index] = x << 3;
		objectYs[index] = y << 3;
		objectVelX[index] = 0;
		objectVelY[index] = 0;
		objectStates[index] = 0;
		int frame = 0;
		switch (type) {
		case 20:
			frame = 0;
			break;
		case 21:
			frame = 8;
			break;
		case 22:
			frame = 40;
			break;
		case 23:
			frame = 48;
			break;
		case 24:
			frame = 24;
			break;
		}
		objectAnims[index] = (byte) frame;
	}

	/**
	 * A 176 by 191 view gives 11 by 12 tiles and a 12 by 13 tile buffer of 192 by 208 pixels. The
	 * spare row and column receive tiles entering as the view scrolls.
	 */
	private final void setViewSize (int w, int h, boolean fitsScreen) {
		viewWidth = w;
		viewHeight = h;

		this.fitsScreen = fitsScreen;

		tilesAcross = (viewWidth + 16 - 1) >> 4;
		tilesDown = (viewHeight + 16 - 1) >> 4;
		int m;
		if (!this.fitsScreen)
			m = 3;
		else
			m = 1;
		bufferCols = tilesAcross + m;
		bufferRows = tilesDown + m;
		bufferWidth = bufferCols << 4;
		bufferHeight = bufferRows << 4;
	}

	/**
	 * Every cell starts marked empty (-1), which forces its first draw.
	 */
	private final void createBuffers () {
		viewGraphics = null;
		viewImage = null;
		viewImage = Image.createImage (bufferWidth, bufferHeight);
		viewGraphics = viewImage.getGraphics();
		bufferTiles = null;
		bufferTiles = new byte [bufferRows][bufferCols];

		for (int a = 0; a < bufferRows; a++)
			for (int b = 0; b < bufferCols; b++)
				bufferTiles[a][b] = -1;
	}

	/**
	 * Blacks out the buffer and forgets the cached tiles, so the next refresh redraws every cell.
	 */
	private final void clearViewBuffer() {
		viewGraphics.setColor (0x000000);
		viewGraphics.setClip (0, 0, bufferWidth, bufferHeight);
		viewGraphics.fillRect (0, 0, bufferWidth, bufferHeight);
		for (int a = 0; a < bufferRows; a++)
			for (int b = 0; b < bufferCols; b++)
				bufferTiles[a][b] = -1;
	}

	/**
	 * Draws the tiles covering a view at (sx, sy) into the ring buffer, where map tile (x, y)
	 * lives in cell (x % bufferCols, y % bufferRows); with 12 buffer columns, tile column 25 lands
	 * in column 1. Only cells whose cached tile differs are repainted.
	 */
	private final void refreshBuffer (int sx, int sy) {
		int m;
		if (!fitsScreen)
			m = 1;
		else
			m = 0;

		int left = (sx >> 4) - m;
		int top = (sy >> 4) - m;
		int right = left + tilesAcross + m;
		int bottom = top + tilesDown + m;

		if (left < 0)
			left = 0;
		if (right >= mapCols)
			right = mapCols - 1;
		if (top < 0)
			top = 0;
		if (bottom >= mapRows)
			bottom = mapRows - 1;

		int bx = left % bufferCols;
		int by = top % bufferRows;
		for (int y = top; y <= bottom; y++) {
			int tbx = bx;
			for (int x = left; x <= right; x++) {
				updateBufferTile (x, y, tbx, by);
				tbx++;
				if (tbx >= bufferCols) tbx = 0;
			}
			by++;
			if (by >= bufferRows) by = 0;
		}
	}

	/**
	 * Cheaper variant used while scrolling: only the outer rows and columns of the tile window are
	 * refreshed. It depends on the view moving less than a tile per call, so the interior tiles
	 * are already in place.
	 */
	private final void refreshBufferEdges (int sx, int sy) {
		int m;
		if (!fitsScreen)
			m = 1;
		else
			m = 0;

		int left = (sx >> 4) - m;
		int top = (sy >> 4) - m;
		int right = left + tilesAcross + m;
		int bottom = top + tilesDown + m;

		int sx1 = left >= 0 ? left : 0;
		int sx2 = right < mapCols ? right : mapCols - 1;
		// Edges outside the map are skipped rather than clamped.
		int vb1 = top % bufferRows;
		int vb2 = bottom % bufferRows;
		int hb = sx1 % bufferCols;
		for (int x = sx1; x <= sx2; x++) {
			if (top >= 0)
				updateBufferTile (x, top, hb, vb1);
			if (bottom < mapRows)
				updateBufferTile (x, bottom, hb, vb2);
			hb++;
			if (hb >= bufferCols) hb = 0;
		}

		int sy1 = top >= 0 ? top : 0;
		int sy2 = bottom < mapRows ? bottom : mapRows - 1;
		int hbLeft = left % bufferCols;
		int hbRight = right % bufferCols;
		int vb = sy1 % bufferRows;
		for (int y = sy1; y <= sy2; y++) {
			if (left >= 0)
				updateBufferTile (left, y, hbLeft, vb);
			if (right < mapCols)
				updateBufferTile (right, y, hbRight, vb);
			vb++;
			if (vb >= bufferRows) vb = 0;
		}
	}

	/**
	 * Repaints every buffer cell showing tile; used for animated tiles.
	 */
	private final boolean redrawTilesOf (byte tile) {
		boolean found = false;
		for (int a = 0; a < bufferRows; a++) {
			for (int b = 0; b < bufferCols; b++) {
				if (bufferTiles[a][b] == tile) {
					drawTile (tile, b << 4, a << 4);
					found = true;
				}
			}
		}
		return found;
	}

	private final void updateBufferTile (int sx, int sy, int bx, int by) {
		byte tile = tileMap[sy][sx];
		if (bufferTiles[by][bx] == tile)
			return;
		bufferTiles[by][bx] = tile;
		drawTile (tile, bx << 4, by << 4);
	}

	/**
	 * Blits the ring buffer so the view starts at (x, y), drawing it up to four times when the
	 * window wraps past the buffer's right or bottom edge. With buffer width 192 and x 300, wx is
	 * 108; since 108 + 176 > 192, a second copy goes at 192 - 108 = 84.
	 */
	private final void drawViewBuffer (Graphics g, int x, int y) {
		if (viewImage == null) return;
		boolean rightWrap = false;
		boolean bottomWrap = false;
		int wx = x % bufferWidth, wy = y % bufferHeight;
		if (wx + viewWidth > bufferWidth)
			rightWrap = true;
		if (wy + viewHeight > bufferHeight)
			bottomWrap = true;
		g.drawImage (viewImage, -wx, -wy,
				Graphics.TOP | Graphics.LEFT);
		if (rightWrap)
			g.drawImage (viewImage, bufferWidth - wx, -wy,
					Graphics.TOP | Graphics.LEFT);
		if (bottomWrap)
			g.drawImage (viewImage, -wx, bufferHeight - wy,
					Graphics.TOP | Graphics.LEFT);
		if (rightWrap && bottomWrap)
			g.drawImage (viewImage, bufferWidth - wx, bufferHeight - wy,
					Graphics.TOP | Graphics.LEFT);
	}

	private final void setScrollHint (boolean show) {
		scrollHintVisible = show;
	}

	/**
	 * Starts the title screen. It loads level 0 as a demo, draws the logo and the title letters
	 * into the tile buffer, the letters below the first trigger's position, and sets the demo to
	 * cast a push after 64 ticks.
	 */
	private final void showTitle() {
		repaintNow();
		enterLevel (false, true);
		spitCooldown = -1;

		logoImage					= loadImage (logoImage, "/logo.png");
		viewGraphics.setClip (0, 0, bufferWidth, bufferHeight);
		viewGraphics.drawImage (logoImage, screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		lettersImage				= loadImage (lettersImage, "/letters.png");
		viewGraphics.setClip (0, 0, bufferWidth, bufferHeight);
		viewGraphics.drawImage (lettersImage, triggerXs[0], triggerYs[0] + 16, Graphics.TOP | Graphics.LEFT);

		respawnTimer = 64;
		facingRight = false;
		onGround = true;

		selectedMagic = 1;

		animatePlayer (playerX, playerY);
		messageTimer = 0;

		gameState = TITLESCREEN;

		if (musicMode == 1) {
			playMusic ("/title.mid", 3, true);
		}

		setScrollHint (true);
	}

	/**
	 * Drives the demo player. After the respawnTimer countdown it casts once, then hops at random.
	 * Marking the player dying makes falling stones skip the crush test, and stonesChanged gets
	 * the stones checked on the first tick.
	 */
	private final boolean updateTitleDemo() {
		if (respawnTimer == 0) {
			if (animPhase == 0) {
				int prevX = playerX;
				int prevY = playerY;
				if (!dying) {
					stonesChanged = true;
					dying = true;
				}
				// About one tick in 30 on ground starts a hop.
				if (onGround && randomBelow (30) == 0)
					velY = -24;

				playerPixelY += velY;
				if (sweepBlocked (playerPixelX, playerPixelY, velX, velY)) {
					playerPixelY = sweepY;
					velY = sweepDY;
				}
				playerY = playerPixelY >> 3;

				boolean onGroundBefore = onGround;
				onGround = isStandingOn (playerX, playerY);
				if (!onGroundBefore)
					if (onGround) {
						velX = 0;
						justLanded = true;
						animIndex = 6;
					}
				animatePlayer (prevX, prevY);
				if (!onGround)
					if (velY < 16)
						velY += 2;
			}
			else {
				updateAnimPhase();
			}
		}
		else {
			respawnTimer--;
			if (respawnTimer == 0)
				startCasting();
		}

		// messageTimer loops from 40 to 0 to blink the prompt.
		if (messageTimer > 0)
			messageTimer--;
		else
			messageTimer = 40;
		if (scrollHintVisible && softKeyLeft) {
			softKeyLeft = false;
			messageTimer = 0;
			showMenu ((byte) 0);
			return true;
		}
		return false;
	}

	/**
	 * Opens the menu and stops the level clock. Style 0 is the title menu, where LOAD GAME is
	 * disabled (-1) without a saved game; any other style is the in-game menu.
	 */
	private final void showMenu (byte style) {
		if (!paused)
			accumulateTime();

		setScrollHint (false);
		menuOpen = true;

		switch (style) {
		case 0:
			menuItems = new String[] {
					"NEW GAME",
					"LOAD GAME",
					"HIGHSCORE",
					"HELP",
					musicMode == 1 ? "MUSIC: ON" : "MUSIC: OFF",
							"CREDITS",
							"QUIT GAME"
			};
			menuActions = new byte[] {
					0,
					(byte) (hasSavedGame() ? 1 : -1),
							9,
							10,
							11,
							3,
							4
			};
			break;

		default:
			menuItems = new String[] {
					paused ? "CONTINUE" : "PAUSE",
							"RESTART LEVEL",
							"SAVE GAME",
							"HELP",
							musicMode == 1 ? "MUSIC: ON" : "MUSIC: OFF",
									"QUIT GAME"
			};
			menuActions = new byte[] {
					5,
					6,
					7,
					10,
					11,
					8
			};
			break;
		}
		menuIndex = 0;
	}

	/**
	 * Left and right move through items, skipping disabled ones. Fire or the left soft key runs
	 * the selected action, and the right soft key closes the menu. Closing restarts the level
	 * clock unless paused. Returns whether to repaint.
	 */
	private final boolean updateMenu() {
		boolean repaint = false;
		boolean closingMenu = false;

		if (leftHeld) {
			leftHeld = false;
			upHeld = false;
			do {
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = (byte) (menuActions.length - 1);
			}
			while (menuActions[menuIndex] == -1);
			repaint = true;
		}
		else if (rightHeld) {
			rightHeld = false;
			downHeld = false;
			do {
				if (menuIndex < menuActions.length - 1)
					menuIndex++;
				else
					menuIndex = 0;
			}
			while (menuActions[menuIndex] == -1);
			repaint = true;
		}
		else if (!softKeyLeft && !fireHeld) {
			if (softKeyRight) {
				softKeyRight = false;
				closingMenu = true;
			}
		}
		else {
			fireHeld = false;
			softKeyLeft = false;
			byte menuAction = menuActions[menuIndex];
			// Action codes: 0 new game, 1 load, 3 credits, 4 quit from the title, 5 pause, 6
			// restart level, 7 save, 8 quit from a game, 9 high scores, 10 help, 11 music.
			switch (menuAction) {
			case 0:
				repaintNow();
				if (musicMode == 1)
					stopMusic();
				enterLevel (false, false);
				gameState = GAME;
				closingMenu = true;
				break;
			case 1:
				repaintNow();
				if (musicMode == 1)
					stopMusic();
				loadGame();
				enterLevel (true, false);
				gameState = GAME;
				closingMenu = true;
				break;
			case 3:
			case 9:
				// showTextScreen records that the menu was open, so closing the text reopens it.
				showTextScreen (menuAction == 3
						? "PUZZLE LAND###CONCEPT AND IDEA#JOHN DOE##PROGRAMMING#JANE ROE##GRAPHICS#MAX MUSTER##MUSIC#JOHN DOE##COPYRIGHT#NORVIK GAMES#WWW.NORVIK.EXAMPLE"
								: buildHighscoreText(), 0);
				menuOpen = false;
				repaint = true;
				break;
			case 4:
				showQuitPrompt();
				return true;
			case 5:
				paused = !paused;
				closingMenu = true;
				break;
			case 6:
				repaintNow();
				// A restart reloads the level with lives and score from its start.
				startLevel (false, true, false);
				closingMenu = true;
				break;
			case 7:
				saveGame();
				showMessage ((byte) 40, "GAME SAVED", MP_CENTER);
				closingMenu = true;
				break;
			case 8:
				showQuitPrompt();
				return true;
			case 10:
				showHelp();
				menuOpen = false;
				repaint = true;
				break;
			case 11:
				// The music is switched before the flag flips: with music on it stops, and
				// otherwise the track for the current screen starts.
				if (gameState == TITLESCREEN) {
					if (musicMode == 1)
						stopMusic();
					else
						playMusic ("/title.mid", 3, true);
				}
				else {
					if (musicMode == 1)
						stopMusic();
					else
						playLevelMusic();
				}
				if (musicMode == 1)
					musicMode = 0;
				else
					musicMode = 1;
				saveSettings();
				menuItems[menuIndex] = musicMode == 1 ? "MUSIC: ON"
						: "MUSIC: OFF";
				repaint = true;
				break;
			default:
				break;
			}
		}

		if (closingMenu) {
			menuOpen = false;
			setScrollHint (true);
			menuItems = null;
			menuActions = null;
			if (!paused)
				markTimerStart();
			return true;
		}

		return repaint;
	}

	/**
	 * Draws a two-pixel border in col and fills the inside in back, inset 3 pixels; the clip is
	 * left on the box.
	 */
	private final void drawFrame (Graphics g, int x, int y, int w, int h, int back, int col) {
		g.setClip (x, y, w, h);
		g.setColor (col);
		g.drawRect (x, y, w - 1, h - 1);
		g.drawRect (x + 1, y + 1, w - 3, h - 3);
		g.setColor (back);
		g.fillRect (x + 3, y + 3, w - 6, h - 6);
	}

	/**
	 * The box is 10 pixels wider than the screen and starts at x -5, so only its top and bottom
	 * borders show; arrows at both ends mark the left/right navigation.
	 */
	private final void drawMenuBox (Graphics g) {
		int h = 21;
		int y = screenHeight - 10 - h;
		drawFrame (g, -5, y, screenWidth + 10, h, 0xc08000, 0x906000);
		drawText (menuItems[menuIndex], g, screenWidth >> 1, y + 6, true);

		drawSprite (g, arrowsImage, 9, 0, 5, 9, 2, y + ((h - 9) >> 1));
		drawSprite (g, arrowsImage, 14, 0, 5, 9, screenWidth - 7, y + ((h - 9) >> 1));
	}

	/**
	 * Width is 7 pixels per character plus 16, so PAUSED gives 58.
	 */
	private final void drawMessageBox (Graphics g, String s, byte pos, int y) {
		int w = s.length() * 7 + 16;
		int h = 21;
		int x = (screenWidth - w) >> 1;
		// position 3 keeps the given y
		if (pos != 3) {
			if (pos == MP_CENTER)
				y = (screenHeight - h) >> 1;
			else if (pos == MP_TOP) y = 5;
			else y = screenHeight - h - 5;
		}

		drawFrame (g, x, y, w, h, 0xc08000, 0x906000);
		drawText (s, g, screenWidth >> 1, y + 6, true);
	}

	/**
	 * Makes two passes over dialogText split at '#'. With g null it only measures, setting
	 * dialogWidth to 7 per character plus 16 and dialogHeight to 11 per line plus 10. With g it
	 * draws the box and centres each line. GAME OVER measures 79 by 21.
	 */
	private final void drawDialog (Graphics g) {
		int maxWidth = 0;
		int lines = 0;
		int lineY = 0;
		int pos = 0;
		int x = 0;
		int lineStart = 0;
		int textCount = dialogText.length();
		int top = 0;
		if (g != null) {
			x = (screenWidth - dialogWidth) >> 1;
			top = (screenHeight - dialogHeight) >> 1;
			drawFrame (g, x, top, dialogWidth, dialogHeight, 0xc08000, 0x906000);

			top += 6;
			lineY = top;
		}
		for (pos = 0; pos < textCount; pos++) {
			char c = dialogText.charAt (pos);
			// The final character ends the last line; unless it is '#', pos moves past it so it is
			// included.
			if (c == '#' || pos == textCount - 1) {
				if (c != '#') pos++;
				int length = pos - lineStart;
				if (length > maxWidth)
					maxWidth = length;
				if (g != null) {
					x = (screenWidth - (length * 7)) >> 1;
					for (int i = lineStart; i < pos; i++) {
						c = dialogText.charAt (i);
						drawChar (g, x, lineY, c);
						x += 7;
					}
					lineY += 11;
				}
				lineStart = pos + 1;
				lines++;
			}
		}
		if (g == null) {
			dialogWidth = (maxWidth * 7) + 16;
			dialogHeight = (lines * 11) + 10;
		}
	}

	/**
	 * Glyphs are 6 pixels wide on a 7-pixel pitch, so n characters span 6 + (n-1)*7. Returns the
	 * left x actually used.
	 */
	private final int drawText (String s, Graphics g, int x, int y, boolean center) {
		int length = s.length();
		int width = 6 + (length - 1) * 7;

		if (center)
			x -= (width >> 1);
		int left = x;
		for (int a = 0; a < length; a++) {
			drawChar (g, x, y, s.charAt (a));
			x += 7;
		}
		return left;
	}

	/**
	 * Digits are 5 by 7 on a 6-pixel pitch. When centered is false, x is the right edge; otherwise
	 * drawing starts at x.
	 */
	private final void drawNumber (int n, Graphics g, int x, int y, boolean centered) {
		String s = String.valueOf (n);
		int length = s.length();

		if (!centered)
			x -= (6 * length - 1);
		for (byte c = 0; c < length; c++) {
			g.setClip (x, y, 5, 7);
			g.drawImage (numbersImage, x - (s.charAt (c) - '0') * 5, y, Graphics.TOP | Graphics.LEFT);
			x += 6;
		}
	}

	/**
	 * Maps c to its index in the font strip: digits, A to Z, three umlauts, then punctuation. Any
	 * other character, including space, draws nothing, while callers still advance.
	 */
	private final void drawChar (Graphics g, int x, int y, char c) {
		g.setClip (x, y, 6, 9);
		int i;
		if (c >= '0' && c <= '9')
			i = c - '0';
		else if (c >= 'A' && c <= 'Z')
			i = 10 + (c - 'A');
		else if (c == 'Ä')
			i = 36;
		else if (c == 'Ö')
			i = 37;
		else if (c == 'Ü')
			i = 38;
		else if (c == '.')
			i = 39;
		else if (c == ',')
			i = 40;
		else if (c == '-')
			i = 41;
		else if (c == ':')
			i = 42;
		else if (c == '!')
			i = 43;
		else if (c == '?')
			i = 44;
		else if (c == '*')
			i = 45;
		else
			return;
		g.drawImage (fontImage, x - (i * 6), y, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Runs a measuring pass to set textMaxScroll, then switches to TEXTSCREEN, remembering the
	 * state and menu to return to.
	 */
	private final void showTextScreen (String text, int top) {
		menuWasOpen = menuOpen;

		textBody = text;
		textScroll = 0;
		textTop = top;
		textBottomGap = 0;
		drawTextScreen (null, 0, 0);
		returnState = gameState;
		gameState = TEXTSCREEN;
	}

	/**
	 * Up and down scroll 2 lines per press, and Fire or a soft key closes the screen. Coming from
	 * name entry, closing goes on to the title.
	 */
	private final boolean updateTextScreen() {
		boolean repaint = false;

		if (upHeld) {
			upHeld = false;
			if (textScroll > 0) {
				textScroll -= 2;
				if (textScroll < 0)
					textScroll = 0;
				repaint = true;
			}
		}
		else if (downHeld) {
			downHeld = false;
			if (textScroll < textMaxScroll) {
				textScroll += 2;
				if (textScroll > textMaxScroll)
					textScroll = textMaxScroll;
				repaint = true;
			}
		}
		else if (softKeyLeft || softKeyRight || fireHeld) {
			fireHeld = false;
			softKeyRight = false;
			softKeyLeft = false;
			gameState = returnState;
			menuOpen = menuWasOpen;
			repaint = true;
			if (gameState == ENTERNAME)
				showTitle();
		}

		return repaint;
	}

	/**
	 * Word-wraps textBody to (screenWidth - 7) / 7 characters per line, 24 on a 176-pixel screen.
	 * A line breaks after a space, '.', ',', '-', ':' or '#', and '#' forces a break. With g null
	 * it only counts lines and sets textMaxScroll; with g it draws the lines from textScroll down
	 * to the box bottom, each centred.
	 */
	private final void drawTextScreen (Graphics g, int back, int col) {
		int lineY = 0;
		int boxHeight = screenHeight - textTop - textBottomGap;

		if (g != null) {
			g.setClip (0, 0, screenWidth, screenHeight);
			g.setColor (0x000000);
			g.fillRect (0, 0, screenWidth, screenHeight);
			drawFrame (g, 0, textTop,
					screenWidth, boxHeight, back, col);
		}

		int charsPerLine = (screenWidth - 7) / 7;
		int lineCount = (boxHeight - 15) / 11;
		int endLine = textScroll + lineCount;

		int length = textBody.length();
		int lineLength = 0;
		int line = 0;
		int seekPos = -1;
		char c;

		if (g != null) {
			// Text shorter than the box (negative textMaxScroll) is centred vertically.
			lineY = 5 + textTop + ((boxHeight - 15 - lineCount * 11) >> 1);
			if (textMaxScroll < 0)
				lineY -= (textMaxScroll * 11) >> 1;
		}

		for (int a = 0; a < length; a++) {
			c = textBody.charAt (a);
			lineLength++;
			if (c == ' ' || c == '.' || c == ',' || c == '-'
					|| c == ':' || c == '#') {
				seekPos = a;
			}

			// At the width limit the line ends at the last break character, or mid-word if there
			// is none; the rest carries over to the next line.
			if (lineLength >= charsPerLine || c == '#' || a >= length - 1) {
				if (seekPos == -1 || a >= length - 1)
					seekPos = a;

				if (g != null && line >= textScroll) {
					int start = a - lineLength + 1;
					char breakChar = textBody.charAt (seekPos);
					int lineX;
					if (breakChar != ' ' && breakChar != '#')
						lineX = (screenWidth - (seekPos - start + 1) * 7) >> 1;
					else
						lineX = (screenWidth - (seekPos - start) * 7) >> 1;
					for (int b = start; b <= seekPos; b++) {
						drawChar (g, lineX, lineY, textBody.charAt (b));
						lineX += 7;
					}
					lineY += 11;
				}

				lineLength = a - seekPos;
				// A space after the break is skipped, so the next line does not start with it.
				if (seekPos + 1 < length && textBody.charAt (seekPos + 1) == ' ')
					a++;

				seekPos = -1;
				line++;

				if (g != null && line >= endLine)
					break;
			}
		}

		if (g != null) {
			if (textScroll > 0)
				drawSprite (g, arrowsImage, 0, 0, 9, 5,
						(screenWidth >> 1) - 8, screenHeight - 9);
			if (textScroll < textMaxScroll)
				drawSprite (g, arrowsImage, 0, 5, 9, 5,
						(screenWidth >> 1) - 1, screenHeight - 9);
		}
		else {
			// A partial last line still counts.
			if (lineLength > 0)
				line++;
			textMaxScroll = line - lineCount;
		}
	}

	/**
	 * Formats record 2 as ten lines: rank, six-character name, two-digit level (** above 20,
	 * reached after the last level), and the score right-aligned to 5 characters.
	 */
	private final String buildHighscoreText() {
		int offset = 0;
		byte[] highscores = readRecord (2);

		StringBuffer text = new StringBuffer();
		text.append ("THE BEST MAGICIANS");
		text.append ("##");
		for (int b = 0; b < 10; b++) {
			String scoreText = "" + readInt (highscores, offset);
			if (b < 9)
				text.append ('0');
			text.append (b + 1);
			text.append (". ");
			text.append (readString (highscores, offset + 4, 6));
			text.append (' ');
			byte lvl = highscores[offset + 10];
			if (lvl > 20)
				text.append ("**");
			else {
				if (lvl < 10)
					text.append ('0');
				text.append (lvl);
			}
			text.append (' ');
			int length = scoreText.length();
			for (int c = length; c < 5; c++)
				text.append (' ');
			text.append (scoreText);
			text.append ('#');
			offset += 11;
		}
		return text.toString();
	}

	/**
	 * Stores the low byte of each char and returns the count written.
	 */
	private int writeString (byte[] data, int offset, String text) {
		int length = text.length();
		for (int a = 0; a < length; a++)
			data[offset++] = (byte) text.charAt (a);
		return length;
	}

	/**
	 * Reads exactly maxLength bytes as chars, trailing spaces included.
	 */
	private String readString (byte[] data, int offset,
			int maxLength) {
		char[] chars = new char [maxLength];
		for (int a = 0; a < maxLength; a++)
			chars[a] = (char) data[offset++];
		return new String (chars);
	}

	/**
	 * Ends a game. It finds the first table entry the score beats (ties do not), or returns to the
	 * title if there is none. Otherwise it draws the static entry screen into viewImage and
	 * switches to ENTERNAME.
	 */
	private final void showHighscoreEntry() {
		setScrollHint (false);
		clearLevelData();
		messageTimer = 0;

		int offset = 0;
		highscoreTable = readRecord (2);
		highscoreSlot = -1;

		for (int b = 0; b < 10; b++) {
			int entry = readInt (highscoreTable, offset);
			if (score > entry) {
				highscoreSlot = (byte) b;
				break;
			}
			offset += 11;
		}

		if (highscoreSlot == -1) {
			highscoreTable = null;
			showTitle();
			return;
		}

		// Places the cursor just after the name's last character; for AB followed by spaces it
		// stops at 2.
		nameCursor = 5;
		while (nameCursor > 0 && playerName[nameCursor] == ' '
				&& playerName[nameCursor - 1] == ' ') {
			nameCursor--;
		}
		charCursor = 0;

		viewGraphics.setClip (0, 0, screenWidth, screenHeight);
		viewGraphics.setColor (0x000000);
		viewGraphics.fillRect (0, 0, screenWidth, screenHeight);
		drawFrame (viewGraphics, 0, 0, screenWidth,
				screenHeight - 11 - 2, 0xc08000, 0x906000);

		int centerX = screenWidth >> 1;
		// 99 is the height of the text block, its last row ending 88 + 11 pixels below the first,
		// centred above the bottom labels.
		int rowY = (screenHeight - 11 - 2 - 99) >> 1;
		drawText ("NEW HIGHSCORE!", viewGraphics, centerX, rowY, true);
		rowY += 22;
		drawText ("SCORE: " + score, viewGraphics, centerX, rowY, true);
		rowY += 11;
		nameStartX = drawText ("NAME: " + readString (playerName, 0, 6), viewGraphics, centerX, rowY, true)
				+ "NAME: ".length() * 7;
		nameRowY = rowY;
		rowY += 22;
		// The grid rows share one left edge, so charCursor % 10 and charCursor / 10 map straight
		// to positions.
		digitsStartX = drawText ("0123456789", viewGraphics, centerX, rowY, true);
		digitsRowY = rowY;
		rowY += 11;
		drawText ("ABCDEFGHIJ", viewGraphics, digitsStartX, rowY, false);
		rowY += 11;
		drawText ("KLMNOPQRST", viewGraphics, digitsStartX, rowY, false);
		rowY += 11;
		drawText ("UVWXYZ!-. ", viewGraphics, digitsStartX, rowY, false);

		drawText ("DONE", viewGraphics, 2, screenHeight - 11, false);
		drawText ("ERASE", viewGraphics, screenWidth - "ERASE".length() * 7 - 1, screenHeight - 11, false);

		gameState = ENTERNAME;
	}

	/**
	 * Highlights the name position, blinking between two colours, and the selected grid cell.
	 */
	private final void drawNameCursor (Graphics g) {
		g.setColor (nameCursorBright ? 0x3f7fff : 0xc08000);
		int dx = nameStartX + nameCursor * 7;
		g.setClip (0, 0, screenWidth, screenHeight);
		g.fillRect (dx - 1, nameRowY - 1, 8, 11);
		drawChar (g, dx, nameRowY, (char) playerName[nameCursor]);

		g.setColor (0x3f7fff);
		dx = digitsStartX + (charCursor % 10) * 7;
		int dy = digitsRowY + (charCursor / 10) * 11;
		g.setClip (0, 0, screenWidth, screenHeight);
		g.fillRect (dx - 1, dy - 1, 8, 11);
		drawChar (g, dx, dy, currentChar());
	}

	/**
	 * Maps a grid cell to its character: 0 to 9 digits, 10 to 35 A to Z, 36 '!', 37 '-', 38 '.',
	 * 39 space.
	 */
	private final char currentChar() {
		if (charCursor < 10)
			return (char) ('0' + charCursor);
		else if (charCursor < 36)
			return (char) ('A' + (charCursor - 10));
		else if (charCursor == 36)
			return '!';
		else if (charCursor == 37)
			return '-';
		else if (charCursor == 38)
			return '.';
		return ' ';
	}

	/**
	 * Repaints the name field on the static screen; 41 pixels covers six glyphs on a 7-pixel
	 * pitch.
	 */
	private final void drawName () {
		viewGraphics.setColor (0xc08000);
		viewGraphics.setClip (0, 0, screenWidth, screenHeight);
		viewGraphics.fillRect (nameStartX, nameRowY, 41, 11);
		drawText (readString (playerName, 0, 6), viewGraphics,
				nameStartX, nameRowY, false);
	}

	/**
	 * Handles one input per tick over the 10 by 4 grid, wrapping within 40 cells: left from 0 goes
	 * to 39, and up from 3 goes to 33. Fire writes the character and advances up to the last
	 * position, the right soft key erases backwards, and the left soft key stores the entry.
	 */
	private final boolean updateNameEntry() {
		boolean repaint = false;

		// The cursor colour flips every 11 ticks.
		if (messageTimer > 0)
			messageTimer--;
		else {
			messageTimer = 10;
			nameCursorBright = !nameCursorBright;
			repaint = true;
		}

		if (leftHeld) {
			leftHeld = false;
			charCursor--;
			if (charCursor < 0)
				charCursor += 10 * 4;
			repaint = true;
		}
		else if (rightHeld) {
			rightHeld = false;
			charCursor++;
			if (charCursor >= 10 * 4)
				charCursor -= 10 * 4;
			repaint = true;
		}
		else if (upHeld) {
			upHeld = false;
			charCursor -= 10;
			if (charCursor < 0)
				charCursor += 10 * 4;
			repaint = true;
		}
		else if (downHeld) {
			downHeld = false;
			charCursor += 10;
			if (charCursor >= 10 * 4)
				charCursor -= 10 * 4;
			repaint = true;
		}
		else if (fireHeld) {
			fireHeld = false;
			playerName[nameCursor] = (byte) currentChar();
			if (nameCursor < 5)
				nameCursor++;
			drawName();
			repaint = true;
		}
		else if (softKeyLeft) {
			softKeyLeft = false;

			// Shifts the entries from the slot down by one, dropping the last; for slot 2 it moves
			// 77 bytes from offset 22 to 33.
			int slotOffset = 11 * highscoreSlot;
			if (highscoreSlot < 9) {
				System.arraycopy (highscoreTable, slotOffset,
						highscoreTable, slotOffset + 11, 11 * 9 - slotOffset);
			}

			writeInt (highscoreTable, slotOffset, score);
			System.arraycopy (playerName, 0, highscoreTable,
					slotOffset + 4, 6);
			highscoreTable[slotOffset + 10] = (byte) currentLevel;
			writeRecord (2, highscoreTable);
			highscoreTable = null;

			// The name is kept as the next default.
			saveSettings();
			showTextScreen (buildHighscoreText(), 0);
			return true;
		}
		else if (softKeyRight) {
			softKeyRight = false;
			if (nameCursor > 0 && playerName[nameCursor] == ' ')
				nameCursor--;
			playerName[nameCursor] = ' ';
			drawName();
			repaint = true;
		}

		return repaint;
	}

	/**
	 * Stops the clock and builds the result dialog. A solved level adds one point per second left
	 * under the time limit, so 95 s against 120 s gives 25. The time shows as mm:ss.
	 */
	private final void showLevelResult (boolean solved) {
		accumulateTime();

		setScrollHint (false);
		levelSolved = solved;
		if (solved) {
			int bonus = 0;
			if (levelElapsed < timeLimit) {
				bonus = (int) ((timeLimit - levelElapsed) / 1000);
				addScore (bonus);
			}
			int seconds = (int) levelElapsed / 1000;
			int minutes = seconds / 60;
			seconds = seconds - (minutes * 60);
			StringBuffer str = new StringBuffer (80);
			str.append ("LEVEL SOLVED!");
			str.append ("##");
			str.append ("  TIME: ");
			if (minutes <= 9)
				str.append ('0');
			str.append (minutes);
			str.append (':');
			if (seconds <= 9)
				str.append ('0');
			str.append (seconds);
			str.append ("#");
			str.append (" BONUS: ");
			str.append (bonus);
			padScore (str, bonus);
			str.append ("##");
			str.append (" SCORE: ");
			str.append (score);
			padScore (str, score);
			dialogText = str.toString();
		}
		else {
			dialogText = "GAME OVER";
		}
		drawDialog (null);
		gameState = LEVELRESULT;
	}

	/**
	 * Pads numbers to a 5-digit width; 42 gets three spaces.
	 */
	private final void padScore (StringBuffer str, int score) {
		if (score <= 9)
			str.append ("    ");
		else if (score <= 99)
			str.append ("   ");
		else if (score <= 999)
			str.append ("  ");
		else if (score <= 9999)
			str.append (" ");
	}

	/**
	 * Any soft key or Fire continues: to the next level up to level 20, then to the ending; after
	 * game over, to high-score entry.
	 */
	private final boolean updateLevelResult() {
		if (!softKeyLeft && !softKeyRight && !fireHeld)
			return false;
		fireHeld = false;
		softKeyRight = false;
		softKeyLeft = false;
		if (levelSolved) {
			currentLevel++;
			if (currentLevel <= 20) {
				repaintNow();
				startLevel (false, false, false);
				gameState = GAME;
				setScrollHint (true);
			}
			else
				startEndingScreen();
		}
		else
			showHighscoreEntry();
		return true;
	}

	/**
	 * Sets up the ending. The end text is drawn once into viewImage, and the player walks back and
	 * forth at the bottom with a sparkle. effectTtl stays at 1 because updateEffects does not run
	 * here, which keeps the sparkle drawn, and shotY is reused as the sparkle's target height.
	 */
	private final void startEndingScreen() {
		walkFrame = 0;
		stunTimer = 0;
		onGround = true;
		justLanded = false;
		facingRight = true;
		animPhase = 0;
		animIndex = 0;
		velX = 0;
		velY = 0;

		playerX = screenWidth >> 1;
		if (screenHeight <= bufferHeight)
			playerY = screenHeight - 16;
		else
			playerY = bufferHeight - 16;
		playerPixelX = playerX << 3;
		playerPixelY = playerY << 3;
		animatePlayer (playerX, playerY);

		arrowX = -1;
		shotX = -1;
		effectX = playerX + 4 - velX;
		shotY = playerY;
		effectY = playerY;
		effectTtl = 1;

		textScroll = 0;
		textBody = "GRATULATION!##YOU MANAGED TO FIGHT THRU ALL WORLDS AND CAN REST NOW!";
		textBottomGap = 0;
		textTop = 0;
		drawTextScreen (null, 0, 0);
		drawTextScreen (viewGraphics, 0, 0);

		gameState = ENDING;
	}

	/**
	 * Walks the player at speeds up to 16 (2 pixels per tick), braking and turning 32 pixels from
	 * the right edge and 16 from the left. A soft key or Fire goes to high-score entry.
	 */
	private final boolean updateEnding() {
		if (!softKeyLeft && !softKeyRight && !fireHeld) {
			if (sparkleTick == 0)
				sparkleFrame = (byte) ((sparkleFrame + 1) % 4);
			if (++sparkleTick > 3)
				sparkleTick = 0;

			// the sparkle drifts towards a random height around the player
			if (effectY == shotY)
				shotY = playerY - 16 + randomBelow (24);
			else if (effectY < shotY)
				effectY++;
			else
				effectY--;
			effectX = playerX + 4 - velX;

			int lastX = playerX;
			if (facingRight) {
				if (playerX >= screenWidth - 32) {
					if (velX > 0)
						velX--;
					else
						facingRight = false;
				}
				else if (velX < 16)
					velX++;
			}
			else if (playerX <= 16) {
				if (velX < 0)
					velX++;
				else
					facingRight = true;
			}
			else if (velX > -16)
				velX--;
			playerPixelX += velX;
			playerX = playerPixelX >> 3;
			animatePlayer (lastX, playerY);
			return true;
		}
		fireHeld = false;
		softKeyRight = false;
		softKeyLeft = false;
		showHighscoreEntry();
		return true;
	}

	/**
	 * The text box starts at 27 to leave room for the 25-pixel page header. showTextScreen records
	 * the caller's state before gameState becomes HELP, so leaving help returns there.
	 */
	private final void showHelp() {
		showTextScreen (helpPages[helpPage], 27);
		gameState = HELP;
	}

	private final boolean updateHelp() {
		boolean repaint = false;
		if (rightHeld) {
			rightHeld = false;
			if (++helpPage >= helpPages.length)
				helpPage = 0;
			textScroll = 0;
			textBody = helpPages[helpPage];
			drawTextScreen (null, 0, 0);
			repaint = true;
		} else if (leftHeld) {
			leftHeld = false;
			if (--helpPage < 0)
				helpPage = (byte) (helpPages.length - 1);
			textScroll = 0;
			textBody = helpPages[helpPage];
			drawTextScreen (null, 0, 0);
			repaint = true;
		}

		repaint |= updateTextScreen();
		return repaint;
	}

	private final void drawHelpScreen (Graphics g) {
		drawTextScreen (g, 0xc08000, 0x906000);
		int h = 25;
		drawFrame (g, 0, 0, screenWidth, h, 0xc08000, 0x906000);
		if (helpPage <= 2) {
			String page;
			if (helpPage == 0)
				page = "CONTROLS";
			else if (helpPage == 1)
				page = "GAME GOAL";
			else
				page = "MAGIC";
			drawText (page, g, screenWidth >> 1, 8, true);
		}
		else {
			int x = (screenWidth - 15) >> 1;
			int y = (h - 15) >> 1;
			drawSprite (g, itemsImage, (helpPage - 3) * 11, 0,
					11, 11, x + 2, y + 2);
			drawSprite (g, merlinImage, 64, 128,
					15, 15, x, y);
		}
		drawSprite (g, arrowsImage, 9, 0, 5, 9, 5, (h - 9) >> 1);
		drawSprite (g, arrowsImage, 14, 0, 5, 9,
				screenWidth - 10, (h - 9) >> 1);
	}

	private final void showQuitPrompt() {
		textScroll = 0;
		textTop = 0;
		textBottomGap = 13;
		textBody = gameState == GAME
				? "DO YOU WANT TO SAVE THE GAME BEFORE QUITTING?"
				: "DO YOU REALLY WANT TO QUIT PUZZLELAND?";
		menuOpen = false;
		drawTextScreen (null, 0, 0);
		returnState = gameState;
		gameState = ASKQUIT;
	}

	private final boolean updateQuitPrompt() {
		if (!softKeyLeft && !softKeyRight)
			return false;
		if (returnState == GAME) {
			if (softKeyLeft)
				saveGame();
			showTitle();
		}
		else if (softKeyLeft) {
			gameState = EXIT;
			menuOpen = false;
		}
		else {
			gameState = TITLESCREEN;
			menuOpen = true;
		}
		softKeyRight = false;
		softKeyLeft = false;
		return true;
	}
}
