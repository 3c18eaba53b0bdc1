/*
 * Runs the game's main loop on its own thread and moves a byte-coded state machine through
 * loading, title, gameplay, bonus, cutscene, popup and result screens. Callers ask for a state
 * with requestState; the loop applies it through advanceState only when a transition is not in
 * phase 1, then calls update for that state's logic and render for its drawing. advanceState also
 * frees and reloads images and arms a two-frame timer, after which selectTrack picks the music.
 * The class also holds 8.8 fixed-point math helpers, a sine table, bitmap-font text drawing with
 * word wrap and paging, a tiled dialog frame, and the player's key handling.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Every member except run is static, so all callers share one copy of this state. The only
 * instance created is the Runnable that startGame hands to the loop thread.
 */
public final class MathUtil implements Runnable
{
	// ---- State Machine ----
	static final byte INVALID_STATE = 127;
	
	// Previous state
	public static byte previousState = INVALID_STATE;
	// Pending state requested (127 means none)
	public static byte pendingState = INVALID_STATE;
	// Current active state
	public static byte currentState = 0;
	
	/**
	 * When true, run skips both advanceState and update but still repaints. Pending state requests
	 * therefore wait until the pause ends.
	 */
	public static boolean paused = false;
	/**
	 * Music volume step. playTrack multiplies it by 25, so steps 0 to 4 cover VolumeControl's 0 to
	 * 100 range. Zero stops all playback.
	 */
	public static int volume = 0;
	/**
	 * Frame counter used to time the blinking board label and the result label in states 1 and 2.
	 * advanceState keeps its value when either side of a transition is state 3, 6 or 8.
	 */
	public static int stateFrame = 0;
	
	// Game main loop thread
	public static MathUtil instance = null;

	/**
	 * Shared generator for randomInt.
	 */
	public static final Random random = new Random();
	
	/**
	 * Runs on the caller's thread and blocks until loading and the splash delay are finished. It
	 * starts the loop thread only at the end, so nothing in update or render runs until then.
	 */
	public static final void startGame()
	{
		// Show loading screen
		GameScreen.instance.repaint();
		
		// Check if English locale is supported by checking manifest attribute
		HappyFeet.englishLocale = HappyFeet.instance.getAppProperty("Locale-English") != null;
		
		// Initialize level configuration data
		ResourceLoader.loadLevelData();
		// Each repaint between loading steps lets the loading screen move forward. The steps here
		// add 25 to loadCounter, and render treats 74 as 100%.
		ResourceLoader.loadCounter += 10;
		GameScreen.instance.repaint();
		
		// Loads the menu labels for language 0, and this must happen before the player actor is spawned below.
		GameMenu.loadDefaultLabels();
		ResourceLoader.loadCounter += 10;
		GameScreen.instance.repaint();
		
		// Create the player actor
		PlayerControl.player = Actor.spawn((byte) 100, 0, 0, 0, 0, 0, 0);
		
		// Force garbage collection to maximize available heap
		System.gc();
		// The player actor must exist before loadProgress and before the loop starts, because
		// requestState, update and handleKey read PlayerControl.player without checking it.
		GameScreen.instance.repaint();
		
		// Load saved game progress
		GameProgress.loadProgress();
		// Progress is loaded after the player exists and before the first state request.
		ResourceLoader.loadCounter += 5;
		GameScreen.instance.repaint();
		
		// Show splash screen for a minimum duration
		while (System.currentTimeMillis() - startTime < SPLASH_MIN_MS) 
		{ 
			// Setting the counter to 74 pins the bar at 100% (100*74/74) while the remaining
			// splash time runs out.
			ResourceLoader.loadCounter = 74;
			GameScreen.instance.repaint();
			GameScreen.instance.serviceRepaints();
		}
		
		// Initialize menu labels for English locale
		if(HappyFeet.englishLocale)
		{
			// On an English build the menu starts in mode 1 with level 0, and labels and strings
			// are loaded before the title appears.
			GameMenu.menuState = 1;
			GameMenu.level = 0;
			GameMenu.loadLabels(0);
			ResourceLoader.loadLocaleStrings(0);
		}
		
		// Transition to the title screen state
		requestState((byte) 7, false);
		// Start the main game loop on a new thread
		instance = new MathUtil();
		// The request made above stays pending until the first iteration of run applies it through
		// advanceState.
		new Thread(instance).start();
	}
	
	// ---- Loading and Splash Screen ----
	private static final int SPLASH_MIN_MS = 5000;
	/**
	 * Set when the class is initialized. Both the splash wait in startGame and the phases of state
	 * 0 in render measure from this moment.
	 */
	public static long startTime = System.currentTimeMillis();
	
	// Frames to skip before rendering again
	public static int delayFrames = -1;
	// Frames until the music for the current state is selected
	public static int stateTimer = -1;

	/**
	 * Quarter-wave table with 91 entries for degrees 0 to 90, running from 0 to 256. With 256 as
	 * 1.0 in 8.8 fixed point, sinFixed mirrors it to cover a full turn.
	 */
	public static short sinTable[] = {
		  0,   4,   8,   13,  17,  22,  26,  31,  35,  40, 
		 44,  48,  53,  57,  61,  66,  70,  74,  79,  83, 
		 87,  91,  95,  100, 104, 108, 112, 116, 120, 124, 
		127, 131, 135, 139, 143, 146, 150, 154, 157, 161,
		164, 167, 171, 174, 177, 181, 184, 187, 190, 193,
		196, 198, 201, 204, 207, 209, 212, 214, 217, 219,
		221, 223, 226, 228, 230, 232, 233, 235, 237, 238,
		240, 242, 243, 244, 246, 247, 248, 249, 250, 251,
		252, 252, 253, 254, 254, 255, 255, 255, 255, 255,
		256
	};
	
	/**
	 * Each iteration handles pending menu setup, then state changes and logic unless paused, then
	 * a synchronous repaint. It then pads the frame to at least MIN_FRAME_MS. The loop ends only
	 * when GameMenu.menuState becomes -1.
	 */
	public final void run()
	{
		// Main game loop: continuously update and render until exit is requested
		while (GameMenu.menuState != -1)
		{
			// Process any pending menu initialization
			if (GameMenu.pendingInit)
			{
				// Menu setup runs even while paused, and that is how the pause menu opened in
				// update gets built.
				GameMenu.update();
			}
			long frameStart = System.currentTimeMillis();
			try
			{
				// Skip game logic while paused
				if (!paused)
				{
					// Apply a pending state transition if one was requested
					if (pendingState != INVALID_STATE)
					{
						// The state change comes before update, so the new state's logic runs in
						// the same frame it becomes active.
						advanceState();
					}
					update();
				}
				// Render the current frame
				GameScreen.instance.repaint();
				// serviceRepaints blocks until render has finished. Drawing therefore never
				// overlaps the next update on this thread.
				GameScreen.instance.serviceRepaints();
				// Counts frames for GameScreen key handling. Opening the pause menu in update
				// requires this count to be exactly 1.
				GameScreen.keyHoldCount++;
			} catch (Exception ex)
			{
				// An exception from one frame is printed and the loop keeps going. Any state
				// changed before the throw stays as it is.
				ex.printStackTrace();
			}
			long frameNow = System.currentTimeMillis();
			// Counts busy-wait spins so the thread yields every 16 spins instead of on each one.
			int spins = 0;
			// Busy-wait until the minimum frame time has elapsed
			while (frameNow - frameStart < MIN_FRAME_MS)
			{
				// wrapPow2(spins, 16) is spins & 15, which is zero at spins 0, 16, 32 and so on.
				if (wrapPow2(spins, 16) == 0)
				{
					// Periodically yield to other threads
					Thread.yield();
				}
				frameNow = System.currentTimeMillis();
				spins++;
			}
		}
		// Mute all audio and notify the application manager to exit
		setVolume(0);
		// Music is stopped through setVolume before the MIDlet reports itself destroyed.
		HappyFeet.instance.notifyDestroyed();
	}

