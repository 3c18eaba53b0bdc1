/*
 * Reads the game's bundled resources into fixed-size static tables that other classes index
 * directly: images with per-slot reference counts, entity animation data, background layers, two
 * fonts, scene scripts, locale strings, map headers and MIDI players. loadLevelData is the bulk
 * entry point; it runs the entity, image, background, font and script loaders in turn. Each
 * finished step bumps loadCounter and asks GameScreen.instance to repaint, so the canvas must
 * exist before those loaders run. Entity data and scripts are packed into flat arrays with running
 * offsets, so indices stored in one table point into another and depend on load order. Read
 * failures are caught and leave the tables partly filled.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Resource loading system for the game.
 * Handles loading of images, maps, scripts, entity data, fonts,
 * backgrounds, localization strings and MIDI music.
 */
public final class ResourceLoader {

	/**
	 * Count of finished loading steps: raised by loadEntityData and loadScript on success, once
	 * per background layer and per font, and by loadImage only while MathUtil.currentState is 0.
	 */
	public static int loadCounter = 0;

	// Scene script indices
	public static short introSceneIndex = -1;
	/**
	 * Each scene field holds the first command slot returned by loadScript; it stays -1 until
	 * loadLevelData runs, and is -1 again if that script file could not be read.
	 */
	public static short violaSceneIndex = -1;
	public static short tutorialSceneIndex = -1;
	public static short skuaSceneIndex = -1;
	public static short graduationSceneIndex = -1;
	public static short leopardSealSceneIndex = -1;
	public static short adelieSceneIndex = -1;
	public static short bobsledSceneIndex = -1;
	public static short gloriaSceneIndex = -1;
	public static short whalingSceneIndex = -1;
	public static short zooSceneIndex = -1;
	public static short finalSceneIndex = -1;

	public static int lastSceneIndex = -1;

	// Entity definition arrays (from Entity.dat)
	public static final byte[] entityVisible = new byte[126];
	/**
	 * Entity tables are indexed by the entity id read from Entity.dat, not by read order, so every
	 * id in the file must be below 126.
	 */
	public static final byte[] entityYOffsets = new byte[126];
	public static final byte[] entityWidths = new byte[126];
	public static final byte[] entityHeights = new byte[126];
	public static final byte[] entityFlags = new byte[126];
	public static final byte[] entityBoxX = new byte[126];
	public static final byte[] entityBoxY = new byte[126];
	public static final byte[] entityBoxWidth = new byte[126];
	public static final byte[] entityBoxHeight = new byte[126];

	// Animation start frames and frame pieces
	public static final short[] entityAnimStart = new short[126];
	/**
	 * animFrames holds global frame numbers; an entity's entries start at entityAnimStart[id] and
	 * point into the frame tables below.
	 */
	public static final short[] animFrames = new short[332];
	/**
	 * Frame tables are indexed by global frame number; each frame has up to five pieces, each a
	 * global rectangle index plus a signed byte offset.
	 */
	public static final short[][] framePieceRects = new short[737][5];
	public static final byte[][] framePieceX = new byte[737][5];
	public static final byte[][] framePieceY = new byte[737][5];
	public static final byte[] framePieceCounts = new byte[737];
	public static final short[] frameNext = new short[737];
	public static final byte[] frameDuration = new byte[737];

	// Source rectangles in the sprite sheets
	public static final short[] rectSrcX = new short[514];
	/**
	 * Rectangle tables fill in file order; width and height are signed bytes, so each is at most
	 * 127.
	 */
	public static final short[] rectSrcY = new short[514];
	public static final byte[] rectWidth = new byte[514];
	public static final byte[] rectHeight = new byte[514];

	// Script data arrays
	public static int scriptCount = 0;
	/**
	 * Commands from every script file share these arrays back to back; scriptCount is the next
	 * free slot, and each command keeps at most five short arguments.
	 */
	public static final byte[] scriptTypes = new byte[1000];
	public static final byte[] scriptParams = new byte[1000];
	public static final short[][] scriptArgs = new short[1000][5];

