/*
 * Drives the running MIDlet through the Phone harness to check cutscene scripts and dance bonus
 * levels end to end. Helpers start the game from saved progress, open a level's cutscene from the
 * map, page or skip its lines, and play a dance by reading the cell under the cursor and tapping
 * the key it asks for or a wrong one. Job tests follow a player from the menu through cutscene,
 * dance or platform level and result screen back to the map or title. Rule tests pause the loop
 * with MathUtil.paused and call Level and ScriptRunner methods on hand-set cells and script slots,
 * so frames advance only when the test calls them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** Cutscenes (state 4) and dance bonus levels (state 2), driven through the real MIDlet as a player drives them. */
public class CutsceneDanceTest {
    private static final int LEFT = Phone.KEY_LEFT, UP = Phone.KEY_UP, RIGHT = Phone.KEY_RIGHT, DOWN = Phone.KEY_DOWN;
    /**
     * FIVE is the confirm key for lines, popups and results; SKIP closes the open line and lets
     * the script run on to its next hand-off.
     */
    private static final int FIVE = Phone.KEY_FIRE, SKIP = Phone.SOFT_RIGHT;
    /**
     * Set by each test, directly or through mapAt; stays null if a test fails before starting the
     * game.
     */
    private Phone phone;

    /**
     * Stops the game after each test so its loop does not run into the next one; the null check
     * covers a test that never got as far as Phone.start.
     */
    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    private int get(String path) {
        return phone.getInt(path);
    }

    /**
     * Builds a path such as "Level.cellTypes[5]" and reads it as an int.
     */
    private int cell(String array, int index) { // Level.cellTypes / cellStates
        return get("Level." + array + "[" + index + "]");
    }

    /**
     * Waits up to 15 s for check together with Transition.phase 0, so the caller's next press
     * lands on a settled screen rather than during a transition.
     */
    private void waitWipe(String what, Phone.Check check) throws Exception {
        phone.waitFor(what, () -> check.holds() && get("Transition.phase") == 0, 15000);
    }

    /**
     * A line counts as shown in state 4 with animIndex at 0 or above (-1 is no line, as the skip
     * asserts show) and no transition running.
     */
    private boolean lineShown() {
        return phone.state() == 4 && get("ScriptRunner.animIndex") >= 0 && get("Transition.phase") == 0;
    }

    /**
     * The map counts as ready only once zoomStep has reached 11, not merely on entering state 5.
     */
    private boolean onMap() {
        return phone.state() == 5 && get("LevelController.zoomStep") == 11;
    }

    /** A returning player: progress up to level saved and read back, Play, the map on that level. */
    private void mapAt(int level) throws Exception {
        // Times of 60000 ms for each level before the chosen one mark them finished; saving and
        // loading back makes the game start from the store. For mapAt(4), bestTimes[0..2] are set
        // and the marker must land on level 4.
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.set("GameProgress.currentLevel", level);
        for (int i = 0; i < level - 1; i++) {
            phone.set("GameProgress.bestTimes[" + i + "]", 60000);
        }
        phone.call("GameProgress.saveProgress");
        phone.call("GameProgress.loadProgress");
        phone.press(FIVE);
        waitWipe("map", this::onMap);
        assertEquals(level, get("LevelController.currentLevel"));
    }

    /** The map, 5 on the level, its intro cutscene with the first line shown. */
    private void openCutscene(int level) throws Exception {
        // 5 on the map enters the marked level, which for these levels opens its intro cutscene
        // first.
        mapAt(level);
        phone.press(FIVE);
        phone.waitFor("intro cutscene", this::lineShown, 10000);
    }