	/**
	 * Minimum frame length in milliseconds, about 16 frames per second. A frame that takes 20 ms
	 * busy-waits another 42.
	 */
	private static final int MIN_FRAME_MS = 62;
	
	/**
	 * Requests a transition to a new game state.
	 * The actual state change is deferred to the next main loop iteration.
	 *
	 * @param sid  the target state identifier
	 * @param useFade  if true, a transition is started
	 */
	public static final void requestState(byte sid, boolean useFade)
	{
		// Requesting state 5 clears the hit flag and marks the player's type
		if (sid == 5)
		{
			// These side effects happen on every request for state 5, even one that the guards
			// below then ignore.
			PlayerControl.hitFlag = false;
			ResourceLoader.entityVisible[PlayerControl.player.type] = 1;
		}
		// Ignore if already pending the same state
		if (sid == pendingState)
		{
			// A duplicate request returns before starting a second fade.
			return;
		}
		// Ignore if requesting the current state
		if (sid == currentState)
		{
			return;
		}
		// Ignore state 6 while state 5 is pending
		if (sid == 6 && pendingState == 5)
		{
			return;
		}
		// Reset the popup and the player when going from state 8 to state 5
		if (currentState == 8 && sid == 5)
		{
			Popup.state = 0;
			PlayerControl.player.type = 100;
			PlayerControl.player.spriteId = 0;
			PlayerControl.player.frame = ResourceLoader.animFrames[ResourceLoader.entityAnimStart[PlayerControl.player.type] + 0];
			PlayerControl.player.frameTimer = ResourceLoader.frameDuration[PlayerControl.player.frame];
		}
		// Start transition if requested
		if (useFade)
		{
			// The fade starts only for a request that passed every guard. A later accepted request
			// overwrites pendingState, so the last one wins.
			Transition.start((byte)1, (byte)1, (byte)1, (byte)0);
		}
		// Store the new pending state for deferred application
		pendingState = sid;
	}
	

	// ---- Per-State Rendering ----
	public static final void render(Graphics g)
	{
		// Skip rendering while frames are being delayed
		if (delayFrames >= 0)
		{
			// A delay of 2 skips three frames (2 to 1, 1 to 0, 0 to -1), and drawing resumes when
			// the counter reaches -1. The overlays at the end of this method are skipped as well.
			delayFrames--;
			return;
		}
		// Each case draws that state's scene. Cases that return skip the shared overlays after the
		// switch. Cases that break fall through to the transition, popup, menu and hint overlays.
		switch (currentState)
		{
		case 0:
			// Skip while the screen is still starting
			if (GameScreen.isStarting)
			{
				return;
			}
			// Calculate loading progress as a percentage
			int loadProgress = clampInt((100 * ResourceLoader.loadCounter) / 74, 0, 100);
			// loadProgress maps loadCounter onto 0 to 100, with 74 as full. For example, 37 gives
			// 3700/74 = 50%.
			g.setColor(0x00FFFFFF);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// After minimum splash duration, show the loading progress bar
			if (System.currentTimeMillis() - startTime > SPLASH_MIN_MS)
			{
				g.setColor(0x00FFA154);
				// The three bars are drawn offset by -1, +1 and 0 in different colors, giving an
				// edged bar. At 50% each bar is 132*50/100 = 66 px wide.
				g.fillRect(Layout.dialogLeftX - 1, Layout.lowerPanelY - 1, 132 * loadProgress / 100, 8);
				g.setColor(0x009F2100);
				g.fillRect(Layout.dialogLeftX + 1, Layout.lowerPanelY + 1, 132 * loadProgress / 100, 8);
				g.setColor(0x00DF6114);
				g.fillRect(Layout.dialogLeftX, Layout.lowerPanelY, 132 * loadProgress / 100, 8);
				// Draw image 34 clipped to its panel
				g.setClip(Layout.panelLeftX, Layout.upperPanelY, 130, 81);
				g.drawImage(ResourceLoader.images[34], Layout.panelLeftX, Layout.upperPanelY, 0);
				return;
			}
			// Before SPLASH_MIN_MS has passed, the screen shows the first splash image for half
			// that time and the title image after it.
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// During the first half of the splash, draw the first splash image
			if (System.currentTimeMillis() - startTime < SPLASH_MIN_MS / 2)
			{
				g.drawImage(ResourceLoader.images[2], Layout.menuLeftX, Layout.menuTopY, 0);
				return;
			}
			// Then draw the title image
			if (System.currentTimeMillis() - startTime < SPLASH_MIN_MS || loadProgress <= 100)
			{
				g.drawImage(ResourceLoader.images[1], Layout.titleLeftX, Layout.titleTopY, 0);
			}
			return;
		// Gameplay. The map and actors are drawn only while TileMap.mapLoaded is true, and the HUD
		// only once the first transition slot is past 16.
		case 1:
			if (TileMap.mapLoaded)
			{
				TileMap.render(g);
				Actor.render(g);
			}
			// Draw HUD only after transition progress passes 16
			if (Transition.progress[0] > 16)
			{
				GameProgress.paintHud(g);
			}
			EffectPool.draw(g);
			// Blink the board label for the first 30 frames
			if (stateFrame < 30)
			{
				// For the first 30 frames the board label is drawn on three frames out of four
				// (stateFrame % 4 != 0), which makes it blink.
				if (stateFrame % 4 != 0)
				{
					GameProgress.paintBoardLabel(g);
				}
				stateFrame++;
				break;
			}
			// Frames 30 through 53 show the result label, 24 frames in all. After that stateFrame
			// stops increasing and neither label is drawn.
			if (stateFrame < 30+24)
			{
				// Record the start time on the first frame of the result label
				if (stateFrame == 30)
				{
					// The level timer restarts at the moment the result label first appears, not
					// when the state is entered.
					GameProgress.startTime = System.currentTimeMillis();
				}
				GameProgress.paintResultLabel(g);
				stateFrame++;
				break;
			}
			break;
		// Same label timing as state 1, drawn over the bonus level scene.
		case 2:
			Level.paint(g);
			// Blink the board label for the first 30 frames
			if (stateFrame < 30)
			{
				if (stateFrame % 4 != 0)
				{
					GameProgress.paintBoardLabel(g);
				}
				stateFrame++;
				break;
			}
			if (stateFrame < 30+24)
			{
				// Record the start time on the first frame of the result label
				if (stateFrame == 30)
				{
					GameProgress.startTime = System.currentTimeMillis();
				}
				GameProgress.paintResultLabel(g);
				stateFrame++;
				break;
			}
			break;
		case 3:
			StepBoard.paintBoard(g);
			break;
		case 4:
			ScriptRunner.render(g);
			GameMenu.drawLeftButton(g);
			break;
		case 5:
			LevelController.render(g);
			break;
		case 6:
			// Dark background
			g.setColor(0, 0, 0);
			// Clipping is reset to the full screen before the black fill, because earlier draws
			// may have left a smaller clip.
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			Actor.render(g);
			EffectPool.draw(g);
			GameProgress.paintMenuPanel(g);
			break;
		case 7:
			if (!TileMap.mapLoaded)
			{
				return;
			}
			TileMap.render(g);
			Actor.render(g);
			EffectPool.draw(g);
			// Lazy-load image 34 if not yet in memory
			if (ResourceLoader.images[34] == null)
			{
				ResourceLoader.loadImage(34);
			}
			g.setClip(Layout.panelLeftX, Layout.upperPanelY, 130, 81);
			g.drawImage(ResourceLoader.images[34], Layout.panelLeftX, Layout.upperPanelY, 0);
			break;
		case 8:
			// Nothing is drawn while the transition is in phase 1. This matches update, which does
			// no work for state 8 in that phase.
			if (Transition.phase == 1)
			{
				break;
			}
			// Draw only while the popup is in state 0 or 3
			if (Popup.state != 3 && Popup.state != 0)
			{
				break;
			}
			// The map, HUD and actors stay visible behind the popup only while Popup.state is 0 or
			// 3.
			TileMap.render(g);
			GameProgress.paintHud(g);
			Actor.render(g);
			EffectPool.draw(g);
			break;
		case 9:
			// Pure black background
			g.setColor(0, 0, 0);
			g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
			// Draw the stage name in white text
			g.setColor(255, 255, 255);
			// Stage-name screen. The text is centered by summing the default font's character
			// widths, then moving left by half that total from the screen center.
			String text = ResourceLoader.localeStrings[17] + " " + GameProgress.currentLevel;
			int textWidth = 0;
			int textLen = text.length();
			for (int i = 0; i < textLen; i++)
			{
				textWidth += font.charWidth(text.charAt(i));
			}
			// An anchor of 0 means TOP|LEFT in MIDP drawString, so 40 is the top of the text.
			g.drawString(text, GameScreen.halfScreenWidth - (textWidth >> 1), 40, 0X00000000);
			// OK button hint
			String oktx = "- OK/5 -";
			textWidth = 0;
			textLen = oktx.length();
			for (int i = 0; i < textLen; i++)
			{
				textWidth += font.charWidth(oktx.charAt(i));
			}
			g.drawString(oktx, GameScreen.halfScreenWidth - (textWidth >> 1), 60, 0X00000000);
			GameMenu.drawLeftButton(g);
			break;
		case 10:
			// Draw the result screen for levels up to 25
			if (GameProgress.currentLevel <= 25)
			{
				GameProgress.paintResultScreen(g);
			}
			// Once ready, draw image 23 in the bottom-right corner
			if (GameProgress.ready)
			{
				// A 19x19 clip in the bottom-right corner shows the part of image 23 that starts
				// 102 px in from its left edge.
				g.setClip(GameScreen.screenWidth - 19 - 1, GameScreen.screenHeight - 19 - 1, 19, 19);
				g.drawImage(ResourceLoader.images[23], GameScreen.screenWidth - 19 - 1 - 102, GameScreen.screenHeight - 19 - 1 - 0, 0);
				break;
			}
			// The left button is drawn only while the result has not been confirmed.
			GameMenu.drawLeftButton(g);
			break;
		}
		// In state 7 the menu is drawn beneath the transition and popup
		if (currentState == 7)
		{
			// In the title state the menu is drawn under the transition and popup. In every other
			// state it is drawn on top of them.
			GameMenu.render(g);
		}
		// Draw the transition overlay if active
		Transition.paint(g);
		// Draw popup overlay
		Popup.render(g);
		if (currentState != 7)
		{
			GameMenu.render(g);
		}
		// Draw level hint overlay
		if (GameProgress.hintShown)
		{
			GameProgress.paintLevelLabel(g);
			GameMenu.drawLeftButton(g);
		}
	}

