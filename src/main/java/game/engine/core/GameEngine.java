/*
 * Runs the game as a state machine on screenState. GameScreen calls update and render once a frame
 * and passes key actions to pressKey and releaseKey; those methods and reward are synchronized on
 * the engine, so the text-message thread that buy starts cannot change state in the middle of a
 * frame. update advances counters and loads images a batch per frame, render only passes images
 * and the stats slots to the GameEventListener, and pressKey routes each action by state. The
 * stats array is one pool of numbered slots whose meaning changes with the state: slot 0 is the
 * loading counter, then the shown chapter card, then the battle frame count. A battle runs in
 * waves over 176-pixel stretches of ground, and each battle tick ends in fillInfo, which rebuilds
 * the depth-sorted rows that render draws, while slots 52 to 57, the hero's level, experience,
 * highest chapter and volume are kept in one saved record.
 */
package game.engine.core;

import app.script.ScriptData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game's state and rules. GameScreen runs update() and render() once a frame and hands key
 * actions to pressKey/releaseKey; everything drawn goes through the GameEventListener, most of it
 * read from the shared playerStats array (stats here).
 */
public class GameEngine implements Runnable {
  /**
   * Values of screenState, switched on by update, render and pressKey; the title's sub-pages are
   * titleState values, not separate states.
   */
  public static final int START = 0;
  public static final int TITLE = 1;
  public static final int CHAPTER_SELECT = 2;
  public static final int CHAPTER_LOADING = 3;
  public static final int STORY = 4;
  public static final int STATUS = 5;
  public static final int GAME_OVER = 6;
  public static final int BATTLE = 7;
  public static final int MENU = 8;
  public static final int PAUSED = 9;

  /** Story scenes of ScriptData.dialogueLines told in each chapter, one at the start of a wave. */
  static final int[][] CHAPTER_SCENES = {
      { 0 }, { 1, 2, 3 }, { 4, 5, 6 }, { 7, 8, 9 }, { 10, 11 }, { 12 }, { 13, 14 }, { 15, 16 }
  };
  /** HUD portraits of each chapter's bosses, the same ones drawDialogue gives their scenes. */
  static final int[] BOSS_PORTRAITS = { 23, 22, 24, 26, 25, 25, 25, 22 };
  /** MP that skills 1 to 4 cost. */
  public static final int[] MAGIC_COSTS = { 0, 30, 20, 40, 50 };
  /** The key action that ends each chapter 1 lesson, helpTexts[1..8]. */
  static final int[] LESSON_KEYS = { -1, 3, 2, 0, 1, 4, 11, 13, 6 };
  /**
   * Where run sends each purchase's text message, opened through Connector.open.
   */
  static final String SMS_URL = "sms://10660000";
  /**
   * Record store that loadProgress reads and saveProgress writes, always through record 1.
   */
  static final String STORE_NAME = "progress";
  /**
   * Width of one wave's stretch of ground and of one background tile: wave w spans x from w * 176
   * to (w + 1) * 176, so a four-wave chapter is 704 pixels wide.
   */
  static final int SEGMENT = 176;

  public int screenWidth;
  public int screenHeight;
  public int centerX;
  public int textY;
  public boolean exitRequested;
  /**
   * Key action held down, or -1; moveHero reads it every battle frame, so holding a direction
   * keeps walking.
   */
  public int heldKey = -1;
  public int screenState = START;
  /** Music volume, 0 (off) to 5. */
  public int dialogStep = 3;
  /**
   * Help page shown on title page 2, and reset to 0 whenever a title page opens.
   */
  public int listOffset;
  /**
   * Help lines per page: with 20 lines there would be (20 + 7) / 8 = 3 pages.
   */
  public int pageSize = 8;
  public long levelStartTime;
  /**
   * Shop offer and the text message's payload: 0 revive, 1 two skill points, 2 two levels, 3 skill
   * reset.
   */
  public int menuSelection;
  /**
   * 0 idle, 1 sending, 2 send failed, 3 sent and rewarded; run and reward set 2 and 3 from the
   * message thread.
   */
  public int smsState;
  /**
   * First sprite set of the per-chapter images loaded during chapter loading, set 12 + chapter.
   */
  public int imageBase = 12;
  /**
   * Live actors in slots 0 to actorCount - 1, the hero always in slot 0; remove fills a gap with
   * the last actor, so order is not kept.
   */
  public Actor[] skills = new Actor[16];
  public int actorCount;

  /**
   * Shared slots read by the listener's drawing; startBattle zeroes every slot but 52 to 57
   * (attack level, four magic levels, unspent points), which are the ones saved.
   */
  public int[] stats = new int[70];
  /**
   * 0 main list, 1 volume, 2 help, 3 about, 4 confirm a new game over saved progress.
   */
  public int titleState;
  public int titleSelection;
  /**
   * 5 is the choice between skill points and the shop, 6 the skill points, 7 the shop;
   * statusSelection is 11 or 12 on page 5.
   */
  public int statusPage;
  public int statusSelection;
  /**
   * Battle menu row, 7 to 10: resume, volume page, help page, quit to title.
   */
  public int menuRow = 7;
  /**
   * Highest unlocked chapter, raised by chapterCleared and bounding the chapter select.
   */
  public int highestChapter;
  /**
   * Experience toward the next level; gainExperience subtracts each level's need as it levels.
   */
  public int experience;
  public int chapter;
  public int wave;
  public int waves;
  /**
   * False until beginWave spawns the current wave, which battleTick holds back while a lesson
   * runs.
   */
  public boolean waveStarted;
  /**
   * Index into ScriptData.dialogueLines of the scene playing, or -1; while one plays the battle
   * stands still.
   */
  public int scene = -1;
  /**
   * Step of the current attack chain, starting at 0; moveHero chains while it stays below
   * stats[52].
   */
  public int comboCount;
  /** Milliseconds left in a timed wave, counted down by battle frames. */
  public int timeLeft;
  /**
   * Screen y of the first story line; update moves it up one pixel a frame.
   */
  public int storyTop;
  public String[] storyLines;

