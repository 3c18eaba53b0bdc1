/**
 * Keeps one global camera position and a target it eases toward, in 1/256-pixel fixed point as the
 * >> 8 in the screen conversions shows. setTarget clamps a requested target to the min/max bounds,
 * and outside some player states lets direction and step override one axis. moveTowardTarget then
 * closes the gap by at most maxStep per call, while snapTo sets the target and jumps straight to
 * it. toScreenX and toScreenY place camX, camY at the screen centre.
 */
public final class Camera {
    public static byte direction = 0;
    public static int step = 0;
    public static int camX = 0;
    public static int camY = 0;
    public static int targetX = 0;
    public static int targetY = 0;
    public static int minX = 0;
    public static int minY = 0;
    public static int maxX = 0;
    public static int maxY = 0;
    public static int lockY = 0;
    public static int maxStep = 3072;

    public static final void moveTowardTarget() {
        if (camX == targetX && camY == targetY) return;

        int deltaX = targetX - camX;
        int deltaY = targetY - camY;
        int distance;
        // Within maxStep (3072, 12 pixels) the camera lands exactly on the target, so it never
        // overshoots or oscillates around it.
        if ((distance = MathUtil.approxHypot(deltaX, deltaY)) < maxStep) {
            camX = targetX;
            camY = targetY;
        } else {
            int stepX = MathUtil.mulFixed(MathUtil.divFixed(deltaX, distance), maxStep);
            int stepY = MathUtil.mulFixed(MathUtil.divFixed(deltaY, distance), maxStep);
            camX += stepX;
            camY += stepY;
        }
    }

    public static final void snapTo(int targetX, int targetY) {
        // Dropping lockY to -10000 lets the Y update in setTarget pass for any target at or above
        // that value.
        lockY = -10000;
        setTarget(targetX, targetY);
        camX = Camera.targetX;
        camY = Camera.targetY;
    }

    public static final void setTarget(int targetX, int targetY) {
        int newTargetX = targetX;
        int newTargetY = targetY;

        // In player states 2, 6, 8, 16 and 17 the requested target is used as given and direction
        // is ignored.
        if (PlayerControl.state != 2 && PlayerControl.state != 6 && PlayerControl.state != 8
                && PlayerControl.state != 17 && PlayerControl.state != 16) {
            switch (direction) {
                case 2:
                    newTargetY = camY + step;
                    lockY = newTargetY;
                    break;
                case 4:
                    newTargetX = camX - step;
                    break;
                case 6:
                    newTargetX = camX + step;
                    break;
                case 8:
                    newTargetY = camY - step;
                    lockY = newTargetY;
                    break;
            }
        }

        // Compares the unclamped request with the stored clamped target, so a request outside the
        // bounds is clamped again on each call.
        if (newTargetX == Camera.targetX && newTargetY == Camera.targetY) return;

        Camera.targetX = newTargetX;
        if (Camera.targetX < minX) Camera.targetX = minX;
        if (Camera.targetX > maxX) Camera.targetX = maxX;

        // Y changes only when the new value is at least lockY; directions 2 and 8 set lockY to the
        // new Y, so their own update always passes.
        if (newTargetY < lockY) return;

        Camera.targetY = newTargetY;
        if (Camera.targetY < minY) Camera.targetY = minY;
        if (Camera.targetY > maxY) Camera.targetY = maxY;
    }

    public static final int toScreenX(int worldX) {
        // Example: with halfScreenWidthFixed 30720 (120 px) and worldX = camX + 2560, (2560 +
        // 30720) >> 8 gives 130.
        return (worldX - camX + GameScreen.halfScreenWidthFixed) >> 8;
    }

    public static final int toScreenY(int worldY) {
        return (worldY - camY + GameScreen.halfScreenHeightFixed) >> 8;
    }

    public static final boolean overlaps(int x, int y, int width, int height) {
        return MathUtil.rectsOverlap(x, y, width, height, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }
}