	// ---- Per-Frame Logic Update ----
	public static final void update()
	{
		// Key 0 forces garbage collection
		if(GameScreen.pendingKey == 48)
		{
			// Key code 48 is Canvas.KEY_NUM0.
			System.gc();
		}
		// Count down the music selection timer
		if (stateTimer >= 0)
		{
			stateTimer--;
		}
		// advanceState sets the timer to 2. The timer goes 2 to 1, then 1 to 0 on the second
		// update, when the track is selected. On the next update it drops to -1, so this branch
		// fires only once per state change.
		if (stateTimer == 0)
		{
			selectTrack();
		}
		// Open the pause menu via the soft key when conditions are correct
		if (GameScreen.pendingKey == -1002 && Transition.progress[0] > 16 &&
				GameScreen.keyHoldCount == 1 && !paused && !GameMenu.pendingInit &&
				currentState != 4 && currentState != 6 && currentState != 10 &&
				(currentState != 2 || currentState == 2 && GameProgress.getLives() > 0) &&
				(Popup.state == 0 || previousState == 7))
		{
			// The pause soft key only counts on the frame when keyHoldCount is 1, after the first
			// transition slot is past 16, and outside states 4, 6 and 10. In state 2 it also needs
			// lives left. In state 8 it moves the popup to state 3 instead of pausing.
			if (currentState != 8)
			{
				// Open the pause menu and freeze game logic
				GameScreen.triggerNullKey();
				// Menu mode 5 with pendingInit set makes run build the pause menu on the next
				// iteration. paused stops update until the menu clears it.
				GameMenu.menuState = 5;
				GameMenu.pendingInit = true;
				paused = true;
				GameProgress.pauseTimer();
				if (currentState == 3)
				{
					StepBoard.pauseTimer();
				}
				Level.active = false;
				// Stop music during pause
				stopTrack();
			}
			else
			{
				// Inside the popup state the soft key only changes the popup.
				Popup.state = 3;
			}
		}
		// Dispatch to per-state update logic
		switch (currentState)
		{
		case 1:
			// Gameplay logic is frozen while the transition is in phase 1.
			if (Transition.phase != 1)
			{
				// Accept movement input unless the player is in state 19
				if (PlayerControl.state != 19)
				{
					handleKey(GameScreen.pendingKey);
				}
				// Input comes before the actor update, so the acceleration set by handleKey
				// applies in the same frame.
				Actor.updateAll();
				GameProgress.updateSlide();
				EffectPool.update();
				// Positions are 8.8 fixed point (256 = 1 px). The camera aims 16 px right of the
				// player plus 32 px in the facing direction: 48 px ahead when facing right, 16 px
				// behind when facing left.
				Camera.setTarget(PlayerControl.player.x + 4096 + (8192 * PlayerControl.player.direction), PlayerControl.player.y);
				// Parallax is updated before the camera moves and collisions are checked, so the
				// background uses the new target.
				TileMap.updateParallax();
				Camera.moveTowardTarget();
				PlayerControl.checkCollisions();
			}
			break;
		case 2:
			Level.tick();
			GameProgress.updateSlide();
			break;
		case 3:
			if (Transition.phase != 1)
			{
				StepBoard.update();
				GameProgress.updateSlide();
			}
			break;
		case 4:
			ScriptRunner.update();
			ScriptRunner.onConfirm();
			break;
		case 5:
			LevelController.refresh();
			break;
		case 6:
			// Update all actors
			Actor.updateAll();
			GameProgress.updateSlide();
			EffectPool.update();
			// Codes 53 (Canvas.KEY_NUM5) and -1001 return to the state before state 6 with a fade.
			// The soft key -1002 restarts the level and asks for state 5.
			if (GameScreen.pendingKey == -1001 || GameScreen.pendingKey == 53)
			{
				// Both branches can fire in one frame only if pendingKey matches both, which
				// cannot happen because the codes differ.
				requestState(previousState, true);
			}
			if (GameScreen.pendingKey == -1002)
			{
				GameProgress.restartLevel();
				PlayerControl.setState(0);
				requestState((byte) 5, true);
			}
			break;
		case 7:
			// Randomly spawn a scatter effect behind the title
			if (randomInt(100) < 2)
			{
				EffectPool.spawnFlock();
			}
			EffectPool.update();
			// Auto-scroll the title screen camera
			Camera.setTarget(Camera.camX + 8 * 64, Camera.camY);
			TileMap.updateParallax();
			Camera.snapTo(0, 0);
			break;
		case 8:
			// The popup closes back to the state that opened it. If that was state 7, requestState
			// ignores a request for the state already current only when they are equal, so the
			// return works.
			if (Transition.phase == 1)
			{
				break;
			}
			// Return to the previous state once the popup is closed
			if (Popup.state != 0)
			{
				break;
			}
			requestState(previousState, false);
			break;
		case 9:
			// Wait for player input to advance past the stage name
			if (GameScreen.pendingKey != 53 && GameScreen.pendingKey != -1001)
			{
				break;
			}
			// The key is consumed before the request so the next state does not see the same
			// press.
			GameScreen.triggerNullKey();
			requestState((byte) 1, true);
			break;
		case 10:
			// Leave the result screen once confirmed
			if (GameProgress.ready)
			{
				// ready was set by a confirm key on an earlier frame, because this check runs
				// before the key check below. That gives a one-frame gap between confirming and
				// leaving.
				GameScreen.triggerNullKey();
				// Resets the first transition slot, so another confirm is refused until the slot
				// climbs back to 16.
				Transition.progress[0] = 0;
				// Commit the run if it changed
				if (GameProgress.dirty)
				{
					// The run is committed only when GameProgress marked it dirty, so a level with
					// no change saves nothing.
					GameProgress.commitRun();
				}
				// Bonus levels and levels 13 and 16 go to the cutscene state
				if (GameProgress.isBonusLevel(GameProgress.currentLevel))
				{
					PlayerControl.setAnimation(0);
					requestState((byte) 4, false);
				}
				else if (GameProgress.currentLevel == 13)
				{
					PlayerControl.setAnimation(0);
					TileMap.loadScreen("65");
					requestState((byte) 4, false);
				}
				else if (GameProgress.currentLevel == 16)
				{
					PlayerControl.setAnimation(0);
					TileMap.loadScreen("69");
					requestState((byte) 4, false);
				}
				else
				{
					requestState((byte) 5, false);
				}
				// Phase 3 is set after the request so it replaces whatever phase requestState
				// left.
				Transition.phase = 3;
				GameProgress.ready = false;
			}
			// Confirm on key 5 or the soft key once the transition is done
			if (GameScreen.pendingKey == 53 || GameScreen.pendingKey == -1001)
			{
				if (Transition.progress[0] >= 16)
				{
					GameProgress.ready = true;
				}
			}
			break;
		case 12:
			// On confirm, advance to the next level or to state 11
			if (GameScreen.pendingKey == 53 || GameScreen.pendingKey == -1001)
			{
				GameProgress.commitRun();
				// For levels 1 to 8, confirming frees every image, loads the map named after the
				// next level number (level 3 loads "4") and moves the records forward. Level 9 and
				// above go to state 11 instead.
				if (GameProgress.currentLevel < 9)
				{
					// Release all images from the previous level
					ResourceLoader.releaseAllImages();
					// Load the next level map
					TileMap.loadScreen((GameProgress.currentLevel + 1) + "");
					GameProgress.currentLevel++;
					GameProgress.transferRecords(true);
					GameProgress.dirty = false;
				}
				else
				{
					requestState((byte) 11, true);
				}
			}
			break;
		}
		// Advance the active transition each frame
		Transition.update();
		// Advance the popup animation
		Popup.update();
	}