  GameEventListener listener;
  /**
   * Images 1.png and 2.png, the loading screen's bar.
   */
  Image[] barImages;
  /**
   * Images 100.png to 134.png, loaded on start frame 31 and used by every screen.
   */
  Image[] ui;
  /**
   * Sprite sets by number, null until loadSet loads them; place reads a set's frame widths, so a
   * drawn actor's set must be loaded.
   */
  Image[][] sprites = new Image[20][];
  /**
   * State a title page goes back to: MENU when opened from the battle menu, so leaving returns
   * there.
   */
  int returnState = TITLE;
  /**
   * State the status screen's back key returns to: BATTLE or GAME_OVER.
   */
  int statusReturn = BATTLE;
  /**
   * Chapter to load when the story ends, or -1 for the title.
   */
  int storyNext;
  /**
   * Set by an attack pressed during a strike; moveHero starts the next step when the strike's
   * animation ends.
   */
  boolean comboQueued;
  /**
   * One row an actor: foot y at 0, a kind code at 1, x at 3 and up to three layers of five ints at
   * 6, 11 and 16; 11 and 16 hold -99 when no layer is placed there.
   */
  int[][] info = new int[16][21];
  int infoCount;
  /**
   * Slot 3 holds the chapter, slot 4 minus the camera's x.
   */
  int[] offsets = new int[8];
  /** The background: the sky, then two ground pieces side by side that scroll with the camera. */
  int[][][] spriteOffsets = {
      { { 0, 0, 0, 1 } }, { { 1, 0, 100, 1 }, { 1, SEGMENT, 100, 1 } }, {}, {}, {}, {}
  };
  /**
   * Made once and kept; startMusic and stopMusic only start and stop it.
   */
  Player music;
  Random random = new Random();

  /**
   * Sizes the screen, puts the hero at 30,140 with sprite set 1 and loads the loading bar before
   * the first frame draws.
   */
  public GameEngine(GameEventListener listener) {
    this.listener = listener;
    this.screenWidth = listener.getWidth();
    this.screenHeight = listener.getHeight();
    this.centerX = this.screenWidth >> 1;
    this.textY = this.screenHeight >> 1;
    this.skills[0] = new Actor(0, 30, 140);
    this.skills[0].set = 1;
    this.actorCount = 1;
    this.barImages = loadImages(1, 2);
    // The loading bar is full when stats[0] - 30 reaches half of stats[10]: one step a set.
    this.stats[10] = 2 * 5;
    // Gives the listener the stats array that render's draw calls read from.
    listener.setPlayerStats(this.stats);
  }

