/*
 * Drives the title screen, language and sound prompts, main menu items, popups and music through
 * the real MIDlet, pressing keys and reading static game fields through Phone. Each test starts a
 * fresh emulator, and most reach the main menu with toMainMenu first. Menu items are chosen by
 * cursor index with select and choose, which press down until GameMenu.cursor matches. Music is
 * checked through the MMAPI player's state, and expected texts are read straight from locale.txt
 * by language block and line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Title, menus, popups and music, driven through the real MIDlet as a player drives it. */
public class MenuTest {
    /**
     * 400 is the MMAPI Player.STARTED state, so comparing with it tells whether the title or intro
     * music is playing.
     */
    private static final int STARTED = 400;
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Reaches the game's MIDI player through reflection; if the player has not been created yet,
     * the lookup fails.
     */
    private int playerState() throws Exception {
        return ((Number) phone.call("ResourceLoader.midiPlayer.getState")).intValue();
    }

    /**
     * Moves only downward, so it depends on repeated down presses reaching the wanted index; items
     * the menu skips cannot be selected this way.
     */
    private void select(int cursor) throws Exception {
        while (phone.getInt("GameMenu.cursor") != cursor) {
            phone.press(Phone.KEY_DOWN);
        }
    }

    private void choose(int cursor) throws Exception {
        select(cursor);
        phone.press(Phone.KEY_FIRE);
    }

    @Test
    public void startShowsLoadingSplashThenScrollingTitleWithLanguageMenu() throws Exception {
        phone = Phone.launch();
        // State 0 with a positive counter shows the loading splash is advancing before the title
        // appears.
        phone.waitFor("loading", () -> phone.state() == 0 && phone.getInt("ResourceLoader.loadCounter") > 0, 10000);
        phone.awaitTitle();
        // After loading finishes, the counter stands at 74, its final step count.
        assertEquals(74, phone.getInt("ResourceLoader.loadCounter"));
        assertEquals(0, phone.getInt("GameMenu.menuState"));
        assertTrue(phone.getBool("GameMenu.pendingInit"));
        // The offset changes within four frames (62 * 4 + 20 = 268 ms), which shows the title
        // background is scrolling.
        int scroll = phone.getInt("TileMap.scrollOffsets[0]");
        phone.frames(4);
        assertNotEquals(scroll, phone.getInt("TileMap.scrollOffsets[0]"));
        // One opaque magenta pixel and one opaque green pixel: makeTransparent must clear only the
        // magenta key colour.
        Image panel = Image.createRGBImage(new int[] {0xFFFF00FF, 0xFF00FF00}, 2, 1, false); // as /l3.png is keyed
        int[] rgb = new int[2];
        ((Image) phone.call("ResourceLoader.makeTransparent", panel)).getRGB(rgb, 0, 2, 0, 0, 2, 1);
        // Shifting right by 24 keeps only the alpha byte, which must be 0 for the keyed pixel
        // while the green pixel stays unchanged.
        assertEquals("opaque magenta turns transparent", 0, rgb[0] >>> 24);
        assertEquals(0xFF00FF00, rgb[1]);
    }

    @Test
    public void languageMenuLoadsTheChosenLanguageAndTheMainMenuCyclesIt() throws Exception {
        phone = Phone.start();
        // Index 2 in the language menu is German; GameMenu.level then holds the chosen language
        // and its strings are loaded at once.
        choose(2);
        phone.waitFor("sound prompt", () -> phone.getInt("GameMenu.menuState") == 1, 3000);
        assertEquals(2, phone.getInt("GameMenu.level"));
        assertEquals(Phone.locale(2, 18), phone.get("ResourceLoader.localeStrings[18]"));
        assertEquals("Deutsch", phone.get("GameMenu.labels[2]"));
        phone.toMainMenu(false);
        // Cursor 2 in the main menu is the language item, where left and right step the language.
        select(2);
        phone.press(Phone.KEY_RIGHT);
        phone.frames(2);
        assertEquals(3, phone.getInt("GameMenu.level"));
        assertEquals(Phone.locale(3, 18), phone.get("ResourceLoader.localeStrings[18]"));
        // From language 3, four left presses wrap round: 3, 2, 1, 0, then 5, the last of the six
        // languages.
        for (int i = 0; i < 4; i++) {
            phone.press(Phone.KEY_LEFT);
        }
        phone.frames(2);
        assertEquals(5, phone.getInt("GameMenu.level"));
        assertEquals(Phone.locale(5, 44), phone.get("ResourceLoader.localeStrings[44]"));
        // Right from language 5 wraps forward to 0, so both directions cycle.
        phone.press(Phone.KEY_RIGHT);
        phone.frames(2);
        assertEquals(0, phone.getInt("GameMenu.level"));
        assertEquals(Phone.locale(0, 18), phone.get("ResourceLoader.localeStrings[18]"));
    }

