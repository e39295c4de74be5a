import java.io.File;

import game.engine.core.Actor;
import game.engine.core.GameEngine;

import org.microemu.app.Headless;

/**
 * Starts GameMIDlet in MicroEmulator's headless emulator, with the Motorola key device, and works
 * the game through GameScreen's key events. A test that holds the engine's lock (step) runs frames
 * itself while the game's own frame loop waits.
 */
public class GameHarness {
  static final int UP = -1;
  static final int DOWN = -6;
  static final int LEFT = -2;
  static final int RIGHT = -5;
  static final int FIRE = -20;
  static final int RIGHT_SOFT = -22;
  static final int LEFT_SOFT = -21;
  static final int KEY_3 = 51;
  static final int KEY_9 = 57;

  final GameScreen screen;
  final GameEngine engine;

  GameHarness(GameScreen screen) {
    this.screen = screen;
    this.engine = screen.engine;
  }

  /** The game on a phone with nothing saved, at its title menu. */
  static GameHarness startFresh() throws Exception {
    delete(new File(System.getProperty("user.home"), ".microemulator"));
    return start();
  }

  static GameHarness start() throws Exception {
    GameMIDlet.instance = null;
    Headless.main(new String[] {
        "--device", "org/microemu/device/default/motorola.xml", "--rms", "file", "--appclassloader", "system",
        "GameMIDlet"
    });
    waitUntil(new Condition() {
      public boolean holds() {
        return GameMIDlet.instance != null && GameMIDlet.instance.screen != null;
      }
    });
    final GameHarness game = new GameHarness(GameMIDlet.instance.screen);
    waitUntil(new Condition() {
      public boolean holds() {
        return game.engine.screenState == GameEngine.TITLE;
      }
    });
    return game;
  }

  static void delete(File file) {
    File[] children = file.listFiles();

    for (int i = 0; children != null && i < children.length; ++i) {
      delete(children[i]);
    }

    file.delete();
  }

  interface Condition {
    boolean holds();
  }

  static void waitUntil(Condition condition) throws InterruptedException {
    long end = System.currentTimeMillis() + 20000;

    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the game did not get there in time");
      }

      Thread.sleep(20);
    }
  }

  void waitForScreen(final int state) throws InterruptedException {
    waitUntil(new Condition() {
      public boolean holds() {
        return engine.screenState == state;
      }
    });
  }

  void press(int keyCode) {
    this.screen.keyPressed(keyCode);
    this.screen.keyReleased(keyCode);
  }

  void press(int keyCode, int times) {
    for (int i = 0; i < times; ++i) {
      press(keyCode);
    }
  }

  /** Runs frames of the engine itself; the caller holds the engine's lock so none run between. */
  void step(int frames) {
    for (int i = 0; i < frames; ++i) {
      this.engine.update();
    }
  }

  /** From the title menu through continue and the chapter select into a chapter's battle. */
  void playChapter(int chapter) throws InterruptedException {
    synchronized (this.engine) {
      this.engine.highestChapter = chapter;
      this.engine.titleSelection = 1;
      press(FIRE);
      press(FIRE);
      // The loading screen, the title card and the curtain.
      step(10 + 30 + 10);
    }
  }

  /** playChapter, then the chapter 1 lessons skipped and the first wave's dialogue told: the play begins. */
  void playFirstWave(int chapter) throws InterruptedException {
    playChapter(chapter);

    synchronized (this.engine) {
      this.engine.stats[38] = 0;
      step(1);

      while (this.engine.scene >= 0) {
        step(6);
        press(FIRE);
      }

      step(1);
    }
  }

  Actor hero() {
    return this.engine.skills[0];
  }

  /** The first enemy of the battle, set right before the hero's sword; null when none is left. */
  Actor enemyAhead() {
    for (int i = 1; i < this.engine.actorCount; ++i) {
      Actor enemy = this.engine.skills[i];

      if (enemy.kind == 1 || enemy.kind == 2) {
        enemy.x = hero().x + 20 * hero().facing;
        enemy.y = hero().y;
        return enemy;
      }
    }

    return null;
  }

  /** Strikes down every enemy on the field with the hero's sword. */
  void killEnemies() {
    for (Actor enemy = enemyAhead(); enemy != null; enemy = enemyAhead()) {
      enemy.hp = 1;
      hero().anim = 1;
      press(FIRE);
    }
  }

  void quit() throws InterruptedException {
    this.engine.exitRequested = true;
    Thread.sleep(150);
  }
}