    /** Confirms each line with 5 until the cutscene hands over; returns how many lines there were. */
    private int confirmLines() throws Exception {
        // Polls every 20 ms for up to 15 s; each newly shown line gets one 5 and a wait until
        // animIndex changes or state 4 ends, so a line is counted once. If the deadline passes, it
        // returns what it counted and the caller's count assertion fails.
        int lines = 0;
        long end = System.currentTimeMillis() + 15000;
        while (phone.state() == 4 && System.currentTimeMillis() < end) {
            if (lineShown()) {
                int line = get("ScriptRunner.animIndex");
                phone.press(FIVE);
                phone.waitFor("line " + line + " closed", () -> get("ScriptRunner.animIndex") != line || phone.state() != 4, 2000);
                lines++;
            }
            Thread.sleep(20);
        }
        return lines;
    }

    private void waitDance() throws Exception {
        // The dance is ready when state 2 has Level.active set and the transition has ended.
        waitWipe("dance", () -> phone.state() == 2 && phone.getBool("Level.active"));
    }

    /** The key a cell asks for: arrows 0-3, decoys 6-9, round cells 11-14, big arrows 15-18; 0 for the rest. */
    private int wanted(int index) {
        // The type is shifted back to a direction 0-3 by range: type 13 gives 13 - 11 = 2, RIGHT;
        // type 8 gives 2, RIGHT; type 4 gives direction 4, out of range, so 0; type -1 gives 0 as
        // well.
        int type = cell("cellTypes", index);
        int dir = type >= 15 ? type - 15 : type >= 11 ? type - 11 : type >= 6 ? type - 6 : type;
        return type == 10 || dir < 0 || dir > 3 ? 0 : new int[] {LEFT, UP, RIGHT, DOWN}[dir];
    }

    /**
     * A timed hold and release, unlike press, so the key is down for 70 ms of real time while the
     * running loop reads it.
     */
    private void tap(int key) throws Exception {
        phone.hold(key);
        Thread.sleep(70);
        phone.release(key);
    }

