/*
 * Runs a scene script stored as parallel arrays in ResourceLoader (scriptTypes, scriptParams,
 * scriptArgs), all indexed by the program counter pc. setScene starts a script at a given index.
 * After that, update is called once per frame: it advances actors and effects, handles the skip
 * key and the wide-screen copies, moves the camera, and then executes commands until one of them
 * waits. busyCount ties the pieces together: move and dialogue commands raise it, updateSprite and
 * onConfirm lower it, and the wait timer only counts down while it is zero. render draws the scene
 * layers, the dot pattern, the dialogue box and a corner indicator from the same shared state.
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptRunner {

    // Source x offsets into image 20, picked at random for the pattern dots
    public static final int[] largeDotSrcX = {57, 39, 75, 0, 0, 75, -10};
    /**
     * Used only for the 1x1 dots; each entry is subtracted from the draw x, so a different pixel
     * of image 20 falls inside the clip.
     */
    public static final int[] smallDotSrcX = {69, 51, 33, 1, -10};

    // Grid-based background pattern coordinates (10x5 origin positions for each cell)
    public static final int[] columnX = {10, 30, 57, 70, 104, 101, 126, 144, 155, 171};
    /**
     * render walks columns with i and rows with k; (i + k) % 3 picks a large dot (0), a small dot
     * (1) or nothing (2) for each cell.
     */
    public static final int[] rowY =    {10, 14, 26, 34, 41};

    // Script-controlled sprite/entity pool (up to 22 simultaneous entities)
    public static int spriteCount = 0;
    /**
     * Slots fill in spawn order from type 0, param 3 commands, and setScene restarts that order at
     * slot 0. A type 6 command's first argument is therefore the spawn order within the current
     * script.
     */
    public static final Actor[] sprites = new Actor[22];

    // Dialogue text currently shown (offset from ResourceLoader.stageHeight into localeStrings, -1 = none)
    public static int animIndex = -1;

    // Camera tracking mode: 0=free, 1=follow player with look-ahead, 2=follow player exact
    public static int cameraMode;

    // Counts how many concurrent animations/tasks are running
    public static int busyCount = 0;

    // Script program counter
    public static int pc = 0;

    // Stores current wait value or frame delay
    public static int waitFrames = -1;

    // Background dot-pattern mode: 1 and 2 draw the pattern, 1 also draws image 34
    public static short gridMode = -1;

    /**
     * Vertical base for the dot pattern, in the same fixed-point units as actor y. It is copied
     * from the last type-124 actor in the pool when the grid-mode command runs.
     */
    public static int markerY = -1;

    // Text offset of the current dialogue page
    public static int savedState = 0;

    /**
     * The scene index doubles as the script start position. Clearing waitFrames, busyCount and the
     * dialogue lets the first command run on the next update.
     */
    public static final void setScene(int index) {
        pc = index;
        waitFrames = 0;
        busyCount = 0;
        animIndex = -1;
        spriteCount = 0;
        ResourceLoader.lastSceneIndex = index;
    }

    /**
     * Actors move before the script runs, so any move that finishes this frame has already lowered
     * busyCount before the wait check.
     */
    public static final void update() {
        if (Transition.phase == 1)
            return;
        Actor.updateAll();
        EffectPool.update();

        // Skip key: advance to the next state-change command (type 0, param 2) and close the dialogue
        if (GameScreen.pendingKey == -1002) {
            // Scans forward for the next type 0, param 2 command and leaves pc on it without
            // running it. That command then executes the next time the script loop runs.
            boolean keyProcessed = false;
            while (!keyProcessed) {
                // This runs on every step of the scan, so a long skip requests state 1 many times
                // on these levels.
                if (GameProgress.currentLevel == 2 || GameProgress.currentLevel == 6) {
                    MathUtil.requestState((byte) 1, true);
                }
                if (ResourceLoader.scriptTypes[pc] == 0) {
                    if (ResourceLoader.scriptParams[pc] == 2) {
                        keyProcessed = true;
                        GameScreen.triggerNullKey();
                        // If a dialogue page was still open, the current wrap offset is copied
                        // into savedState first, but savedState is then cleared a few lines below
                        // either way.
                        if (MathUtil.overflowFlag == 1) {
                            MathUtil.overflowFlag = 0;
                            savedState = MathUtil.wrapIndex;
                        }
                        MathUtil.wrapIndex = 0;
                        // Releases the busy slot that the dialogue command took, so the wait timer
                        // can resume.
                        if (animIndex != -1) busyCount--;
                        animIndex = -1;
                        savedState = 0;
                    } else {
                        pc++;
                    }
                } else {
                    pc++;
                }
            }
        } else {
            // Only on the intro and final scenes, and only on screens wider than 176, are extra
            // copies of the type-124 and type-125 actors made.
            if ((ResourceLoader.lastSceneIndex == ResourceLoader.introSceneIndex
                    || ResourceLoader.lastSceneIndex == ResourceLoader.finalSceneIndex)
                    && GameScreen.screenWidth > 176) {

                // Counts the type-125 actors; the copies are made only while exactly one exists,
                // so once a copy is in the pool the spawn block stops running.
                int count = 0;
                for (int i1 = 0; i1 < Actor.count; i1++) {
                    if (Actor.pool[i1].type == 125) count++;
                }

                if (count == 1) {
                    // Exactly one type-125 actor: spawn the extra copies for wide screens
                    boolean spawned125 = false;
                    boolean spawned124a = false;
                    boolean spawned124b = false;
                    for (int i = 0; i < Actor.count; i++) {
                        if (Actor.pool[i].type == 124) {
                            if (!spawned124a) {
                                // Spawn entity offset from current camera position
                                Actor.spawn((byte) 124, Camera.camX - GameScreen.halfScreenWidthFixed, Actor.pool[i].y, 0, 0, 0, 0);
                                spawned124a = true;
                            } else if (!spawned124b) {
                                // Places the second type-124 copy near the right edge. With
                                // screenWidth 240 and halfScreenWidth 120: (240 - 120) << 8 =
                                // 30720, minus 8192 gives camX + 22528, that is 88 pixels right of
                                // camX.
                                Actor.spawn((byte) 124, Camera.camX + ((-GameScreen.halfScreenWidth + GameScreen.screenWidth) << 8) - 8192, Actor.pool[i].y, 0, 0, 0, 0);
                                spawned124b = true;
                            }
                        }
                        if (Actor.pool[i].type == 125 && !spawned125) {
                            // The original is moved to x = 0, and its copy goes to 45056, which is
                            // 176 << 8, one 176-pixel width to the right.
                            Actor.pool[i].x = 0;
                            Actor.spawn((byte) 125, Actor.pool[i].x + 45056, Actor.pool[i].y, 0, 0, 0, 0);
                            spawned125 = true;
                        }
                    }
                }

                // Each type-125 actor copies its y to all the others in turn, so all of them end
                // with the y of the last type-125 actor in pool order.
                if (count > 1) {
                    // Align the Y positions of all type-125 actors
                    for (int j = 0; j < Actor.count; j++) {
                        if (Actor.pool[j].type == 125) {
                            for (int k = 0; k < Actor.count; k++) {
                                if (Actor.pool[k].type == 125 && k != j) {
                                    Actor.pool[k].y = Actor.pool[j].y;
                                }
                            }
                        }
                    }
                }
            }

            // Follow player with slight look-ahead in direction of movement
            if (cameraMode == 1) {
                // With direction 1 the target is x + 12288 (48 pixels ahead); with direction -1 it
                // is x - 4096 (16 pixels behind).
                Camera.setTarget(PlayerControl.player.x + 4096 + 8192 * PlayerControl.player.direction, PlayerControl.player.y);
            }

            // Follow player directly without offset
            if (cameraMode == 2) {
                Camera.setTarget(PlayerControl.player.x, PlayerControl.player.y);
            }

            // Runs in every mode, so targets set by camera commands are also approached here while
            // cameraMode is 0.
            Camera.moveTowardTarget();

            // Reset the busy counter on levels 2 and 7
            if (GameProgress.currentLevel == 2 || GameProgress.currentLevel == 7) {
                // Only -1, 3 and values below -1 are reset; 1 and 2 stay, so pending moves and
                // dialogue still block the wait.
                if (busyCount == -1 || busyCount == 3 || busyCount < -1) {
                    busyCount = 0;
                }
            }

            // Decrement wait timer if in standby
            if (busyCount == 0 && waitFrames >= 0) {
                // A wait of N resumes the script after N + 1 idle frames. For example, wait 0
                // becomes -1 on the next non-busy frame and commands run in that same frame.
                waitFrames--;
            }

            // Execute script logic this frame
            if (waitFrames < 0) {
                // Commands run back to back in one frame until a wait command sets scriptDone or
                // the long-wait command returns.
                boolean scriptDone = false;
                while (!scriptDone) {
                    switch (ResourceLoader.scriptTypes[pc]) {

                        case 0: // General commands

                            if (ResourceLoader.scriptParams[pc] == 0) {
                                // Wait for N frames
                                waitFrames = ResourceLoader.scriptArgs[pc][0];
                                // pc is still incremented after the switch, so the script later
                                // resumes at the command after this wait.
                                scriptDone = true;
                            }

                            else if (ResourceLoader.scriptParams[pc] == 1) {
                                // Long wait (32000 frames) without advancing pc
                                waitFrames = 32000;
                                // Because pc stays on this command, it re-arms itself each time
                                // the timer runs out. The script only moves on through setScene or
                                // the skip key.
                                return;
                            }

                            else if (ResourceLoader.scriptParams[pc] == 2) {
                                // Every branch passes the target state to MathUtil.requestState
                                // with true. scriptDone is not set, so the following commands run
                                // in the same frame.
                                byte targetState = (byte) ResourceLoader.scriptArgs[pc][0];
                                switch (targetState) {
                                    case 2:
                                        MathUtil.requestState((byte) 2, true);
                                        break;
                                    default:
                                        if (GameProgress.distance == 0
                                                && (GameProgress.currentLevel == 2 || GameProgress.currentLevel == 7)) {
                                            MathUtil.requestState(targetState, true);
                                            break;
                                        }
                                        MathUtil.requestState(targetState, true);
                                        break;
                                }
                            }

                            else if (ResourceLoader.scriptParams[pc] == 3) {
                                // Spawn new script-controlled sprite
                                sprites[spriteCount] = Actor.spawn((byte) ResourceLoader.scriptArgs[pc][0], 0, 0, 0, 0, 0, 0);
                                // Each spawn takes the next slot; type 6 commands address it by
                                // this position.
                                spriteCount++;
                            }

                            break;

                        case 2: // Commands that control the player

                            if (ResourceLoader.scriptParams[pc] == 0) {
                                // Move player along X axis
                                PlayerControl.player.params[0] = 1;
                                PlayerControl.player.direction = (byte) ResourceLoader.scriptArgs[pc][0];
                                // The distance is in eighth-tiles of 8 pixels. For example,
                                // args[1] = 3 with direction -1 gives 3 * 8 * -1 = -24, shifted
                                // left by 8 to -6144, so the target is 24 pixels to the left.
                                // updateSprite stops once x passes it.
                                PlayerControl.player.params[1] = PlayerControl.player.x + ((ResourceLoader.scriptArgs[pc][1] * 8 * PlayerControl.player.direction) << 8);
                                PlayerControl.player.params[2] = ResourceLoader.scriptArgs[pc][2];
                                // The walking frame is taken from the type's animation block:
                                // offset 6 when facing -1, otherwise offset 1. The frame timer is
                                // then restarted from that frame's duration.
                                PlayerControl.player.frame =
                                        ResourceLoader.animFrames[
                                                ResourceLoader.entityAnimStart[PlayerControl.player.type]
                                                        + (PlayerControl.player.direction == -1 ? 6 : 1)
                                        ];
                                PlayerControl.player.frameTimer = ResourceLoader.frameDuration[PlayerControl.player.frame];
                                // Held until updateSprite sees the target passed.
                                busyCount++;
                                break;
                            }

                            if (ResourceLoader.scriptParams[pc] == 1) {
                                // Show dialogue text
                                animIndex = ResourceLoader.scriptArgs[pc][0];
                                // Held until onConfirm or the skip key closes the text.
                                busyCount++;
                                break;
                            }

                            if (ResourceLoader.scriptParams[pc] == 2) {
                                // Set animation for player
                                PlayerControl.setAnimation(ResourceLoader.scriptArgs[pc][0]);
                                break;
                            }
                            // Offsets are in half-tiles from the camera. For example, with
                            // tileSize 16 an argument of 3 gives 3 * 8 = 24 pixels, which is 6144
                            // after the shift.
                            if (ResourceLoader.scriptParams[pc] == 3) {
                                // Position the player relative to the camera
                                PlayerControl.player.x = Camera.camX + ((ResourceLoader.scriptArgs[pc][0]
                                        * (TileMap.tileSize / 2)) << 8);
                                PlayerControl.player.y = Camera.camY + ((ResourceLoader.scriptArgs[pc][1]
                                        * (TileMap.tileSize / 2)) << 8);
                                break;
                            }

                            if (ResourceLoader.scriptParams[pc] == 4) {
                                // Set player direction
                                PlayerControl.player.direction = (byte) ResourceLoader.scriptArgs[pc][0];
                                PlayerControl.setAnimation(0);
                                break;
                            }

                            if (ResourceLoader.scriptParams[pc] == 5) {
                                // Set player frame directly
                                PlayerControl.setFrame(ResourceLoader.scriptArgs[pc][0]);
                            }
                            break;

                        case 4: // Commands that control the camera

                            // The type 4 sub-commands use separate if tests rather than early
                            // breaks, so exactly one matches per param value. This target is
                            // relative to the current camera x, not the previous target.
                            if (ResourceLoader.scriptParams[pc] == 0) {
                                // Set target X position for camera movement
                                Camera.targetX = Camera.camX + ((ResourceLoader.scriptArgs[pc][0]
                                        * (TileMap.tileSize / 2)) << 8);
                            }

                            if (ResourceLoader.scriptParams[pc] == 1) {
                                // Set camera tracking mode
                                cameraMode = ResourceLoader.scriptArgs[pc][0];
                            }

                            if (ResourceLoader.scriptParams[pc] == 2) {
                                // Teleport camera to player X
                                Camera.camX = PlayerControl.player.x + (ResourceLoader.scriptArgs[pc][0] << 8);
                                // Setting the target equal to the position stops moveTowardTarget
                                // from pulling the camera back.
                                Camera.targetX = Camera.camX;
                            }

                            if (ResourceLoader.scriptParams[pc] == 3) {
                                // Teleport camera to player Y
                                Camera.camY = PlayerControl.player.y + (ResourceLoader.scriptArgs[pc][0] << 8);
                                Camera.targetY = Camera.camY;
                            }

                            // The argument is in whole pixels, shifted into the same fixed-point
                            // units as positions.
                            if (ResourceLoader.scriptParams[pc] == 4) {
                                // Set maximum step for smooth camera movement
                                Camera.maxStep = ResourceLoader.scriptArgs[pc][0] << 8;
                            }

                            if (ResourceLoader.scriptParams[pc] == 5) {
                                // Set camera target Y
                                Camera.targetY = Camera.camY + ((ResourceLoader.scriptArgs[pc][0]
                                        * (TileMap.tileSize / 2)) << 8);
                            }

                            if (ResourceLoader.scriptParams[pc] == 6) {
                                // Set grid mode and adjust marker Y
                                gridMode = ResourceLoader.scriptArgs[pc][0];
                                // If several type-124 actors exist, the last one in the pool wins;
                                // if none exist, markerY keeps its old value.
                                for (int i3 = 0; i3 < Actor.count; i3++) {
                                    if (Actor.pool[i3].type == 124) {
                                        markerY = Actor.pool[i3].y;
                                    }
                                }
                            }

                            break;

                        case 6: // Commands that control sprites

                            // For type 6 commands, args[0] is always the sprite slot, so the
                            // remaining arguments start at index 1.
                            short spriteIndex = ResourceLoader.scriptArgs[pc][0];

                            if (ResourceLoader.scriptParams[pc] == 0) {
                                // Move sprite along X
                                sprites[spriteIndex].params[0] = 1;
                                sprites[spriteIndex].direction = (byte) ResourceLoader.scriptArgs[pc][1];
                                // Uses the same eighth-tile distance rule as the player move, read
                                // one argument later. params[2] is the speed factor that
                                // updateSprite passes to mulFixed.
                                sprites[spriteIndex].params[1] = sprites[spriteIndex].x
                                        + ((ResourceLoader.scriptArgs[pc][2] * 8 * sprites[spriteIndex].direction) << 8);
                                sprites[spriteIndex].params[2] = ResourceLoader.scriptArgs[pc][3];
                                busyCount++;
                                break;
                            }

                            if (ResourceLoader.scriptParams[pc] == 1) {
                                // Show dialogue text
                                animIndex = ResourceLoader.scriptArgs[pc][1];
                                // Only args[1] selects the text; the sprite slot in args[0] does
                                // not affect the dialogue.
                                busyCount++;
                                break;
                            }

                            if (ResourceLoader.scriptParams[pc] == 2) {
                                // Set animation for sprite based on type
                                Actor.setAnimation(sprites[spriteIndex], ResourceLoader.scriptArgs[pc][1]);
                                // The animation is applied first, and then the frame is reset
                                // using the same animation number and the sprite's type.
                                Actor.resetFrameForType(ResourceLoader.scriptArgs[pc][1], sprites[spriteIndex].type);
                                break;
                            }

                            // Unlike the player command, this one positions the sprite in
                            // half-tiles relative to the player rather than the camera.
                            if (ResourceLoader.scriptParams[pc] == 3) {
                                // Position sprite relative to player
                                sprites[spriteIndex].x = PlayerControl.player.x + ((ResourceLoader.scriptArgs[pc][1]
                                        * (TileMap.tileSize >> 1)) << 8);
                                sprites[spriteIndex].y = PlayerControl.player.y + ((ResourceLoader.scriptArgs[pc][2]
                                        * (TileMap.tileSize >> 1)) << 8);
                                break;
                            }

                            if (ResourceLoader.scriptParams[pc] == 4) {
                                // Set sprite direction
                                sprites[spriteIndex].direction = (byte) ResourceLoader.scriptArgs[pc][1];
                                Actor.setAnimation(sprites[spriteIndex], 0);
                            }
                            break;
                    }
                    // Runs after every command, including a wait, but not after the long-wait
                    // return.
                    pc++;
                }
            }
        }
    }

    /**
     * While text is open, a confirm key either shows the next page or closes the box. Nothing
     * happens while no text is shown or while the transition is in phase 1 or 3.
     */
    public static final void onConfirm() {
        if (animIndex == -1)
            return;
        if (Transition.phase == 1 || Transition.phase == 3)
            return;
        // Only key codes 53 and -1001 act on the dialogue; any other pending key is left
        // untouched.
        if (GameScreen.pendingKey == 53 || GameScreen.pendingKey == -1001) {
            GameScreen.triggerNullKey();
            // When the flag is 1, the wrap offset becomes the start offset of the next page. The
            // box stays open and busyCount is not released.
            if (MathUtil.overflowFlag == 1) {
                MathUtil.overflowFlag = 0;
                savedState = MathUtil.wrapIndex;
                return;
            }
            animIndex = -1;
            savedState = 0;
            busyCount--;
        }
    }

    /**
     * Layers are drawn in order: black backdrop, tile map, actors, effects, dot pattern and panel,
     * level 17 panels, dialogue, then the corner indicator.
     */
    public static final void render(Graphics gfx) {
        if (Transition.phase == 1)
            return;

        if (ResourceLoader.lastSceneIndex == ResourceLoader.introSceneIndex
                || (ResourceLoader.lastSceneIndex == ResourceLoader.finalSceneIndex && GameProgress.distance != 0)) {
            // The clear is limited to the top 176 rows. It covers the intro always and the final
            // scene only when GameProgress.distance is non-zero.
            gfx.setColor(0x000000);
            gfx.setClip(0, 0, GameScreen.screenWidth, 176);
            gfx.fillRect(0, 0, GameScreen.screenWidth, 176);
        }

        // The tile map is never drawn on the intro scene, even when one is loaded.
        if (TileMap.mapLoaded && ResourceLoader.lastSceneIndex != ResourceLoader.introSceneIndex) {
            TileMap.render(gfx);
        }

        Actor.render(gfx);
        EffectPool.draw(gfx);

        if (ResourceLoader.lastSceneIndex == ResourceLoader.introSceneIndex
                || ResourceLoader.lastSceneIndex == ResourceLoader.finalSceneIndex) {

            // Draws 10 columns x 3 layers x 5 rows, and the j term shifts each layer upward.
            // Because + binds tighter than <<, the whole row sum is converted to fixed point
            // before markerY is added.
            if (gridMode == 2 || gridMode == 1) {
                for (int i = 0; i < columnX.length; i++) {
                    for (int j = 0; j < 3; j++) {
                        for (int k = 0; k < rowY.length; k++) {

                            // Screens up to 176 wide use the base layout; wider screens spread the
                            // dots with k * 18 and k * 20 and lift them by 25 pixels.
                            if (GameScreen.screenWidth <= 176) {
                                if ((i + k) % 3 == 0) {
                                    // The clip exposes a 3x3 cell, and image 20 is drawn shifted
                                    // left by a table offset so only that part shows. For i = k =
                                    // j = 0 the clip is at x 10 and y toScreenY(markerY + 3840).
                                    gfx.setClip(
                                            columnX[i] + i + k + j * 3,
                                            Camera.toScreenY(markerY + (rowY[k] + 5 + k + j - j * 33 << 8)),
                                            3, 3
                                    );
                                    // A new random offset is picked every frame for every dot, so
                                    // the pattern changes from frame to frame.
                                    gfx.drawImage(
                                            ResourceLoader.images[20],
                                            (columnX[i] + i + k + j * 3) - largeDotSrcX[MathUtil.randomInt(7)],
                                            Camera.toScreenY(markerY + (rowY[k] + 5 + k + j - j * 33 << 8)),
                                            0
                                    );
                                }
                                else if ((i + k) % 3 == 1) {
                                    gfx.setClip(
                                            columnX[i] - i - k - j * 4,
                                            Camera.toScreenY(markerY + (rowY[k] + 5 - k + j - j * 44 << 8)),
                                            1, 1
                                    );
                                    gfx.drawImage(
                                            ResourceLoader.images[20],
                                            (columnX[i] - i - k - j * 4) - smallDotSrcX[MathUtil.randomInt(5)],
                                            Camera.toScreenY(markerY + (rowY[k] + 5 - k + j - j * 44 << 8)),
                                            0
                                    );
                                }
                            } else {
                                // Here the -85 is added to markerY before the conversion and is
                                // not shifted, so it moves the dots by less than one pixel.
                                if ((i + k) % 3 == 0) {
                                    gfx.setClip(
                                            columnX[i] - 10 + i + k * 18 + j * 3,
                                            Camera.toScreenY(markerY - 85 + (rowY[k] + 5 + k + j - j * 33 << 8)) - 25,
                                            3, 3
                                    );
                                    gfx.drawImage(
                                            ResourceLoader.images[20],
                                            (columnX[i] - 10 + i + k * 18 + j * 3) - largeDotSrcX[MathUtil.randomInt(7)],
                                            Camera.toScreenY(markerY - 85 + (rowY[k] + 5 + k + j - j * 33 << 8)) - 25,
                                            0
                                    );
                                }
                                else if ((i + k) % 3 == 1) {
                                    gfx.setClip(
                                            columnX[i] - 10 - i + k * 20 - j * 4,
                                            Camera.toScreenY(markerY + (rowY[k] + 5 - k + j - j * 44 << 8)) - 25,
                                            1, 1
                                    );
                                    gfx.drawImage(
                                            ResourceLoader.images[20],
                                            (columnX[i] - 10 - i + k * 20 - j * 4) - smallDotSrcX[MathUtil.randomInt(5)],
                                            Camera.toScreenY(markerY + (rowY[k] + 5 - k + j - j * 44 << 8)) - 25,
                                            0
                                    );
                                }
                            }
                        }
                    }
                }
            }

            // Image 34 is loaded the first time it is needed and then reused on later frames.
            if (gridMode == 1 && ResourceLoader.lastSceneIndex == ResourceLoader.introSceneIndex) {
                if (ResourceLoader.images[34] == null) {
                    ResourceLoader.loadImage(34);
                }
                gfx.setClip(Layout.panelLeftX, Layout.upperPanelY, 130, 81);
                gfx.drawImage(ResourceLoader.images[34], Layout.panelLeftX, Layout.upperPanelY, 0);
            }
        }

        // Two fixed panels are cut from images 37 and 18 by clipping; anchor 20 is Graphics.TOP |
        // Graphics.LEFT.
        if (GameProgress.currentLevel == 17) {
            gfx.setClip(83, 0, 93, 171);
            gfx.drawImage(ResourceLoader.images[37], 83, 0, 20);
            gfx.setClip(0, 0, 83, 208);
            gfx.drawImage(ResourceLoader.images[18], 0, 0, 20);
        }

        // Dialogue box rendering
        if (animIndex >= 0) {
            // The intro scene shows its text without the frame.
            if (ResourceLoader.lastSceneIndex != ResourceLoader.introSceneIndex) {
                MathUtil.drawFrame(gfx, 0, 12, 12, 64);
            }
            // The text index is offset by ResourceLoader.stageHeight. The wrap width scales with
            // the screen (for example 240 * 164 / 176 = 223), and savedState is passed last as the
            // page start offset.
            MathUtil.drawWrappedText(
                    ResourceLoader.localeStrings[animIndex + ResourceLoader.stageHeight],
                    6, 6, 0, 21, gfx,
                    12, 12,
                    GameScreen.screenWidth * 164 / 176, 48,
                    9999, savedState
            );
        }

        // Corner indicator cut from image 3
        gfx.setClip(GameScreen.screenWidth - 23 - 1, GameScreen.screenHeight - 10 - 1, 23, 10);
        // Shifting the image by (87, 13) inside the 23x10 clip shows the part of image 3 that
        // starts at that point, drawn 1 pixel in from the bottom-right corner.
        gfx.drawImage(
                ResourceLoader.images[3],
                (GameScreen.screenWidth - 23 - 1) - 87,
                (GameScreen.screenHeight - 10 - 1) - 13,
                0
        );
    }

    /**
     * Called per actor. params[0] is 1 while a scripted move runs, params[1] holds the target x
     * and params[2] the speed factor.
     */
    public static final void updateSprite(Actor s) {
        switch (s.params[0]) {
            case 0:
                return;
            case 1:
                // Move sprite along X
                if (s == PlayerControl.player) {
                    // The player is moved by feeding key codes 54 or 52 to MathUtil.handleKey, so
                    // its normal movement rules apply; no speed factor is used.
                    if (s.direction == 1) {
                        MathUtil.handleKey(54);
                    }
                    if (s.direction == -1) {
                        MathUtil.handleKey(52);
                    }
                } else {
                    if (s.direction == 1) {
                        // Other actors step by moveSpeed scaled with mulFixed on every call.
                        s.x += MathUtil.mulFixed(s.moveSpeed, s.params[2]);
                    }
                    if (s.direction == -1) {
                        s.x -= MathUtil.mulFixed(s.moveSpeed, s.params[2]);
                    }
                }

                // Stop once the target X is passed
                if (s.direction == 1 && s.x > s.params[1]) {
                    // The move ends only once x is strictly past the target, and it releases the
                    // busy slot that the move command took.
                    s.params[0] = 0;
                    busyCount--;
                }
                if (s.direction == -1 && s.x < s.params[1]) {
                    s.params[0] = 0;
                    busyCount--;
                }
                break;
        }
    }
}