  /**
   * Loads count images named /first.png upward, e.g. loadImages(100, 35) reads /100.png to
   * /134.png; an image that fails to load stays null and the rest still load.
   */
  static Image[] loadImages(int first, int count) {
    Image[] images = new Image[count];

    for (int i = 0; i < count; ++i) {
      try {
        images[i] = Image.createImage("/" + (first + i) + ".png");
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return images;
  }

  /** Sprite set s is numbered from 200 + 100 * s: the HUD set 0 from 200, the hero from 300. */
  void loadSet(int set, int count) {
    // Only the first request for a set loads; a later call with another count changes nothing.
    if (this.sprites[set] == null) {
      this.sprites[set] = loadImages(200 + 100 * set, count);
    }
  }

  /**
   * Advances one frame; TITLE, STATUS, GAME_OVER, MENU and PAUSED change only on keys.
   */
  public synchronized void update() {
    switch (this.screenState) {
      case START:
        // Frames 31 to 35 each load one batch, so no single frame loads everything; after frame 41
        // the title shows.
        this.stats[0]++;

        if (this.stats[0] == 31) {
          this.ui = loadImages(100, 35);
        } else if (this.stats[0] == 32) {
          loadSet(0, 70);
        } else if (this.stats[0] == 33) {
          loadSet(1, 37);
        } else if (this.stats[0] == 34) {
          loadSet(10, 4);
        } else if (this.stats[0] == 35) {
          loadSet(11, 3);
        } else if (this.stats[0] > 41) {
          // Progress is read before startMusic because the saved volume decides whether music
          // plays.
          loadProgress();
          this.screenState = TITLE;
          this.titleState = 0;
          startMusic();
        }
        break;

      case CHAPTER_SELECT:
        // A fold runs six steps, then the turned card becomes the chosen one.
        if (this.stats[1] > 0 && ++this.stats[1] > 5) {
          // stats[12] is 1 for a fold toward the lower chapter and 2 toward the higher one, e.g.
          // card 3 folding with 2 becomes card 4.
          this.stats[0] += this.stats[12] == 1 ? -1 : 1;
          this.stats[1] = 0;
        }
        break;

      case CHAPTER_LOADING:
        // Sets 2 + chapter (enemies and bosses) load on frame 3, set 12 + chapter on frame 6, and
        // the battle starts once the count reaches stats[10], which loadChapter sets to 10.
        this.stats[0]++;

        if (this.stats[0] == 3) {
          loadSet(2 + this.chapter, 4);
        } else if (this.stats[0] == 6) {
          loadSet(this.imageBase + this.chapter, 2);
        } else if (this.stats[0] >= this.stats[10]) {
          startBattle();
        }
        break;

      case STORY:
        // Scrolls until the last line's bottom reaches y 180: twelve lines start at 180 + 240 =
        // 420 and stop with storyTop at -60.
        if (this.storyTop + this.storyLines.length * 20 > 180) {
          this.storyTop--;
        }
        break;

      case BATTLE:
        battleTick();
        break;
    }
  }

  /**
   * Draws only; every value shown comes from engine fields or stats slots already set by update or
   * pressKey.
   */
  public synchronized void render() {
    switch (this.screenState) {
      case START:
        this.listener.drawFrame(this.barImages, this.stats[0]);
        break;

      case TITLE:
        this.listener.drawTitleMenu(this.ui, this.titleState, this.titleSelection);
        break;

      case CHAPTER_SELECT:
        this.listener.drawChapterSelect(this.ui);
        break;

      case CHAPTER_LOADING:
        this.listener.drawChapterLoading(this.ui);
        break;

      case STORY:
        this.listener.drawTextBox(this.ui, this.sprites[0], this.storyLines, this.storyTop);
        break;

      case BATTLE:
        this.listener.drawBattleField(this.sprites, this.ui, this.info, this.infoCount, this.offsets,
            this.spriteOffsets);
        break;

      case STATUS:
        // The status screen reads the hero from stats slots, so they are refreshed before drawing.
        showHero();
        this.listener.drawStatusScreen(this.sprites[0], this.ui, this.statusPage, this.statusSelection);
        break;

      case GAME_OVER:
        this.listener.drawGameOver(this.ui);
        break;

      case MENU:
        this.listener.drawMenu(this.ui, this.menuRow);
        break;

      case PAUSED:
        this.listener.drawPaused(this.ui);
        break;
    }
  }

  /**
   * Actions, as moveHero reads them: 0 up, 1 down, 2 left, 3 right; 4 and 5 both confirm, 6 is
   * back, 11 casts and 13 picks the magic.
   */
  public synchronized void pressKey(int action) {
    this.heldKey = action;
    boolean confirm = action == 4 || action == 5;

    switch (this.screenState) {
      case TITLE:
        titleKey(action, confirm);
        break;

      case CHAPTER_SELECT:
        // A fold starts only when none is running and stays within cards 0 to stats[10], the
        // highest unlocked chapter.
        if (action == 0 && this.stats[1] == 0 && this.stats[0] > 0) {
          this.stats[12] = 1;
          this.stats[1] = 1;
        } else if (action == 1 && this.stats[1] == 0 && this.stats[0] < this.stats[10]) {
          this.stats[12] = 2;
          this.stats[1] = 1;
        } else if (confirm && this.stats[1] == 0) {
          loadChapter(this.stats[0]);
        } else if (action == 6) {
          this.screenState = TITLE;
        }
        break;

      case STORY:
        if (confirm) {
          if (this.storyNext >= 0) {
            loadChapter(this.storyNext);
          } else {
            this.screenState = TITLE;
            this.titleState = 0;
          }
        }
        break;

      case BATTLE:
        battleKey(action);
        break;

      case STATUS:
        statusKey(action, confirm);
        break;

      // Confirm replays the same chapter from its first wave; back opens the shop to revive.
      case GAME_OVER:
        if (confirm) {
          startBattle();
        } else if (action == 6) {
          openStatus(GAME_OVER);
        }
        break;

      case MENU:
        // Up and down move between rows 7 and 10 without wrapping.
        if (action == 0 && this.menuRow > 7) {
          this.menuRow--;
        } else if (action == 1 && this.menuRow < 10) {
          this.menuRow++;
        } else if (action == 6 || confirm && this.menuRow == 7) {
          this.screenState = BATTLE;
        } else if (confirm && this.menuRow == 10) {
          this.screenState = TITLE;
          this.titleState = 0;
        } else if (confirm) {
          this.screenState = TITLE;
          this.titleState = this.menuRow - 7;
          this.listOffset = 0;
          this.returnState = MENU;
        }
        break;

      // Any key leaves the paused screen.
      case PAUSED:
        this.screenState = BATTLE;
        break;
    }
  }

  public synchronized void releaseKey(int action) {
    // Cleared whichever key is let go, so releasing one of two held keys also stops walking.
    this.heldKey = -1;
  }

  void titleKey(int action, boolean confirm) {
    switch (this.titleState) {
      case 0:
        if (action == 0 || action == 2) {
          // Adding 6 modulo 7 steps back one entry with wraparound: entry 0 goes to 6.
          this.titleSelection = (this.titleSelection + 6) % 7;
        } else if (action == 1 || action == 3) {
          this.titleSelection = (this.titleSelection + 1) % 7;
        } else if (confirm) {
          pickTitleEntry();
        }
        break;

      case 1:
        // Left and right move the volume within 0 to 5; music restarts at the new level and the
        // volume is saved at once.
        if (action == 2 && this.dialogStep > 0 || action == 3 && this.dialogStep < 5) {
          this.dialogStep += action == 2 ? -1 : 1;
          startMusic();
          saveProgress();
        } else if (confirm || action == 6) {
          leaveTitlePage();
        }
        break;

      case 2:
        int pages = (ScriptData.helpLines.length + this.pageSize - 1) / this.pageSize;

        if (action == 0 && this.listOffset > 0) {
          this.listOffset--;
        } else if (action == 1 && this.listOffset < pages - 1) {
          this.listOffset++;
        } else if (action == 6) {
          leaveTitlePage();
        }
        break;

      case 3:
        if (action == 6) {
          leaveTitlePage();
        }
        break;

      case 4:
        // Confirming overwrites the saved progress with a new game.
        if (confirm) {
          newGame();
        } else if (action == 6) {
          this.titleState = 0;
        }
        break;
    }
  }

  void pickTitleEntry() {
    switch (this.titleSelection) {
      case 0:
        // A new game asks for confirmation only when a chapter beyond the first is unlocked.
        if (this.highestChapter > 0) {
          this.titleState = 4;
        } else {
          newGame();
        }
        break;

      case 1:
        this.screenState = CHAPTER_SELECT;
        // The chapter select opens on the highest unlocked chapter, which is also the highest card
        // it lets the player reach.
        this.stats[0] = this.highestChapter;
        this.stats[10] = this.highestChapter;
        this.stats[1] = 0;
        this.stats[12] = 0;
        this.stats[58] = 1;
        break;

      case 4:
        this.listener.openWebsite();
        break;

      case 6:
        this.listener.requestExit();
        break;

      default:
        // 2 settings, 3 help, 5 about: title states 1, 2 and 3.
        this.titleState = this.titleSelection == 5 ? 3 : this.titleSelection - 1;
        this.listOffset = 0;
        this.returnState = TITLE;
        break;
    }
  }

  /**
   * Wipes and saves progress first, then shows the opening story, which loads chapter 0 on
   * confirm.
   */
  void newGame() {
    resetProgress();
    saveProgress();
    showStory(ScriptData.endingLines[0], 0);
  }

  void leaveTitlePage() {
    if (this.returnState == MENU) {
      this.screenState = MENU;
    }

    this.titleState = 0;
  }

  /**
   * Story text starts at y 180 and scrolls up from there.
   */
  void showStory(String[] lines, int next) {
    this.storyLines = lines;
    this.storyTop = 180;
    this.storyNext = next;
    this.screenState = STORY;
  }

  /**
   * Starts chapter loading with the counter at 0 and its end at 10.
   */
  void loadChapter(int number) {
    this.chapter = number;
    this.screenState = CHAPTER_LOADING;
    this.stats[0] = 0;
    this.stats[10] = 10;
    this.stats[62] = this.random.nextInt(4);
  }

  /**
   * Chapters 0 to 6 unlock and load the next, e.g. clearing chapter 2 unlocks at least 3; clearing
   * chapter 7 shows the ending and then the title.
   */
  void chapterCleared() {
    if (this.chapter < 7) {
      this.highestChapter = Math.max(this.highestChapter, this.chapter + 1);
      saveProgress();
      loadChapter(this.chapter + 1);
    } else {
      saveProgress();
      showStory(ScriptData.endingLines[1], -1);
    }
  }

  // ------------------------------------------------------------------
  // Saved progress: one record of ten ints.
  // ------------------------------------------------------------------

  void resetProgress() {
    this.highestChapter = 0;
    this.experience = 0;
    this.skills[0].level = 1;

    for (int i = 52; i <= 57; ++i) {
      // Slots 52 and 53 start at 1, 54 to 57 at 0: attack level 1, the first magic learned, no
      // unspent points.
      this.stats[i] = i < 54 ? 1 : 0;
    }

    refreshHero();
  }

  void loadProgress() {
    // Resetting first means a missing store or record leaves new-game values.
    resetProgress();

    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
      // Record layout, ten ints in order: highest chapter, hero level, experience, slots 52 to 57,
      // volume; saveProgress writes the same order.
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      this.highestChapter = in.readInt();
      this.skills[0].level = in.readInt();
      this.experience = in.readInt();

      for (int i = 52; i <= 57; ++i) {
        this.stats[i] = in.readInt();
      }

      this.dialogStep = in.readInt();
      store.closeRecordStore();
    } catch (Exception e) {
      // Nothing saved yet: a new game's values stay.
    }

    refreshHero();
  }

  /**
   * The first save to an empty store adds the record, which becomes record 1; later saves
   * overwrite record 1.
   */
  public void saveProgress() {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      out.writeInt(this.highestChapter);
      out.writeInt(this.skills[0].level);
      out.writeInt(this.experience);

      for (int i = 52; i <= 57; ++i) {
        out.writeInt(this.stats[i]);
      }

      out.writeInt(this.dialogStep);
      byte[] data = bytes.toByteArray();
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);

      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }

