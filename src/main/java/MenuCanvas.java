/*
 * Turns the shared OK and Cancel commands into soft-key action codes and relays each one on a new
 * thread, unless the platform check in sendSoftKey has turned relaying off.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends BaseCanvas implements CommandListener {
    public static int softKeyMode;

    public final synchronized void  commandAction(Command command, Displayable screen) {
        try {
            if (command == AppConfig.okCommand) {
                sendSoftKey(AppConfig.okAction);
            } else if (command == AppConfig.cancelCommand) {
                sendSoftKey(AppConfig.cancelAction);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void  sendSoftKey(int mode) {
        // The platform property is checked once, on the first relayed command; GX25 and GX15 turn
        // relaying off for the rest of the run, and a failed lookup leaves it on.
        if (AppConfig.firstRun)
        {
            try {
                String platform;
                if (((platform = System.getProperty("microedition.platform")) != null) &&
                        ((platform.equals("GX25")) || (platform.equals("GX15")))) {
                    AppConfig.softKeyRelayEnabled = false;
                }
            }
            catch (Throwable localThrowable) {
            }
            AppConfig.firstRun = false;
        }
        if (AppConfig.softKeyRelayEnabled) {
            // softKeyMode keeps the latest mode, and every call starts a new DelayedCommand
            // thread.
            softKeyMode = mode;
            new Thread(new DelayedCommand(softKeyMode)).start();
        }
    }

    public final void  paint(Graphics g){
    }
}
