import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas.
 * Delegates rendering and maps key events to the game's internal key codes.
 */
public final class GameScreen extends FullScreenCanvas {

	// Screen Dimensions
	public static int screenWidth = 176;
	static {
		screenWidth = 176;
		screenWidth = screenWidth;
		screenWidth = screenWidth;
	}

	public static int screenHeight = 208;
	static {
		screenHeight = 220;
		screenHeight = screenHeight;
		screenHeight = screenHeight;
	}

	// Computed constants
	public static final int halfScreenWidth = screenWidth >> 1;
	public static final int halfScreenHeight = screenHeight >> 1;
	public static final int screenWidthFixed = screenWidth << 8;
	public static final int halfScreenWidthFixed = halfScreenWidth << 8;
	public static final int halfScreenHeightFixed = halfScreenHeight << 8;

	public static GameScreen instance = null;

	public static int pendingKey = -1000;
	public static int keyHoldCount = 0;
	public static boolean isStarting = true;

	/**
	 * Initializes the game canvas and sets it as the current display.
	 */
	public static final void start(Display display) {

		// Create game component
		instance = new GameScreen();

		// Set the game as the current screen
		display.setCurrent(instance);

		// Load loading screen image resources
		ResourceLoader.loadImage(1);
		ResourceLoader.loadImage(2);
		ResourceLoader.loadImage(34);

		isStarting = false;
	}

	/**
	 * Main paint method - delegates to MathUtil for actual rendering
	 */
	public final void paint(Graphics g) {
		MathUtil.render(g);
	}

	/**
	 * Key release handler - clears the pending key
	 */
	private final void handleKeyRelease(int keyCode) {
		triggerNullKey();
	}

	/**
	 * Triggers a null key press - used to stop movement when keys are released
	 */
	public static final void triggerNullKey() {
		instance.keyPressed(-1000);
	}

	/**
	 * Core key mapping function - converts platform-specific key codes
	 * to the game's internal key code system.
	 */
	private final void mapKeyCode(int keyCode) {
		switch (keyCode) {
			// Menu/Back buttons
			case -6: // Left soft key
				pendingKey = -1001;
				break;
			case -7: // Right soft key
				pendingKey = -1002;
				break;

			// Numeric keys 0-9
			case 48:
				pendingKey = 48;
				break; // 0
			case 49:
				pendingKey = 49;
				break; // 1
			case 50:
				pendingKey = 50;
				break; // 2 - Up
			case 51:
				pendingKey = 51;
				break; // 3
			case 52:
				pendingKey = 52;
				break; // 4 - Left
			case 53:
				pendingKey = 53;
				break; // 5 - Fire/Select
			case 54:
				pendingKey = 54;
				break; // 6 - Right
			case 55:
				pendingKey = 55;
				break; // 7
			case 56:
				pendingKey = 56;
				break; // 8 - Down
			case 57:
				pendingKey = 57;
				break; // 9

			// Special keys
			case 42:
				pendingKey = 42;
				break; // * (star)
			case 35:
				pendingKey = 35;
				break; // # (pound)

			case -1000:
				pendingKey = -1000;
				break;

			default:
				// Handle standard game actions (Up, Down, Left, Right, Fire)

				switch (KeyMapper.getGameAction(this, keyCode)) {
					case UP:
						pendingKey = 50;
						break;
					case DOWN:
						pendingKey = 56;
						break;
					case LEFT:
						pendingKey = 52;
						break;
					case RIGHT:
						pendingKey = 54;
						break;
					case FIRE:
						pendingKey = 53;
						break;
				}
				break;
		}

		keyHoldCount = 0;
	}

	/**
	 * Called when the application is hidden (minimized)
	 * Pauses the game and releases all input.
	 */
	public final void hideNotify() {
		// In states 10, 8 and 6, set the music volume to 0 (this also stops the track)
		if (MathUtil.currentState == 10) {
			MathUtil.setVolume(0);
		} else if (MathUtil.currentState == 8) {
			MathUtil.setVolume(0);
		} else if (MathUtil.currentState == 6) {
			MathUtil.setVolume(0);
		}

		// Stop the music and release all input
		MathUtil.stopTrack();
		triggerNullKey();

		// Pause the game if in active gameplay
		if (MathUtil.currentState != 0 && MathUtil.currentState != MathUtil.INVALID_STATE) {
			MathUtil.paused = true;
		}

		// Handle specific mode transitions for proper resume behavior
		if (!GameMenu.pendingInit && MathUtil.currentState != 10
				&& MathUtil.currentState != 7 && MathUtil.currentState != 6
				&& MathUtil.currentState != 0 && MathUtil.currentState != MathUtil.INVALID_STATE) {

			// Go to menu if not transitioning
			if (Transition.phase == 0) {
				GameMenu.menuState = 5;
				GameMenu.pendingInit = true;
			}

			GameProgress.pauseTimer();

			// Pause board timer for step board mode
			if (MathUtil.currentState == 3) {
				StepBoard.pauseTimer();
			}

			Level.active = false;
		}

		// Special handling for popup state
		if (MathUtil.currentState == 8) {
			Popup.state = 0;
		}

		// Reset pending state
		pendingKey = -1000;
	}

	/**
	 * Called when the application becomes visible again (maximized)
	 * Pauses into the menu unless in states 0, 6, 7 or 10 or during certain transitions.
	 */
	public final void showNotify() {
		if (MathUtil.currentState == 7) {
			MathUtil.playTrack(11);
		}

		// Stay unpaused in states 10, 7 and 6, and while a fade into state 7 is running
		if (MathUtil.currentState == 10 || MathUtil.currentState == 7
				|| MathUtil.currentState == 6) {
			MathUtil.paused = false;
		} else if (Transition.phase != 0
				&& ((MathUtil.pendingState == 7 && Transition.phase == 1) || MathUtil.currentState == 7
						&& Transition.phase == 3)) {
			MathUtil.paused = false;
		} else {
			// Pause and open the menu unless in state 7 or 0
			if (MathUtil.currentState != 7 && MathUtil.currentState != 0) {
				MathUtil.paused = true;
				GameMenu.pendingInit = true;
				GameMenu.menuState = 5;
			}
		}
	}

	// Input Event Handling

	/**
	 * Key press handler - primary input method
	 */
	public final void keyPressed(int keyCode) {
		int translated = translateKey(keyCode);

		AppConfig.handlingKey = true;
		mapKeyCode(translated);
		AppConfig.handlingKey = false;
	}

	/**
	 * Key release handler
	 */
	public final void keyReleased(int keyCode) {
		handleKeyRelease(translateKey(keyCode));
	}

	/**
	 * Key repeated handler
	 */
	public final void keyRepeated(int keyCode) {
		AppConfig.handlingKey = true;
		AppConfig.handlingKey = false;
	}

	/**
	 * Returns the key code unchanged.
	 */
	public final int translateKey(int rawKey) {
		if (AppConfig.handlingKey) {
			return rawKey;
		}
		return rawKey;
	}
}