      store.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // ------------------------------------------------------------------
  // Music
  // ------------------------------------------------------------------

  void startMusic() {
    // Volume 0 stops the music instead of playing it silently.
    if (this.dialogStep == 0) {
      stopMusic();
      return;
    }

    try {
      if (this.music == null) {
        this.music = Manager.createPlayer(getClass().getResourceAsStream("/music.mid"), "audio/midi");
        // A loop count of -1 repeats the tune until stopped.
        this.music.setLoopCount(-1);
        this.music.realize();
      }

      VolumeControl volume = (VolumeControl) this.music.getControl("VolumeControl");

      if (volume != null) {
        // Level is volume times 20, so 5 gives 100.
        volume.setLevel(this.dialogStep * 20);
      }

      this.music.start();
    } catch (Exception e) {
      // No sound device: the game goes on silent.
      this.music = null;
    }
  }

  void stopMusic() {
    try {
      if (this.music != null) {
        this.music.stop();
      }
    } catch (Exception e) {
    }
  }

  /** The battle's clock runs on its frames, so it stands still while the paused screen shows. */
  public synchronized void pauseGame() {
    stopMusic();
  }

  public synchronized void resumeGame() {
    startMusic();
  }

  /**
   * Stops and closes the player when the game ends.
   */
  public void dispose() {
    stopMusic();

    try {
      this.music.close();
    } catch (Exception e) {
    }
  }

  // ------------------------------------------------------------------
  // Status screen, shop and death
  // ------------------------------------------------------------------

  void openStatus(int from) {
    // Opens on page 5 with entry 11 chosen; back returns to from.
    this.statusReturn = from;
    this.screenState = STATUS;
    this.statusPage = 5;
    this.statusSelection = 11;
    this.smsState = 0;
  }

  /**
   * Death goes straight to the shop with the revive offer chosen; clearing heldKey keeps a revived
   * hero from walking on with the key held at death.
   */
  void heroDied() {
    openStatus(GAME_OVER);
    this.statusPage = 7;
    this.menuSelection = 0;
    this.heldKey = -1;
  }

  void statusKey(int action, boolean confirm) {
    if (this.statusPage == 5) {
      if (action == 0 || action == 1) {
        this.statusSelection = this.statusSelection == 11 ? 12 : 11;
      } else if (confirm) {
        // Entry 11 opens the skill points, entry 12 the shop on offer 1.
        this.statusPage = this.statusSelection == 11 ? 6 : 7;
        this.menuSelection = 1;
      } else if (action == 6) {
        this.screenState = this.statusReturn;
      }
    } else if (this.statusPage == 6) {
      // Cursor stats[51] runs over skills 0 to 4; action 4 moves one unspent point into stats[52 +
      // cursor] up to 5, e.g. cursor 2, stats[54] 1 becomes 2 and stats[57] 3 becomes 2.
      if (action == 0 && this.stats[51] > 0) {
        this.stats[51]--;
      } else if (action == 1 && this.stats[51] < 4) {
        this.stats[51]++;
      } else if (action == 4 && this.stats[57] > 0 && this.stats[52 + this.stats[51]] < 5) {
        this.stats[52 + this.stats[51]]++;
        this.stats[57]--;
        saveProgress();
      } else if (action == 6) {
        this.statusPage = 5;
      }
    } else if (this.smsState == 0) {
      // Up and down move only among offers 1 to 3; after death the selection is 0 and stays on the
      // revive offer.
      if (action == 0 && this.menuSelection > 1) {
        this.menuSelection--;
      } else if (action == 1 && this.menuSelection > 0 && this.menuSelection < 3) {
        this.menuSelection++;
      } else if (confirm && !atCap()) {
        buy();
      } else if (action == 6) {
        // Backing out of the revive offer returns to the game over screen.
        if (this.menuSelection == 0) {
          this.screenState = GAME_OVER;
        } else {
          this.statusPage = 5;
        }
      }
    } else if (this.smsState == 2 && action == 5) {
      buy();
    } else if (this.smsState >= 2 && action == 6) {
      boolean sent = this.smsState == 3;
      this.smsState = 0;

      if (this.menuSelection == 0) {
        this.screenState = sent ? BATTLE : GAME_OVER;
      }
    }
  }

  /** The caps that GameScreen shows a message for instead of the offer. */
  boolean atCap() {
    int[] s = this.stats;

    switch (this.menuSelection) {
      case 1:
        // Offer 1 is capped when spent and unspent points total 22 or more, e.g. levels 5, 5, 5,
        // 5, 1 with 1 unspent.
        return s[57] + s[52] + s[53] + s[54] + s[55] + s[56] >= 22;
      case 2:
        return this.skills[0].level >= 21;
      case 3:
        // Offer 3 is capped when the skills already hold their reset values, so there is nothing
        // to refund.
        return s[52] == 1 && s[53] == 1 && s[54] == 0 && s[55] == 0 && s[56] == 0;
    }

    return false;
  }

  void buy() {
    // Marks the send as running and sends on a new thread so the frame loop goes on meanwhile.
    this.smsState = 1;
    new Thread(this).start();
  }

  /** Sends the purchase's text message; the reward follows only a sent one. */
  public void run() {
    try {
      MessageConnection connection = (MessageConnection) Connector.open(SMS_URL);
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      // The message text is the offer number.
      message.setPayloadText("" + this.menuSelection);
      connection.send(message);
      connection.close();
      // Reached only when send returned without an exception.
      reward();
    } catch (Exception e) {
      // Synchronized like reward, so the frame loop sees the failure between frames.
      synchronized (this) {
        this.smsState = 2;
      }
    }
  }

