/*
 * Drives the menus as static state: loadLabels fills labels and the per-group sizes in itemCounts
 * from a resource, update turns the pending key from GameScreen into cursor moves, menu changes,
 * volume and language changes, and render draws the current group around the cursor. menuState
 * picks the group, and the group's first label is found by summing the sizes of the groups before
 * it, so itemCounts must match the label order read from the file. Language switches are queued in
 * pendingAction and carried out at the start of the next update call. While pendingInit is false
 * the menu is closed and render only draws a small corner icon.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class GameMenu {

    /**
     * Number of labels in each menu group, indexed by menuState; with the level 5 table group 0
     * spans 11 labels, the six language names plus five volume words, and menu 0 shows only its
     * first six.
     */
    public static int[] itemCounts = new int[9];
    /**
     * Menu group being shown; -1 makes render draw nothing.
     */
    public static byte menuState = 0;
    public static int cursor = 0;
    /**
     * True while a menu is open; false makes render draw only the gameplay corner icon.
     */
    public static boolean pendingInit = true;
    /**
     * Index of the loaded language, 0 to 5; loadLabels assigns it before anything else reads it.
     */
    public static int level = 0;
    public static boolean pendingVersionExpand = false;
    /**
     * Queued language load, 0 for none: 1 loads the language under the cursor, 2 and 4 step down
     * and up, 3 and 5 wrap to language 5 and 0.
     */
    public static int pendingAction = 0;
    /**
     * Holds at most 39 lines: six language names, five volume words at 6 to 10, then the menu
     * groups in order.
     */
    public static String[] labels = new String[39];

    /**
     * Rebuilds labels and itemCounts for a language by scanning every line of the resource and
     * keeping only the lines the filter selects; on any exception the stack trace is printed and
     * the arrays keep whatever was filled so far.
     */
    public static final void loadLabels(int language) {
        level = language;
        try {
            DataInputStream dataIn = new DataInputStream(HappyFeet.instance.getClass().getResourceAsStream("/m.txt"));

            int labelIndex = 0;
            int groupIndex = 0;
            int groupStart = 0;
            int lineNum = 0;

            // The byte read here is dropped; after a CR LF line end it is the LF the inner loop
            // stopped short of. Reading also stops once 39 labels are stored.
            while ((dataIn.read()) != -1 && labelIndex < labels.length) {

                StringBuffer sb = new StringBuffer();
                int ch;
                while ( ( ch = dataIn.read()) != -1 && (char) ch != '\n' && (char) ch != '\r') {
                    sb.append((char) ch);
                }

                // Keep the six language names, the chosen language's five volume words and its menu block
                if (lineNum < 6 || lineNum >= 6 + level * 5 && lineNum < 11 + level * 5 || lineNum >= 36 + level * 36) {

                    // "~" closes a menu group; its size is the number of labels read since the last one
                    if (sb.toString().equals("~")) {
                        // The first group's size counts from label 0, so it includes the language
                        // names and volume words; a marker after 11 labels gives itemCounts[0] =
                        // 11.
                        itemCounts[groupIndex] = labelIndex - groupStart;
                        groupIndex++;
                        groupStart = labelIndex;
                    } else {
                        labels[labelIndex] = sb.toString();
                        labelIndex++;
                    }
                }

                // lineNum counts every line, including skipped ones and markers, so for level 2
                // the kept lines are 0 to 5, 16 to 20 and 108 onward, until the 39-label cap ends
                // the loop.
                lineNum++;
            }
            dataIn.close();

            // Groups 6 and 8 back the two-choice confirm menus and are fixed at two entries
            // whatever the markers gave.
            itemCounts[6] = 2;
            itemCounts[8] = 2;

            // Language 5 overrides the marker counts with a fixed table; its sizes sum to 39,
            // exactly the capacity of labels.
            if (level == 5) {
                itemCounts[0] = 11;
                itemCounts[1] = 2;
                itemCounts[2] = 8;
                itemCounts[3] = 3;
                itemCounts[4] = 2;
                itemCounts[5] = 5;
                itemCounts[6] = 2;
                itemCounts[7] = 4;
                itemCounts[8] = 2;
            }

            System.gc();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the open menu as up to three centred rows with a highlight bar; text rows sit at
     * screenHeight - 99 + 20 * row plus yOffset and yBias2, and the bar is drawn first so the text
     * lands on top.
     */
    public static final void render(Graphics g) {

        if (!pendingInit) {

            // The corner icon is skipped in states 6, 4, 10 and 8, in state 2 once no lives
            // remain, and while a transition runs.
            if (MathUtil.currentState != 6 && MathUtil.currentState != 4 && MathUtil.currentState != 10 && MathUtil.currentState != 8 && (MathUtil.currentState != 2 || MathUtil.currentState == 2 && GameProgress.getLives() > 0) && Transition.phase == 0) {
                if (ResourceLoader.images[3] != null) {
                    // The clip limits drawing to a 10 by 5 slice of image 3; the shifted draw
                    // origin picks which part of the sheet shows through.
                    g.setClip(
                            GameScreen.screenWidth - 3 - 10,
                            GameScreen.screenHeight - 3 - 5,
                            10,
                            5
                    );
                    g.drawImage(
                            ResourceLoader.images[3],
                            GameScreen.screenWidth - 3 - 10 - 20,
                            GameScreen.screenHeight - 3 - 5 - 19,
                            0
                    );
                }

            }

            return;
        }

        if (menuState == -1) {
            return;
        }
        int yOffset = 0;
        // States 5 and 6 are drawn over a frame, with the rows moved down 25 pixels on screens at
        // least 208 high.
        if (menuState == 5 || menuState == 6) {

            MathUtil.drawFrame(g, 0, 17, GameScreen.screenHeight, 56);

            if (GameScreen.screenHeight >= 208) {
                yOffset = 25;
            } else {
                yOffset = 0;
            }
        } else {

            yOffset = 15;
            // Each 9 by 8 clip shows one tile of image 3, selected by shifting the whole image 103
            // or 112 pixels left.
            g.setClip(Layout.sideRightX, Layout.bottomY, 9, 8);
            g.drawImage(
                    ResourceLoader.images[3],
                    Layout.sideRightX - 103,
                    Layout.bottomY - 0,
                    0
            );
            g.setClip(Layout.sideRightAltX, Layout.lowestY, 9, 8);
            g.drawImage(
                    ResourceLoader.images[3],
                    Layout.sideRightAltX - 112,
                    Layout.lowestY - 0,
                    0
            );
        }

        g.setColor(3264761);
        int yBias2 = 0;
        // The two-choice menus 1, 4, 6 and 8 sit 10 pixels lower, leaving room for the prompt row
        // drawn above them.
        if (menuState == 1 || menuState == 4 || menuState == 6 || menuState == 8) {
            yBias2 = 10;
        }

        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // In the two-choice menus, and in menu 5 during state 5, the list starts at the first
        // entry and the bar follows the cursor at 20 pixels per step; cursor 1 puts it at
        // screenHeight - 80 plus the offsets.
        if (menuState == 1 || menuState == 4 || menuState == 6 || menuState == 8 || menuState == 5 && MathUtil.currentState == 5) {
            g.fillRect(18,
                    GameScreen.screenHeight - 100 + 20 * cursor+ yOffset + yBias2,
                    GameScreen.screenWidth - 19 - 18,
                    12);
            g.setColor(9033215);
            g.drawRect(18,
                    GameScreen.screenHeight - 100 + 20 * cursor+ yOffset + yBias2,
                    GameScreen.screenWidth - 19 - 18,
                    12);

            g.setClip(2,
                    GameScreen.screenHeight - 100 + 20 * cursor+ yOffset + yBias2 - 1,
                    19,
                    14);
            // Image 23 supplies the arrow pieces at each end of the bar, again chosen by a 19 by
            // 14 clip and a shifted draw origin.
            g.drawImage(
                    ResourceLoader.images[23],
                    -62,
                    GameScreen.screenHeight - 100 + 20 * cursor+ yOffset + yBias2 - 1 - 23,
                    0
            );
            g.setClip(GameScreen.screenWidth - 19 - 2,
                    GameScreen.screenHeight - 100 + 20 * cursor+ yOffset + yBias2 - 1,
                    19,
                    14);

            g.drawImage(
                    ResourceLoader.images[23],
                    GameScreen.screenWidth - 19 - 2 - 116,
                    GameScreen.screenHeight - 100 + 20 * cursor+ yOffset + yBias2 - 1 - 23,
                    0
            );
        } else {

            // Elsewhere the list scrolls instead: the bar stays on the middle row at screenHeight
            // - 80, behind text row 1 at screenHeight - 79, and the selected entry is drawn there.
            g.fillRect(18,
                    GameScreen.screenHeight - 80 + yOffset + yBias2,
                    GameScreen.screenWidth - 19 - 18,
                    12);
            g.setColor(9033215);
            g.drawRect(18,
                    GameScreen.screenHeight - 80 + yOffset + yBias2,
                    GameScreen.screenWidth - 19 - 18,
                    12);
            g.setClip(2,
                    GameScreen.screenHeight - 80 + yOffset + yBias2 - 1,
                    19,
                    14);
            g.drawImage(
                    ResourceLoader.images[23],
                    -62,
                    GameScreen.screenHeight - 80 + yOffset + yBias2 - 1 - 23,
                    0
            );
            g.setClip(GameScreen.screenWidth - 19 - 2,
                    GameScreen.screenHeight - 80 + yOffset + yBias2 - 1,
                    19,
                    14);

            g.drawImage(
                    ResourceLoader.images[23],
                    GameScreen.screenWidth - 19 - 2 - 116,
                    GameScreen.screenHeight - 80 + yOffset + yBias2 - 1 - 23,
                    0
            );
        }

        g.setColor(16777215);
        int offset = 0;
        // offset is the label index of the current group's first entry; with the level 5 table
        // menu 2 starts at 11 + 2 = 13.
        for (int k3 = menuState - 1; k3 >= 0; k3--) {
            offset += itemCounts[k3];
        }
        int col = 0;
        // coll is the entry shown in row col; starting at cursor - 1 puts the previous entry on
        // row 0 so the selected one lands on the middle row.
        for (int coll = cursor - 1; coll < itemCounts[menuState]; coll++) {

            if (coll == -1 && col > 0 && (menuState == 5 || menuState == 2)) {
                coll = 0;
            }
            // At cursor 0 a scrolling menu wraps row 0 to its last entry, or to entry 5 in the
            // language list; the fixed-top menus start from entry 0 instead.
            if (coll == -1 && menuState != 1 && menuState != 4 && menuState != 6 && menuState != 8 && MathUtil.currentState != 5) {
                coll = itemCounts[menuState] - 1;
                if (menuState == 0) {
                    coll = 5;
                }
                if (col > 0 && (menuState == 5 || menuState == 2)) {
                    coll = 0;
                }
            } else if (coll == -1) {
                coll = 0;
            }

            // In menu 5 during state 5 the first row is always entry 0, whatever the cursor.
            if (col == 0 && MathUtil.currentState == 5 && menuState == 5) {
                coll = 0;
            }
            // Menu 5 skips entry 1 in both states and also entry 2 during state 5: in state 5 the
            // rows are entries 0, 3 and 4, elsewhere cursor values 0 to 3 map to entries 0, 2, 3
            // and 4.
            if (menuState == 5 && MathUtil.currentState == 5 && coll == 1 || menuState == 5 && MathUtil.currentState != 5 && coll == 1) {

                if (MathUtil.currentState == 5) {
                    coll = coll + 2;
                } else {
                    coll++;
                }

            }

            // At cursor 3 the row above must be entry 3, the volume entry that cursor 2 selects,
            // not entry 2.
            if (menuState == 5 && coll == 2 && cursor == 3) {
                coll = 3;
            }

            // In the English locale menu 2 hides entry 2; at cursor 3 the rows become entries 1, 3
            // and 4, and at cursor 1 row 2 shows entry 3.
            if (HappyFeet.englishLocale && menuState == 2 && coll == 2) {
                coll++;
                if (cursor == 3) {
                    if (col == 0) {
                        coll = 1;
                    } else if (col == 1) {
                        coll = 3;
                    } else {
                        coll = 4;
                    }
                }
            }
            // Menu 2 entry 1 and menu 5 entry 3 are the volume rows; the current volume word,
            // labels[6 + volume], is appended and counted in the centring width.
            if (menuState == 2 && coll == 1 || menuState == 5 && (MathUtil.currentState == 5 && coll == 3 || MathUtil.currentState != 5 && coll == 3)) {
                MathUtil.drawText(
                        (new StringBuffer()).append(labels[offset + coll]).append(labels[6 + MathUtil.volume]).toString(),
                        4 + GameScreen.halfScreenWidth - ((new StringBuffer()).append(labels[offset + coll]).append(labels[6 + MathUtil.volume]).toString().length() * 7) / 2,
                        GameScreen.screenHeight - 99 + 20 * col+ yOffset + yBias2,
                        0,
                        21,
                        g
                );
            } else {
                // Centring assumes 7 pixels per character: a 10-character label gets x = 4 +
                // halfScreenWidth - 35, starting 31 pixels left of centre.
                MathUtil.drawText(
                        labels[offset + coll],
                        4 + GameScreen.halfScreenWidth - (labels[offset + coll].length() * 7) / 2,
                        GameScreen.screenHeight - 99 + 20 * col+ yOffset + yBias2,
                        0,
                        21,
                        g
                );
            }
            // The confirm menus add a question row above the list, built from the label of the
            // entry that opens them.
            if (menuState == 4 || menuState == 6 || menuState == 8) {
                int promptLabel = 0;
                // Menu 4 repeats menu 2 entry 7 and menu 6 repeats menu 5 entry 4; menu 8 uses
                // label 19, which with the level 5 table is 11 + 2 + 6, menu 2 entry 6.
                if (menuState == 4) {
                    for (int l3 = 1; l3 >= 0; l3--) {
                        promptLabel += itemCounts[l3];
                    }

                    promptLabel += 7;
                }
                if (menuState == 6) {
                    for (int l3 = 4; l3 >= 0; l3--) {
                        promptLabel += itemCounts[l3];
                    }
                    promptLabel += 4;
                }

                if (menuState == 8) {
                    promptLabel = 19;
                }
                MathUtil.drawText((new StringBuffer()).append(labels[promptLabel]).append("?").toString(), 4 + GameScreen.halfScreenWidth - (labels[promptLabel].length() * 7) / 2,
                        (GameScreen.screenHeight - 99 + 5) - 20+ yOffset + yBias2, 0, 21, g);
            }

            // The language list wraps after entry 5 even though group 0 holds more labels.
            if (menuState == 0 && coll == 5) {
                coll = -1;
            }

            col++;
            // At most three rows are drawn, two for the two-choice menus; coll = 100 ends the
            // loop, and -1 at the last entry lets the loop's increment wrap to entry 0.
            if (col == 3 || col == 2 && (menuState == 1 || menuState == 4 || menuState == 6 || menuState == 8)) {
                coll = 100;
            } else if (coll == itemCounts[menuState] - 1 && menuState != 0) {
                coll = -1;
            }
        }

        // Soft-key icons appear only while no reset is pending and no language load is queued, and
        // menus 0 and 1 get just the left one; otherwise a piece of image 23 fills the
        // bottom-right corner.
        if (!GameProgress.dirty) {
            if (pendingAction == 0) {
                drawLeftButton(g);
                if (menuState == 0 || menuState == 1) {
                    return;
                }
                drawRightButton(g);
            } else if (pendingAction > 0) {
                g.setClip(GameScreen.screenWidth - 19 - 1, GameScreen.screenHeight - 19 - 1, 19, 19);
                g.drawImage(ResourceLoader.images[23], GameScreen.screenWidth - 19 - 1 - 102, GameScreen.screenHeight - 19 - 1 - 0, 0);
            }
        }
        if (GameProgress.dirty) {
            g.setClip(GameScreen.screenWidth - 19 - 1, GameScreen.screenHeight - 19 - 1, 19, 19);
            g.drawImage(ResourceLoader.images[23], GameScreen.screenWidth - 19 - 1 - 102, GameScreen.screenHeight - 19 - 1 - 0, 0);
        }

    }

    /**
     * Draws the 20 by 20 left soft-key icon from the top-left of image 3, or nothing before that
     * image is loaded.
     */
    public static final void drawLeftButton(Graphics g) {
        if (ResourceLoader.images[3] == null) {
            return;
        }
        g.setClip(3, GameScreen.screenHeight - 3 - 20, 20, 20);
        g.drawImage(ResourceLoader.images[3], 3, GameScreen.screenHeight - 3 - 20, 0);
    }

    /**
     * Draws the right soft-key icon from the tile 20 pixels into image 3, clipped to 19 by 19.
     */
    public static final void drawRightButton(Graphics g) {
        if (ResourceLoader.images[3] == null) {
            return;
        }
        g.setClip(GameScreen.screenWidth - 3 - 19, GameScreen.screenHeight - 3 - 19, 19, 19);
        g.drawImage(ResourceLoader.images[3], GameScreen.screenWidth - 3 - 19 - 20, GameScreen.screenHeight - 3 - 19, 0);
    }

    /**
     * Applies one pending key to the menu state, calling triggerNullKey after each handled key. A
     * progress reset and a queued language load left by the previous call are carried out before
     * the key is read.
     */
    public static final void update() {
        // dirty comes from confirming menu 8: all stored progress is zeroed, saved once, and the
        // menu returns to menu 2.
        if (GameProgress.dirty) {
            GameProgress.currentLevel = 0;
            GameProgress.totalScore = 0;
            GameProgress.averageScore = 0;
            GameProgress.totalCounts = 0;
            GameProgress.totalDistance = 0;
            GameProgress.totalTime = 0L;
            for (int k = 0; k < GameProgress.bestCounts.length; k++) {
                GameProgress.bestCounts[k] = 0;
                GameProgress.bestScores[k] = 0;
                GameProgress.bestTimes[k] = 0;
                GameProgress.bestDistances[k] = 0;
            }

            GameProgress.saveProgress();
            GameProgress.dirty = false;
            menuState = 2;
            cursor = 0;
        }
        // The English locale never shows the language list; it queues a load of the language at
        // the cursor right away.
        if (HappyFeet.englishLocale && menuState == 0) {
            pendingAction = 1;
        }

        if (pendingAction > 0) {
            if (pendingAction == 1) {
                // loadLabels sets level before loadLocaleStrings runs, so both load the same
                // language; the menu then moves to the two-choice menu 1, which sets the starting
                // volume.
                loadLabels(cursor);
                ResourceLoader.loadLocaleStrings(cursor);
                menuState = 1;
                cursor = 0;
            }
            if (pendingAction == 2) {
                // After loadLabels(level - 1) the field already holds the new index, so passing
                // level gives the locale strings the same language; from 3 both load language 2.
                loadLabels(level - 1);

                ResourceLoader.loadLocaleStrings(level);
            }
            if (pendingAction == 3) {
                loadLabels(5);
                ResourceLoader.loadLocaleStrings(5);
            }
            if (pendingAction == 4) {
                loadLabels(level + 1);
                ResourceLoader.loadLocaleStrings(level);
            }
            if (pendingAction == 5) {
                loadLabels(0);
                ResourceLoader.loadLocaleStrings(0);
            }
            pendingAction = 0;
            GameScreen.triggerNullKey();
        }
        int key = GameScreen.pendingKey;
        // Any key value other than -1000 in menu 2 calls selectTrack.
        if (key != -1000 && menuState == 2) {
            MathUtil.selectTrack();
        }
        // Key -1002 steps back: the confirm menus return to the menu that opened them and the
        // pause menu resumes play; menus 0 and 1 ignore it.
        if (key == -1002) {
            switch (menuState) {
                case 2:
                    menuState = 4;
                    cursor = 0;
                    break;

                case 4:
                    menuState = 2;
                    cursor = 0;
                    break;

                case 5:
                    resumeGame();
                    cursor = 0;
                    break;

                case 6:
                    menuState = 5;
                    cursor = 0;
                    break;

                case 8:
                    menuState = 2;
                    cursor = 0;
                    break;
            }
            GameScreen.triggerNullKey();
        }
        // Up wraps from the first entry to the last selectable one: count - 1 in general, count -
        // 3 and count - 2 for menu 5 in and out of state 5, and 5 in the language list; with the
        // level 5 table menu 5 in state 5 wraps to 5 - 3 = 2.
        if (key == 50) {
            cursor--;
            if (cursor < 0) {
                cursor = itemCounts[menuState] - 1;
                if (menuState == 5 && MathUtil.currentState == 5) {
                    cursor = itemCounts[menuState] - 3;
                }
                if (menuState == 5 && MathUtil.currentState != 5) {
                    cursor = itemCounts[menuState] - 2;
                }

                if (menuState == 0) {
                    cursor = 5;
                }
            }
            if (HappyFeet.englishLocale && menuState == 2 && cursor == 2) {
                cursor = 1;

            }
            GameScreen.triggerNullKey();
        }

        // Down wraps to 0 past the same limits; in the English locale menu 2 entry 2 is jumped
        // over in both directions.
        if (key == 56) {
            cursor++;

            if (cursor > itemCounts[menuState] - 1) {
                cursor = 0;
            }

            if (menuState == 5 && MathUtil.currentState == 5 && cursor > itemCounts[menuState] - 3) {
                cursor = 0;
            }
            if (menuState == 5 && MathUtil.currentState != 5 && cursor > itemCounts[menuState] - 2) {
                cursor = 0;
            }

            if (menuState == 0 && cursor > 5) {
                cursor = 0;
            }

            if (HappyFeet.englishLocale && menuState == 2 && cursor == 2) {
                cursor = 3;
            }
            GameScreen.triggerNullKey();
        }

        // Left lowers the volume on a volume row, wrapping 0 to 4, and on menu 2 entry 2 queues
        // the previous language, wrapping 0 to 5.
        if (key == 52) {
            if (menuState == 2 && cursor == 1 || menuState == 5 && (MathUtil.currentState == 5 && cursor == 1 || MathUtil.currentState != 5 && cursor == 2)) {
                if (MathUtil.volume > 0) {
                    MathUtil.setVolume(MathUtil.volume - 1);
                } else {
                    MathUtil.setVolume(4);
                }

                if (menuState == 2) {
                    MathUtil.selectTrack();
                }
            }

            if (menuState == 2 && cursor == 2 && !HappyFeet.englishLocale) {
                if (level > 0) {
                    pendingAction = 2;
                } else {
                    pendingAction = 3;
                }

            }
            GameScreen.triggerNullKey();
        }
        // Right and the select keys 53 and -1001 raise the volume or queue the next language;
        // select keys then also reach the block below, which has no case for these rows.
        if (key == 54 || key == -1001 || key == 53) {
            if (menuState == 2 && cursor == 1 || menuState == 5 && (MathUtil.currentState == 5 && cursor == 1 || MathUtil.currentState != 5 && cursor == 2)) {
                if (MathUtil.volume < 4) {
                    MathUtil.setVolume(MathUtil.volume + 1);
                } else {
                    MathUtil.setVolume(0);
                }

                if (menuState == 2) {
                    MathUtil.selectTrack();
                }
                GameScreen.triggerNullKey();
            }

            if (menuState == 2 && cursor == 2 && !HappyFeet.englishLocale) {
                if (level < 5) {
                    pendingAction = 4;
                } else {
                    pendingAction = 5;
                }
                GameScreen.triggerNullKey();
            }
        }

        // Select acts on the entry under the cursor; menu 0's choice is deferred through
        // pendingAction and menu 8's reset through GameProgress.dirty, both finished in the next
        // update.
        if (key == 53 || key == -1001) {
            switch (menuState) {
                case 0:
                    pendingAction = 1;
                    break;

                case 1:
                    switch (cursor) {
                        case 0:
                            MathUtil.setVolume(0);
                            break;

                        case 1:
                            // If starting the track throws, sound falls back to volume 0 and the
                            // menu still advances.
                            try {
                                MathUtil.setVolume(1);
                                MathUtil.selectTrack();
                            } catch (Exception exception1) {

                                MathUtil.setVolume(0);
                            }
                            break;
                    }

                    menuState = 2;
                    cursor = 0;
                    break;

                case 2:
                    switch (cursor) {
                        case 0:
                            // Levels 0 and 1 load image 34, set the intro scene and request state
                            // 4; later levels request state 5 directly.
                            if (GameProgress.currentLevel <= 1) {
                                ResourceLoader.stageHeight = 50;
                                ResourceLoader.loadImage(34);
                                ScriptRunner.setScene(ResourceLoader.introSceneIndex);
                                MathUtil.requestState((byte) 4, true);
                            } else {
                                MathUtil.requestState((byte) 5, true);
                            }
                            pendingInit = false;
                            MathUtil.paused = false;
                            cursor = 0;
                            break;

                        case 3:
                            // Entries 3, 4 and 5 clear the shared paging fields wrapIndex,
                            // savedState, pageMarks and overflowFlag before their popup opens.
                            MathUtil.wrapIndex = 0;
                            ScriptRunner.savedState = MathUtil.wrapIndex;
                            for (int i = 0; i < MathUtil.pageMarks.length; i++) {
                                MathUtil.pageMarks[i] = 0;
                            }
                            MathUtil.overflowFlag = 0;

                            Popup.start(ResourceLoader.localeStrings[44], 12, 12, (GameScreen.screenHeight - 72) + 24, 1);

                            cursor = 0;
                            break;

                        case 4:
                            MathUtil.wrapIndex = 0;
                            ScriptRunner.savedState = MathUtil.wrapIndex;
                            for (int i = 0; i < MathUtil.pageMarks.length; i++) {
                                MathUtil.pageMarks[i] = 0;
                            }
                            MathUtil.overflowFlag = 0;
                            Popup.start(ResourceLoader.localeStrings[259], 12, 12, (GameScreen.screenHeight - 72) + 24, 1);
                            cursor = 0;
                            break;

                        case 5:
                            MathUtil.wrapIndex = 0;
                            ScriptRunner.savedState = MathUtil.wrapIndex;
                            for (int i = 0; i < MathUtil.pageMarks.length; i++) {
                                MathUtil.pageMarks[i] = 0;
                            }
                            pendingVersionExpand = true;
                            MathUtil.overflowFlag = 0;
                            Popup.start(ResourceLoader.localeStrings[258], 12, 12, (GameScreen.screenHeight - 72) + 24, 1);
                            cursor = 0;
                            break;

                        case 6:
                            menuState = 8;
                            cursor = 0;
                            break;

                        case 7:
                            menuState = 4;
                            cursor = 0;
                            break;
                    }
                    break;

                case 4:
                    switch (cursor) {
                        case 0:
                            menuState = 2;
                            cursor = 0;
                            break;

                        case 1:
                            // Confirming menu 4 sets menuState -1, after which render draws
                            // nothing while pendingInit stays true.
                            menuState = -1;
                            break;
                    }
                    break;

                // In state 5 menu 5 offers cursor 0 to 2 with 1 as the volume row; elsewhere
                // cursor 2 is the volume row and cursor 1 calls returnToMap.
                case 5:
                if (MathUtil.currentState == 5) {
                    switch (cursor) {
                        case 0:
                            resumeGame();
                            break;

                        case 2:
                            openQuitConfirm();
                            break;

                        default:
                            break;
                    }
                    break;
                } else {
                    switch (cursor) {
                        case 0:
                            resumeGame();
                            break;

                        case 1:
                            returnToMap();
                            break;

                        case 3: 
                            openQuitConfirm();
                            break;
                    }
                    break;
                }
                case 6:
                    switch (cursor) {
                        case 0:
                            menuState = 5;
                            break;

                        case 1: 
                            pendingInit = false;
                            menuState = 2;
                            MathUtil.paused = false;
                            cursor = 0;

                            // The menu closes and is reset to menu 2 before state 7 is requested.
                            MathUtil.requestState((byte) 7, true);
                            break;
                    }
                    cursor = 0;
                    break;

                case 8: 
                    switch (cursor) {
                        case 0:
                            menuState = 2;
                            cursor = 0;
                            break;

                        case 1: 
                            // Only marks the reset; the next update zeroes the progress and saves
                            // it.
                            GameProgress.dirty = true;
                            break;
                    }
                    break;
            }
            GameScreen.triggerNullKey();
        }
    }

    /**
     * Restarts the track, resumes the timer for the current state (Level in state 2, StepBoard in
     * state 3, GameProgress in every state but 5) and closes the menu.
     */
    public static final void resumeGame() {

        MathUtil.selectTrack();
        if (MathUtil.currentState == 2) {
            Level.resumeTiming();
        }
        if (MathUtil.currentState == 3) {
            StepBoard.resumeTimer();
        }
        if(MathUtil.currentState != 5){
                GameProgress.resumeTimer();
        }
        cursor = 0;
        pendingInit = false;
        MathUtil.paused = false;
    }

    /**
     * Restarts the level through GameProgress, requests state 5 and closes the menu.
     */
    public static final void returnToMap() {
        cursor = 0;
        GameProgress.restartLevel();
        MathUtil.requestState((byte) 5, true);
        pendingInit = false;
        MathUtil.paused = false;
    }

    public static final void openQuitConfirm() {
        menuState = 6;
        cursor = 0;
    }

    /**
     * Loads the language 0 labels without loading locale strings.
     */
    public static final void loadDefaultLabels() {

        loadLabels(0);
    }
}
