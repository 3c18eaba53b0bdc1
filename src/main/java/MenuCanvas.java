import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends BaseCanvas implements CommandListener {
    public static int selectedLevel;

    public final synchronized void  commandAction(Command command, Displayable screen) {
        try {
            if (command == AppConfig.okCommand) {
                startLevel(AppConfig.okAction);
            } else if (command == AppConfig.cancelCommand) {
                startLevel(AppConfig.cancelAction);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final void  startLevel(int level) {
        if (AppConfig.firstRun)
        {
            try {
                String platform;
                if (((platform = System.getProperty("microedition.platform")) != null) &&
                        ((platform.equals("GX25")) || (platform.equals("GX15")))) {
                    AppConfig.audioEnabled = false;
                }
            }
            catch (Throwable localThrowable) {
            }
            AppConfig.firstRun = false;
        }
        if (AppConfig.audioEnabled) {
            selectedLevel = level;
            DelayedCommand delayedCommand = new DelayedCommand(selectedLevel);
            new Thread(delayedCommand).start();
        }
    }

    public final void  paint(Graphics g){
    }
}