  /**
   * Runs on the message thread, so it takes the engine's lock against a frame in progress.
   */
  synchronized void reward() {
    Actor hero = this.skills[0];

    switch (this.menuSelection) {
      case 0:
        // Reviving refills HP and MP from the level table where the hero fell.
        refreshHero();
        break;

      case 1:
        this.stats[57] += 2;
        break;

      case 2:
        // Two levels up to the cap of 21; experience toward the next level stays.
        hero.level = Math.min(21, hero.level + 2);
        refreshHero();
        break;

      case 3:
        // Refunds every point above the two base ones, e.g. levels 3, 2, 1, 0, 0 give back 6 - 2 =
        // 4 unspent points and return to 1, 1, 0, 0, 0.
        this.stats[57] += this.stats[52] + this.stats[53] + this.stats[54] + this.stats[55] + this.stats[56] - 2;

        for (int i = 52; i <= 56; ++i) {
          this.stats[i] = i < 54 ? 1 : 0;
        }
        break;
    }

    saveProgress();
    this.smsState = 3;
  }

  /** The hero's stats from the level table, HP and MP full. */
  void refreshHero() {
    Actor hero = this.skills[0];
    // Row level - 1 holds max HP, max MP, attack and defence in columns 0 to 3 and, in column 5,
    // the experience to the next level; levels stay within 1 to 21.
    int[] row = ScriptData.levelTable[hero.level - 1];
    hero.maxHp = row[0];
    hero.hp = row[0];
    hero.mp = row[1];
    hero.attack = row[2];
    hero.defence = row[3];
  }

  /**
   * Copies the hero into the slots the status screen and HUD draw: 26 HP, 27 MP, 28 max HP, 29 max
   * MP, 65 level, 68 attack, 69 defence.
   */
  void showHero() {
    Actor hero = this.skills[0];
    this.stats[26] = hero.hp;
    this.stats[27] = hero.mp;
    this.stats[28] = hero.maxHp;
    this.stats[29] = ScriptData.levelTable[hero.level - 1][1];
    this.stats[65] = hero.level;
    this.stats[68] = hero.attack;
    this.stats[69] = hero.defence;
  }

  void gainExperience(int amount) {
    Actor hero = this.skills[0];
    this.experience += amount;

    // Loops so one gain can bring several levels, each adding an unspent point, refilling HP and
    // MP and saving; at level 21 experience only grows.
    while (hero.level < 21 && this.experience >= ScriptData.levelTable[hero.level - 1][5]) {
      this.experience -= ScriptData.levelTable[hero.level - 1][5];
      hero.level++;
      this.stats[57]++;
      refreshHero();
      saveProgress();
    }
  }

  // ------------------------------------------------------------------
  // Battle
  // ------------------------------------------------------------------

  void startBattle() {
    // Resets the battle slots and actors but keeps the hero's level and skills, so a retry after
    // death starts the chapter over with what was earned.
    Actor hero = this.skills[0];

    for (int i = 0; i < 70; ++i) {
      if (i < 52 || i > 57) {
        this.stats[i] = 0;
      }
    }

    this.actorCount = 1;
    hero.x = 30;
    hero.y = 140;
    hero.facing = 1;
    hero.anim = 1;
    hero.frame = 0;
    refreshHero();
    this.screenState = BATTLE;
    // One wave per scene of the chapter plus a final boss wave with no scene, so chapter 0 has 2
    // waves.
    this.waves = CHAPTER_SCENES[this.chapter].length + 1;
    this.wave = 0;
    this.waveStarted = false;
    this.scene = -1;
    this.timeLeft = 30000;
    this.comboQueued = false;
    this.offsets[3] = this.chapter;
    this.stats[4] = this.chapter;
    // battleTick spends the first 30 and then 10 frames counting these down before anything moves.
    this.stats[16] = 30;
    this.stats[10] = 10;
    this.stats[12] = 10;
    this.stats[15] = 5;
    this.stats[61] = BOSS_PORTRAITS[this.chapter];
    this.stats[62] = BOSS_PORTRAITS[this.chapter];
    this.stats[63] = 22;
    // Chapter 0 starts at lesson 1; the first wave waits until the lessons end.
    this.stats[38] = this.chapter == 0 ? 1 : 0;
    this.stats[7] = 1;
    this.stats[8] = 1;
    this.levelStartTime = System.currentTimeMillis();
    // Builds the rows at once so the first drawn frame shows the hero.
    fillInfo();
  }

  void battleKey(int action) {
    // The lesson moves on when its key is pressed, and after lesson 8 ends at 0; the key still
    // acts below.
    if (this.stats[38] > 0 && action == LESSON_KEYS[this.stats[38]] && ++this.stats[38] > 8) {
      this.stats[38] = 0;
    }

    if (action == 6) {
      openStatus(BATTLE);
    } else if (action == 5) {
      this.screenState = MENU;
      this.menuRow = 7;
    } else if (this.scene >= 0) {
      if (action == 4 && this.stats[22] == 1) {
        nextLine();
      }
    } else if (action == 4) {
      // Animations 4 to 6 are strikes; pressing during one queues the next step instead of
      // restarting.
      if (this.skills[0].anim >= 4) {
        this.comboQueued = true;
      } else {
        startAttack(0);
      }
    } else if (action == 11) {
      // stats[47] picks the magic, 0 to 3, cast as skills 1 to 4; action 13 cycles it.
      castMagic(this.stats[47] + 1);
    } else if (action == 13) {
      this.stats[47] = (this.stats[47] + 1) % 4;
    }
  }

  void startScene(int number) {
    // Slots 18 to 22: scene, paragraph, line within it, speaker side, and whether confirm is
    // accepted yet.
    this.scene = number;
    this.stats[18] = number;
    this.stats[19] = 0;
    this.stats[20] = 0;
    // Scenes 3, 5, 10 and 14 open with the hero, at the bottom.
    this.stats[21] = number == 3 || number == 5 || number == 10 || number == 14 ? 1 : 0;
    this.stats[22] = 0;
  }

  void nextLine() {
    String[][] paragraphs = ScriptData.dialogueLines[this.scene];

    // With a three-line paragraph the lines go 0, 1, 2, then the next paragraph starts with the
    // speaker side flipped; after the last paragraph the scene ends.
    if (++this.stats[20] >= paragraphs[this.stats[19]].length) {
      this.stats[20] = 0;

      if (++this.stats[19] >= paragraphs.length) {
        this.scene = -1;
        this.stats[22] = 0;
      } else {
        this.stats[21] = 1 - this.stats[21];
      }
    }
  }

  void startAttack(int step) {
    Actor hero = this.skills[0];
    this.comboCount = step;
    this.comboQueued = false;
    // Steps cycle through strike animations 4, 5 and 6.
    hero.anim = 4 + step % 3;
    hero.frame = 0;
    hero.timer = 0;
    // The hit lands as the strike starts, reaching from 8 pixels behind to the attack level's
    // reach ahead, e.g. facing left at x 100 with reach 40 it covers x 60 to 108.
    int[] reach = ScriptData.hitboxOffsets[Math.max(0, this.stats[52] - 1)][0];
    int near = hero.x - 8 * hero.facing;
    int far = hero.x + reach[0] * hero.facing;
    hurtEnemies(Math.min(near, far), Math.max(near, far), hero.y, reach[1], hero.attack);
  }