    @Test
    public void englishBuildOpensInLanguageZeroWithoutLanguageMenu() throws Exception {
        phone = Phone.start("Locale-English: yes");
        // The English build opens straight at the sound prompt (menu state 1) in language 0,
        // skipping the language menu.
        assertEquals(1, phone.getInt("GameMenu.menuState"));
        assertEquals(Phone.locale(0, 18), phone.get("ResourceLoader.localeStrings[18]"));
        phone.toMainMenu(false);
        // Two down presses land on cursor 3, and the up press then lands on 1, which shows the
        // language item at cursor 2 is skipped in this build.
        phone.press(Phone.KEY_DOWN);
        phone.press(Phone.KEY_DOWN);
        assertEquals(3, phone.getInt("GameMenu.cursor"));
        phone.press(Phone.KEY_UP);
        assertEquals(1, phone.getInt("GameMenu.cursor"));
    }

    @Test
    public void soundPromptNoStaysSilentAndYesStartsTheTitleMusic() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        // Answering no leaves volume 0 and never creates a MIDI player.
        assertEquals(0, phone.getInt("MathUtil.volume"));
        assertEquals(null, phone.get("ResourceLoader.midiPlayer"));
        // A new start gets a fresh class loader, so the second run begins with unset static state.
        phone.stop();
        phone = Phone.start();
        phone.toMainMenu(true);
        // Answering yes sets volume 1 and plays track 11, the title music.
        assertEquals(1, phone.getInt("MathUtil.volume"));
        assertEquals(11, phone.getInt("ResourceLoader.currentMidiTrack"));
        assertEquals(STARTED, playerState());
    }

    @Test
    public void soundItemStepsTheVolumeRoundAndEachStatePlaysItsTrack() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(true);
        // Choosing the sound item steps the volume up by one, from 1 to 2.
        choose(1);
        assertEquals(2, phone.getInt("MathUtil.volume"));
        phone.press(Phone.KEY_RIGHT);
        phone.press(Phone.KEY_RIGHT);
        assertEquals(4, phone.getInt("MathUtil.volume"));
        // Volume wraps from 4 to 0, which stops the music; left from 0 wraps back to 4 and
        // restarts it.
        phone.press(Phone.KEY_RIGHT);
        assertEquals(0, phone.getInt("MathUtil.volume"));
        assertNotEquals(STARTED, playerState());
        phone.press(Phone.KEY_LEFT);
        assertEquals(4, phone.getInt("MathUtil.volume"));
        assertEquals(STARTED, playerState());
        assertEquals(11, phone.getInt("ResourceLoader.currentMidiTrack"));
        // Up from the sound item reaches cursor 0, which starts the game; the intro (state 4) must
        // switch to track 9 and play it.
        phone.press(Phone.KEY_UP);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("intro music", () -> phone.state() == 4 && phone.getInt("ResourceLoader.currentMidiTrack") == 9
                && playerState() == STARTED, 5000);
    }

    @Test
    public void helpPagesWithEightAndTwoAndFiveClosesIt() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        choose(3);
        phone.waitFor("help popup", () -> phone.state() == 8 && phone.getInt("Popup.state") == 2, 3000);
        assertEquals(Phone.locale(0, 44), phone.get("Popup.message"));
        // overflowFlag 1 shows the first page did not fit, and wrapIndex then holds where the
        // second page begins in the text.
        phone.waitFor("first page drawn", () -> phone.getInt("MathUtil.overflowFlag") == 1, 2000);
        int secondPage = phone.getInt("MathUtil.wrapIndex");
        assertTrue(secondPage > 0);
        phone.press(Phone.KEY_DOWN);
        // Down pages forward past the second page's start; up returns to exactly that start.
        phone.waitFor("second page drawn", () -> phone.getInt("MathUtil.wrapIndex") > secondPage, 2000);
        phone.press(Phone.KEY_UP);
        phone.waitFor("back on the second page", () -> phone.getInt("MathUtil.wrapIndex") == secondPage, 2000);
        // Fire closes the popup after stepping through the remaining pages; six frames between
        // presses let each page draw, and the loop ends once state 8 is left.
        while (phone.state() == 8) {
            phone.press(Phone.KEY_FIRE);
            phone.frames(6);
        }
        assertEquals(7, phone.state());
        assertEquals(0, phone.getInt("Popup.state"));
    }

    @Test
    public void infoAndAboutOpenTheirPopupsAndAboutShowsTheVersion() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        choose(4);
        phone.waitFor("info popup", () -> phone.getInt("Popup.state") == 2, 3000);
        assertEquals(Phone.locale(0, 259), phone.get("Popup.message"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("title again", () -> phone.state() == 7 && phone.getBool("GameMenu.pendingInit"), 3000);
        choose(5);
        phone.waitFor("about popup", () -> phone.getInt("Popup.state") == 2, 3000);
        String about = (String) phone.get("Popup.message");
        assertEquals(Phone.locale(0, 258).replace("$", "1.0.0"), about);
    }

    @Test
    public void resetProgressWipesTheRecordsOnYesAndKeepsThemOnNo() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        // Saving a best time of 5000 gives the record store something that a reset would visibly
        // wipe.
        phone.set("GameProgress.bestTimes[0]", 5000);
        phone.call("GameProgress.saveProgress");
        choose(6);
        assertEquals(8, phone.getInt("GameMenu.menuState"));
        // Fire on the reset confirmation (menu state 8) with its default answer returns to the
        // main menu and keeps the saved record.
        phone.press(Phone.KEY_FIRE);
        assertEquals(2, phone.getInt("GameMenu.menuState"));
        phone.call("GameProgress.loadProgress");
        assertEquals(5000, phone.getInt("GameProgress.bestTimes[0]"));
        choose(6);
        phone.press(Phone.KEY_DOWN);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("main menu", () -> phone.getInt("GameMenu.menuState") == 2, 2000);
        // Setting 1 before reloading means a 0 after the reload can only come from the wiped
        // store.
        phone.set("GameProgress.bestTimes[0]", 1);
        phone.call("GameProgress.loadProgress");
        assertEquals(0, phone.getInt("GameProgress.bestTimes[0]"));
        assertEquals(0, phone.getInt("GameProgress.currentLevel"));
    }

    @Test
    public void exitAsksFirstThenEndsTheLoopAndTheMidlet() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(false);
        choose(7);
        // Item 7 asks first (menu state 4); fire on the default answer goes back to the main menu.
        assertEquals(4, phone.getInt("GameMenu.menuState"));
        phone.press(Phone.KEY_FIRE);
        assertEquals(2, phone.getInt("GameMenu.menuState"));
        choose(7);
        // Down then fire confirms; the game loop ends, menuState becomes -1 and the emulator
        // destroys the MIDlet.
        phone.press(Phone.KEY_DOWN);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("MIDlet destroyed", () -> !phone.running(), 3000);
        assertEquals(-1, phone.getInt("GameMenu.menuState"));
    }

    @Test
    public void hidingStopsTheMusicAndShowingRestartsTheTitleMusic() throws Exception {
        phone = Phone.start();
        phone.toMainMenu(true);
        // hideNotify stops the music and sets the pause flag; showNotify clears the flag and
        // restarts the title music without leaving the main menu.
        phone.call("GameScreen.instance.hideNotify");
        assertNotEquals(STARTED, playerState());
        assertTrue(phone.getBool("MathUtil.paused"));
        phone.call("GameScreen.instance.showNotify");
        assertEquals(STARTED, playerState());
        assertFalse(phone.getBool("MathUtil.paused"));
        assertEquals(2, phone.getInt("GameMenu.menuState"));
    }

    @Test
    public void everyLanguageLoadsNineMenuGroupsAndAllItsStrings() throws Exception {
        phone = Phone.start();
        for (int lang = 0; lang < 6; lang++) {
            phone.call("GameMenu.loadLabels", lang);
            phone.call("ResourceLoader.loadLocaleStrings", lang);
            assertEquals("language " + lang, "[11, 2, 8, 3, 2, 5, 2, 4, 2]",
                    java.util.Arrays.toString((int[]) phone.get("GameMenu.itemCounts")));
            assertEquals(Phone.locale(lang, 265), phone.get("ResourceLoader.localeStrings[265]"));
        }
    }
}
