/*
 * Drives the title screen through a key-pressing harness and checks the engine's title state, menu
 * selection, settings value, help page and exit flag. Most tests press and check while holding the
 * engine's monitor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.script.ScriptData;
import game.engine.core.GameEngine;

import org.junit.Test;

public class TitleScreensTest extends GameTestCase {
  @Test
  public void startShowsSplashAndLoadingBarThenTitleMenu() {
    // startFresh waited for the title: the counter passed the splash (30) and the bar (41).
    assertEquals(0, engine.titleState);
    assertTrue(engine.stats[0] > 41);
    assertTrue(game.screen.splashImage == null && game.screen.titleImage != null);
  }

  @Test
  public void arrowsMoveThroughTheSevenEntries() {
    synchronized (engine) {
      game.press(GameHarness.DOWN, 3);
      assertEquals(3, engine.titleSelection);
      game.press(GameHarness.LEFT);
      assertEquals(2, engine.titleSelection);
      game.press(GameHarness.UP, 3);
      // From entry 2, three UP presses give 1, 0, then wrap to 6, so the seven entries form a
      // ring.
      assertEquals(6, engine.titleSelection);
      game.press(GameHarness.RIGHT);
      // RIGHT from 6 wraps to 0, so LEFT and RIGHT step through the ring just as UP and DOWN do.
      assertEquals(0, engine.titleSelection);
    }
  }

  @Test
  public void settingsMoveTheVolumeWithinItsRangeAndReturn() {
    synchronized (engine) {
      game.press(GameHarness.DOWN, 2);
      game.press(GameHarness.RIGHT_SOFT);
      assertEquals(1, engine.titleState);
      // Nine presses from 0 stop at 5, so the value is clamped at its top.
      game.press(GameHarness.RIGHT, 9);
      assertEquals(5, engine.dialogStep);
      game.press(GameHarness.LEFT, 9);
      assertEquals(0, engine.dialogStep);
      game.press(GameHarness.LEFT_SOFT);
      assertEquals(0, engine.titleState);
      assertEquals(GameEngine.TITLE, engine.screenState);
    }
  }

  @Test
  public void helpTurnsItsPagesWithinTheLines() {
    // Ceiling division: for example, 23 lines with a page size of 10 give 3 pages.
    int pages = (ScriptData.helpLines.length + engine.pageSize - 1) / engine.pageSize;

    synchronized (engine) {
      game.press(GameHarness.DOWN, 3);
      game.press(GameHarness.FIRE);
      assertEquals(2, engine.titleState);
      game.press(GameHarness.UP);
      assertEquals(0, engine.listOffset);
      // Two presses more than the page count leave the offset on the last page, pages - 1.
      game.press(GameHarness.DOWN, pages + 2);
      assertEquals(pages - 1, engine.listOffset);
      game.press(GameHarness.LEFT_SOFT);
      assertEquals(0, engine.titleState);
    }
  }

  @Test
  public void aboutShowsTheGameInfoUntilBack() throws Exception {
    synchronized (engine) {
      game.press(GameHarness.UP, 2);
      game.press(GameHarness.FIRE);
      assertEquals(3, engine.titleState);
      game.press(GameHarness.FIRE);
      assertEquals(3, engine.titleState);
    }

    Thread.sleep(200);
    game.press(GameHarness.LEFT_SOFT);
    assertEquals(0, engine.titleState);
  }

  @Test
  public void moreGamesAndExitEndTheGame() throws Exception {
    game.press(GameHarness.DOWN, 4);
    game.press(GameHarness.FIRE);
    assertTrue(engine.exitRequested);

    game.quit();
    // Exiting ended the first run, so a new harness is started for the second case.
    game = GameHarness.start();
    // UP from entry 0 wraps to the last entry, 6.
    game.press(GameHarness.UP);
    game.press(GameHarness.RIGHT_SOFT);
    assertTrue(game.engine.exitRequested);
  }
}