	// Font data arrays
	public static final byte[] fontGlyphCounts = new byte[2];
	/**
	 * Font tables for two fonts of up to 114 glyphs each; fontSpacing is set to -1 by loadFontData
	 * rather than read from the file.
	 */
	public static final byte[] fontSpacing = new byte[2];
	public static final byte[][] fontGlyphIds = new byte[2][114];
	public static final short[][] fontGlyphSrcX = new short[2][114];
	public static final byte[][] fontGlyphWidths = new byte[2][114];
	public static final byte[][] fontGlyphHeights = new byte[2][114];
	public static final byte[][] fontGlyphAscent = new byte[2][114];

	// Background layer arrays
	public static final byte[] bgLayerCount = new byte[5];
	/**
	 * Background tile tables: five layers of up to ten tiles each.
	 */
	public static final short[][] bgTileX = new short[5][10];
	public static final short[][] bgTileY = new short[5][10];
	public static final short[][] bgTileParallax = new short[5][10];
	public static final short[][] bgTileHeight = new short[5][10];
	public static final short[][] bgTileSrcX = new short[5][10];
	public static final short[][] bgTileSrcY = new short[5][10];
	public static final short[][] bgTileSpeed = new short[5][10];

	// Background sprite layer arrays
	public static final byte[] spriteLayerCount = new byte[5];
	/**
	 * Sprite positions are ints because loadBackgroundData stores them already shifted into 8.8
	 * fixed point.
	 */
	public static final int[][] spriteX = new int[5][10];
	public static final int[][] spriteY = new int[5][10];
	public static final short[][] spriteParallax = new short[5][10];
	public static final short[][] spriteSrcX = new short[5][10];
	public static final short[][] spriteSrcY = new short[5][10];
	public static final short[][] spriteWidth = new short[5][10];
	public static final short[][] spriteHeight = new short[5][10];
	public static final short[][] spriteFlags = new short[5][10];

	// MIDI player state
	public static Player midiPlayer = null;
	public static int currentMidiTrack = 0;

	// Localized strings
	public static final String[] localeStrings = new String[266];

	/**
	 * Set per level by loadMap; keeps its last value for levels that have no case there.
	 */
	public static int stageHeight = 26;

	// Image resource management
	public static final Image[] images = new Image[40];
	/**
	 * images, imagePaths and imageRefCounts are parallel by slot; a decoded image stays cached
	 * until releaseUnusedImages finds its count at or below zero.
	 */
	public static final String[] imagePaths = new String[40];
	public static final byte[] imageRefCounts = new byte[40];

	/**
	 * Name last passed to loadMap.
	 */
	public static String currentMapName = "";

	// Static initializer - maps image slots to file paths
	static {
		// Every slot from 0 to 39 gets a path, assigned out of slot order; callers pass the slot
		// number, not the file name, to loadImage.
		imagePaths[25] = "/e1.png";
		imagePaths[24] = "/e2.png";
		imagePaths[26] = "/e3.png";
		imagePaths[27] = "/e4.png";
		imagePaths[28] = "/e5.png";
		imagePaths[29] = "/e6.png";
		imagePaths[5] = "/e7.png";
		imagePaths[35] = "/e8.png";
		imagePaths[16] = "/e9.png";
		imagePaths[19] = "/e10.png";
		imagePaths[17] = "/e11.png";
		imagePaths[38] = "/e12.png";
		imagePaths[36] = "/e13.png";
		imagePaths[23] = "/c1.png";
		imagePaths[14] = "/h1.png";
		imagePaths[4] = "/h2.png";
		imagePaths[3] = "/h3.png";
		imagePaths[13] = "/h4.png";
		imagePaths[20] = "/fx1.png";
		imagePaths[18] = "/fx2.png";
		imagePaths[37] = "/fx3.png";
		imagePaths[6] = "/fx4.png";
		imagePaths[30] = "/t1.png";
		imagePaths[31] = "/t2.png";
		imagePaths[32] = "/t3.png";
		imagePaths[33] = "/t4.png";
		imagePaths[21] = "/f1.png";
		imagePaths[22] = "/f2.png";
		imagePaths[0] = "/p1.png";
		imagePaths[15] = "/p2.png";
		imagePaths[1] = "/l1.png";
		imagePaths[2] = "/l2.png";
		imagePaths[34] = "/l3.png";
		imagePaths[7] = "/b1a.png";
		imagePaths[9] = "/b2a.png";
		imagePaths[11] = "/b3a.png";
		imagePaths[8] = "/b1b.png";
		imagePaths[10] = "/b2b.png";
		imagePaths[12] = "/b3b.png";
		imagePaths[39] = "/b4a.png";
	}

