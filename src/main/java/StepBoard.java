/*
 * Runs a timed key-sequence challenge. startLevel fills slotCount slots with random types from 0
 * to 3 and sets a deadline from timeLimits. update drives a four-phase machine once per frame, and
 * pressSlot matches GameScreen.pendingKey against the current slot. In phase 0 the panel slides
 * in. In phase 1 input is taken until every slot is hit, time runs out or a miss's penalty runs
 * down. Phase 2 slides the panel out and applies the result to the player, and phase 3 resets
 * Actor settings and returns to MathUtil.previousState. All state is static and shared with
 * paintBoard, which draws everything from images[4] shifted by offsetY.
 */
import javax.microedition.lcdui.Graphics;

public final class StepBoard{
    /**
     * Per-slot type from 0 to 3, or -1 for an unused slot; a -1 at currentSlot counts as the end
     * of the sequence for input, cursor and drawing.
     */
    public static byte[] slotTypes;
    /**
     * Per-slot result: 0 pending, 1 hit, 2 missed. A 2 in any slot makes paintBoard draw every
     * icon with the miss frame.
     */
    public static byte[] slotStates;
    public static int currentSlot;
    /**
     * Total allowance in milliseconds for the current slot count; the timer bar and clock icon
     * both divide by it.
     */
    public static int levelTime;
    public static int slotCount;
    /**
     * Frames of lockout after a wrong key. While it is above zero, input is ignored and the cursor
     * is hidden; in phase 1 it counts down to -1.
     */
    public static int penaltyTimer;
    /**
     * startLevel zeroes it; once it is zero after the last slot, phase 1 declares success on that
     * same frame.
     */
    public static int idleTimer;
    /**
     * Absolute time in milliseconds (System.currentTimeMillis) at which the round is lost.
     */
    public static long deadline;
    /**
     * Milliseconds left when pauseTimer ran; paintBoard uses it instead of the live clock while
     * MathUtil.paused is set.
     */
    public static long pausedRemaining;
    /**
     * Vertical shift of the whole panel: -100 is hidden above the screen, 0 is fully shown.
     */
    public static int offsetY;
    public static Actor scene;
    /**
     * Indexed by slotCount - 2, so the table covers counts 2 to 6, matching the six-entry slot
     * arrays; for example, 4 slots give 2800 ms.
     */
    public static final short[] timeLimits;
    public static byte phase;
    /**
     * Decremented at the end of every update; only phases 2 and 3 read it.
     */
    public static int phaseTimer;
    /**
     * Outcome of phase 1: true when all slots were hit, false on timeout or after a miss.
     */
    public static boolean completed;
    
    static{
        StepBoard.slotTypes = new byte[6];
        StepBoard.slotStates = new byte[6];
        StepBoard.currentSlot = 0;
        StepBoard.levelTime = 0;
        StepBoard.slotCount = 0;
        StepBoard.penaltyTimer = 0;
        StepBoard.idleTimer = 0;
        StepBoard.scene = null;
        timeLimits = new short[] { 1900, 2300, 2800, 3700, 4400 };
        StepBoard.phaseTimer = 0;
        StepBoard.completed = false;
    }
    
    public static final void startLevel(final int slotCount) {
        StepBoard.currentSlot = 0;
        StepBoard.penaltyTimer = 0;
        StepBoard.idleTimer = 0;
        StepBoard.slotCount = slotCount;
        // Zero falls back to two, the smallest count that timeLimits covers.
        if (StepBoard.slotCount == 0) {
            StepBoard.slotCount = 2;
        }
        StepBoard.offsetY = -100;
        // All six entries are reset first, so types from a longer earlier level cannot linger past
        // the new count.
        for (int i = 0; i < StepBoard.slotTypes.length; ++i) {
            StepBoard.slotTypes[i] = -1;
            StepBoard.slotStates[i] = 0;
        }
        for (int i = 0; i < StepBoard.slotCount; ++i) {
            StepBoard.slotTypes[i] = (byte)MathUtil.randomInt(4);
        }
        // For example, 3 slots give levelTime 2300 and a deadline 2300 ms from now. Phase 0 keeps
        // resetting the deadline until the panel is in place.
        StepBoard.levelTime = StepBoard.timeLimits[StepBoard.slotCount - 2];
        StepBoard.deadline = StepBoard.timeLimits[StepBoard.slotCount - 2];
        StepBoard.deadline += System.currentTimeMillis();
        // Aims the camera 8192 units in the player's facing direction plus 4096, then takes one
        // camera step at once.
        Camera.setTarget(PlayerControl.player.x + 4096 + 8192 * PlayerControl.player.direction, PlayerControl.player.y);
        Camera.moveTowardTarget();
    }
    