  /** Hurts every enemy whose feet stand between x left and right, and within reachY of y. */
  void hurtEnemies(int left, int right, int y, int reachY, int attack) {
    // Downward, so that a fallen enemy's place is taken by one already passed.
    for (int i = this.actorCount - 1; i > 0; --i) {
      // Slot 0 is the hero, so the loop stops above it.
      Actor enemy = this.skills[i];

      if (isEnemy(enemy) && enemy.x >= left && enemy.x <= right && Math.abs(enemy.y - y) <= reachY) {
        hurt(enemy, attack);
      }
    }
  }

  void castMagic(int skill) {
    Actor hero = this.skills[0];
    // Points in the chosen magic, stats[53] to stats[56].
    int points = this.stats[52 + skill];

    if (points == 0) {
      // stats[50] is a countdown battleTick lowers: 40 frames for an unlearned magic, 20 for too
      // little MP.
      this.stats[50] = 40;
      return;
    }

    if (hero.mp < MAGIC_COSTS[skill]) {
      this.stats[50] = 20;
      return;
    }

    // The cost is paid before the effect, and a refused cast costs nothing.
    hero.mp -= MAGIC_COSTS[skill];

    switch (skill) {
      case 1:
        // The screen goes dark for 18 frames, then flashes as the lightning strikes.
        this.stats[1] = 0;
        this.stats[2] = 10;
        this.stats[3] = 1;
        break;

      case 2:
        // Skill 2 hits along one segment ahead of the hero, within 15 pixels of its y, for 50
        // damage a point, with an effect 60 pixels ahead that lives 8 frames.
        int far = hero.x + SEGMENT * hero.facing;
        hurtEnemies(Math.min(hero.x, far), Math.max(hero.x, far), hero.y, 15, 50 * points);
        addEffect(hero.x + 60 * hero.facing, hero.y, 1, 8);
        break;

      case 3:
        // Skill 3: the aura lasts 80 frames a point, and while it runs enemy blows skip the hero.
        this.stats[48] = 80 * points;
        break;

      case 4:
        // Only one skeleton stands at a time: casting again replaces it.
        for (int i = this.actorCount - 1; i > 0; --i) {
          if (this.skills[i].kind == 3) {
            remove(i);
          }
        }

        // Placed behind the hero; its HP also counts down by one each frame as its lifetime, e.g.
        // 2 points give 400 HP and at most 400 frames.
        Actor skeleton = add(3, hero.x - 24 * hero.facing, hero.y, 10);
        skeleton.maxHp = 200 * points;
        skeleton.hp = skeleton.maxHp;
        skeleton.attack = 20 * points;
        break;
    }
  }

  static boolean isEnemy(Actor actor) {
    return actor.kind == 1 || actor.kind == 2;
  }

  int enemyCount() {
    int count = 0;

    for (int i = 1; i < this.actorCount; ++i) {
      count += isEnemy(this.skills[i]) ? 1 : 0;
    }

    return count;
  }

  /**
   * With all 16 slots full the actor is still returned and set up by the caller, but it is not
   * stored, so it never ticks or draws.
   */
  Actor add(int kind, int x, int y, int set) {
    Actor actor = new Actor(kind, x, y);
    actor.set = set;

    if (this.actorCount < this.skills.length) {
      this.skills[this.actorCount++] = actor;
    }

    return actor;
  }

  void remove(int index) {
    // The last actor fills the gap, which is why loops that may remove run downward.
    this.skills[index] = this.skills[--this.actorCount];
    this.skills[this.actorCount] = null;
  }

  /**
   * Spell effects use sprite set 11, loaded at start; frame picks the picture and life counts down
   * in actorTick.
   */
  Actor addEffect(int x, int y, int frame, int life) {
    Actor effect = add(4, x, y, 11);
    effect.frame = frame;
    effect.timer = life;
    return effect;
  }

  /** Attack less defence, at least 1. A fallen enemy gives its experience. */
  void hurt(Actor target, int attack) {
    // E.g. attack 50 against defence 60 still does 1.
    target.hp -= Math.max(1, attack - target.defence);

    // The hero falling to 0 opens the revive shop; the hero is never removed.
    if (target.kind == 0) {
      if (target.hp <= 0) {
        target.hp = 0;
        heroDied();
      }
      return;
    }

    // Frame 3 for 4 frames shows the hit, and a hit during a wind-up replaces frame 2, so that
    // blow never lands.
    target.frame = 3;
    target.timer = 4;

    if (target.hp <= 0) {
      removeActor(target);
      gainExperience(target.experience);
    }
  }

  /**
   * Stats grow with the chapter: a chapter 0 enemy has 20 HP, attack 110 and gives 300 experience,
   * a chapter 2 boss has 220 HP, attack 340, defence 2 and gives 3500.
   */
  void spawnEnemy(int x, int y, boolean boss) {
    int c = this.chapter;
    Actor enemy = add(boss ? 2 : 1, x, y, 2 + c);
    enemy.maxHp = boss ? 100 + 60 * c : 20 + 10 * c;
    enemy.hp = enemy.maxHp;
    enemy.attack = boss ? 160 + 90 * c : 110 + 60 * c;
    enemy.defence = c;
    enemy.experience = boss ? 1500 + 1000 * c : 300 + 200 * c;
  }

  void beginWave() {
    int c = this.chapter;
    // The wave's stretch starts at wave * 176; its enemies stand 110 pixels in, 24 apart.
    int left = this.wave * SEGMENT;
    this.waveStarted = true;

    if (this.wave < CHAPTER_SCENES[c].length) {
      startScene(CHAPTER_SCENES[c][this.wave]);
    }

    // 2 + chapter / 2 enemies, e.g. 4 in chapter 5; feet y is 115 + (17 * i) % 50, so enemy 3
    // stands at 116.
    for (int i = 0; i < 2 + c / 2; ++i) {
      spawnEnemy(left + 110 + i * 24, 115 + i * 17 % 50, false);
    }

    // The last wave adds the boss, and in chapters 3 and 7 a second one.
    if (this.wave == this.waves - 1) {
      spawnEnemy(left + 150, 140, true);

      if (c == 3 || c == 7) {
        spawnEnemy(left + 160, 120, true);
      }
    }
  }

  /** Chapter 3 has lightning fall from the sky, chapter 6 a lightning cross to steer: timed waves. */
  int timedKind() {
    // Only a chapter's first wave can be timed.
    if (this.wave != 0) {
      return 0;
    }

    return this.chapter == 2 ? 1 : this.chapter == 5 ? 2 : 0;
  }

