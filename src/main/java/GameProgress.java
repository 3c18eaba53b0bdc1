/*
 * Tracks the current run's counters, lives and timer, draws the in-game HUD and the result screen,
 * and keeps per-level best results that persist in the record store named "HF". A run starts with
 * resetRun and grows through addScorePoint, addBonus and addLives. setTime formats a finished
 * time, and commitRun folds new bests into the 25-slot arrays indexed by currentLevel - 1,
 * rewriting the store when anything improved. loadProgress reads the store back into those arrays.
 * All state is static and shared with other classes; Transition, for example, reads dirty,
 * currentLevel and distance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameProgress {
    public static int averageScore = 0;
    public static int totalCounts = 0;
    public static int totalDistance = 0;
    public static long totalTime;
    public static int tempTime;
    public static boolean dirty = false;
    public static boolean ready = false;
    public static int currentLevel = 0;
    public static int totalScore = 0;
    /**
     * The four best arrays hold one slot per level at index currentLevel - 1; readRecords and
     * rewriteRecords cover all 25 slots, while getUnlockedLevel looks only at the first 20.
     */
    public static int[] bestCounts = new int[25];
    public static int[] bestScores = new int[25];
    /**
     * 0 means no finishing time; commitRun never stores a run time of 0.
     */
    public static int[] bestTimes = new int[25];
    public static int[] bestDistances = new int[25];
    /**
     * Records are read into this 7-byte buffer, so each saved decimal value must be at most 7
     * characters long.
     */
    public static byte[] recordBuffer = new byte[7];
    public static RecordStore recordStore = null;
    public static int points = 0;
    public static int bonusCount = 0;
    public static int distance = 0;
    /**
     * Base for elapsedMillis; resumeTimer moves it forward so that paused time is not counted.
     */
    public static long startTime;
    public static long elapsedMillis;
    public static long pausedOffset;
    public static int levelTime = 0;
    public static String timeText;
    public static int lives = 0;
    public static boolean hintShown = false;
    /**
     * Vertical offset added to HUD drawing; a negative value puts the HUD above the screen, and
     * updateSlide eases it back to 0.
     */
    public static int slideOffset;
    public static int savedBonusCount = 0;
    public static int savedPoints = 0;
    public static int savedDistance = 0;

    /**
     * Starts a run with 3 lives and every counter at 0; slideOffset -400 makes the HUD slide in
     * from above as updateSlide runs.
     */
    public static final void resetRun() {
        points = 0;
        bonusCount = 0;
        distance = 0;
        levelTime = 0;
        lives = 3;
        savedBonusCount = 0;
        savedPoints = 0;
        savedDistance = 0;
        slideOffset = -400;
    }

    public static final void  paintHud(Graphics graph) {
        int hudY = 16;
        // Bonus levels draw no percent or count row, so the lives row moves up from y 16 to y 1.
        if (isBonusLevel(currentLevel))
            hudY = 1;

        // Each life icon is a 15x13 window onto images[23]. Image x offsets -51, -36 and -21
        // against clip x 1, 16 and 31 all put sheet column 52 in the window. Drawing 13 px higher
        // shows the lower icon instead, which marks a lost life.
        graph.setClip(1, hudY + slideOffset, 15, 13);
        if (lives >= 1) {
            graph.drawImage(ResourceLoader.images[23], -51, hudY + slideOffset - 0, 20);
        } else {
            graph.drawImage(ResourceLoader.images[23], -51, hudY + slideOffset - 13, 20);
        }

        graph.setClip(16, hudY + slideOffset, 15, 13);
        if (lives >= 2) {
            graph.drawImage(ResourceLoader.images[23], -36, hudY + slideOffset - 0, 20);
        } else {
            graph.drawImage(ResourceLoader.images[23], -36, hudY + slideOffset - 13, 20);
        }

        graph.setClip(31, hudY + slideOffset, 15, 13);
        if (lives >= 3) {
            graph.drawImage(ResourceLoader.images[23], -21, hudY + slideOffset - 0, 20);
        } else {
            graph.drawImage(ResourceLoader.images[23], -21, hudY + slideOffset - 13, 20);
        }
        if (!isBonusLevel(currentLevel)) {
            // The percent icon window shows the sheet from (102, 19), and the count icon window
            // shows it from (64, 23).
            graph.setClip(31, 2 + slideOffset, 14, 14);
            graph.drawImage(ResourceLoader.images[23], -71, 2 + slideOffset - 19, 20);
            paintPercent(graph, points, 0, true);
            graph.setClip(1, 1 + slideOffset, 19, 14);
            graph.drawImage(ResourceLoader.images[23], -63, 1 + slideOffset - 23, 20);
            paintCount(graph, bonusCount, true);
        }
        // Distance is drawn with align 0 so that it slides with the HUD; updateElapsed only
        // refreshes elapsedMillis.
        paintNumber(graph, distance, 0);
        updateElapsed(graph);
    }

    public static final void paintBoardLabel(Graphics graph) {
        // When GameMenu.level is 0, a 56x23 piece of images[13] is shown. Otherwise the localized
        // string is centred at 8 px per character, with length / 2 rounding down; 11 characters
        // give x = halfScreenWidth - 40.
        if (GameMenu.level == 0) {
            graph.setClip(Layout.labelLeftX, 50, 56, 23);
            graph.drawImage(ResourceLoader.images[13], Layout.labelLeftX - 0, 50, 0);
        } else {
            MathUtil.drawText(ResourceLoader.localeStrings[261], GameScreen.halfScreenWidth - ResourceLoader.localeStrings[261].length() / 2 * 8, 50, 0, 21, graph);
        }
    }

    /**
     * Same pattern as paintBoardLabel, using the 37 px wide piece that starts 56 px into
     * images[13].
     */
    public static final void  paintResultLabel(Graphics graph) {
        if (GameMenu.level == 0) {
            graph.setClip(Layout.resultLabelLeftX, 50, 37, 23);
            graph.drawImage(ResourceLoader.images[13], Layout.resultLabelLeftX - 56, 50, 0);
        } else {
            MathUtil.drawText(ResourceLoader.localeStrings[262], GameScreen.halfScreenWidth - ResourceLoader.localeStrings[262].length() / 2 * 8, 50, 0, 21, graph);
        }
    }

    public static final void  paintLevelLabel(Graphics graph) {
        if (GameMenu.level == 0) {
            graph.setClip(Layout.buttonLeftX, 36, 101, 23);
            graph.drawImage(ResourceLoader.images[13], Layout.buttonLeftX - 93, 36, 0);
        } else {
            MathUtil.drawText(ResourceLoader.localeStrings[263], GameScreen.halfScreenWidth - ResourceLoader.localeStrings[263].length() / 2 * 8, 36, 0, 21, graph);
        }
    }

    /**
     * String 9 is centred at 7 px per character; the two images[13] pieces start at sheet columns
     * 194 and 219.
     */
    public static final void  paintMenuPanel(Graphics graph) {
        MathUtil.drawText(ResourceLoader.localeStrings[9], GameScreen.screenWidth / 2 - ResourceLoader.localeStrings[9].length() / 2 * 7, 170, 0, 21, graph);
        if (GameMenu.level == 0) {
            graph.setClip(Layout.wideLeftX, 51, 25, 23);
            graph.drawImage(ResourceLoader.images[13], Layout.wideLeftX - 194, 51, 0);
            graph.setClip(Layout.centerX, 51, 33, 23);
            graph.drawImage(ResourceLoader.images[13], Layout.centerX - 219, 51, 0);
        } else {
            MathUtil.drawText(ResourceLoader.localeStrings[264], GameScreen.halfScreenWidth - ResourceLoader.localeStrings[264].length() / 2 * 7, 51, 0, 21, graph);
        }
        GameMenu.drawLeftButton(graph);
        GameMenu.drawRightButton(graph);
    }

    /**
     * Clears the screen to white and draws the level name, the stats and the time, then pins the
     * player actor beside them and draws and advances all actors.
     */
    public static final void  paintResultScreen(Graphics graph) {
        graph.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        graph.setColor(0xFFFFFF);
        graph.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        int scoreY = 0;
        int starX = 0;
        int starCount = 0;
        if (GameMenu.level == 0) {
            graph.setClip(Layout.buttonLeftX, 10, 101, 23);
            graph.drawImage(ResourceLoader.images[13], Layout.buttonLeftX - 93, 10, 0);
        } else {
            MathUtil.drawText(ResourceLoader.localeStrings[263], GameScreen.halfScreenWidth - ResourceLoader.localeStrings[263].length() / 2 * 8, 20, 0, 21, graph);
        }
        MathUtil.drawText(ResourceLoader.localeStrings[17 + currentLevel], GameScreen.halfScreenWidth - ResourceLoader.localeStrings[17 + currentLevel].length() / 2 * 7, 42, 0, 21, graph);
        if (!isBonusLevel(currentLevel)) {
            graph.setClip(GameScreen.halfScreenWidth - 52, 58, 26, 18);
            graph.drawImage(ResourceLoader.images[23], GameScreen.halfScreenWidth - 52 - 0, 58, 20);
            MathUtil.drawText(bonusCount + "", GameScreen.halfScreenWidth - 52 + 26 + 3, 60, 1, 22, graph);
            graph.setClip(GameScreen.halfScreenWidth, 55, 15, 21);
            graph.drawImage(ResourceLoader.images[23], GameScreen.halfScreenWidth - 121, 55, 20);
            MathUtil.drawText(points + "%", GameScreen.halfScreenWidth + 15 + 3, 60, 1, 22, graph);
        }
        // A level time of 0 is formatted as -:--, and setTime leaves points unscaled when the time
        // is 0.
        if (levelTime == 0) {
            setTime(levelTime, true);
        }
        // The text sits 15 px right of centre to leave room for the 19x19 icon drawn 3 px to its
        // left, taken from column 102 of images[23].
        MathUtil.drawText(timeText, GameScreen.halfScreenWidth - timeText.length() / 2 * 8 + 15, 89, 0, 21, graph);
        graph.setClip(GameScreen.halfScreenWidth - timeText.length() / 2 * 8 + 15 - 3 - 19, 82, 19, 19);
        graph.drawImage(ResourceLoader.images[23], GameScreen.halfScreenWidth - timeText.length() / 2 * 8 + 15 - 3 - 19 - 102, 82, 20);
        MathUtil.drawText(ResourceLoader.localeStrings[15], GameScreen.halfScreenWidth - ResourceLoader.localeStrings[15].length() / 2 * 8, 165, 0, 21, graph);
        paintNumber(graph, distance, 4);
        // The player is pinned at a fixed offset from the camera. If it is not there yet, this is
        // the first frame, so velocity is cleared and a pose is chosen once; later calls only
        // re-pin it.
        if (PlayerControl.player.x != Camera.camX - 3840) {
            PlayerControl.player.x = Camera.camX - 3840;
            PlayerControl.player.y = Camera.camY + 1280;
            PlayerControl.player.velX = 0;
            PlayerControl.player.velY = 0;
            // Screens taller than 220 px place the player a further 8960 units down.
            if (GameScreen.screenHeight > 220) {
                PlayerControl.player.y += 8960;
            }
            // Counts from 0 to 5 each pick a frame; any other count keeps the current frame.
            switch (bonusCount) {
                case 0:
                    PlayerControl.setFrame(5);
                    break;
                case 1:
                    PlayerControl.setFrame(6);
                    break;
                case 2:
                    PlayerControl.setFrame(0);
                    break;
                case 3:
                    PlayerControl.setFrame(11);
                    break;
                case 4:
                    PlayerControl.setFrame(10);
                    break;
                case 5:
                    PlayerControl.setFrame(1);
                    break;
                default:
                    break;
            }
            // On bonus levels, frame 1 overrides the choice made from the count.
            if (isBonusLevel(currentLevel)) {
                PlayerControl.setFrame(1);
            }
        } else {
            PlayerControl.player.x = Camera.camX - 3840;
            PlayerControl.player.y = Camera.camY + 1280;
            if (GameScreen.screenHeight > 220) {
                PlayerControl.player.y += 8960;
            }
        }
        // Actors are drawn first and then advanced by one step.
        Actor.render(graph);
        Actor.updateAll();
    }

    public static final void paintPercent(Graphics graph, int value, int xStart, boolean inGame) {
        int baseY;
        if (inGame) {
            // Raw points become a percentage of TileMap.pointsTotal, so 15 of 60 shows as 25%;
            // when pointsTotal is 0, the raw value is drawn.
            if (TileMap.pointsTotal > 0) value = value * 100 / TileMap.pointsTotal;
            baseY = slideOffset;
        } else {
            // Outside the game the passed xStart is replaced by a fixed offset, and a different
            // set of drawText arguments is used.
            xStart = -59;
            baseY = -54;
        }
        if (inGame)
            MathUtil.drawText(value + "%", 46 + xStart, 3 + baseY, 0, 21, graph);
        else
            MathUtil.drawText(value + "%", 46 + xStart, 3 + baseY, 1, 22, graph);
    }

    public static final void paintCount(Graphics graph, int value, boolean inGame) {
        int xStart = 0;
        int baseY;
        if (inGame) {
            baseY = slideOffset;
        } else {
            xStart = -36;
            baseY = -55;
        }
        if (inGame)
            MathUtil.drawText(value + "", 21 - xStart, 3 + baseY, 0, 21, graph);
        else
            MathUtil.drawText(value + "", 21 - xStart, 3 + baseY, 1, 22, graph);
    }

    public static final void paintNumber(Graphics graph, int value, int align) {
        int columnWidth = 0;
        // Each extra digit moves the start about 10 px left so that numbers end near the same x:
        // 250 gives 21 and 12345 gives 40. Values under 10, negatives included, use 0.
        if (value >= 10000) {
            columnWidth = 40;
        }
        else if (value >= 1000) {
            columnWidth = 31;
        }
        else if (value >= 100) {
            columnWidth = 21;
        }
        else if (value >= 10) {
            columnWidth = 11;
        }
        // Align 0 follows the sliding HUD and 1 to 3 are fixed spots; any other value, such as the
        // 4 that paintResultScreen passes, draws at y 180.
        if (align == 0)
            MathUtil.drawText(value + "", Layout.rightEdgeX - columnWidth, 1 + slideOffset, 1, 22, graph);
        else if (align == 1)
            MathUtil.drawText(value + "", GameScreen.screenWidth / 3 * 2 - 13 + 15 + 3 + 6 - columnWidth, 46 + GameScreen.screenHeight - 56 - 20 - 6 + 5, 1, 22, graph);
        else if (align == 2)
            MathUtil.drawText(value + "", Layout.rightEdgeX - columnWidth, 1, 1, 22, graph);
        else if (align == 3)
            MathUtil.drawText(value + "", 21, 18, 1, 22, graph);
        else
            MathUtil.drawText(value + "", GameScreen.screenWidth / 3 * 2 - 52 + 15 + 5 + 6 - columnWidth + 13, 180, 1, 22, graph);
    }

    public static final void updateElapsed(Graphics graph) {
        elapsedMillis = System.currentTimeMillis() - startTime;
    }

    /**
     * Stores the negative elapsed time. Started at 1000 and paused at 6000 gives -5000; resuming
     * at 9000 sets startTime to 4000, so elapsed time continues from 5000.
     */
    public static final void pauseTimer(){
        pausedOffset = startTime - System.currentTimeMillis();
    }

    public static final void resumeTimer(){
        // Without an earlier pauseTimer call, the offset is whatever was stored last (0 at first),
        // which restarts the count from now.
        startTime = System.currentTimeMillis() + pausedOffset;
    }

    /**
     * Each step closes one fifth of the gap plus 1 px: -400 becomes -319, then -255, and so on.
     * The step never exceeds the gap, so the offset lands exactly on 0 and never passes it.
     */
    public static final void updateSlide() {
        if (slideOffset < 0) {
            slideOffset += -slideOffset / 5 + 1;
        }

        // Running out of lives while in state 1 requests state 6 and hides the HUD at -100.
        if (MathUtil.currentState == 1 && lives <= 0) {
            MathUtil.requestState((byte)6, false);
            slideOffset = -100;
        }

        // The HUD stays hidden while a transition is in its covering phase.
        if (Transition.phase == 1)
            slideOffset = -100;
    }

    /**
     * Each point also adds 10 to distance and each bonus adds 500, so distance accumulates both.
     */
    public static final void addScorePoint(){
        points++;
        addDistance(10);
    }

    public static final void addBonus(){
        bonusCount++;
        addDistance(500);
    }

    public static final void addDistance(int amt){
        distance += amt;
    }

    /**
     * Capped at 3 but not floored; a negative amount can take lives to 0 or below, which
     * updateSlide acts on.
     */
    public static final void addLives(int amt){
        lives += amt;
        if (lives > 3)
            lives = 3;
    }

    public static final int getLives(){
        return lives;
    }

    public static final void commitRun(){
        int changed = 0;
        // currentLevel must be at least 1, or the index becomes -1.
        if (points > bestScores[currentLevel - 1]) {
            // Scores must stay within short range (32767) and counts within byte range (127) to be
            // stored unchanged.
            bestScores[currentLevel - 1] = (short)points;
            changed = 1;
        }

        if (bonusCount > bestCounts[currentLevel - 1]) {
            bestCounts[currentLevel - 1] = (byte)bonusCount;
            changed = 1;
        }

        // Lower times are better; 0 in the table means none yet, so any nonzero run time fills it.
        if ((levelTime < bestTimes[currentLevel - 1] || bestTimes[currentLevel - 1] == 0) && levelTime != 0) {
            bestTimes[currentLevel - 1] = levelTime;
            changed = 1;
        }

        if (distance > bestDistances[currentLevel - 1]) {
            bestDistances[currentLevel - 1] = (short)distance;
            changed = 1;
        }

        if (changed == 1) {
            totalScore = 0;
            averageScore = 0;
            totalCounts = 0;
            totalDistance = 0;
            totalTime = 0;

            // Sums all 25 slots. With 18 levels at score 100 and 5 counts each: (1800 + 90 * 10) /
            // 1800 gives totalScore 1, and 1800 / 18 gives averageScore 100.
            for (int i = 0; i < 25; i++) {
                totalScore += bestScores[i];
                totalScore += bestCounts[i] * 10;
                averageScore += bestScores[i];

                totalCounts += bestCounts[i];
                totalTime += bestTimes[i];
                totalDistance += bestDistances[i];
            }

            totalScore /= 1800;
            averageScore /= 18;
            // The store is rewritten only after an improvement, but dirty is cleared either way.
            saveProgress();
        }

        dirty = false;
    }

    /**
     * Clears the counters but loads the level's best time into levelTime; requires currentLevel >=
     * 1.
     */
    public static final void restartLevel() {
        points = 0;
        bonusCount = 0;
        levelTime = bestTimes[currentLevel - 1];
        distance = 0;
    }

    /**
     * Returns one past the highest level among the first 20 slots that has a best time, capped at
     * 20. A best time at index 4 gives 6, one at index 19 gives 20, and none gives 1; cheatMode
     * always gives 20.
     */
    public static final int getUnlockedLevel()
    {
        if (HappyFeet.cheatMode)
            return 20;

        for (int i = 19; i >= 0; i--) {
            if (bestTimes[i] != 0) {
                if (i + 2 > 20)
                    return 20;
                return i + 2;
            }

        }
        return 1;
    }

    public static final void setTime(long time, boolean current) {
        // Each call with a nonzero time divides points again, so call it once per finished run: 30
        // of 40 points become 75.
        if (TileMap.pointsTotal > 0 && time != 0)
            points = points * 100 / TileMap.pointsTotal;
        String timeStr = "";
        int seconds = 0;
        int minutes = 0;
        if (current) {
            // The long is narrowed through its decimal string; a value outside int range throws
            // NumberFormatException.
            levelTime = Integer.parseInt(String.valueOf(time));
            // The time is in milliseconds: 83500 gives 83 s, shown as 1:23, and 5000 gives 0:05.
            seconds = levelTime / 1000 % 60;
            minutes = levelTime / 1000 / 60;
        } else {
            tempTime = Integer.parseInt(String.valueOf(time));
            seconds = tempTime / 1000 % 60;
            minutes = tempTime / 1000 / 60;
        }
        // A zero time shows -:-- and 10 minutes or more shows 9:59, whichever mode is used.
        if (minutes == 0 && seconds == 0)
            timeText = "-:--";
        else if (minutes > 9)
            timeText = "9:59";
        else {
            if (seconds <= 9) {
                timeStr = minutes + ":0" + seconds;
            } else {
                timeStr = minutes + ":" + seconds;
            }

            // The m:ss text is stored only when current is true.
            if (current)
                timeText = timeStr;
        }
    }

    /**
     * When loading, only record 1 is used, and it sets currentLevel. When saving, any existing
     * store is deleted and recreated, so it then holds just the level record.
     */
    public static final void transferRecords(boolean save) {
        if (!save) {
            try {
                recordStore = RecordStore.openRecordStore("HF", true);
                for (int j = 0; j < recordBuffer.length; j++)
                    recordBuffer[j] = 0;

                int i2;
                for (i2 = 1; i2 <= recordStore.getNumRecords(); i2++) {
                    // getRecord fills recordBuffer, so a record longer than 7 bytes throws, and
                    // the catch ends the whole load.
                    int length = recordStore.getRecord(i2, recordBuffer, 0);
                    int value = Integer.parseInt(new String(recordBuffer, 0, length));
                    if (i2 == 1)
                        currentLevel = value;
                }

                if (recordStore.getNumRecords() <= 0) {
                    currentLevel =  1;
                }
                recordStore.closeRecordStore();
            } catch (Exception foo) {

            }
        } else {
            // listRecordStores returns null when the suite owns no stores; a failed delete is
            // ignored.
            if (RecordStore.listRecordStores() != null) {
                try {
                    RecordStore.deleteRecordStore("HF");
                } catch (Exception ex2) {

                }
            }
            try {
                recordStore = RecordStore.openRecordStore("HF", true);
                String rec = (currentLevel) + "";
                byte[] buf = rec.getBytes();
                recordStore.addRecord(buf, 0, buf.length);
                recordStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The store must be open before readRecords and is closed afterwards.
     */
    public static final void loadProgress() {
        openStore();
        readRecords();
        closeStore();
    }

    public static final void saveProgress() {
        rewriteRecords();
    }

    public static final void openStore(){
        try {
            recordStore = RecordStore.openRecordStore("HF", true);
        } catch (Exception e) {

        }
    }

    public static final void closeStore(){
        try {
            recordStore.closeRecordStore();
        } catch (Exception localException1) {

        }
    }

    public static final void deleteStore(){
        if (RecordStore.listRecordStores() != null)
            try {
                RecordStore.deleteRecordStore("HF");
            } catch (Exception e) {

            }
    }

    /**
     * Deleting and recreating the store restarts record IDs at 1, which readRecords depends on. ID
     * 1 holds the level and ID 2 totalScore, then count, score, time and distance follow for each
     * of the 25 levels, 102 records in all.
     */
    public static final void rewriteRecords(){
        deleteStore();
        openStore();
        try {
            String rec = currentLevel + "";
            byte[] buf = rec.getBytes();
            recordStore.addRecord(buf, 0, buf.length);
            rec = totalScore + "";
            buf = rec.getBytes();
            recordStore.addRecord(buf, 0, buf.length);
            for (int i = 0; i < bestCounts.length; i++) {
                rec = bestCounts[i] + "";
                buf = rec.getBytes();
                recordStore.addRecord(buf, 0, buf.length);
                rec = bestScores[i] + "";
                buf = rec.getBytes();
                recordStore.addRecord(buf, 0, buf.length);
                rec = bestTimes[i] + "";
                buf = rec.getBytes();
                recordStore.addRecord(buf, 0, buf.length);
                rec = bestDistances[i] + "";
                buf = rec.getBytes();
                recordStore.addRecord(buf, 0, buf.length);
            }
        } catch (Exception localException) {
        }
        closeStore();
    }

    public static final void readRecords(){
        try {
            for (int i = 0; i < recordBuffer.length; i++)
                recordBuffer[i] = 0;
            int j = 0;
            int i2;
            // Record 1 is the level, record 2 the total score, then four records per level
            for (i2 = 1; i2 <= recordStore.getNumRecords(); i2++) {
                // Worked mapping: IDs 3, 4, 5 and 6 go to bestCounts[0], bestScores[0],
                // bestTimes[0] and bestDistances[0]; ID 7 starts the next index with
                // bestCounts[1].
                j = recordStore.getRecord(i2, recordBuffer, 0);
                int value = Integer.parseInt(new String(recordBuffer, 0, j));
                if (i2 == 1)
                    currentLevel = value;
                else if (i2 == 2)
                    totalScore = value;
                else if ((i2 + 1) % 4 == 0)
                    bestCounts[(i2 + 1) / 4 - 1] = value;
                else if ((i2 + 1) % 4 == 1)
                    bestScores[(i2 + 1) / 4 - 1] = value;
                else if ((i2 + 1) % 4 == 2)
                    bestTimes[(i2 + 1) / 4 - 1] = value;
                else if ((i2 + 1) % 4 == 3)
                    bestDistances[(i2 + 1) / 4 - 1] = value;
            }
            // An empty store resets everything to level 1 with no bests.
            if (recordStore.getNumRecords() <= 0) {
                currentLevel = 1;
                totalScore = 0;
                for (int i3 = 0; i3 < bestCounts.length; i3++) {
                    bestCounts[i3] = 0;
                    bestScores[i3] = 0;
                    bestTimes[i3] = 0;
                    bestDistances[i3] = 0;
                }
            }
        } catch (Exception localException1) {
        }
        // Recomputed from the arrays even if reading failed part way, whereas totalScore keeps the
        // value that was read.
        averageScore = 0;
        totalCounts = 0;
        for (int i = 0; i < 25; i++) {
            averageScore += bestScores[i];
            totalCounts += bestCounts[i];
        }
        averageScore /= 18;
    }

    /**
     * Levels 1, 4, 8, 12, 14, 17 and 20 are bonus levels, which hide the percent and count
     * displays.
     */
    public static final boolean isBonusLevel(int level){
        if ((level == 1) || (level == 4) || (level == 8) || (level == 12) || (level == 14) || (level == 17) || (level == 20)) {
            return true;
        }
        return false;
    }
}
