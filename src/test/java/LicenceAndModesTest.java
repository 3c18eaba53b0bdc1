/*
 * Checks that a refused licence ends the game, and that the JAD's demo and cheat switches change
 * level access and in-level keys. It drives the real MIDlet through Phone and reads game state by
 * field path. The licence test starts a separate JVM serving a refusing licence check on a free
 * port, then points the MIDlet at it with rewritten JAD lines. The demo test checks the lock popup
 * on level 5. The cheat test checks that every level is open and that keys 7 and 9 work.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

import org.junit.After;
import org.junit.Test;

/** The licence check against the stand-in server, and the demo and cheat modes of the JAD. */
public class LicenceAndModesTest {
    /**
     * Both are released in stop after each test, so a failed assertion cannot leave the emulator
     * or the server process running.
     */
    private Phone phone;
    private Process server;

    @After
    public void stop() {
        if (phone != null) {
            phone.stop();
        }
        if (server != null) {
            server.destroy();
        }
    }

    @Test
    public void refusedLicenceShowsTheErrorAndItsExitEndsTheMidlet() throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port; the socket closes before the server
        // starts so the server can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = new ProcessBuilder("java", "stubs/LicenceServer.java", "" + port).redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(server.getInputStream()));
        // readLine blocks until the server prints its first line, so the MIDlet is launched only
        // after the server reports it is refusing.
        assertTrue(log.readLine().startsWith("licence stand-in refusing"));
        List<String> extra = new ArrayList<>();
        // Only the licence-related JAD lines are copied, with the fixed port 8765 rewritten to the
        // free port so requests reach the server started above.
        for (String line : Files.readAllLines(Paths.get("target/licence.jad"))) {
            if (line.startsWith("Jump-MRC") || line.startsWith("MRC-") || line.startsWith("CarrierDeviceId") || line.startsWith("QPassId")) {
                extra.add(line.replace(":8765/", ":" + port + "/"));
            }
        }
        // launch rather than start, because a refused licence never reaches the title screen that
        // start waits for.
        phone = Phone.launch(extra.toArray(new String[0]));
        phone.waitFor("licence error", () -> phone.current() instanceof Alert && phone.current().getClass().getName().equals("ErrorAlert"), 20000);
        // The server's second log line records the request, proving the MIDlet sent the app and
        // subscriber ids from the JAD.
        assertTrue(log.readLine().startsWith("refused /verify?appId=2000&subid=1000"));
        assertEquals("License Revoked", ((Alert) phone.current()).getString());
        // A null canvas instance shows the refusal stopped the game before its screen was built.
        assertNull(phone.get("GameScreen.instance"));
        // Calling the alert's own listener with the validation screen's exit command acts as
        // pressing Exit on the alert.
        Object alert = phone.current();
        ((CommandListener) alert).commandAction((Command) phone.get("HappyFeet.instance.validationScreen.exitCommand"), (Alert) alert);
        phone.waitFor("MIDlet destroyed", () -> !phone.running(), 5000);
    }

    @Test
    public void demoLocksLevelsAboveFourWithAPopupThatReturnsToTheTitle() throws Exception {
        phone = Phone.start("Capy-Demo: yes");
        phone.toMainMenu(false);
        // A best time for index 3 with current level 5 makes the map open on level 5, as asserted
        // below, so firing tries a level the demo locks.
        phone.set("GameProgress.bestTimes[3]", 30000);
        phone.set("GameProgress.currentLevel", 5);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("map", () -> phone.state() == 5 && phone.getInt("Transition.phase") == 0, 5000);
        assertEquals(5, phone.getInt("LevelController.currentLevel"));
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("lock popup", () -> phone.getInt("Popup.state") == 2, 3000);
        assertEquals(Phone.locale(0, 265), phone.get("Popup.message"));
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("title", () -> phone.state() == 7 && phone.getInt("Transition.phase") == 0, 5000);
        assertEquals(2, phone.getInt("GameMenu.menuState"));
    }

    @Test
    public void cheatOpensEveryLevelAndSevenRestoresAndNineEndsTheLevel() throws Exception {
        phone = Phone.start("Capy-Cheat: yes");
        phone.toMainMenu(false);
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("intro", () -> phone.state() == 4 && phone.getInt("Transition.phase") == 0, 5000);
        // The right soft key skips the intro; the longer timeout allows for the map transition.
        phone.press(Phone.SOFT_RIGHT);
        phone.waitFor("map", () -> phone.state() == 5 && phone.getInt("Transition.phase") == 0, 8000);
        // With the cheat on, level 20 is reported unlocked without any progress saved.
        assertEquals(20, ((Number) phone.call("GameProgress.getUnlockedLevel")).intValue());
        phone.press(Phone.KEY_RIGHT);
        // zoomStep reaching 11 marks the map's move to the next level as finished; the next press
        // is sent only after that.
        phone.waitFor("level 2", () -> phone.getInt("LevelController.zoomStep") == 11, 3000);
        phone.press(Phone.KEY_RIGHT);
        phone.waitFor("level 3", () -> phone.getInt("LevelController.zoomStep") == 11, 3000);
        assertEquals(3, phone.getInt("LevelController.currentLevel"));
        phone.press(Phone.KEY_FIRE);
        phone.waitFor("level", () -> phone.state() == 1 && phone.getInt("Transition.phase") == 0, 5000);
        int startX = phone.getInt("PlayerControl.player.x");
        // Dropping lives to 1 makes the restore visible, since key 7 must bring them back to 3.
        phone.set("GameProgress.lives", 1);
        phone.hold(Phone.KEY_RIGHT);
        // Twelve frames is 62 * 12 + 20 = 764 ms of held input, long enough for a measurable move.
        phone.frames(12);
        phone.release(Phone.KEY_RIGHT);
        assertTrue(phone.getInt("PlayerControl.player.x") > startX);
        // Key code 55 is the digit 7 in MIDP's Canvas key codes; it puts the player back at the
        // level's start position and restores lives.
        phone.press(55);
        assertEquals(startX, phone.getInt("PlayerControl.player.x"));
        assertEquals(3, phone.getInt("GameProgress.lives"));
        // Key code 57 (digit 9) ends the level at once; state 10 is the result screen.
        phone.press(57);
        phone.waitFor("result screen", () -> phone.state() == 10, 5000);
    }
}
