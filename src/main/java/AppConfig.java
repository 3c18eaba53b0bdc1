/*
 * Shared static settings for soft-key relaying: the OK and Cancel commands, the action codes they
 * send, and the flags MenuCanvas checks before it relays a command.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class AppConfig {

    public static FullScreenCanvas game;
    /**
     * MenuCanvas sets this to false on certain platforms, which stops all relaying.
     */
    public static boolean softKeyRelayEnabled = true;
    public static Command okCommand;
    public static Command cancelCommand;
    public static int okAction = 2;
    public static int cancelAction = 1;
    public static boolean firstRun;
    public static boolean handlingKey;

    static {
        new MenuCanvas();
        firstRun = true;
        handlingKey = false;
        new Hashtable();
        new Hashtable();
        new Hashtable();
        new Vector();
    }

}
