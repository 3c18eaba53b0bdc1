/*
 * Shows one text box at a time: start() stores the final box in 1/256-pixel units and arms the
 * animation, update() steps a state machine each frame (grow, wait for keys, shrink), and render()
 * draws what the current state and kind call for. All state is static, so there is exactly one
 * popup. Scrolling and closing work through MathUtil's wrapIndex, pageMarks, endOfText and
 * overflowFlag, which the wrapped-text drawing shares with this class.
 */
import javax.microedition.lcdui.Graphics;

public final class Popup {

  // --- Animation states ---
  public static byte state = 0;          // 0=idle, 1=open, 2=wait, 3=close

  // --- Rendering type ---
  public static byte kind = 0;           // 1 = large popup with scroll arrows, otherwise normal popup

  // --- Fixed-point geometry (in 1/256 pixel units) ---
  public static int targetX = 0;         // final left edge
  public static int targetY = 0;         // final top edge
  public static int targetHeight = 0;    // final height
  public static int currentX = 0;        // current left edge
  /**
   * currentY + currentHeight stays equal to targetY + targetHeight in every state, because each
   * step moves one by 6144 and the other by -6144, so the box keeps its bottom edge fixed while it
   * grows and shrinks.
   */
  public static int currentY = 0;        // current top edge
  public static int currentHeight = 0;   // current height

  // Popup text
  public static String message;

  /**
   * Replace the '$' marker in the message with the application property
   * MIDlet-Version.
   */
  public static final void expandVersionPlaceholder() {
    // The scan continues over the rebuilt string from the next index, so every '$' is replaced,
    // not only the first.
    for (int charIndex = 0; charIndex < message.length(); charIndex++) {
      byte currentChar = (byte) message.charAt(charIndex);

      if (currentChar == '$') {
        message =
          new StringBuffer()
            .append(message.substring(0, charIndex))
            .append(HappyFeet.instance.getAppProperty("MIDlet-Version"))
            .append(message.substring(charIndex + 1))
            .toString();
      }
    }

    GameMenu.pendingVersionExpand = false;
  }

  /**
   * Start a new popup unless one is already active.
   * Positions are stored as value*256 for the animation.
   */
  public static final void start(String text, int posX, int posY, int height, int type) {
    // A request made while a popup is active is dropped, not queued.
    if (state != 0) {
      return; // popup already active
    }

    // convert to fixed-point (8.8 format)
    targetX = posX << 8;
    targetY = posY << 8;
    targetHeight = height << 8;
    kind = (byte) type;

    state = 1; // trigger animation
    message = text;

    if (GameMenu.pendingVersionExpand) expandVersionPlaceholder();

    // The box opens from a zero-height point at the horizontal centre of the screen and the bottom
    // of its final area.
    currentX = GameScreen.halfScreenWidthFixed;              // center
    currentY = targetY + targetHeight;    // start at the bottom edge
    currentHeight = 0;          // start with no height

    GameMenu.pendingInit = false;
    MathUtil.requestState((byte) 8, false);
  }

  public static final void update() {
    if (state == 0) {
      return; // nothing active
    }

    // ratio of horizontal travel to height
    int scale = MathUtil.divFixed(
      (GameScreen.halfScreenWidthFixed - targetX) * 2, // full width spread
      targetHeight
    );

    switch (state) {
      // ---------------------------------------------------------------
      // STATE 1: Opening animation (growing popup)
      // ---------------------------------------------------------------
      case 1:
        // Each frame the height grows by 6144 (24 px) and the left edge moves 24 px times half the
        // width-to-height ratio, so width and height are paced to finish together; height alone
        // would take seven frames for a 148-px box (7 × 24 ≥ 148).
        currentX -= MathUtil.mulFixed(6144, (scale) >> 1); // move left edge outward
        currentY -= 6144; // move top edge upward
        currentHeight += 6144; // grow height

        // Only the left edge is tested, then all three values snap to their exact final values, so
        // rounding in the per-frame steps never leaves the box off by a few units.
        if (currentX <= targetX) { // reached final width
          currentX = targetX;
          currentY = targetY;
          currentHeight = targetHeight;
          state = 2; // move to waiting state
        }
        break;

      // ---------------------------------------------------------------
      // STATE 2: Popup fully open, waiting for input
      // ---------------------------------------------------------------
      case 2:
        // While overflowFlag is 1 a confirm key only clears the flag, and a later press closes the
        // box; key 56 is taken here only to clear that flag and never closes the popup.
        if ((GameScreen.pendingKey == 53) ||  // OK / fire
          (GameScreen.pendingKey == -1001) ||
          (GameScreen.pendingKey == 56)
        ) {
          if (MathUtil.overflowFlag == 1) {
            MathUtil.overflowFlag = 0;
          } else if (GameScreen.pendingKey != 56) {
            MathUtil.wrapIndex = 0;
            state = 3; // close popup
          }

          GameScreen.triggerNullKey(); // consume key
        }

        // This key closes the box even while overflowFlag is 1 and leaves the flag as it is.
        if (GameScreen.pendingKey == -1002) { // BACK/CANCEL
          MathUtil.wrapIndex = 0;
          state = 3; // close immediately
          GameScreen.triggerNullKey();
        }

        if (GameScreen.pendingKey == 50) { // navigate text upward
          // try to jump to previous page marker
          for (int i = MathUtil.pageMarks.length - 1; i >= 0; i--) {
            if ((MathUtil.pageMarks[i] < MathUtil.wrapIndex) &&
              ((MathUtil.pageMarks[i] != 0) || (i == 0))) {
              if (i == 0) {
                MathUtil.wrapIndex = MathUtil.pageMarks[i];
              } else {
                if (MathUtil.endOfText) {
                  MathUtil.wrapIndex = MathUtil.pageMarks[i];
                } else {
                  MathUtil.wrapIndex = MathUtil.pageMarks[i - 1];
                }
              }
              break;
            }
          }

          if (MathUtil.overflowFlag == 1) { // clear overflow after scroll
            MathUtil.overflowFlag = 0;
          }

          GameScreen.triggerNullKey();
        }

        break;

      // ---------------------------------------------------------------
      // STATE 3: Closing animation (popup shrinking)
      // ---------------------------------------------------------------
      case 3:
        // With previousState 7 the left edge is moved to the centre first, so the box closes in
        // this frame once the inward step is added, and EffectPool is cleared.
        if (MathUtil.previousState == 7) {
          currentX = GameScreen.halfScreenWidthFixed;
          EffectPool.clear();
        }

        currentX += MathUtil.mulFixed(6144, (scale) >> 1); // move inward
        currentY += 6144; // move top edge downward
        currentHeight -= 6144; // shrink height

        if (currentX >= GameScreen.halfScreenWidthFixed) { // fully closed
          state = 0; // return to idle
          // special demo mode behavior
          if (HappyFeet.demoMode && (LevelController.currentLevel > 4) && (MathUtil.previousState == 5)) {
            GameMenu.menuState = 2;
            MathUtil.requestState((byte) 7, false);
          }
        }

        break;
    }
  }