	// ---- Deferred State Transition ----
	public static final void advanceState()
	{
		// Wait while the transition is in phase 1
		if (Transition.phase == 1)
		{
			// pendingState is kept, so the loop tries again each frame until the transition leaves
			// phase 1.
			return;
		}
		// Reset stateFrame counter unless moving to/from states 3, 8 or 6
		if (pendingState != 3 && currentState != 3 &&
				pendingState != 8 && currentState != 8 && 
				pendingState != 6 &&
				currentState != 6)
		{
			// stateFrame is kept across states 3, 6 and 8 so that returning from a pause or popup
			// does not replay the labels.
			stateFrame = 0;
		}
		// Shift the state history and apply the pending state
		previousState = currentState;
		currentState = pendingState;
		// Clearing the pending value lets requestState accept new requests from this point.
		pendingState = INVALID_STATE;
		// Reset the text overflow flag
		overflowFlag = 0;
		// Reset the player's type and animation when leaving states 2, 4 or 10
		if ((previousState == 2 && currentState != 8) || previousState == 4 || previousState == 10)
		{
			// Leaving state 2 for anything but the popup, or leaving state 4 or 10, puts the
			// player back to type 100 with sprite 0 and animation 0.
			PlayerControl.player.type = 100;
			PlayerControl.player.spriteId = 0;
			PlayerControl.setAnimation(0);
		}
		// Release images 34 and 4 when leaving state 7
		if (previousState == 7 && currentState != 8)
		{
			// A refcount of zero marks an image for releaseUnusedImages. Leaving the title for the
			// popup keeps the title images loaded.
			ResourceLoader.imageRefCounts[34] = 0;
			ResourceLoader.imageRefCounts[4] = 0;
			ResourceLoader.releaseUnusedImages();
		}
		// Release images 34 and 4 when leaving state 4
		if (previousState == 4)
		{
			ResourceLoader.imageRefCounts[34] = 0;
			ResourceLoader.imageRefCounts[4] = 0;
			ResourceLoader.releaseUnusedImages();
		}
		// Always release image 4
		ResourceLoader.imageRefCounts[4] = 0;
		// Image 4 is always freed before the per-state loads below. States 3 and 7 load it again,
		// so the release has to come first.
		ResourceLoader.releaseUnusedImages();
		// Schedule music selection after a short delay (2 frames)
		stateTimer = 2;
		// Per-state setup for the state just entered, using previousState to tell a fresh entry
		// from a return.
		switch (currentState)
		{
		case 1:
			// Returning from state 6 restores the player that was saved when that state began.
			if (previousState == 6)
			{
				PlayerControl.restore();
			}
			// Load the map for the current level
			if (previousState == 5)
			{
				// Levels 2 and 6 start on the maps "52" and "57" instead of their own number.
				// Coming back from a state 4 cutscene loads "2" or "6" below.
				if (GameProgress.currentLevel != 2 && GameProgress.currentLevel != 6)
				{
					TileMap.loadScreen(GameProgress.currentLevel + "");
				}
				else if (GameProgress.currentLevel == 2)
				{
					TileMap.loadScreen("52");
				}
				else
				{
					TileMap.loadScreen("57");
				}
				// Restart the level timer
				GameProgress.startTime = System.currentTimeMillis();
			}
			// Coming from state 4, reload the maps of levels 2 and 6
			if (previousState == 4)
			{
				if (GameProgress.currentLevel == 2)
				{
					TileMap.loadScreen("2");
				}
				else if(GameProgress.currentLevel == 6)
				{
					TileMap.loadScreen("6");
				}
			}
			break;
		case 2:
			// A fresh entry clears the actors and starts the bonus scene. A return from the popup
			// (state 8) only resumes timing.
			if (previousState != 8)
			{
				// Remove all actors except the player and types 1, 35 and 36
				for (int i = 0; i < Actor.count; i++)
				{
					// Actors of types 1, 35 and 36 and the player are kept. After each removeAt, i
					// steps back so the same index is checked again, because the loop expects the
					// pool to be compacted and Actor.count reduced.
					if (Actor.pool[i] == PlayerControl.player || Actor.pool[i].type == 1 || Actor.pool[i].type == 35 || Actor.pool[i].type == 36)
					{
						continue;
					}
					Actor.removeAt(i);
					i--;
				}
				// Initialize the bonus level scene
				Level.initLevel(GameProgress.currentLevel);
				GameProgress.resumeTimer();
			}
			else
			{
				// Resume the bonus level from where it was paused
				Level.messagePending = false;
				Level.active = true;
				Level.resumeTiming();
			}
			// Switch the player to type 123
			PlayerControl.player.type = 123;
			// Bonus levels always run with the player as type 123 and sprite 0x0f. Leaving state 2
			// resets this to type 100.
			PlayerControl.player.spriteId = 0x0f;
			break;
		case 3:
			ResourceLoader.loadImage(4);
			break;
		case 4:
			// Only bonus-level cutscenes clear the actor pool. The level 13 and 16 cutscenes keep
			// their actors.
			if (GameProgress.isBonusLevel(GameProgress.currentLevel))
			{
				// Remove all actors except the player and types 1, 35 and 36
				for (int i = 0; i < Actor.count; i++)
				{
					if (Actor.pool[i] == PlayerControl.player || Actor.pool[i].type == 1 || Actor.pool[i].type == 35 || Actor.pool[i].type == 36)
					{
						continue;
					}
					Actor.removeAt(i);
					i--;
				}
			}
			break;
		case 5:
			// Reset the step board
			StepBoard.phase = 0;
			// Entering state 5 resets the step board and the run, loads the "w" map and places the
			// camera.
			GameProgress.resetRun();
			TileMap.loadScreen("w");
			LevelController.updateCamera();
			GameMenu.pendingInit = false;
			break;
		case 6:
			// Only the player and PlayerControl.pendingTarget survive into state 6. Using the same
			// i-- step as above.
			for (int i = 0; i < Actor.count; i++)
			{
				// Keep only the pending target and the player
				if (Actor.pool[i] != PlayerControl.pendingTarget && Actor.pool[i] != PlayerControl.player)
				{
					Actor.removeAt(i);
					i--;
				}
			}
			break;
		case 7:
			// Initialize the title screen
			GameMenu.pendingInit = true;
			// Images 3 (the frame tiles used by drawFrame), 34 and 4 are loaded here; 34 and 4 are
			// released again when leaving the title for any state but 8.
			ResourceLoader.loadImage(3);
			ResourceLoader.loadImage(34);
			ResourceLoader.loadImage(4);
			// Load the title screen map
			TileMap.loadScreen("t");
			// Reset the camera
			Camera.snapTo(0, 0);
			// At first start from state 0 the menu mode set by startGame stays. On any later
			// return to the title the menu is reset to mode 2.
			if (previousState != 0)
			{
				GameMenu.menuState = 2;
				GameMenu.pendingInit = true;
			}
			break;
		case 12:
			ResourceLoader.loadImage(23);
			break;
		}
		// The level hint is cleared on every state change, so it never carries into another state.
		GameProgress.hintShown = false;
		// Resume the timer when leaving state 4 for any state but 5
		if (previousState == 4 && currentState != 5)
		{
			// State 5 is excluded because it calls resetRun, which replaces the timer.
			GameProgress.resumeTimer();
		}
	}

