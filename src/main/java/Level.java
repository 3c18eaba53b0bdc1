/*
 * Runs a scrolling four-key rhythm track. loadTrack fills cellTypes from a text resource, and
 * initLevel lays the cells out 34 pixels apart and spawns the level's actors. tick then drives
 * each frame by reading keys through handleKey, moving actors in updateGameplay and stepping the
 * track in advanceStep. A step falls due every stepInterval milliseconds: it recycles the cell
 * behind the cursor to the far end, scores an unpressed cell as a miss through onMiss and moves
 * every cell 34 pixels left, while paint draws the cells shifted by the sub-step scrollOffset.
 * onHit and onMiss update combo, progress and lives and, at thresholds, call placeHazards or
 * placeDecoys to write placeholder runs ahead of the cursor, while the trigger methods switch on
 * GameProgress.currentLevel to set animState, phase and actor frames. All state is static and
 * shared, and initLevel must run before tick and paint because it sets trackStart, trackLength,
 * tickDuration and the spriteIndices slots they read.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;

public final class Level {

	/**
	 * When false, tick skips key handling and advanceStep, so the track freezes; initLevel and
	 * resumeTiming set it, while updateGameplay and the tutorial stages in updateStage clear it.
	 */
	public static boolean active;
	/**
	 * Read once by initLevel: when true the player is moved back to the stored originX instead of
	 * a new origin being recorded, and initLevel then clears it.
	 */
	public static boolean resuming;
	
	/**
	 * Cells from trackStart up to but not including the -1 end marker; a track whose first
	 * playable index is 2 and whose marker sits at 42 has length 40, and indices trackStart
	 * through trackStart + trackLength are the range every loop scans.
	 */
	public static int trackLength;
	/**
	 * First index whose type is not -2, the lead-in value loadTrack writes for 'a'; lead-in cells
	 * are never scored or drawn.
	 */
	public static int trackStart;
	/**
	 * Advanced once per step by advanceStep and set back to trackStart when it lands on the -1
	 * marker, so the track loops.
	 */
	public static int cursor;             // index of the current tile
	/**
	 * Derived in initLevel as stepInterval / 34, so a 500 ms step gives 14; advanceStep divides by
	 * it to turn remaining time into pixels.
	 */
	public static int tickDuration;       // milliseconds per pixel of scrolling
	/**
	 * Pixels, from 0 to about 34, that the track has slid since the last step; paint subtracts it
	 * from cellX so cells glide between the 34-pixel step positions.
	 */
	public static int scrollOffset;

	// Tile types
	// 0-3 = the four keys, 4 = empty, -1 = end of track
	public static int[] cellTypes = new int[128];
	// Tile states
	// 0 = active, 1 = hit, 2 = missed, 3 = hidden
	public static int[] cellStates = new int[128];
	// The screen X coordinates for the tiles
	public static int[] cellX = new int[128];

	/**
	 * Zeroed on each step and incremented per paint up to 3, choosing which of three beat frames
	 * paint shows.
	 */
	public static int pulseFrames;
	/**
	 * How far the bottom panel and lane graphics are pushed down; while hidePanel holds, paint
	 * adds 11 per frame up to 99, and otherwise eases it back to 0. Keys are only read when it is
	 * 0.
	 */
	public static int bounceOffset;
	/**
	 * Set when a full hazard run lowers lives and when a decoy cell is missed; paint clears it as
	 * soon as any non-hidden cell is within the screen plus one cell.
	 */
	public static boolean hidePanel;
	
	/**
	 * Values for markerKind: nothing, a hit marker with the combo count, or a miss marker.
	 */
	public static int markerNone = 0, markerBeat = 1, markerMiss = 2;

	public static int markerKind = Level.markerNone;
	/**
	 * markerY starts at Layout.statusY and paint lowers it one pixel per frame, parking it at -100
	 * once it reaches statusY - 8, so a marker lives for about eight frames.
	 */
	public static int markerX, markerY;

	/**
	 * First header field of the track file; stepInterval is tempo / 60 / 4, so a tempo of 120000
	 * gives 500 ms per step.
	 */
	public static long tempo;
	public static long stepInterval;
	/**
	 * Due time of the last step; advanceStep moves it forward by exactly stepInterval rather than
	 * to the current time, so late frames do not stretch later steps.
	 */
	public static long lastStepTime;
	/**
	 * onHit walks it through 1, 8, 9, 10, 11, 12, 13 and back to 1 as a hit cycle; 2, 3, 4, 14,
	 * 18, 19, 20 and 27 to 29 are entered by misses, round ends, stops and per-level events.
	 */
	public static int  phase = 1;		// Current dance phase of the player
	
	/**
	 * Hits counted toward goal; a hit on a 15-18 cell adds 10, any other hit adds 1, and neither
	 * adds while a 10 placeholder remains on the track.
	 */
	public static int progress;
	/**
	 * Incremented by onMiss, not by hits; together with progress it decides when placeDecoys or
	 * placeHazards run.
	 */
	public static int hitCount;
	/**
	 * Third header field; reaching it with progress makes onHit place a run, and level 8 also
	 * places decoys at half of it.
	 */
	public static int goal;
	/**
	 * Fifth header field; outside level 12, onMiss calls placeDecoys every stepsPerCheck misses.
	 */
	public static int stepsPerCheck;
	/**
	 * Consecutive hits, reset to 0 by onMiss; a 15-18 hit adds 10 at once.
	 */
	public static int comboCount;
	/**
	 * Score factor from comboCount: 2 from 10, 3 from 20, 4 from 30; onMiss sets it back to 1.
	 */
	public static int multiplier = 1;
	/**
	 * Fourth header field: the length of a placeHazards run, and the number of consecutive 11-14
	 * hits that lowers lives by one.
	 */
	public static int noteLength;
	/**
	 * Consecutive hits on 11-14 cells; any other hit or any miss sets it to 0, so only an unbroken
	 * run reaches noteLength.
	 */
	public static int holdCount;
	/**
	 * -1 when idle; triggerStop sets 5 and tick counts it down while the level is active,
	 * returning phase 4 to 1 when it reaches 0.
	 */
	public static int stopTimer;
	/**
	 * Whether the cell under the cursor at the previous step was empty; two empty cells in a row
	 * put the player into phase 20.
	 */
	public static boolean lastCellEmpty;
	/**
	 * Counts frames once the level has stopped; tick waits for it to pass 30 before accepting a
	 * key to leave, and paint uses values 35 to 38 in level 8 to pick frames.
	 */
	public static int transitionFrame;
	/**
	 * Hits since the last automatic placeHazards; onHit places a hazard run when it reaches 40 and
	 * then zeroes it.
	 */
	public static int beatCounter;
	/**
	 * Set to 5 on each hit and lowered once per paint; values 5 down to 1 select frames of widths
	 * 8, 16, 21, 16 and 8.
	 */
	public static int effectFrame;
	public static boolean playerWalking = false;
	/**
	 * Sixth header field: the length of each placeDecoys run, and in level 12 the number of decoy
	 * hits needed before placeHazards runs.
	 */
	public static int blockCount = 0;
	/**
	 * Count read from the second header field and shown as icons; onHit lowers it when a full
	 * 11-14 run is hit, and reaching 0 ends play. It is separate from GameProgress.getLives(),
	 * which a decoy miss lowers.
	 */
	public static int lives = 0;
	/**
	 * Animation state of the level's actors; the trigger methods and updateStage test and set it,
	 * and its values are interpreted separately in each level's branch.
	 */
	public static int animState = 5;
	/**
	 * Per-level multiplier for actor moves, applied as speed << 8 per tick; initLevel sets it to
	 * 1, 2 or 4.
	 */
	public static int speed = 1;
		
	/**
	 * Level 4 budget for the slot-1 actor: updateGameplay spends it each tick at a rate set by
	 * mode, and when it runs out the mode falls back.
	 */
	public static int energy = 0;
	/**
	 * Grows by the same amount energy is spent each tick; zeroed whenever a mode starts or ends.
	 */
	public static int energyGain = 0;
	/**
	 * Per-level countdown in ticks; reaching 0 fires an action in levels 4 and 8, -1 parks it, and
	 * in level 1 tick lowers it every frame.
	 */
	public static int frameCountdown = 0;
	/**
	 * Level 4 state for slot 1: 0 slow approach, 1 and 3 faster approach, 2 chase toward pending
	 * 5-14 cells, 10 and 11 push it back; see updateGameplay.
	 */
	public static int mode = 0;
	/**
	 * Level 8 countdown set to 60 by onDecoyHit; at 0 with animState 15, updateGameplay restores
	 * the normal pose and parks it at -1.
	 */
	public static int timer = 0;
	/**
	 * Level 14 slide counter: -1 idle, 1 to 18 while updateGameplay moves the player and the
	 * slot-1 actor, 0 once finished for updateStage to consume.
	 */
	public static int transitionStep = -1;
	/**
	 * Level 8: once at least 1, paint raises it each frame up to 200, and past 10 with no lives
	 * left updateGameplay sinks slot 2 faster each tick.
	 */
	public static int pressTimer = 0;
	
	/**
	 * Slot to Actor.pool index, filled by bindSprite; which slots are used depends on the level,
	 * such as slot 1 in levels 4, 14, 17 and 20 and slots 2 to 6 in levels 12 and 20.
	 */
	public static int[] spriteIndices = new int[14];
	/**
	 * Correct hits on 6-9 cells since the last placeDecoys.
	 */
	public static int decoyHits = 0;
	/**
	 * Level 17: set to 20 and lowered once per paint, with an extra overlay drawn while it is
	 * below 18.
	 */
	public static int flashTimer = 0;
	/**
	 * Second header field kept as the number of life icons paint draws.
	 */
	public static int maxLives = 0;

	/**
	 * Level 20: starts 24 pixels past the right edge and moves one pixel left per paint once lives
	 * is 1 or less, until -100.
	 */
	public static int bannerX = 0;
	/**
	 * Anchor for returning the player and for the camera; initLevel records it 16*1024 - 5*256 to
	 * the right of the player on a fresh start.
	 */
	public static int originX = 0;
	/**
	 * Camera y captured by initLevel on a fresh start; the player and camera targets are offsets
	 * from it.
	 */
	public static int baseY = 0;
	/**
	 * Cycles 0 to 9 once per paint to blink the centre banner.
	 */
	public static int frameTick = 0;
	/**
	 * Level 1 tutorial step: -1 before the first message, 0 to 4 for each lesson, 5 once lives
	 * reaches 0.
	 */
	public static int stage = 0;

	/**
	 * Hits counted within the current tutorial stage.
	 */
	public static int stepHits = 0;
	/**
	 * While true, tick skips gameplay and waits for key 53 or -1001 to resume.
	 */
	public static boolean messagePending = false;
	/**
	 * Set when a stage popup opens so the next pass at cursor 6 skips that stage's hint popup
	 * once.
	 */
	public static boolean suppressMessage = false;

	/**
	 * Resets all cells to empty, loads the track, finds its start and length, lays out the cells,
	 * spawns and binds the level's actors, then resets scoring and timing.
	 * GameProgress.currentLevel, not the parameter, chooses the actor setup, and
	 * PlayerControl.player must already be placed because every spawn is relative to it.
	 */
	public static final void initLevel(int gameLevel) {
		for (int n = 0; n < Level.cellX.length; n++) {
			Level.cellTypes[n] = 4;
			Level.cellStates[n] = 0;
		}

		// Header values such as stepInterval and lives must exist before tickDuration is derived
		// below.
		loadTrack(gameLevel);

		boolean startFound = false;
		boolean endFound = false;
		for (int n = 0; n < Level.cellTypes.length; n++) {
			if (!startFound && Level.cellTypes[n] != -2) {
				Level.trackStart = n;
				startFound = true;
			}
			if (!endFound && Level.cellTypes[n] == -1) {
				Level.trackLength = n - Level.trackStart;
				endFound = true;
				// Setting n past the end ends the scan; the start is always found by this point
				// because the -1 cell itself is not -2.
				n = Level.cellTypes.length;
			}
		}

		// Zeroed before the layout so the formula below gives plain positions: 46 for cell 0, 80
		// for cell 1, 34 apart.
		Level.tickDuration = 0;
		Level.progress = 0;
		Level.hitCount = 0;
		Level.cursor = 0;

		for (int n = 0; n < Level.cellX.length; n++) {
			Level.cellX[n] = 12 + Level.tickDuration + 34 * (n + 1);
			Level.cellStates[n] = 0;
		}

		Level.scrollOffset = 0;
		Level.markerKind = Level.markerNone;
		Level.markerX = -100;
		Level.markerY = -100;
		// The cast binds to stepInterval before the division; with 500 ms this gives 14 ms per
		// pixel.
		Level.tickDuration = (int) Level.stepInterval / 34;

		// A new attempt with no global lives left starts with 5.
		if (GameProgress.getLives()==0) {
			GameProgress.addLives(5);
		}
		
		Level.comboCount = 0;
		Level.multiplier = 1;
		Level.holdCount = 0;
		Level.bounceOffset = 0;
		Level.hidePanel = false;
		Level.stopTimer = -1;
		Level.playerWalking = false;
		
		// Timing starts now, so the first step falls due one stepInterval after setup.
		lastStepTime = System.currentTimeMillis();

		// Spawn offsets are multiples of 256 like the per-tick moves elsewhere, and each
		// bindSprite runs right after its spawn so the slot picks up the newest matching actor.
		switch(GameProgress.currentLevel) {
		case 1:
			System.out.println("create viola");
			Actor.spawn((byte) 116,
					PlayerControl.player.x + 0 + 20 * 1024,
					PlayerControl.player.y, 0,0, 0, 0);
			Level.animState = 6;
			System.out.println("created viola - change anim");
			Actor.resetFrameForType(0, 116);
			Level.frameCountdown = -1;
			System.out.println("created viola - track her");
			bindSprite(116, 7);
			System.out.println("created viola - tracked at: 7");

			System.out.println("create baby1");
			Actor.spawn((byte) 17,
					PlayerControl.player.x + 0 + 16 * 1024,
					PlayerControl.player.y + 11 * 256, 0x4, 0, 0, 0);
			// Slots 8 to 10 bind to different type-17 actors because bindSprite skips indices
			// already held by the two slots before slots 9 and 10.
			bindSprite(17, 8);
			Actor.pool[spriteIndices[8]].state = 4;

			System.out.println("created baby1 - set anim");
			System.out.println("create baby2");
			Actor.spawn((byte) 17,
					PlayerControl.player.x + 0 + 24 * 1024,
					PlayerControl.player.y + 11 * 256, 0x4, 0, 0, 0);
			bindSprite(17, 9);
			Actor.pool[spriteIndices[9]].state = 4;

			System.out.println("created baby2 - set anim");
			System.out.println("create baby3");
			Actor.spawn((byte) 17,
					PlayerControl.player.x + 0 + 28 * 1024,
					PlayerControl.player.y + 11 * 256, 0x4, 0, 0, 0);
			bindSprite(17, 10);
			Actor.pool[spriteIndices[10]].state = 4;

			System.out.println("created baby3 - set anim");

			System.out.println("track them");

			System.out.println("created baby1 - tracked at: 8");
			System.out.println("created baby2 - tracked at: 9");
			System.out.println("created baby3 - tracked at: 10");

			System.out.println("set anim baby1");
			System.out.println("set anim baby2");
			System.out.println("set anim baby3");

			// Re-applies state 4 and animation 16 to every type-17 actor, whichever slot holds it.
			for (int n = 0; n < Actor.count; ++n) {
				if (Actor.pool[n].type == 17) {
					Actor.pool[n].state = 4;
					Actor.setAnimation(Actor.pool[n], 16);
				}
			}
			
			Level.messagePending = false;

			break;
		case 4:
			Actor.spawn((byte) 10,
					PlayerControl.player.x + 32768,
					PlayerControl.player.y - 1536, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 10);
			Actor.spawn((byte) 10,
					PlayerControl.player.x + 28672,
					PlayerControl.player.y - 1536, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 10);
			Actor.spawn((byte) 106,
					PlayerControl.player.x + 24576,
					PlayerControl.player.y + 1280, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 106);

			Level.animState = 5;
			Level.frameCountdown = 5;
			Level.speed = 1;

			bindSprite(10, 2);
			bindSprite(10, 3);
			Actor.setAnimation(Actor.pool[spriteIndices[2]], 0x0);
			Actor.setAnimation(Actor.pool[spriteIndices[3]], 0x0);
			bindSprite(106, 1);
			
			// Scans the whole pool array rather than Actor.count, turning every type-10 actor to
			// face left.
			for (int n = 0; n < Actor.pool.length; ++n) {
				if (Actor.pool[n].type == 10) {
					Actor.pool[n].direction = -1;
					Actor.resetFrameForType(0x0, 10);
				}
			}
			break;
		case 8:
			for (int n = 0; n < Actor.pool.length; ++n) {
				if (Actor.pool[n].type == 1) {
					Actor.setAnimation(Actor.pool[n], 2);
				}
			}

			Actor.spawn((byte) 102,
					PlayerControl.player.x + 12 * 1024 + 4096,
					PlayerControl.player.y, 0,0, 0, 0);
			Level.animState = 5;

			Actor.resetFrameForType(0x0, 102);
			Level.frameCountdown = 3;
			
			Level.speed = 1;
			bindSprite(102, 2);
			break;
		case 12:
			Actor.spawn((byte) 110,
					PlayerControl.player.x + 25 * 256,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x3, 110);

			Actor.spawn((byte) 111,
					PlayerControl.player.x + 38 * 256,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x3, 111);

			Actor.spawn((byte) 112,
					PlayerControl.player.x + 51 * 256,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x3, 112);

			Actor.spawn((byte) 113,
					PlayerControl.player.x + 64 * 256,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x3, 113);

			Actor.spawn((byte) 114,
					PlayerControl.player.x + 77 * 256,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x3, 114);

			Actor.spawn((byte) 115,
					PlayerControl.player.x + 128 * 256,
					PlayerControl.player.y, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 115);

			Level.animState = 6;
			Level.frameCountdown = -1;
			Level.speed = 2;

			bindSprite(110, 2);
			bindSprite(111, 3);
			bindSprite(112, 4);
			bindSprite(113, 5);
			bindSprite(114, 6);
			bindSprite(115, 7);
			break;
		case 14:
			Actor.spawn((byte) 108,
					PlayerControl.player.x + 96 * 256,
					PlayerControl.player.y, 0,0, 0, 0);
			Level.animState = 6;
			Actor.resetFrameForType(0x0, 108);
			Level.frameCountdown = -1;
			Level.speed = 4;
			bindSprite(108, 1);
			break;
		case 17:
			Actor.spawn((byte) 109,
					PlayerControl.player.x + 80 * 256,
					PlayerControl.player.y + 23 * 256, 0,0, 0, 0);
			Level.animState = 6;
			Actor.resetFrameForType(0x1, 109);

			Level.frameCountdown = 0;
			bindSprite(109, 1);
			break;
		case 20:
			Actor.spawn((byte) 110,
					PlayerControl.player.x + 12288 + 1280,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 110);

			Actor.spawn((byte) 111,
					PlayerControl.player.x + 64 * 256 - 0 * 256,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 111);
			Actor.spawn((byte) 112,
					PlayerControl.player.x + 80 * 256 - 5 * 256,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 112);
			Actor.spawn((byte) 113,
					PlayerControl.player.x + 96 * 256 - 10 * 256,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 113);
			Actor.spawn((byte) 114,
					PlayerControl.player.x + 112 * 256 - 15 * 256,
					PlayerControl.player.y + 9 * 256, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 114);

			Actor.spawn((byte) 108,
					PlayerControl.player.x + 16 * 256 + 4 * 256,
					PlayerControl.player.y, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 108);

			Actor.spawn((byte) 118,
					PlayerControl.player.x + 112 * 256 - 5 * 256,
					PlayerControl.player.y, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 118);

			Actor.spawn((byte) 119,
					PlayerControl.player.x + 32 * 256 + 2 * 256,
					PlayerControl.player.y, 0,0, 0, 0);
			Actor.resetFrameForType(0x0, 119);

			Actor.spawn((byte) 120,
					PlayerControl.player.x + 128 * 256 + 0 * 256,
					PlayerControl.player.y, 0,0, 0, 0);
			Actor.resetFrameForType(0x4, 120);
			
			// Starts the banner just past the right edge; paint scrolls it left.
			Level.bannerX = GameScreen.screenWidth + 24;

			Level.animState = 6;
			Level.frameCountdown = -1;
			Level.speed = 4;

			bindSprite(110, 2);
			bindSprite(111, 3);
			bindSprite(112, 4);
			bindSprite(113, 5);
			bindSprite(114, 6);
			bindSprite(108, 1);
			bindSprite(118, 11);
			bindSprite(119, 12);
			bindSprite(120, 13);
			break;
		default:
			break;
		}

		// Common reset for all levels: the player faces right in phase 20 with animation 6 last
		// set.
		Level.timer = 0;
		Level.phase = 20;
		PlayerControl.player.direction = 1;
		PlayerControl.setState(0);
		PlayerControl.setAnimation(6);
		PlayerControl.setAnimation(0);
		PlayerControl.setAnimation(6);
		Level.pressTimer = 0;
		Level.energy = 0;
		Level.energyGain = 0;
		Level.transitionStep = -1;
		Level.decoyHits = 0;
		Level.flashTimer = 0;
		Level.stage = -1;
		Level.stepHits = 0;
		PlayerControl.player.velX = 0;
		PlayerControl.player.velY = 0;
		Level.effectFrame = 0;
		
		// On a fresh start the play origin is recorded relative to the player; when resuming, the
		// player is put back relative to that origin instead.
		if (!resuming) {
			Level.originX = PlayerControl.player.x + 16 * 1024 - 5 * 256;
			Level.baseY = Camera.camY;
		} else {
			PlayerControl.player.x = Level.originX - 16 * 1024;
		}
		
		// Clears resuming so the next initLevel records a fresh origin unless it is set again.
		resuming = false;
		active = true;
		transitionFrame = 0;
		
		// Start time that onHit hands to GameProgress.setTime when lives reaches 0.
		GameProgress.startTime = System.currentTimeMillis();
	}

	/**
	 * Stores in spriteIndices[slot] the highest pool index below Actor.count whose type matches,
	 * since later matches overwrite earlier ones; with no match the slot keeps its old value. In
	 * level 1, slots 9 and 10 skip indices held by the two slots before them: if three type-17
	 * actors land at indices 5, 6 and 7 and each is bound right after its spawn, slot 8 gets 5,
	 * slot 9 gets 6 and slot 10 gets 7.
	 */
	public static final void bindSprite(int type, int slot) {
		for (int n = 0; n < Actor.count; ++n) {
			if (Actor.pool[n].type == type &&
					(GameProgress.currentLevel != 1 ||
							GameProgress.currentLevel == 1 && slot != 9 && slot != 10 ||
							GameProgress.currentLevel == 1 && (slot == 9 || slot == 10)
							&& (n != spriteIndices[slot - 1] && n != spriteIndices[slot - 2])))
				spriteIndices[slot] = n;
		}
	}

	/**
	 * Per-level reaction when placeHazards is about to write a run: level 4 gives slot 1 a long
	 * mode-2 chase with 512000 energy, and level 12 starts the walk-up sequence that
	 * updateGameplay plays while animState is 28.
	 */
	public static final void triggerStartEffects() {
		switch(GameProgress.currentLevel) {
		case 4:
			Level.energy = 512000;
			Level.mode = 2;
			Level.energyGain = 0;
			break;
		case 12:
			Level.phase = 28;
			PlayerControl.setAnimation(30);
			Level.playerWalking = true;
			Actor.resetFrameForType(7, 110);
			Actor.resetFrameForType(7, 111);
			Actor.resetFrameForType(7, 112);
			Actor.resetFrameForType(7, 113);
			Actor.resetFrameForType(7, 114);
			Actor.resetFrameForType(4, 115);
			Level.animState = 28;
			break;
		}
	}

	/**
	 * Called by onHit after lives has been lowered, so the lives checks here see the new count;
	 * level 20 picks its popup and actor frames by the remaining count. Afterwards animState
	 * becomes 7 whenever lives is 0, and in levels 4, 8, 14, 17 and 20 regardless.
	 */
	public static final void triggerRoundEnd() {
		switch(GameProgress.currentLevel) {
		case 1:
			Level.phase = 3;
			PlayerControl.setAnimation(1);
			Level.animState = 7;
			
			Actor.resetFrameForType(5, 116);
			
			Level.frameCountdown = 0;

			for (int n = 0; n < Actor.count; ++n) {
				if (Actor.pool[n].type == 17) {
					Actor.pool[n].state = 4;
					Actor.setAnimation(Actor.pool[n], 4);
				}
			}

			break;
		case 4:
			Level.phase = 14;
			PlayerControl.setState(9);
			break;
		case 8:
			Level.phase = 14;
			PlayerControl.setState(9);
			break;
		case 12:
			Level.phase = 29;
			PlayerControl.setAnimation(8);
			Actor.resetFrameForType(8, 110);
			Actor.resetFrameForType(8, 111);
			Actor.resetFrameForType(8, 112);
			Actor.resetFrameForType(8, 113);
			Actor.resetFrameForType(8, 114);
			Actor.resetFrameForType(6, 115);
			Level.animState = 29;
			break;
		case 14:
			Level.phase = 3;
			PlayerControl.setAnimation(1);
			Level.animState = 23;
			
			Actor.resetFrameForType(4, 108);
			Level.frameCountdown = 20;
			break;
		case 17:
			Level.phase = 3;
			PlayerControl.setAnimation(12);
			MathUtil.wrapIndex = 0;
			Popup.start(ResourceLoader.localeStrings[247], 16, 20, 64, 0);
			break;
		case 20:
			Level.phase = 3;
			PlayerControl.setAnimation(1);
			MathUtil.wrapIndex = 0;
			
			if (lives == 4) {
				Popup.start(ResourceLoader.localeStrings[250], 16, 20, 64, 0);
			}
			
			if (lives == 3) {
				Popup.start(ResourceLoader.localeStrings[251], 16, 20, 64, 0);
			}
			
			if (lives == 2) {
				Popup.start(ResourceLoader.localeStrings[255], 16, 20, 64, 0);
			}
			
			if (lives == 1) {
				Popup.start(ResourceLoader.localeStrings[256], 16, 20, 64, 0);
			}
			
			if (lives == 4) {
				Actor.resetFrameForType(5, 108);
			}
			
			if (lives == 3) {
				Actor.resetFrameForType(6, 110);
				Actor.resetFrameForType(6, 111);
				Actor.resetFrameForType(6, 112);
				Actor.resetFrameForType(6, 113);
				Actor.resetFrameForType(6, 114);
			}
			
			if (lives == 2) {
				Actor.resetFrameForType(4,  119);
				Actor.resetFrameForType(6, 108);
			}
			
			if (lives == 1) {
				Actor.resetFrameForType(4, 118);
			}
			
			if (lives == 0) {
				Actor.resetFrameForType(2, 120);
			}
			
			break;
		}

		if (lives == 0) {
			Level.animState = 7;
		} else {
			switch(GameProgress.currentLevel) {
			case 4:
				animState = 7;
				break;
			case 8:
				animState = 7;
				break;
			case 14:
				animState = 7;
				break;
			case 17:
				animState = 7;
				break;
			case 20:
				animState = 7;
				break;
			}
		}
	}

	/**
	 * Runs after a correct hit on a 6-9 cell, once decoyHits has been raised. Level 8 starts a
	 * 60-tick reaction whose phase 18 moves the player in updatePlayerPosition; level 12 places a
	 * hazard run once blockCount decoy hits have been made.
	 */
	public static final void onDecoyHit() {
		switch (GameProgress.currentLevel) {
		case 8:
			Level.timer = 60;
			Level.animState = 15;
			Actor.resetFrameForType(7, 102);
			Level.phase = 18;
			PlayerControl.setAnimation(11);
			break;
		case 12:
			if (Level.decoyHits == Level.blockCount) {
				Level.decoyHits = 0;
				placeHazards();
			}
			break;
		}
	}

	/**
	 * Per-level reaction when placeDecoys starts: level 4 matches triggerStartEffects, and level
	 * 12 clears hitCount and progress and starts the sequence updateGameplay plays while animState
	 * is 27.
	 */
	public static final void triggerBoost() {
		switch (GameProgress.currentLevel) {
		case 4:
			Level.energy = 512000;
			Level.mode = 2;
			Level.energyGain = 0;
			break;
		case 12:
			Level.phase = 27;
			PlayerControl.setAnimation(7);
			Level.hitCount = 0;
			Level.progress = 0;
			Actor.resetFrameForType(7, 110);
			Actor.resetFrameForType(7, 111);
			Actor.resetFrameForType(7, 112);
			Actor.resetFrameForType(7, 113);
			Actor.resetFrameForType(7, 114);
			Actor.resetFrameForType(4, 115);
			Level.animState = 27;
			break;
		}
	}

	/**
	 * Reaction to a missed 6-9 cell, called by onMiss after a global life is removed; levels 17
	 * and 20 show a popup only while global lives remain, and level 4 switches slot 1 into mode 11
	 * so updateGameplay pushes it back.
	 */
	public static final void triggerPenalty() {
		switch(GameProgress.currentLevel) {
		case 1:
			Level.animState = 24;

			Actor.resetFrameForType(4, 116);

			for (int n = 0; n < Actor.count; ++n) {
				if (Actor.pool[n].type == 17) {
					Actor.pool[n].state = 4;
	
					Actor.setAnimation(Actor.pool[n], 14);
				}
			}
			break;
		case 4:
			Level.energyGain = 0;
			Level.energy = 6291456;
			Level.mode = 11;
			break;
		case 12:
			Actor.resetFrameForType(5, 110);
			Actor.resetFrameForType(5, 111);
			Actor.resetFrameForType(5, 112);
			Actor.resetFrameForType(5, 113);
			Actor.resetFrameForType(5, 114);
			Actor.resetFrameForType(5, 115);
			Level.animState = 24;
			break;
		case 8:
			Level.animState = 5;
			Actor.resetFrameForType(6, 102);
			break;
		case 14:
			Level.animState = 24;

			Actor.resetFrameForType(0, 108);
			Level.frameCountdown = 20;
			break;
		case 17:
			MathUtil.wrapIndex = 0;
			if (GameProgress.getLives()>0) {
				Popup.start(ResourceLoader.localeStrings[248], 16, 20, 64, 0);
			}
			break;
		case 20:
			MathUtil.wrapIndex = 0;
			if (GameProgress.getLives()>0) {
				Popup.start(ResourceLoader.localeStrings[254], 16, 20, 64, 0);
			}
			break;
		}
	}

	/**
	 * Reaction to a miss on any cell other than 6-9. In level 4 a miss during mode 2 becomes mode
	 * 3, whose 6*1024 budget lasts 12 ticks at speed 1 before mode 2 resumes; modes 0 and 1 become
	 * mode 1, and modes 3, 10 and 11 are left alone.
	 */
	public static final void triggerRelease() {
		switch(GameProgress.currentLevel) {
		case 1:
			if (Level.animState == 7 || Level.animState == 24) {
				Level.animState = 6;
				Actor.resetFrameForType(6, 116);
			}
			break;
		case 4:
			if (Level.mode <= 2) {
				if (Level.mode == 2) {
					Level.mode = 3;
				} else {
					Level.mode = 1;
				}
				Level.energy = 6 * 1024;
				Level.energyGain = 0;
				Level.animState = 17;
				Actor.resetFrameForType(4, 106);

				for (int n = 0; n < Actor.pool.length; ++n) {
					if (Actor.pool[n].type == 10) {
						Actor.setAnimation(Actor.pool[n], 0);
					}
				}

				Actor.pool[spriteIndices[1]].velY = -1536;
			}
			break;
		case 8:
			if (Level.animState == 5) {
				Level.animState = 6;

				Actor.resetFrameForType(4, 102);
			} else if (Level.animState == 6) {
				Level.animState = 5;

				Actor.resetFrameForType(0, 102);
			}
			break;
		case 12:
			if (Level.animState != 24 && Level.animState != 27 && Level.animState != 28) {
				Actor.resetFrameForType(4, 110);
				Actor.resetFrameForType(4, 111);
				Actor.resetFrameForType(4, 112);
				Actor.resetFrameForType(4, 113);
				Actor.resetFrameForType(4, 114);
				Actor.resetFrameForType(5, 115);
				Level.animState = 5;
				Level.frameCountdown = 14;
			}
		}
	}

	/**
	 * Reaction to a correct hit on a cell outside the 6-9 and 11-14 groups; level 12 returns its
	 * actors to idle only from animState 29 or 6 and while lives remain.
	 */
	public static final void triggerRecover() {
		switch(GameProgress.currentLevel) {
		case 1:
			if (Level.animState == 7 || Level.animState == 24) {
				Level.animState = 6;
				Actor.resetFrameForType(6, 116);
			}
			
			for (int n = 0; n < Actor.count; ++n) {
				if (Actor.pool[n].type == 17) {
					Actor.pool[n].state = 4;
					Actor.setAnimation(Actor.pool[n], 16);
				}
			}
			break;
		case 4:
			for (int n = 0; n < Actor.pool.length; ++n) {
				if (Actor.pool[n].type == 10) {
					Actor.setAnimation(Actor.pool[n], 0);
				}
			}
			break;
		case 12:
			if (Level.animState == 29 || Level.animState == 6) {
				if (Level.lives > 0) {
					Actor.resetFrameForType(6, 110);
					Actor.resetFrameForType(6, 111);
					Actor.resetFrameForType(6, 112);
					Actor.resetFrameForType(6, 113);
					Actor.resetFrameForType(6, 114);
					Actor.resetFrameForType(4, 115);
					Level.animState = 6;
				}
			}
			break;
		}
	}

	/**
	 * Called by advanceStep once per step, before the cursor moves, to run per-level logic tied to
	 * the track position. Level 1 runs the tutorial script keyed on stage; the other branches
	 * mostly choose actor animations from the upcoming cell at cursor + 1.
	 */
	public static final void updateStage() {
		switch(GameProgress.currentLevel) {
		case 1:
			// Cells that have scrolled past the left edge are blanked so scripted tutorial cells
			// do not come round again when the track loops.
			for (int n = 0; n < cellTypes.length; n++) {
				if (Level.cellX[n] < 0) {
					if (Level.cellTypes[n] != 4 && Level.cellTypes[n] != -2) {
						Level.cellTypes[n] = 4;
					}
				}
			}

			switch(Level.stage) {
			case -1:
				// The first message waits until the cursor is past the lead-in: more than four
				// cells in, with the cell four back not a -2 cell.
				if (Level.cursor > 4 && Level.cellTypes[Level.cursor-4] != -2) {
					MathUtil.wrapIndex = 0;
					Level.stage = 0;
					messagePending = true;
					active = false;
					frameCountdown = 0;
					
					Popup.start(ResourceLoader.localeStrings[229], 16, 20, 64, 0);
					suppressMessage = true;
				}
				break;
			case 0:
				// Three correct hits finish stage 0; otherwise each time the cursor reaches index
				// 6 the three practice cells are written again five, seven and nine cells ahead.
				if (Level.stepHits == 3) {
					Level.stage++;
					Level.stepHits = 0;
					messagePending = true;
					active = false;
					frameCountdown = 0;
					
					Popup.start(ResourceLoader.localeStrings[232], 16, 20, 64, 0);
					suppressMessage = true;

					Actor.resetFrameForType(4, 116);

					for (int n = 0; n < Actor.count; ++n) {
						if (Actor.pool[n].type == 17) {
							Actor.pool[n].state = 4;
							Actor.setAnimation(Actor.pool[n], 14);
						}
					}
				} else {
					if (Level.cursor == 6) {
						// Right after a stage popup the hint is skipped once, so two popups do not
						// open back to back.
						if (!suppressMessage) {
							Popup.start(ResourceLoader.localeStrings[231], 16, 20, 64, 0);
						} else
							suppressMessage = false;
						
						Level.cellTypes[Level.cursor+5] = 0;
						Level.cellTypes[Level.cursor+7] = 1;
						Level.cellTypes[Level.cursor+9] = 2;
						Level.cellStates[Level.cursor+5] = 0;
						Level.cellStates[Level.cursor+7] = 0;
						Level.cellStates[Level.cursor+9] = 0;
						stepHits = 0;
					}
				}
				break;
			case 1:
				if (Level.stepHits == 1) {
					Level.stage++;
					Level.stepHits = 0;
					messagePending = true;
					active = false;
					frameCountdown = 0;
					
					Popup.start(ResourceLoader.localeStrings[235], 16, 20, 64, 0);
					suppressMessage = true;
				} else {
					if (Level.cursor == 6) {
						if (!suppressMessage) {
							Popup.start(ResourceLoader.localeStrings[234], 16, 20, 64, 0);
						} else
							suppressMessage = false;
						
						// Stage 1 lays a decoy run and hides every plain key cell, leaving only
						// the decoys visible.
						placeDecoys();
						
						for (int n = 0; n < Level.cellTypes.length; n++) {
							if (Level.cellTypes[n] == 1 || Level.cellTypes[n] == 0 || Level.cellTypes[n] == 3 || Level.cellTypes[n] == 2) {
								Level.cellStates[n] = 3;
							}
						}
						
						stepHits = 0;
					}
				}
				break;
			case 2:
				// Stage 2 ends when lives drops to 1, which onHit does after a full 11-14 run is
				// hit, so placeHazards below supplies that run.
				if (Level.lives == 1) {
					Level.stage++;
					Level.stepHits = 0;
					messagePending = true;
					active = false;
					
					Popup.start(ResourceLoader.localeStrings[238], 16, 20, 64, 0);
					suppressMessage = true;
				} else {
					if (Level.cursor == 6) {
						if (!suppressMessage) {
							Popup.start(ResourceLoader.localeStrings[237], 16, 20, 64, 0);
						} else
							suppressMessage = false;

						// Blanks every plain key cell before laying a hazard run, so the run is
						// the only target.
						for (int n = 0; n < Level.cellTypes.length; n++) {
							if (Level.cellTypes[n] == 1 || Level.cellTypes[n] == 0 || Level.cellTypes[n] == 3 || Level.cellTypes[n] == 2) {
								Level.cellStates[n] = 0;
								Level.cellTypes[n] = 4;
							}
						}

						placeHazards();
						Level.stepHits = 0;
					}
				}
				break;
			case 3:
				if (Level.stepHits == 3) {
					Level.stage++;
					Level.stepHits = 0;
					messagePending = true;
					active = false;
					frameCountdown = 0;

					Popup.start(ResourceLoader.localeStrings[236], 16, 20, 64, 0);
					suppressMessage = true;
				} else {
					if (Level.cursor == 6) {
						if (!suppressMessage) {
							Popup.start(ResourceLoader.localeStrings[239], 16, 20, 64, 0);
						} else
							suppressMessage = false;

						// Clears all key, variant and 15-18 cells, then writes three 15-18
						// practice cells at the same spacing as stage 0.
						for (int n = 0; n < Level.cellTypes.length; n++) {
							if (Level.cellTypes[n] == 16 || Level.cellTypes[n] == 15 || 
									Level.cellTypes[n] == 18 || Level.cellTypes[n] == 17 || 
									Level.cellTypes[n] == 11 || Level.cellTypes[n] == 12 || 
									Level.cellTypes[n] == 13 || Level.cellTypes[n] == 14 || 
									Level.cellTypes[n] == 10 || Level.cellTypes[n] == 1 || 
									Level.cellTypes[n] == 0 || Level.cellTypes[n] == 3 || 
									Level.cellTypes[n] == 2) {
								Level.cellStates[n] = 3;
								Level.cellTypes[n] = 4;
							}
						}

						Level.cellTypes[Level.cursor+5] = 15;
						Level.cellTypes[Level.cursor+7] = 16;
						Level.cellTypes[Level.cursor+9] = 17;
						Level.cellStates[Level.cursor+5] = 0;
						Level.cellStates[Level.cursor+7] = 0;
						Level.cellStates[Level.cursor+9] = 0;
						Level.stepHits = 0;
					}
				}
				break;
			case 4:
				// Final stage: one cell for each key, then a 10 placeholder, on consecutive cells
				// from five ahead.
				if (Level.cursor == 6) {
					if (!suppressMessage) {
						Popup.start(ResourceLoader.localeStrings[237], 16, 20, 64, 0);
					} else
						suppressMessage = false;
					
					for (int n = 0; n < Level.cellTypes.length; n++) {
						if (Level.cellTypes[n] == 1 || Level.cellTypes[n] == 0 || Level.cellTypes[n] == 3 || Level.cellTypes[n] == 2 || Level.cellTypes[n] == 16 || Level.cellTypes[n] == 15 || Level.cellTypes[n] == 18 || Level.cellTypes[n] == 17 || Level.cellTypes[n] == 11 || Level.cellTypes[n] == 12 || Level.cellTypes[n] == 13 || Level.cellTypes[n] == 14 || Level.cellTypes[n] == 10) {
							Level.cellStates[n] = 3;
							Level.cellTypes[n] = 4;
						}
					}
					
					Level.cellTypes[Level.cursor+5] = 3;
					Level.cellTypes[Level.cursor+6] = 1;
					Level.cellTypes[Level.cursor+7] = 2;
					Level.cellTypes[Level.cursor+8] = 0;
					Level.cellTypes[Level.cursor+9] = 10;
					Level.cellStates[Level.cursor+5] = 0;
					Level.cellStates[Level.cursor+6] = 0;
					Level.cellStates[Level.cursor+7] = 0;
					Level.cellStates[Level.cursor+8] = 0;
					Level.cellStates[Level.cursor+9] = 0;
					Level.stepHits = 0;
				}
				break;
			}
			break;
		case 4: 
			// Counts frameCountdown to 0; then, if slot 1 is idle in a slow mode, starts a mode-0
			// approach with 1280 energy, which mode 0 spends in two ticks at speed 1 (1024 per
			// tick) before re-arming the countdown.
			if (Level.frameCountdown > 0) {
				Level.frameCountdown--;
			}
			
			if (Level.frameCountdown == 0) {
				if (Level.animState == 5 && Level.mode <= 1) {
					Level.animState = 16;
					Actor.resetFrameForType(2, 106);
	
					Level.mode = 0;
					Level.energy = 5 * 256;
					Level.energyGain = 0;
				}
			}
			break;
		case 8:
			break;
		case 12:
			// Returns the actors to idle frames once a short reaction's countdown has run out, but
			// not when lives is 0.
			if (Level.animState == 5) {
				if (Level.animState != 27 && Level.animState != 28 && Level.frameCountdown <= 0) {
					if (Level.lives > 0) {
						Actor.resetFrameForType(1, 110);
						Actor.resetFrameForType(1, 111);
						Actor.resetFrameForType(1, 112);
						Actor.resetFrameForType(1, 113);
						Actor.resetFrameForType(1, 114);
						Actor.resetFrameForType(0, 115);
						Level.animState = 6;
					}
				}
			}
			break;
		case 14:
			// Outside reaction states 22 to 26, a 15-18 cell coming next with slot 1 at least
			// 24*1024 ahead of the player starts the approach (animState 25, transitionStep 1)
			// that updateGameplay animates over 18 ticks.
			if (Level.animState != 23 && Level.animState != 24 &&
					Level.animState != 25 && Level.animState != 22 && 
					Level.animState != 26) {
				if (Level.cellTypes[Level.cursor+1] == 15 || Level.cellTypes[Level.cursor+1] == 16 ||
						Level.cellTypes[Level.cursor+1] == 17 || Level.cellTypes[Level.cursor+1] == 18) {
					if (Level.cellStates[Level.cursor+1] != 3) {
						if (Actor.pool[spriteIndices[1]].x >= PlayerControl.player.x + 24 * 1024) {
							Level.transitionStep = 1;
							PlayerControl.setAnimation(30);
							Level.animState = 25;
							Actor.resetFrameForType(2, 108);
							if (Level.phase == 2) {
								Level.phase = 1;
								PlayerControl.setAnimation(3);
							}
						} 
					}
				}
				// With no approach started, the countdown spent and the panel fully shown, the
				// pose follows the cell under the cursor: empty or lead-in gives 21, slot 1 too
				// close gives 22, otherwise 6.
				if (Level.animState != 25) {
					if (Level.frameCountdown <= 0 && Level.bounceOffset == 0) {
						if (Level.cellTypes[Level.cursor] == 4 || Level.cellTypes[Level.cursor] == -2) {
							if (Level.animState != 21) {
								Level.animState = 21;
								Actor.resetFrameForType(5, 108);
							}
						} else if (Actor.pool[spriteIndices[1]].x < PlayerControl.player.x + 24 * 1024
								&& Level.cellTypes[Level.cursor+1] != -2) {
							if (Level.animState != 22) {
								Level.animState = 22;
								Actor.resetFrameForType(6, 108);
							}
						} else {
							Level.animState = 6;
							Actor.resetFrameForType(0, 108);
						}
					}
				}
			} else if (Level.animState == 23 || Level.animState == 24) {
				// After a round-end or penalty reaction (23 or 24) finishes, the next pose comes
				// from slot 1's distance and the next cell.
				if (Level.frameCountdown <= 0 && Level.bounceOffset == 0) {
					if (Actor.pool[spriteIndices[1]].x >= PlayerControl.player.x + 24 * 1024) {
						if (Level.cellTypes[Level.cursor+1] == 4) {
							if (Level.animState != 21) {
								Level.animState = 21;
								Actor.resetFrameForType(5, 108);
							}
						} else {
							Level.animState = 6;
							Actor.resetFrameForType(0, 108);
						}
					} else {
						if (Level.animState != 22) {
							Level.animState = 22;
							Actor.resetFrameForType(6, 108);
						}
					}
				}
			} else if (Level.animState == 25) {
				// Approach finished, since updateGameplay set transitionStep to 0: settle into the
				// close pose 22.
				if (transitionStep == 0) {
					Level.transitionStep = -1;
					if (Level.animState != 22) {
						Level.animState = 22;
						Actor.resetFrameForType(6, 108);
					}
				}
			} else if (Level.animState == 22) {
				// In the close pose near the start of the track (cursor below 20), start the
				// backing-away slide, animState 26.
				if (Level.cursor < 20) {
					Level.transitionStep = 1;
					PlayerControl.setAnimation(31);
					Level.animState = 26;
					Actor.resetFrameForType(3, 108);
					if (Level.phase == 2) {
						Level.phase = 1;
						PlayerControl.setAnimation(3);
					}
				}
			} else {
				// Any other state, including 26, waits for its slide to finish before choosing 21
				// or 6.
				if (Level.transitionStep == 0) {
					Level.transitionStep = -1;
					if (Level.cellTypes[Level.cursor+1] == 4) {
						if (Level.animState != 21) {
							Level.animState = 21;
							Actor.resetFrameForType(5, 108);
						}
					} else {
						Level.animState = 6;
						Actor.resetFrameForType(0, 108);
					}
				}
			}
			break;
		case 17:
			// Before an empty cell with the panel shown, type 109 resets to frame 4 and starts the
			// 20-frame flash; otherwise it resets to frame 1.
			if (Level.cellTypes[Level.cursor+1] == 4 && Level.bounceOffset == 0) {

				Level.animState = 5;
				Actor.resetFrameForType(4, 109);

				Level.flashTimer = 20;
			} else {
				Level.animState = 6;
				Actor.resetFrameForType(1, 109);
			}
			break;
		default: 
		}

	}


	/**
	 * Called by advanceStep when the cursor lands on a 6-9 cell outside phase 2: enters phase 4
	 * for five ticks, after which tick returns phase to 1; the player animation depends on the
	 * level, and level 12 has no branch.
	 */
	public static final void triggerStop() {
		switch(GameProgress.currentLevel) {
		case 1:
			Level.phase = 4;
			Level.stopTimer = 5;
			PlayerControl.setAnimation(4);
			break;
		case 17:
		case 14:
			Level.phase = 4;
			Level.stopTimer = 5;
			break;
		case 8:
			Level.phase = 4;
			Level.stopTimer = 5;
			PlayerControl.setAnimation(4);
			break;
		case 20:
			Level.phase = 4;
			Level.stopTimer = 5;
			PlayerControl.setAnimation(4);
			break;
		case 4:
			Level.phase = 4;
			Level.stopTimer = 5;
			PlayerControl.setAnimation(30);
			break;
		}
	}

	/**
	 * Called by advanceStep on every 6-9 cell, after the triggerStop check; sets animState 3 and a
	 * level-specific actor reaction.
	 */
	public static final void triggerSlow() {
		switch(GameProgress.currentLevel) {
		case 14:
			Level.animState = 3;
			break;
		case 17:
			Level.animState = 3;
			Actor.resetFrameForType(4, 109);

			Level.flashTimer = 20;
			break;
		case 4:
			Level.animState = 3;
			Actor.resetFrameForType(8, 106);
	
			for (int n = 0; n < Actor.pool.length; ++n) {
				if (Actor.pool[n].type == 10) {
					Actor.setAnimation(Actor.pool[n], 8);
				}
			}
			break;
		case 8:
			Level.animState = 3;
			Actor.resetFrameForType(5, 102);
			break;
		case 20:
			Level.animState = 3;
			break;
		}
	}

	/**
	 * Level 4 pushes slot 1 back in mode 10; level 8 reacts by lives, starting a 30-tick pose
	 * while lives remain or, at 0, setting pressTimer to 8 so paint starts raising it, and zeroing
	 * the type-1 timers that tick then tests.
	 */
	public static final void triggerRush() {
		switch (GameProgress.currentLevel) {
		case 1:
			break;
		case 4:
			Level.animState = 15;
			Actor.resetFrameForType(7, 106);

			for (int n = 0; n < Actor.pool.length; ++n) { 
				if (Actor.pool[n].type == 10) {
					Actor.setAnimation(Actor.pool[n], 10);
				}
			}
			
			Level.energyGain = 0;
			// Energy here is (screenWidth - 100) << 8, so 35840 on a 240-pixel screen; modes 10
			// and 11 do not spend energy in updateGameplay.
			Level.energy = (GameScreen.screenWidth - 100) << 8;
			Level.mode = 10;
			
			Actor.pool[spriteIndices[1]].velY = -4096;
			break;
		case 8:
			if (Level.lives > 0) {
				Level.animState = 6;
				Level.frameCountdown = 30;
				Actor.resetFrameForType(4, 102);
			} else {
				Actor.resetFrameForType(7, 102);
				Level.pressTimer = 8;
			}
			for (int n = 0; n < Actor.pool.length; ++n) {
				if (Actor.pool[n].type == 1) {
					if (Level.lives == 2) {
						Actor.setAnimation(Actor.pool[n], 6);
					}
					if (Level.lives == 1) {
						Actor.setAnimation(Actor.pool[n], 8);
					}
					if (Level.lives == 0) {
						Actor.pool[n].timer = 0;
					}
				}
			}

			break;
		default:
		}
	}

	/**
	 * Called first in updateGameplay. Levels 4 and 8 run player physics only in phase 14;
	 * otherwise the player is pulled back 5*256 per tick toward originX - 16*1024 and, outside
	 * phase 3, down toward baseY + 16*256.
	 */
	public static final void updatePlayerPosition() {
		switch (GameProgress.currentLevel) {
		case 1:
			break;
		case 4:
			if (Level.phase == 14) {
				PlayerControl.update();
			}

			if (Level.phase == 3 && PlayerControl.player.x > Level.originX - 16 * 1024) {
				PlayerControl.player.x -= 5 * 256;
			}

			if (Level.phase != 14 && Level.phase != 3) {
				if (PlayerControl.player.x > Level.originX - 16 * 1024) {
					PlayerControl.player.x -= 5 * 256;
				}

				if (PlayerControl.player.y < Level.baseY + 16 * 256) {
					PlayerControl.player.y += 5 * 256;
				}
			}
			break;
		case 8:
			if (Level.phase == 14) {
				PlayerControl.update();
			}

			if (Level.phase == 3 && PlayerControl.player.x > Level.originX - 16 * 1024) {
				PlayerControl.player.x -= 5 * 256;
			}
			
			// Phase 18, set by onDecoyHit in level 8, moves the player 5*256 per tick right toward
			// originX - 8*1024 - 5*256 and up toward baseY - 22*256.
			if (Level.phase == 18) {
				if (PlayerControl.player.x < Level.originX - 8 * 1024 - 5 * 256) {
					PlayerControl.player.x += 5 * 256;
				}
				
				if (PlayerControl.player.y > Level.baseY + 10 * 256 - 32 * 256) {
					PlayerControl.player.y -= 5 * 256;
				}
			} else {
				if (Level.phase != 14 && Level.phase != 3) {
					if (PlayerControl.player.x > Level.originX - 16 * 1024) {
						PlayerControl.player.x -= 5 * 256;
					}
	
					if (PlayerControl.player.y < Level.baseY + 16 * 256) {
						PlayerControl.player.y += 5 * 256;
					}
				}
			}
			break;
		}
	}

	/**
	 * Per-tick movement for the level's actors, run by tick even while the level is inactive. It
	 * first stops play when either the global lives or the level's lives reach 0, and removes
	 * every other actor only when the global lives are out.
	 */
	public static final void updateGameplay() {
		if (GameProgress.getLives() == 0 || lives == 0) {
			Level.active = false;
			if (GameProgress.getLives() == 0) {
				removeOthers();
			}
		}
		
		updatePlayerPosition();

		switch(GameProgress.currentLevel) {
		case 1:
			break;
		case 4:
			// Keeps slot 1 no lower than 5*256 below the player.
			if (Actor.pool[spriteIndices[1]].y >= PlayerControl.player.y + 5 * 256) {
				Actor.pool[spriteIndices[1]].y = PlayerControl.player.y + 5 * 256;
			}

			// Approach modes: while energy lasts and slot 1 is more than 8*1024 + 5*256 ahead, it
			// closes in by speed << 8 per tick in mode 0, twice that in modes 1 and 3, and in mode
			// 2 by (speed + 2) << 8 for each pending 5-14 cell already left of it on screen.
			if (Level.mode != 10 && Level.mode != 11) {
				if (Level.energy > 0) {
					if (Actor.pool[spriteIndices[1]].x > PlayerControl.player.x + 8 * 1024 + 5 * 256) {
						if (Level.mode == 0) {
							Actor.pool[spriteIndices[1]].x -= Level.speed << 8;
						} else if (Level.mode == 1 || Level.mode == 3) {
							Actor.pool[spriteIndices[1]].x -= Level.speed * 2 << 8;
						} else if (Level.mode == 2 || Level.mode == 3) {
							int wantsDown = 0;
							
							for (int n = 0; n <= Level.trackLength + Level.trackStart; n++) {
								if (Level.cellStates[n] == 0 && (Level.cellTypes[n] == 6 
										|| Level.cellTypes[n] == 7 || Level.cellTypes[n] == 8
										|| Level.cellTypes[n] == 9 || Level.cellTypes[n] == 5
										|| Level.cellTypes[n] == 11
										|| Level.cellTypes[n] == 12
										|| Level.cellTypes[n] == 13
										|| Level.cellTypes[n] == 14
										|| Level.cellTypes[n] == 10)) {
									if (Level.cellX[n] < Camera.toScreenX(Actor.pool[spriteIndices[1]].x)) {
										wantsDown = 1;
										Actor.pool[spriteIndices[1]].x -= (Level.speed + 2) << 8;
									}
								}
							}
							
							if (wantsDown == 1) {
								if (Level.animState != 17) {
									Level.animState = 17;
									Actor.resetFrameForType(4, 106);
								}

								if (Actor.pool[spriteIndices[1]].velY >= 0) {
									Actor.pool[spriteIndices[1]].velY = 0;
								}
								
								if (Actor.pool[spriteIndices[1]].y < PlayerControl.player.y - 6 * 1024) {
									Actor.pool[spriteIndices[1]].y = PlayerControl.player.y - 6 * 1024;
								}
							}
						}
					}
					// Energy spent per tick at speed 1: 1024 in mode 0, 512 in modes 1 and 3, 768
					// in mode 2, so 512000 lasts about 667 ticks.
					if (Level.mode == 0) {
						Level.energy -= Level.speed * 4 << 8;
						Level.energyGain += Level.speed * 4 << 8;
					} else if (Level.mode == 1 || Level.mode == 3) {
						Level.energy -= Level.speed * 2 << 8;
						Level.energyGain += Level.speed * 2 << 8;
					} else if (Level.mode == 2) {
						Level.energy -= (Level.speed + 2) << 8;
						Level.energyGain += (Level.speed + 2) << 8;
					}
				}

				// Out of energy: mode 3 restarts the mode-2 chase, while modes 0 and 1 return to
				// idle and re-arm a 5-tick countdown that updateStage uses to start the next
				// approach; mode 2 stays as it is.
				if (Level.energy <= 0 && Level.mode != 2) {
					if (Level.mode != 3) {
						Level.energyGain = 0;

						// The frame reset depends on which approach pose was showing; animState
						// becomes 5 either way.
						if (Level.animState == 16) {
							Level.animState = 5;

							Actor.resetFrameForType(0, 106);
						} else if (Level.animState == 17) {
							Level.animState = 5;

							Actor.resetFrameForType(5, 106);
						}

						Level.animState = 5;
						Level.mode = 0;

						if (Level.frameCountdown <= 0) {
							Level.frameCountdown = 5;
						}
					} else {
						Level.mode = 2;
						Level.energy = 512000;
						Level.energyGain = 0;
					}
				}
			} else if (Level.mode == 10 || Level.mode == 11) {
				// Push-back modes move slot 1 right until it is 24*1024 ahead of the player, by
				// speed * 5 << 8 in mode 10 and speed * 3 << 8 in mode 11; mode 10 also reverses a
				// positive player velX and subtracts 4*256 from velY.
				if (Actor.pool[spriteIndices[1]].x < PlayerControl.player.x + 24 * 1024) {
					if (Level.mode == 10) {
						Actor.pool[spriteIndices[1]].x += Level.speed * 5 << 8;
						if (PlayerControl.player.velX > 0) {
							PlayerControl.player.velX *= -1;
							PlayerControl.player.velY -= 4 * 256;
						}
					} else if (Level.mode == 11) {
						Actor.pool[spriteIndices[1]].x += Level.speed * 3 << 8;
					}
				} else if (GameProgress.getLives() != 0 && lives != 0) {
					Level.mode = 0;
					Level.energyGain = 0;
					Level.energy = 0;
					Level.frameCountdown = 5;
				}

				// Strictly past the limit the push-back ends whatever the lives count, returning
				// slot 1 to idle.
				if ((Level.mode == 10 || Level.mode == 11)
						&& Actor.pool[spriteIndices[1]].x > PlayerControl.player.x + 24 * 1024) {
					Level.energy = 0;
					Level.energyGain = 0;
					Level.frameCountdown = 5;
					Level.animState = 5;
					if (Level.mode == 10) {
						Actor.resetFrameForType(0, 106);
					}
					if (Level.mode == 11) {
						Actor.resetFrameForType(0, 106);
					}
					Level.mode = 0;
				}
			}

			// Final clamp: unless the panel is moving, slot 1 never comes closer than 8*1024 +
			// 3*256 to the player.
			if (Actor.pool[spriteIndices[1]].x < PlayerControl.player.x + 8 * 1024 + 3 * 256 && Level.bounceOffset == 0) {
				Actor.pool[spriteIndices[1]].x = PlayerControl.player.x + 8 * 1024 + 3 * 256;
			}
			break;	
		case 8:
			// Slot 2 has its gravity and vertical velocity zeroed each tick, so only the sink
			// below moves it vertically.
			int savedGravity = PlayerControl.player.gravity;
			int savedVelocityY = PlayerControl.player.velY;

			Actor.pool[spriteIndices[2]].gravity = 0;
			Actor.pool[spriteIndices[2]].velY = 0;

			PlayerControl.player.gravity = savedGravity;
			PlayerControl.player.velY = savedVelocityY;

			// Once pressTimer passes 10 with no lives left, slot 2 sinks faster each tick: at
			// pressTimer 15 it moves 6 << 8.
			if (Level.lives == 0 && Level.pressTimer > 10) {
				Actor.pool[spriteIndices[2]].y += (1 + (Level.pressTimer - 10)) << 8;
			}

			if (Level.timer > 0) {
				Level.timer--;
			}

			// Phase 19 from a miss cancels the 60-tick decoy reaction at once.
			if (Level.phase == 19) {
				Level.timer = 0;
			}

			// When the reaction ends, the player leaves phase 18 and timer parks at -1 so this
			// runs once.
			if (Level.timer == 0 && Level.animState == 15) {
				if (Level.phase == 18) {
					Level.phase = 1;
					PlayerControl.setAnimation(0);
				}

				Level.timer = -1;
				Level.animState = 6;
				Actor.resetFrameForType(9, 102);
			}

			if (Level.frameCountdown > 0) {
				Level.frameCountdown--;
			}

			// The 30-tick pose started by triggerRush returns slot 2 to idle, parking
			// frameCountdown at -1.
			if (Level.frameCountdown == 0) {
				if (Level.animState == 6) {
					Level.frameCountdown = -1;
					Level.animState = 5;

					Actor.resetFrameForType(0, 102);

				}
			}
			break;
		case 12:
			// animState 27 from triggerBoost slides the actors in slots 2 to 6 right together
			// until slot 2 is 25*256 ahead of the player; 28 from triggerStartEffects walks the
			// player right up to slot 6.
			if (Level.animState == 27) {
				if (Actor.pool[spriteIndices[2]].x < PlayerControl.player.x + 25 * 256) {
					Actor.pool[spriteIndices[2]].x += Level.speed << 8;
					Actor.pool[spriteIndices[3]].x += Level.speed << 8;
					Actor.pool[spriteIndices[4]].x += Level.speed << 8;
					Actor.pool[spriteIndices[5]].x += Level.speed << 8;
					Actor.pool[spriteIndices[6]].x += Level.speed << 8;
				}
			} else if (Level.animState == 28) {
				if (PlayerControl.player.x < Actor.pool[spriteIndices[6]].x + 2 * 256)
					PlayerControl.player.x += Level.speed * 2 << 8;
				else if (Level.playerWalking) {
					PlayerControl.setAnimation(7);
					Level.playerWalking = false;
				}
			} else if (Level.animState != 24 && Level.animState != 29) {
				if (Level.lives > 0) {
					if (PlayerControl.player.x + 16 * 1024 - 5 * 256 > Level.originX) {
						PlayerControl.player.x -= Level.speed * 2 << 8;
						if (!Level.playerWalking) {
							PlayerControl.setAnimation(31);
							Level.playerWalking = true;
						}
					} else {
						if (Level.playerWalking) {
							Level.playerWalking = false;
							Level.phase = 1;
							PlayerControl.setAnimation(0);
						}
					}
					if (Actor.pool[spriteIndices[2]].x > PlayerControl.player.x + 25 * 256) {
						Actor.pool[spriteIndices[2]].x -= Level.speed << 8;
					}
					if (Actor.pool[spriteIndices[3]].x > PlayerControl.player.x + 38 * 256) {
						Actor.pool[spriteIndices[3]].x -= Level.speed << 8;
					}
					if (Actor.pool[spriteIndices[4]].x > PlayerControl.player.x + 51 * 256) {
						Actor.pool[spriteIndices[4]].x -= Level.speed << 8;
					}
					if (Actor.pool[spriteIndices[5]].x > PlayerControl.player.x + 64 * 256) {
						Actor.pool[spriteIndices[5]].x -= Level.speed << 8;
					}
					if (Actor.pool[spriteIndices[6]].x > PlayerControl.player.x + 77 * 256) {
						Actor.pool[spriteIndices[6]].x -= Level.speed << 8;
					}
				}
			}

			if (Level.frameCountdown > 0) {
				Level.frameCountdown--;
				break;
			}
			
			break;
		case 14:
			// During the approach (25) and backing-away (26) slides, the player and slot 1 move
			// toward or away from each other by (speed / 2) << 8 per tick, 512 at speed 4, for 18
			// ticks; then transitionStep 0 hands control back to updateStage.
			if (Level.animState == 25 || Level.animState == 26) {
				if (Level.transitionStep > 0) {
					if (Level.animState == 25) {
						Actor.pool[spriteIndices[1]].x -= (Level.speed / 2) << 8;
						PlayerControl.player.x += (Level.speed / 2) << 8;
					} else {
						Actor.pool[spriteIndices[1]].x += (Level.speed / 2) << 8;
						PlayerControl.player.x -= (Level.speed / 2) << 8;
					}
					Level.transitionStep++;
					if (Level.transitionStep > 18) {
						Level.transitionStep = 0;
						Level.phase = 1;
						PlayerControl.setAnimation(0);
					}
				}
			}

			if (Level.frameCountdown > 0) {
				Level.frameCountdown--;
				break;
			}
			
			break;
		}
	}

	/**
	 * Called by onHit when a hit ends the phase-2 miss pose; only level 12 has actor frames to
	 * restore.
	 */
	public static final void resetPose() {
		switch(GameProgress.currentLevel) {
		case 1:
		case 4:
			break;
		case 8:
			break;
		case 12:
			Actor.resetFrameForType(1, 110);
			Actor.resetFrameForType(1, 111);
			Actor.resetFrameForType(1, 112);
			Actor.resetFrameForType(1, 113);
			Actor.resetFrameForType(1, 114);
			Actor.resetFrameForType(0, 115);
			Level.animState = 6;
			break;
		}
	}

	/**
	 * Removes every actor except PlayerControl.player; n is stepped back after each removal so the
	 * same index is examined again.
	 */
	public static final void removeOthers() {
		for (int n = 0; n < Actor.count; ++n) {
			if (Actor.pool[n] != PlayerControl.player) {
				Actor.removeAt(n);
				--n;
			}
		}

	}

	/**
	 * Draws one frame in fixed layers: tile map, level-17 overlay, actors, per-level overlays,
	 * HUD, bottom panel and life icons, track cells, beat and hit effects, the floating marker,
	 * the blinking centre banner, the game-over layer and pooled effects. It also advances
	 * per-frame counters (bounceOffset, flashTimer, pressTimer, pulseFrames, effectFrame, markerY,
	 * frameTick), so their timing follows the paint rate.
	 */
	public static final void paint(Graphics graphics) {
		TileMap.render(graphics);
		
		// Panel easing: it slides out 11 pixels a frame up to 99, and returns in shrinking steps,
		// from 95 going 74, 53, 32, 11, 2 and 0.
		if (Level.hidePanel) {
			if (Level.bounceOffset < 95) {
				Level.bounceOffset += 11;
			}
		} else if (Level.bounceOffset > 0) {
			if (Level.bounceOffset > 20) {
				Level.bounceOffset -= 11;
			}

			if (Level.bounceOffset > 15) {
				Level.bounceOffset -= 10;
			} else if (Level.bounceOffset > 10) {
				Level.bounceOffset -= 9;
			} else if (Level.bounceOffset > 5) {
				Level.bounceOffset -= 8;
			} else {
				Level.bounceOffset -= 7;
			}
			
			if (Level.bounceOffset < 0) {
				Level.bounceOffset = 0;
			}
		}

		if (GameProgress.currentLevel == 17) {
			for (int n = 0; n < Actor.count; ++n) {
				if (Actor.pool[n].type == 109) {
					// Ties the type-109 actor's y to the player, lowered along with the panel.
					Actor.pool[n].y = PlayerControl.player.y + 23 * 256 + Level.bounceOffset * 256;
				}
			}
			graphics.setClip(ResourceLoader.images[18].getWidth(), 0, GameScreen.screenWidth,
					GameScreen.screenHeight);
			graphics.drawImage(ResourceLoader.images[37], ResourceLoader.images[18].getWidth(), 0, 20);
	
			if (Level.flashTimer > 0) {
				// The overlay skips the first three of the 20 flash frames and shows on the
				// remaining 17.
				if (Level.flashTimer < 18) {
					for (int n = 0; n < Actor.count; ++n) {
						if (Actor.pool[n].type == 109) {
							graphics.setClip(Camera.toScreenX((Actor.pool[n].x + 1 * 256)) , Camera.toScreenY((Actor.pool[n].y - 17 * 256))- Level.bounceOffset, 8, 11);
							graphics.drawImage(ResourceLoader.images[20], Camera.toScreenX((Actor.pool[n].x + 1 * 256)) - 94, Camera.toScreenY((Actor.pool[n].y - 17 * 256)) - Level.bounceOffset, 20);
						}
					}
				}
				Level.flashTimer--;
			}
		}
		
		Actor.render(graphics);

		switch(GameProgress.currentLevel) {
		case 8:
			// Once set, pressTimer counts up here to 200, and the slot-2 binding is resolved again
			// every frame.
			if (Level.pressTimer >= 1) {
				if (Level.pressTimer < 200) {
					Level.pressTimer++;
				}
				bindSprite(102, 2);
			}

			// Three copies 30 pixels apart (offsets 0, 30 and 60), framed by transitionFrame 35 to
			// 38.
			for (int offset = 0; offset < 70; offset += 30) {
				if (Level.transitionFrame == 35) {
					graphics.setClip(Layout.panelLeftX + 18 + offset, GameScreen.screenHeight - 15, 23, 15);
					graphics.drawImage(ResourceLoader.images[36], Layout.panelLeftX + 18 + offset - 90, GameScreen.screenHeight - 15 - 34, 0);
				} else if (Level.transitionFrame == 36) {
					graphics.setClip(Layout.panelLeftX + 11 + offset, GameScreen.screenHeight - 36, 38, 36);
					graphics.drawImage(ResourceLoader.images[36], Layout.panelLeftX + 11 + offset - 0, GameScreen.screenHeight - 36 - 0, 0);
				} else if (Level.transitionFrame == 37) {
					graphics.setClip(Layout.panelLeftX + offset, GameScreen.screenHeight - 49, 52, 49);
					graphics.drawImage(ResourceLoader.images[36], Layout.panelLeftX + offset - 38, GameScreen.screenHeight - 49 - 0, 0);
				} else if (Level.transitionFrame == 38) {
					graphics.setClip(Layout.panelLeftX + offset, GameScreen.screenHeight - 34, 60, 34);
					graphics.drawImage(ResourceLoader.images[36], Layout.panelLeftX + offset - 90, GameScreen.screenHeight - 34 - 0, 0);
				}
			}
			break;
		case 17:
			graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			graphics.drawImage(ResourceLoader.images[18], 0, 0, 20);

			if (Level.frameCountdown > 0)
				Level.frameCountdown--;

			bindSprite(109, 1);
			break;
		case 20:
			if (Level.frameCountdown > 0)
				--Level.frameCountdown;

			// Once lives is 1 or less, the banner crawls left one pixel a frame until -100,
			// alternating between two source offsets on even and odd x.
			if (Level.lives <= 1) {
				if (Level.bannerX > -100) {
					Level.bannerX--;

					graphics.setClip(Level.bannerX, 256/8, 100/4, 256/8/2);

					if ((Level.bannerX % 2) == 0) {
						graphics.drawImage(ResourceLoader.images[38], Level.bannerX - 164/4, 256/8, 20);
					} else {
						graphics.drawImage(ResourceLoader.images[38], Level.bannerX - 100/4 - 164/4, 256/8, 20);
					}
				}
			}
			break;
		}

		GameProgress.paintHud(graphics);

		// Bottom panel: a 90-pixel left piece, then 33-pixel repeats across the width, all lowered
		// by bounceOffset.
		graphics.setClip(0, GameScreen.screenHeight - 55 + Level.bounceOffset, 90, 55);
		graphics.drawImage(ResourceLoader.images[14], 0, GameScreen.screenHeight - 55 + Level.bounceOffset - 51, 20);

		for (int x = 90; x < GameScreen.screenWidth; x += 33) {
			graphics.setClip(x, GameScreen.screenHeight - 55 + Level.bounceOffset, 33, 55);
			graphics.drawImage(ResourceLoader.images[14], x - 57, GameScreen.screenHeight - 55 + Level.bounceOffset - 51, 20);
		}

		// One icon per maxLives, drawn right to left 16 pixels apart, filled for the first lives
		// of them.
		for (int n = 0; n < Level.maxLives; n++) {
			graphics.setClip(Layout.sideX - n * 16, Layout.thirdHeight, 15, 13);

			if (n < Level.lives) {
				graphics.drawImage(ResourceLoader.images[14], Layout.sideX - n * 16 - 140, Layout.thirdHeight - 51, 20);
			} else {
				graphics.drawImage(ResourceLoader.images[23], Layout.sideX - n * 16 - 52, Layout.thirdHeight - 13, 20);
			}
		}

		// Track cells from trackStart through the end-marker index; only those within one cell of
		// the right edge and not hidden are drawn.
		for (int cell = Level.trackStart; cell <= Level.trackLength + Level.trackStart; ++cell) {
			if (Level.cellX[cell] <= GameScreen.screenWidth + 34 && Level.cellStates[cell] != 3) {
				// Any non-hidden cell in range brings the panel back, so after a penalty hides
				// nearby cells the panel stays out until unhidden cells scroll into range.
				Level.hidePanel = false;

				int srcX = 0;
				int height = 51;
				int keyWidth = 0, keyHeight = 0;
				int keySrcX = -100;

				// Key glyph by key group, at source x 90, 102, 115 or 127 of the shared sheet,
				// 12x13 or 13x12 pixels.
				if (Level.cellTypes[cell] == 3 || Level.cellTypes[cell] == 14
						|| Level.cellTypes[cell] == 9 || Level.cellTypes[cell] == 18) {
					keyWidth = 12;
					keyHeight = 13;
					keySrcX = 90;
				}

				if (Level.cellTypes[cell] == 0 || Level.cellTypes[cell] == 11
						|| Level.cellTypes[cell] == 6 || Level.cellTypes[cell] == 15) {
					keyWidth = 13;
					keyHeight = 12;
					keySrcX = 102;
				}

				if (Level.cellTypes[cell] == 1
						|| Level.cellTypes[cell] == 12
						|| Level.cellTypes[cell] == 7 || Level.cellTypes[cell] == 16) {
					keyWidth = 12;
					keyHeight = 13;
					keySrcX = 115;
				}

				if (Level.cellTypes[cell] == 2
						|| Level.cellTypes[cell] == 13
						|| Level.cellTypes[cell] == 8 || Level.cellTypes[cell] == 17) {
					keyWidth = 13;
					keyHeight = 12;
					keySrcX = 127;
				}

				// Cell background by group: plain cells at 0, 11-14 at 34, 6-9 at 68, 10 at 136, 5
				// at 170, and 15-18 at 238 and three pixels taller.
				if (Level.cellTypes[cell] == 0 || Level.cellTypes[cell] == 1
						|| Level.cellTypes[cell] == 2 || Level.cellTypes[cell] == 3) {
					srcX = 0;
				}

				if (Level.cellTypes[cell] == 11
						|| Level.cellTypes[cell] == 12
						|| Level.cellTypes[cell] == 13 || Level.cellTypes[cell] == 14) {
					srcX = 34;
				}

				if (Level.cellTypes[cell] == 6 || Level.cellTypes[cell] == 7
						|| Level.cellTypes[cell] == 8 || Level.cellTypes[cell] == 9) {
					srcX = 68;
				}

				if (Level.cellTypes[cell] == 10) {
					srcX = 136;
				}

				if (Level.cellTypes[cell] == 5) {
					srcX = 170;
				}

				if (Level.cellTypes[cell] == 15
						|| Level.cellTypes[cell] == 16
						|| Level.cellTypes[cell] == 17 || Level.cellTypes[cell] == 18) {
					srcX = 238;
					height += 3;
				}

				// Empty and lead-in cells draw nothing but have already counted as in range for
				// hidePanel above.
				if (Level.cellTypes[cell] == -2 || Level.cellTypes[cell] == 4) {
					continue;
				}

				// Unplayed cells draw their background and key glyph; hit and missed cells use
				// fixed frames at 102 and 204 instead.
				if (Level.cellStates[cell] != 1
						&& Level.cellStates[cell] != 2) {
					graphics.setClip(Level.cellX[cell] - Level.scrollOffset + 1, Layout.statusY + 1, 34, height);
					graphics.drawImage(ResourceLoader.images[14], Level.cellX[cell] - Level.scrollOffset + 1 - srcX,
							Layout.statusY + 1, 20);

					graphics.setClip(Level.cellX[cell] - Level.scrollOffset + 1 + 6, Layout.statusY + 1 + 34,
							keyWidth, keyHeight);
					graphics.drawImage(ResourceLoader.images[14], Level.cellX[cell] - Level.scrollOffset + 1 + 6
							- keySrcX,
							Layout.statusY + 1 + 34 - 51, 20);
				} else {
					if (Level.cellStates[cell] == 1) {
						srcX = 102;
						height = 51;
					} else if (Level.cellStates[cell] == 2) {
						srcX = 204;
						height = 51;
					}

					if (Level.cellStates[cell] == 2) {
						graphics.setClip(Level.cellX[cell] - Level.scrollOffset + 1, Layout.statusY + 1, 34, height);
						graphics.drawImage(ResourceLoader.images[14], Level.cellX[cell] - Level.scrollOffset + 1 - srcX,
								Layout.statusY + 1, 20);
					}

					if (Level.cellStates[cell] == 1) {
						// A hit cell is drawn only from x 30 and while a marker is still rising,
						// so hit cells disappear about eight frames after the latest hit or miss.
						if (Level.cellX[cell] >= 30) {
							
							if (Level.markerY >= Layout.statusY - 12 - 1) {
								if (Level.markerY >= Layout.statusY - 12 - 1 - 8) {
									graphics.setClip(Level.cellX[cell] - Level.scrollOffset + 1, Layout.statusY + 1, 34, height);
									graphics.drawImage(ResourceLoader.images[14],
											Level.cellX[cell] - Level.scrollOffset + 1 - srcX, Layout.statusY + 1, 20);
								}
							}
						}
					}
				}

			}
		}

		graphics.setClip(30, Layout.bottomRowY + Level.bounceOffset, 25, 40);

		// pulseFrames is clamped at 3, so after each step the frames run 1, 2 and then hold on 3.
		if (++pulseFrames > 3) {
			pulseFrames = 3;
		}

		if (Level.pulseFrames == 1) {
			graphics.drawImage(ResourceLoader.images[14], -85 - 25, Layout.bottomRowY + Level.bounceOffset - 64, 20);
		}

		if (Level.pulseFrames == 2) {
			graphics.drawImage(ResourceLoader.images[14], -85, Layout.bottomRowY + Level.bounceOffset - 64, 20);
		}

		if (Level.pulseFrames == 3) {
			graphics.drawImage(ResourceLoader.images[14], -85 + 25, Layout.bottomRowY + Level.bounceOffset - 64, 20);
		}

		// effectFrame counts 5 down to 1 after a hit, so the paired pieces grow from 8 to 16 to 21
		// pixels wide and shrink back.
		switch (Level.effectFrame) {
		case 3:
			graphics.setClip(12, Layout.bottomRowY + Level.bounceOffset, 21, 40);
			graphics.drawImage(ResourceLoader.images[14], -223, Layout.bottomRowY + Level.bounceOffset - 54, 0);

			graphics.setClip(52, Layout.bottomRowY + Level.bounceOffset, 21, 40);
			graphics.drawImage(ResourceLoader.images[14], -204, Layout.bottomRowY + Level.bounceOffset - 54, 0);
			break;

		case 2: // Same as 4
		case 4: // Same as 2
			graphics.setClip(17, Layout.bottomRowY + Level.bounceOffset, 16, 40);
			graphics.drawImage(ResourceLoader.images[14], -260, Layout.bottomRowY + Level.bounceOffset - 54, 0);

			graphics.setClip(52, Layout.bottomRowY + Level.bounceOffset, 16, 40);
			graphics.drawImage(ResourceLoader.images[14], -241, Layout.bottomRowY + Level.bounceOffset - 54, 0);
			break;
			
		case 1: // Same as 5
		case 5: // Same as 1
			graphics.setClip(25, Layout.bottomRowY + Level.bounceOffset, 8, 40);
			graphics.drawImage(ResourceLoader.images[14], -248, Layout.bottomRowY + Level.bounceOffset - 0, 0);

			graphics.setClip(52, Layout.bottomRowY + Level.bounceOffset, 8, 40);
			graphics.drawImage(ResourceLoader.images[14], -229, Layout.bottomRowY + Level.bounceOffset - 0, 0);
			break;
		}

		if (Level.effectFrame > 0) {
			Level.effectFrame--;
		}

		// The marker rises one pixel a frame and is parked at -100 after eight frames.
		if (--Level.markerY <= Layout.statusY - 8) {
			Level.markerY = -100;
		}

		// Hit marker with the combo count beside it, in one of two artworks chosen by
		// GameMenu.level.
		if (Level.markerKind == Level.markerBeat) {
			if (GameMenu.level == 0) {
				graphics.setClip(Level.markerX, Level.markerY, 27, 16);
				graphics.drawImage(ResourceLoader.images[14], Level.markerX - 165, Level.markerY - 74, 20);

				graphics.setClip(Level.markerX + 27, Level.markerY + 3, 9, 10);
				graphics.drawImage(ResourceLoader.images[14], Level.markerX + 27 - 224, Level.markerY + 3 - 74, 20);

				MathUtil.drawText(Level.comboCount + "", Level.markerX + 27 + 9, Level.markerY, 1, 22, graphics);
			} else {
				graphics.setClip(Level.markerX, Level.markerY, 19, 17);
				graphics.drawImage(ResourceLoader.images[14], Level.markerX - 215, Level.markerY - 89, 20);

				graphics.setClip(Level.markerX + 19, Level.markerY + 3, 9, 10);
				graphics.drawImage(ResourceLoader.images[14], Level.markerX + 19 - 224, Level.markerY + 3 - 74, 20);

				MathUtil.drawText(Level.comboCount + "", Level.markerX + 19 + 9, Level.markerY, 1, 22, graphics);
			}
		}

		if (Level.markerKind == Level.markerMiss) {
			if (GameMenu.level == 0) {
				graphics.setClip(Level.markerX - 5, Level.markerY, 32, 14);
				graphics.drawImage(ResourceLoader.images[14], Level.markerX - 5 - 192, Level.markerY - 74, 20);
			} else {
				graphics.setClip(Level.markerX - 5, Level.markerY, 14, 15);
				graphics.drawImage(ResourceLoader.images[14], Level.markerX - 5 - 200, Level.markerY - 90, 20);
			}
		}

		++Level.frameTick;

		if (Level.frameTick == 10) {
			Level.frameTick = 0;
		}

		// Blinks the centre banner on frameTick 0, 1, 3, 4, 6, 7 and 9 of each 10 during phases 3,
		// 14 and 29; in level 1 it shows only while frameCountdown runs or lives is 0.
		if ((GameProgress.currentLevel != 1 || GameProgress.currentLevel == 1
				&& (Level.frameCountdown > 0 || Level.lives == 0))
				&& (Level.phase == 3 || Level.phase == 14 || Level.phase == 29)
				&& (Level.frameTick % 3) <= 1) {
			if (GameMenu.level == 0) {
				graphics.setClip(GameScreen.halfScreenWidth - (70 / 2), 60, 70, 23);
				graphics.drawImage(ResourceLoader.images[14], GameScreen.halfScreenWidth - (70 / 2) - 165, 9, 20);
			} else {
				// Text is centred assuming 8 pixels per character, so a 10-character string starts
				// 40 pixels left of centre.
				MathUtil.drawText(ResourceLoader.localeStrings[260], GameScreen.halfScreenWidth
						- ((ResourceLoader.localeStrings[260].length() / 2) * 8), 60, 0, 21, graphics);
			}
		}
		
		graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

		// Game-over layer: full black with the menu panel when global lives are out, or the level
		// label and left button once lives is 0 and 30 frames have passed.
		if (!active) {
			if (GameProgress.getLives() == 0 || (lives == 0 && transitionFrame >= 30)) {
				if (GameProgress.getLives() == 0) {
					graphics.setColor(0, 0, 0);
					graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					GameProgress.paintMenuPanel(graphics);
					Actor.render(graphics);
				}
				
				if (lives == 0) {
					GameProgress.paintLevelLabel(graphics);
					GameMenu.drawLeftButton(graphics);
				}
			}
		}

		EffectPool.draw(graphics);
	}

	/**
	 * Scores a correct key on the cell under the cursor: marks it hit, advances the dance phase,
	 * updates combo, progress, multiplier and distance, and may place decoy or hazard runs. It
	 * then routes by cell group: 6-9 hits to onDecoyHit, 11-14 hits toward the noteLength run that
	 * lowers lives, and all others to triggerRecover.
	 */
	private static void onHit() {
		Level.stepHits++;
		
		Level.effectFrame = 5;
		Level.cellStates[Level.cursor] = 1;
		Level.markerKind = markerBeat;
		Level.markerX = 30;					// Marker animation X position
		Level.markerY = Layout.statusY;		// Marker animation Y position 
		Level.beatCounter++;
		
		// The dance cycle 1, 8, 9, 10, 11, 12, 13, 1 advances one step per hit, but not during
		// level-14 slides or while the player walks; phases 2 and 19 return to 1 at once.
		if ((Level.phase != 18) && (Level.phase != 27) && (Level.phase != 28)) {
			switch (Level.phase) {
			case 1:
				if (Level.animState != 25 && Level.animState != 26 && !Level.playerWalking) {
					Level.phase = 8;
					PlayerControl.setAnimation(0);
				}
				break;
			case 2:
				Level.phase = 1;

				PlayerControl.setAnimation(3);
				resetPose();
				break;
			case 3:
			case 20:
			case 27:
			case 28:
			case 29:
				if (Level.animState != 25 && Level.animState != 26 && !Level.playerWalking) {
					Level.phase = 1;
					PlayerControl.setAnimation(0);
				}
				break;
			case 8:
				if (Level.animState != 25 && Level.animState != 26 && !Level.playerWalking) {
					Level.phase = 9;
				}
				break;
			case 9:
				if (Level.animState != 25 && Level.animState != 26 && !Level.playerWalking) {
					Level.phase = 10;
					PlayerControl.setAnimation(10);
				}
				break;
			case 10:
				if (Level.animState != 25 && Level.animState != 26 && !Level.playerWalking) {
					Level.phase = 11;
				}
				break;
			case 11:
				if (Level.animState != 25 && Level.animState != 26 && !Level.playerWalking) {
					Level.phase = 12;
					PlayerControl.setAnimation(0);
				}
				break;
			case 12:
				if (Level.animState != 25 && Level.animState != 26 && !Level.playerWalking) {
					Level.phase = 13;
					PlayerControl.setAnimation(10);
				}
				break;
			case 13:
				if (Level.animState != 25 && Level.animState != 26 && !Level.playerWalking) {
					Level.phase = 1;
					PlayerControl.setAnimation(0);
				}
				break;
			case 19:
				Level.phase = 1;

				PlayerControl.setAnimation(0);
				break;
			}
		}

		// A hazard placeholder (10) anywhere on the track holds progress still until it has turned
		// into 11-14 cells.
		if ((Level.cellTypes[Level.cursor] == 15) ||
				(Level.cellTypes[Level.cursor] == 16) ||
				(Level.cellTypes[Level.cursor] == 17) ||
				(Level.cellTypes[Level.cursor] == 18)) {
			Level.comboCount+=10;
			boolean noHazard = true;

			for (int n = Level.trackStart; n <= Level.trackLength + Level.trackStart; ++n) {
				if (Level.cellTypes[n] == 10) {
					noHazard = false;
					n = Level.trackLength + Level.trackStart;
				}
			}

			if (noHazard) {
				Level.progress+=10;
			}
		} else {
			Level.comboCount++;
			boolean noHazard = true;

			for (int n = Level.trackStart; n <= Level.trackLength + Level.trackStart; ++n) {
				if (Level.cellTypes[n] == 10) {
					noHazard = false;
					n = Level.trackLength + Level.trackStart;
				}
			}

			if (noHazard) {
				Level.progress++;
			}
		}

		// Below 10 the multiplier keeps its value, which onMiss has already reset to 1; a combo of
		// 25 gives 3.
		if (Level.comboCount >= 30) {
			Level.multiplier = 4;
		} else if (Level.comboCount >= 20) {
			Level.multiplier = 3;
		} else if (Level.comboCount >= 10) {
			Level.multiplier = 2;
		}

		// Distance per cell group times multiplier: 10 for 0-3, 50 for 15-18, 100 for 11-14 and 1
		// for 6-9, so a 0-3 hit at multiplier 3 adds 30.
		if (Level.cellTypes[Level.cursor] == 0 || Level.cellTypes[Level.cursor] == 1 || Level.cellTypes[Level.cursor] == 2 || Level.cellTypes[Level.cursor] == 3) {
			GameProgress.addDistance(10 * Level.multiplier);
		}

		if (Level.cellTypes[Level.cursor] == 15 || Level.cellTypes[Level.cursor] == 16 || Level.cellTypes[Level.cursor] == 17 || Level.cellTypes[Level.cursor] == 18) {
			GameProgress.addDistance(50 * Level.multiplier);
		}

		if (Level.cellTypes[Level.cursor] == 11 || Level.cellTypes[Level.cursor] == 12 || Level.cellTypes[Level.cursor] == 13 || Level.cellTypes[Level.cursor] == 14) {
			GameProgress.addDistance(100 * Level.multiplier);
		}
		
		if (Level.cellTypes[Level.cursor] == 6 || Level.cellTypes[Level.cursor] == 7 || Level.cellTypes[Level.cursor] == 8 || Level.cellTypes[Level.cursor] == 9) {
			GameProgress.addDistance(1 * Level.multiplier);
		}

		// Levels 12 and 17 reset both counters and lay a decoy run or a hazard run respectively.
		if (hitCount + Level.progress >= Level.stepsPerCheck + Level.goal) {
			if ((GameProgress.currentLevel == 12 || GameProgress.currentLevel == 17) ) {
				if (GameProgress.currentLevel == 12) {
					hitCount = 0;
					Level.progress = 0;
					placeDecoys();
				}
				if (GameProgress.currentLevel == 17) {
					Level.progress = 0;
					hitCount = 0;
					placeHazards();
				}
			}
		}

		// Fires every 40 hits: 40 is the first multiple of 10 above 35, and the counter restarts
		// at 0 after each placement.
		if (Level.beatCounter % 10 == 0 && Level.beatCounter > 35) {
			Level.beatCounter = 0;
			placeHazards();
		}

		// Level 8 lays a decoy run when progress equals the integer half of goal, so a goal of 15
		// triggers at 7.
		if (GameProgress.currentLevel == 8 && Level.progress == Level.goal/2)
			placeDecoys();

		// Outside level 12, reaching the goal restarts progress and places hazards or decoys
		// depending on the player's x against half the screen width.
		if (Level.progress >= Level.goal && GameProgress.currentLevel != 12) {
			Level.progress = 0;
			if (PlayerControl.player.x > GameScreen.halfScreenWidth) {
				placeHazards();
			} else {
				placeDecoys();
			}
		}

		// Hits outside 11-14 end a hold run; 6-9 hits then count toward decoyHits, and all others
		// call triggerRecover.
		if ((Level.cellTypes[Level.cursor] != 11) && (Level.cellTypes[Level.cursor] != 12) && (Level.cellTypes[Level.cursor] != 13) && (Level.cellTypes[Level.cursor] != 14)) {
			Level.holdCount = 0;

			if ((Level.cellTypes[Level.cursor] != 6) && (Level.cellTypes[Level.cursor] != 7) && (Level.cellTypes[Level.cursor] != 8) && (Level.cellTypes[Level.cursor] != 9)) {
				triggerRecover();
				return;
			}

			Level.decoyHits++;
			onDecoyHit();
			return;
		}

		Level.holdCount++;

		// An unbroken run of noteLength 11-14 hits, matching the run placeHazards wrote, lowers
		// lives once.
		if (Level.holdCount == Level.noteLength) {
			Level.lives--;

			Level.hidePanel = true;
			
			if (Level.lives == 0) {
				GameProgress.addDistance(1000);
				
				// The level time is recorded only if it has not been set already.
				if (GameProgress.levelTime == 0) {
					GameProgress.setTime((System.currentTimeMillis() - GameProgress.startTime), true);
				}
			}

			triggerRoundEnd();

			// Level 1 holds the banner for 50 ticks and marks the tutorial finished when lives
			// runs out.
			if (GameProgress.currentLevel == 1) {
				Level.frameCountdown = 50;

				if (Level.lives == 0) {
					Level.stage = 5;
				}
			}

			boolean decoySeen = false, hazardSeen = false;

			// Hides every cell within three screen widths, and between three and six widths only
			// decoy (5-9) or hazard (10-14) cells of a kind already met earlier in the scan;
			// meanwhile every 6-9 and 11-14 variant in range reverts to its plain key, e.g. 8 and
			// 13 both become 2.
			for (int n = Level.trackStart; n <= Level.trackLength + Level.trackStart; ++n) {
				if (Level.cellX[n] <= GameScreen.screenWidth * 3 || Level.cellX[n] <= GameScreen.screenWidth * 6
						&& (decoySeen
								&& ((Level.cellTypes[n] == 6)
										|| (Level.cellTypes[n] == 7)
										|| (Level.cellTypes[n] == 8)
										|| (Level.cellTypes[n] == 9)
										|| (Level.cellTypes[n] == 5))
						|| hazardSeen
								&& ((Level.cellTypes[n] == 11)
										|| (Level.cellTypes[n] == 12)
										|| (Level.cellTypes[n] == 13)
										|| (Level.cellTypes[n] == 14)
										|| (Level.cellTypes[n] == 10)))) {
					if ((Level.cellTypes[n] == 6)
							|| (Level.cellTypes[n] == 7)
							|| (Level.cellTypes[n] == 8)
							|| (Level.cellTypes[n] == 9)
							|| (Level.cellTypes[n] == 5)) {
						decoySeen = true;
					}
					if ((Level.cellTypes[n] == 11)
							|| (Level.cellTypes[n] == 12)
							|| (Level.cellTypes[n] == 13)
							|| (Level.cellTypes[n] == 14)
							|| (Level.cellTypes[n] == 10)) {
						hazardSeen = true;
					}
					Level.cellStates[n] = 3;
				}
				if ((Level.cellTypes[n] == 6) || (Level.cellTypes[n] == 7) || (Level.cellTypes[n] == 8) 
						|| (Level.cellTypes[n] == 9)) {
					Level.cellTypes[n] -= 6;
				}
				if ((Level.cellTypes[n] == 11) || (Level.cellTypes[n] == 12) || (Level.cellTypes[n] == 13) 
						|| (Level.cellTypes[n] == 14)) {
					Level.cellTypes[n] -= 11;
				}
			}

			// Placeholders already in the left half turn into variants now: abs(nextInt() % 4) is
			// 0 to 3, so 5 becomes 6 to 9 and 10 becomes 11 to 14.
			for (int n = 0; n <= Level.trackLength + Level.trackStart; ++n) {
				if ((Level.cellX[n] <= GameScreen.halfScreenWidth)
						&& (Level.cellStates[n] == 0)
						&& (Level.cellTypes[n] == 5 || Level.cellTypes[n] == 10)) {
					Level.cellTypes[n] += 1 + Math.abs(MathUtil.random.nextInt() % 4);
				}
			}

			Level.holdCount = 0;

			return;
		}
	}
	
	/**
	 * Writes a run of noteLength hazard placeholders (10) starting at least seven cells ahead of
	 * the cursor, after calling triggerStartEffects and clearing progress. The search walks
	 * forward, wrapping past the end-marker index back to trackStart, and restarts its count at
	 * any -1, 5, 10 or 15-18 cell, so a new run never covers existing runs or 15-18 cells. With
	 * trackStart 0, trackLength 40 and cursor 36, the search starts at 3.
	 */
	public static final void placeHazards() {
		triggerStartEffects();
		
		progress = 0;
		int pos = Level.cursor + 7;	// search starts a few tiles ahead
		int start = 0;
		boolean done = false;		
		int run = 0;	

		if (pos > Level.trackLength + Level.trackStart) {
			pos = Level.trackStart + (pos - (Level.trackLength + Level.trackStart));
		}

		while (!done) {
			if ((Level.cellTypes[pos] != -1) && (Level.cellTypes[pos] != 15) && (Level.cellTypes[pos] != 16) && (Level.cellTypes[pos] != 17) && (Level.cellTypes[pos] != 18) && (Level.cellTypes[pos] != 10) && (Level.cellTypes[pos] != 5)) {
				if (start == 0) {
					start = pos;
				}
				run++;
				pos++;
				if (pos > Level.trackLength + Level.trackStart) {
					pos = Level.trackStart + (pos - (Level.trackLength + Level.trackStart));
				}
				if (run == Level.noteLength) {
					done = true;
					pos -= Level.noteLength;
				}
			} else {
				start = 0;
				run = 0;
				pos++;
				if (pos > Level.trackLength + Level.trackStart) {
					pos = Level.trackStart + (pos - (Level.trackLength + Level.trackStart));
				}
			}
		}

		// Writes the run with the same wrap, so a run found across the end continues from
		// trackStart.
		int n = 0;
		while (n < Level.noteLength)
		{
			Level.cellTypes[start] = 10;
			start++;

			if (start > Level.trackLength + Level.trackStart) {
				start = Level.trackStart + (start - (Level.trackLength + Level.trackStart));
			}

			n++;
		}
	}

	/**
	 * Handles both a wrong or blocked key from handleKey and a cell passed unpressed in
	 * advanceStep. It marks the cell missed unless hidden, counts the miss in hitCount, shows the
	 * miss marker under the cell and breaks the combo, multiplier and hold run. Misses on 6-9
	 * cells cost a global life; all other misses only change poses through triggerRelease.
	 */
	private static void onMiss() {
		if (Level.cellStates[Level.cursor] != 3) {
			Level.cellStates[Level.cursor] = 2;
		}

		hitCount++;
		Level.markerKind = markerMiss;
		Level.markerX = Level.cellX[Level.cursor] - Level.scrollOffset;
		Level.markerY = Layout.statusY;

		Level.comboCount = 0;
		Level.multiplier = 1;
		Level.holdCount = 0;

		// Outside level 12, every stepsPerCheck misses lays a decoy run (with 4, at misses 4, 8,
		// 12 and so on); level 12 uses the combined count with progress instead.
		if (hitCount % Level.stepsPerCheck == 0 && GameProgress.currentLevel != 12
				|| (hitCount + Level.progress >= Level.stepsPerCheck + Level.goal) && GameProgress.currentLevel == 12) {
			placeDecoys();
		}
		
		if ((Level.cellTypes[Level.cursor] != 6) && (Level.cellTypes[Level.cursor] != 7) && (Level.cellTypes[Level.cursor] != 8) && (Level.cellTypes[Level.cursor] != 9)) {
			// In level 12 a missed 11-14 cell puts the player into phase 2, which the check below
			// then leaves in place.
			if (GameProgress.currentLevel == 12 && ((Level.cellTypes[Level.cursor] == 11)
					|| (Level.cellTypes[Level.cursor] == 12) || (Level.cellTypes[Level.cursor] == 13)
					|| (Level.cellTypes[Level.cursor] == 14))) {
				Level.phase = 2;

				PlayerControl.setAnimation(2);
				Actor.resetFrameForType(5, 110);
				Actor.resetFrameForType(5, 111);
				Actor.resetFrameForType(5, 112);
				Actor.resetFrameForType(5, 113);
				Actor.resetFrameForType(5, 114);
				Actor.resetFrameForType(5, 115);

				Level.animState = 6;
			}

			// Other misses show phase 19, unless already in a miss or walk-up phase or a level-14
			// slide.
			if (Level.phase != 2 && Level.phase != 27 && Level.phase != 28)
				if (Level.animState != 25 && Level.animState != 26) {
					Level.phase = 19;

					PlayerControl.setAnimation(5);
				}
			triggerRelease();
			return;
		}

		// Decoy miss: lose a global life, react per level and hold phase 2 until the next hit.
		GameProgress.addLives(-1);
		triggerPenalty();
		MathUtil.selectTrack();
		Level.hidePanel = true;
		Level.phase = 2;
		if (GameProgress.currentLevel == 12) {
			PlayerControl.setAnimation(2);
		} else {
			PlayerControl.setAnimation(2);
		}

		boolean decoySeen = false, hazardSeen = false;

		// Same hiding rule as onHit after a round: all cells within three screen widths, plus
		// already-seen decoy or hazard kinds out to six, with variants reverted across the track.
		for (int n = Level.trackStart; n <= Level.trackLength + Level.trackStart; ++n) {
			if (Level.cellX[n] <= GameScreen.screenWidth * 3 || Level.cellX[n] <= GameScreen.screenWidth * 6
					&& (decoySeen
							&& ((Level.cellTypes[n] == 6)
									|| (Level.cellTypes[n] == 7)
									|| (Level.cellTypes[n] == 8)
									|| (Level.cellTypes[n] == 9)
									|| (Level.cellTypes[n] == 5))
					|| hazardSeen
							&& ((Level.cellTypes[n] == 11)
									|| (Level.cellTypes[n] == 12)
									|| (Level.cellTypes[n] == 13)
									|| (Level.cellTypes[n] == 14)
									|| (Level.cellTypes[n] == 10)))) {
				if ((Level.cellTypes[n] == 6)
						|| (Level.cellTypes[n] == 7)
						|| (Level.cellTypes[n] == 8)
						|| (Level.cellTypes[n] == 9)
						|| (Level.cellTypes[n] == 5)) {
					decoySeen = true;
				}
				if ((Level.cellTypes[n] == 11)
						|| (Level.cellTypes[n] == 12)
						|| (Level.cellTypes[n] == 13)
						|| (Level.cellTypes[n] == 14)
						|| (Level.cellTypes[n] == 10)) {
					hazardSeen = true;
				}
				Level.cellStates[n] = 3;
			}
			if ((Level.cellTypes[n] == 6) || (Level.cellTypes[n] == 7) || (Level.cellTypes[n] == 8) 
					|| (Level.cellTypes[n] == 9)) {
				Level.cellTypes[n] -= 6;
			}
			if ((Level.cellTypes[n] == 11) || (Level.cellTypes[n] == 12) || (Level.cellTypes[n] == 13) 
					|| (Level.cellTypes[n] == 14)) {
				Level.cellTypes[n] -= 11;
			}
		}
	}

	/**
	 * Clears decoyHits and calls triggerBoost, then finds and fills a run of blockCount cells with
	 * decoy placeholders (5) using the same forward, wrapping search as placeHazards.
	 */
	public static final void placeDecoys() {
		Level.decoyHits = 0;
		triggerBoost();

		int pos = Level.cursor + 7;
		int start = 0;
		boolean done = false;
		int run = 0;

		if (pos > Level.trackLength + Level.trackStart) {
			pos = Level.trackStart
					+ (pos - (Level.trackLength + Level.trackStart));
		}

		while (!done) {
			if ((Level.cellTypes[pos] != -1)
					&& (Level.cellTypes[pos] != 15)
					&& (Level.cellTypes[pos] != 16)
					&& (Level.cellTypes[pos] != 17)
					&& (Level.cellTypes[pos] != 18)
					&& (Level.cellTypes[pos] != 10)
					&& (Level.cellTypes[pos] != 5)) {
				if (start == 0) {
					start = pos;
				}

				run++;
				pos++;

				if (pos > Level.trackLength + Level.trackStart) {
					pos = Level.trackStart
							+ (pos - (Level.trackLength + Level.trackStart));
				}

				if (run == Level.blockCount) {
					done = true;
					pos -= Level.blockCount;
				}
			} else {
				start = 0;
				pos++;
				run = 0;

				if (pos > Level.trackLength + Level.trackStart) {
					pos = Level.trackStart
							+ (pos - (Level.trackLength + Level.trackStart));
				}
			}
		}

		for (int n = 0; n < Level.blockCount; n++) {
			Level.cellTypes[start] = 5;
			start++;
			if (start > Level.trackLength + Level.trackStart) {
				start = Level.trackStart
						+ (start - (Level.trackLength + Level.trackStart));
			}

			// After the last write start points one past the run, so the cell right after the run
			// stays visible and the three after it are hidden.
			if (n == Level.blockCount - 1) {
				Level.cellStates[start + 1] = 3;
				Level.cellStates[start + 2] = 3;
				Level.cellStates[start + 3] = 3;
			}
		}
	}

	/**
	 * Per-frame update: effects and camera, actors, level-specific jitter, then either gameplay
	 * (keys, updateGameplay, advanceStep) or, while a message is open, a wait for the dismiss key;
	 * last, once play has stopped, the exit flow after 30 frames.
	 */
	public static final void tick() {
		EffectPool.update();

		if (Level.lives > 0) {
			// Screens shorter than 208 pixels snap the camera 25*256 below the anchor each frame,
			// while taller ones ease toward it; the camera stops following once lives is 0.
			if (GameScreen.screenHeight < 208) {
				Camera.snapTo(Level.originX, Level.baseY + 25 * 256);
			} else {
				Camera.setTarget(Level.originX, Level.baseY);
			}
		}

		TileMap.updateParallax();
		
		if (Level.lives > 0) {
			Camera.moveTowardTarget();
		}

		Actor.updateAll();

		if (GameProgress.currentLevel == 8) {
			// On the tick when transitionFrame is 20 in level 8, type-1 actors shake by 256
			// according to their timer's low bits, and those whose timer has run out switch to
			// state 6.
			if (Level.transitionFrame == 20) {
				for (int n = 0; n < Actor.pool.length; ++n) {
					if (Actor.pool[n].type == 1) {
						Actor.pool[n].x += (Actor.pool[n].timer & 1) == 0?(1 << 8):-(1 << 8);
						Actor.pool[n].y += (Actor.pool[n].timer % 4) == 0?-(1 << 8):(1 << 8);
						if (Actor.pool[n].timer <= 0) {
							Actor.pool[n].flags = 18;
							Actor.pool[n].state = 6;
							Actor.setAnimation(Actor.pool[n], 4);
						}
					}
				}
			}
		}

		// Level 1 lowers frameCountdown every frame with no floor; onHit sets it to 50 and paint's
		// banner test reads it.
		if (GameProgress.currentLevel == 1) {
			Level.frameCountdown--;
		}

		int key = GameScreen.pendingKey;
		if (!messagePending) {
			// Keys count unless the current cell is already marked missed, and only with the panel
			// fully in place.
			if (Level.active && (Level.cellStates[Level.cursor] == 0 || Level.cellStates[Level.cursor] != 2)) {
				if (Level.stopTimer > 0) {
					Level.stopTimer--;
				}

				if (Level.stopTimer == 0) {
					Level.stopTimer = -1;
					if (Level.phase == 4) {
						Level.phase = 1;
					}
				}

				if (Level.bounceOffset == 0) {
					Level.handleKey();
				}
			}

			updateGameplay();
			if (Level.progress < 0) {
				Level.progress = 1;
			}
			// advanceStep runs after updateGameplay, so this frame's actor moves see the cursor
			// before the step.
			if (Level.active) {
				Level.advanceStep();
			}
		} else {
			// While a popup is open the track is frozen; dismissing it calls resumeTiming so the
			// paused time is not made up by back-to-back steps.
			if (key == 53 || key == -1001) {
				messagePending = false;
				Level.resumeTiming();
			}
		}

		// Exit flow once play has stopped, except in level 1, where it waits for the tutorial to
		// finish or for the global lives to run out.
		if (!Level.active && (GameProgress.currentLevel == 1 && (Level.stage >= 5 || GameProgress.getLives() == 0)
				|| GameProgress.currentLevel != 1)) {
			Level.transitionFrame++;
			
			if (Level.transitionFrame > 30) {
				// After 30 frames, with global lives at 0, key -1002 restarts the level while 53
				// or -1001 reload the screen in place, shifting actors back in levels 1 and 12.
				if (key == 53
						|| key == -1001
						|| key == -1002) {
					if (GameProgress.getLives()==0) {
						if (GameScreen.pendingKey == -1002) {
							GameMenu.cursor = 0;
							GameProgress.restartLevel();
							MathUtil.requestState((byte) 5, true);
							GameMenu.pendingInit = false;
							MathUtil.paused = false;
						} else {
							MathUtil.delayFrames = 3;
	
							PlayerControl.setAnimation(0);
							
							TileMap.loadScreen(GameProgress.currentLevel+"");
	
							for (int n = 0; n < Actor.count; ++n) {
								if (GameProgress.currentLevel == 1) {
									Actor.pool[n].x -= 59 * 256;
								}
	
								if (GameProgress.currentLevel == 12) {
									Actor.pool[n].x -= 32768;
								}
							}
	
							if (GameProgress.currentLevel == 12) {
								Camera.camX -= 256 * 10;
								Camera.moveTowardTarget();
							}
						}
					}
					
					// A finished level (lives 0) moves on through state 4 unless the key was
					// -1002.
					if (Level.lives==0 && GameScreen.pendingKey != -1002) {
						MathUtil.requestState((byte) 4, true);
						GameProgress.dirty = true;
	
						if (GameScreen.screenHeight < 208) {
							Camera.snapTo(Level.originX, Level.baseY);
						}
					}
				}
			}
		}
	}

	/**
	 * Performs at most one step per call when its time has come, then recomputes scrollOffset and
	 * turns placeholders that are close enough into variants.
	 */
	private static void advanceStep() {
		long nextStepTime = Level.lastStepTime + Level.stepInterval;
		long now = System.currentTimeMillis();
		if (nextStepTime <= now) {
			updateStage();
			Level.lastStepTime = nextStepTime;
			// The cell two behind the cursor is moved trackLength cells to the right and reset, so
			// the track appears endless; below trackStart the index wraps to trackStart +
			// trackLength.
			int recycled = Level.cursor - 2;
			if (recycled < Level.trackStart) {
				recycled = Level.trackLength + Level.trackStart;
			}
			if (recycled >= Level.trackStart) {
				Level.cellX[recycled] += 34 * Level.trackLength;
			}
			Level.cellStates[recycled] = 0;
			
			if ((Level.cellTypes[recycled] == 6) || (Level.cellTypes[recycled] == 7) || (Level.cellTypes[recycled] == 8) || (Level.cellTypes[recycled] == 9)) {
				Level.cellTypes[recycled] -= 6;
			}
			if (Level.cellTypes[recycled] == 11 || Level.cellTypes[recycled] == 12 || Level.cellTypes[recycled] == 13 || Level.cellTypes[recycled] == 14) {
				Level.cellTypes[recycled] -= 11;
			}

			// A playable cell still unplayed when its step ends counts as a miss.
			if (Level.cellStates[Level.cursor] == 0 && Level.cellTypes[Level.cursor] != -2 && Level.cellTypes[Level.cursor] != 4) {
				onMiss();
			}

			// Two empty or lead-in cells in a row put the player in idle phase 20, unless a miss,
			// round-end, reaction or walk phase is showing.
			if ((Level.cellTypes[Level.cursor] == 4 || Level.cellTypes[Level.cursor] == -2) 
					&& (Level.phase != 20) && (Level.phase != 2) 
					&& (Level.phase != 3) && (Level.phase != 14) 
					&& (Level.phase != 18) && (Level.lastCellEmpty == true)
					&& (Level.phase != 27) && (Level.phase != 28) 
					&& (Level.phase != 29)) {
				Level.phase = 20;
				PlayerControl.setAnimation(6);
			}

			if (Level.cellTypes[Level.cursor] == 4 || Level.cellTypes[Level.cursor] == -2) {
				Level.lastCellEmpty = true;
			} else {
				Level.lastCellEmpty = false;
			}

			for (int n = 0; n <= Level.trackLength + Level.trackStart; ++n) {
				Level.cellX[n] -= 34;
			}

			// The cursor wraps to trackStart at the end marker.
			Level.cursor++;
			if (Level.cellTypes[Level.cursor] == -1) {
				Level.cursor = Level.trackStart;
			}
			
			// Landing on a 6-9 cell stops the player unless already in the miss pose, and always
			// triggers the level's slow reaction.
			if (Level.cellTypes[Level.cursor] == 6 || Level.cellTypes[Level.cursor] == 7 || Level.cellTypes[Level.cursor] == 8 || Level.cellTypes[Level.cursor] == 9) {
				if (Level.phase != 2) {
					triggerStop();
				}

				triggerSlow();
			}
			Level.pulseFrames = 0;
		}
		
		// Pixels moved since the last step: before the next step it is 34 minus remaining time
		// over tickDuration, so 220 ms left at 14 ms per pixel gives 34 - 15 = 19; just after a
		// step that fired 28 ms late it gives 2.
		if (nextStepTime > now) {
			Level.scrollOffset = (int) (34L - ((nextStepTime - now) / Level.tickDuration));
		} else {
			Level.scrollOffset = (int) (0L - ((nextStepTime - now) / Level.tickDuration));
		}
		
		// Same placeholder conversion as onHit, applied once a cell is within three quarters of
		// the screen width.
		for (int n = 0; n <= Level.trackLength + Level.trackStart; n++) {
			if (Level.cellX[n] <= GameScreen.screenWidth/4*3 && Level.cellStates[n] == 0 && (Level.cellTypes[n] == 5 || Level.cellTypes[n] == 10)) {
				Level.cellTypes[n] += 1 + Math.abs(MathUtil.random.nextInt() % 4);
			}
		}
	}

	/**
	 * Maps the MIDP key codes 52, 50, 54 and 56 (number keys 4, 2, 6 and 8) to the cell groups
	 * 0/6/11/15, 1/7/12/16, 2/8/13/17 and 3/9/14/18. The right key on a non-hidden cell is a hit;
	 * a wrong key, a hidden cell or a key on an empty cell is a miss.
	 */
	public static final void handleKey() {
		int key;

		if ((key = GameScreen.pendingKey) == 52)
		{
			if (!((Level.cellTypes[Level.cursor] == 0) || (Level.cellTypes[Level.cursor] == 6) || (Level.cellTypes[Level.cursor] == 11) || (Level.cellTypes[Level.cursor] == 15)) || (Level.cellStates[Level.cursor] == 3)) {
				onMiss();
			} else {
				onHit();
			}
		}

		if (key == 50)
		{
			if (!((Level.cellTypes[Level.cursor] == 1) || (Level.cellTypes[Level.cursor] == 7) || (Level.cellTypes[Level.cursor] == 12) || (Level.cellTypes[Level.cursor] == 16)) || (Level.cellStates[Level.cursor] == 3)) {
				onMiss();
			} else {
				onHit();
			}
		}

		if (key == 54)
		{
			if (!((Level.cellTypes[Level.cursor] == 2) || (Level.cellTypes[Level.cursor] == 8) || (Level.cellTypes[Level.cursor] == 13) || (Level.cellTypes[Level.cursor] == 17)) || (Level.cellStates[Level.cursor] == 3)) {
				onMiss();
			} else {
				onHit();
			}
		}

		if (key == 56)
		{
			if (!((Level.cellTypes[Level.cursor] == 3) || (Level.cellTypes[Level.cursor] == 9) || (Level.cellTypes[Level.cursor] == 14) || (Level.cellTypes[Level.cursor] == 18)) || (Level.cellStates[Level.cursor] == 3)) {
				onMiss();
			} else {
				onHit();
			}
		}

		if (key == 50 || key == 52 || key == 54 || key == 56) {
			GameScreen.triggerNullKey();
		}
	}
	

	/**
	 * Reads /danceba<level>.txt: a header of seven numbers separated by spaces or line breaks,
	 * then one code character per cell, each followed by one ignored character. The header
	 * supplies tempo, lives, goal, noteLength, stepsPerCheck and blockCount; the seventh field is
	 * read and discarded.
	 */
	public static final void loadTrack(int level) {
		try {
			InputStream stream = HappyFeet.instance.getClass().getResourceAsStream("/danceba" + Integer.toString(level) + ".txt");
			InputStreamReader reader = new InputStreamReader(stream);
		
			boolean abort = false;
			boolean headerRead = false;
			int index = -1;
		
			int ch;
		
			// The character read here is the code of each pair; on the first pass it is not part
			// of the header, since field 0 starts with the next character.
			while ((ch = reader.read()) != -1 && abort == false) {
				if (headerRead == false) {
					for (int fieldIndex = 0; fieldIndex < 7; fieldIndex++) {
						StringBuffer field = new StringBuffer();
				
						while (((ch = reader.read()) != -1) && ((ch != '\n') && (ch != '\r') && (ch != ' '))) {
							field.append((char) ch);
						}
				
						if (fieldIndex == 0) {
							Level.tempo = Long.parseLong(field.toString());
							// Steps are tempo / 60 / 4, so 120000 gives 500 ms.
							Level.stepInterval = Level.tempo / 60L / 4L;
						} else if (fieldIndex == 1) {
							Level.lives = (int) Long.parseLong(field.toString());
							Level.maxLives = Level.lives;
						} else if (fieldIndex == 2) {
							Level.goal = (int) Long.parseLong(field.toString());
						} else if (fieldIndex == 3) {
							Level.noteLength = (int) Long.parseLong(field.toString());
						} else if (fieldIndex == 4) {
							Level.stepsPerCheck = (int) Long.parseLong(field.toString());
						} else if (fieldIndex == 5) {
							Level.blockCount = (int) Long.parseLong(field.toString());
						}
					}
					
					headerRead = true;
				}
					
				StringBuffer cell = new StringBuffer();
				
				// Consumes the separator after the cell code; the code itself is ch from the loop
				// condition.
				if ((reader.read() != -1) && abort == false) {
					cell.append((char) ch);
				}
				
				// The first pass after the header carries the header's terminator, so index starts
				// at -1 and only later pairs become cells.
				if (index >= 0) {
					switch (cell.charAt(0)) {
					case 'a':
						Level.cellTypes[index] = -2;
						break;
					case 'd':
						Level.cellTypes[index] = 3;
						break;
					case 'f':
						Level.cellTypes[index] = 15;
						break;
					case 'g':
						Level.cellTypes[index] = 16;
						break;
					case 'h':
						Level.cellTypes[index] = 17;
						break;
					case 'i':
						Level.cellTypes[index] = 18;
						break;
					case 'l':
						Level.cellTypes[index] = 0;
						break;
					case 'r':
						Level.cellTypes[index] = 2;
						break;
					case 'u':
						Level.cellTypes[index] = 1;
						break;
					case 'w':
						Level.cellTypes[index] = 4;
						break;
					// 'z' writes the end marker and stops reading.
					case 'z':
						Level.cellTypes[index] = -1;
						abort = true;
						break;
					// Unknown codes become empty cells.
					default:
						Level.cellTypes[index] = 4;
						break;
					}
				}
				
				index++;
			}
			reader.close();
		} catch (Exception ex) {
			// Any exception, such as a malformed header number, ends loading silently and keeps
			// whatever cells were already written.
			return;
		}
	}
	
	/**
	 * Reactivates the track after a pause. If a step is overdue, lastStepTime is moved so exactly
	 * one step is due now; after a 3000 ms pause at 500 ms per step this avoids six catch-up steps
	 * on consecutive frames.
	 */
	public static final void resumeTiming() {
		long nextStepTime = Level.lastStepTime + Level.stepInterval;
		long currentTime = System.currentTimeMillis();
		
		if (nextStepTime <= currentTime) {
			Level.lastStepTime = currentTime - Level.stepInterval;
		}

		Level.active = true;
	}
	
	/**
	 * Puts the player back into idle phase 20 with animation 6, the same pose initLevel ends with.
	 */
	public static final void resetState() {
		Level.phase = 20;
		PlayerControl.setAnimation(6);
	}
}