  /**
   * Draws the active popup (animated rectangle + text + icons).
   */
  public static final void render(Graphics graphicsContext) {
    if (state == 0) {
      return; // nothing visible
    }

    int borderX = currentX >> 8; // left pixel
    int borderY = currentY >> 8; // top pixel
    int height = currentHeight >> 8; // current displayed height

    switch (kind) {
      case 1: // large popup with scroll arrows
        switch (state) {
          // static frame while opening/closing
          case 1:
          case 3:
            MathUtil.drawFrame(graphicsContext, 0, borderX, borderY, height);
            break;

          case 2:
            if (MathUtil.overflowFlag == 0) {
              MathUtil.drawFrame(graphicsContext, 0, borderX, borderY, height);
              // Text width follows the screen: 150 px at width 176, 204 px at 240 (240 × 150 /
              // 176); height is the box height minus 16, and drawing starts at wrapIndex so
              // scrolling shows.
              MathUtil.drawWrappedText(message, 12, 12, 0, 21, graphicsContext, 16, 20, (GameScreen.screenWidth * 150) / 176, (height) - 16, 9999, MathUtil.wrapIndex);

              boolean showUpArrow = false;

              // check if there are earlier pages
              for (int i = MathUtil.pageMarks.length - 1; i >= 0; i--) {
                if ((MathUtil.pageMarks[i] < MathUtil.wrapIndex) && ((MathUtil.pageMarks[i] != 0) || (i == 0))) {
                  if (i != 0) {
                    showUpArrow = true;
                  }
                }
              }

              if (showUpArrow) { // draw scroll-up arrow
                // Icons are cut from ResourceLoader.images[3]: the clip opens a 9×8 window on
                // screen and the image is shifted so the wanted region lands in it.
                graphicsContext.setClip((GameScreen.screenWidth - 14), 5, 9, 8);
                graphicsContext.drawImage(ResourceLoader.images[3], (GameScreen.screenWidth - 14) - 103, 5, 0);
              }

              if (!MathUtil.endOfText) { // draw scroll-down arrow
                graphicsContext.setClip((GameScreen.screenWidth - 14), (GameScreen.screenHeight - 32) - 8, 9, 8);
                graphicsContext.drawImage(ResourceLoader.images[3], ((GameScreen.screenWidth - 14) - 103) - 9, (GameScreen.screenHeight - 32) - 8, 0);
              }
            } else { // line overflow indicator
              graphicsContext.setClip(155, 145, 8, 5);
              graphicsContext.drawImage(ResourceLoader.images[3], 124, 126, 0);
            }

            // button prompt
            GameMenu.drawLeftButton(graphicsContext);
        }

        break;
      // ---------------------------------------------------------------
      // DEFAULT POPUP (small / normal)
      // ---------------------------------------------------------------
      default:
        switch (state) {
          // only rectangle frame while growing/shrinking
          case 1:
          case 3:
            MathUtil.drawFrame(graphicsContext, 0, borderX, borderY, height);
            break;

          case 2: // show text inside popup
            if (MathUtil.overflowFlag == 0) {
              MathUtil.drawFrame(graphicsContext, 0, borderX, borderY, height);
              MathUtil.drawWrappedText(message, 10, 14, 0, 21, graphicsContext, 16, 20, (GameScreen.screenWidth * 144) / 176, (height) - 16, 9999, MathUtil.wrapIndex);
            } else {
              graphicsContext.setClip(150, 78, 8, 5);
              graphicsContext.drawImage(ResourceLoader.images[3], 119, 59, 0);
            }

            // button prompt
            GameMenu.drawLeftButton(graphicsContext);
            break;
        }

        break;
    }

    // extra marker while the previous state is 7
    if (MathUtil.previousState == 7) {
      if (GameScreen.screenHeight <= 208) { // low-res devices
        graphicsContext.setColor(2454992);
      } else {
        graphicsContext.setColor(2190015); // high-res devices
      }

      // draw small bar segment
      graphicsContext.setClip(GameScreen.halfScreenWidth - 4, (GameScreen.screenHeight - (16) * (GameScreen.screenHeight / 208)) - 8, 11, 8);
      graphicsContext.fillRect(GameScreen.halfScreenWidth - 4, (GameScreen.screenHeight - (16) * (GameScreen.screenHeight / 208)) - 8, 11, 8);
    }
  }
}
