// Screen layout coordinates derived from the screen size.
public final class Layout {
  /**
   * Each value is computed once, when Layout is first initialised, from GameScreen's sizes at that
   * moment; a later change to screenWidth or screenHeight is not picked up.
   */
  public static final int titleLeftX = GameScreen.screenWidth / 2 - 34;
  public static final int titleTopY = GameScreen.screenHeight / 2 - 46;
  public static final int menuLeftX = GameScreen.screenWidth / 2 - 51;
  public static final int menuTopY = GameScreen.screenHeight / 2 - 45;
  public static final int dialogLeftX = GameScreen.screenWidth / 2 - 66;
  /**
   * Three quarters down the screen: a height of 220 gives 220 - 55 = 165.
   */
  public static final int lowerPanelY = GameScreen.screenHeight - GameScreen.screenHeight / 4;
  public static final int panelLeftX = GameScreen.screenWidth / 2 - 65 + 5;
  public static final int upperPanelY = GameScreen.screenHeight / 4 - 40;
  public static final int bottomRowY = GameScreen.screenHeight - 48;
  public static final int statusY = GameScreen.screenHeight - 51 - 12;
  public static final int rightEdgeX = GameScreen.screenWidth - 15 - 1;
  public static final int thirdHeight = GameScreen.screenHeight / 3;
  public static final int labelLeftX = GameScreen.screenWidth / 2 - 28;
  public static final int resultLabelLeftX = GameScreen.screenWidth / 2 - 18;
  public static final int buttonLeftX = GameScreen.screenWidth / 2 - 50;
  public static final int wideLeftX = GameScreen.screenWidth / 2 - 25 - 10;
  public static final int centerX = GameScreen.screenWidth / 2;
  public static final int centerOffsetX = GameScreen.screenWidth / 2 - 5;
  public static final int smallOffsetX = GameScreen.screenWidth / 2 - 22;
  /**
   * Reads smallOffsetX, so it must stay declared after it; on a 176-px screen this is 88 - 22 - 4
   * = 62.
   */
  public static final int derivedOffsetX = smallOffsetX - 4;
  /**
   * Reduces to screenWidth - 12, which is 164 on a 176-px screen.
   */
  public static final int farRightX = GameScreen.screenWidth - 6 - 4 - 6 + 4;
  public static final int sideX = GameScreen.halfScreenWidth - 25;
  public static final int sideRightX = GameScreen.halfScreenWidth - 4;
  public static final int bottomY = GameScreen.screenHeight - 101;
  public static final int sideRightAltX = GameScreen.halfScreenWidth - 4;
  public static final int lowestY = GameScreen.screenHeight - 24;
}
