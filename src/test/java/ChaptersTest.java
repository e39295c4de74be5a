/*
 * Walks the title menu, the prologue, the chapter select and chapter clearing, and checks that
 * progress is written out and read back after a restart of the emulator. clearChapter skips
 * lessons and dialogue, kills each wave and walks the hero on until the state leaves BATTLE or the
 * chapter changes. The restart tests quit and start a new harness over the same saved store, so
 * they read the engine from the new harness.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.script.ScriptData;
import game.engine.core.GameEngine;

import org.junit.Test;

public class ChaptersTest extends GameTestCase {
  /** Kills every enemy of every wave of the chapter being fought. */
  void clearChapter() {
    int chapter = engine.chapter;

    while (engine.screenState == GameEngine.BATTLE && engine.chapter == chapter) {
      // Zeroing stats[38] and scene each pass keeps lessons and dialogue from holding the hero
      // back when a new wave arrives.
      engine.stats[38] = 0;
      engine.scene = -1;

      game.killEnemies();
      // Adding 200 to x carries the hero past the wave's end, as the go-arrow test shows is needed
      // to advance.
      game.hero().x += 200;
      game.step(1);
    }
  }

  @Test
  public void newGameTellsThePrologueThenStartsChapterOne() {
    synchronized (engine) {
      game.press(GameHarness.FIRE);
      assertEquals(GameEngine.STORY, engine.screenState);
      assertSame(ScriptData.endingLines[0], engine.storyLines);
      int top = engine.storyTop;
      // The story scrolls up one per frame: after 5 frames storyTop is 5 less.
      game.step(5);
      assertEquals(top - 5, engine.storyTop);
      engine.render();
      game.press(GameHarness.FIRE);
      assertEquals(GameEngine.CHAPTER_LOADING, engine.screenState);
      engine.render();
      game.step(10);
      assertEquals(GameEngine.BATTLE, engine.screenState);
      assertEquals(0, engine.chapter);
      assertTrue(engine.levelStartTime != 0L && engine.stats[7] != 0 && engine.stats[8] != 0);
      engine.render();
    }
  }

  @Test
  public void newGameOverSavedProgressAsksAndBackKeepsIt() {
    synchronized (engine) {
      engine.highestChapter = 3;
      // With chapter 3 saved, FIRE on New Game opens the confirmation, titleState 4. LEFT_SOFT
      // backs out and keeps the save, while RIGHT_SOFT starts the story and resets highestChapter
      // to 0.
      game.press(GameHarness.FIRE);
      assertEquals(4, engine.titleState);
      engine.render();
      game.press(GameHarness.LEFT_SOFT);
      assertEquals(0, engine.titleState);
      assertEquals(3, engine.highestChapter);
      game.press(GameHarness.FIRE);
      game.press(GameHarness.RIGHT_SOFT);
      assertEquals(GameEngine.STORY, engine.screenState);
      assertEquals(0, engine.highestChapter);
    }
  }

  @Test
  public void chapterSelectTurnsWithinTheUnlockedChaptersAndLoadsTheChosenOne() {
    synchronized (engine) {
      engine.highestChapter = 2;
      // DOWN then FIRE opens the chapter select on the highest unlocked chapter, 2. Three UP turns
      // of 6 frames each end at 0, not wrapping past the first chapter.
      game.press(GameHarness.DOWN);
      game.press(GameHarness.FIRE);
      assertEquals(GameEngine.CHAPTER_SELECT, engine.screenState);
      assertEquals(2, engine.stats[0]);
      game.press(GameHarness.DOWN);
      assertEquals(0, engine.stats[1]);

      for (int turn = 0; turn < 3; ++turn) {
        game.press(GameHarness.UP);
        engine.render();
        game.step(6);
      }

      assertEquals(0, engine.stats[0]);
      game.press(GameHarness.DOWN);
      // DOWN sets the target in stats[12] at once, and stats[0] follows only after the 6-frame
      // turn.
      assertEquals(2, engine.stats[12]);
      game.step(6);
      assertEquals(1, engine.stats[0]);
      game.press(GameHarness.FIRE);
      game.step(10);
      assertEquals(GameEngine.BATTLE, engine.screenState);
      assertEquals(1, engine.chapter);
    }
  }

  @Test
  public void clearedChapterUnlocksAndSavesTheNext() throws Exception {
    game.playChapter(0);

    synchronized (engine) {
      clearChapter();
      assertEquals(GameEngine.CHAPTER_LOADING, engine.screenState);
      assertEquals(1, engine.chapter);
      assertEquals(1, engine.highestChapter);
    }

    game.quit();
    game = GameHarness.start();
    // The fresh harness reads chapter 1 back from the emulator's file store, which is what proves
    // it was saved.
    assertEquals(1, game.engine.highestChapter);
  }

  @Test
  public void endingFollowsTheLastChapter() throws Exception {
    game.playChapter(7);

    synchronized (engine) {
      clearChapter();
      assertEquals(GameEngine.STORY, engine.screenState);
      assertSame(ScriptData.endingLines[1], engine.storyLines);
      game.press(GameHarness.FIRE);
      assertEquals(GameEngine.TITLE, engine.screenState);
    }
  }

  @Test
  public void progressSurvivesARestart() throws Exception {
    synchronized (engine) {
      engine.highestChapter = 4;
      game.hero().level = 6;
      engine.stats[55] = 3;
      // Level, skill points and the title option set here are expected to come back after the
      // restart. The maxHp check uses levelTable row 5 for level 6, so rows are indexed by level -
      // 1.
      game.press(GameHarness.DOWN, 2);
      game.press(GameHarness.FIRE);
      game.press(GameHarness.LEFT);
    }

    game.quit();
    game = GameHarness.start();
    engine = game.engine;
    assertEquals(4, engine.highestChapter);
    assertEquals(6, game.hero().level);
    assertEquals(3, engine.stats[55]);
    assertEquals(2, engine.dialogStep);
    assertEquals(ScriptData.levelTable[5][0], game.hero().maxHp);
  }
}
