/*
 * Wraps the base canvas so the game always sees a fixed width of 176 and, while full-screen mode
 * is on, a height of 220. pressKey and releaseKey let other code feed key codes through the normal
 * key handlers.
 */
import javax.microedition.lcdui.Graphics;

public class FullScreenCanvas extends BaseCanvas{
    public static boolean fullScreen = true;
    private boolean fullScreenFlag = false;

    public void paint(Graphics gfx){

    }

    public final void pressKey(int keyCode){

        keyPressed(keyCode);
    }

    public final void releaseKey(int keyCode){

        keyReleased(keyCode);
    }

    public void hideNotify(){
        super.hideNotify();
    }

    public FullScreenCanvas(){

        // The static fullScreen flag is read only here, so changing it later affects only canvases
        // built afterwards.
        setFullScreenMode(fullScreen);
    }

    public final void setFullScreenMode(boolean mode){

        fullScreenFlag = mode;
        super.setFullScreenMode(mode);
    }

    public void showNotify(){
        super.showNotify();
    }

    public final int getHeight(){

        // The flag set in setFullScreenMode picks the height: 220 in full-screen mode, otherwise
        // whatever the superclass reports.
        if (fullScreenFlag) {
            return 220;
        }
        return super.getHeight();
    }

    public final int getWidth(){
        return 176;
    }

}