	// ---- Audio Control ----
	public static final void setVolume(int vol)
	{
		// The level is stored before stopping. Playback restarts at the new level on the next
		// playTrack call, and a volume of 0 keeps it silent.
		volume = vol;
		stopTrack();
	}
	
	/**
	 * Maps the current state, and for states 1 to 3 the level number, to a track. States 1 and 3
	 * share one table and default to track 6. State 2 with no match plays nothing and leaves the
	 * current track alone.
	 */
	public static final void selectTrack()
	{
		// Choose the appropriate track based on the current state
		switch (currentState)
		{
		case 1:
		case 3:
			if (GameProgress.currentLevel == 2 || GameProgress.currentLevel == 5 || 
					GameProgress.currentLevel == 10 || GameProgress.currentLevel ==  13 ||
					GameProgress.currentLevel == 18)
			{
				playTrack(1);
				break;
			}
			if (GameProgress.currentLevel == 3 || GameProgress.currentLevel == 6 || 
					GameProgress.currentLevel == 11 || GameProgress.currentLevel ==  15)
			{
				playTrack(2);
				break;
			}
			if (GameProgress.currentLevel == 7)
			{
				playTrack(4);
				break;
			}
			if (GameProgress.currentLevel == 9)
			{
				playTrack(5);
				break;
			}
			if (GameProgress.currentLevel == 16 || GameProgress.currentLevel == 19 || 
					GameProgress.currentLevel == 22 || GameProgress.currentLevel == 25)
			{
				playTrack(7);
				break;
			}
			if (GameProgress.currentLevel == 21)
			{
				playTrack(8);
				break;
			}
			if (GameProgress.currentLevel == 24)
			{
				playTrack(3);
				break;
			}
			playTrack(6);
			break;
		case 2:
			if(GameProgress.getLives() == 0)
			{
				// Bonus levels with no lives left get track 13, the same track as state 6.
				playTrack(13);
				break;
			}
			if (GameProgress.currentLevel == 1)
			{
					playTrack(11);
					break;
			}
			if (GameProgress.currentLevel == 4)
			{
					playTrack(3);
					break;
			}
			if (GameProgress.currentLevel == 8)
			{
					playTrack(4);
					break;
			}
			if (GameProgress.currentLevel == 12)
			{
					playTrack(5);
					break;
			}
			if (GameProgress.currentLevel == 14)
			{
					playTrack(6);
					break;
			}
			if (GameProgress.currentLevel == 17)
			{
					playTrack(7);
					break;
			}
			if (GameProgress.currentLevel == 20)
			{
					playTrack(8);
					break;
			}
			break;
		case 4:
			playTrack(9);
			break;
		case 5:
			playTrack(10);
			break;
		case 6:
			playTrack(13);
			break;
		case 7:
			playTrack(11);
			break;
		case 10:
			playTrack(12);
			break;
		}
	}

	/**
	 * Does nothing at volume 0. Otherwise a different track stops the running player and loads the
	 * new one through playMusic. If the player is not started, it sets the volume and starts it.
	 * Errors while starting are ignored.
	 */
	public static final void playTrack(int track)
	{
		if (volume == 0)
		{
			return;
		}
		// Asking for the track already loaded skips reloading and only restarts it if it was
		// stopped.
		if (track != ResourceLoader.currentMidiTrack)
		{
			if (ResourceLoader.midiPlayer != null && ResourceLoader.midiPlayer.getState() == Player.STARTED)
			{
				stopTrack();
			}
			ResourceLoader.playMusic(track);
			ResourceLoader.currentMidiTrack = track;
		}
		if (ResourceLoader.midiPlayer.getState() == Player.STARTED)
		{
			return;
		}
		try
		{
			// Scale volume by 25 per step
			((VolumeControl) ResourceLoader.midiPlayer.getControl("VolumeControl")).setLevel(volume * 25);
			ResourceLoader.midiPlayer.start();
		} catch (Exception e)
		{}
	}
	
	/**
	 * Stops music only when a player exists and is STARTED. It then waits until the player reports
	 * PREFETCHED, the state MIDP Player.stop returns to, so a new start or load does not race the
	 * stop.
	 */
	public static final void stopTrack()
	{
		if (ResourceLoader.midiPlayer == null)
		{
			return;
		}
		if (ResourceLoader.midiPlayer.getState() != Player.STARTED)
		{
			return;
		}
		try
		{
			ResourceLoader.midiPlayer.stop(); 
		} catch (Exception e)
		{}
		while (ResourceLoader.midiPlayer.getState() != Player.PREFETCHED) { }
	}

	/**
	 * Default MIDP font, used only to measure text centered on the stage-name screen.
	 */
	public static final Font font = Font.getDefaultFont();

	// Word-wrap tracking variables
	public static int wrapIndex = 0;
	/**
	 * Start indices of text pages recorded by drawWrappedText. Slot 0 is never written by the
	 * search, which begins at slot 1. A 0 marks an empty slot, and there are 20 slots.
	 */
	public static int pageMarks[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};
	/**
	 * Set to 1 when drawWrappedText runs out of rows. advanceState resets it on every state
	 * change.
	 */
	public static int overflowFlag = 0;
	/**
	 * Vertical pixel offset added to the first row of wrapped text. Rows that end up above y are
	 * laid out but not drawn.
	 */
	public static int scrollOffset = 0;
	/**
	 * True when drawWrappedText last handled the final character of its string.
	 */
	public static boolean endOfText = false;
	
	
	public static final int mulFixed(int a, int b)
	{
		// 8.8 fixed-point product: 384 (1.5) times 512 (2.0) = 196608, shifted right by 8 gives
		// 768 (3.0). The full product must fit in an int before the shift.
		return (a * b) >> 8;
	}
	
	public static final int divFixed(int a,int b)
	{
		// 8.8 fixed-point quotient: 768 (3.0) divided by 512 (2.0) gives 196608/512 = 384 (1.5). A
		// zero divisor throws ArithmeticException.
		return (a << 8) / b;
	}
	
	/**
	 * Returns sine scaled by 256. Degrees are reduced mod 360, then folded into the table's 0 to
	 * 90 range by quadrant. 150 reads table[30] = 127, 210 gives -table[30], 330 gives -table[30].
	 */
	public static final int sinFixed(int degrees)
	{
		// Wrap degrees to [0, 360) for table lookup
		int index = (degrees % 360 + 360) % 360;
		// Because index comes from % 360, 360 itself never occurs here.
		if (index > 270 && index <= 360)
		{
			return -sinTable[360 - index];
		}
		if (index > 180 && index <= 270)
		{
			return -sinTable[index - 180];
		}
		if (index > 90 && index <= 180)
		{
			return sinTable[180 - index];
		}
		// First quadrant
		return sinTable[index];
	}
	
