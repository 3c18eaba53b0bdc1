/*
 * Plays the level-select map, platform levels, step board, pause menu and result screen through
 * the Phone harness, and checks progress records and tile rules by calling game methods directly.
 * Helpers build saved progress by setting GameProgress fields then saving and loading, press keys
 * with retries until a condition holds, and wait on a state together with Transition.phase 0.
 * run() finds gap columns in the tile map, holds right and jumps each gap, leaving the player
 * states seen, the last popup text and the point count in fields that later assertions read. Some
 * tests pause the loop and call frames or methods themselves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Level-select map, platform levels, step board, results and saved progress, played as a player plays them. */
public class LevelTest {
    private static final int UP = Phone.KEY_UP, LEFT = Phone.KEY_LEFT, FIRE = Phone.KEY_FIRE, RIGHT = Phone.KEY_RIGHT,
            DOWN = Phone.KEY_DOWN, SOFT = Phone.SOFT_RIGHT;
    private Phone phone;
    /** Seen by run: player states, popup text, fish count before the goal made it a percentage. */
    private final Set<Integer> seen = new HashSet<>();
    /**
     * Message of the last popup that run() closed.
     */
    private String popupText;
    /**
     * Points read on the last poll while still in state 1, before the goal changed them.
     */
    private int fish;

    /**
     * Stops the game after each test; the null check covers a test that failed before starting it.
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

    private int gp(String field) {
        return get("GameProgress." + field);
    }

    private void gpSet(String field, Object value) throws Exception {
        phone.set("GameProgress." + field, value);
    }

    /** Presses a key, again if the loop missed it (a busy machine can starve the game loop). */
    private void press(int key, Phone.Check done) throws Exception {
        // Presses up to three times, waiting 3 s after each for done; the AssertionError from
        // waitFor is swallowed for the first two misses and rethrown on the third.
        for (int tries = 3;; tries--) {
            phone.press(key);
            try {
                phone.waitFor("key " + key, done, 3000);
                return;
            } catch (AssertionError missed) {
                if (tries == 1) {
                    throw missed;
                }
            }
        }
    }

    /**
     * Counts the move as begun when the state is current or pending, so it matches right after the
     * key, before the transition ends.
     */
    private boolean entering(int state) {
        return state() == state || get("MathUtil.pendingState") == state;
    }

    /** Saves progress through the game's records: levels 1..done finished, counts bonus fish, on level. */
    private void saveRecords(int level, int done, int counts) throws Exception {
        // Level i + 1 gets 61000 + 1000 * i ms: level 5 gets 65000, shown as 1:05 on the map.
        // Loading straight after saving makes totals such as totalCounts come from the stored
        // records.
        for (int i = 0; i < done; i++) {
            gpSet("bestTimes[" + i + "]", 61000 + 1000 * i);
        }
        gpSet("bestCounts[1]", counts);
        gpSet("currentLevel", level);
        phone.call("GameProgress.saveProgress");
        phone.call("GameProgress.loadProgress");
    }

