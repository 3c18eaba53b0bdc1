/*
 * Runs a full-screen wipe as a small state machine: start sets kind and phase, update advances
 * progress once per call, and paint draws white bands from it. Phase 1 covers the screen and, once
 * it is covered, may request state 7 or 10 from MathUtil before phase 3 uncovers it. Phase 0 is
 * idle and phase 2 paints solid white. Kind 1 moves 1 step per update until progress passes
 * wipeLimit, and kind 2 moves 2 steps until it passes 16.
 */
import javax.microedition.lcdui.Graphics;

public final class Transition {

    /**
     * Rows are 40 px tall, with one extra row for the remainder; a 320 px high screen gives 9
     * rows.
     */
    public static final int rowCount = GameScreen.screenHeight / 40 + 1;
    /**
     * Kind 1 ends a phase when progress passes this value; at 240 px wide that is 24, when the
     * band edge reaches 400.
     */
    public static final int wipeLimit = GameScreen.screenWidth / 10;
    public static byte phase = 0;
    public static byte kind = 0;

    public static int[] progress = new int[1];

    public static final void start(byte newKind, byte p, byte newPhase, byte nextMode){
        // Starting at -5 keeps the first row's edge 80 px left of the screen for the first frames.
        progress[0] = -5;
        phase = newPhase;
        kind = newKind;
    }

    public static final void update(){
        if (phase == 0)
            return;
        switch (kind) {
            case 1:
                switch (phase) {
                    case 1:
                        progress[0]++;
                        if (progress[0] > wipeLimit) {
                            while (0 < EffectPool.count)
                                EffectPool.remove(0);
                            // Level 20 finished with some distance in state 4 switches to state 7
                            // and goes to phase 3, though the dirty check below still runs.
                            if ((GameProgress.currentLevel == 20) && (GameProgress.distance > 0) && (MathUtil.currentState == 4)) {
                                progress[0] = 0;
                                phase = 3;
                                MathUtil.requestState((byte)7, true);
                            }
                            // While data is dirty and state 10 is neither current nor pending,
                            // state 10 is requested and the phase stays at 1, so the check repeats
                            // on each update. Otherwise uncovering starts from 0.
                            if ((GameProgress.dirty) && (MathUtil.currentState != 10) && (MathUtil.pendingState != 10))
                                MathUtil.requestState((byte)10, false);
                            else {
                                progress[0] = 0;
                                phase = 3;
                            }
                        }
                        break;
                    case 3:
                        progress[0]++;
                        if (progress[0] > wipeLimit)
                            phase = 0;
                        break;
                }
                break;
            case 2:
                switch (phase) {
                    case 1:
                        progress[0] += 2;
                        if (progress[0] > 16)
                            if ((GameProgress.dirty) && (MathUtil.currentState != 10) && (MathUtil.pendingState != 10)) {
                                MathUtil.requestState((byte)10, false);
                            }
                            else {
                                progress[0] = 0;
                                phase = 3;
                            }
                        break;
                    case 3:
                        progress[0] += 2;
                        if (progress[0] > 16) {
                            phase = 0;
                        }

                        break;
                }
                break;
        }
    }

    public static final void paint(Graphics graph){
        if (phase == 0) {
            return;
        }
        switch (kind) {
            case 1:
            case 2:
                switch (phase) {
                    case 1:
                        graph.setColor(0xFFFFFF);
                        for (int i = 0; i < rowCount; i++)
                        {
                            // Each row's edge is at progress * 16 - row * 10, so lower rows lag
                            // and the edge runs diagonally; progress 10 puts row 2 at x 140. The
                            // clip reaches 32 px past the edge so that the first 32 columns of
                            // images[6] show as the band's border.
                            graph.setClip(0, i * 40, progress[0] * 32 / 2 - i * 10 + 32, 40);
                            graph.fillRect(0, i * 40, progress[0] * 32 / 2 - i * 10, 40);
                            graph.drawImage(ResourceLoader.images[6], progress[0] * 32 / 2 - i * 10, i * 40, 0);
                        }
                        break;
                    case 2:
                        graph.setColor(0xFFFFFF);
                        graph.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        graph.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        break;
                    case 3:
                        graph.setColor(0xFFFFFF);
                        for (int i = 0; i < rowCount; i++)
                        {
                            // Uncovering keeps the white to the right of the edge and shows
                            // images[6] from its column 32 onward, starting 32 px before the edge.
                            graph.setClip(progress[0] * 32 / 2 - i * 10 - 32, i * 40, GameScreen.screenWidth * 2, 40);
                            graph.fillRect(progress[0] * 32 / 2 - i * 10, i * 40, GameScreen.screenWidth * 2, 40);
                            graph.drawImage(ResourceLoader.images[6], progress[0] * 32 / 2 - i * 10 - 64, i * 40, 0);
                        }
                        break;
                }
                break;
        }
    }
}
