/*
 * Declares the calls the engine makes on its screen: two size queries, one drawing method for each
 * screen state, which is passed the images and numbers that screen needs, and the requests to exit
 * or open the website. Nothing is returned apart from the sizes, so every drawing decision lives
 * on the implementing side.
 */
package game.engine.core;

import javax.microedition.lcdui.Image;

/**
 * The screen calls that GameEngine makes. GameScreen implements it; the engine reaches the screen
 * only through it.
 */
public interface GameEventListener {
  int getWidth();

  int getHeight();

  void setPlayerStats(int[] stats);

  void drawFrame(Image[] images, int frameNo);

  void drawTitleMenu(Image[] images, int state, int selection);

  void drawChapterSelect(Image[] images);

  void drawChapterLoading(Image[] images);

  void drawTextBox(Image[] images, Image[] hudImages, String[] lines, int top);

  void drawBattleField(Image[][] sprites, Image[] overlayImages, int[][] info, int count, int[] offsets,
      int[][][] spriteOffsets);

  void drawStatusScreen(Image[] images, Image[] uiImages, int page, int selection);

  void drawGameOver(Image[] images);

  void drawMenu(Image[] images, int selected);

  void drawPaused(Image[] images);

  void requestExit();

  void openWebsite();
}
