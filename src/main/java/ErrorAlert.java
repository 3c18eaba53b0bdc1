/*
 * Shows a modal error alert whose only command, Exit, ends the application through the owning
 * HappyFeet instance.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ErrorAlert extends Alert implements CommandListener {
   public HappyFeet app;
   /**
    * Command type 7 is Command.EXIT.
    */
   public Command exitCommand = new Command("Exit", 7, 1);

   public ErrorAlert(HappyFeet mid, String title, String message) {
      super(title);
      this.app = mid;
      this.setCommandListener(this);
      this.addCommand(this.exitCommand);
      this.setString(message);
      this.setType(AlertType.ERROR);
      // -2 is Alert.FOREVER, so the alert stays up until Exit is chosen.
      this.setTimeout(-2);
   }

   public final void commandAction(Command c, Displayable s) {
      if (c == this.exitCommand) {
         this.app.notifyDestroyed();
      }

   }
}