    /**
     * Draws tiles, actors, HUD and effects first; the panel is added only in phases 0 to 2, so
     * phase 3 shows just the world.
     */
    public static final void paintBoard(final Graphics g) {
        TileMap.render(g);
        Actor.render(g);
        GameProgress.paintHud(g);
        EffectPool.draw(g);
        switch (StepBoard.phase) {
            case 0:
            case 1:
            case 2: {
                for (int i = 0; i < StepBoard.slotTypes.length; ++i) {
                    if (StepBoard.slotTypes[i] != -1) {
                        // Even and odd counts use different left edges (+3 versus -6 from the
                        // centre) to keep the row of 17-pixel slots centred. For example, with
                        // screenWidth 176 and 4 slots the first background clip starts at
                        // 88+6-3-34-4 = 53.
                        if (StepBoard.slotCount % 2 == 0) {
                            g.setClip(GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 + 17 * i - 4, 31 + StepBoard.offsetY, 20, 29);
                            // Each drawImage offsets the sheet by the region's position so the
                            // clip shows just that region; anchor 20 is Graphics.TOP|LEFT.
                            g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 + 17 * i - 4 - 7, 31 + StepBoard.offsetY - 1, 20);
                            // The first slot also gets a 7-pixel left cap and the last an 8-pixel
                            // right cap, each taken from its own sheet region.
                            if (i == 0) {
                                g.setClip(GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 + 17 * i - 4 - 7, 31 + StepBoard.offsetY, 7, 29);
                                g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 + 17 * i - 4 - 7, 31 + StepBoard.offsetY - 1, 20);
                            }
                            if (i == StepBoard.slotCount - 1) {
                                g.setClip(GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 + 17 * (i + 1) - 4 + 3, 31 + StepBoard.offsetY, 8, 29);
                                g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 + 17 * (i + 1) - 4 + 3 - 25 - 1, 31 + StepBoard.offsetY - 1, 20);
                            }
                        }
                        else {
                            g.setClip(GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 + 17 * i - 4, 31 + StepBoard.offsetY, 20, 29);
                            g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 + 17 * i - 4 - 7, 31 + StepBoard.offsetY - 1, 20);
                            if (i == 0) {
                                g.setClip(GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 + 17 * i - 4 - 7, 31 + StepBoard.offsetY, 7, 29);
                                g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 + 17 * i - 4 - 7, 31 + StepBoard.offsetY - 1, 20);
                            }
                            if (i == StepBoard.slotCount - 1) {
                                g.setClip(GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 + 17 * (i + 1) - 4 + 3, 31 + StepBoard.offsetY, 8, 29);
                                g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 + 17 * (i + 1) - 4 + 3 - 25 - 1, 31 + StepBoard.offsetY - 1, 20);
                            }
                        }
                    }
                }
                // Frame of the timer bar, at a position taken from Layout.
                g.setClip(Layout.derivedOffsetX, 60 + StepBoard.offsetY, 53, 10);
                g.drawImage(ResourceLoader.images[4], Layout.derivedOffsetX - 34, 60 + StepBoard.offsetY - 13, 20);
                int slideX = 0;
                if (!MathUtil.paused) {
                    // Percent used divided by 5, so the bar loses one pixel per side every 5%. For
                    // example, levelTime 2800 with 1400 ms left gives 1400/28 = 50, then
                    // (100-50)/5 = 10. The clip becomes 45-20 = 25 wide, shrinking from both ends.
                    slideX = (int)(100L - (StepBoard.deadline - System.currentTimeMillis()) / (StepBoard.levelTime / 100)) / 5;
                }
                else {
                    // While paused, the frozen remaining time keeps the bar still.
                    slideX = (int)(100L - StepBoard.pausedRemaining / (StepBoard.levelTime / 100)) / 5;
                }
                // Clamped to the 0 to 45 range before the clip width 45 - 2*slideX is computed.
                if (slideX > 45) {
                    slideX = 45;
                }
                if (slideX < 0) {
                    slideX = 0;
                }
                g.setClip(Layout.smallOffsetX + slideX, 63 + StepBoard.offsetY, 45 - slideX * 2, 3);
                g.drawImage(ResourceLoader.images[4], Layout.smallOffsetX + slideX - 38, 63 + StepBoard.offsetY - 23, 20);
                // Clock frame 0 while more than three quarters of the time is left, then 1, 2 and
                // 3 below 3/4, 1/2 and 1/4. For example, levelTime 1900 gives thresholds 1425, 950
                // and 475 ms. Frames sit 13 pixels apart in the sheet.
                int iconFrame = 0;
                if (!MathUtil.paused) {
                    if (StepBoard.deadline - System.currentTimeMillis() < StepBoard.levelTime / 4) {
                        iconFrame = 3;
                    }
                    else if (StepBoard.deadline - System.currentTimeMillis() < StepBoard.levelTime / 2) {
                        iconFrame = 2;
                    }
                    else if (StepBoard.deadline - System.currentTimeMillis() < StepBoard.levelTime / 4 * 3) {
                        iconFrame = 1;
                    }
                }
                else if (StepBoard.pausedRemaining < StepBoard.levelTime / 4) {
                    iconFrame = 3;
                }
                else if (StepBoard.pausedRemaining < StepBoard.levelTime / 2) {
                    iconFrame = 2;
                }
                else if (StepBoard.pausedRemaining < StepBoard.levelTime / 4 * 3) {
                    iconFrame = 1;
                }
                g.setClip(Layout.centerOffsetX, 58 + StepBoard.offsetY, 13, 13);
                g.drawImage(ResourceLoader.images[4], Layout.centerOffsetX - 34 - iconFrame * 13, 58 + StepBoard.offsetY - 0, 0);
                // The cursor is drawn only over a pending slot and disappears during a miss
                // penalty.
                if (StepBoard.currentSlot < StepBoard.slotTypes.length && StepBoard.slotTypes[StepBoard.currentSlot] != -1 && StepBoard.penaltyTimer <= 0) {
                    if (StepBoard.slotCount % 2 == 0) {
                        g.setClip(GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 - 4 + StepBoard.currentSlot * 17, 35 + StepBoard.offsetY, 22, 21);
                        g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 - 4 + StepBoard.currentSlot * 17 - 65, 35 + StepBoard.offsetY - 26, 20);
                    }
                    else {
                        g.setClip(GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 - 4 + StepBoard.currentSlot * 17, 35 + StepBoard.offsetY, 22, 21);
                        g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 - 4 + StepBoard.currentSlot * 17 - 65, 35 + StepBoard.offsetY - 26, 20);
                    }
                }
                for (int j = 0; j < StepBoard.slotTypes.length; ++j) {
                    if (StepBoard.slotTypes[j] != -1) {
                        int iconSrcX = 0;
                        int iconSrcY = 0;
                        // Types 0 to 3 pick columns 0, 13, 26 and 39; pending slots use row 30 and
                        // hit slots row 43.
                        if (StepBoard.slotTypes[j] == 1) {
                            iconSrcX = 13;
                        }
                        if (StepBoard.slotTypes[j] == 2) {
                            iconSrcX = 26;
                        }
                        if (StepBoard.slotTypes[j] == 3) {
                            iconSrcX = 39;
                        }
                        if (StepBoard.slotStates[j] == 1) {
                            iconSrcY = 13;
                        }
                        // A single missed slot switches every icon to the one miss frame at (52,
                        // 30).
                        if (StepBoard.slotStates[0] == 2 || StepBoard.slotStates[1] == 2 || StepBoard.slotStates[2] == 2 || StepBoard.slotStates[3] == 2 || StepBoard.slotStates[4] == 2 || StepBoard.slotStates[5] == 2) {
                            iconSrcX = 52;
                            iconSrcY = 30;
                        }
                        else {
                            iconSrcY += 30;
                        }
                        if ((StepBoard.slotCount % 2 == 0)) {
                            g.setClip(GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 + 17 * j, 39 + StepBoard.offsetY, 13, 13);
                            g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 + 6 - 3 - StepBoard.slotCount / 2 * 17 + 17 * j - iconSrcX, 39 + StepBoard.offsetY - iconSrcY, 20);
                        }
                        else {
                            g.setClip(GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 + 17 * j, 39 + StepBoard.offsetY, 13, 13);
                            g.drawImage(ResourceLoader.images[4], GameScreen.screenWidth / 2 - 6 - StepBoard.slotCount / 2 * 17 + 17 * j - iconSrcX, 39 + StepBoard.offsetY - iconSrcY, 20);
                        }
                    }
                }
                break;
            }
        }
    }
    
    /**
     * Called once per frame: world updates run in every phase, then the phase step, then
     * phaseTimer is decremented no matter which phase ran.
     */
    public static final void update() {
        Actor.updateAll();
        GameProgress.updateSlide();
        EffectPool.update();
        TileMap.updateParallax();
        Camera.moveTowardTarget();
        switch (StepBoard.phase) {
            case 0: {
                // Input is already accepted while the panel slides in.
                if (StepBoard.penaltyTimer <= 0 && StepBoard.currentSlot < StepBoard.slotTypes.length && StepBoard.slotTypes[StepBoard.currentSlot] != -1) {
                    pressSlot();
                }
                if (StepBoard.offsetY < 0) {
                    // Eases toward 0 by a fifth of the gap plus one: -100, -79, -63, -50 and so
                    // on. Since x/5+1 never exceeds x for x≥1, it lands exactly on 0. Re-arming
                    // the deadline each frame starts the clock only once the panel has arrived.
                    StepBoard.offsetY += -StepBoard.offsetY / 5 + 1;
                    StepBoard.levelTime = StepBoard.timeLimits[StepBoard.slotCount - 2];
                    StepBoard.deadline = StepBoard.timeLimits[StepBoard.slotCount - 2];
                    StepBoard.deadline += System.currentTimeMillis();
                    break;
                }
                StepBoard.phase = 1;
                break;
            }
            case 1: {
                if (StepBoard.currentSlot < StepBoard.slotTypes.length && StepBoard.slotTypes[StepBoard.currentSlot] != -1) {
                    // Failure comes from a timeout or from a miss's penalty reaching 1. pressSlot
                    // sets it to 10, and the decrement below runs on the same frame, so a wrong
                    // key costs the round about nine frames later.
                    if ((StepBoard.deadline - System.currentTimeMillis() > 0L) && StepBoard.penaltyTimer != 1) {
                        if (StepBoard.penaltyTimer <= 0) {
                            pressSlot();
                        }
                    }
                    else {
                        StepBoard.completed = false;
                        StepBoard.phaseTimer = 6;
                        StepBoard.phase = 2;
                    }
                }
                else {
                    // Reached once currentSlot passes the last used slot, meaning every slot was
                    // hit.
                    if (StepBoard.idleTimer > 0) {
                        --StepBoard.idleTimer;
                    }
                    if (StepBoard.idleTimer <= 0) {
                        StepBoard.completed = true;
                        StepBoard.phaseTimer = 6;
                        StepBoard.phase = 2;
                    }
                }
                // Stops at -1, which still counts as no penalty.
                if (StepBoard.penaltyTimer >= 0) {
                    --StepBoard.penaltyTimer;
                }
                break;
            }
            case 2: {
                if (StepBoard.offsetY > -100) {
                    // From 0 the panel needs five frames of 20 to get back to -100.
                    StepBoard.offsetY -= 20;
                }
                // Both values follow phaseTimer from 6 down to 0. For example, at 3 the radius is
                // 3*15/6 = 7 and dotStyle is 3 - 9/6 = 2.
                Actor.radius = StepBoard.phaseTimer * 15 / 6;
                Actor.dotStyle = 3 - StepBoard.phaseTimer * 3 / 6;
                if (StepBoard.phaseTimer <= 0) {
                    // On success the player is sent to the tile given by scene.params, converted
                    // with tileSize and shifted left by 8. On failure a ring effect spawns at the
                    // scene, and the animation is picked by the facing direction.
                    PlayerControl.player.flags = 30;
                    StepBoard.phase = 3;
                    StepBoard.phaseTimer = 8;
                    if (StepBoard.completed) {
                        Actor.ringCount = 8;
                        PlayerControl.targetX = StepBoard.scene.params[0] * TileMap.tileSize << 8;
                        PlayerControl.targetY = StepBoard.scene.params[1] * TileMap.tileSize << 8;
                        PlayerControl.setState(8);
                    }
                    else {
                        EffectPool.spawnRing(6, StepBoard.scene.x + MathUtil.scaleFixed(4096), StepBoard.scene.y + MathUtil.scaleFixed(4096), 8, 16777215);
                        Actor.ringCount = 0;
                        PlayerControl.setAnimation((PlayerControl.player.direction == -1) ? 11 : 25);
                        PlayerControl.setState(2);
                        PlayerControl.setState(6);
                    }
                    break;
                }
                break;
            }
            // Lasts eight frames, because phaseTimer is set to 8 and decremented on the same
            // update.
            case 3: {
                Camera.setTarget(PlayerControl.player.x + 4096 + 8192 * PlayerControl.player.direction, PlayerControl.player.y);
                PlayerControl.checkCollisions();
                Actor.radius += 30;
                // With phaseTimer at most 8 this is 8*3/315 = 0.
                Actor.dotStyle = StepBoard.phaseTimer * 3 / 315;
                // Resets the Actor values and hides the panel, so the next startLevel begins from
                // phase 0 with the panel off screen.
                if (StepBoard.phaseTimer <= 0) {
                    Actor.ringCount = 16;
                    Actor.dotStyle = 0;
                    Actor.radius = 15;
                    Actor.angleStep = 6;
                    StepBoard.offsetY = -100;
                    StepBoard.phase = 0;
                    MathUtil.requestState(MathUtil.previousState, false);
                    break;
                }
                break;
            }
        }
        // In phases 0 and 1 this also runs; phase 1 sets 6 just before it, so phase 2 starts
        // reading 5.
        --StepBoard.phaseTimer;
    }
    
    public static final void pauseTimer() {
        // Must run before resumeTimer, which rebuilds the deadline from this value.
        StepBoard.pausedRemaining = StepBoard.deadline - System.currentTimeMillis();
    }
    
    public static final void resumeTimer() {
        // The deadline is shifted by the pause length. For example, 1200 ms left at pause gives
        // now + 1200 at resume however long the pause lasted.
        StepBoard.deadline = System.currentTimeMillis() + StepBoard.pausedRemaining;
    }
    
    public static final void pressSlot() {
        // Callers check that currentSlot is below six and holds a type other than -1 before
        // calling.
        final int key = GameScreen.pendingKey;
        // keypad 4, 2, 6 and 8 match slot types 0 to 3; any other of these keys marks the slot as missed
        if ((key == 52 && StepBoard.slotTypes[StepBoard.currentSlot] == 0) || (key == 50 && StepBoard.slotTypes[StepBoard.currentSlot] == 1) || (key == 54 && StepBoard.slotTypes[StepBoard.currentSlot] == 2) || (key == 56 && StepBoard.slotTypes[StepBoard.currentSlot] == 3)) {
            // A hit marks the slot, moves the cursor on and adds 2 to Actor.angleStep.
            StepBoard.slotStates[StepBoard.currentSlot] = 1;
            ++StepBoard.currentSlot;
            Actor.angleStep += 2;
            GameScreen.triggerNullKey();
        }
        else if ((key == 52 || key == 50 || key == 54 || key == 56) && StepBoard.offsetY > -15) {
            StepBoard.slotStates[StepBoard.currentSlot] = 2;
            StepBoard.penaltyTimer = 10;
            GameScreen.triggerNullKey();
        }
    }
}