	public static final int cosFixed(int degrees)
	{
		// Cosine as a 90-degree phase shift: cosFixed(0) = sinFixed(90) = 256.
		return sinFixed(90+degrees);
	}
	
	/**
	 * Returns the approximate Euclidean distance between two points,
	 * using the min-max approximation.
	 *
	 * @param x  horizontal distance component
	 * @param y  vertical distance component
	 * @return approximate hypotenuse length
	 */
	public static final int approxHypot(int x, int y)
	{
		// The shifted sum works out to (246*max + 102*min) >> 8, about 0.96*max + 0.40*min. For
		// (3, 4): max 4, min 3, (984 + 306) >> 8 = 5. Large inputs can overflow int before the
		// shift.
		int a = x;
		int b = y;
		if (a < 0)
		{
			a = -a;
		}
		if (b < 0)
		{
			b = -b;
		}
		int min;
		int max;
		// Separate into larger and smaller component for the algorithm
		if (a < b)
		{
			min = a;
			max = b;
		}
		else
		{
			min = b;
			max = a;
		}
		// Compute result using the min-max weighted sum
		return (max * 256 + max * 8 - max * 16 - max * 2 + min * 128 - min * 32 + min * 8 - min * 2) >> 8;
	}

	/**
	 * Tests whether two axis-aligned boxes overlap by ruling out each side where one lies wholly
	 * beyond the other. Edges that only touch count as overlap: a box at x 0 with w 10 and one at
	 * x1 10 return true.
	 */
	public static final boolean rectsOverlap(int x,int y,int w,int h,int x1,int y1,int w1,int h1)
	{
		if (x + w < x1)
		{
			return false;
		}
		if (x > x1 + w1)
		{
			return false;
		}
		if (y + h < y1)
		{
			return false;
		}
		if (y > y1 + h1)
		{
			return false;
		}
		// None of the four separating cases matched, so the boxes share at least one point.
		return true;
	}

	/**
	 * Fixed-point dot product of (x1, y1) and (x2, y2), with each term shifted on its own. (256,
	 * 0) dotted with (128, 64) gives 128.
	 */
	public static final int mulSumFixed(int x1, int y1, int x2, int y2)
	{
		return mulFixed(x1, x2) + mulFixed(y1, y2);
	}

	/**
	 * Clamps value to [min, max], checking max first. 130 with bounds 0 to 100 returns 100.
	 */
	public static final int clampInt(int value, int min, int max)
	{
		if (value > max)
		{
			return max;
		}
		if (value < min)
		{
			return min;
		}
		return value;
	}
	
	/**
	 * Returns a value from 0 to bound-1, and bound must be positive. update uses randomInt(100) <
	 * 2 for a roughly 2% chance per frame.
	 */
	public static final int randomInt(int bound)
	{
		return absInt(random.nextInt()) % bound;
	}

	public static final int absInt(int x)
	{
		return (x < 0) ? -x : x;
	}

	/**
	 * Index modulo size by masking, correct only when size is a power of two: wrapPow2(37, 16) =
	 * 37 & 15 = 5.
	 */
	public static final int wrapPow2(int index, int size)
	{
		return index & (size - 1);
	}

	/**
	 * Draws a dialog box: a filled inner rectangle framed by 12x12 tiles cut from image 3. Each
	 * tile is drawn by clipping to a 12x12 cell and offsetting the whole sheet so the wanted tile
	 * falls in the cell. The sheet x offsets 39, 51, 63 and 75 pick the tiles for the left and top
	 * edges, the right and bottom edges, and the corners.
	 */
	public static final void drawFrame(Graphics g, int x, int marginX, int topY, int h)
	{
		// Use a fixed frame on short screens unless a kind 1 popup is open
		if ((Popup.kind != 1 || Popup.state == 0) && GameScreen.screenHeight < 208)
		{
			// On screens under 208 px tall, every frame except an open kind 1 popup uses a fixed
			// margin of 12, top 12 and height 64, whatever was passed in.
			marginX = 12;
			topY = 12;
			h = 64;
		}
		int frameX = marginX;
		// The frame is centered horizontally. On a 176 px screen with margin 12 the inner width is
		// 152.
		int frameW = GameScreen.screenWidth - frameX * 2;
		int frameH = h;
		int frameY = topY;
		// Keep the frame above the bottom of the screen
		if (topY >= GameScreen.screenHeight)
		{
			// A top at or below the screen height is moved so the frame ends 20 px above the
			// bottom edge.
			frameY = GameScreen.screenHeight - frameH - 20;
		}
		// Fill the inner dialog area with the background colour
		g.setColor(0x00234A88);
		// The clip is set to the inner area before the fill, because the tile loops leave the clip
		// on their last cell.
		g.setClip(frameX, frameY, frameW, frameH);
		g.fillRect(frameX, frameY, frameW, frameH);
		// Draw left and right edge columns tile by tile
		for (int yi = frameY; yi <= frameH + frameY; yi += 12)
		{
			if (yi + 12 > frameH + frameY)
			{
				// The last tile is pulled up so it ends exactly at the bottom of the frame. With
				// height 64 the tops fall at 0, 12, 24, 36, 48 and then 52.
				yi = frameH + frameY - 12;
			}
			g.setClip(frameX - 12, yi, 12, 12);
			g.drawImage(ResourceLoader.images[3], frameX - 12 - 39 - 0, yi - 0, 0);
			// Draw the right edge
			g.setClip(frameX + frameW, yi, 12, 12);
			g.drawImage(ResourceLoader.images[3], frameX + frameW - 51 - 0, yi - 0, 0);
			// Leave the loop after the last tile
			if (yi == frameH + frameY - 12)
			{
				// After the tile ending at the bottom is drawn, adding 100 pushes yi past the loop
				// bound so the loop ends.
				yi += 100;
			}
		}
		// Draw top and bottom edge rows tile by tile
		for (int xi = frameX; xi <= frameW + frameX - 6; xi += 12)
		{
			// The bound is 6 px short of the right edge, so a gap under 6 px does not start
			// another pass. The last tile is then pulled left to end at the right edge.
			if (xi + 12 > frameW + frameX)
			{
				xi = frameW + frameX - 12;
			}
			g.setClip(xi, frameY - 12, 12, 12);
			// Top and bottom edges reuse the side-edge columns at the sheet's second row, with y
			// shifted up by 12.
			g.drawImage(ResourceLoader.images[3], xi - 39 - 0, frameY - 12 - 12, 0);
			g.setClip(xi, frameY + frameH, 12, 12);
			g.drawImage(ResourceLoader.images[3], xi - 51 - 0, frameY + frameH - 12, 0);
			// Leave the loop after the last tile
			if (xi == frameW + frameX - 12)
			{
				// Same forced exit as the vertical loop once the tile reaching the right edge is
				// drawn.
				xi += 100;
			}
		}
		// Top-left corner
		g.setClip(frameX - 12, frameY - 12, 12, 12);
		// Corners come from sheet columns 63 and 75, with the top and bottom variants picked by a
		// 0 or 12 vertical offset.
		g.drawImage(ResourceLoader.images[3], frameX - 12 - 63 - 0, frameY - 12 - 0, 0);
		// Top-right corner
		g.setClip(frameX + frameW, frameY - 12, 12, 12);
		g.drawImage(ResourceLoader.images[3], frameX + frameW - 75 - 0, frameY - 12 - 0, 0);
		// Bottom-left corner
		g.setClip(frameX - 12, frameY + frameH, 12, 12);
		g.drawImage(ResourceLoader.images[3], frameX - 12 - 63 - 0, frameY + frameH - 12, 0);
		// Bottom-right corner
		g.setClip(frameX + frameW, frameY + frameH, 12, 12);
		g.drawImage(ResourceLoader.images[3], frameX + frameW - 75 - 0, frameY + frameH - 12, 0);
	}

