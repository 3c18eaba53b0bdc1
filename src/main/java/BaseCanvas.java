/*
 * A Canvas that always reports a width of 176 and, after setFullScreenMode(true), a height of 220,
 * otherwise the platform's height. The flag is kept so getHeight() can tell; the key and
 * visibility overrides just pass through and paint draws nothing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BaseCanvas extends Canvas {
  public boolean fullScreen = false;

  public void paint(Graphics graphics) {}

  public int getWidth() {
    return 176;
  }

  public void hideNotify() {
    super.hideNotify();
  }

  public void keyPressed(int keyCode) {
    super.keyPressed(keyCode);
  }

  public void keyReleased(int keyCode) {
    super.keyReleased(keyCode);
  }

  public void keyRepeated(int keyCode) {
    super.keyRepeated(keyCode);
  }

  public void showNotify() {
    super.showNotify();
  }

  public void setFullScreenMode(boolean fullScreen) {
    this.fullScreen = fullScreen;
    super.setFullScreenMode(fullScreen);
  }

  public int getHeight() {
    return fullScreen ? 220 : super.getHeight();
  }
}
