import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game's real MIDlet in MicroEmulator without a window (as org.microemu.app.Headless
 * does), with the JAD that the build writes to target/game.jad plus any extra JAD lines, and
 * reads and drives the game's static state. The MIDlet's classes live in MicroEmulator's own
 * class loader, so every start gets fresh game state and fields are reached by name.
 */
public final class Phone {
    public static final int KEY_UP = 50, KEY_LEFT = 52, KEY_FIRE = 53, KEY_RIGHT = 54, KEY_DOWN = 56;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private final Common emulator;
    private ClassLoader game;

    private Phone(Common emulator) {
        this.emulator = emulator;
    }

    /** Starts the MIDlet and waits for the title screen (state 7). */
    public static Phone start(String... extraJadLines) throws Exception {
        Phone phone = launch(extraJadLines);
        phone.awaitTitle();
        return phone;
    }

    /** Waits for the title; a start that dies on the loading screen never reaches it. */
    public void awaitTitle() throws Exception {
        waitFor("title", () -> state() == 7 && getInt("Transition.phase") == 0, 20000);
    }

    public String toString() {
        try {
            return "state " + state() + " pending " + getInt("MathUtil.pendingState") + " wipe " + getInt("Transition.phase")
                    + " menu " + getInt("GameMenu.menuState") + " paused " + get("MathUtil.paused") + " popup " + getInt("Popup.state")
                    + " previous " + getInt("MathUtil.previousState");
        } catch (RuntimeException e) {
            return "not started";
        }
    }

    /** Starts the MIDlet with the given extra JAD lines and returns at once. */
    public static Phone launch(String... extraJadLines) throws Exception {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        List<String> lines = new ArrayList<>(Files.readAllLines(new File("target/game.jad").toPath()));
        lines.addAll(Arrays.asList(extraJadLines));
        try (FileWriter out = new FileWriter(jad)) {
            for (String line : lines) {
                out.write(line + "\n");
            }
        }
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        List<String> args = new ArrayList<>(Arrays.asList("--rms", "memory", "--propertiesjad",
                jad.getAbsolutePath(), "--appclasspath", new File("target/classes").getAbsolutePath(), "HappyFeet"));
        emulator.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        Phone phone = new Phone(emulator);
        phone.startMidlet();
        return phone;
    }

    /** Starts the MIDlet again in the same emulator, which keeps its record stores. */
    public void restart() throws Exception {
        startMidlet();
        awaitTitle();
    }

