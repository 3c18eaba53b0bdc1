import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public final class KeyMapper {
    // Key codes checked before falling back to Canvas.getGameAction()
    // Format: { nativeKeyCode, canvasGameActionCode }
    public static final int[][] keyTable = {
            { -1, 1 },      // UP
            { -4, 5 },      // RIGHT
            { -2, 6 },      // DOWN
            { -3, 2 },      // LEFT
            { -6, 0 },      // no action
            { -7, 0 },      // no action
            { -5, 8 },      // FIRE
            { -10, 8 },     // FIRE
            { '1', 0 },     // no action
            { '2', 1 },     // UP
            { '3', 0 },     // no action
            { '4', 2 },     // LEFT
            { '5', 8 },     // FIRE
            { '6', 5 },     // RIGHT
            { '7', 9 },     // GAME_A
            { '8', 6 },     // DOWN
            { '9', 10 },    // GAME_B
            { '0', 0 },     // no action
            { '*', 11 },    // GAME_C
            { '#', 12 }     // GAME_D
    };

    private static Hashtable extKeyCodeTable = new Hashtable();
    private static Hashtable keyCodeTable = new Hashtable();
    private static Hashtable softButtonTable = new Hashtable();
    public static boolean useCanvasGameAction = false;

    static {
        // Canvas game action to key code pairs; not used further
        int[][] extKeyCodes = {
                { 0, '1' },
                { 1, '2' },
                { 2, '4' },
                { 8, '5' },
                { 5, '6' },
                { 9, '7' },
                { 6, '8' },
                { 10, '9' },
                { 11, '*' },
                { 12, '#' }
        };
    }


    /**
     * Maps a platform-specific key code to a standardized Canvas game action
     *
     * @param canvas The MIDlet Canvas instance
     * @param keyCode Platform-specific key code
     * @return Standardized Canvas game action code
     */
    public static final int getGameAction(Canvas canvas, int keyCode) {
        int gameAction = 999;

        // Use platform's Canvas.getGameAction() if enabled
        if (useCanvasGameAction) {
            try {
                gameAction = canvas.getGameAction(keyCode);
            } catch (Exception e) {
                System.out.println("invalid getGameAction key");
                gameAction = 999;
            }
        } else {
            // Look up in key table for known key codes
            for (int i = 0; i < keyTable.length; i++) {
                if (keyTable[i][0] == keyCode) {
                    return keyTable[i][1];
                }
            }

            // Fall back to platform's Canvas.getGameAction()
            try {
                gameAction = canvas.getGameAction(keyCode);
            } catch (Exception e) {
                // Invalid key codes keep 999
            }
        }

        return gameAction;
    }
}