  /**
   * Order a frame keeps: counters, intro delays, countdowns, lightning, scene, wave start, MP,
   * timed wave, hero, other actors, then clearing and fillInfo.
   */
  void battleTick() {
    Actor hero = this.skills[0];
    // The frame count also paces MP regain, enemy walk frames and timed drops.
    this.stats[0]++;

    if (this.stats[16] > 0) {
      this.stats[16]--;
      return;
    }

    if (this.stats[10] > 0) {
      this.stats[10]--;
      return;
    }

    // Countdowns: the aura, the magic message and the flash.
    this.stats[48] = Math.max(0, this.stats[48] - 1);
    this.stats[50] = Math.max(0, this.stats[50] - 1);
    this.stats[64] = Math.max(0, this.stats[64] - 1);

    // The lightning strikes on its 19th frame, hitting every enemy in the visible x range at any y
    // for 30 damage per point of the first magic, with a 6-frame flash.
    if (this.stats[3] == 1 && ++this.stats[1] > 18) {
      int left = -this.offsets[4];
      hurtEnemies(left, left + this.screenWidth, 0, this.screenHeight, 30 * this.stats[53]);
      this.stats[64] = 6;
      this.stats[1] = 0;
      this.stats[2] = 0;
      this.stats[3] = 0;
    }

    if (this.scene >= 0) {
      // stats[13] rises to 5 while a scene opens and falls back after it; confirm is taken once it
      // is full.
      if (this.stats[13] < 5) {
        this.stats[13]++;
      } else {
        this.stats[22] = 1;
      }

      fillInfo();
      return;
    }

    if (this.stats[13] > 0) {
      this.stats[13]--;
    }

    // A wave starts on the first frame after the last one was passed and no lesson runs.
    if (!this.waveStarted && this.stats[38] == 0) {
      beginWave();
      fillInfo();
      return;
    }

    // One MP every 10 frames up to the level's maximum.
    if (this.stats[0] % 10 == 0 && hero.mp < ScriptData.levelTable[hero.level - 1][1]) {
      hero.mp++;
    }

    timedTick();
    moveHero();

    for (int i = this.actorCount - 1; i > 0; --i) {
      // An actor's tick can remove actors, so slots above the shrunk count are skipped.
      if (i < this.actorCount) {
        actorTick(this.skills[i]);
      }
    }

    // The hero's death during the actors' ticks has already switched to the shop.
    if (this.screenState != BATTLE) {
      return;
    }

    // Clearing the last wave ends the chapter; earlier waves wait for the hero to walk 10 pixels
    // into the next stretch.
    boolean cleared = this.waveStarted && enemyCount() == 0;

    if (cleared && this.wave == this.waves - 1) {
      chapterCleared();
      return;
    }

    if (cleared && hero.x > (this.wave + 1) * SEGMENT + 10) {
      this.wave++;
      this.waveStarted = false;
      cleared = false;
    }

    // stats[25] opens the path for moveHero on the next frame and is drawn while set.
    this.stats[25] = cleared ? 20 : 0;

    fillInfo();
  }

  void timedTick() {
    int kind = timedKind();

    // Runs only once the wave started and until its time runs out.
    if (kind == 0 || !this.waveStarted || this.timeLeft <= 0) {
      return;
    }

    // On the first timed frame the frame count restarts and the cross starts 60 pixels ahead of
    // the hero.
    if (this.stats[40] == 0) {
      this.stats[40] = kind;
      this.stats[0] = 0;
      this.stats[59] = this.skills[0].x + 60;
      this.stats[60] = this.skills[0].y;
    }

    // 60 ms a frame, so the 30000 ms last 500 frames; stats[41] shows the rest in tenths of a
    // second.
    this.timeLeft -= 60;
    this.stats[41] = Math.max(0, this.timeLeft / 100);

    if (this.timeLeft <= 0) {
      // Time is up: the wave's enemies are gone and the chapter goes on.
      this.stats[40] = 0;

      // Removing the enemies lets battleTick count the wave as cleared.
      for (int i = this.actorCount - 1; i > 0; --i) {
        if (isEnemy(this.skills[i])) {
          remove(i);
        }
      }
      return;
    }

    // Keeps the wave's enemy count topped up with one from just past the screen's right edge.
    if (enemyCount() < 2 + this.chapter / 2) {
      spawnEnemy(-this.offsets[4] + this.screenWidth + 10, 115 + this.random.nextInt(50), false);
    }

    // A drop every 25 frames.
    if (this.stats[0] % 25 == 0) {
      if (kind == 1) {
        // A bolt falls where the hero stands now and strikes when its effect ends.
        addEffect(this.skills[0].x, this.skills[0].y, 0, 8).attack = 200;
      } else {
        // The cross strikes where it stands, hurting enemies 25 pixels either side for 100.
        addEffect(this.stats[59], this.stats[60], 2, 4);
        hurtEnemies(this.stats[59] - 25, this.stats[59] + 25, this.stats[60], 15, 100);
      }
    }
  }

  void moveHero() {
    Actor hero = this.skills[0];
    int key = this.heldKey;
    boolean steer = this.stats[40] == 2;

    // Under the lightning cross, direction keys move the cross 6 pixels and the hero stands still.
    if (key >= 0 && key <= 3 && steer) {
      this.stats[59] += key == 2 ? -6 : key == 3 ? 6 : 0;
      this.stats[60] += key == 0 ? -6 : key == 1 ? 6 : 0;
    } else if (key >= 0 && key <= 3 && hero.anim < 4) {
      // Keeps the walk frame when already walking, restarts it otherwise.
      hero.frame = hero.anim == 2 ? hero.frame : 0;
      hero.anim = 2;
      hero.x += key == 2 ? -4 : key == 3 ? 4 : 0;
      hero.y += key == 0 ? -3 : key == 1 ? 3 : 0;
      hero.facing = key == 2 ? -1 : key == 3 ? 1 : hero.facing;
    } else if (hero.anim == 2) {
      hero.anim = 1;
      hero.frame = 0;
    }

    boolean cleared = this.stats[25] != 0;
    // The hero stays inside the current stretch until the wave is cleared, then may walk to the
    // level's end.
    int right = (cleared ? this.waves : this.wave + 1) * SEGMENT - 16;
    hero.x = Math.max(8, Math.min(right, hero.x));
    // Feet stay on the ground band from y 110 to 165.
    hero.y = Math.max(110, Math.min(165, hero.y));

    if (++hero.timer >= 2) {
      hero.timer = 0;

      // Frames advance every 2 ticks; entry 0 of an animation is not a frame, so frames run 0 to
      // length - 2.
      if (++hero.frame >= ScriptData.heroAnimations[hero.anim].length - 1) {
        hero.frame = 0;

        if (hero.anim >= 4) {
          // A queued strike chains while the step is below the attack level, so level 2 allows
          // steps 0, 1 and 2.
          if (this.comboQueued && this.comboCount < this.stats[52]) {
            startAttack(this.comboCount + 1);
          } else {
            hero.anim = 1;
            this.comboQueued = false;
          }
        }
      }
    }

    // Centres the hero, clamped to the level: a 240-pixel screen in a two-wave chapter scrolls
    // from 0 to 112.
    int camera = Math.max(0, Math.min(this.waves * SEGMENT - this.screenWidth, hero.x - this.centerX));
    this.offsets[4] = -camera;
  }