	// Entity Data Loading

	public static final void loadEntityData() {
		// animPos, framePos and rectPos are running bases into the shared tables; each entity's
		// file-relative indices are shifted by them, so all entities must be read in one pass in
		// file order.
		int animPos = 0;
		int framePos = 0;
		int rectPos = 0;
		try {
			DataInputStream ds = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("Entity.dat"));
			// Reads exactly 126 records; a shorter file throws, and the catch returns with the
			// earlier entities in place and loadCounter unchanged.
			for (int i = 0; i < 126; i++) {
				byte entityId = ds.readByte();
				entityVisible[entityId] = ds.readByte();
				entityYOffsets[entityId] = ds.readByte();
				entityWidths[entityId] = ds.readByte();
				entityHeights[entityId] = ds.readByte();
				entityFlags[entityId] = ds.readByte();
				entityBoxX[entityId] = ds.readByte();
				entityBoxY[entityId] = ds.readByte();
				entityBoxWidth[entityId] = ds.readByte();
				entityBoxHeight[entityId] = ds.readByte();

				entityAnimStart[entityId] = (short) animPos;
				byte animCount = ds.readByte();
				for (int j = 0; j < animCount; j++) {
					// Animation entries come before this entity's frames, so framePos is still its
					// first frame slot: with 10 frames already loaded, a stored 2 becomes global
					// frame 12.
					animFrames[animPos++] = (short) (ds.readByte() + framePos);
				}

				byte frameCount = ds.readByte();
				for (int j = 0; j < frameCount; j++) {
					// framePos - j recovers the entity's first frame slot, making the next-frame
					// link global: base 10, fourth frame (j 3, framePos 13) with a stored 0 links
					// back to frame 10.
					frameNext[framePos] = (short) (ds.readByte() + (framePos - j));
					frameDuration[framePos] = ds.readByte();
					framePieceCounts[framePos] = ds.readByte();
					for (int k = 0; k < framePieceCounts[framePos]; k++) {
						// Rectangles are read after the frames, so rectPos still marks this
						// entity's first rectangle and the stored byte is an offset from it.
						framePieceRects[framePos][k] = (short) (ds.readByte() + rectPos);
						framePieceX[framePos][k] = ds.readByte();
						framePieceY[framePos][k] = ds.readByte();
					}
					framePos++;
				}

				byte rectCount = ds.readByte();
				for (int j = 0; j < rectCount; j++) {
					rectSrcX[rectPos] = ds.readShort();
					rectSrcY[rectPos] = ds.readShort();
					rectWidth[rectPos] = ds.readByte();
					rectHeight[rectPos] = ds.readByte();
					rectPos++;
				}
			}
			ds.close();
			loadCounter++;
			GameScreen.instance.repaint();
		} catch (Exception e) {
			return;
		}
	}

	// Level Data Loading

	public static final void loadLevelData() {
		// On a fully successful run while MathUtil.currentState is 0 this adds 48 to loadCounter:
		// 1 for entities, 26 images, 5 background layers, 2 fonts and 14 scripts.
		loadEntityData();

		// Load common images
		loadImage(3);
		loadImage(20);
		loadImage(13);
		loadImage(4);
		loadImage(6);
		loadImage(9);
		loadImage(7);
		loadImage(11);
		loadImage(10);
		loadImage(8);
		loadImage(12);
		loadImage(18);
		loadImage(37);
		loadImage(14);
		loadImage(36);
		loadImage(0);
		loadImage(15);
		loadImage(23);
		loadImage(28);
		loadImage(38);
		loadImage(21);
		loadImage(22);
		loadImage(30);
		loadImage(31);
		loadImage(32);
		loadImage(33);

		loadBackgroundData();
		loadFontData();

		// Load scene scripts
		introSceneIndex = loadScript("1_0_Intro_Happy_Feet");
		// These two scripts keep no index but still take slots, so they shift the start index of
		// every script loaded after them.
		loadScript("10_0_To_The_Zoo");
		loadScript("11_2_Alien_Ending");
		violaSceneIndex = loadScript("1_1_Intro_Dance_Viola");
		tutorialSceneIndex = loadScript("2_1_Intro_platform1_tutorial");
		skuaSceneIndex = loadScript("3_1_Intro_Dance_Skua");
		graduationSceneIndex = loadScript("4_1_Intro_Graduation");
		leopardSealSceneIndex = loadScript("5_1_Intro_Dance_LeopardSeal");
		adelieSceneIndex = loadScript("6_1_Intro_Dance_Adelie");
		bobsledSceneIndex = loadScript("7_1_Outro_Platformer_BobsledRun_Lovelace");
		gloriaSceneIndex = loadScript("8_1_Intro_Dance_Gloria");
		whalingSceneIndex = loadScript("9_1_Outro_Platformer_FinalWhalingLVL");
		zooSceneIndex = loadScript("10_1_Intro_Dance_Zoo");
		finalSceneIndex = loadScript("11_1_Intro_Dance_Final");
	}

	// Image Loading/Management

	public static final void loadImage(int imageIndex) {
		try {
			// Only the first request decodes the file; later ones just add a reference. If
			// createImage throws, the count is not raised.
			if (images[imageIndex] == null) {
				images[imageIndex] = Image.createImage(imagePaths[imageIndex]);
				System.gc();
			}
			imageRefCounts[imageIndex]++;
		} catch (Exception e) {
		}

		// This progress tick happens whether or not the image loaded.
		if (MathUtil.currentState == 0) {
			loadCounter++;
			GameScreen.instance.repaint();
		}

		try {
			// Slot 34 is rebuilt through makeTransparent on every call, including when it was
			// already cached and converted.
			if (imageIndex == 34) {
				images[imageIndex] = makeTransparent(images[imageIndex]);
			}
		} catch (OutOfMemoryError e) {
			System.out.println("Not enough memory");
		} catch (Exception e) {
			System.out.println("Cannot convert images");
		}
	}

	public static final void releaseImage(int imageIndex) {
		// Drops one reference; the image itself is only freed by a later releaseUnusedImages.
		imageRefCounts[imageIndex]--;
	}

	public static final void releaseUnusedImages() {
		for (int i = 0; i < 40; i++) {
			// Slots with no remaining references are cleared so the garbage collector can reclaim
			// them; gc is requested once after the sweep.
			if (images[i] != null && imageRefCounts[i] <= 0) {
				images[i] = null;
			}
		}
		System.gc();
	}

	public static final void releaseAllImages() {
		// Zeroing every count makes the following sweep clear every loaded image, whatever
		// references were outstanding.
		for (int i = 0; i < 40; i++) {
			imageRefCounts[i] = 0;
		}
		releaseUnusedImages();
	}

	// Map Loading

	public static final void loadMap(String mapName) {
		currentMapName = mapName;
		// Map "w" uses 34-pixel tiles; every other map uses 16.
		if (mapName.equals("w")) {
			TileMap.tileSize = 34;
		} else {
			TileMap.tileSize = 16;
		}
		// These four map names set a level number that picks the scene below and is remapped to a
		// regular level at the end.
		if (mapName.equals("52")) {
			GameProgress.currentLevel = 52;
		}
		if (mapName.equals("57")) {
			GameProgress.currentLevel = 57;
		}
		if (mapName.equals("65")) {
			GameProgress.currentLevel = 65;
		}
		if (mapName.equals("69")) {
			GameProgress.currentLevel = 69;
		}
		PlayerControl.savedLevel = -1;
		// Visible tiles plus one partial tile; with the default 176 by 220 screen and 16-pixel
		// tiles this gives 12 columns and 14 + 12 = 26 rows.
		TileMap.viewCols = (GameScreen.screenWidth + TileMap.tileSize) / TileMap.tileSize;
		TileMap.viewRows = (GameScreen.screenHeight + TileMap.tileSize) / TileMap.tileSize + 12;
		TileMap.tileMask = new byte[TileMap.viewCols * TileMap.viewRows];

		try {
			DataInputStream ds = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/" + mapName + ".map"));

			// Subtraction binds tighter than the shift, so y is reduced by 8 before conversion to
			// 8.8 fixed point; both values pass through MathUtil.scaleFixed and are stored in
			// savedX/savedY and on the player.
			PlayerControl.savedX = MathUtil.scaleFixed(ds.readShort() << 8);
			PlayerControl.savedY = MathUtil.scaleFixed(ds.readShort() - 8 << 8);
			// A direction byte of 4 sets the player's direction to -1; any other value gives 1.
			PlayerControl.player.direction = ds.readByte() == 4 ? (byte) -1 : (byte) 1;
			PlayerControl.player.x = PlayerControl.savedX;
			PlayerControl.player.y = PlayerControl.savedY;

			byte tileIndex = ds.readByte();
			TileMap.pointsTotal = ds.readShort();
			ds.close();

			// Counters are restored from their saved copies each time a map loads.
			GameProgress.bonusCount = GameProgress.savedBonusCount;
			GameProgress.points = GameProgress.savedPoints;
			GameProgress.distance = GameProgress.savedDistance;

			TileMap.loadLevel(tileIndex);

			// Map "w" and state 7 return here, skipping both the scene choice and the level
			// remapping below.
			if (TileMap.tileSize == 34 || MathUtil.currentState == 7) {
				return;
			}

			// Load level-specific script based on current level
			switch (GameProgress.currentLevel) {
				// Each listed level sets stageHeight, queues its scene script and sets
				// MathUtil.pendingState to 4; any other level changes none of these.
				case 1:
					stageHeight = 52;
					ScriptRunner.setScene(violaSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 4:
					stageHeight = 74;
					ScriptRunner.setScene(skuaSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 8:
					stageHeight = 107;
					ScriptRunner.setScene(leopardSealSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 12:
					stageHeight = 130;
					ScriptRunner.setScene(adelieSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 14:
					stageHeight = 155;
					ScriptRunner.setScene(gloriaSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 17:
					stageHeight = 193;
					ScriptRunner.setScene(zooSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 20:
					stageHeight = 210;
					ScriptRunner.setScene(finalSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 52:
					stageHeight = 72;
					ScriptRunner.setScene(tutorialSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 57:
					stageHeight = 98;
					ScriptRunner.setScene(graduationSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 65:
					stageHeight = 146;
					ScriptRunner.setScene(bobsledSceneIndex);
					MathUtil.pendingState = 4;
					break;
				case 69:
					stageHeight = 182;
					ScriptRunner.setScene(whalingSceneIndex);
					MathUtil.pendingState = 4;
					break;
			}
		} catch (Exception e) {
			// A failed read still falls through to the remapping below.
			e.printStackTrace();
		}

		// Example: map "57" set level 57, which selected graduationSceneIndex; it now becomes
		// level 6.
		if (GameProgress.currentLevel == 52) {
			GameProgress.currentLevel = 2;
		}
		if (GameProgress.currentLevel == 57) {
			GameProgress.currentLevel = 6;
		}
		if (GameProgress.currentLevel == 65) {
			GameProgress.currentLevel = 13;
		}
		if (GameProgress.currentLevel == 69) {
			GameProgress.currentLevel = 16;
		}
	}

	// Locale Loading

	public static final void loadLocaleStrings(int localeId) {
		try {
			InputStream is = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/locale.txt"));

			// Skip to the requested locale section
			for (int i = 0; i < localeId * 266; i++) {
				int c;
				// Reads up to the first CR or LF; the extra read() after the loop consumes one
				// more byte, matching a two-byte CR LF line ending.
				while ((c = is.read()) != -1 && (char) c != '\n' && (char) c != '\r')
					;
				is.read(); // Skip line ending
			}

			// Read 266 strings for this locale
			for (int i = 0; i < 266; i++) {
				StringBuffer sb = new StringBuffer();
				int c;
				// Each byte becomes one char, so the text is read as a single-byte encoding.
				// Example: "Hi\r\n" stores "Hi" and the read below consumes the \n.
				while ((c = is.read()) != -1 && (char) c != '\n' && (char) c != '\r') {
					sb.append((char) c);
				}
				is.read(); // Skip line ending
				localeStrings[i] = sb.toString();
			}
			is.close();
		} catch (Exception e) {
		}
	}

	public static final void loadBackgroundData() {
		try {
			DataInputStream ds = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/Bg.dat"));

			// Bg.dat holds five layer records in order: a tile count with seven shorts per tile,
			// then a sprite count with eight shorts per sprite.
			for (int layer = 0; layer < 5; layer++) {
				// Read background tile layers
				bgLayerCount[layer] = ds.readByte();
				for (int i = 0; i < bgLayerCount[layer]; i++) {
					bgTileX[layer][i] = ds.readShort();
					bgTileY[layer][i] = ds.readShort();
					bgTileParallax[layer][i] = ds.readShort();
					bgTileHeight[layer][i] = ds.readShort();
					bgTileSrcX[layer][i] = ds.readShort();
					bgTileSrcY[layer][i] = ds.readShort();
					bgTileSpeed[layer][i] = ds.readShort();

					// Scale Y position for different screen heights
					if (MathUtil.mulFixed(MathUtil.divFixed(bgTileY[layer][i] << 8, 53248), GameScreen.screenWidthFixed) % 256 > 128) {
						bgTileY[layer][i] = (short) (bgTileY[layer][i] * GameScreen.screenHeight / 208 + 1);
					} else {
						bgTileY[layer][i] = (short) (bgTileY[layer][i] * GameScreen.screenHeight / 208);
					}

					// Scale speed for different screen heights
					if (MathUtil.mulFixed(MathUtil.divFixed(bgTileSpeed[layer][i] << 8, 53248), GameScreen.screenWidthFixed) % 256 > 128) {
						bgTileSpeed[layer][i] = (short) (bgTileSpeed[layer][i] * GameScreen.screenHeight / 208 + 1);
					} else {
						bgTileSpeed[layer][i] = (short) (bgTileSpeed[layer][i] * GameScreen.screenHeight / 208);
					}
				}

				// Read sprite layers
				spriteLayerCount[layer] = ds.readByte();
				for (int i = 0; i < spriteLayerCount[layer]; i++) {
					// Multiply and divide run before the shift, so the position is scaled to the
					// screen and then stored in 8.8 fixed point: x 88 at width 176 stays 88 and
					// becomes 22528.
					spriteX[layer][i] = ds.readShort() * GameScreen.screenWidth / 176 << 8;
					spriteY[layer][i] = ds.readShort() * GameScreen.screenHeight / 208 << 8;
					spriteParallax[layer][i] = ds.readShort();
					spriteSrcX[layer][i] = ds.readShort();
					spriteSrcY[layer][i] = ds.readShort();
					spriteWidth[layer][i] = ds.readShort();
					spriteHeight[layer][i] = ds.readShort();
					spriteFlags[layer][i] = ds.readShort();
				}

				// One progress tick per layer, five in all when the file is complete.
				loadCounter++;
				GameScreen.instance.repaint();
			}

			ds.close();
		} catch (Exception e) {
		}
	}

	// MIDI Music Player

	public static final void playMusic(int trackId) {
		// An existing player is deallocated and closed first, each step spinning until getState
		// reports the new state (200 is REALIZED), so only one MIDI player is held at a time.
		if (midiPlayer != null && midiPlayer.getState() != Player.CLOSED) {
			midiPlayer.deallocate();
			while (midiPlayer.getState() != 200)
				;
			midiPlayer.close();
			while (midiPlayer.getState() != Player.CLOSED)
				;
			System.gc();
		}

		String resourcePath = "";
		// An id outside 1 to 13 leaves the path empty.
		switch (trackId) {
			case 1:
				resourcePath = "/l2.mid";
				break;
			case 2:
				resourcePath = "/l3.mid";
				break;
			case 3:
				resourcePath = "/d2.mid";
				break;
			case 4:
				resourcePath = "/d3.mid";
				break;
			case 5:
				resourcePath = "/d4.mid";
				break;
			case 6:
				resourcePath = "/d5.mid";
				break;
			case 7:
				resourcePath = "/d6.mid";
				break;
			case 8:
				resourcePath = "/d7.mid";
				break;
			case 9:
				resourcePath = "/cs.mid";
				break;
			case 10:
				resourcePath = "/ls.mid";
				break;
			case 11:
				resourcePath = "/t.mid";
				break;
			case 12:
				resourcePath = "/w.mid";
				break;
			case 13:
				resourcePath = "/l.mid";
				break;
		}

		try {
			InputStream is = HappyFeet.instance.getClass().getResourceAsStream(resourcePath);
			midiPlayer = SoundManager.createPlayer(is, "audio/midi");
			// realize and prefetch are each followed by a busy-wait on REALIZED (200) and
			// PREFETCHED (300); the player is left prefetched, and playMusic itself never calls
			// start.
			midiPlayer.realize();

			while (midiPlayer.getState() != 200)
				;
			midiPlayer.prefetch();
			while (midiPlayer.getState() != 300)
				;

			// Tracks 12 and 13 play once; all others loop until stopped (-1).
			if (trackId == 12 || trackId == 13) {
				midiPlayer.setLoopCount(1);
			} else {
				midiPlayer.setLoopCount(-1);
			}

			is.close();
			((VolumeControl) midiPlayer.getControl("VolumeControl")).setLevel(MathUtil.volume * 25);
			System.gc();
		} catch (Exception e) {
		}
	}

	// Font Loading

	public static final void loadFontData() {
		try {
			DataInputStream ds = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/Font.dat"));	
			for (int fontIdx = 0; fontIdx < 2; fontIdx++) {
				fontGlyphCounts[fontIdx] = ds.readByte();
				// Spacing is not stored in the file; each font gets -1.
				fontSpacing[fontIdx] = -1;
				// Per glyph: id byte, source x as a short, then width, height and ascent bytes.
				for (int i = 0; i < fontGlyphCounts[fontIdx]; i++) {
					fontGlyphIds[fontIdx][i] = ds.readByte();
					fontGlyphSrcX[fontIdx][i] = ds.readShort();
					fontGlyphWidths[fontIdx][i] = ds.readByte();
					fontGlyphHeights[fontIdx][i] = ds.readByte();
					fontGlyphAscent[fontIdx][i] = ds.readByte();
				}
				loadCounter++;
				GameScreen.instance.repaint();
			}
			ds.close();
		} catch (Exception e) {
			System.out.println("ERROR: Failed to load 'FONT.DAT'");
		}
	}

	// Script Loading

	public static final short loadScript(String scriptName) {
		try {
			DataInputStream ds = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/" + scriptName + ".scr"));
			
			// Commands append at scriptCount, so the returned start index is scriptCount minus
			// this file's count: 40 earlier commands plus 12 here end at 52 and return 40.
			short commandCount = ds.readShort();
			for (int i = 0; i < commandCount; i++) {
				scriptTypes[scriptCount] = ds.readByte();
				scriptParams[scriptCount] = ds.readByte();
				byte argCount = ds.readByte();
				// Only argCount arguments are written; the rest of the row keeps whatever it held
				// before.
				for (int j = 0; j < argCount; j++) {
					scriptArgs[scriptCount][j] = ds.readShort();
				}
				scriptCount++;
			}
			ds.close();
			loadCounter++;
			GameScreen.instance.repaint();
			return (short) (scriptCount - commandCount);
		} catch (Exception e) {
			// On failure -1 is returned, while commands read before the error stay appended and
			// counted in scriptCount.
			e.printStackTrace();
			System.out.println("ERROR: Failed to open script file '" + scriptName + "'");
		}
		return -1;
	}

	// Image Utility

	public static final Image makeTransparent(Image source) {
		Image result = null;
		// Null input returns null.
		if (source == null) {
			return null;
		}

		int width = source.getWidth();
		int height = source.getHeight();
		int pixelCount = width * height;
		int[] pixels = new int[pixelCount];

		// Reads the whole image as ARGB ints, one per pixel, with a row stride equal to the width.
		source.getRGB(pixels, 0, width, 0, 0, width, height);

		for (int i = 0; i < pixelCount; i++) {
			// Pixels whose RGB is FF00FF, and all-zero pixels, become 0x00FFFFFF, which is fully
			// transparent once createRGBImage processes alpha; all other pixels keep their alpha.
			if ((pixels[i] & 0xFFFFFF) == 0xFF00FF || pixels[i] == 0) {
				pixels[i] = 0xFFFFFF;
			}
		}

		result = Image.createRGBImage(pixels, width, height, true);
		System.gc();
		return result;
	}
}
