/*
 * Runs the game's frame loop on its own thread and draws every screen of the game on a full-screen
 * MIDP Canvas. The constructor creates a GameEngine with this canvas as its listener, copies the
 * engine's screen metrics, requests a first paint and starts the thread. Each pass of run() calls
 * engine.update(), then repaint() and serviceRepaints(), then sleeps out what is left of
 * frameDelay. paint() saves its Graphics in a field and calls engine.render(); every draw method
 * here draws through that saved field. They read their state mostly from the playerStats array
 * handed in by setPlayerStats. Key events are turned into engine action codes by mapKeyCode.
 */
import game.engine.core.GameEngine;
import game.engine.core.GameEventListener;
import app.script.ScriptData;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Acts as the listener passed to the GameEngine constructor and as the Runnable that startThread
 * runs on a new thread.
 */
public class GameScreen extends Canvas implements GameEventListener, Runnable {
  /**
   * Created in the constructor. Its exitRequested flag is the only condition that ends the loop in
   * run(), and its screen fields are copied into the metrics below.
   */
  GameEngine engine;
  GameMIDlet midlet;
  public String titleText;
  public String infoText;
  public String statusText;
  /**
   * Target frame period in milliseconds. run() sets it back to 60 at the start of every frame.
   * drawFlashEffect may raise it to 300 during that frame's render, and the sleep is worked out
   * after rendering, so the raise applies to the same frame.
   */
  public int frameDelay = 60;
  /**
   * screenWidth, screenHeight, centerX and textY are copied from the engine once, in the
   * constructor. Later changes to the engine's values are not seen by the draw code here.
   */
  public int screenWidth;
  public int screenHeight;
  public int centerX;
  public int textY;
  /**
   * Start time and measured duration of the current frame, used only by run() to work out how long
   * to sleep.
   */
  long frameStartMillis;
  long frameElapsedMillis;
  final int rightSoftKeyCode;
  final int leftSoftKeyCode;
  final int menuKeyCode;
  final int selectKeyCode;
  final int leftKeyCode;
  final int rightKeyCode;
  final int downKeyCode;
  final int upKeyCode;
  private boolean keyHeld;
  private int repeatCounter;
  private int lastKeyCode;
  public static final byte spriteIndex0 = 0;
  public static final byte spriteIndex1 = 1;
  public static final byte spriteIndex2 = 2;
  public static final byte spriteIndex3 = 3;
  public static final byte spriteIndex4 = 4;
  public static final byte spriteIndex5 = 5;
  public static final byte spriteIndex6 = 6;
  public static final byte spriteIndex7 = 7;
  public static final byte spriteIndex8 = 8;
  public static final byte spriteIndex9 = 9;
  public static final byte spriteIndex10 = 10;
  public static final byte spriteIndex11 = 11;
  public static final byte spriteIndex12 = 12;
  public static final byte spriteIndex13 = 13;
  public static final byte spriteIndex14 = 14;
  public static final byte spriteIndex15 = 15;
  public static final byte spriteIndex16 = 16;
  public static final byte spriteIndex17 = 17;
  public static final byte spriteIndex18 = 18;
  public static final byte spriteIndex19 = 19;
  public static final byte spriteIndex20 = 20;
  public Image titleImage;
  /**
   * titleImage and splashImage are loaded together by drawSplashScreen whenever splashImage is
   * null. drawFrame sets splashImage back to null once playerStats[0] reaches 41, so a later
   * splash draw loads both images again.
   */
  public Image splashImage;
  public static final byte imageIndex0 = 0;
  public static final byte imageIndex1 = 1;
  public static final byte imageIndex2 = 2;
  public static final byte imageIndex3 = 3;
  public static final byte imageIndex4 = 4;
  public static final byte imageIndex5 = 5;
  public static final byte imageIndex6 = 6;
  public static final byte imageIndex7 = 7;
  public static final byte imageIndex8 = 8;
  public static final byte imageIndex9 = 9;
  public static final byte imageIndex10 = 10;
  public static final byte imageIndex11 = 11;
  public static final byte imageIndex12 = 12;
  public static final byte imageIndex13 = 13;
  public static final byte imageIndex14 = 14;
  public static final byte imageIndex15 = 15;
  public static final byte imageIndex16 = 16;
  public static final byte imageIndex17 = 17;
  public static final byte imageIndex18 = 18;
  public static final byte imageIndex19 = 19;
  public static final byte imageIndex20 = 20;
  public static final byte imageIndex21 = 21;
  public static final byte imageIndex22 = 22;
  public static final byte imageIndex23 = 23;
  public static final byte imageIndex24 = 24;
  public static final byte imageIndex25 = 25;
  public static final byte imageIndex26 = 26;
  public static final byte imageIndex27 = 27;
  public static final byte imageIndex28 = 28;
  public static final byte imageIndex29 = 29;
  public static final byte imageIndex30 = 30;
  public static final byte imageIndex31 = 31;
  public static final byte imageIndex32 = 32;
  public static final byte imageIndex33 = 33;
  public static final byte imageIndex34 = 34;
  public static final byte imageIndex35 = 35;
  public static final byte imageIndex36 = 36;
  public static final byte imageIndex37 = 37;
  public static final byte imageIndex38 = 38;
  public static final byte imageIndex39 = 39;
  public static final byte imageIndex40 = 40;
  public static final byte imageIndex41 = 41;
  public static final byte imageIndex42 = 42;
  public static final byte imageIndex43 = 43;
  public static final byte imageIndex44 = 44;
  public static final byte imageIndex45 = 45;
  public static final byte imageIndex46 = 46;
  public static final byte imageIndex47 = 47;
  public static final byte imageIndex48 = 48;
  public static final byte imageIndex49 = 49;
  public static final byte imageIndex50 = 50;
  public static final byte imageIndex51 = 51;
  public static final byte imageIndex52 = 52;
  public static final byte imageIndex53 = 53;
  public static final byte imageIndex54 = 54;
  public static final byte imageIndex55 = 55;
  public static final byte imageIndex56 = 56;
  public static final byte imageIndex57 = 57;
  public static final byte imageIndex58 = 58;
  public static final byte imageIndex59 = 59;
  public static final byte imageIndex60 = 60;
  public static final byte imageIndex61 = 61;
  public static final byte imageIndex62 = 62;
  public static final byte imageIndex63 = 63;
  public static final byte imageIndex64 = 64;
  public static final byte imageIndex65 = 65;
  public static final byte imageIndex66 = 66;
  public static final byte imageIndex67 = 67;
  public static final byte imageIndex68 = 68;
  public static final byte imageIndex69 = 69;
  /**
   * The Graphics last passed to paint(). Every draw method uses this field instead of taking a
   * Graphics argument. It stays null until the first paint, and drawFrame is the only draw method
   * that checks for that.
   */
  Graphics graphics;
  /**
   * Set to the small plain system font on every paint and again in drawDialogue. drawBanner reads
   * its height, so banners can only be drawn after paint has run at least once.
   */
  Font font;
  /**
   * A 70-slot array that setPlayerStats replaces by reference. Writes the caller makes to that
   * array afterwards show up in the next frame drawn. Every playerStats index read here has to be
   * below the length of the array that was installed.
   */
  int[] playerStats = new int[70];
  /**
   * Text drawn by drawBattleField when the battle data it checks is not ready yet.
   */
  String loadingText = "\u8f7d\u5165\u4e2d\u2026\u2026";
  /**
   * Image indexes for the pages on title-menu state 0. Selections 0 to 3 use the first four
   * entries. Selection 4 shows titleImage instead, so selections 5 and 6 are shifted down by one
   * and use the last two entries.
   */
  int[] pageImageIndexes = new int[] {
      3, 4, 5, 6, 7,
      34
  };
  /**
   * drawMenu uses only the length of this array, which gives four rows with label images 23 to 26.
   */
  String[] menuLabels = new String[] {
      "\u8fd4\u56de\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u8fd4\u56de\u83dc\u5355"
  };
  /**
   * Indexed by playerStats[38] in drawHud. drawHud only draws this text when the index is above
   * zero, so the empty entry at index 0 is never shown.
   */
  String[] helpTexts = new String[] {
      "", "\u6570\u5b576\u6216\u53f3\u952e\u53f3\u79fb", "\u6570\u5b574\u6216\u5de6\u952e\u5de6\u79fb", "\u6570\u5b572\u6216\u4e0a\u952e\u4e0a\u79fb",
      "\u6570\u5b578\u6216\u4e0b\u952e\u4e0b\u79fb", "5\u952e\u666e\u901a\u653b\u51fb", "3\u952e\u91ca\u653e\u9b54\u6cd5", "9\u952e\u5207\u6362\u9b54\u6cd5",
      "\u5de6\u952e\u6253\u5f00\u5c5e\u6027\u754c\u9762"
  };
  /**
   * Four entries of two lines each, chosen by playerStats[62] in drawChapterLoading. That stat
   * must be between 0 and 3 here, although drawHud also uses the same slot as an image index.
   */
  String[][] chapterIntroTexts = new String[][] {
      {
        "\u7b49\u7ea7\u4e0a\u9650\u4e3a21\u3002\u5f3a\u5316\u80fd",
        "\u529b\u4f1a\u52a9\u4f60\u5ea6\u8fc7\u96be\u5173\u3002"
      }, {
        "\u53ef\u91cd\u65b0\u5206\u914d\u6240\u6709\u7684\u6280\u80fd",
        "\u53d1\u9001\u77ed\u4fe1\u5c31\u80fd\u5b9e\u73b0\u3002"
      }, {
        "\u90aa\u6076\u5149\u73af\u6280\u80fd\u80fd\u591f\u4f7f",
        "\u4e3b\u89d2\u514d\u53d7\u7269\u7406\u4f24\u5bb3\u3002"
      }, {
        "\u5bf9\u4ed8\u5f3a\u654c\u65f6\u53ec\u5524\u9ab7\u9ac5",
        "\u4f1a\u8ba9\u6218\u6597\u8f7b\u677e\u8bb8\u591a\u3002"
      }
  };
  /**
   * Eight [label, name] pairs. drawCard picks a pair by its value argument when the card type is
   * 1, so that value must be between 0 and 7.
   */
  String[][] chapterTitles = new String[][] {
      {
        "\u7b2c\u4e00\u7ae0", "\u5815\u843d"
      }, {
        "\u7b2c\u4e8c\u7ae0", "\u6b3a\u9a97"
      }, {
        "\u7b2c\u4e09\u7ae0", "\u963b\u62e6"
      }, {
        "\u7b2c\u56db\u7ae0", "\u5f11\u7236"
      }, {
        "\u7b2c\u4e94\u7ae0", "\u9003\u8131"
      }, {
        "\u7b2c\u516d\u7ae0", "\u5c60\u6740"
      }, {
        "\u7b2c\u4e03\u7ae0", "\u795e\u6bbf"
      }, {
        "\u7b2c\u516b\u7ae0", "\u6ca6\u9677"
      }
  };
  int[] skillIndexesA = new int[] {
      35, 36, 37, 38, 39, 40, 41, 42
  };
  int[] skillIndexesB = new int[] {
      43, 44, 45, 46, 47, 48, 49, 50
  };
  Image cachedImage;
  /**
   * A counter shared by several draw methods, each of which adds one per call. Once it passes
   * 100000 it is set back to 100, so it never overflows and ticks / 2 % 4 stays a small
   * non-negative arrow offset that cycles 0,0,1,1,2,2,3,3.
   */
  int animationTicks = 0;
  boolean pendingFlag = false;

