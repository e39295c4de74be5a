/*
 * Drives chapter battles through the harness and checks them frame by frame, under the engine's
 * lock so the game's own loop cannot run between steps. The tests cover walking, the lessons,
 * sword and enemy blows, combos, levels, dialogue, the wave arrow, the boss bar and both kinds of
 * lightning. Each test enters a chapter with playChapter, or with playFirstWave when lessons and
 * opening dialogue must be out of the way. Then it pokes fields of the engine and its actors
 * directly and steps frames to see the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.script.ScriptData;
import game.engine.core.Actor;
import game.engine.core.GameEngine;

import org.junit.Test;

public class BattleTest extends GameTestCase {
  /**
   * Presses the key, runs the given number of frames with it down, then releases it, so movement
   * is measured per frame: holding RIGHT for 5 frames moves the hero 20, or 4 per frame.
   */
  void hold(int keyCode, int frames) {
    game.screen.keyPressed(keyCode);
    game.step(frames);
    game.screen.keyReleased(keyCode);
  }

  @Test
  public void heroWalksOverTheGroundWithinItsEdges() throws Exception {
    game.playChapter(0);

    synchronized (engine) {
      Actor hero = game.hero();
      int x = hero.x;
      // From the idle animation's last frame into the shorter walk.
      hero.frame = ScriptData.heroAnimations[1].length - 2;
      hold(GameHarness.RIGHT, 5);
      assertEquals(x + 20, hero.x);
      hold(GameHarness.LEFT, 1);
      assertEquals(-1, hero.facing);
      // Forty frames up and forty down both outrun the ground's edges, so the hero stops at 110
      // and 165 whatever the starting y.
      hold(GameHarness.UP, 40);
      assertEquals(110, hero.y);
      hold(GameHarness.DOWN, 40);
      assertEquals(165, hero.y);
      engine.render();
    }
  }

  @Test
  public void lessonsAdvanceOnlyWhenThePlayerDoesWhatTheySay() throws Exception {
    game.playChapter(0);

    synchronized (engine) {
      // Index lesson - 1 is the key each lesson expects, and lesson % 7 is the next lesson's key,
      // which wraps for lesson 7 to RIGHT, the first lesson's key.
      int[] keys = {
          GameHarness.RIGHT, GameHarness.LEFT, GameHarness.UP, GameHarness.DOWN, GameHarness.FIRE, GameHarness.KEY_3,
          GameHarness.KEY_9
      };

      for (int lesson = 1; lesson <= 7; ++lesson) {
        assertEquals(lesson, engine.stats[38]);
        // Another lesson's key first: it does not count.
        game.press(keys[lesson % keys.length]);
        game.press(keys[lesson - 1]);
        game.step(30);
        // Finishing a lesson must not start the wave: the wave only starts after the two LEFT_SOFT
        // presses below.
        assertFalse(engine.waveStarted);
      }

      game.press(GameHarness.LEFT_SOFT);
      assertEquals(0, engine.stats[38]);
      assertEquals(GameEngine.STATUS, engine.screenState);
      game.press(GameHarness.LEFT_SOFT);
      game.step(1);
      assertTrue(engine.waveStarted);
    }
  }

  @Test
  public void swordHurtsTheEnemyAheadAndKillsForExperience() throws Exception {
    game.playFirstWave(0);

    synchronized (engine) {
      Actor hero = game.hero();
      Actor enemy = game.enemyAhead();
      enemy.hp = 100;
      game.press(GameHarness.FIRE);
      assertEquals(100 - Math.max(1, hero.attack - enemy.defence), enemy.hp);

      // Setting anim to 1 before each further swing matches what killEnemies does. The second
      // swing, at an enemy 30 behind the hero, must leave its hp as the first swing left it.
      hero.anim = 1;
      enemy.x = hero.x - 30 * hero.facing;
      game.press(GameHarness.FIRE);
      assertEquals(100 - Math.max(1, hero.attack - enemy.defence), enemy.hp);

      hero.anim = 1;
      // Reading the count and experience before the killing blow lets the test check that the dead
      // enemy is removed and its experience value is added.
      int count = engine.actorCount;
      int experience = engine.experience;
      enemy = game.enemyAhead();
      enemy.hp = 1;
      game.press(GameHarness.FIRE);
      assertEquals(count - 1, engine.actorCount);
      assertEquals(experience + enemy.experience, engine.experience);
    }
  }

  @Test
  public void comboChainsOnePlusTheFirstSkillsPoints() throws Exception {
    game.playFirstWave(0);

    synchronized (engine) {
      // With 2 points in the first skill the longest chain seen, comboCount + 1, is expected to be
      // 3: one plus the points.
      engine.stats[52] = 2;
      int longest = 0;

      for (int frame = 0; frame < 40; ++frame) {
        game.press(GameHarness.FIRE);
        game.step(1);
        longest = Math.max(longest, engine.comboCount + 1);
      }

      assertEquals(3, longest);
    }
  }

  @Test
  public void enemyInReachStrikesTheHero() throws Exception {
    game.playFirstWave(0);

    synchronized (engine) {
      Actor hero = game.hero();
      Actor enemy = game.enemyAhead();
      // Cutting actorCount to 2 leaves only this enemy in skills[1], so the single blow in 9
      // frames is the only hp the hero loses.
      engine.actorCount = 2;
      engine.skills[1] = enemy;
      game.step(9);
      assertEquals(hero.maxHp - Math.max(1, enemy.attack - hero.defence), hero.hp);
      engine.render();
    }
  }

  @Test
  public void experienceRaisesTheLevelByTheTable() throws Exception {
    game.playFirstWave(0);

    synchronized (engine) {
      Actor hero = game.hero();
      // Setting hp to 1 first proves that the level-up refills hp to the next table row's value,
      // not just adds to it.
      hero.hp = 1;
      // Experience is one short of levelTable[0][5], so any kill reaches level 2, row 1 of the
      // table, and grants one point into stats[57].
      engine.experience = ScriptData.levelTable[0][5] - 1;
      game.enemyAhead().hp = 1;
      game.press(GameHarness.FIRE);
      int[] row = ScriptData.levelTable[1];
      assertEquals(2, hero.level);
      assertEquals(row[0], hero.hp);
      assertEquals(row[2], hero.attack);
      assertEquals(row[3], hero.defence);
      assertEquals(1, engine.stats[57]);
    }
  }

  @Test
  public void dialogueIsToldLineByLineToItsEnd() throws Exception {
    game.playChapter(1);

    synchronized (engine) {
      // After 7 frames scene 1 is running and stats[22] is 1. Within it, stats[19] counts
      // paragraphs, stats[20] lines, and stats[21] alternates as p % 2, while each FIRE tells one
      // line.
      game.step(7);
      assertEquals(1, engine.scene);
      assertEquals(1, engine.stats[22]);
      String[][] paragraphs = ScriptData.dialogueLines[1];

      for (int p = 0; p < paragraphs.length; ++p) {
        assertEquals(p % 2, engine.stats[21]);

        for (int line = 0; line < paragraphs[p].length; ++line) {
          assertEquals(p, engine.stats[19]);
          assertEquals(line, engine.stats[20]);
          engine.render();
          game.press(GameHarness.FIRE);
        }
      }

      assertEquals(-1, engine.scene);
      assertEquals(0, engine.stats[22]);
    }
  }

  @Test
  public void goArrowShowsOnceAWaveIsClearedUntilTheHeroWalksOn() throws Exception {
    game.playFirstWave(1);

    synchronized (engine) {
      // Eighty frames of RIGHT leave the hero short of x 176 while enemies remain; only after they
      // die does stats[25] show 20 and walking on advance to wave 1 and scene 2.
      hold(GameHarness.RIGHT, 80);
      assertTrue(game.hero().x < 176);
      game.killEnemies();
      game.step(1);
      assertEquals(20, engine.stats[25]);
      hold(GameHarness.RIGHT, 20);
      assertEquals(1, engine.wave);
      assertEquals(0, engine.stats[25]);
      assertEquals(2, engine.scene);
    }
  }

  @Test
  public void lastWaveBringsTheBossWithItsBar() throws Exception {
    game.playFirstWave(0);

    synchronized (engine) {
      game.killEnemies();
      game.step(1);
      // Placing the hero at x 200 after the last wave is cleared walks it on, and two frames bring
      // in an actor of kind 2, whose hp fills the bar in stats[33] and stats[31].
      game.hero().x = 200;
      game.step(2);
      Actor boss = null;

      for (int i = 1; i < engine.actorCount; ++i) {
        boss = engine.skills[i].kind == 2 ? engine.skills[i] : boss;
      }

      assertEquals(boss.maxHp, engine.stats[33]);
      boss.hp -= 10;
      game.step(1);
      assertEquals(boss.hp, engine.stats[31]);
      assertEquals(0, engine.stats[34]);
      engine.render();
    }
  }

  @Test
  public void skyLightningStrikesWhereTheHeroStoodUntilTimeRunsOut() throws Exception {
    game.playFirstWave(2);

    synchronized (engine) {
      Actor hero = game.hero();
      assertEquals(1, engine.stats[40]);
      // In chapter 2, stats[40] is 1 and the clock in stats[41] starts within (290, 300]. Each 25
      // frames a bolt of 200 hits where the hero stood, so moving 40 aside before the next bolt
      // keeps hp at maxHp - 200.
      assertTrue(engine.stats[41] > 290 && engine.stats[41] <= 300);
      engine.render();
      // The aura keeps the enemies' blows off; the first bolt fell as the time began.
      engine.stats[48] = 1000;
      game.step(8);
      assertEquals(hero.maxHp - 200, hero.hp);
      game.step(25 - 8);
      hero.x += 40;
      game.step(8);
      assertEquals(hero.maxHp - 200, hero.hp);

      // Dropping timeLeft to 60 ends the time in one frame: both stats clear and no enemy is left.
      engine.timeLeft = 60;
      game.step(1);
      assertEquals(0, engine.stats[41]);
      assertEquals(0, engine.stats[40]);
      assertNull(game.enemyAhead());
    }
  }

  @Test
  public void arrowKeysSteerTheLightningCrossOntoEnemies() throws Exception {
    game.playFirstWave(5);

    synchronized (engine) {
      Actor hero = game.hero();
      int x = hero.x;
      int crossX = engine.stats[59];
      assertEquals(2, engine.stats[40]);
      // With stats[40] at 2 the arrow keys move the cross in stats[59] 6 per frame, 18 over 3
      // frames, and leave the hero where it stood.
      hold(GameHarness.RIGHT, 3);
      assertEquals(crossX + 18, engine.stats[59]);
      assertEquals(x, hero.x);
      Actor enemy = game.enemyAhead();
      enemy.x = engine.stats[59];
      enemy.y = engine.stats[60];
      enemy.hp = 1000;
      enemy.timer = 50;
      engine.actorCount = 2;
      engine.skills[1] = enemy;
      // Steps 25 - stats[0] % 25 frames, for instance 7 when stats[0] is 43, so the strike lands
      // at the next multiple of 25. It is expected to take 100 - defence from the enemy placed on
      // the cross.
      game.step(25 - engine.stats[0] % 25);
      assertEquals(1000 - (100 - enemy.defence), enemy.hp);
      engine.render();
    }
  }
}
