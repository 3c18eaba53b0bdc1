/**
 * Taps a soft key on the shared game canvas: mode 1 presses key code -6 and mode 2 key code -7,
 * each held for 200 ms by sleeping the running thread before release, which still happens if the
 * sleep is interrupted; any other mode does nothing.
 */
public final class DelayedCommand implements Runnable {

    private int mode;

    public DelayedCommand(int mode) {
        this.mode = mode;
    }

    public final void run() {
        FullScreenCanvas canvas = AppConfig.game;
        if (mode == 1) {
            canvas.pressKey(-6);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
            canvas.releaseKey(-6);
        } else if (mode == 2) {
            canvas.pressKey(-7);
            try {
                Thread.sleep(200L);
            } catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
            canvas.releaseKey(-7);
        }
    }
}