  void actorTick(Actor actor) {
    Actor hero = this.skills[0];

    // An effect acts only as its life ends, hurting the hero when its attack is set and the hero
    // stands within 20 pixels across and 10 deep.
    if (actor.kind == 4) {
      if (--actor.timer <= 0) {
        if (actor.attack > 0 && Math.abs(hero.x - actor.x) <= 20 && Math.abs(hero.y - actor.y) <= 10) {
          hurt(hero, actor.attack + hero.defence);
        }

        removeActor(actor);
      }
      return;
    }

    // Enemies and bosses go after the hero; the skeleton picks the enemy nearest in x.
    Actor target = hero;

    if (actor.kind == 3) {
      // The skeleton fades as its time runs out, and fights the nearest enemy.
      if (--actor.hp <= 0) {
        removeActor(actor);
        return;
      }

      target = null;

      for (int i = 1; i < this.actorCount; ++i) {
        Actor enemy = this.skills[i];

        if (isEnemy(enemy) && (target == null || Math.abs(enemy.x - actor.x) < Math.abs(target.x - actor.x))) {
          target = enemy;
        }
      }

      if (target == null) {
        return;
      }
    }

    // While the timer runs the actor neither moves nor turns.
    if (actor.timer > 0) {
      if (--actor.timer == 0 && actor.frame == 2) {
        // The wind-up ends in the blow, then a rest.
        if (Math.abs(target.x - actor.x) <= 34 && Math.abs(target.y - actor.y) <= 10 &&
            (target.kind != 0 || this.stats[48] == 0)) {
          hurt(target, actor.attack);
        }

        // A 16-frame rest follows each blow, hit or miss.
        actor.frame = 0;
        actor.timer = 16;
      }
      return;
    }

    int dx = target.x - actor.x;
    int dy = target.y - actor.y;
    actor.facing = dx < 0 ? -1 : 1;

    // Closes in 2 pixels a frame until within 28 across and 1 pixel until within 6 deep, walking
    // frames 0 and 1 in turn every 4 frames; in range it winds up for 8 frames on frame 2.
    if (Math.abs(dx) > 28 || Math.abs(dy) > 6) {
      actor.x += Math.abs(dx) > 28 ? 2 * actor.facing : 0;
      actor.y += dy > 6 ? 1 : dy < -6 ? -1 : 0;
      actor.frame = this.stats[0] / 4 % 2;
    } else {
      actor.frame = 2;
      actor.timer = 8;
    }
  }

  /**
   * Finds the actor by identity, so callers need not know its slot.
   */
  void removeActor(Actor actor) {
    for (int i = this.actorCount - 1; i > 0; --i) {
      if (this.skills[i] == actor) {
        remove(i);
      }
    }
  }

  /** One info row an actor, in foot-y order, with the HUD slots and the background pieces. */
  void fillInfo() {
    Actor hero = this.skills[0];
    showHero();
    // Boss bars: the first boss fills 31 and 33, the next 32 and 34; 35 and 36 hold the skeleton.
    this.stats[31] = 0;
    this.stats[32] = 0;
    this.stats[33] = 0;
    this.stats[34] = 0;
    this.stats[35] = 0;
    this.stats[36] = 0;
    this.infoCount = 0;

    for (int k = 1; k <= 4; ++k) {
      // Slots 43 to 46: -1 magic not learned, 1 affordable, 0 too little MP.
      this.stats[42 + k] = this.stats[52 + k] == 0 ? -1 : hero.mp >= MAGIC_COSTS[k] ? 1 : 0;
    }

    for (int i = 0; i < this.actorCount; ++i) {
      Actor actor = this.skills[i];
      int[] row = this.info[this.infoCount];

      if (actor.kind == 2) {
        int bar = this.stats[33] == 0 ? 31 : 32;
        this.stats[bar] = actor.hp;
        this.stats[bar + 2] = actor.maxHp;
      } else if (actor.kind == 3) {
        this.stats[35] = actor.hp;
        this.stats[36] = actor.maxHp;
      }

      row[0] = actor.y;
      // Kind codes: hero 2, boss 0, effect -1, enemy and skeleton 1.
      row[1] = actor.kind == 0 ? 2 : actor.kind == 2 ? 0 : actor.kind == 4 ? -1 : 1;
      row[3] = actor.x;
      row[11] = -99;
      row[16] = -99;

      if (actor.kind == 4) {
        row[6] = actor.set;
        row[7] = actor.frame;
        row[8] = actor.x;
        row[9] = 0;
        row[10] = 60;
      } else if (actor.kind == 0) {
        // Each frame lists frame, dx, dy triples, one per sprite layer.
        byte[] parts = ScriptData.heroAnimations[actor.anim][1 + actor.frame];

        for (int layer = 0; layer * 3 < parts.length; ++layer) {
          place(row, 6 + 5 * layer, actor, parts[layer * 3], parts[layer * 3 + 1], parts[layer * 3 + 2]);
        }
      } else {
        place(row, 6, actor, actor.frame, 0, 0);
      }

      // Insertion by foot y: later rows cover earlier ones.
      int n = this.infoCount++;

      // Equal y keeps the earlier row first, since only a greater y moves up.
      while (n > 0 && this.info[n - 1][0] > row[0]) {
        this.info[n] = this.info[n - 1];
        this.info[--n] = row;
      }
    }

    // The ground repeats every segment: a camera at 200 gives 24, so the tiles sit at -24 and 152.
    int scroll = -this.offsets[4] % SEGMENT;
    this.spriteOffsets[1][0][1] = -scroll;
    this.spriteOffsets[1][1][1] = SEGMENT - scroll;
  }

  /** One layer: a frame of the actor's set, centred on its x, mirrored when it faces left. */
  void place(int[] row, int at, Actor actor, int frame, int dx, int dy) {
    int half = this.sprites[actor.set][frame].getWidth() >> 1;
    row[at] = actor.set;
    row[at + 1] = frame;
    // Facing left mirrors the layer's dx about the actor's x.
    row[at + 2] = actor.facing > 0 ? actor.x - half + dx : actor.x + half - dx;
    row[at + 3] = -dy;
    row[at + 4] = actor.facing > 0 ? 20 : 10;
  }
}
