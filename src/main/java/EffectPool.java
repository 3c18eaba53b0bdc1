/*
 * Runs a fixed pool of up to 32 short-lived particles held in parallel arrays, where slots 0 to
 * count-1 are live and count is the only record of occupancy. Spawn methods fill the slot at count
 * and increment it. update advances each live particle by one tick of acceleration, velocity and
 * lifetime and compacts out expired ones. draw maps each through Camera's world-to-screen
 * conversion and clips a region of the shared sheet ResourceLoader.images[20], chosen by kind and
 * remaining lifetime. Positions, velocities and accelerations use Camera's 1/256-pixel units.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPool {
    /**
     * Ticks left before removal; update deletes a particle once this reaches 0, and several kinds
     * pick their animation frame from it.
     */
    private static int[] lifetimes = new int[32];
    private static int[] xPos = new int[32];
    private static int[] yPos = new int[32];
    private static int[] xVel = new int[32];
    private static int[] yVel = new int[32];
    private static int[] xAccel = new int[32];
    private static int[] yAccel = new int[32];
    /**
     * Selects the drawing branch in draw; a kind outside 0-14 is used directly as an index into
     * ResourceLoader.images. Slots past count keep stale values in every array, so a spawner's own
     * writes are all that reset a slot.
     */
    private static int[] kinds = new int[32];
    /**
     * Number of live particles; entries 0 to count-1 stay packed with no gaps because remove moves
     * the last entry into any freed slot.
     */
    public static int count;

    public static final void update() {
        // count shrinks as entries are removed, so the bound is reread on every pass.
        for (int i = 0; i < count; i++) {
            if (lifetimes[i] == 0) {
                // A particle whose lifetime reached 0 is dropped here; one spawned with lifetime 6
                // is advanced six times and removed on the seventh call.
                remove(i);
                // remove copied the last particle into slot i, so stepping i back makes the loop
                // process that moved particle instead of skipping it.
                i--;
            } else {
                // Acceleration feeds velocity before velocity feeds position, so a particle's
                // acceleration already moves it on the same tick.
                xVel[i] += xAccel[i];
                yVel[i] += yAccel[i];
                xPos[i] += xVel[i];
                yPos[i] += yVel[i];
                lifetimes[i]--;
            }
        }
    }

    public static final void draw(Graphics g) {
        for (int i = 0; i < count; i++) {
            // Whole-pixel screen coordinates; every clip size and sheet offset below is in pixels.
            int screenX = Camera.toScreenX(xPos[i]);
            int screenY = Camera.toScreenY(yPos[i]);

            switch (kinds[i]) {
                case 0:
                    // Each drawImage places the whole sheet shifted left by a column offset while
                    // setClip limits output to the frame's box, so only that sheet region appears;
                    // anchor 0 is taken as top-left.
                    g.setClip(screenX, screenY, 3, 3);
                    g.drawImage(ResourceLoader.images[20], screenX, screenY, 0);
                    break;

                case 1:
                    // lifetime * 3 / 12 maps lifetimes 0-3 to the 3-pixel frame, 4-7 to the
                    // 7-pixel frame and 8-11 to the 9-pixel frame; 12 or more matches no case and
                    // draws nothing.
                    switch (lifetimes[i] * 3 / 12) {
                        case 0:
                            g.setClip(screenX, screenY, 3, 3);
                            g.drawImage(ResourceLoader.images[20], screenX - 75, screenY, 0);
                            break;
                        case 1:
                            g.setClip(screenX, screenY, 7, 7);
                            g.drawImage(ResourceLoader.images[20], screenX - 78, screenY, 0);
                            break;
                        case 2:
                            g.setClip(screenX, screenY, 9, 9);
                            g.drawImage(ResourceLoader.images[20], screenX - 85, screenY, 0);
                            break;
                    }
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    // Kinds 2 to 5 cycle 2, 3, 4, 5, 2 by rewriting kinds[i] here in draw,
                    // advancing only on draws where the lifetime is even; kinds 3 and 5 show the
                    // same frame.
                    if (kinds[i] == 2) {
                        g.setClip(screenX, screenY + 4, 19, 11);
                        g.drawImage(ResourceLoader.images[20], screenX - 102, screenY + 4, 0);
                        if (lifetimes[i] % 2 == 0) kinds[i] = 3;
                    } else if (kinds[i] == 3) {
                        g.setClip(screenX, screenY, 19, 10);
                        g.drawImage(ResourceLoader.images[20], screenX - 121, screenY, 0);
                        if (lifetimes[i] % 2 == 0) kinds[i] = 4;
                    } else if (kinds[i] == 4) {
                        g.setClip(screenX, screenY - 4, 19, 14);
                        g.drawImage(ResourceLoader.images[20], screenX - 140, screenY - 4, 0);
                        if (lifetimes[i] % 2 == 0) kinds[i] = 5;
                    } else if (kinds[i] == 5) {
                        g.setClip(screenX, screenY, 19, 10);
                        g.drawImage(ResourceLoader.images[20], screenX - 121, screenY, 0);
                        if (lifetimes[i] % 2 == 0) kinds[i] = 2;
                    }
                    // Once the 19-pixel-wide frame is wholly left of the screen its lifetime is
                    // zeroed, so the next update removes it before its lifetime runs out.
                    if (screenX < -19) lifetimes[i] = 0;
                    break;

                case 6:
                    // Drawn on every tick while the lifetime is 8 or more, then only on odd
                    // lifetimes (7, 5, 3, 1), so the particle blinks before it expires.
                    if (lifetimes[i] >= 8 || lifetimes[i] % 2 != 0) {
                        g.setClip(screenX, screenY, 3, 3);
                        g.drawImage(ResourceLoader.images[20], screenX, screenY, 0);
                    }
                    break;

                case 7:
                    // Kind 7 is a single white pixel filled directly instead of being cut from the
                    // sheet.
                    g.setColor(0xFFFFFF);
                    g.setClip(screenX, screenY, 1, 1);
                    g.fillRect(screenX, screenY, 1, 1);
                    break;

                case 8:
                    // Kinds 8 to 13 pick a frame by the exact remaining lifetime; any lifetime not
                    // listed, including larger ones, falls to the default frame.
                    switch (lifetimes[i]) {
                        case 3:
                            g.setClip(screenX, screenY, 9, 5);
                            g.drawImage(ResourceLoader.images[20], screenX - 261, screenY - 9, 0);
                            break;
                        case 2:
                            g.setClip(screenX, screenY, 8, 5);
                            g.drawImage(ResourceLoader.images[20], screenX - 253, screenY - 9, 0);
                            break;
                        default:
                            g.setClip(screenX, screenY, 7, 3);
                            g.drawImage(ResourceLoader.images[20], screenX - 246, screenY - 9, 0);
                            break;
                    }
                    break;

                case 9:
                    switch (lifetimes[i]) {
                        case 3:
                            g.setClip(screenX, screenY, 9, 5);
                            g.drawImage(ResourceLoader.images[20], screenX - 222, screenY - 9, 0);
                            break;
                        case 2:
                            g.setClip(screenX, screenY, 8, 5);
                            g.drawImage(ResourceLoader.images[20], screenX - 231, screenY - 9, 0);
                            break;
                        default:
                            g.setClip(screenX, screenY, 7, 3);
                            g.drawImage(ResourceLoader.images[20], screenX - 239, screenY - 9, 0);
                            break;
                    }
                    break;

                case 10:
                    switch (lifetimes[i]) {
                        case 4:
                            g.setClip(screenX, screenY, 15, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 395, screenY, 0);
                            break;
                        case 3:
                            g.setClip(screenX, screenY, 15, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 467, screenY, 0);
                            break;
                        case 2:
                            g.setClip(screenX, screenY, 11, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 456, screenY, 0);
                            break;
                        default:
                            g.setClip(screenX, screenY, 10, 5);
                            g.drawImage(ResourceLoader.images[20], screenX - 446, screenY, 0);
                            break;
                    }
                    break;

                case 11:
                    switch (lifetimes[i]) {
                        case 4:
                            g.setClip(screenX, screenY, 16, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 221, screenY, 0);
                            break;
                        case 3:
                            g.setClip(screenX, screenY, 15, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 410, screenY, 0);
                            break;
                        case 2:
                            g.setClip(screenX, screenY, 11, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 425, screenY, 0);
                            break;
                        default:
                            g.setClip(screenX, screenY, 11, 7);
                            g.drawImage(ResourceLoader.images[20], screenX - 436, screenY, 0);
                            break;
                    }
                    break;

                case 12:
                    switch (lifetimes[i]) {
                        case 4:
                            g.setClip(screenX, screenY, 31, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 379, screenY, 0);
                            break;
                        case 3:
                            g.setClip(screenX, screenY, 23, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 353, screenY, 0);
                            break;
                        case 2:
                            g.setClip(screenX, screenY, 17, 10);
                            g.drawImage(ResourceLoader.images[20], screenX - 336, screenY, 0);
                            break;
                        default:
                            g.setClip(screenX, screenY, 19, 7);
                            g.drawImage(ResourceLoader.images[20], screenX - 316, screenY, 0);
                            break;
                    }
                    break;

                case 13:
                    switch (lifetimes[i]) {
                        case 4:
                            g.setClip(screenX, screenY, 31, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 222, screenY, 0);
                            break;
                        case 3:
                            g.setClip(screenX, screenY, 23, 8);
                            g.drawImage(ResourceLoader.images[20], screenX - 256, screenY, 0);
                            break;
                        case 2:
                            g.setClip(screenX, screenY, 17, 10);
                            g.drawImage(ResourceLoader.images[20], screenX - 279, screenY, 0);
                            break;
                        default:
                            g.setClip(screenX, screenY, 19, 7);
                            g.drawImage(ResourceLoader.images[20], screenX - 297, screenY, 0);
                            break;
                    }
                    break;

                case 14:
                    // Six shrinking squares from 13 down to 3 pixels; the y offset grows by one as
                    // the size drops by two, keeping the vertical centre fixed while x stays at
                    // screenX.
                    switch (lifetimes[i]) {
                        case 6:
                            g.setClip(screenX, screenY + 0, 13, 13);
                            g.drawImage(ResourceLoader.images[20], screenX - 194, screenY + 0, 0);
                            break;
                        case 5:
                            g.setClip(screenX, screenY + 1, 11, 11);
                            g.drawImage(ResourceLoader.images[20], screenX - 183, screenY + 1, 0);
                            break;
                        case 4:
                            g.setClip(screenX, screenY + 2, 9, 9);
                            g.drawImage(ResourceLoader.images[20], screenX - 173, screenY + 2, 0);
                            break;
                        case 3:
                            g.setClip(screenX, screenY + 3, 7, 7);
                            g.drawImage(ResourceLoader.images[20], screenX - 166, screenY + 3, 0);
                            break;
                        case 2:
                            g.setClip(screenX, screenY + 4, 5, 5);
                            g.drawImage(ResourceLoader.images[20], screenX - 162, screenY + 4, 0);
                            break;
                        default:
                            g.setClip(screenX, screenY + 5, 3, 3);
                            g.drawImage(ResourceLoader.images[20], screenX - 159, screenY + 5, 0);
                            break;
                    }
                    break;

                default:
                    // The whole image is drawn. After a non-empty pass the clip stays at the last
                    // particle's box, since this method never restores it.
                    g.setClip(screenX, screenY, ResourceLoader.images[kinds[i]].getWidth(), ResourceLoader.images[kinds[i]].getHeight());
                    g.drawImage(ResourceLoader.images[kinds[i]], screenX, screenY, 0);
            }
        }
    }

    public static final void spawnBurst(Actor entity) {
        // All six particles are written without further checks, so the call needs six free slots:
        // count 26 gives 32 and proceeds, count 27 gives 33 and returns.
        if (count + 6 > 32) return;

        // (box x + box width) * 256 / 2 turns half of that pixel sum into fixed point; box x 2 and
        // width 12 give 14 * 256 / 2 = 1792, 7 pixels right of entity.x.
        int centerX = entity.x
                + (ResourceLoader.entityBoxX[entity.type] + ResourceLoader.entityBoxWidth[entity.type])
                * 256 / 2;
        int centerY = entity.y
                + (ResourceLoader.entityBoxY[entity.type] + ResourceLoader.entityBoxHeight[entity.type])
                * 256 / 2;

        // When MathUtil.currentState is 2 the centre moves 4096 (16 pixels) right, and on level 8
        // also 16 pixels down.
        if (MathUtil.currentState == 2) {
            centerX += 4096;
            if (GameProgress.currentLevel == 8) centerY += 4096;
        }

        // Spawn 6 particles in a hexagonal burst pattern
        lifetimes[count] = 6;
        xPos[count] = centerX;
        yPos[count] = centerY;
        // Speeds are 1024 along one axis or (±512, ±884); 884/1024 is close to sin 60 degrees, so
        // all six have length near 1024 and point 60 degrees apart, moving 4 pixels per tick.
        xVel[count] = 1024;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        // Kind 14 selects its shrinking frames from the lifetime as update counts it down from 6.
        kinds[count] = 14;
        count++;

        lifetimes[count] = 6;
        xPos[count] = centerX;
        yPos[count] = centerY;
        xVel[count] = 512;
        yVel[count] = -884;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 14;
        count++;

        lifetimes[count] = 6;
        xPos[count] = centerX;
        yPos[count] = centerY;
        xVel[count] = -512;
        yVel[count] = -884;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 14;
        count++;

        lifetimes[count] = 6;
        xPos[count] = centerX;
        yPos[count] = centerY;
        xVel[count] = -1024;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 14;
        count++;

        lifetimes[count] = 6;
        xPos[count] = centerX;
        yPos[count] = centerY;
        xVel[count] = -512;
        yVel[count] = 884;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 14;
        count++;

        lifetimes[count] = 6;
        xPos[count] = centerX;
        yPos[count] = centerY;
        xVel[count] = 512;
        yVel[count] = 884;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 14;
        count++;
    }

    public static final void spawnLeftBurst() {
        // Each single-particle spawner drops the request when the pool is full instead of
        // overwriting a live slot.
        if (count == 32) return;
        lifetimes[count] = 5;
        xPos[count] = PlayerControl.player.x + 0;
        // 8192 places the particle 32 pixels below the player's origin; it then moves left 4
        // pixels per tick for its five ticks.
        yPos[count] = PlayerControl.player.y + 8192;
        xVel[count] = -1024;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 12;
        count++;
    }

    public static final void spawnRightBurst() {
        if (count == 32) return;
        lifetimes[count] = 5;
        xPos[count] = PlayerControl.player.x + 0;
        // Mirrors spawnLeftBurst with rightward speed and kind 13 frames.
        yPos[count] = PlayerControl.player.y + 8192;
        xVel[count] = 1024;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 13;
        count++;
    }

    public static final void spawnLandingDustRight() {
        if (count == 32) return;
        lifetimes[count] = 5;
        xPos[count] = PlayerControl.player.x + 0;
        // Same start point and speed as spawnRightBurst but uses kind 10 frames.
        yPos[count] = PlayerControl.player.y + 8192;
        xVel[count] = 1024;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 10;
        count++;
    }

    public static final void spawnLandingDustLeft() {
        if (count == 32) return;
        lifetimes[count] = 5;
        xPos[count] = PlayerControl.player.x + 0;
        // Leftward counterpart using kind 11 frames.
        yPos[count] = PlayerControl.player.y + 8192;
        xVel[count] = -1024;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 11;
        count++;
    }

    public static final void spawnSmallGlow() {
        if (count == 32) return;
        lifetimes[count] = 4;
        // Starts 4096 (16 pixels) right of the player and drifts right 2 pixels per tick for four
        // ticks.
        xPos[count] = PlayerControl.player.x + 4096;
        yPos[count] = PlayerControl.player.y + 8192;
        xVel[count] = 512;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 8;
        count++;
    }

    public static final void spawnSmallGlowLeft() {
        if (count == 32) return;
        lifetimes[count] = 4;
        // Starts at the player's x instead of 16 pixels right, drifting left with kind 9 frames.
        xPos[count] = PlayerControl.player.x + 0;
        yPos[count] = PlayerControl.player.y + 8192;
        xVel[count] = -512;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        kinds[count] = 9;
        count++;
    }

    public static final void spawnSparkles() {
        // Count grows with downward speed: velY * 16 / 4096 equals velY / 256 after truncation, so
        // velY 1024 gives 4 sparks and any velY under 256, including upward speeds, gives none.
        int amount = PlayerControl.player.velY * 16 / 4096;
        for (int i = 0; i < amount; i++) {
            if (count == 32) return;
            xPos[count] = PlayerControl.player.x + 2048;
            yPos[count] = PlayerControl.player.y + 10240;
            xVel[count] = MathUtil.randomInt(2048) - 1024;
            // Each spark is thrown upward at least 3072 plus a random part from
            // MathUtil.randomInt(1024), and yAccel 512 pulls it back down each tick.
            yVel[count] = -(3072 + MathUtil.randomInt(1024));
            lifetimes[count] = MathUtil.randomInt(16);
            yAccel[count] = 512;
            kinds[count] = 7;
            count++;
        }
    }

    // Replaces the whole pool with 32 kind-0 particles around the player
    public static final void spawnExplosion(int dirX, int dirY) {
        // Resetting count first discards every live particle, so the loop refills slots 0 to 31
        // from scratch.
        count = 0;
        for (int i = 0; i < 32; i++) {
            if (count == 32) return;
            // Player state 2 throws particles up and rightward from one fixed point with gravity
            // 128; other states scatter them around the player with gravity 256.
            switch (PlayerControl.state) {
                case 2:
                    yAccel[count] = 128;
                    xPos[count] = PlayerControl.player.x + 6144;
                    yPos[count] = PlayerControl.player.y + 5120;
                    xVel[count] = MathUtil.randomInt(3072) + 1536;
                    yVel[count] = -MathUtil.randomInt(12600);
                    lifetimes[count] = MathUtil.randomInt(12);
                    break;
                default:
                    xPos[count] = PlayerControl.player.x + 3072 + MathUtil.randomInt(2048) + MathUtil.randomInt(2048);
                    yPos[count] = PlayerControl.player.y + 6144 + MathUtil.randomInt(2048) + MathUtil.randomInt(2048);
                    lifetimes[count] = MathUtil.randomInt(8) + 8;
                    yAccel[count] = 256;
                    if (MathUtil.randomInt(8) == 0) {
                        // dirX and dirY scale these small factors, so the caller's values set the
                        // real speeds; this branch keeps dirX's sign, while the other branch
                        // negates it.
                        xVel[count] = dirX * (MathUtil.randomInt(2) + 12);
                        yVel[count] = dirY * (MathUtil.randomInt(2) + 10);
                        break;
                    }
                    xVel[count] = dirX * -(MathUtil.randomInt(12) + 8);
                    yVel[count] = dirY * (MathUtil.randomInt(8) + 8);
                    break;
            }
            kinds[count] = 0;
            count++;
        }
    }

    // Dust puff placed at the side the entity moves away from, or randomly on it
    public static final void spawnImpactDust(Actor entity) {
        if (count == 32) return;
        if (MathUtil.absInt(entity.velX) > MathUtil.absInt(entity.velY)) {
            // Horizontal motion wins only when strictly faster than vertical; leftward velocity
            // puts the puff 8 pixels right of entity.x, rightward velocity 8 pixels left.
            xPos[count] = entity.x + (entity.velX < 0 ? 2048 : -2048);
            yPos[count] = entity.y + MathUtil.randomInt(1536);
        } else {
            xPos[count] = entity.x + MathUtil.randomInt(1536);
            yPos[count] = entity.y + MathUtil.randomInt(1536);
        }
        xVel[count] = 0;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        lifetimes[count] = MathUtil.randomInt(8) + 4;
        // Kind 1 draws by lifetime bands (9-pixel frame at 8-11, 7-pixel at 4-7, 3-pixel below 4),
        // so the puff shrinks as it ages.
        kinds[count] = 1;
        count++;
    }

    public static final void spawnPlayerDust() {
        if (count == 32) return;
        xPos[count] = PlayerControl.player.x + 3072 + MathUtil.randomInt(2048);
        yPos[count] = PlayerControl.player.y + 2048 + MathUtil.randomInt(2048);
        xVel[count] = 0;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        lifetimes[count] = MathUtil.randomInt(8) + 4;
        kinds[count] = 1;
        count++;

        // Room is checked again for the second puff, so a pool with one free slot gets only the
        // first.
        if (count == 32) return;
        xPos[count] = PlayerControl.player.x + 2048 + MathUtil.randomInt(2048);
        yPos[count] = PlayerControl.player.y + 4096 + MathUtil.randomInt(2048);
        xVel[count] = 0;
        yVel[count] = 0;
        xAccel[count] = 0;
        yAccel[count] = 0;
        lifetimes[count] = MathUtil.randomInt(8) + 4;
        kinds[count] = 1;
        count++;
    }

    // Spawns 4 to 9 animated sprites (kinds 2-5) right of the view, drifting left
    public static final void spawnFlock() {
        int amount = MathUtil.randomInt(6) + 4;
        for (int i = 0; i < amount; i++) {
            if (count == 32) return;
            // camX + halfScreenWidthFixed is the world x of the right screen edge, so each sprite
            // starts up to one screen width beyond it; y is absolute, not offset by camY.
            xPos[count] = Camera.camX + GameScreen.halfScreenWidthFixed + MathUtil.randomInt(GameScreen.screenWidthFixed);
            yPos[count] = MathUtil.randomInt(GameScreen.halfScreenHeightFixed) + GameScreen.halfScreenHeightFixed;
            // The shift binds after the addition, giving (randomInt(6) + 6) << 8; a draw of 0
            // gives -1536, 6 pixels per tick leftward.
            xVel[count] = -(MathUtil.randomInt(6) + 6 << 8);
            yVel[count] = -MathUtil.randomInt(768);
            xAccel[count] = 0;
            yAccel[count] = 0;
            // 176 ticks is only an upper bound, since draw ends a sprite early once it leaves the
            // left edge.
            lifetimes[count] = 176;
            kinds[count] = MathUtil.randomInt(4) + 2;
            count++;
        }
    }

    public static final void spawnAt(int x, int y) {
        if (count == 32) return;
        // Horizontal speed gets a random magnitude and an independently chosen random sign.
        xVel[count] = MathUtil.randomInt(2048) * (MathUtil.randomInt(2) == 0 ? -1 : 1);
        yVel[count] = -(1024 + MathUtil.randomInt(1024));
        xPos[count] = x;
        yPos[count] = y;
        yAccel[count] = 256;
        kinds[count] = 6;
        // Lifetime 16 gives eight steady ticks before kind 6 starts blinking in its last eight.
        lifetimes[count] = 16;
        count++;
    }

    public static final void spawnRing(int amount, int x, int y, int lifetime, int ignored) {
        // relative is false here, so x and y are world coordinates.
        spawnRingBurst(amount, x, y, lifetime, ignored, false);
    }

    public static final void spawnRingBurst(int amount, int x, int y, int lifetime, int ignored, boolean relative) {
        for (int i = 0; i < amount; i++) {
            if (EffectPool.count == 32) return;
            xVel[EffectPool.count] = MathUtil.randomInt(1024) - 512;
            yVel[EffectPool.count] = -(1024 + MathUtil.randomInt(1024));
            xPos[EffectPool.count] = x;
            yPos[EffectPool.count] = y;
            kinds[EffectPool.count] = 7;
            yAccel[EffectPool.count] = 256;
            if (relative) {
                // With relative set, x and y become offsets from the camera position, which
                // Camera.toScreenX places at the screen centre.
                xPos[EffectPool.count] += Camera.camX;
                yPos[EffectPool.count] += Camera.camY;
            }
            // The lifetime comes from the caller, so the ring's duration is set at each call.
            lifetimes[EffectPool.count] = lifetime;
            EffectPool.count++;
        }
    }

    public static final void remove(int index) {
        // Swap-with-last removal: the last live particle overwrites slot index in O(1) without
        // keeping particle order; index must be below count, and removing the last slot copies it
        // onto itself.
        count--;
        kinds[index] = kinds[count];
        lifetimes[index] = lifetimes[count];
        xPos[index] = xPos[count];
        yPos[index] = yPos[count];
        xVel[index] = xVel[count];
        yVel[index] = yVel[count];
        xAccel[index] = xAccel[count];
        yAccel[index] = yAccel[count];
    }

    public static final void clear() {
        // Only count is reset; old slot data stays until spawners overwrite it.
        count = 0;
    }
}