	/**
	 * Draws one line of bitmap text from sheet imageIndex using the font tables for fontIndex. It
	 * does not wrap, and y is the baseline that each glyph's vertical offset is measured from.
	 */
	public static final void drawText(String text, int x, int y, int fontIndex, int imageIndex, Graphics g)
	{
		// A null string draws nothing.
		if (text == null)
		{
			return;
		}
		// Iterate over each character and blit its glyph from the font image
		final int len = text.length();
		for (int i = 0; i < len; i++)
		{
			// Each char is narrowed to a byte before the lookup, so only codes that survive that
			// cast can match a glyph id.
			byte idx;
			// Skip space characters by advancing the draw position
			if ((idx = (byte)text.charAt(i)) == 32)
			{
				// Spaces use a fixed 4 px advance instead of a glyph.
				x += 4;
				continue;
			}
			// A character missing from the table falls back to glyph 0. For a glyph,
			// fontGlyphAscent is how far its top sits above y, fontGlyphWidths and
			// fontGlyphHeights give the clip width and height, fontGlyphSrcX is its x in the
			// sheet, and fontSpacing adds spacing after it.
			byte letter = 0;
			// Map the character to its index in the font table
			for (byte j = 0; j < ResourceLoader.fontGlyphCounts[fontIndex]; j++)
			{
				if (idx == ResourceLoader.fontGlyphIds[fontIndex][j])
				{
					letter = j;
					break;
				}
			}
			// Clip to the glyph's bounding box in the font sheet
			g.setClip(x,y - ResourceLoader.fontGlyphAscent[fontIndex][letter], ResourceLoader.fontGlyphWidths[fontIndex][letter], ResourceLoader.fontGlyphHeights[fontIndex][letter]);
			// Draw the glyph using its source offset within the font sheet
			g.drawImage(ResourceLoader.images[imageIndex], x - ResourceLoader.fontGlyphSrcX[fontIndex][letter], y - ResourceLoader.fontGlyphAscent[fontIndex][letter], 0);
			// Advance the cursor by glyph width plus inter-glyph spacing
			x += ResourceLoader.fontGlyphWidths[fontIndex][letter] + ResourceLoader.fontSpacing[fontIndex];
		}
	}

	/**
	 * Draws characters from start up to end wrapped inside a box of left, top, width and height,
	 * beginning at (x, y). Rows are 12 px apart, and '*' forces a line break. When the next row
	 * would fall past the bottom, it stores the resume index in wrapIndex, records start in
	 * pageMarks and sets overflowFlag.
	 */
	public static final void drawWrappedText(String text, int x, int y, int fontIndex, int imageIndex, Graphics g, int left, int top, int width, int height, int end, int start)
	{
		// A 10 px right margin. With left 10 and width 130, words wrap once they would end past x
		// 130.
		width -= 10;
		if (text == null)
		{
			return;
		}
		// Apply the vertical scroll offset to the start row
		int cursorX = x;
		// A negative scrollOffset moves rows above y. Those rows advance the cursor but are not
		// drawn.
		int cursorY = y + scrollOffset;
		int len = text.length();
		int i, j;
		// i advances inside the body by one character at a time, so the word check below runs
		// again for every character.
		for (i = start; i < len; )
		{
			// Stop at the end of the requested range
			if (i >= end)
			{
				// Reaching end stops without setting overflowFlag or wrapIndex.
				return;
			}
			j = i;
			byte idx = 0;
			// Measure where the next word ends
			int wordEndX = cursorX;
			// Track the pixel position of the first hyphen for hyphenation
			int hyphenPos = -1;
			// Measures from the current character to the next space or '*', starting from cursorX.
			// wordEndX is therefore the x where the rest of the current word would end.
			while (j < len && ((idx = (byte)text.charAt(j)) == ' ' || idx == '*') == false)
			{
				byte o = 0;
				for (byte k = 0; k < ResourceLoader.fontGlyphCounts[fontIndex]; k++)
				{
					if (idx == ResourceLoader.fontGlyphIds[fontIndex][k])
					{
						o = k;
						break;
					}
				}
				// Unknown characters are measured as glyph 0, the same fallback used when they are
				// drawn.
				wordEndX += ResourceLoader.fontGlyphWidths[fontIndex][o] + ResourceLoader.fontSpacing[fontIndex];
				// Record the first hyphen's position for fallback wrapping
				if (idx == 45)
				{
					if (hyphenPos < 0)
					{
						// hyphenPos holds the x just after the first hyphen, which lets a
						// hyphenated word stay on its line when the hyphen itself fits.
						hyphenPos = wordEndX;
					}
				}
				j++;
			}
			// Move to a new line if the word overflows the dialog width
			if (wordEndX > left + width)
			{
				// The cursor moves to a new line only if the word has no hyphen or the hyphen
				// would also pass the limit.
				if (hyphenPos < 0 || hyphenPos > left + width)
				{
					cursorX = x;
					cursorY += 12;
				}
			}
			// Stop drawing if the row would exceed the dialog height
			if (cursorY >= top + height)
			{
				// The overflow test comes after any move to a new line, so a word that would start
				// a row below the box triggers paging.
				wrapIndex = i;
				// Save the start of this page into the page marks array
				for (int k = 1; k < pageMarks.length; k++)
				{
					// Stop looking if this page mark position is already recorded
					if (pageMarks[k] == start)
					{
						// A page start already recorded is not added twice, so redrawing the same
						// page leaves pageMarks unchanged.
						break;
					}
					if (pageMarks[k] == 0)
					{
						// Fills the first empty slot. When all 19 slots are full the start is not
						// recorded.
						pageMarks[k] = start;
						break;
					}
				}
				// Signal that the text no longer fits in the visible area
				overflowFlag = 1;
				return;
			}
			// Mark whether we have reached the final character of text
			if (i + 1 >= len)
			{
				// endOfText ends up describing the last character handled before returning.
				endOfText = true;
			}
			else
			{
				endOfText = false;
			}
			idx = (byte)text.charAt(i);
			// Asterisk forces an explicit newline in the text data
			if (idx == '*')
			{
				// '*' is a line break: the cursor goes back to x one row lower and nothing is
				// drawn.
				cursorX = x;
				cursorY += 12;
				i++;
				continue;
			}
			if (idx != 32)
			{
				// Search the glyph table to find the index for this character
				byte o = 0;
				for (byte k = 0; k < ResourceLoader.fontGlyphCounts[fontIndex]; k++)
				{
					if (idx == ResourceLoader.fontGlyphIds[fontIndex][k])
					{
						o = k;
						break;
					}
				}
				// Only draw glyphs that are not scrolled above the start row
				if (cursorY >= y)
				{
					// Drawn with the same clip-and-offset method as drawText.
					g.setClip(cursorX, cursorY - ResourceLoader.fontGlyphAscent[fontIndex][o], ResourceLoader.fontGlyphWidths[fontIndex][o], ResourceLoader.fontGlyphHeights[fontIndex][o]);
					g.drawImage(ResourceLoader.images[imageIndex], cursorX - ResourceLoader.fontGlyphSrcX[fontIndex][o], cursorY - ResourceLoader.fontGlyphAscent[fontIndex][o], 0);
				}
				cursorX += ResourceLoader.fontGlyphWidths[fontIndex][o] + ResourceLoader.fontSpacing[fontIndex];
				i++;
				continue;
			}
			// Advance by the width of the first glyph for a space
			cursorX += ResourceLoader.fontGlyphWidths[fontIndex][0] + ResourceLoader.fontSpacing[fontIndex];
			// A space moves by glyph 0's width plus spacing instead of drawText's fixed 4 px.
			i++;
		}
	}
	