    /** Presses on each new cell the asked arrow (hit) or a wrong one, until won, no lives left or millis pass. */
    private void dance(boolean hit, long millis) throws Exception {
        // Acts once per cursor change. In hit mode it taps only a cell that asks for a key and is
        // still unjudged (state 0), so no cell is pressed twice; in miss mode every cell gets
        // LEFT, or RIGHT where LEFT is wanted. Round popups in state 8 are closed with 5, and the
        // method returns once the dance is inactive with either lives counter at 0.
        int last = -1;
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (phone.state() == 8) {
                if (get("Popup.state") == 2) { // round popups
                    phone.press(FIVE);
                }
            } else if (!phone.getBool("Level.active")) {
                if (get("Level.lives") == 0 || get("GameProgress.lives") == 0) {
                    return;
                }
            } else if (get("Level.cursor") != last) {
                last = get("Level.cursor");
                int key = wanted(last);
                if (!hit) {
                    tap(key == LEFT ? RIGHT : LEFT);
                } else if (key != 0 && cell("cellStates", last) == 0) {
                    tap(key);
                }
            }
            Thread.sleep(10);
        }
        // Only runs of 60000 ms or more fail on reaching the deadline, so dance(true, 2500) just
        // stops after 2.5 s while a 90000 ms call must end through the lives check.
        assertTrue("dance did not end: " + phone, millis < 60000);
    }

    /** Waits for the cursor on a plain arrow not yet judged; returns its cell. */
    private int nextArrow() throws Exception {
        // The one-element array lets the lambda hand back the cursor it matched; plain arrows are
        // types 0-3.
        int[] at = {-1};
        phone.waitFor("an arrow", () -> {
            at[0] = get("Level.cursor");
            return cell("cellTypes", at[0]) >= 0 && cell("cellTypes", at[0]) <= 3 && cell("cellStates", at[0]) == 0;
        }, 5000);
        return at[0];
    }

    /** Won dance: 5 after the end pose, the result screen, 5, back in the cutscene. */
    private void resultThenCutscene() throws Exception {
        // Waits for transitionFrame past 31 before pressing 5, then takes the result screen to the
        // cutscene that follows the dance.
        phone.waitFor("end pose", () -> get("Level.transitionFrame") > 31, 5000);
        phone.press(FIVE);
        waitWipe("result screen", () -> phone.state() == 10);
        phone.press(FIVE);
        phone.waitFor("cutscene again", this::lineShown, 8000);
    }

    /** Player set 40 px before the goal (type 4), walks into it; 5 on the result screen. */
    private void goalThenResult() throws Exception {
        // Scans Actor.pool from index 0 for the first type 4 actor. Positions are fixed point with
        // 8 fraction bits, so 40 << 8 is 40 px: a goal at x 1000 << 8 puts the player at 960 << 8
        // on the goal's y. Right is held until the result screen, then 5 opens the outro.
        waitWipe("platform level", () -> phone.state() == 1);
        int goal = 0;
        while (get("Actor.pool[" + goal + "].type") != 4) {
            goal++;
        }
        phone.set("PlayerControl.player.x", get("Actor.pool[" + goal + "].x") - (40 << 8));
        phone.set("PlayerControl.player.y", get("Actor.pool[" + goal + "].y"));
        phone.hold(RIGHT);
        waitWipe("result screen", () -> phone.state() == 10);
        phone.release(RIGHT);
        phone.press(FIVE);
        phone.waitFor("outro", this::lineShown, 8000);
    }

    // ---- jobs ----

    @Test
    public void newGameIntroPagesItsLinesWithFiveThenOpensTheMap() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        phone.press(FIVE);
        phone.waitFor("intro", this::lineShown, 8000);
        assertEquals(get("ResourceLoader.introSceneIndex"), get("ResourceLoader.lastSceneIndex"));
        assertEquals(0, get("ScriptRunner.animIndex"));
        assertEquals(Phone.locale(0, 50), phone.get("ResourceLoader.localeStrings[" + get("ResourceLoader.stageHeight") + "]"));
        phone.frames(10);
        assertEquals("a line waits for 5", 0, get("ScriptRunner.animIndex"));
        phone.press(FIVE);
        phone.waitFor("second line", () -> get("ScriptRunner.animIndex") == 1, 2000);
        phone.press(FIVE);
        waitWipe("map after the intro", this::onMap);
        assertEquals(1, get("LevelController.currentLevel"));
    }

    /**
     * Level 6 runs scene map "57": after two lines the script spawns one type 17 sprite and walks
     * it, at least 40 px in pixels (x >> 8), with params[0] reaching 0 before animIndex moves to
     * 2. Two more lines end in level 6's platform map.
     */
    @Test
    public void graduationCutsceneWalksTheClassMateToItsEndThenStartsLevel6() throws Exception {
        openCutscene(6);
        assertEquals("57", phone.get("ResourceLoader.currentMapName"));
        phone.press(FIVE);
        phone.waitFor("line 1", () -> get("ScriptRunner.animIndex") == 1, 2000);
        phone.press(FIVE);
        phone.waitFor("class-mate", () -> get("ScriptRunner.spriteCount") == 1, 2000);
        assertEquals(17, get("ScriptRunner.sprites[0].type"));
        int from = get("ScriptRunner.sprites[0].x") >> 8;
        phone.waitFor("walk ends, script goes on", () -> get("ScriptRunner.animIndex") == 2, 6000);
        assertEquals("walk over", 0, get("ScriptRunner.sprites[0].params[0]"));
        assertTrue("walked about 6*8 px", (get("ScriptRunner.sprites[0].x") >> 8) - from >= 40);
        assertEquals(2, confirmLines());
        waitWipe("level 6", () -> phone.state() == 1);
        assertEquals("6", phone.get("ResourceLoader.currentMapName"));
    }

    /**
     * Opens the map at 13, sets in-memory times for levels 1 to 15 so the marker can reach 16, and
     * plays both levels to the goal. Level 13's outro "65" has four lines before the map; three
     * RIGHT presses take the marker from 13 to 16, whose outro "69" SKIP closes straight to the
     * map.
     */
    @Test
    public void outrosAfterLevels13And16FollowTheResultAndReturnToTheMap() throws Exception {
        mapAt(13);
        for (int i = 0; i < 15; i++) {
            phone.set("GameProgress.bestTimes[" + i + "]", 60000);
        }
        phone.press(FIVE);
        goalThenResult();
        assertEquals("65", phone.get("ResourceLoader.currentMapName"));
        assertEquals(get("ResourceLoader.bobsledSceneIndex"), get("ResourceLoader.lastSceneIndex"));
        assertEquals(4, confirmLines());
        waitWipe("map after outro 13", this::onMap);
        for (int level = 14; level <= 16; level++) {
            phone.press(RIGHT);
            phone.waitFor("marker moved", this::onMap, 3000);
        }
        assertEquals(16, get("LevelController.currentLevel"));
        phone.press(FIVE);
        goalThenResult();
        assertEquals("69", phone.get("ResourceLoader.currentMapName"));
        assertEquals(get("ResourceLoader.whalingSceneIndex"), get("ResourceLoader.lastSceneIndex"));
        phone.press(SKIP);
        assertEquals("skip closes the line", -1, get("ScriptRunner.animIndex"));
        waitWipe("map after outro 16", this::onMap);
        assertEquals(16, get("LevelController.currentLevel"));
    }

    /**
     * Checks one wrong key, one arrow let pass (each a miss, adding 2 to hitCount) and one right
     * key. The step check compares cells passed with elapsed time over tempo/240 ms: tempo 120000
     * gives 500 ms, so 2500 ms should pass about 5 cells, within 1.5; floorMod keeps the count
     * right when the cursor wraps past trackLength. A full win drives Level.lives from 2 to 0,
     * saves bestTimes[3] and unlocks level 5.
     */
    @Test
    public void level4DanceJudgesKeysAtItsTempoAndAWinGoesThroughResultAndCutsceneToTheMap() throws Exception {
        openCutscene(4);
        assertEquals(get("ResourceLoader.skuaSceneIndex"), get("ResourceLoader.lastSceneIndex"));
        phone.press(SKIP);
        assertEquals("skip closes the line", -1, get("ScriptRunner.animIndex"));
        assertEquals("skip reaches the hand-off to the dance", 2, get("MathUtil.pendingState"));
        waitDance();
        assertEquals(2, get("Level.lives"));
        int misses = get("Level.hitCount");
        int wrong = nextArrow();
        tap(wanted(wrong) == LEFT ? RIGHT : LEFT);
        phone.frames(2);
        assertEquals("wrong key misses", 2, cell("cellStates", wrong));
        int late = nextArrow();
        phone.waitFor("track moved on", () -> get("Level.cursor") != late, 2000);
        assertEquals("an arrow let pass misses", 2, cell("cellStates", late));
        assertEquals(misses + 2, get("Level.hitCount"));
        int right = nextArrow();
        tap(wanted(right));
        phone.frames(2);
        assertEquals("right key hits", 1, cell("cellStates", right));
        long interval = ((Number) phone.get("Level.tempo")).longValue() / 240;
        long t0 = System.currentTimeMillis();
        int c0 = get("Level.cursor");
        dance(true, 2500);
        // floorMod keeps the count positive when the cursor wraps: from cell 30 to cell 3 on a
        // 32-cell track is 5 steps.
        int steps = Math.floorMod(get("Level.cursor") - c0, get("Level.trackLength"));
        assertEquals("one cell per tempo/240 ms", (System.currentTimeMillis() - t0) / (double) interval, steps, 1.5);
        dance(true, 90000);
        assertEquals(0, get("Level.lives"));
        resultThenCutscene();
        assertTrue("the win is saved", get("GameProgress.bestTimes[3]") > 0);
        assertEquals("the script goes on after the dance", 2, get("ScriptRunner.animIndex"));
        assertEquals(2, confirmLines());
        waitWipe("map", this::onMap);
        assertEquals(4, get("LevelController.currentLevel"));
        assertEquals(5, ((Number) phone.call("GameProgress.getUnlockedLevel")).intValue());
    }

    /**
     * Missing every key drains GameProgress.lives to 0 while Level.lives stays 2, and the panel is
     * drawn in state 2. 5 replays level 14's cutscene and dance with 3 lives; after a second loss
     * the right soft key goes to the map with the marker still on 14.
     */
    @Test
    public void losingAllLivesShowsThePanelWhereFiveRetriesAndRightSoftGoesToTheMap() throws Exception {
        openCutscene(14);
        assertEquals(2, confirmLines());
        waitDance();
        dance(false, 90000);
        assertEquals(0, get("GameProgress.lives"));
        assertEquals("no round won", 2, get("Level.lives"));
        assertEquals("the panel is drawn over the dance", 2, phone.state());
        phone.waitFor("panel ready", () -> get("Level.transitionFrame") > 31, 5000);
        phone.press(FIVE);
        phone.waitFor("cutscene again", () -> phone.state() == 4 && get("ScriptRunner.animIndex") >= 0, 5000);
        assertEquals("14", phone.get("ResourceLoader.currentMapName"));
        assertEquals(get("ResourceLoader.gloriaSceneIndex"), get("ResourceLoader.lastSceneIndex"));
        phone.waitFor("line shown", this::lineShown, 3000);
        phone.press(SKIP);
        waitDance();
        assertEquals(3, get("GameProgress.lives"));
        assertEquals(2, get("Level.lives"));
        dance(false, 90000);
        phone.waitFor("panel ready", () -> get("Level.transitionFrame") > 31, 5000);
        phone.press(SKIP);
        waitWipe("map", this::onMap);
        assertEquals(14, get("LevelController.currentLevel"));
    }

    /**
     * After the level 20 dance is won, SKIP on the closing cutscene leads to state 7 with
     * GameMenu.menuState 2.
     */
    @Test
    public void level20EndingReturnsToTheTitle() throws Exception {
        openCutscene(20);
        phone.press(SKIP);
        waitDance();
        assertEquals(3, get("Level.lives"));
        dance(true, 90000);
        resultThenCutscene();
        phone.press(SKIP);
        waitWipe("title", () -> phone.state() == 7);
        assertEquals("main menu", 2, get("GameMenu.menuState"));
    }

    // ---- rules ----

    /** With the cursor on cell index (given type and state), presses key as the dance frame does. */
    private void judge(int index, int type, int state, int key) throws Exception {
        // Places the cursor on a hand-set cell and calls handleKey with the key held, since the
        // paused loop runs no dance frames.
        phone.set("Level.cellTypes[" + index + "]", type);
        phone.set("Level.cellStates[" + index + "]", state);
        phone.set("Level.cursor", index);
        phone.hold(key);
        phone.call("Level.handleKey");
        phone.release(key);
    }

    /**
     * With the loop paused and the title menu's setup turned off, only direct calls change the
     * dance data. Cells are filled with 99 first so a cell loadTrack never writes keeps that
     * value.
     */
    @Test
    public void trackLoadsHeaderAndCellsUpToTheZEndAndEachKeyIsJudgedByItsCell() throws Exception {
        phone = Phone.start();
        phone.set("MathUtil.paused", true); // the loop only draws now (no title menu either):
        phone.set("GameMenu.pendingInit", false); // the test calls the dance code itself
        phone.frames(2);
        String text = new String(Files.readAllBytes(new File("src/main/resources/danceba14.txt").toPath()), "US-ASCII");
        // The first character is dropped before splitting. The tempo is token 0, the five header
        // fields are tokens 1-5, and cells start at token 7.
        String[] tokens = text.substring(1).trim().split("\\s+");
        for (int i = 0; i < 128; i++) {
            phone.set("Level.cellTypes[" + i + "]", 99);
        }
        phone.call("Level.loadTrack", 14);
        long tempo = Long.parseLong(tokens[0]);
        assertEquals(tempo, ((Number) phone.get("Level.tempo")).longValue());
        assertEquals(tempo / 240, ((Number) phone.get("Level.stepInterval")).longValue());
        String[] fields = {"lives", "goal", "noteLength", "stepsPerCheck", "blockCount"};
        for (int f = 0; f < fields.length; f++) {
            assertEquals(fields[f], Integer.parseInt(tokens[f + 1]), get("Level." + fields[f]));
        }
        // Each code is a letter followed by its cell type up to the next space: for "u", indexOf
        // finds the u and the text up to the space is "1". A token not in the list is expected to
        // load as 4.
        String codes = "a-2 l0 u1 r2 d3 f15 g16 h17 i18 z-1 ";
        // The last token must be the closing z, at cell index z = tokens.length - 8.
        int z = tokens.length - 8;
        assertEquals("z", tokens[7 + z]);
        for (int i = 0; i <= z; i++) {
            int at = codes.indexOf(tokens[7 + i]);
            int expected = at < 0 ? 4 : Integer.parseInt(codes.substring(at + 1, codes.indexOf(' ', at)));
            assertEquals("cell " + i + " '" + tokens[7 + i] + "'", expected, cell("cellTypes", i));
        }
        assertEquals("nothing is read after z", 99, cell("cellTypes", z + 1));
        assertTrue("z leaves room for the decoy marks", z <= 124);

        // Judges hand-set cells one by one: a right key hits and builds the combo, an empty beat
        // (type 4) or a locked cell (state 3) misses, a big arrow adds ten to the combo, and a
        // miss breaks a run of round cells. Decoys take the key of their direction: type 7 wants
        // UP and hits, while LEFT on type 8, which wants RIGHT, costs a GameProgress life.
        phone.set("GameProgress.currentLevel", 14);
        phone.call("Level.initLevel", 14);
        assertEquals(3, get("GameProgress.lives"));
        judge(3, 0, 0, LEFT);
        assertEquals("right key hits", 1, cell("cellStates", 3));
        assertEquals(1, get("Level.comboCount"));
        judge(4, 4, 0, UP);
        assertEquals("a key on an empty beat misses", 2, cell("cellStates", 4));
        assertEquals(0, get("Level.comboCount"));
        judge(5, 2, 3, RIGHT);
        assertEquals("a locked cell misses", 2, get("Level.hitCount"));
        judge(6, 15, 0, LEFT);
        assertEquals("a big arrow counts ten", 10, get("Level.comboCount"));
        judge(7, 11, 0, LEFT);
        judge(8, 12, 0, RIGHT);
        assertEquals("a miss breaks the run of round cells", 2, get("Level.lives"));
        judge(9, 13, 0, RIGHT);
        judge(10, 14, 0, DOWN);
        assertEquals("noteLength round cells in a row win a round", 1, get("Level.lives"));
        judge(11, 7, 0, UP);
        assertEquals("the right key on a decoy hits", 1, cell("cellStates", 11));
        assertEquals(3, get("GameProgress.lives"));
        judge(12, 8, 0, LEFT);
        assertEquals("a wrong key on a decoy costs a life", 2, get("GameProgress.lives"));
    }

    /** Writes commands {type, param, args...} into free script slots from at and starts a scene there. */
    private int scene(int at, int[]... commands) throws Exception {
        // Each command is {type, param, args...}; missing args are written as 0, into the short[]
        // that phone.get returns for the slot. Setting pendingState to 127 and phase to 0 first
        // means any later pending state comes from the scene itself.
        for (int i = 0; i < commands.length; i++) {
            phone.set("ResourceLoader.scriptTypes[" + (at + i) + "]", (byte) commands[i][0]);
            phone.set("ResourceLoader.scriptParams[" + (at + i) + "]", (byte) commands[i][1]);
            short[] args = (short[]) phone.get("ResourceLoader.scriptArgs[" + (at + i) + "]");
            for (int a = 0; a < args.length; a++) {
                args[a] = (short) (a + 2 < commands[i].length ? commands[i][a + 2] : 0);
            }
        }
        phone.set("MathUtil.pendingState", 127);
        phone.set("Transition.phase", 0);
        phone.call("ScriptRunner.setScene", at);
        return at;
    }

    /** One cutscene frame as the loop runs it, with key held (0: none). */
    private void frame(int key) throws Exception {
        // Runs update then onConfirm once, the order the test uses for one loop frame, with the
        // key held across both calls.
        if (key != 0) {
            phone.hold(key);
        }
        phone.call("ScriptRunner.update");
        phone.call("ScriptRunner.onConfirm");
        if (key != 0) {
            phone.release(key);
        }
    }

    @Test
    public void scriptCommandsPageWaitHandOffHaltAndSkip() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        StringBuilder text = new StringBuilder();
        while (text.length() < 190) {
            text.append("Tiko dances on the ice. ");
        }
        phone.set("ResourceLoader.localeStrings[50]", text.toString().trim()); // intro line 0, two boxes long
        phone.press(FIVE);
        phone.waitFor("intro", this::lineShown, 8000);
        phone.waitFor("first page full", () -> get("MathUtil.overflowFlag") == 1, 2000);
        int secondPage = get("MathUtil.wrapIndex");
        assertTrue(secondPage > 0);
        phone.press(FIVE);
        assertEquals("5 shows the next page", secondPage, get("ScriptRunner.savedState"));
        assertEquals(0, get("ScriptRunner.animIndex"));
        phone.frames(3);
        assertEquals("the second page fits", 0, get("MathUtil.overflowFlag"));
        phone.press(FIVE);
        phone.waitFor("then the next line", () -> get("ScriptRunner.animIndex") == 1, 2000);
        assertEquals(0, get("ScriptRunner.savedState"));

        phone.set("MathUtil.paused", true); // the loop only draws now; the test runs the frames
        phone.frames(2);
        // Scenes are written from scriptCount on, into slots the loaded scripts leave free.
        int free = get("ResourceLoader.scriptCount");
        int[] line = {2, 1, 0}, wait = {0, 0, 0}, handOff = {0, 2, 5}, halt = {0, 1};
        // A wait of 2 keeps animIndex at -1 for three frames before the line opens on the fourth;
        // the open line holds pc at s + 3 until 5 closes it; the hand-off then requests state 5
        // and the halt holds pc with waitFrames at 32000.
        int s = scene(free, new int[] {0, 0, 2}, line, wait, handOff, halt);
        for (int f = 0; f < 3; f++) {
            frame(0);
            assertEquals("waiting, frame " + f, -1, get("ScriptRunner.animIndex"));
        }
        frame(0);
        assertEquals("wait 2 ends after two idle frames", 0, get("ScriptRunner.animIndex"));
        frame(0);
        assertEquals("an open line holds the script", s + 3, get("ScriptRunner.pc"));
        frame(FIVE);
        frame(0);
        assertEquals("hand-off requests its state", 5, get("MathUtil.pendingState"));
        assertEquals("and runs on to the halt, which holds", s + 4, get("ScriptRunner.pc"));
        assertEquals(32000, get("ScriptRunner.waitFrames"));

        // SKIP with a line open closes it and jumps over the second line to the hand-off at s + 4.
        s = scene(free, line, wait, new int[] {2, 1, 1}, wait, handOff, halt);
        frame(0);
        frame(SKIP);
        assertEquals("skip closes the line", -1, get("ScriptRunner.animIndex"));
        assertEquals("and jumps over later lines to the hand-off", s + 4, get("ScriptRunner.pc"));
        frame(0);
        assertEquals(5, get("MathUtil.pendingState"));
        assertEquals(-1, get("ScriptRunner.animIndex"));

        // SKIP during a wait with no line open does not stop the wait, and the hand-off still runs
        // after it.
        s = scene(free, new int[] {0, 0, 2}, handOff, halt);
        frame(0);
        frame(SKIP); // during the wait, with no line open
        for (int f = 0; f < 3; f++) {
            frame(0);
        }
        assertEquals("the wait still ends and the hand-off runs", 5, get("MathUtil.pendingState"));
    }
}
