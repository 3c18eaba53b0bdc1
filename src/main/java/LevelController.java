/*
 * Runs the level-select map: platform actors of types 27, 28 and 29 carry a level number in
 * params[0], and a marker actor of type 122 walks between them. updateCamera() is the setup step
 * and must run before refresh() and render(), because it spawns the marker and fills playerIndex
 * and goalIndex, which both read. Each frame refresh() moves the camera, updates actors, reads
 * keys and steps the marker; moveToLevel() picks the next platform, stepMarker() interpolates
 * toward it, and zoomStep reaching 11 re-enables input and the info box. Bonus levels 21 to 25
 * unlock on thresholds of totalCounts and averageScore.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelController {

  // Current level index (1..25)
  public static int currentLevel;

  public static boolean pendingRetry = false; // start one level before the saved progress level

  // Hides the level info box while set
  public static boolean paused = false;

  // Important actor indexes
  public static int playerIndex; // index of the level marker actor (type 122)
  /**
   * Only its y is used: the camera's vertical target is always 34 × 256 units above the level 14
   * platform, while x follows the marker.
   */
  public static int goalIndex; // index of the platform actor of level 14

  // Marker movement variables
  public static int markerStartX; // marker start X
  public static int markerStartY; // marker start Y
  public static int targetX; // marker target X
  public static int targetY; // marker target Y
  public static int deltaX; // targetX - markerStartX
  public static int deltaY; // targetY - markerStartY
  public static int zoomStep; // 0..11 movement progress, 11 = arrived

  /**
   * Set from a platform's params[1] on setup and to currentLevel when a bonus level is entered;
   * moveToLevel() uses it to leave a bonus level by up or down.
   */
  public static int previousLevel = 0; // level to return to from a bonus level

  public static final void render(Graphics graphicsContext) {
    TileMap.render(graphicsContext);
    graphicsContext.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    graphicsContext.setColor(0x808080); // gray for dotted lines

    // --- draw connection lines between unlocked platforms ---
    for (int actorIndex = 0; actorIndex < Actor.count; actorIndex++) {
      Actor worldPlatform;

      if (((worldPlatform = Actor.pool[actorIndex]).type == 27) || (worldPlatform.type == 28)) {

        // Links start only from levels below the unlocked level, so the path reaches the highest
        // reachable platform and goes no further.
        if (worldPlatform.params[0] < GameProgress.getUnlockedLevel()) {
          for (int nextActorIndex = 0; nextActorIndex < Actor.count; nextActorIndex++) {
            Actor nextPlatform;

            // A link goes to the platform numbered one higher, or to a bonus platform (type 29)
            // whose params[1] names this level.
            if ((((nextPlatform = Actor.pool[nextActorIndex]).type == 27) ||
                (nextPlatform.type == 28)) &&
                (nextPlatform.params[0] == (worldPlatform.params[0] + 1)) ||
                ((nextPlatform.type == 29) && (nextPlatform.params[1] == worldPlatform.params[0]))) {
              // Both ends are shifted by the same 2048 units so the line joins matching points of
              // the two platforms; the start is then advanced along the line as dashes are drawn.
              int startActorIndex = worldPlatform.x + (2048);
              int startActorIndexEnd = worldPlatform.y + (2048);
              int endActorIndex = nextPlatform.x + (2048);
              int stepFromX = nextPlatform.y + (2048);

              // only draw if one end is inside the screen
              if (Camera.overlaps(Camera.toScreenX(startActorIndex), Camera.toScreenY(startActorIndexEnd), 1, 1) || Camera.overlaps(Camera.toScreenX(endActorIndex), Camera.toScreenY(stepFromX), 1, 1)) {
                int dotCount = 0;
                int length;

                // ---- draw dotted line path ----
                do {
                  dotCount++;
                  int fromX = endActorIndex - startActorIndex;
                  int fromY = stepFromX - startActorIndexEnd;
                  length =
                    MathUtil.approxHypot(
                      fromX,
                      fromY
                    );

                  // normalized direction vector
                  int stepX = MathUtil.mulFixed(MathUtil.divFixed(fromX, length), 768);
                  int stepY = MathUtil.mulFixed(MathUtil.divFixed(fromY, length), 768);

                  // perpendicular offsets
                  int offsetX =
                    -(stepY) /
                    3 *
                    ((dotCount % 2) == 0 ? -1 : 1);
                  int offsetY =
                    (stepX) /
                    3 *
                    ((dotCount % 2) == 0 ? -1 : 1);

                  // draw each dotted line segment
                  graphicsContext.drawLine(Camera.toScreenX(startActorIndex + offsetX), Camera.toScreenY(startActorIndexEnd + offsetY), Camera.toScreenX(startActorIndex + offsetX + (stepX / 3)), Camera.toScreenY(startActorIndexEnd + offsetY + (stepY / 3)));

                  // shift next segment position
                  startActorIndex += stepX;
                  startActorIndexEnd += stepY;
                } while (length >= 768);
              }
            }
          }
        }
      }
    }

    Actor.render(graphicsContext);

    // Keeping levelTime at 0 while the marker moves makes the info box format the best time again
    // once it arrives.
    if (zoomStep != 11) {
      // marker still moving → no UI
      GameProgress.levelTime = 0;
    } else {
      // the level info box is hidden while paused
      if (!paused) {
        // --- draw level info frame ---
        MathUtil.drawFrame(graphicsContext, 0, 17 - 4 * (GameScreen.screenWidth / 177), 13, 59);

        // dotted pattern at the top of the box
        for (int i = -40; i < 40; i += 12) {
          graphicsContext.setClip(GameScreen.halfScreenWidth + i, 46, 12, 4);
          graphicsContext.drawImage(ResourceLoader.images[3], (GameScreen.halfScreenWidth + i) - 39, 33, 0);
        }

        String levelName = ResourceLoader.localeStrings[17 + currentLevel];

        MathUtil.drawText(levelName, 11, 7, 0, 21, graphicsContext);
        int savedPropIcon;

        // The condition holds for levels above 20 whose best time is 0 or less; those show their
        // unlock requirement.
        if ((currentLevel > 20) && ((currentLevel <= 20) || (GameProgress.bestTimes[currentLevel - 1] <= 0))) {
          if ((currentLevel == 21) || (currentLevel == 23) || (currentLevel == 25)) {
            // The thresholds used here (counts 10, 40, 60; averages 30 and 50 percent) are
            // repeated in the test below, in updateCamera() and in handleKey(), and all copies
            // must agree.
            String requirement =
              (currentLevel == 21) ?
              "10" :
              (currentLevel == 23) ?
              "40" :
              "60";
            graphicsContext.setClip((GameScreen.screenWidth - 121), 21, 26, 18);
            graphicsContext.drawImage(ResourceLoader.images[23], (GameScreen.screenWidth - 121) - (0), 21, 0);
            MathUtil.drawText(requirement, ((GameScreen.screenWidth - 121) + (26)) + 3, 22, 1, 22, graphicsContext);
          }

          if ((currentLevel == 22) || (currentLevel == 24)) {
            String requirement =
              (currentLevel == 22) ?
              "030%" :
              "050%";
            graphicsContext.setClip((GameScreen.screenWidth - 121), 19, 15, 21);
            graphicsContext.drawImage(ResourceLoader.images[23], (GameScreen.screenWidth - 121) - (121), 19, 0);
            MathUtil.drawText(requirement, ((GameScreen.screenWidth - 121) + (15)) + 3, 22, 1, 22, graphicsContext);
          }

          // Selects one of two regions of images[29]: one when the requirement is met and the
          // level has no best time yet, the other in every other case.
          if ((((currentLevel == 21) && (GameProgress.totalCounts >= 10)) ||
              ((currentLevel == 22) && (GameProgress.averageScore >= 30)) ||
              ((currentLevel == 23) && (GameProgress.totalCounts >= 40)) ||
              ((currentLevel == 24) && (GameProgress.averageScore >= 50)) ||
              ((currentLevel == 25) && (GameProgress.totalCounts >= 60))) &&
              (GameProgress.bestTimes[currentLevel - 1] == 0)) {
            graphicsContext.setClip((((GameScreen.halfScreenWidth / 2) * 3) + 6) - 100, 25, 15, 14);
            graphicsContext.drawImage(ResourceLoader.images[29], (((((GameScreen.halfScreenWidth / 2) * 3) + 6) - 100) - (107)), 25, 20);
          } else {
            graphicsContext.setClip((((GameScreen.halfScreenWidth / 2) * 3) + 6) - 100, 22, 16, 18);
            graphicsContext.drawImage(ResourceLoader.images[29], (((((GameScreen.halfScreenWidth / 2) * 3) + 6) - 100) - (122)), 22, 20);
          }
        } else {
          if (!GameProgress.isBonusLevel(currentLevel)) {
            // --- draw best count icon ---
            graphicsContext.setClip(11, 21, 26, 18); // icon size rectangle
            graphicsContext.drawImage(ResourceLoader.images[23], 11, 21, 20);
            MathUtil.drawText(new StringBuffer().append(GameProgress.bestCounts[currentLevel - 1]).append("").toString(), 40, 24, 1, 22, graphicsContext);
            // Score icon x is screenWidth - 121 - 25 × (screenWidth / 177), so 55 on a 176-px
            // screen and 94 on 240.
            savedPropIcon =
              (GameScreen.screenWidth - 121) -
              ((25) *
                (GameScreen.screenWidth / 177));
            graphicsContext.setClip(savedPropIcon, 19, 15, 21);
            graphicsContext.drawImage(ResourceLoader.images[23], savedPropIcon - (121), 19, 20);
            MathUtil.drawText(new StringBuffer().append(GameProgress.bestScores[currentLevel - 1]).append("%").toString(), savedPropIcon + (16), 22, 1, 22, graphicsContext);
            savedPropIcon = (GameScreen.screenWidth - 58);

            // --- draw time icon ---
            if (GameScreen.screenWidth >= 176) {
              graphicsContext.setClip(savedPropIcon, 19, 19, 19);
              graphicsContext.drawImage(ResourceLoader.images[23], savedPropIcon - (102), 19, 20);
            }

            // format the best time once per arrival
            if (GameProgress.levelTime == 0) {
              GameProgress.setTime(GameProgress.bestTimes[currentLevel - 1], true);
            }

            if (GameScreen.screenWidth >= 176) {
              MathUtil.drawText(GameProgress.timeText, ((savedPropIcon) + (19)) + 3, 25, 0, 21, graphicsContext);
            }
          }
        }
      }

      // --- draw total count icon ---
      graphicsContext.setClip(30, 56, 26, 18); // rectangle size
      graphicsContext.drawImage(ResourceLoader.images[23], 30, 56, 20);
      MathUtil.drawText(new StringBuffer().append(GameProgress.totalCounts).append("").toString(), 57, 58, 1, 22, graphicsContext);

      // --- draw percent icon ---
      graphicsContext.setClip((GameScreen.screenWidth - 87), 54, 15, 21);
      graphicsContext.drawImage(ResourceLoader.images[23], (GameScreen.screenWidth - 87) - (121), 54, 20);
      MathUtil.drawText(new StringBuffer().append(GameProgress.averageScore).append("%").toString(), ((GameScreen.screenWidth - 87) + (16)), 57, 1, 22, graphicsContext);

      // --- button hint ---
      GameMenu.drawLeftButton(graphicsContext);
    }
  }

  public static final void updateCamera() {
    if (pendingRetry) { // start one level before the saved progress
      currentLevel = GameProgress.currentLevel - 1;
    } else {
      currentLevel = GameProgress.currentLevel;
    }

    // A progress level of 0, or of 1 with pendingRetry set, ends up as level 1.
    if (currentLevel == 0) { // safety fallback
      currentLevel = 1;
    }

    // ------------------------------------------------------------
    // Search the platform actors for:
    // - the platform of currentLevel (spawn the marker there)
    // - the platform of level 14 (camera height reference)
    // ------------------------------------------------------------
    for (int i = 0; i < Actor.count; i++) {
      if ((Actor.pool[i].type == 27) ||
          (Actor.pool[i].type == 28) ||
          (Actor.pool[i].type == 29)) { // platform actor types
        // Start and target coincide and zoomStep is 11, so the map opens with the marker at rest
        // on its platform and input enabled.
        if (currentLevel == Actor.pool[i].params[0]) {

          // create marker actor at platform position
          Actor.spawn((byte) 122, Actor.pool[i].x, Actor.pool[i].y, 0, 0, 0, 0);

          // start and target are the same position
          markerStartX = Actor.pool[i].x;
          markerStartY = Actor.pool[i].y;
          targetX = Actor.pool[i].x;
          targetY = Actor.pool[i].y;

          // no movement animation at start
          zoomStep = 11;

          // remember previous level link
          previousLevel = Actor.pool[i].params[1];
        }
      }

      // store the level 14 platform index for camera positioning
      if ((Actor.pool[i].type == 27) ||
          (Actor.pool[i].type == 28) ||
          (Actor.pool[i].type == 29)) {
        if (14 == Actor.pool[i].params[0]) {
          goalIndex = i;
        }
      }
    }

    // ------------------------------------------------------------
    // Find the marker actor and disable bonus platforms whose
    // requirement is not met yet
    // ------------------------------------------------------------
    for (int i = 0; i < Actor.count; i++) {
      // This pass runs after the spawn, so it finds the new marker; if several type-122 actors
      // exist, the last one wins.
      if (Actor.pool[i].type == 122) {
        playerIndex = i; // remember marker actor
      }

      if (Actor.pool[i].type == 29) {
        if (((Actor.pool[i].params[0] == 21) && (GameProgress.totalCounts < 10)) ||
            ((Actor.pool[i].params[0] == 22) && (GameProgress.averageScore < 30)) ||
            ((Actor.pool[i].params[0] == 23) && (GameProgress.totalCounts < 40)) ||
            ((Actor.pool[i].params[0] == 24) && (GameProgress.averageScore < 50)) ||
            ((Actor.pool[i].params[0] == 25) && (GameProgress.totalCounts < 60))) {
          Actor.pool[i].direction = -1; // disable bonus platform
          Actor.setAnimation(Actor.pool[i], 0);
        }
      }
    }

    // ------------------------------------------------------------
    // Camera: snap to marker position immediately
    // ------------------------------------------------------------
    Camera.maxStep = 3072;

    Camera.snapTo(
      Actor.pool[playerIndex].x,
      Actor.pool[goalIndex].y - (34 * 256)
    );
  }

  /**
   * Perform per-frame updates: camera movement, actor updates, input and marker movement.
   */
  public static final void refresh() {
    // Update camera target
    Camera.setTarget(
      Actor.pool[playerIndex].x,
      Actor.pool[goalIndex].y - (34 * 256)
    );

    TileMap.updateParallax();

    // Move camera gradually
    Camera.moveTowardTarget();

    // Update all actors
    Actor.updateAll();

    // If transition ended, start handling user input
    if (Transition.progress[0] > 15) {
      handleKey();
    }

    // Move the marker
    stepMarker();
  }

  public static final void handleKey() {
    int key = GameScreen.pendingKey; // Current key from input manager

    // Input is taken only when the marker has arrived and GameMenu.pendingInit is false;
    // Popup.start() clears that flag.
    if (zoomStep == 11 && !GameMenu.pendingInit) { // marker has arrived

      switch (key) {
        case 52:
          moveToLevel(4); // Left navigation
          return;

        case 54:
          moveToLevel(6); // Right navigation
          return;

        case 50:
          moveToLevel(2); // Up navigation
          return;

        case 56:
          moveToLevel(8); // Down navigation
          return;

        case -1001: // Action button ("OK")
        case 53: // Fire/select

          GameScreen.triggerNullKey();

          // Demo mode blocks levels above 4 with a large (kind 1) popup whose height leaves 72 px
          // of the screen; Popup.update() reacts when it closes.
          if (HappyFeet.demoMode && (currentLevel > 4)) { // Lock levels above demo limit
            MathUtil.wrapIndex = 0;
            Popup.start(  // Show demo lock notice
              ResourceLoader.localeStrings[265],
              12, 12,
              (GameScreen.screenHeight - 72), 1);
            return;
          }

          if (HappyFeet.demoMode && (currentLevel > 4)) {
            paused = true;
            return;
          }

          // bonus levels stay locked until their requirement is met
          if ((currentLevel > 20) &&
              ((currentLevel != 21) || (GameProgress.totalCounts < 10)) &&
              ((currentLevel != 22) || (GameProgress.averageScore < 30)) &&
              ((currentLevel != 23) || (GameProgress.totalCounts < 40)) &&
              ((currentLevel != 24) || (GameProgress.averageScore < 50)) &&
              ((currentLevel != 25) || (GameProgress.totalCounts < 60))) {
            break; // Level is locked
          }

          GameProgress.currentLevel = currentLevel;
          MathUtil.requestState((byte) 1, true);  // Start selected level
          GameProgress.levelTime = 0;
          return;
      }
    }
  }

  public static final void moveToLevel(int direction) {
    // Any move attempt clears paused, so the level box shows again.
    paused = false;

    // Iterate through all level actors
    for (int i = 0; i < Actor.count; i++) {
      // A platform qualifies as: right, the next level, at most 20 and not past the unlocked
      // level, from a level of 20 or less; left, the previous level if unlocked; up or down, a
      // bonus platform linked from this level, or, from a bonus level, the platform of
      // previousLevel.
      if (((direction == 6) && // move right to next level
            ((Actor.pool[i].type == 27) || (Actor.pool[i].type == 28)) &&
            (Actor.pool[i].params[0] == (currentLevel + 1)) &&
            (currentLevel <= 20)) &&
          (Actor.pool[i].params[0] <= 20) &&
          (Actor.pool[i].params[0] <= GameProgress.getUnlockedLevel()) ||
          ((direction == 4) && // move left to previous level
            ((Actor.pool[i].type == 27) || (Actor.pool[i].type == 28)) &&
            (Actor.pool[i].params[0] == (currentLevel - 1)) &&
            (currentLevel <= 20)) &&
          (Actor.pool[i].params[0] <= GameProgress.getUnlockedLevel()) ||
          (((direction == 2) || (direction == 8)) && // bonus platform navigation
            (Actor.pool[i].type == 29) &&
            (Actor.pool[i].params[1] == currentLevel) &&
            (Actor.pool[i].params[0] != currentLevel)) ||
          (((direction == 2) || (direction == 8)) &&
            ((Actor.pool[i].type == 27) || (Actor.pool[i].type == 28)) &&
            (Actor.pool[i].params[0] == previousLevel) &&
            (currentLevel > 20))) {
        // Right and left take the first match; up needs the candidate above the current target
        // (smaller y), down needs it below, otherwise the search goes on.
        if (direction != 6) {
          if (!(direction == 4) &&
              !((direction == 2) && (Actor.pool[i].y < targetY)) &&
              !((direction == 8) && (Actor.pool[i].y > targetY))) {
            continue;
          }
        }

        // Store previous level for back navigation
        if (Actor.pool[i].params[0] > 20) {
          previousLevel = currentLevel;
        }

        // Old target becomes the new start position
        markerStartX = targetX;
        markerStartY = targetY;
        targetX = Actor.pool[i].x;
        targetY = Actor.pool[i].y;
        currentLevel = Actor.pool[i].params[0];

        i = Actor.count;
        zoomStep = 0; // restart marker movement
      }
    }

    // Calculate difference between start and target
    deltaX = targetX - markerStartX;
    deltaY = targetY - markerStartY;
  }

  public static final void stepMarker() {
    // Short moves (|deltaX| + |deltaY| under 12000) advance by 2 per frame: 2, 4, 6, 8, 10, then
    // the next frame sets 11, six frames in all; longer moves advance by 1 and take eleven frames.
    if (zoomStep < 10) {
      // Short distance: bigger steps
      if ((MathUtil.absInt(deltaX) + MathUtil.absInt(deltaY)) < 12000) {
        zoomStep += 2;
      } else {
        if ((MathUtil.absInt(deltaX) + MathUtil.absInt(deltaY)) < 8000) {
          zoomStep += 3;
        } else {
          zoomStep++;
        }
      }

      if (zoomStep > 11) {
        zoomStep = 11; // clamp progress
      }

      // Interpolate marker position toward target
      Actor.pool[playerIndex].x =
        MathUtil.mulFixed(deltaX, ((((2550) * zoomStep) / 100))) +
        markerStartX;

      Actor.pool[playerIndex].y =
        MathUtil.mulFixed(deltaY, ((((2550) * zoomStep) / 100))) +
        markerStartY;
    } else {
      // Once zoomStep reaches 10 the marker is not repositioned again; this frame only marks it as
      // arrived.
      zoomStep = 11; // arrived
    }
  }
}