    private void startMidlet() throws Exception {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread starter = new Thread(() -> emulator.initMIDlet(true));
        starter.start();
        waitUntil("MIDlet", () -> {
            MIDlet now = MIDletBridge.getCurrentMIDlet();
            return now != null && now != before && now.getClass().getName().equals("HappyFeet");
        }, 10000);
        game = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Ends the game loop if it still runs, and waits until the emulator has let the MIDlet go. */
    public void stop() {
        try {
            for (int tries = 0; running() && tries < 10; tries++) {
                set("GameMenu.menuState", (byte) -1);
                Thread.sleep(300);
            }
            waitFor("MIDlet destroyed", () -> !running(), 2000);
            Thread.sleep(500);
        } catch (Exception e) {
            // the MIDlet is already gone
        }
    }

    /** True while the game's MIDlet is the one the emulator runs. */
    public boolean running() {
        MIDlet now = MIDletBridge.getCurrentMIDlet();
        return now != null && now.getClass().getClassLoader() == game;
    }

    public int state() {
        return getInt("MathUtil.currentState");
    }

    public Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    /** Presses and releases a key on the game canvas, holding it for three frames. */
    public void press(int keyCode) throws Exception {
        hold(keyCode);
        Thread.sleep(200);
        release(keyCode);
        Thread.sleep(130);
    }

    public void hold(int keyCode) throws Exception {
        call("GameScreen.instance.keyPressed", keyCode);
    }

    public void release(int keyCode) throws Exception {
        call("GameScreen.instance.keyReleased", keyCode);
    }

    public void frames(int count) throws InterruptedException {
        Thread.sleep(62L * count + 20);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public void waitFor(String what, Check check, long millis) throws Exception {
        try {
            waitUntil(what, check, millis);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", " + this);
        }
    }

    public static void waitUntil(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // state not ready yet
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    // ---- reflection on the game's classes: "Class.field", "Class.field[3]", "Class.a.b" ----

    public Class<?> type(String name) throws ClassNotFoundException {
        return Class.forName(name, true, game);
    }

    public Object get(String path) {
        try {
            String[] parts = path.split("\\.");
            Object value = null;
            Class<?> owner = type(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                String name = parts[i];
                int index = -1;
                if (name.endsWith("]")) {
                    index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
                    name = name.substring(0, name.indexOf('['));
                }
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                value = field.get(value);
                if (index >= 0) {
                    value = Array.get(value, index);
                }
                owner = value == null ? null : value.getClass();
            }
            return value;
        } catch (Exception e) {
            throw new IllegalStateException(path, e);
        }
    }

    public int getInt(String path) {
        return ((Number) get(path)).intValue();
    }

    public boolean getBool(String path) {
        return (Boolean) get(path);
    }

    public void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        String name = path.substring(dot + 1);
        String ownerPath = path.substring(0, dot);
        Object target = ownerPath.indexOf('.') < 0 ? null : get(ownerPath);
        Class<?> owner = target == null ? type(ownerPath) : target.getClass();
        if (name.endsWith("]")) {
            int index = Integer.parseInt(name.substring(name.indexOf('[') + 1, name.length() - 1));
            Field field = owner.getDeclaredField(name.substring(0, name.indexOf('[')));
            field.setAccessible(true);
            Object array = field.get(target);
            Class<?> element = array.getClass().getComponentType();
            Array.set(array, index, convert(value, element));
            return;
        }
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, convert(value, field.getType()));
    }

    private static Object convert(Object value, Class<?> to) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (to == byte.class) return n.byteValue();
            if (to == short.class) return n.shortValue();
            if (to == int.class) return n.intValue();
            if (to == long.class) return n.longValue();
        }
        return value;
    }

    /** Calls a static method, or a method of the object a path names: "Class.method" or "Class.field.method". */
    public Object call(String path, Object... args) throws Exception {
        int dot = path.lastIndexOf('.');
        String ownerPath = path.substring(0, dot);
        Object target = ownerPath.indexOf('.') < 0 ? null : get(ownerPath);
        Class<?> owner = target == null ? type(ownerPath) : target.getClass();
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(path.substring(dot + 1)) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    Object[] converted = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        converted[i] = convert(args[i], m.getParameterTypes()[i]);
                    }
                    try {
                        return m.invoke(target, converted);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        if (e.getCause() instanceof Exception) throw (Exception) e.getCause();
                        throw e;
                    }
                }
            }
        }
        throw new NoSuchMethodException(path);
    }

    /** From the title's first menu: English, then the sound prompt's answer; ends in the main menu. */
    public void toMainMenu(boolean sound) throws Exception {
        if (getInt("GameMenu.menuState") == 0) {
            press(KEY_FIRE);
        }
        waitFor("sound prompt", () -> getInt("GameMenu.menuState") == 1, 3000);
        if (sound) {
            press(KEY_DOWN);
        }
        press(KEY_FIRE);
        waitFor("main menu", () -> getInt("GameMenu.menuState") == 2, 3000);
    }

    /** Line index of language block lang in locale.txt, as the game ships it. */
    public static String locale(int lang, int index) throws IOException {
        String text = new String(Files.readAllBytes(new File("src/main/resources/locale.txt").toPath()), "ISO-8859-1");
        return text.split("\r\n", -1)[266 * lang + index];
    }
}
