import game.engine.core.GameEngine;

import org.junit.After;
import org.junit.Before;

/** Each test starts the game afresh, with nothing saved, at its title menu, and quits it after. */
public abstract class GameTestCase {
  GameHarness game;
  GameEngine engine;

  @Before
  public void startGame() throws Exception {
    game = GameHarness.startFresh();
    engine = game.engine;
  }

  @After
  public void quitGame() throws Exception {
    game.quit();
  }
}