	/**
	 * Turns a key code into player actions according to PlayerControl.state. Codes 50, 52, 53, 54
	 * and 56 are Canvas.KEY_NUM2, 4, 5, 6 and 8. Some checks read GameScreen.pendingKey directly
	 * instead of the key argument.
	 */
	public static final void handleKey(int key)
	{
		// Ignore input in large mode
		if (PlayerControl.largeMode)
		{
			// Nothing is handled in large mode or while the level hint is showing, including the
			// cheat keys.
			return;
		}
		// Ignore gameplay input while the level hint is visible
		if (GameProgress.hintShown)
		{
			return;
		}
		// Developer cheat keys
		if (HappyFeet.cheatMode)
		{
			// Key 7: restore the player
			if (key == 55)
			{
				PlayerControl.restore();
			}
			// Key 9 ends the level at once. A level time of 0 is filled from the elapsed time, and
			// the run is marked dirty so the result is committed.
			if (GameScreen.pendingKey == 57)
			{
				// Key 9: clear the actors, show the level hint and go to state 5
				Actor.removeNonPlayers();
				PlayerControl.setState(9);
				GameProgress.hintShown = true;
				requestState((byte) 5, true);
				if(GameProgress.levelTime == 0)
				{
					GameProgress.setTime(GameProgress.elapsedMillis, true);
				}
				GameProgress.dirty = true;
			}
		}
		// speed is the reduced acceleration used by state 1. State 0's first step uses the full
		// moveSpeed instead.
		int speed = PlayerControl.player.moveSpeed;
		// Slow movement on slopes, more so when pressing against the velocity
		if (PlayerControl.isSlope())
		{
			if ((GameScreen.pendingKey == 52 && PlayerControl.player.velX > 0) || (GameScreen.pendingKey == 54 && PlayerControl.player.velX < 0))
			{
				// Pushing against the current slide on a slope gives 1/16 of moveSpeed, otherwise
				// 1/8. With moveSpeed 64 that is 4 or 8.
				speed /= 16;
			}
			else
			{
				speed /= 8;
			}
		}
		// Halve movement speed once while the hit flag is set
		if (PlayerControl.hitFlag)
		{
			speed /= 2;
			// The hit penalty is cleared after one call, so it halves speed for a single frame's
			// input.
			PlayerControl.hitFlag = false;
		}
		// State 0 returns right after its key switch, while the other states break out. Nothing
		// follows the switch, so both simply end the method.
		switch (PlayerControl.state)
		{
		case 0:
			switch (key)
			{
			case 50:
				if (PlayerControl.player.direction == -1)
				{
					EffectPool.spawnLeftBurst();
				}
				else
				{
					EffectPool.spawnRightBurst();
				}
				PlayerControl.setState(3);
				break;
			// The first left press from state 0 faces left, adds full moveSpeed to the left and
			// enters state 1, where later presses add speed.
			case 52:
				// Spawn glow effect and face left
				EffectPool.spawnSmallGlow();
				PlayerControl.player.accelX -= PlayerControl.player.moveSpeed;
				PlayerControl.player.direction = -1;
				PlayerControl.setState(1);
				break;
			case 53:
				PlayerControl.setState(9);
				break;
			case 54:
				// Spawn glow effect and face right
				EffectPool.spawnSmallGlowLeft();
				PlayerControl.player.accelX += PlayerControl.player.moveSpeed;
				PlayerControl.player.direction = 1;
				PlayerControl.setState(1);
				break;
			case 56:
				// Drop-through is refused while carrying something.
				if (PlayerControl.carried != null)
				{
					break;
				}
				// Probe downward tile by tile for a blocking tile below the player
				int mapHeightFixed = TileMap.mapHeight * TileMap.tileSize << 8;
				// Sizes are converted to 8.8. The probe starts one tile below the player.
				int probeDepth = TileMap.tileSize << 8;
				for (;;)
				{
					// Returns without acting once the probe would reach the map's last row.
					if (probeDepth + PlayerControl.player.y >= mapHeightFixed - (TileMap.tileSize << 8))
					{
						return;
					}
					probeDepth = probeDepth + (TileMap.tileSize << 8);
					// Tile 35 or 23 below the player stops the probe and cancels the drop.
					if (Actor.getTileIndex(PlayerControl.player, 0, probeDepth) == 35)
					{
						return;
					}
					if (Actor.getTileIndex(PlayerControl.player, 0, probeDepth) == 23)
					{
						return;
					}
					// Finding a blocking tile further down permits the drop. With 16 px tiles the
					// probe steps 4096 units at a time.
					if (Actor.isBlocked(PlayerControl.player, 0, probeDepth))
					{
						break;
					}
				}
				// The key is consumed before moving the player 256 units (1 px) down, into state
				// 4, and setting blocked.
				GameScreen.triggerNullKey();
				// Move the player down 1 px and switch to state 4
				PlayerControl.player.y += 256;
				PlayerControl.setState(4);
				PlayerControl.blocked = true;
				break;
			}
			return;
		case 1:
			switch (key)
			{
			case 50:
				if (PlayerControl.player.direction == -1)
				{
					EffectPool.spawnLeftBurst();
				}
				else
				{
					EffectPool.spawnRightBurst();
				}
				PlayerControl.setState(3);
				break;
			case 52:
				// Accelerate left; switch animation if facing right
				PlayerControl.player.accelX -= speed;
				// Turning around while moving plays a turn animation and a glow effect. Pressing
				// in the direction already faced only accelerates.
				if (PlayerControl.player.direction == 1)
				{
					EffectPool.spawnSmallGlow();
					PlayerControl.setAnimation(6);
				}
				PlayerControl.player.direction = -1;
				break;
			case 54:
				// Accelerate right; switch animation if facing left
				PlayerControl.player.accelX += speed;
				if (PlayerControl.player.direction == -1)
				{
					EffectPool.spawnSmallGlowLeft();
					PlayerControl.setAnimation(1);
				}
				PlayerControl.player.direction = 1;
				break;
			case 53:
				PlayerControl.setState(9);
				break;
			}
			break;
		case 2:
			switch (key)
			{
			case 50:
				PlayerControl.setState(12);
				break;
			case 53:
				// Switch to state 9 when nothing is found just below the player
				if (Actor.getTileType(PlayerControl.player, 0, 256) == 0)
				{
					// Key 5 in state 2 enters state 9 only when getTileType reports 0 one
					// pixel (256 units) below the player.
					PlayerControl.setState(9);
				}
				break;
			}
			break;
		case 3:
		case 5:
			// In states 3 and 5 any key other than 2, including the -1000 sent when no key is pressed,
			// switches to state 4.
			if (key != 50)
			{
				PlayerControl.setState(4);
			}
			break;
		case 4:
			switch (key)
			{
			case 50:
				// A second press of 2 in state 4 counts only while waitTimer is above 0.
				if (PlayerControl.waitTimer > 0)
				{
					PlayerControl.setState(5);
				}
				break;
			case 52:
				// Turn left
					if (PlayerControl.player.direction == 1)
					{
						PlayerControl.setAnimation(8);
						PlayerControl.player.direction = -1;
						// Turning in state 4 negates velX, so the horizontal speed keeps its
						// size and changes direction.
						PlayerControl.player.velX = -PlayerControl.player.velX;
					}
				break;
			case 54:
				// Turn right
					if (PlayerControl.player.direction == -1)
					{
						PlayerControl.setAnimation(3);
						PlayerControl.player.direction = 1;
						PlayerControl.player.velX = -PlayerControl.player.velX;
					}
				break;
			}
			break;
		case 10:
			// Input is only handled while on a slope
			if (PlayerControl.isSlope())
			{
				// In state 10 keys are handled only on a slope: 2 enters state 3, left or right
				// enters state 1, and 5 enters state 9.
				switch (key)
				{
				case 50:
					PlayerControl.setState(3);
					break;
				case 52:
				case 54:
					PlayerControl.setState(1);
					break;
				case 53:
					PlayerControl.setState(9);
					break;
				}
			}
			break;
		}
	}

	/**
	 * Multiplies by 256 as 1.0 in 8.8, so the result equals value whenever value*256 fits in an
	 * int: 300 gives 76800 >> 8 = 300.
	 */
	public static final int scaleFixed(int value)
	{
		// Multiply by 256 in 8.8 fixed point
		return mulFixed(value, 256);
	}

}