    private void openMap(int level, int done) throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        saveRecords(level, done, 0);
        press(FIRE, () -> entering(5));
        awaitMap();
    }

    /**
     * A state counts as reached only with no transition running; 8 s allows for a full transition.
     */
    private void await(int state) throws Exception {
        phone.waitFor("state " + state, () -> state() == state && get("Transition.phase") == 0, 8000);
    }

    /**
     * Map ready means state 5 settled and zoomStep at 11.
     */
    private void awaitMap() throws Exception {
        await(5);
        phone.waitFor("marker", () -> get("LevelController.zoomStep") == 11, 3000);
    }

    private int marked() {
        return get("LevelController.currentLevel");
    }

    /**
     * When moves is false the check passes at once, so a press that should not move the marker
     * only waits for the map to settle again.
     */
    private void move(int key, boolean moves) throws Exception {
        int from = marked();
        press(key, () -> !moves || marked() != from);
        awaitMap();
        phone.frames(1);
    }

    /**
     * The marker actor's position, in pixels (>> 8), must be within 1 px of the platform of that
     * level.
     */
    private void assertMarkerOn(int level) {
        assertEquals(level, marked());
        String marker = "Actor.pool[" + get("LevelController.playerIndex") + "]";
        assertEquals(get(actor(0, level) + ".x") >> 8, get(marker + ".x") >> 8, 1);
        assertEquals(get(actor(0, level) + ".y") >> 8, get(marker + ".y") >> 8, 1);
    }

    /** The actor of a type, or the map platform (type 27, 28 or 29) of a level. */
    private String actor(int type, int level) {
        // Scans from index 1, returning the first actor of the given type, or a map platform (27,
        // 28 or 29) whose params[0] is the level; with type 0 both conditions apply.
        for (int i = 1; i < get("Actor.count"); i++) {
            String a = "Actor.pool[" + i + "]";
            int t = get(a + ".type");
            if (t == type || (t == 27 || t == 28 || t == 29) && get(a + ".params[0]") == level) {
                return a;
            }
        }
        throw new AssertionError("no actor " + type + " " + level);
    }

    private void enterLevel() throws Exception {
        press(FIRE, () -> entering(1));
        await(1);
    }

    private void pause() throws Exception {
        // The pause menu counts as open when MathUtil.paused is set and menuState is 5.
        press(SOFT, () -> phone.getBool("MathUtil.paused") && get("GameMenu.menuState") == 5);
    }

    /**
     * Steps at most nine times, upward for cursor 7 and downward otherwise, then asserts the
     * cursor arrived.
     */
    private void select(int cursor) throws Exception {
        for (int i = 0; i < 9 && get("GameMenu.cursor") != cursor; i++) {
            phone.press(cursor == 7 ? UP : DOWN);
        }
        assertEquals(cursor, get("GameMenu.cursor"));
    }

    private int state() {
        return phone.state();
    }

    /**
     * Player x in pixels, from 8-bit fixed point.
     */
    private int x() {
        return get("PlayerControl.player.x") >> 8;
    }

    private int playerState() {
        return get("PlayerControl.state");
    }

    /**
     * A column is a gap when tileAt returns -1 for every row of the map.
     */
    private boolean gap(int col) throws Exception {
        for (int row = 0; row < get("TileMap.mapHeight"); row++) {
            if (!phone.call("TileMap.tileAt", col, row).equals(-1)) {
                return false;
            }
        }
        return true;
    }

    /** Holds 6, jumps each gap (2 held until landing) and closes popups, until x reaches stopX or state 1 ends. */
    private void run(int stopX, boolean jump) throws Exception {
        // Gaps are recorded by the pixel x of their first empty column: column 20 after a filled
        // column 19 gives 320. Near a gap (player x + 8 within 24 px before it) while the player
        // state is 0 or 1, up is held until the player lands past it or leaves state 1. Popups are
        // closed with FIRE and right is held again. The loop ends on leaving state 1, on a shown
        // hint, on reaching stopX, or after 30 s.
        List<Integer> gaps = new ArrayList<>();
        for (int col = 1; col < get("TileMap.mapWidth"); col++) {
            if (gap(col) && !gap(col - 1)) {
                gaps.add(col * 16);
            }
        }
        long end = System.currentTimeMillis() + 30000;
        phone.hold(RIGHT);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(15);
            if (state() == 8) {
                if (get("Popup.state") == 2) {
                    popupText = (String) phone.get("Popup.message");
                    press(FIRE, () -> state() != 8);
                    phone.hold(RIGHT);
                }
                continue;
            }
            // points is read before the exit check and stored in fish only after it, so fish keeps
            // the count from the last poll still in state 1.
            int points = gp("points");
            if (state() != 1 || phone.getBool("GameProgress.hintShown") || x() >= stopX) {
                break;
            }
            fish = points;
            seen.add(playerState());
            for (int gapX : gaps) {
                if (jump && playerState() <= 1 && x() + 8 > gapX - 24 && x() + 8 < gapX) {
                    phone.hold(UP);
                    phone.waitFor("landing", () -> {
                        seen.add(playerState());
                        return playerState() <= 1 && x() > gapX || state() != 1;
                    }, 4000);
                    phone.hold(RIGHT);
                }
            }
        }
        phone.release(RIGHT);
    }

    /**
     * Minutes and zero-padded seconds: 65000 ms is 65 s, giving "1:05".
     */
    private static String format(int millis) {
        int s = millis / 1000;
        return s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60;
    }

    /**
     * With levels 1 to 5 done the marker walks 4 to 6, showing 1:05 for level 5 and -:-- for 6,
     * and stops at 6. UP from 5 reaches bonus platform 21, where FIRE leaves the map with
     * pendingState 127 because no bonus total has been reached; DOWN returns to 5 and FIRE starts
     * it.
     */
    @Test
    public void mapMarkerWalksOpenLevelsAndBonusPlatformsAndFiveStartsOnlyOpenLevels() throws Exception {
        openMap(4, 5);
        assertMarkerOn(4);
        move(RIGHT, true);
        assertMarkerOn(5);
        assertEquals(format(65000), phone.get("GameProgress.timeText"));
        move(RIGHT, true);
        assertMarkerOn(6);
        assertEquals("-:--", phone.get("GameProgress.timeText"));
        move(RIGHT, false);
        assertMarkerOn(6);
        move(LEFT, true);
        move(UP, true);
        assertMarkerOn(21);
        phone.press(FIRE);
        phone.frames(6);
        assertEquals(5, state());
        assertEquals(127, get("MathUtil.pendingState"));
        move(DOWN, true);
        assertMarkerOn(5);
        enterLevel();
        assertEquals(5, gp("currentLevel"));
        assertEquals("5", phone.get("ResourceLoader.currentMapName"));
    }

    /**
     * On level 3: FIRE while walking gives player state 9 then slide state 10; the first fish
     * brings points to 1; a bonus shows locale (0, 3) and sets bonusCount 1; states 3 and 7 are
     * seen with one life lost, the next stretch brings lives back to 3, and the goal opens the
     * result screen.
     */
    @Test
    public void platformLevelWalksJumpsSlidesCollectsIsHurtHealsReadsTheSignAndEndsAtTheGoal() throws Exception {
        openMap(3, 2);
        enterLevel();
        phone.hold(RIGHT);
        phone.waitFor("walking", () -> playerState() == 1 && x() > 45, 2000);
        press(FIRE, () -> playerState() == 9);
        phone.waitFor("slide", () -> playerState() == 10, 2000);
        run(100, false);
        assertEquals(1, gp("points"));
        run(260, true);
        assertEquals(Phone.locale(0, 3), popupText);
        assertEquals(1, gp("bonusCount"));
        run(600, true);
        assertTrue(seen.contains(3));
        assertTrue(seen.contains(7));
        assertEquals(2, gp("lives"));
        run(700, true);
        assertEquals(3, gp("lives"));
        run(99999, true);
        await(10);
    }

    /**
     * At the result, points become a percentage of the fish: 3 fish gives 3 * 100 / 4 = 75.
     * Distance is 10 per fish, 500 per bonus plus 1000: 3 fish and 1 bonus give 1530. FIRE commits
     * the run and starts the outro; clearing bestTimes[12] and loading shows the four records came
     * back from the store. SOFT ends the outro, and level 14 is open.
     */
    @Test
    public void resultShowsTheRunAndFiveCommitsItSavesAndOpensTheNextLevelAfterTheOutro() throws Exception {
        openMap(13, 12);
        enterLevel();
        run(99999, true);
        await(10);
        int[] run = {gp("points"), gp("bonusCount"), gp("levelTime"), gp("distance")};
        assertTrue(fish > 0 && run[1] > 0 && run[2] > 0);
        assertEquals(fish * 100 / 4, run[0]);
        assertEquals(10 * fish + 500 * run[1] + 1000, run[3]);
        assertEquals(format(run[2]), phone.get("GameProgress.timeText"));
        press(FIRE, () -> entering(4));
        await(4);
        assertEquals("65", phone.get("ResourceLoader.currentMapName"));
        gpSet("bestTimes[12]", 0);
        phone.call("GameProgress.loadProgress");
        String[] best = {"bestScores[12]", "bestCounts[12]", "bestTimes[12]", "bestDistances[12]"};
        for (int i = 0; i < 4; i++) {
            assertEquals(best[i], run[i], gp(best[i]));
        }
        press(SOFT, () -> entering(5));
        awaitMap();
        assertMarkerOn(13);
        move(RIGHT, true);
        assertMarkerOn(14);
    }

    /**
     * Both attempts reach the board after player state 16: the first hits two slots, the second
     * presses the key after slot 0's and sees slot 0 judged 2. Either way the level resumes from
     * state 3 with 3 lives and x past 520. The paused part steps a six-slot board from phase 0,
     * holding each slot's key for one update; the seventh update holds LEFT without reading a slot
     * type, and currentSlot must end at 6.
     */
    @Test
    public void carrierDropsThePlayerOnTheStepBoardAndBothOutcomesReturnToTheLevel() throws Exception {
        openMap(7, 6);
        int[] keys = {LEFT, UP, RIGHT, DOWN};
        for (int attempt = 0; attempt < 2; attempt++) {
            enterLevel();
            seen.clear();
            run(99999, true);
            assertTrue(seen.contains(16));
            phone.waitFor("board", () -> state() == 3 && get("StepBoard.phase") == 1, 3000);
            if (attempt == 0) {
                press(keys[get("StepBoard.slotTypes[0]")], () -> get("StepBoard.currentSlot") == 1);
                press(keys[get("StepBoard.slotTypes[1]")], () -> get("StepBoard.currentSlot") == 2);
            } else {
                press(keys[(get("StepBoard.slotTypes[0]") + 1) % 4], () -> get("StepBoard.slotStates[0]") == 2);
            }
            phone.waitFor("level again", () -> state() == 1 && playerState() <= 1, 5000);
            assertEquals(3, get("MathUtil.previousState"));
            assertEquals(3, gp("lives"));
            assertTrue(x() > 520);
            pause();
            select(1);
            press(FIRE, () -> entering(5));
            awaitMap();
        }
        phone.set("MathUtil.paused", true); // a six-slot board's frames by hand, every slot hit while it slides in
        phone.frames(2);
        phone.call("StepBoard.startLevel", 6);
        phone.set("StepBoard.phase", 0);
        for (int slot = 0; slot <= 6; slot++) {
            int key = keys[slot < 6 ? get("StepBoard.slotTypes[" + slot + "]") : 0];
            phone.hold(key);
            phone.call("StepBoard.update");
            phone.release(key);
        }
        assertEquals(6, get("StepBoard.currentSlot"));
    }

    /**
     * Running without jumps ends in the panel (state 6); FIRE restarts at x 32 with 3 lives and 0
     * points. The player is then steered into the type 10 actor, waiting for the cooldown between
     * hits, until the panel returns with 0 lives and SOFT goes back to the map on level 13.
     */
    @Test
    public void fallOrNoLivesLeftShowsThePanelWhereFiveRetriesAndTheSoftKeyGoesToTheMap() throws Exception {
        openMap(13, 12);
        enterLevel();
        run(99999, false);
        phone.waitFor("panel", () -> state() == 6, 3000);
        press(FIRE, () -> state() != 6);
        await(1);
        assertEquals(6, get("MathUtil.previousState"));
        assertEquals(32, x());
        assertEquals(3, gp("lives"));
        assertEquals(0, gp("points"));
        run(380, true);
        while (state() == 1) {
            int lives = gp("lives");
            int key = get(actor(10, 0) + ".x") >> 8 > x() ? RIGHT : LEFT;
            phone.hold(key);
            phone.waitFor("hurt", () -> gp("lives") < lives || state() != 1, 4000);
            phone.release(key);
            phone.waitFor("recovered", () -> get("PlayerControl.cooldown") <= 0 || state() != 1, 4000);
        }
        phone.waitFor("panel", () -> state() == 6, 3000);
        assertEquals(0, gp("lives"));
        press(SOFT, () -> entering(5));
        awaitMap();
        assertMarkerOn(13);
    }

    /**
     * While paused, raising the volume to 1 leaves the player's x unchanged; resuming plays MIDI
     * track 2 with the player state 400 (STARTED). Restart leads to the map on 3. The quit item
     * asks first (menuState 6): the default answer returns to the pause menu, item 1 goes to the
     * title in state 7.
     */
    @Test
    public void pauseMenuFreezesResumesSetsTheVolumeRestartsAndQuitsAfterItsConfirm() throws Exception {
        openMap(3, 2);
        enterLevel();
        phone.hold(RIGHT);
        phone.frames(6);
        pause();
        phone.release(RIGHT);
        int x = get("PlayerControl.player.x");
        select(2);
        press(RIGHT, () -> get("MathUtil.volume") == 1);
        assertEquals(x, get("PlayerControl.player.x"));
        select(0);
        press(FIRE, () -> !phone.getBool("MathUtil.paused"));
        assertTrue(state() == 1 && get("MathUtil.pendingState") == 127);
        assertEquals(2, get("ResourceLoader.currentMidiTrack"));
        assertEquals(400, ((Number) phone.call("ResourceLoader.midiPlayer.getState")).intValue());
        pause();
        select(1);
        press(FIRE, () -> entering(5));
        awaitMap();
        assertMarkerOn(3);
        enterLevel();
        pause();
        select(3);
        press(FIRE, () -> get("GameMenu.menuState") == 6);
        press(FIRE, () -> get("GameMenu.menuState") == 5);
        assertTrue(phone.getBool("MathUtil.paused"));
        select(3);
        press(FIRE, () -> get("GameMenu.menuState") == 6);
        select(1);
        press(FIRE, () -> entering(7));
        await(7);
        assertEquals(2, get("GameMenu.menuState"));
    }

    /**
     * bestTimes[7] comes from saveRecords: 61000 + 1000 * 7 = 68000. Main-menu item 7 asks to exit
     * and item 1 stops the MIDlet; after restart the records load, and with levels 1 to 8 done the
     * marker goes 7 to 9 and stops.
     */
    @Test
    public void savedRecordsAndOpenLevelsSurviveExitAndRestart() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        gpSet("bestScores[6]", 75);
        saveRecords(7, 8, 3);
        select(7);
        press(FIRE, () -> get("GameMenu.menuState") == 4);
        select(1);
        press(FIRE, () -> !phone.running());
        phone.restart();
        assertEquals(7, gp("currentLevel"));
        assertEquals(68000, gp("bestTimes[7]"));
        assertEquals(75, gp("bestScores[6]"));
        assertEquals(3, gp("totalCounts"));
        phone.toMainMenu(false);
        press(FIRE, () -> entering(5));
        awaitMap();
        assertMarkerOn(7);
        move(RIGHT, true);
        move(RIGHT, true);
        move(RIGHT, false);
        assertMarkerOn(9);
    }

    /**
     * Each pair is the one bestTimes index set (level finished minus one) and the expected
     * unlocked level: none gives 1, index 0 gives 2, 12 gives 14, 18 and 19 both give 20, and
     * index 22 alone gives 1. Bonus levels 21 to 25 open at totalCounts 10, averageScore 30,
     * totalCounts 40, averageScore 50, totalCounts 60; the other total is held at 99, so only one
     * gate varies. Just below the need the platform faces -1 and FIRE requests nothing (127); at
     * the need it faces 1 and FIRE requests state 1.
     */
    @Test
    public void unlockedLevelFollowsTheBestTimesAndBonusLevelsOpenAtTheirThresholds() throws Exception {
        openMap(2, 1);
        phone.set("MathUtil.paused", true);
        phone.frames(2);
        int[][] unlocked = {{-1, 1}, {0, 2}, {12, 14}, {18, 20}, {19, 20}, {22, 1}}; // finished level - 1, unlocked
        for (int[] c : unlocked) {
            for (int i = 0; i < 25; i++) {
                gpSet("bestTimes[" + i + "]", i == c[0] ? 5000 : 0);
            }
            assertEquals("finished " + (c[0] + 1), c[1], phone.call("GameProgress.getUnlockedLevel"));
        }
        String[] total = {"totalCounts", "averageScore", "totalCounts", "averageScore", "totalCounts"};
        int[] need = {10, 30, 40, 50, 60};
        for (int b = 0; b < 5; b++) {
            for (int value = need[b] - 1; value <= need[b]; value++) {
                String what = "level " + (21 + b) + " at " + total[b] + " " + value;
                gpSet("totalCounts", 99);
                gpSet("averageScore", 99);
                gpSet(total[b], value);
                phone.call("TileMap.loadScreen", "w");
                phone.call("LevelController.updateCamera");
                assertEquals(what, value < need[b] ? -1 : 1, get(actor(0, 21 + b) + ".direction"));
                phone.set("LevelController.currentLevel", 21 + b);
                phone.set("GameScreen.pendingKey", FIRE);
                phone.call("LevelController.handleKey");
                assertEquals(what, value < need[b] ? 127 : 1, get("MathUtil.pendingState"));
                phone.set("MathUtil.pendingState", 127);
            }
        }
    }

    /**
     * Level 3 writes index 2. Score, count and distance keep the highest value, time keeps the
     * lowest non-zero one: 45000 after 40000 keeps 40000, 30000 replaces it, and 0 is ignored.
     * Setting bestScores[2] to -1 before loading shows it is read back from the store. Totals take
     * level 1's records: in the second row averageScore is (90 + 75) / 18 = 9.
     */
    @Test
    public void commitRunKeepsTheBestOfEachRecordRecomputesTheTotalsAndSaves() throws Exception {
        phone = Phone.start();
        gpSet("currentLevel", 3);
        gpSet("bestScores[0]", 90);
        gpSet("bestCounts[0]", 4);
        gpSet("totalScore", 55);
        int[][] runs = { // percent, bonus, time, distance of the run; then the best of each
                {50, 2, 40000, 1500, 50, 2, 40000, 1500},
                {75, 1, 45000, 1200, 75, 2, 40000, 1500},
                {25, 3, 30000, 2200, 75, 3, 30000, 2200},
                {75, 3, 0, 2200, 75, 3, 30000, 2200}};
        String[] fields = {"points", "bonusCount", "levelTime", "distance", "bestScores[2]", "bestCounts[2]", "bestTimes[2]",
                "bestDistances[2]"};
        for (int[] r : runs) {
            for (int i = 0; i < 4; i++) {
                gpSet(fields[i], r[i]);
            }
            phone.call("GameProgress.commitRun");
            gpSet("bestScores[2]", -1);
            phone.call("GameProgress.loadProgress");
            for (int i = 4; i < 8; i++) {
                assertEquals(fields[i], r[i], gp(fields[i]));
            }
            assertEquals(4 + r[5], gp("totalCounts"));
            assertEquals((90 + r[4]) / 18, gp("averageScore"));
            assertEquals((90 + r[4] + 10 * (4 + r[5])) / 1800, gp("totalScore"));
            assertFalse(phone.getBool("GameProgress.dirty"));
        }
    }

    @Test
    public void recordsReadBackAsWrittenAndAnEmptyStoreStartsAtLevelOne() throws Exception {
        phone = Phone.start();
        String[] records = {"Counts", "Scores", "Times", "Distances"};
        gpSet("currentLevel", 17);
        gpSet("totalScore", 321);
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 100; i++) {
                gpSet("best" + records[i % 4] + "[" + i / 4 + "]", pass == 1 ? -7 : new int[] {i % 5, i, 9999999 - i, 30000 + i}[i % 4]);
            }
            phone.call(pass == 0 ? "GameProgress.saveProgress" : "GameProgress.loadProgress");
        }
        assertEquals(17, gp("currentLevel"));
        assertEquals(321, gp("totalScore"));
        for (int i = 0; i < 100; i++) {
            assertEquals(new int[] {i % 5, i, 9999999 - i, 30000 + i}[i % 4], gp("best" + records[i % 4] + "[" + i / 4 + "]"));
        }
        assertEquals(50, gp("totalCounts"));
        assertEquals(1225 / 18, gp("averageScore"));
        phone.call("GameProgress.deleteStore");
        phone.call("GameProgress.loadProgress");
        assertEquals(1, gp("currentLevel"));
        assertEquals(0, gp("bestTimes[24]"));
        assertEquals(0, gp("totalCounts"));
    }

    /**
     * The index 3 * 13 + 2 reads column-major with the title map's 13 rows. Each case gives a tile
     * id, a point inside the tile and the expected kind and solidity; id 3 is solid at y 7 but not
     * y 6 for x 14. The player's probe is solid-footed only with the feet 1 px above the tile top,
     * not 2 px or 0 px. A spawned lift reports kind 0 at its box and becomes
     * PlayerControl.carried, while 2 px left of it is -1. Touching rectangle edges count as
     * overlap, and sinFixed is odd.
     */
    @Test
    public void tileKindsDecideWhatIsSolidAndALiftIsGroundThatCarriesThePlayer() throws Exception {
        phone = Phone.start();
        phone.waitFor("title map", () -> get("TileMap.mapHeight") == 13, 3000);
        phone.set("MathUtil.paused", true); // the loop only draws once the frame in flight ends
        phone.frames(2);
        String cell = "TileMap.tileData[" + (3 * 13 + 2) + "]"; // column 3, row 2: x 48..63, y 32..47
        int[][] cases = { // tile id, x and y inside the tile; kind, solid
                {-1, 8, 8, -1, 0}, {12, 0, 0, 0, 1}, {10, 15, 15, 0, 1}, {23, 8, 8, 1, 1}, {33, 8, 8, 12, 1},
                {3, 0, 1, 5, 1}, {3, 14, 6, 5, 0}, {3, 14, 7, 5, 1}, {28, 8, 8, 13, 1}, {40, 8, 8, -1, 0}};
        for (int[] c : cases) {
            phone.set(cell, c[0]);
            int px = (48 + c[1]) << 8, py = (32 + c[2]) << 8;
            assertEquals(Arrays.toString(c), c[3], phone.call("TileMap.getTileKind", px, py));
            assertEquals(Arrays.toString(c), c[4] == 1, phone.call("TileMap.isSolid", px, py));
        }
        phone.set(cell, 12);
        Object player = phone.get("PlayerControl.player");
        for (int above = 2; above >= 0; above--) { // the player's probe (bottom centre of the box) above the tile
            phone.call("Actor.updateProbe", player);
            phone.set("PlayerControl.player.x", get("PlayerControl.player.x") + (56 << 8) - get("Actor.px"));
            phone.set("PlayerControl.player.y", get("PlayerControl.player.y") + (32 - above << 8) - get("Actor.py"));
            assertEquals("feet " + above + " px over", above == 1, phone.call("Actor.isOnGround", player));
        }
        Object lift = phone.call("Actor.spawn", (byte) 1, 200 << 8, 20 << 8, 8, 0, 3, 1);
        int liftX = 200 + get("ResourceLoader.entityBoxX[1]");
        int liftY = 28 + get("ResourceLoader.entityBoxY[1]");
        assertEquals(0, phone.call("TileMap.getTileKind", liftX << 8, liftY << 8));
        assertTrue(lift == phone.get("PlayerControl.carried"));
        assertEquals(-1, phone.call("TileMap.getTileKind", (liftX - 2) << 8, liftY << 8));
        assertTrue((Boolean) phone.call("MathUtil.rectsOverlap", 0, 0, 10, 10, 10, 10, 5, 5));
        assertFalse((Boolean) phone.call("MathUtil.rectsOverlap", 0, 0, 10, 10, 11, 0, 5, 5));
        assertEquals(-(int) phone.call("MathUtil.sinFixed", 30), phone.call("MathUtil.sinFixed", -30));
    }
}