  /**
   * The order matters here: the engine must exist before its metrics are copied, and the frame
   * thread is started last, after everything it reads is set up.
   */
  public GameScreen(GameMIDlet midlet) {
    this.rightSoftKeyCode = -22;
    this.leftSoftKeyCode = -21;
    this.menuKeyCode = -10;
    this.selectKeyCode = -20;
    this.leftKeyCode = -2;
    this.rightKeyCode = -5;
    this.downKeyCode = -6;
    this.upKeyCode = -1;

    // Asks for the whole display, without softkey labels, so the canvas size matches the full
    // screen the engine lays out on.
    setFullScreenMode(true);

    this.midlet = midlet;

    // The engine receives this canvas as its listener. The engine's screen fields are read only
    // after this call returns.
    this.engine = new GameEngine(this);

    this.screenWidth = this.engine.screenWidth;
    this.screenHeight = this.engine.screenHeight;
    this.centerX = this.engine.centerX;
    this.textY = this.engine.textY;

    // Requests a first paint and waits for any pending one before the frame thread starts.
    repaint();
    serviceRepaints();

    startThread();
  }

  /**
   * Frame loop. One pass updates the engine, paints the result at once, and sleeps for what is
   * left of frameDelay. The loop ends when engine.exitRequested is set or when any exception
   * escapes.
   */
  public void run() {
    try {
      while (!this.engine.exitRequested) {
        // Reset every frame, so a longer delay set by drawFlashEffect lasts for one frame only
        // unless it is set again.
        this.frameDelay = 60;

        frameStartMillis = currentTimeMillis();

        // Updating before the repaint means each painted frame shows the state after this tick.
        this.engine.update();

        repaint();
        // serviceRepaints blocks until the paint has finished, so the elapsed time measured next
        // includes render time as well as update time.
        serviceRepaints();

        frameElapsedMillis = currentTimeMillis() - frameStartMillis;

        // Sleeps only for the rest of the period. For example, 25 ms of work against a 60 ms delay
        // sleeps 35 ms. If the work took 60 ms or more, there is no sleep and the next frame
        // starts at once.
        if (frameElapsedMillis < this.frameDelay) {
          Thread.sleep(this.frameDelay - frameElapsedMillis);
        }
      }
    } catch (Exception exception) {
      // Any exception, including an InterruptedException from the sleep, is printed and ends the
      // loop. The code still goes on to dispose the engine and quit.
      exception.printStackTrace();
    }

    // Runs after both a normal exit and an exception, so the engine is disposed and the MIDlet
    // quits either way.
    this.engine.dispose();

    GameMIDlet.quit();
  }

  /**
   * Saves the Graphics for the draw methods and lets the engine render through them.
   */
  public void paint(Graphics gfx) {
    this.graphics = gfx;
    // The clip is reset to the full screen before rendering because drawProgressBar and
    // drawTextBox narrow the clip on this same Graphics.
    this.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);

    // The arguments 0, 0, 8 are MIDP's FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
    this.font = Font.getFont(0, 0, 8);

    this.graphics.setFont(this.font);

    this.engine.render();

    // Resets the clip again after rendering, so a narrowed clip left by a draw method does not
    // carry over.
    this.graphics.setClip(0, 0, this.engine.screenWidth, this.engine.screenHeight);

    this.graphics.setColor(16580352);
  }

  /**
   * Forwards the mapped action even when it is -1, so keys that mapKeyCode does not know still
   * reach the engine as -1.
   */
  public void keyPressed(int keyCode) {
    this.engine.pressKey(mapKeyCode(keyCode));
    this.keyHeld = true;
    this.lastKeyCode = keyCode;
  }

  /**
   * Releases the action only when it equals engine.heldKey. Releasing a key whose action is not
   * the held one leaves the engine's held key unchanged.
   */
  public void keyReleased(int keyCode) {
    int action = mapKeyCode(keyCode);

    if (this.engine.heldKey == action) {
      this.engine.releaseKey(action);
    }

    this.lastKeyCode = keyCode;
    this.keyHeld = false;
    this.repeatCounter = 0;
  }

  // Maps a device key code to the engine's action code, -1 when the key is not used.
  private int mapKeyCode(int keyCode) {
    int action = -1;

    // Digit keys arrive as the Canvas KEY_NUM codes 48 to 57. Each negative device code shares an
    // action with one digit: -1 with '2' (0), -6 with '8' (1), -2 with '4' (2), -5 with '6' (3),
    // and -20 with '5' (4). The digits '1', '3', '7' and '9' map to 10, 11, 12 and 13. '0', and
    // any code not listed, map to -1.
    switch (keyCode) {
      case -22:
        action = 5;
        break;

      case -21:
        action = 6;
        break;

      case 53:
      case -20:
        action = 4;
        break;

      case -6:
      case 56:
        action = 1;
        break;

      case -5:
      case 54:
        action = 3;
        break;

      case -2:
      case 52:
        action = 2;
        break;

      case -1:
      case 50:
        action = 0;
        break;

      case 55:
        action = 12;
        break;

      case 57:
        action = 13;
        break;

      case 49:
        action = 10;
        break;

      case 51:
        action = 11;
        break;
    }

    return action;
  }

  /**
   * Draws the splash image every time. Once playerStats[0] is above 30, the splash is cleared
   * again and the progress bar is drawn in its place. For example, at 35 the splash is painted and
   * then wiped in the same call.
   */
  public void drawFrame(Image[] images, int frameNo) {
    // This is the only draw method that returns early when no paint has supplied a Graphics yet.
    if (null == this.graphics) {
      return;
    }

    clearScreen();

    drawSplashScreen(this.graphics);

    if (this.playerStats[0] > 30) {
      clearScreen();
      drawProgressBar(images, 0);
    }

    // From 41 on, the splash reference is dropped. A later call to drawSplashScreen would load
    // both images again.
    if (this.playerStats[0] >= 41) {
      this.splashImage = null;
    }
  }

  public void drawSplashScreen(Graphics target) {
    try {
      // Both images are loaded together, and only while splashImage is null. Any exception during
      // loading is swallowed here.
      if (this.splashImage == null) {
        this.titleImage = Image.createImage("/511.png");
        this.splashImage = Image.createImage("/3.png");
      }
    } catch (Exception e) {
    }

    // Clips to and fills the whole screen on the Graphics passed in, which need not be the saved
    // field.
    target.setClip(0, 0, this.screenWidth, this.screenHeight);
    target.setColor(16777215);
    target.fillRect(0, 0, this.screenWidth, this.screenHeight);
    // HCENTER|BOTTOM anchored at 102 plus half the image's height puts the image's vertical center
    // at y 102. For example, an image 60 tall has its bottom at 132 and its top at 72.
    target.drawImage(this.splashImage, this.screenWidth >> 1, 102 + (this.splashImage.getHeight() >> 1), 1 | 0x20);
  }

  /**
   * Centers the frame image images[0] on the screen and draws a fill inside it according to mode
   * (0, 1 or 2). All fills are clipped to the frame's rectangle. playerStats[10] is a divisor and
   * must not be zero.
   */
  public void drawProgressBar(Image[] images, int mode) {
    int width = images[0].getWidth();
    int height = images[0].getHeight();

    // The shift binds more loosely than the minus, so this is (screenWidth - width) >> 1. For
    // example, a 240 screen and a 200 wide image give left = 20.
    int left = this.screenWidth - width >> 1;
    int top = this.screenHeight - height >> 1;

    // The clip is not restored here. Later drawing in this frame stays inside the frame's
    // rectangle until paint resets the clip.
    this.graphics.setClip(left, top, width, height);

    this.graphics.setColor(mode == 0 ? 16518161 : 10027008);

    this.graphics.fillRect(left, top, width, height);

    if (mode == 0) {
      this.graphics.setColor(0);
      // Mode 0 blacks out everything from fillY down to the bottom of the frame, so the coloured
      // area above grows as playerStats[0] rises past 30. The multiplication happens before the
      // division. For example, height 100, playerStats[10] = 20 and playerStats[0] = 35 give
      // 5*2*100/20 = 50, so the lower 50 pixels are black. At 40, fillY reaches the bottom and no
      // black is drawn.
      this.graphics.fillRect(left, top + (this.playerStats[0] - 30) * 2 * height / this.playerStats[10], width,
          top + height - (top + (this.playerStats[0] - 30) * 2 * height / this.playerStats[10]));

      Graphics gfx = this.graphics;
      Image img = images[1];
      int fillY = top + (this.playerStats[0] - 30) * 2 * height / this.playerStats[10];

      gfx.drawImage(img, left, fillY, 4 | 0x10);
    } else if (mode == 1) {
      this.graphics.setColor(16711680);
      // Modes 1 and 2 fill red upward from 18 pixels above the frame's bottom. Here the division
      // comes first, so the step is truncated. For example, height 100 and playerStats[10] = 30
      // give a step of 3, so playerStats[0] = 30 fills 90 pixels, not 100.
      this.graphics.fillRect(left, top + height - this.playerStats[0] * (height / this.playerStats[10]) - 18, width,
          this.playerStats[0] * (height / this.playerStats[10]));
    } else if (mode == 2) {
      this.graphics.setColor(16711680);
      this.graphics.fillRect(left, top + height - this.playerStats[0] * (height / this.playerStats[10]) - 18, width,
          this.playerStats[0] * (height / this.playerStats[10]));

      Graphics gfx = this.graphics;
      Image img = images[2];
      int fillY = top + height - this.playerStats[0] * (height / this.playerStats[10]) - 18;

      // The mode-2 marker is anchored LEFT|BOTTOM at the top edge of the red fill, so it sits
      // right on top of it.
      gfx.drawImage(img, left, fillY, 4 | 0x20);
    }

    Graphics gfx = this.graphics;
    Image img = images[0];

    // The frame image is drawn last, so it covers the edges of whatever fill was drawn inside it.
    gfx.drawImage(img, left, top, 4 | 0x10);
  }

  public void drawOverlay(Image[] images, int frameNo) {
  }

  /**
   * Shows the two intro lines for chapter playerStats[62] on a one-row panel, with a progress bar
   * near the bottom of the screen.
   */
  public void drawChapterLoading(Image[] images) {
    clearScreen();

    drawDialogPanel(images, 50, 1);
    this.graphics.setColor(16580352);

    Graphics gfx = this.graphics;
    String text = this.chapterIntroTexts[this.playerStats[62]][0];
    int cx = this.centerX;

    gfx.drawString(text, cx, 70, 1 | 0x40);

    Graphics gfx3 = this.graphics;
    String text1 = this.chapterIntroTexts[this.playerStats[62]][1];
    int cx2 = this.centerX;

    gfx3.drawString(text1, cx2, 90, 1 | 0x40);

    Graphics gfx6 = this.graphics;
    Image img = images[22];
    int cx3 = this.centerX;
    int y = this.screenHeight - 10;

    // images[22] is drawn once to the left of centerX (RIGHT anchor) and once mirrored to its
    // right, which makes a symmetric bar centered on the screen.
    gfx6.drawImage(img, cx3, y, 8 | 2);

    Image img1 = images[22];
    int cx4 = this.centerX;
    int y1 = this.screenHeight - 10;

    drawRegionTo(img1, cx4, y1, 4 | 2, this.graphics);

    this.graphics.setColor(16711680);

    // The bar starts 57 pixels left of center and grows to 114 pixels when playerStats[0] equals
    // playerStats[10]. For example, 5 out of 10 gives 57 pixels. playerStats[10] must not be zero.
    this.graphics.fillRect(this.centerX - 57, this.screenHeight - 10 - 1, 114 * this.playerStats[0] / this.playerStats[10],
        2);
  }

  /**
   * Draws one of the title-menu states 0 to 4 on a black background. Any other state leaves only
   * the black background. selection is used only by state 0.
   */
  public void drawTitleMenu(Image[] images, int state, int selection) {
    clearScreen();
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
    animationTicks++;

    if (animationTicks > 100000) {
      animationTicks = 100;
    }

    this.graphics.setColor(16776960);

    switch (state) {
      case 0: {
        Graphics gfx = this.graphics;
        Image img = images[0];

        gfx.drawImage(img, 0, 0, 4 | 0x10);


        // Selection 4 shows titleImage instead of a page image, so entries in pageImageIndexes
        // after slot 3 belong to selections one higher.
        if (selection == 4) {
          Graphics gfx3 = this.graphics;
          Image title = this.titleImage;

          gfx3.drawImage(title, 93, 178, 1 | 0x10);
        } else if (selection > 4) {
          // Only this call's copy of selection changes. 5 becomes 4 (image 7) and 6 becomes 5
          // (image 34). A selection above 6 would index past the end of the array.
          selection--;
          this.graphics.drawImage(images[this.pageImageIndexes[selection]], 93, 178, 1 | 0x10);
        } else {
          this.graphics.drawImage(images[this.pageImageIndexes[selection]], 93, 178, 1 | 0x10);
        }

        drawNavigation(images, true, false);
        break;
      }

      case 1: {
        drawDialogPanel(images, 47, 2);

        Graphics gfx7 = this.graphics;
        Image img29 = images[29];
        int cx7 = this.centerX;

        gfx7.drawImage(img29, cx7, 66, 1 | 0x10);

        Graphics gfx10 = this.graphics;
        Image img30 = images[30];

        gfx10.drawImage(img30, 23, 127, 4 | 0x10);

        Graphics gfx13 = this.graphics;
        Image img31 = images[31];

        gfx13.drawImage(img31, 50, 129, 4 | 0x10);

        Graphics gfx16 = this.graphics;
        Image img32 = images[32];
        // images[32] moves 20 pixels right for each step of engine.dialogStep. For example, a
        // dialogStep of 3 puts it at x 110.
        int x8 = 50 + 20 * this.engine.dialogStep;

        gfx16.drawImage(img32, x8, 126, 4 | 0x10);

        drawNavigation(images, true, false);
        break;
      }

      case 2:
        drawDialogPanel(images, 30, 3);

        this.graphics.setColor(16580352);

        // Shows the help lines one page at a time, using engine.listOffset as the page number.
        drawPagedList(images, ScriptData.helpLines, this.engine.listOffset);

        drawNavigation(images, false, true);
        break;

      case 3:
        drawDialogPanel(images, 30, 3);
        this.graphics.setColor(16580352);

        // The game-info list is always drawn from page 0, whatever the scroll state.
        drawPagedListIndented(images, ScriptData.gameInfo, 0);

        drawNavigation(images, false, true);
        break;

      case 4: {
        Graphics gfx = this.graphics;
        Image img31 = images[1];
        int cx31 = this.centerX;
        int textY31 = this.textY;

        // images[1] is drawn above textY (BOTTOM anchor) and images[2] below it (TOP anchor), each
        // to the left of centerX. The two drawRegionTo calls repeat them mirrored to the right,
        // which builds a symmetric picture before the panel is drawn over it.
        gfx.drawImage(img31, cx31, textY31, 8 | 0x20);

        Graphics gfx34 = this.graphics;
        Image img32 = images[2];
        int cx32 = this.centerX;
        int textY32 = this.textY;

        gfx34.drawImage(img32, cx32, textY32, 8 | 0x10);

        Image img33 = images[1];
        int cx33 = this.centerX;
        int textY33 = this.textY;

        drawRegionTo(img33, cx33, textY33, 4 | 0x20, this.graphics);

        Image img34 = images[2];
        int cx34 = this.centerX;
        int textY34 = this.textY;

        drawRegionTo(img34, cx34, textY34, 4 | 0x10, this.graphics);
        drawDialogPanel(images, 20, 2);

        this.graphics.setColor(16580352);

        Graphics gfx44 = this.graphics;
        int cx38 = this.centerX;

        gfx44.drawString("\u91cd\u65b0\u5f00\u59cb\u6e38\u620f\u5c06\u4e22\u5931\u5df2", cx38, 60, 1 | 0x40);

        Graphics gfx41 = this.graphics;
        int cx39 = this.centerX;

        gfx41.drawString("\u89e3\u9501\u7ae0\u8282\uff0c\u662f\u5426\u786e\u5b9a\uff1f", cx39, 80, 1 | 0x40);
        drawNavigation(images, true, true);
        break;
      }
    }
  }

  /**
   * Draws the chapter chooser as a stack of cards. Up and down arrows appear when moving that way
   * is possible, and the front card shows a chapter title or a sliding card while playerStats[1]
   * is above zero.
   */
  public void drawChapterSelect(Image[] images) {
    clearScreen();

    if (this.playerStats[0] > 0) {
      this.graphics.drawImage(images[14], this.centerX, 4, 1 | 0x10);
    }

    if (this.playerStats[58] != 0 && this.playerStats[0] < this.playerStats[10]) {
      this.graphics.drawImage(images[15], this.centerX, this.screenHeight - 4, 1 | 0x20);
    }

    this.graphics.setColor(16777215);

    // Draws up to three back cards from the farthest (offset 3) to the nearest, each 2 pixels
    // further left, at x offsets +4, +2 and 0 from centerX - 60. A back card is skipped when
    // playerStats[0] + offset is above playerStats[10] + 1.
    for (int offset = 3; offset > 0; offset--) {
      if (this.playerStats[0] + offset <= this.playerStats[10] + 1) {
        drawCard(images, this.centerX - 60 + offset * 2 - 2, 20, 0, 0, this.playerStats[0] + offset);
      }
    }

    // While playerStats[1] is above zero, a type-2 card for the neighbouring chapter is drawn at
    // level playerStats[1]. playerStats[12] = 1 picks the previous chapter and 2 picks the next
    // one, and neither is drawn at the matching end of the range. Otherwise the front card shows
    // the title of chapter playerStats[0].
    if (this.playerStats[1] > 0) {
      if (this.playerStats[12] == 1 && this.playerStats[0] != 0) {
        drawCard(images, this.centerX - 60, 20, 2, this.playerStats[1], this.playerStats[0] - 1);
      }

      if (this.playerStats[12] == 2 && this.playerStats[0] != this.playerStats[10]) {
        drawCard(images, this.centerX - 60, 20, 2, this.playerStats[1], this.playerStats[0] + 1);
      }
    } else {
      drawCard(images, this.centerX - 60, 20, 1, 0, this.playerStats[0]);
    }

    drawNavigation(images, true, true);
  }

  /**
   * Draws a battle frame in a fixed order. The background sprites come first, then the optional
   * target mark, then each entity, and finally the flash, HUD, dialogue and curtain layers, so
   * each later layer covers the earlier ones.
   */
  public void drawBattleField(Image[][] sprites, Image[] overlayImages, int[][] info, int count, int[] offsets,
      int[][][] spriteOffsets) {
    clearScreen();

    // The field is drawn only when playerStats[7], playerStats[8] and engine.levelStartTime are
    // all non-zero. Otherwise only the loading text is shown.
    if (this.playerStats[7] != 0 && this.playerStats[8] != 0 && this.engine.levelStartTime != 0L) {
      drawSprites(sprites, offsets, spriteOffsets);

      if (this.playerStats[40] == 2) {
        drawTargetCross(offsets);
      }

      // Entities are drawn in array order, so later rows overlap earlier ones. info must have at
      // least count rows. offsets[4] + offsets[6] shift every x, and offsets[5] + offsets[7] shift
      // the shared base y.
      for (int index = 0; index < count; ++index) {
        int baseY = info[index][0] + offsets[5] + offsets[7];
        int shadowX = info[index][3] + offsets[4] + offsets[6];
        int bodyX = info[index][8] + offsets[4] + offsets[6];
        int secondX = info[index][13] + offsets[4] + offsets[6];
        int thirdX = info[index][18] + offsets[4] + offsets[6];

        // A negative value in column 1 means the entity has no shadow. Values 0 to 2 choose a
        // shadow shape in drawShadow.
        if (info[index][1] >= 0) {
          drawShadow(info[index][1], shadowX, baseY, sprites[1]);
        }

        // Column 10 chooses the body anchor. 20 is LEFT|BOTTOM, 10 is mirrored with RIGHT|BOTTOM,
        // and 60 is HCENTER|BOTTOM. Any other value skips the body. Columns 6 and 7 pick the
        // sprite set and frame, and column 9 raises the body above the base y.
        if (info[index][10] == 20) {
          this.graphics.drawImage(sprites[info[index][6]][info[index][7]], bodyX, baseY - info[index][9], 4 | 0x20);
        } else if (info[index][10] == 10) {
          // Only the mirrored body draw is wrapped in a try, so an exception there is printed and
          // the entity's other layers are still drawn.
          try {
            drawRegionTo(sprites[info[index][6]][info[index][7]], bodyX, baseY - info[index][9], 8 | 0x20,
                this.graphics);
          } catch (Exception e) {
            e.printStackTrace();
          }
        } else if (info[index][10] == 60) {
          this.graphics.drawImage(sprites[info[index][6]][info[index][7]], bodyX, baseY - info[index][9], 1 | 0x20);
        }

        // The second layer uses columns 11 to 15 and the third uses columns 16 to 20, with the
        // same layout as the body. -99 in the first column of a layer means that layer is absent.
        // These layers accept only anchor modes 20 and 10.
        if (info[index][11] != -99) {
          if (info[index][15] == 20) {
            this.graphics.drawImage(sprites[info[index][11]][info[index][12]], secondX, baseY - info[index][14],
                4 | 0x20);
          } else if (info[index][15] == 10) {
            drawRegionTo(sprites[info[index][11]][info[index][12]], secondX, baseY - info[index][14], 8 | 0x20,
                this.graphics);
          }
        }

        if (info[index][16] != -99) {
          if (info[index][20] == 20) {
            this.graphics.drawImage(sprites[info[index][16]][info[index][17]], thirdX, baseY - info[index][19],
                4 | 0x20);
          } else if (info[index][20] == 10) {
            drawRegionTo(sprites[info[index][16]][info[index][17]], thirdX, baseY - info[index][19], 8 | 0x20,
                this.graphics);
          }
        }
      }

      drawFlashEffect();
      drawHud(sprites[0]);
      drawDialogue(sprites[0]);
      drawCurtain(overlayImages);
    } else {
      this.graphics.setColor(16777215);
      this.graphics.drawString(this.loadingText, this.centerX, this.textY, 1 | 0x40);
    }
  }

  /**
   * Draws status page 5, 6 or 7. Any other page only clears the screen. animationTicks goes up
   * once on entry and again on pages 5 and 7, so the arrows on those pages animate twice as fast
   * as the once-per-call menus.
   */
  public void drawStatusScreen(Image[] images, Image[] uiImages, int page, int selection) {
    this.animationTicks++;

    if (this.animationTicks > 100000) {
      this.animationTicks = 100;
    }

    // Five [name, description] rows. Page 6 draws the names by row and shows the description of
    // row playerStats[51], so that stat must be between 0 and 4.
    String[][] skillTexts = {
        { "\u971c\u6078\u8fde\u65a9", "\u589e\u52a0\u8fde\u51fb\u6b21\u6570" },
        { "\u96f7\u5149\u7535\u7259", "\u53ec\u5524\u95ea\u7535\u5168\u5c4f\u653b\u51fb" },
        { "\u6b7b\u4ea1\u4e4b\u5149", "\u91ca\u653e\u6b7b\u4ea1\u5149\u7ebf\u76f4\u7ebf\u653b\u51fb" },
        { "\u90aa\u6076\u5149\u73af", "\u4e00\u5b9a\u65f6\u95f4\u514d\u75ab\u7269\u7406\u653b\u51fb" },
        { "\u5730\u72f1\u90aa\u7075", "\u53ec\u5524\u4e00\u4e2a\u4ea1\u7075\u534f\u52a9\u653b\u51fb" }
    };
    clearScreen();

    switch (page) {
      case 5: {
        drawDialogPanel(uiImages, 20, 2);

        Graphics gfx39 = this.graphics;
        Image img35 = images[14];
        Graphics gfx40 = this.graphics;

        Graphics gfx41 = this.graphics;

        gfx39.drawImage(img35, 17, 20, 4 | 0x10);

        Graphics gfx42 = this.graphics;
        Image img36 = images[28];
        Graphics gfx43 = this.graphics;

        Graphics gfx44 = this.graphics;

        gfx42.drawImage(img36, 66, 38, 4 | 0x10);

        Graphics gfx45 = this.graphics;
        Image img37 = images[29];
        Graphics gfx46 = this.graphics;

        Graphics gfx47 = this.graphics;

        gfx45.drawImage(img37, 25, 56, 4 | 0x10);

        Graphics gfx48 = this.graphics;
        Image img38 = images[30];
        Graphics gfx49 = this.graphics;

        Graphics gfx50 = this.graphics;

        gfx48.drawImage(img38, 25, 70, 4 | 0x10);

        Graphics gfx51 = this.graphics;
        Image img39 = images[31];
        Graphics gfx52 = this.graphics;

        Graphics gfx53 = this.graphics;

        gfx51.drawImage(img39, 25, 84, 4 | 0x10);

        Graphics gfx54 = this.graphics;
        Image img40 = images[32];
        Graphics gfx55 = this.graphics;

        Graphics gfx56 = this.graphics;

        gfx54.drawImage(img40, 25, 98, 4 | 0x10);

        // drawNumber returns the index of the highest digit, which is one less than the number of
        // digits drawn. The code uses it to place a separator image after the first number.
        drawNumber(images, 98, 38, this.playerStats[65]);

        int digits1 = drawNumber(images, 70, 56, this.playerStats[26]);

        Graphics gfx57 = this.graphics;
        Image img41 = images[38];
        Graphics gfx58 = this.graphics;

        Graphics gfx59 = this.graphics;

        // The separator goes one 6-pixel digit cell past the last digit, and the second number
        // starts one cell after that. For example, 123 returns 2, so the separator is at x 88 and
        // the second number starts at x 94.
        gfx57.drawImage(img41, 70 + (digits1 + 1) * 6, 56, 4 | 0x10);
        drawNumber(images, 70 + (digits1 + 1) * 6 + 6, 56, this.playerStats[28]);
        int digits2 = drawNumber(images, 70, 70, this.playerStats[27]);

        Graphics gfx60 = this.graphics;
        Image img42 = images[38];
        Graphics gfx61 = this.graphics;

        Graphics gfx62 = this.graphics;

        gfx60.drawImage(img42, 70 + (digits2 + 1) * 6, 70, 4 | 0x10);
        drawNumber(images, 70 + (digits2 + 1) * 6 + 6, 70, this.playerStats[29]);
        drawNumber(images, 70, 84, this.playerStats[68]);
        drawNumber(images, 70, 98, this.playerStats[69]);
        this.animationTicks++;

        if (this.animationTicks > 100000) {
          this.animationTicks = 100;
        }

        // An arrow offset from 0 to 3 that pushes the two arrows outward, so they pulse.
        int phase16 = this.animationTicks / 2 % 4;

        Graphics gfx63 = this.graphics;
        Image img43 = uiImages[16];
        int cx43 = this.centerX;
        Graphics gfx64 = this.graphics;

        Graphics gfx65 = this.graphics;

        gfx63.drawImage(img43, cx43, 154, 1 | 2);

        Graphics gfx66 = this.graphics;
        Image img44 = uiImages[16];
        int cx44 = this.centerX;
        Graphics gfx67 = this.graphics;

        Graphics gfx68 = this.graphics;

        gfx66.drawImage(img44, cx44, 184, 1 | 2);

        Graphics gfx69 = this.graphics;
        Image img45 = images[34];
        int cx45 = this.centerX;
        Graphics gfx70 = this.graphics;

        Graphics gfx71 = this.graphics;

        gfx69.drawImage(img45, cx45, 154, 1 | 2);

        Graphics gfx72 = this.graphics;
        Image img46 = images[62];
        int cx46 = this.centerX;
        Graphics gfx73 = this.graphics;

        Graphics gfx74 = this.graphics;

        gfx72.drawImage(img46, cx46, 184, 1 | 2);

        // Selection 11 puts the arrows on the upper row at y 154. Any other selection puts them on
        // the row at y 184.
        if (selection == 11) {
          Graphics gfx75 = this.graphics;
          Image img47 = uiImages[12];
          int x32 = this.centerX - 50 - phase16;
          Graphics gfx76 = this.graphics;

          Graphics gfx77 = this.graphics;

          gfx75.drawImage(img47, x32, 154, 8 | 2);

          Graphics gfx78 = this.graphics;
          Image img48 = uiImages[13];
          int x33 = this.centerX + 50 + phase16;
          Graphics gfx79 = this.graphics;

          Graphics gfx80 = this.graphics;

          gfx78.drawImage(img48, x33, 154, 4 | 2);
        } else {
          Graphics gfx75 = this.graphics;
          Image img47 = uiImages[12];
          int x32 = this.centerX - 50 - phase16;
          Graphics gfx76 = this.graphics;

          Graphics gfx77 = this.graphics;

          gfx75.drawImage(img47, x32, 184, 8 | 2);

          Graphics gfx78 = this.graphics;
          Image img48 = uiImages[13];
          int x33 = this.centerX + 50 + phase16;
          Graphics gfx79 = this.graphics;

          Graphics gfx80 = this.graphics;

          gfx78.drawImage(img48, x33, 184, 4 | 2);
        }

        drawNavigation(uiImages, true, true);
        break;
      }

      case 6: {
        this.graphics.setColor(16580352);

        Graphics gfx40 = this.graphics;
        // The number in this header is playerStats[57].
        String text40 = "剩余技能点:" + this.playerStats[57];
        int cx40 = this.centerX;
        Graphics gfx41 = this.graphics;

        Graphics gfx42 = this.graphics;

        gfx40.drawString(text40, cx40, 6, 1 | 0x10);

        this.graphics.setColor(0);

        // Five rows, 22 pixels apart, starting at y 30. Each row has the frame images[6], the icon
        // images[row + 1] and the row's name, whose baseline sits 18 pixels below the row's top.
        for (int row = 0; row < 5; ++row) {
          Graphics gfx43 = this.graphics;
          Image img49 = images[6];
          Graphics gfx44 = this.graphics;

          Graphics gfx45 = this.graphics;

          gfx43.drawImage(img49, 6, 30 + row * 22, 4 | 0x10);

          Graphics gfx46 = this.graphics;
          Image img50 = images[row + 1];
          Graphics gfx47 = this.graphics;

          Graphics gfx48 = this.graphics;

          gfx46.drawImage(img50, 10, 34 + row * 22, 4 | 0x10);

          Graphics gfx49 = this.graphics;
          String text49 = skillTexts[row][0];
          Graphics gfx50 = this.graphics;

          Graphics gfx51 = this.graphics;

          gfx49.drawString(text49, 32, 30 + row * 22 + 18, 4 | 0x40);
        }

        Graphics gfx56 = this.graphics;
        Image img64 = images[13];
        // The cursor sits 3 pixels above row playerStats[51]. For example, row 2 puts it at y 71.
        int cursorY = 27 + this.playerStats[51] * 22;
        Graphics gfx57 = this.graphics;

        Graphics gfx58 = this.graphics;

        gfx56.drawImage(img64, 8, cursorY, 4 | 0x10);

        this.graphics.setColor(0xFFFFFF);

        // playerStats[52] to [56] each count the pips drawn on one row. Each row uses its own
        // image (images[8] to images[12]), the pips are 15 pixels apart starting at x 99, and the
        // rows are 22 pixels apart from y 41.
        for (int n = 0; n < this.playerStats[52]; ++n) {
          Graphics gfx75 = this.graphics;
          Image img51 = images[8];
          Graphics gfx76 = this.graphics;

          Graphics gfx77 = this.graphics;

          gfx75.drawImage(img51, 99 + n * 15, 41, 1 | 2);
        }

        for (int n = 0; n < this.playerStats[53]; ++n) {
          Graphics gfx64 = this.graphics;
          Image img51 = images[9];
          Graphics gfx65 = this.graphics;

          Graphics gfx66 = this.graphics;

          gfx64.drawImage(img51, 99 + n * 15, 63, 1 | 2);
        }

        for (int n = 0; n < this.playerStats[54]; ++n) {
          Graphics gfx53 = this.graphics;
          Image img51 = images[10];
          Graphics gfx54 = this.graphics;

          Graphics gfx55 = this.graphics;

          gfx53.drawImage(img51, 99 + n * 15, 85, 1 | 2);
        }

        for (int n = 0; n < this.playerStats[55]; ++n) {
          Graphics gfx46 = this.graphics;
          Image img51 = images[11];
          Graphics gfx47 = this.graphics;

          Graphics gfx48 = this.graphics;

          gfx46.drawImage(img51, 99 + n * 15, 107, 1 | 2);
        }

        for (int n = 0; n < this.playerStats[56]; ++n) {
          Graphics gfx31 = this.graphics;
          Image img51 = images[12];
          Graphics gfx32 = this.graphics;

          Graphics gfx33 = this.graphics;

          gfx31.drawImage(img51, 99 + n * 15, 129, 1 | 2);
        }

        // Only the left navigation image is shown on this page.
        drawBanner(images, 170, skillTexts[this.playerStats[51]][1]);
        drawNavigation(uiImages, false, true);
        break;
      }

      case 7: {
        // A two-row menu panel with three buttons at y 130, 160 and 190, labelled with images 63,
        // 61 and 35.
        drawMenuPanel(uiImages, 20, 2);

        this.graphics.setColor(16580352);

        this.animationTicks++;

        if (this.animationTicks > 100000) {
          this.animationTicks = 100;
        }

        int phase7 = this.animationTicks / 2 % 4;

        Graphics gfx7 = this.graphics;
        Image img7 = uiImages[16];
        int cx7 = this.centerX;
        Graphics gfx8 = this.graphics;

        Graphics gfx9 = this.graphics;

        gfx7.drawImage(img7, cx7, 130, 1 | 2);

        Graphics gfx10 = this.graphics;
        Image img9 = uiImages[16];
        int cx9 = this.centerX;
        Graphics gfx11 = this.graphics;

        Graphics gfx12 = this.graphics;

        gfx10.drawImage(img9, cx9, 160, 1 | 2);

        Graphics gfx13 = this.graphics;
        Image img11 = uiImages[16];
        int cx11 = this.centerX;
        Graphics gfx14 = this.graphics;

        Graphics gfx15 = this.graphics;

        gfx13.drawImage(img11, cx11, 190, 1 | 2);

        Graphics gfx16 = this.graphics;
        Image img13 = images[63];
        int cx13 = this.centerX;
        Graphics gfx17 = this.graphics;

        Graphics gfx18 = this.graphics;

        gfx16.drawImage(img13, cx13, 130, 1 | 2);

        Graphics gfx19 = this.graphics;
        Image img15 = images[61];
        int cx15 = this.centerX;
        Graphics gfx20 = this.graphics;

        Graphics gfx21 = this.graphics;

        gfx19.drawImage(img15, cx15, 160, 1 | 2);

        Graphics gfx22 = this.graphics;
        Image img17 = images[35];
        int cx17 = this.centerX;
        Graphics gfx23 = this.graphics;

        Graphics gfx24 = this.graphics;

        gfx22.drawImage(img17, cx17, 190, 1 | 2);

        Graphics gfx25 = this.graphics;
        Image img19 = uiImages[12];
        int x19 = this.centerX - 50 - phase7;
        // engine.menuSelection values 1 to 3 put the arrows on the three buttons. Selection 0
        // would put them at y 100, but the selection-0 branches below black out the screen and
        // draw a dialog over them.
        int y19 = 130 + 30 * (this.engine.menuSelection - 1);
        Graphics gfx26 = this.graphics;

        Graphics gfx27 = this.graphics;

        gfx25.drawImage(img19, x19, y19, 8 | 2);

        Graphics gfx28 = this.graphics;
        Image img21 = uiImages[13];
        int x21 = this.centerX + 50 + phase7;
        int y21 = 130 + 30 * (this.engine.menuSelection - 1);
        Graphics gfx29 = this.graphics;

        Graphics gfx30 = this.graphics;

        gfx28.drawImage(img21, x21, y21, 4 | 2);

        // engine.smsState from 0 to 3 chooses which set of fixed text lines to draw. For any other
        // value, only the menu is drawn.
        if (this.engine.smsState == 0) {
          // Selection 0 blacks out the whole screen and draws a three-row dialog. The other
          // selections write their lines straight over the menu.
          if (this.engine.menuSelection == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDialogPanel(uiImages, 20, 3);

            this.graphics.setColor(16580352);

            Graphics gfx35 = this.graphics;
            int cx35 = this.centerX;
            Graphics gfx36 = this.graphics;

            Graphics gfx37 = this.graphics;

            gfx35.drawString("\u53d1\u9001\u77ed\u4fe11.5\u5143/\u6761\uff0c", cx35, 40, 1 | 0x20);

            Graphics gfx38 = this.graphics;
            int cx36 = this.centerX;
            Graphics gfx39 = this.graphics;

            Graphics gfx40 = this.graphics;

            gfx38.drawString("(\u4e0d\u542b\u901a\u4fe1\u8d39)", cx36, 60, 1 | 0x20);

            Graphics gfx41 = this.graphics;
            int cx37 = this.centerX;
            Graphics gfx42 = this.graphics;

            Graphics gfx43 = this.graphics;

            gfx41.drawString("\u53ef\u539f\u5730\u6ee1\u8840\u91cd\u751f\u3002", cx37, 80, 1 | 0x20);
            drawNavigation(uiImages, true, true);
          } else if (this.engine.menuSelection == 1) {
            // Adds playerStats[57] to playerStats[52] through [56]. A total below 22 shows the
            // first message, and a total of 22 or more shows the second.
            if (this.playerStats[57] + this.playerStats[52] + this.playerStats[53] + this.playerStats[54] + this.playerStats[55] +
                this.playerStats[56] < 22) {
              Graphics gfx40 = this.graphics;
              int cx40 = this.centerX;
              Graphics gfx41 = this.graphics;

              Graphics gfx42 = this.graphics;

              gfx40.drawString("\u53d1\u9001\u77ed\u4fe11.5\u5143/\u6761\uff0c", cx40, 40, 1 | 0x20);

              Graphics gfx43 = this.graphics;
              int cx41 = this.centerX;
              Graphics gfx44 = this.graphics;

              Graphics gfx45 = this.graphics;

              gfx43.drawString("(\u4e0d\u542b\u901a\u4fe1\u8d39)", cx41, 60, 1 | 0x20);

              Graphics gfx46 = this.graphics;
              int cx42 = this.centerX;
              Graphics gfx47 = this.graphics;

              Graphics gfx48 = this.graphics;

              gfx46.drawString("\u53ef\u589e\u52a0\u6280\u80fd\u4e24\u4e2a\u70b9\u6570", cx42, 80, 1 | 0x20);
            } else {
              Graphics gfx43 = this.graphics;
              int cx43 = this.centerX;
              Graphics gfx44 = this.graphics;

              Graphics gfx45 = this.graphics;

              gfx43.drawString("\u60a8\u62e5\u6709\u7684\u6280\u80fd\u70b9\u6570", cx43, 40, 1 | 0x20);

              Graphics gfx46 = this.graphics;
              int cx44 = this.centerX;
              Graphics gfx47 = this.graphics;

              Graphics gfx48 = this.graphics;

              gfx46.drawString("\u5df2\u7ecf\u8fbe\u5230\u4e0a\u9650\uff0c\u65e0", cx44, 60, 1 | 0x20);

              Graphics gfx49 = this.graphics;
              int cx45 = this.centerX;
              Graphics gfx50 = this.graphics;

              Graphics gfx51 = this.graphics;

              gfx49.drawString("\u6cd5\u7ee7\u7eed\u589e\u52a0\u6280\u80fd\u70b9\u6570\u3002", cx45, 80, 1 | 0x20);
            }
          } else if (this.engine.menuSelection == 2) {
            // The message depends on whether engine.skills[0].level is below 21.
            if (this.engine.skills[0].level < 21) {
              Graphics gfx43 = this.graphics;
              int cx43 = this.centerX;
              Graphics gfx44 = this.graphics;

              Graphics gfx45 = this.graphics;

              gfx43.drawString("\u53d1\u9001\u77ed\u4fe11.5\u5143/\u6761\uff0c", cx43, 40, 1 | 0x20);

              Graphics gfx46 = this.graphics;
              int cx44 = this.centerX;
              Graphics gfx47 = this.graphics;

              Graphics gfx48 = this.graphics;

              gfx46.drawString("(\u4e0d\u542b\u901a\u4fe1\u8d39)", cx44, 60, 1 | 0x20);

              Graphics gfx49 = this.graphics;
              int cx45 = this.centerX;
              Graphics gfx50 = this.graphics;

              Graphics gfx51 = this.graphics;

              gfx49.drawString("\u53ef\u589e\u52a0\u4e24\u4e2a\u7b49\u7ea7\uff0c", cx45, 80, 1 | 0x20);
            } else {
              Graphics gfx46 = this.graphics;
              int cx46 = this.centerX;
              Graphics gfx47 = this.graphics;

              Graphics gfx48 = this.graphics;

              gfx46.drawString("\u60a8\u5df2\u7ecf\u8fbe\u5230\u80fd\u529b\u4e0a", cx46, 40, 1 | 0x20);

              Graphics gfx49 = this.graphics;
              int cx47 = this.centerX;
              Graphics gfx50 = this.graphics;

              Graphics gfx51 = this.graphics;

              gfx49.drawString("\u9650\uff0c\u65e0\u6cd5\u7ee7\u7eed\u63d0\u5347", cx47, 60, 1 | 0x20);
            }
          } else if (this.engine.menuSelection == 3) {
            // The first message shows only for the exact pattern 1, 1, 0, 0, 0 in playerStats[52]
            // to [56]. Any other combination shows the second message.
            if (this.playerStats[52] == 1 && this.playerStats[53] == 1 && this.playerStats[54] == 0 && this.playerStats[55] == 0 &&
                this.playerStats[56] == 0) {
              Graphics gfx47 = this.graphics;
              int cx48 = this.centerX;
              Graphics gfx48 = this.graphics;

              Graphics gfx49 = this.graphics;

              gfx47.drawString("\u60a8\u5df2\u7ecf\u91cd\u7f6e\u6280\u80fd\u4e86\uff0c", cx48, 40, 1 | 0x20);

              Graphics gfx50 = this.graphics;
              int cx49 = this.centerX;
              Graphics gfx51 = this.graphics;

              Graphics gfx52 = this.graphics;

              gfx50.drawString("\u53ef\u4ee5\u91cd\u65b0\u5206\u914d\u6280\u80fd\u3002", cx49, 60, 1 | 0x20);
            } else {
              Graphics gfx48 = this.graphics;
              int cx50 = this.centerX;
              Graphics gfx49 = this.graphics;

              Graphics gfx50 = this.graphics;

              gfx48.drawString("\u53d1\u9001\u77ed\u4fe11.5\u5143/\u6761\uff0c", cx50, 40, 1 | 0x20);

              Graphics gfx51 = this.graphics;
              int cx51 = this.centerX;
              Graphics gfx52 = this.graphics;

              Graphics gfx53 = this.graphics;

              gfx51.drawString("(\u4e0d\u542b\u901a\u4fe1\u8d39)", cx51, 60, 1 | 0x20);

              Graphics gfx54 = this.graphics;
              int cx52 = this.centerX;
              Graphics gfx55 = this.graphics;

              Graphics gfx56 = this.graphics;

              gfx54.drawString("\u53ef\u91cd\u7f6e\u6280\u80fd", cx52, 80, 1 | 0x20);
            }
          }
        } else if (this.engine.smsState == 1) {
          // In states 1 to 3, selection 0 again blacks out the screen and draws a dialog before
          // its lines. Other selections draw the same lines over the menu.
          if (this.engine.menuSelection == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDialogPanel(uiImages, 20, 3);

            this.graphics.setColor(16580352);

            Graphics gfx44 = this.graphics;
            int cx44 = this.centerX;
            Graphics gfx45 = this.graphics;

            Graphics gfx46 = this.graphics;

            gfx44.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d", cx44, 60, 1 | 0x20);
          } else {
            Graphics gfx45 = this.graphics;
            int cx45 = this.centerX;
            Graphics gfx46 = this.graphics;

            Graphics gfx47 = this.graphics;

            gfx45.drawString("\u77ed\u4fe1\u53d1\u9001\u4e2d", cx45, 60, 1 | 0x20);
          }
        } else if (this.engine.smsState == 2) {
          if (this.engine.menuSelection == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDialogPanel(uiImages, 20, 3);

            this.graphics.setColor(16580352);

            Graphics gfx47 = this.graphics;
            int cx47 = this.centerX;
            Graphics gfx48 = this.graphics;

            Graphics gfx49 = this.graphics;

            gfx47.drawString("\u53d1\u9001\u5931\u8d25\u53f3\u952e", cx47, 60, 1 | 0x20);

            Graphics gfx50 = this.graphics;
            int cx48 = this.centerX;
            Graphics gfx51 = this.graphics;

            Graphics gfx52 = this.graphics;

            gfx50.drawString("\u7ee7\u7eed\u53d1\u9001,\u5de6\u952e\u8fd4\u56de", cx48, 80, 1 | 0x20);
          } else {
            Graphics gfx49 = this.graphics;
            int cx49 = this.centerX;
            Graphics gfx50 = this.graphics;

            Graphics gfx51 = this.graphics;

            gfx49.drawString("\u53d1\u9001\u5931\u8d25\u53f3\u952e", cx49, 60, 1 | 0x20);

            Graphics gfx52 = this.graphics;
            int cx50 = this.centerX;
            Graphics gfx53 = this.graphics;

            Graphics gfx54 = this.graphics;

            gfx52.drawString("\u7ee7\u7eed\u53d1\u9001,\u5de6\u952e\u8fd4\u56de", cx50, 80, 1 | 0x20);
          }
        } else if (this.engine.smsState == 3) {
          if (this.engine.menuSelection == 0) {
            this.graphics.setColor(0);
            this.graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawDialogPanel(uiImages, 20, 3);

            this.graphics.setColor(16580352);

            Graphics gfx52 = this.graphics;
            int cx52 = this.centerX;
            Graphics gfx53 = this.graphics;

            Graphics gfx54 = this.graphics;

            gfx52.drawString("\u53d1\u9001\u6210\u529f", cx52, 60, 1 | 0x20);

            Graphics gfx55 = this.graphics;
            int cx53 = this.centerX;
            Graphics gfx56 = this.graphics;

            Graphics gfx57 = this.graphics;

            gfx55.drawString("\u5de6\u952e\u8fd4\u56de", cx53, 80, 1 | 0x20);
          } else {
            Graphics gfx54 = this.graphics;
            int cx54 = this.centerX;
            Graphics gfx55 = this.graphics;

            Graphics gfx56 = this.graphics;

            gfx54.drawString("\u53d1\u9001\u6210\u529f", cx54, 60, 1 | 0x20);

            Graphics gfx57 = this.graphics;
            int cx55 = this.centerX;
            Graphics gfx58 = this.graphics;

            Graphics gfx59 = this.graphics;

            gfx57.drawString("\u5de6\u952e\u8fd4\u56de", cx55, 80, 1 | 0x20);
          }
        }

        // Drawn after every smsState branch, so both navigation images appear on top of any dialog
        // drawn above.
        drawNavigation(uiImages, true, true);
        break;
      }

      default:
        break;
    }
  }

  /**
   * A two-row dialog at y 50 with three centered lines at baselines 70, 100 and 120. Only the
   * right navigation image is shown.
   */
  public void drawGameOver(Image[] images) {
    this.animationTicks++;

    if (this.animationTicks > 100000) {
      this.animationTicks = 100;
    }

    clearScreen();
    drawDialogPanel(images, 50, 2);
    this.graphics.setColor(16580352);

    Graphics gfx = this.graphics;
    int cx = this.centerX;

    gfx.drawString("游戏失败", cx, 70, 1 | 0x40);

    Graphics gfx3 = this.graphics;
    int cx2 = this.centerX;

    gfx3.drawString("您可以选择强化状态,", cx2, 100, 1 | 0x40);

    Graphics gfx6 = this.graphics;
    int cx3 = this.centerX;

    gfx6.drawString("或者继续挑战本关。", cx3, 120, 1 | 0x40);
    drawNavigation(images, true, false);
  }

  public void drawLoading(Image[] images) {
    clearScreen();
    drawProgressBar(images, 0);
  }

  public void drawBottomNav(Image[] images) {
    drawNavigation(images, true, false);
  }

  /**
   * Four rows 36 pixels apart from y 50. Each row has the background images[16] and the label
   * images[23 + row], with pulsing arrows on the selected row.
   */
  public void drawMenu(Image[] images, int selected) {
    clearScreen();

    for (int row = 0; row < this.menuLabels.length; ++row) {
      Graphics gfx = this.graphics;
      Image img = images[16];
      int cx = this.centerX;

      gfx.drawImage(img, cx, 50 + 36 * row, 1 | 2);

      Graphics gfx3 = this.graphics;
      Image img3 = images[23 + row];
      int cx3 = this.centerX;

      gfx3.drawImage(img3, cx3, 50 + 36 * row, 1 | 2);
    }

    // selected is offset by 7, so 7 marks the first row and 10 the last. For example, 9 puts the
    // arrows at y 50 + 72 = 122.
    selected -= 7;
    this.animationTicks++;

    if (this.animationTicks > 100000) {
      this.animationTicks = 100;
    }

    int phase = this.animationTicks / 2 % 4;

    Graphics gfx5 = this.graphics;
    Image img5 = images[12];
    int x5 = this.centerX - 50 - phase;

    gfx5.drawImage(img5, x5, 50 + 36 * selected, 8 | 2);

    Graphics gfx8 = this.graphics;
    Image img7 = images[13];
    int x7 = this.centerX + 50 + phase;

    gfx8.drawImage(img7, x7, 50 + 36 * selected, 4 | 2);
    drawNavigation(images, true, false);
  }

  public void drawPaused(Image[] images) {
    clearScreen();
    drawDialogPanel(images, 70, 1);
    this.graphics.setColor(16764006);

    Graphics gfx = this.graphics;
    int cx = this.centerX;

    gfx.drawString("暂停", cx, 100, 1 | 0x40);
    drawNavigation(images, false, true);
  }

  public void drawTextBox(Image[] images, Image[] hudImages, String[] lines, int top) {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
    drawDialogPanel(images, 30, 3);
    this.graphics.setClip(this.centerX - 83, 30, 166, 150);
    this.graphics.setColor(16764006);

    for (int index = 0; index < lines.length; ++index) {
      Graphics gfx = this.graphics;
      String text = lines[index];

      // x 18 is an absolute position, while the clip is placed relative to centerX.
      gfx.drawString(text, 18, top + index * 20, 4 | 0x10);
    }

    // The clip is restored before the bottom image, so that image is not cut off by the text area.
    this.graphics.setClip(0, 0, screenWidth, screenHeight);

    Graphics gfx = this.graphics;
    Image img = hudImages[20];
    int cx = this.centerX;
    int y = this.screenHeight - 4;

    gfx.drawImage(img, cx, y, 1 | 0x20);
  }

  /**
   * Keeps the caller's array itself, not a copy.
   */
  public void setPlayerStats(int[] stats) {
    this.playerStats = stats;
  }

  /**
   * Draws a card at x, y from a top cap (images[19]) over six body segments (images[20]). Types 0
   * and 1 get a flipped bottom cap, and type 1 also prints chapter title value. Type 2 draws level
   * segments shifted 12 pixels left, with the top cap and images[21] also shifted left.
   */
  private void drawCard(Image[] images, int x, int y, int type, int level, int value) {
    int pad = 6;
    int width = images[19].getWidth();
    int height = images[19].getHeight();
    int height1 = images[20].getHeight();
    int indent = 12;

    // level only matters for type 2, so it is forced to 0 for the other types.
    if (type != 2) {
      level = 0;
    }

    this.graphics.setColor(13745572);

    Graphics gfx = this.graphics;
    Image img = images[19];

    gfx.drawImage(img, x, y, 4 | 0x10);

    if (type != 2) {
      Image img1 = images[19];

      // Transform 1 is MIDP's TRANS_MIRROR_ROT180, a vertical flip. Anchored at its bottom at y +
      // 6*segment + 2*cap, the flipped cap sits directly under the six body segments.
      drawRegion(img1, x, y + height1 * pad + height * 2, 4 | 0x20, 1);
    }

    // For types 0 and 1, all six segments are stacked under the cap. For type 2, segments below
    // index 6 - level stay in place. Those from 6 - level up to 4 are moved 12 pixels left and
    // stacked upward from the split point, and segment 5 is not drawn when level is above 0.
    for (int i7 = 0; i7 < pad; ++i7) {
      if (type != 2) {
        Graphics gfx3 = this.graphics;
        Image img1 = images[20];

        gfx3.drawImage(img1, x, y + height + i7 * height1, 4 | 0x10);
      } else if (i7 < pad - level) {
        Graphics gfx3 = this.graphics;
        Image img1 = images[20];

        gfx3.drawImage(img1, x, y + height + i7 * height1, 4 | 0x10);
      } else if (i7 < pad - 1) {
        Graphics gfx3 = this.graphics;
        Image img1 = images[20];

        // Segment i lands at split - (i - (6 - level) + 1) segments. For example, with level 2 the
        // split is at segment 4, so segment 4 is drawn one segment above it, at y + cap +
        // 3*segment.
        gfx3.drawImage(img1, x - indent, y + height + (pad - level) * height1 - height1 * (i7 - pad + 1 + level),
            4 | 0x10);
      }
    }

    // The shifted top cap is bottom-anchored above the moved segments, and images[21] is drawn at
    // the split point. For level 2, the cap's bottom is at y + cap + 3*segment and images[21]'s
    // top is at y + cap + 4*segment.
    if (type == 2) {
      Graphics gfx3 = this.graphics;
      Image img1 = images[19];

      gfx3.drawImage(img1, x - indent, y + height + (pad - level) * height1 - height1 * (level - 1), 4 | 0x20);

      Graphics gfx6 = this.graphics;
      Image img3 = images[21];

      gfx6.drawImage(img3, x - indent, y + height + (pad - level) * height1, 4 | 0x10);
    } else if (type == 1) {
      // The two title lines are centered on the card, with their bottoms at y + 75 and y + 99.
      this.graphics.setColor(0);

      Graphics gfx7 = this.graphics;
      String text = this.chapterTitles[value][0];

      gfx7.drawString(text, x + (width >> 1), y + 11 + 64, 1 | 0x20);

      Graphics gfx10 = this.graphics;
      String text1 = this.chapterTitles[value][1];

      gfx10.drawString(text1, x + (width >> 1), y + 11 + 80 + 8, 1 | 0x20);
    }
  }

  /**
   * Draws the background tiles from six rows of [frame, x, y, visible] entries. Only entries whose
   * fourth value is 1 are drawn, at absolute positions without the battle offsets. The sprite set
   * is engine.imageBase + offsets[3], and spriteOffsets must have at least six rows.
   */
  private void drawSprites(Image[][] sprites, int[] offsets, int[][][] spriteOffsets) {
    for (int row = 0; row < 6; ++row) {
      for (int col = 0; col < spriteOffsets[row].length; ++col) {
        if (spriteOffsets[row][col][3] == 1) {
          Graphics gfx = this.graphics;
          Image img = sprites[engine.imageBase + offsets[3]][spriteOffsets[row][col][0]];
          int x = spriteOffsets[row][col][1];
          int y = spriteOffsets[row][col][2];

          gfx.drawImage(img, x, y, 4 | 0x10);
        }
      }
    }
  }

  private void drawFlashEffect() {
    // The screen goes black only when playerStats[2] is 10, playerStats[1] is at most 18, and
    // playerStats[3] is 1.
    if (this.playerStats[2] == 10 && this.playerStats[1] <= 18 && this.playerStats[3] == 1) {
      this.graphics.setColor(0);
      this.graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    // While playerStats[64] is above zero, this frame lasts 300 ms. The screen turns white when
    // playerStats[64] / 3 is even, so 1 and 2 flash, 3 to 5 do not, and 6 to 8 flash again.
    if (this.playerStats[64] > 0) {
      this.frameDelay = 60 * 5;

      if (this.playerStats[64] / 3 % 2 == 0) {
        this.graphics.setColor(16777215);
        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
      }
    }
  }

  /**
   * Draws five filled 10-by-6 ellipses: one at the point playerStats[59], playerStats[60] shifted
   * by the battle offsets, two 20 pixels left and right of it, and two 10 pixels above and below
   * it.
   */
  private void drawTargetCross(int[] offsets) {
    int x = this.playerStats[59] + offsets[4] + offsets[6];
    int y = this.playerStats[60] + offsets[5] + offsets[7];

    this.graphics.setColor(0);

    drawArc(x - 20, y, 5, 3, 0, 360);
    drawArc(x + 20, y, 5, 3, 0, 360);
    drawArc(x, y, 5, 3, 0, 360);
    drawArc(x, y - 10, 5, 3, 0, 360);
    drawArc(x, y + 10, 5, 3, 0, 360);
  }

  private void drawCurtain(Image[] images) {
    this.graphics.setColor(0);
    // The top bar is playerStats[10] * (textY / playerStats[12]) + 1 pixels tall, and the division
    // truncates first. For example, textY 160 and playerStats[12] = 8 give 20 per step, so
    // playerStats[10] = 3 gives 61. The bottom bar starts one step higher than that size would put
    // it and extends past the screen, where it is clipped. playerStats[12] must not be zero.
    this.graphics.fillRect(0, 0, this.screenWidth, this.playerStats[10] * (this.textY / this.playerStats[12]) + 1);
    this.graphics.fillRect(0, this.screenHeight - this.playerStats[10] *
        (this.textY / this.playerStats[12] + 1), this.screenWidth, this.screenHeight);

    // When playerStats[16] is above zero, the whole frame is replaced by the title card for
    // chapter playerStats[4].
    if (this.playerStats[16] > 0) {
      clearScreen();
      drawCard(images, this.centerX - 60, 20, 1, 0, this.playerStats[4]);
    }
  }

  private void drawDialogue(Image[] images) {
    this.graphics.setColor(0);

    // The top and bottom bars are each playerStats[13] * (30 / playerStats[15]) pixels tall. For
    // example, playerStats[15] = 6 gives 5 per step, so playerStats[13] = 4 gives 20 pixels.
    // playerStats[15] must not be zero.
    this.graphics.fillRect(0, 0, this.screenWidth, this.playerStats[13] * (30 / this.playerStats[15]));
    this.graphics.fillRect(0, this.screenHeight - this.playerStats[13] *
        (30 / this.playerStats[15]), this.screenWidth, this.playerStats[13] * (30 / this.playerStats[15]));

    this.graphics.setColor(0xFFFFFF);
    this.font = Font.getFont(0, 0, 8);

    this.graphics.setFont(this.font);

    // A line is shown only when playerStats[22] is 1. The line is ScriptData.dialogueLines indexed
    // by playerStats[18], [19] and [20].
    if (this.playerStats[22] == 1) {
      // When playerStats[21] is 0, the line is drawn at the top with a portrait at the top-left.
      // Otherwise it is drawn along the bottom, with images[14] mirrored into the bottom-right
      // corner.
      if (this.playerStats[21] == 0) {
        int index = 0;

        // The portrait depends on playerStats[18]: 0 gives image 23; 1, 2, 7 and 15 give 22; 4, 5,
        // 6 and 16 give 24; 11 to 14 give 25; 8 and 9 give 26. Any other value keeps image 0.
        if (this.playerStats[18] == 0) {
          index = 23;
        } else if ((this.playerStats[18] == 1) || (this.playerStats[18] == 2) || (this.playerStats[18] == 7)) {
          index = 22;
        } else if ((this.playerStats[18] == 15)) {
          index = 22;
        } else if ((this.playerStats[18] == 4) || (this.playerStats[18] == 5) || (this.playerStats[18] == 6)) {
          index = 24;
        } else if (this.playerStats[18] == 16) {
          index = 24;
        } else if ((this.playerStats[18] == 11) || (this.playerStats[18] == 12) || (this.playerStats[18] == 13)) {
          index = 25;
        } else if (this.playerStats[18] == 14) {
          index = 25;
        } else if ((this.playerStats[18] == 8) || (this.playerStats[18] == 9)) {
          index = 26;
        }

        Graphics gfx = this.graphics;
        String text = ScriptData.dialogueLines[this.playerStats[18]][this.playerStats[19]][this.playerStats[20]];

        gfx.drawString(text, 36, 6, 4 | 0x10);

        Graphics gfx3 = this.graphics;
        Image img = images[index];

        // The portrait is drawn after the text, so it covers any text that reaches under it.
        gfx3.drawImage(img, 0, 0, 4 | 0x10);
      } else {
        Graphics gfx = this.graphics;
        String text = ScriptData.dialogueLines[this.playerStats[18]][this.playerStats[19]][this.playerStats[20]];
        int y = this.screenHeight - 6;

        gfx.drawString(text, 6, y, 4 | 0x40);

        Image img = images[14];
        int width = this.screenWidth;
        int height = this.screenHeight;

        drawRegionTo(img, width, height, 8 | 0x20, this.graphics);
      }

      // A blinking marker that is visible while playerStats[0] / 4 is even, so it shows for four
      // counts and hides for the next four. It sits playerStats[15] * 2 pixels above the bottom
      // edge.
      if (this.playerStats[0] / 4 % 2 == 0) {
        Graphics gfx2 = this.graphics;
        Image img = images[20];
        int cx = this.centerX;
        int y = this.screenHeight - this.playerStats[15] * 2;

        gfx2.drawImage(img, cx, y, 1 | 0x20);
      }
    }
  }

  private void drawHud(Image[] images) {
    // playerStats[25] = 10 blinks images[21] mirrored at the left edge, and 20 blinks it
    // unmirrored at the right edge. It uses the same blink rhythm as the dialogue marker.
    if (this.playerStats[25] == 10) {
      int x1 = 10;

      if (this.playerStats[0] / 4 % 2 == 0) {
        Image img = images[21];

        drawRegionTo(img, x1, 30, 4 | 0x10, this.graphics);
      }
    } else if (this.playerStats[25] == 20) {
      int x1 = this.screenWidth - 10;

      if (this.playerStats[0] / 4 % 2 == 0) {
        Graphics gfx = this.graphics;
        Image img = images[21];

        gfx.drawImage(img, x1, 30, 8 | 0x10);
      }
    }

    this.graphics.setColor(16776960);

    // Bars 100 pixels wide. The first is filled to playerStats[31] * 100 / playerStats[33] at y 9.
    // For example, 30 out of 120 fills 25 pixels. A second bar at y 24 uses playerStats[32] and
    // [34], and is drawn only when playerStats[34] is also above zero.
    if (this.playerStats[33] > 0) {
      int width1 = 100;
      this.graphics.setColor(16776960);

      if (this.playerStats[33] > 0) {
        Graphics gfx = this.graphics;
        Image img = images[49];

        gfx.drawImage(img, 24, 8, 4 | 0x10);

        int fill = this.playerStats[31] * width1 / this.playerStats[33];

        this.graphics.fillRect(30, 9, fill, 3);

        Graphics gfx3 = this.graphics;
        Image img3 = images[60];

        gfx3.drawImage(img3, 9, 0, 4 | 0x10);

        Graphics gfx6 = this.graphics;
        Image img5 = images[this.playerStats[61]];

        gfx6.drawImage(img5, 9, 0, 4 | 0x10);
      }

      if (this.playerStats[34] > 0) {
        Graphics gfx3 = this.graphics;
        Image img3 = images[49];

        gfx3.drawImage(img3, 24, 8 + 15, 4 | 0x10);

        int fill = this.playerStats[32] * width1 / this.playerStats[34];

        this.graphics.fillRect(30, 9 + 15, fill, 3);

        Graphics gfx7 = this.graphics;
        Image img5 = images[60];

        gfx7.drawImage(img5, 9, 15, 4 | 0x10);

        Graphics gfx10 = this.graphics;
        Image img7 = images[this.playerStats[62]];

        gfx10.drawImage(img7, 9, 15, 4 | 0x10);
      }
    }

    // A 64-pixel bar drawn on the same row as the second bar above, filled to playerStats[35] * 64
    // / playerStats[36].
    if (this.playerStats[36] > 0) {
      int width1 = 64;

      Graphics gfx3 = this.graphics;
      Image img3 = images[50];

      gfx3.drawImage(img3, 24, 8 + 15, 4 | 0x10);

      int fill = this.playerStats[35] * width1 / this.playerStats[36];

      this.graphics.fillRect(30, 9 + 15, fill, 3);

      Graphics gfx6 = this.graphics;
      Image img5 = images[60];

      gfx6.drawImage(img5, 9, 15, 4 | 0x10);

      Graphics gfx9 = this.graphics;
      Image img7 = images[this.playerStats[63]];

      gfx9.drawImage(img7, 9, 0 + 15, 4 | 0x10);
    }

    // All the banners in this method are drawn at y 30, so a banner drawn later covers the ones
    // before it.
    if (this.playerStats[38] > 0) {
      this.graphics.setColor(5505202);
      drawBanner(images, 30, this.helpTexts[this.playerStats[38]]);
    }

    // playerStats[41] is shown as a decimal with one digit after the point. For example, 57 is
    // shown as 5.7. While playerStats[0] is below 100, playerStats[40] = 1 or 2 draws a different
    // banner over it.
    if (this.playerStats[41] > 0) {
      int tens = this.playerStats[41] / 10;
      int ones = this.playerStats[41] % 10;

      drawBanner(images, 30, "剩余时间：" + tens + "." + ones + "秒");

      if (this.playerStats[0] < 100) {
        if (this.playerStats[40] == 1) {
          drawBanner(images, 30, "小心空中的闪电！");
        }

        if (this.playerStats[40] == 2) {
          drawBanner(images, 30, "方向键控制闪电！");
        }
      }
    }

    this.graphics.setColor(16580352);

    // Shown only when no help banner is active. playerStats[50] from 26 to 40 shows one message
    // and 6 to 20 shows the other. Other values show nothing.
    if (this.playerStats[50] > 0) {
      if (this.playerStats[38] <= 0) {
        if ((this.playerStats[50] <= 40) && (this.playerStats[50] > 25)) {
          drawBanner(images, 30, "该魔法尚未学会");
        } else if ((this.playerStats[50] <= 20) && (this.playerStats[50] > 5)) {
          drawBanner(images, 30, "法力值不足");
        }
      }
    }

    int left = 0;
    int top = 175;
    int panelHeight = 29;

    // The bottom panel is blacked out from y 188 (175 + 13) for 30 pixels before the bars and
    // frames are drawn on it.
    this.graphics.setColor(0);
    this.graphics.fillRect(left, top + (panelHeight - 16), this.screenWidth,
        30);

    if (this.playerStats[48] > 0) {
      this.graphics.setColor(10027161);
    } else {
      this.graphics.setColor(16711680);
    }

    // Two 66-pixel bars filled to playerStats[26] / [28] and playerStats[27] / [29]. The first
    // bar's colour depends on whether playerStats[48] is above zero. Both divisors must not be
    // zero.
    this.graphics.fillRect(left + 36, top + 18, 66 * this.playerStats[26] / this.playerStats[28], 3);

    this.graphics.setColor(255);

    this.graphics.fillRect(left + 36, top + 22, 66 * this.playerStats[27] / this.playerStats[29], 3);

    Graphics gfx = this.graphics;
    Image img = images[0];

    gfx.drawImage(img, left, top, 4 | 0x10);

    Graphics gfx3 = this.graphics;
    Image img2 = images[14];

    gfx3.drawImage(img2, left, top, 4 | 0x10);

    this.graphics.setColor(16776960);

    // Four slots 18 pixels apart from x 104, with states in playerStats[43] to [46]. 0 draws
    // images[16 + slot], -1 draws images[15], and 1 draws images[2 + slot]. Any other value leaves
    // the slot empty.
    for (int slot = 0; slot < 4; ++slot) {
      if (this.playerStats[slot + 43] == 0) {
        Graphics slotGfx = this.graphics;
        Image slotImg = images[16 + slot];

        slotGfx.drawImage(slotImg, left + 104 + slot * 18, top + 11, 4 | 0x10);
      } else if (this.playerStats[slot + 43] == -1) {
        Graphics slotGfx = this.graphics;
        Image slotImg = images[15];

        slotGfx.drawImage(slotImg, left + 104 + slot * 18, top + 11, 4 | 0x10);
      } else if (this.playerStats[slot + 43] == 1) {
        Graphics slotGfx = this.graphics;
        Image slotImg = images[2 + slot];

        slotGfx.drawImage(slotImg, left + 104 + slot * 18, top + 11, 4 | 0x10);
      }

    }

    Graphics gfx6 = this.graphics;
    Image img3 = images[13];
    // The cursor is placed 2 pixels left of slot playerStats[47].
    int cursorX = left + 102 + this.playerStats[47] * 18;

    gfx6.drawImage(img3, cursorX, top + 4, 4 | 0x10);

    if (this.playerStats[57] > 0) {
      Graphics gfx9 = this.graphics;
      Image img5 = images[7];
      int x3 = this.screenWidth - 22;

      gfx9.drawImage(img5, x3, 4, 4 | 0x10);
    }
  }

  /**
   * Kinds 0 and 1 build a flat ellipse from five stacked black rectangles from y - 3 to y + 2, 42
   * and 36 pixels wide at the center. Kind 2 draws images[8] centered on the point. Any other kind
   * draws nothing.
   */
  private void drawShadow(int kind, int x, int y, Image[] images) {
    switch (kind) {
      case 0:
        this.graphics.setColor(0);

        this.graphics.fillRect(x - 21, y - 1, 42, 2);
        this.graphics.fillRect(x - 19, y - 2, 38, 1);
        this.graphics.fillRect(x - 14, y - 3, 28, 1);
        this.graphics.fillRect(x - 19, y + 1, 38, 1);
        this.graphics.fillRect(x - 14, y + 2, 28, 1);
        break;

      case 1:
        this.graphics.setColor(0);

        this.graphics.fillRect(x - 18, y - 1, 36, 2);
        this.graphics.fillRect(x - 12, y - 2, 24, 1);
        this.graphics.fillRect(x - 6, y - 3, 12, 1);
        this.graphics.fillRect(x - 12, y + 1, 24, 1);
        this.graphics.fillRect(x - 6, y + 2, 12, 1);
        break;

      case 2:
        Graphics gfx = this.graphics;
        Image img = images[8];

        gfx.drawImage(img, x, y, 1 | 2);
    }

  }

  /**
   * Draws up to six decimal digits with images 39 to 48 (digit + 39), most significant first at x,
   * 6 pixels apart. Returns the index of the highest non-zero digit. For example, 205 becomes
   * [5,0,2,0,0,0], draws 2, 0 and 5 at x, x + 6 and x + 12, and returns 2. Zero draws a single 0,
   * and digits above the sixth are dropped.
   */
  private int drawNumber(Image[] images, int x, int y, int value) {
    int remaining = value;
    int[] digits = new int[6];
    int highest = 0;

    for (int pos = 0; pos < 6; ++pos) {
      digits[pos] = remaining % 10;

      remaining /= 10;

      if (digits[pos] != 0) {
        highest = pos;
      }
    }

    for (int pos = 0; pos <= highest; ++pos) {
      // With a negative value the remainders are negative, so this test fails and those digits are
      // skipped.
      if (digits[pos] + 39 >= 39) {
        Graphics gfx = this.graphics;
        Image img = images[digits[pos] + 39];

        gfx.drawImage(img, x + (highest - pos) * 6, y, 4 | 0x10);
      }
    }

    return highest;
  }

  /**
   * Turns a center and radii into the bounding box fillArc needs. For example, (x, y, 5, 3) fills
   * the box from x - 5, y - 3, 10 wide and 6 high. An angle above 360 is reduced only once.
   */
  private void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
    if (startAngle > 360) {
      startAngle -= 360;
    }

    this.graphics.fillArc(x - width, y - height, width * 2, height * 2, startAngle, arcAngle);
  }

  /**
   * Draws the whole image with transform 2, which is MIDP's TRANS_MIRROR, onto the given Graphics.
   * Callers pair it with a normal draw on the other side of a line to build a symmetric picture
   * from one half-image.
   */
  protected void drawRegionTo(Image image, int x, int y, int anchor, Graphics target) {
    target.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, anchor);
  }

  /**
   * Like drawRegionTo, but takes any transform and draws onto the saved Graphics. The callers here
   * pass 1 (TRANS_MIRROR_ROT180) and 3 (TRANS_ROT180).
   */
  protected void drawRegion(Image image, int x, int y, int anchor, int transform) {
    this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
  }

  /**
   * The first flag draws images[17] in the bottom-right corner, and the second draws images[18] in
   * the bottom-left corner.
   */
  private void drawNavigation(Image[] images, boolean showRight, boolean showLeft) {
    if (showRight) {
      Graphics gfx = this.graphics;
      Image img = images[17];
      int x = this.screenWidth;
      int y = this.screenHeight;

      gfx.drawImage(img, x, y, 8 | 0x20);
    }

    if (showLeft) {
      Graphics gfx = this.graphics;
      Image img = images[18];
      int y = this.screenHeight;

      gfx.drawImage(img, 0, y, 4 | 0x20);
    }
  }

  /**
   * images[27] is drawn to the left of centerX and mirrored to its right, centered vertically on
   * y. Text colour is always set here, so a colour set by the caller does not reach the text.
   */
  private void drawBanner(Image[] images, int y, String text) {
    // The text baseline is y + font height + 2 - 12. For example, a 12-pixel font puts the
    // baseline at y + 2. This reads this.font, so it needs an earlier paint.
    int lineHeight = this.font.getHeight() + 2;

    Graphics gfx = this.graphics;
    Image img = images[27];
    int cx = this.centerX;

    gfx.drawImage(img, cx, y, 8 | 2);

    Image img1 = images[27];
    int cx2 = this.centerX;

    drawRegionTo(img1, cx2, y, 4 | 2, this.graphics);
    this.graphics.setColor(16580352);

    Graphics gfx5 = this.graphics;
    int cx3 = this.centerX;

    gfx5.drawString(text, cx3, y + lineHeight - 12, 1 | 0x40);
  }

  /**
   * Same layout as drawDialogPanel but 40 pixels per row of height. The side images still step 30
   * pixels per row.
   */
  private void drawMenuPanel(Image[] images, int y, int rows) {
    this.graphics.setColor(0);

    this.graphics.fillRect(this.centerX - 83, y - 5, 166, rows * 40 + 10);

    Graphics gfx = this.graphics;
    Image img = images[27];
    int cx = this.centerX;

    gfx.drawImage(img, cx, y, 8 | 0x20);

    Image img1 = images[27];
    int cx1 = this.centerX;

    drawRegionTo(img1, cx1, y, 4 | 0x20, this.graphics);

    Image img2 = images[27];
    int cx2 = this.centerX;

    drawRegion(img2, cx2, y + 40 * rows, 4 | 0x10, 3);

    Image img3 = images[27];
    int cx3 = this.centerX;

    drawRegion(img3, cx3, y + 40 * rows, 8 | 0x10, 1);

    for (int row = 0; row < rows; ++row) {
      Graphics rowGfx = this.graphics;
      Image img4 = images[28];
      int x1 = this.centerX - 83;

      rowGfx.drawImage(img4, x1, y + row * 30, 4 | 0x10);

      Image img4a = images[28];
      int x2 = this.centerX + 83;

      drawRegionTo(img4a, x2, y + row * 30, 8 | 0x10, this.graphics);
    }

  }

  /**
   * Fills a black box 166 pixels wide centered on the screen, from y - 5, rows * 50 + 10 pixels
   * tall. The top cap is images[27] drawn and mirrored so its bottom sits at y. The bottom cap is
   * the same image rotated 180 degrees and mirror-flipped at y + 50 * rows. The side images[28]
   * run down both edges. For example, 3 rows at y 30 fill from y 25, 160 pixels tall, with the
   * bottom cap at 180.
   */
  private void drawDialogPanel(Image[] images, int y, int rows) {
    this.graphics.setColor(0);

    this.graphics.fillRect(this.centerX - 83, y - 5, 166, rows * 50 + 10);

    Graphics gfx = this.graphics;
    Image img = images[27];
    int cx = this.centerX;

    gfx.drawImage(img, cx, y, 8 | 0x20);

    Image img1 = images[27];
    int cx1 = this.centerX;

    drawRegionTo(img1, cx1, y, 4 | 0x20, this.graphics);

    Image img2 = images[27];
    int cx2 = this.centerX;

    drawRegion(img2, cx2, y + 50 * rows, 4 | 0x10, 3);

    Image img3 = images[27];
    int cx3 = this.centerX;

    drawRegion(img3, cx3, y + 50 * rows, 8 | 0x10, 1);

    for (int row = 0; row < rows; ++row) {
      Graphics rowGfx = this.graphics;
      Image img4 = images[28];
      int x1 = this.centerX - 83;

      rowGfx.drawImage(img4, x1, y + row * 50, 4 | 0x10);

      Image img4a = images[28];
      int x2 = this.centerX + 83;

      drawRegionTo(img4a, x2, y + row * 50, 8 | 0x10, this.graphics);
    }

  }

  /**
   * Shows page number page of items, pageSize rows at a time, 18 pixels apart from y 30. For
   * example, 12 items, a pageSize of 5 and page 1 show items 5 to 9 with both arrows, while page 2
   * shows items 10 and 11 with only the up arrow.
   */
  private void drawPagedList(Image[] images, String[] items, int page) {
    int length = items.length;

    for (int row = 0; row < this.engine.pageSize; ++row) {
      if (row + page * this.engine.pageSize < length) {
        Graphics gfx = this.graphics;
        String text = items[row + page * this.engine.pageSize];

        gfx.drawString(text, 20, 30 + 18 * row, 4 | 0x10);
      }
    }

    // The down arrow appears only when items remain after this page.
    if (length > (page + 1) * this.engine.pageSize) {
      Graphics gfx = this.graphics;
      Image img = images[15];
      int cx = this.centerX;
      int y = this.screenHeight;

      gfx.drawImage(img, cx, y, 1 | 0x20);
    }

    // The up arrow appears only when earlier items exist, that is, when page is above 0 and
    // pageSize is above 0.
    if (0 < page * this.engine.pageSize) {
      Graphics gfx = this.graphics;
      Image img = images[14];
      int cx = this.centerX;

      gfx.drawImage(img, cx, 0, 1 | 0x10);
    }

  }

  /**
   * Same as drawPagedList except that the text starts at x 10.
   */
  private void drawPagedListIndented(Image[] images, String[] items, int page) {
    int length = items.length;

    for (int row = 0; row < this.engine.pageSize; ++row) {
      if (row + page * this.engine.pageSize < length) {
        Graphics gfx = this.graphics;
        String text = items[row + page * this.engine.pageSize];

        gfx.drawString(text, 10, 30 + 18 * row, 4 | 0x10);
      }
    }

    if (length > (page + 1) * this.engine.pageSize) {
      Graphics gfx = this.graphics;
      Image img = images[15];
      int cx = this.centerX;
      int y = this.screenHeight;

      gfx.drawImage(img, cx, y, 1 | 0x20);
    }

    if (0 < page * this.engine.pageSize) {
      Graphics gfx = this.graphics;
      Image img = images[14];
      int cx = this.centerX;

      gfx.drawImage(img, cx, 0, 1 | 0x10);
    }

  }

  /**
   * Fills black only inside the current clip, so after drawProgressBar narrows the clip, only the
   * frame's rectangle is cleared.
   */
  public void clearScreen() {
    this.graphics.setColor(0);
    this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Each call starts another thread running run(). The constructor calls this once.
   */
  public void startThread() {
    new Thread(this).start();
  }

  /**
   * The loop notices this after finishing its current frame, then disposes the engine and quits.
   */
  public void requestExit() {
    this.engine.exitRequested = true;
  }

  protected long currentTimeMillis() {
    return System.currentTimeMillis();
  }

  /**
   * MIDP calls this when the canvas is hidden. Screen state 7 is changed to 9 before the engine is
   * paused.
   */
  protected void hideNotify() {
    if (this.engine.screenState == 7) {
      this.engine.screenState = 9;
    }

    this.engine.pauseGame();
  }

  /**
   * The engine is resumed only when its dialogStep is above 0.
   */
  protected void showNotify() {
    if (this.engine.dialogStep > 0) {
      this.engine.resumeGame();
    }
  }

  /**
   * Asks the platform to open a fixed address through the MIDlet's platformRequest, ignoring
   * ConnectionNotFoundException. exitRequested is set whether or not the request succeeds, so the
   * game loop ends after its current frame.
   */
  public void openWebsite() {
    try {
      GameMIDlet.instance.platformRequest("http://wap.games.example/moreGame/index.asp?app=YOUR_APP_ID&sel=30&pla=16");
    } catch (ConnectionNotFoundException e) {
    }

    this.engine.exitRequested = true;
  }
}
