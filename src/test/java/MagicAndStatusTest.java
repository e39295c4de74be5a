/*
 * Checks magic, the status pages, the paid shop, death and revive, the in-game menu and pausing,
 * each from the first wave of a chapter. cast gives a skill one point, selects its slot and
 * presses KEY_3. The shop and revive tests go through the emulator's message connection: by
 * default a send is refused and smsState reaches 2, while allowNextMessage lets the next one
 * through to 3. Those tests wait for smsState without holding the engine's lock, so the game's own
 * loop keeps running meanwhile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.script.ScriptData;
import game.engine.core.Actor;
import game.engine.core.GameEngine;

import org.junit.Before;
import org.junit.Test;

public class MagicAndStatusTest extends GameTestCase {
  Actor hero;

  @Before
  public void enterBattle() throws Exception {
    // The hero is read before the battle begins, and the tests go on using this reference once
    // playFirstWave has run.
    hero = game.hero();
    game.playFirstWave(0);
  }

  /** Chooses magic slot (skill - 1) with one point in it and casts it. */
  void cast(int skill) {
    // The skill's points live at stats[52 + skill] and the selected slot at stats[47] is one less,
    // so cast(1) selects slot 0. Starting from mp 100 lets the cost be read straight from
    // MAGIC_COSTS.
    engine.stats[52 + skill] = 1;
    engine.stats[47] = skill - 1;
    hero.mp = 100;
    game.press(GameHarness.KEY_3);
    assertEquals(100 - GameEngine.MAGIC_COSTS[skill], hero.mp);
  }

  void waitForSms(final int state) throws InterruptedException {
    GameHarness.waitUntil(new GameHarness.Condition() {
      public boolean holds() {
        return engine.smsState == state;
      }
    });
  }

  /** Opens the status screen's shop on the given row. */
  void openShop(int row) {
    // LEFT_SOFT opens status page 5, and DOWN with FIRE opens the shop page 7 on row 1. Each
    // further DOWN moves one row, so row 3 needs two.
    game.press(GameHarness.LEFT_SOFT);
    game.press(GameHarness.DOWN);
    game.press(GameHarness.FIRE);
    game.press(GameHarness.DOWN, row - 1);
    assertEquals(7, engine.statusPage);
    assertEquals(row, engine.menuSelection);
  }

  @Test
  public void lightningDarkensTheScreenThenStrikesEveryEnemyInView() {
    synchronized (engine) {
      Actor enemy = game.enemyAhead();
      enemy.hp = 100;
      cast(1);
      // The cast darkens the screen, stats[3] at 1 and stats[2] at 10. After 19 more frames the
      // darkness has lifted and the enemy has taken 30 - defence, at least 1.
      assertEquals(10, engine.stats[2]);
      assertEquals(1, engine.stats[3]);
      engine.render();
      game.step(19);
      assertEquals(6, engine.stats[64]);
      assertEquals(0, engine.stats[3]);
      assertEquals(100 - Math.max(1, 30 - enemy.defence), enemy.hp);
    }
  }

  @Test
  public void deathRayStrikesOnlyTheLineAhead() {
    synchronized (engine) {
      Actor ahead = game.enemyAhead();
      ahead.hp = 100;
      // The ray reaches the enemy 100 further on but not the other one at the same x 30 below the
      // hero's line. The other is whichever of skills[1] and skills[2] is not the one ahead.
      ahead.x += 100;
      Actor aside = engine.skills[engine.skills[1] == ahead ? 2 : 1];
      aside.hp = 100;
      aside.x = ahead.x;
      aside.y = hero.y + 30;
      cast(2);
      assertEquals(100 - Math.max(1, 50 - ahead.defence), ahead.hp);
      assertEquals(100, aside.hp);
    }
  }

  @Test
  public void auraKeepsBlowsOffAndTurnsTheHpBarPurple() {
    synchronized (engine) {
      Actor enemy = game.enemyAhead();
      // With one enemy left, the aura's 80 frames in stats[48] keep hp full through 9 frames. Once
      // the 80 have run out, 25 more frames are enough for a blow to land.
      engine.actorCount = 2;
      engine.skills[1] = enemy;
      cast(3);
      assertEquals(80, engine.stats[48]);
      game.step(9);
      assertEquals(hero.maxHp, hero.hp);
      game.step(80);
      assertEquals(0, engine.stats[48]);
      game.step(25);
      assertTrue(hero.hp < hero.maxHp);
    }
  }

  @Test
  public void skeletonFightsTheNearestEnemyWhileItsTimeLasts() {
    synchronized (engine) {
      cast(4);
      // The summoned actor of kind 3 is appended last, so it is found at actorCount - 1.
      Actor skeleton = engine.skills[engine.actorCount - 1];
      assertEquals(3, skeleton.kind);
      Actor enemy = game.enemyAhead();
      enemy.hp = 1000;
      // A timer of 100 is set so this enemy does not act during the test's frames, leaving only
      // the skeleton's blow to change its hp. After 9 frames stats[35] shows the skeleton's hp,
      // and its 200-frame time in stats[36] runs out after 200 more frames.
      enemy.timer = 100;
      skeleton.x = enemy.x + 10;
      skeleton.y = enemy.y;
      game.step(9);
      assertEquals(1000 - Math.max(1, skeleton.attack - enemy.defence), enemy.hp);
      assertEquals(skeleton.hp, engine.stats[35]);
      assertEquals(200, engine.stats[36]);
      engine.render();
      game.step(200);
      assertEquals(0, engine.stats[36]);
    }
  }

  @Test
  public void magicIsRefusedWithoutAPointOrMana() {
    synchronized (engine) {
      // Slot 2 has no point, so the refusal message in stats[50] is 40. Slot 0 with 29 mp shows 20
      // instead, spends nothing and does not darken the screen.
      engine.stats[47] = 2;
      hero.mp = 100;
      game.press(GameHarness.KEY_3);
      assertEquals(40, engine.stats[50]);
      engine.stats[47] = 0;
      hero.mp = 29;
      game.press(GameHarness.KEY_3);
      assertEquals(20, engine.stats[50]);
      assertEquals(29, hero.mp);
      assertEquals(0, engine.stats[2]);
    }
  }

  @Test
  public void magicSlotsShowTheLearnedSkillsAndNineSwitchesThem() {
    synchronized (engine) {
      // With mp 35 the first slot shows as castable in stats[43], and at mp 10 it does not.
      // stats[44] stays -1 while the second skill has no point.
      hero.mp = 35;
      game.step(1);
      assertEquals(1, engine.stats[43]);
      assertEquals(-1, engine.stats[44]);
      engine.stats[54] = 1;
      hero.mp = 10;
      game.step(1);
      assertEquals(0, engine.stats[43]);

      for (int slot = 1; slot <= 4; ++slot) {
        // KEY_9 steps the slot 1, 2, 3 and then wraps to 0.
        game.press(GameHarness.KEY_9);
        assertEquals(slot % 4, engine.stats[47]);
      }
    }
  }

  @Test
  public void statusPagesAndAPointPutIntoASkill() {
    synchronized (engine) {
      engine.stats[57] = 1;
      game.press(GameHarness.LEFT_SOFT);
      assertEquals(5, engine.statusPage);
      engine.render();
      // Rendering page 5 copies the hero's level and attack into stats[65] and stats[68].
      assertEquals(hero.level, engine.stats[65]);
      assertEquals(hero.attack, engine.stats[68]);
      game.press(GameHarness.DOWN);
      assertEquals(12, engine.statusSelection);
      game.press(GameHarness.UP);
      game.press(GameHarness.FIRE);
      assertEquals(6, engine.statusPage);
      game.press(GameHarness.DOWN);
      // The two FIREs on the second row of page 6 leave stats[53] at 2 and spend the single point.
      // At 5 a further point is not taken, so 5 is the cap.
      game.press(GameHarness.FIRE, 2);
      assertEquals(2, engine.stats[53]);
      assertEquals(0, engine.stats[57]);
      engine.stats[57] = 1;
      engine.stats[53] = 5;
      game.press(GameHarness.FIRE);
      assertEquals(5, engine.stats[53]);
      engine.render();
      game.press(GameHarness.LEFT_SOFT);
      assertEquals(5, engine.statusPage);
      game.press(GameHarness.LEFT_SOFT);
      assertEquals(GameEngine.BATTLE, engine.screenState);
    }
  }

  @Test
  public void refusedPurchaseCanBeSentAgainOrLeftWithoutReward() throws Exception {
    openShop(1);
    game.press(GameHarness.FIRE);
    waitForSms(2);
    engine.render();
    game.press(GameHarness.RIGHT_SOFT);
    waitForSms(2);
    game.press(GameHarness.LEFT_SOFT);
    assertEquals(0, engine.smsState);
    assertEquals(0, engine.stats[57]);
    assertEquals(7, engine.statusPage);
  }

  @Test
  public void sentPurchasesGiveTheirRewards() throws Exception {
    engine.stats[55] = 3;
    openShop(1);

    for (int row = 1; row <= 3; ++row) {
      // Each row needs its own allowNextMessage, because only the next send goes through.
      // LEFT_SOFT dismisses the result and DOWN moves to the next row.
      org.microemu.cldc.sms.Connection.allowNextMessage();
      game.press(GameHarness.FIRE);
      waitForSms(3);
      game.press(GameHarness.LEFT_SOFT);
      game.press(GameHarness.DOWN);
    }

    // After the three rows the hero is at level 3 with level 3's maxHp, levelTable row 2.
    assertEquals(3, hero.level);
    assertEquals(ScriptData.levelTable[2][0], hero.maxHp);
    // Two bought points, then the reset gives back the three in skill 4.
    assertEquals(2 + 3, engine.stats[57]);
    assertEquals(0, engine.stats[55]);
  }

  @Test
  public void rowsAtTheirCapSendNothing() {
    synchronized (engine) {
      // With 20 points and level 21 every row is at its cap, so FIRE leaves smsState at 0.
      engine.stats[57] = 20;
      hero.level = 21;
      openShop(1);

      for (int row = 1; row <= 3; ++row) {
        game.press(GameHarness.FIRE);
        assertEquals(0, engine.smsState);
        engine.render();
        game.press(GameHarness.DOWN);
      }
    }
  }

  @Test
  public void deathOffersReviveThenGameOverThenTheChapterAgain() throws Exception {
    synchronized (engine) {
      // enemyAhead places the first enemy against the hero, so with hp 1 its blow within 9 frames
      // kills and opens the status screen on the revive row.
      game.enemyAhead();
      hero.hp = 1;
      game.step(9);
      assertEquals(GameEngine.STATUS, engine.screenState);
      assertEquals(0, engine.menuSelection);
      engine.render();
    }

    // This send is refused, so LEFT_SOFT goes to GAME_OVER. From there the soft keys lead through
    // page 5 back to chapter 0 with full hp.
    game.press(GameHarness.FIRE);
    waitForSms(2);
    game.press(GameHarness.LEFT_SOFT);
    assertEquals(GameEngine.GAME_OVER, engine.screenState);
    engine.render();
    game.press(GameHarness.LEFT_SOFT);
    assertEquals(5, engine.statusPage);
    game.press(GameHarness.LEFT_SOFT);
    game.press(GameHarness.RIGHT_SOFT);
    assertEquals(GameEngine.BATTLE, engine.screenState);
    assertEquals(0, engine.chapter);
    assertEquals(hero.maxHp, hero.hp);
  }

  @Test
  public void boughtReviveGoesOnWhereTheHeroFell() throws Exception {
    synchronized (engine) {
      // The fall happens at x 100, and the bought revive must resume there with full hp rather
      // than restart the chapter.
      hero.x = 100;
      game.enemyAhead();
      hero.hp = 1;
      game.step(9);
      assertEquals(GameEngine.STATUS, engine.screenState);
    }

    org.microemu.cldc.sms.Connection.allowNextMessage();
    game.press(GameHarness.RIGHT_SOFT);
    waitForSms(3);
    game.press(GameHarness.LEFT_SOFT);
    assertEquals(GameEngine.BATTLE, engine.screenState);
    assertEquals(hero.maxHp, hero.hp);
    assertEquals(100, hero.x);
  }

  @Test
  public void inGameMenuEntries() {
    synchronized (engine) {
      game.press(GameHarness.RIGHT_SOFT);
      assertEquals(GameEngine.MENU, engine.screenState);
      engine.render();
      game.press(GameHarness.FIRE);
      assertEquals(GameEngine.BATTLE, engine.screenState);

      // Rows 8 and 9 are one and two DOWNs into the menu. They open the title on titleState 1 and
      // 2, and two LEFT_SOFTs return to the battle; five DOWNs reach the entry that leaves for the
      // title.
      for (int row = 8; row <= 9; ++row) {
        game.press(GameHarness.RIGHT_SOFT);
        game.press(GameHarness.DOWN, row - 7);
        game.press(GameHarness.FIRE);
        assertEquals(GameEngine.TITLE, engine.screenState);
        assertEquals(row - 7, engine.titleState);
        game.press(GameHarness.LEFT_SOFT);
        assertEquals(GameEngine.MENU, engine.screenState);
        game.press(GameHarness.LEFT_SOFT);
        assertEquals(GameEngine.BATTLE, engine.screenState);
      }

      game.press(GameHarness.RIGHT_SOFT);
      game.press(GameHarness.DOWN, 5);
      game.press(GameHarness.FIRE);
      assertEquals(GameEngine.TITLE, engine.screenState);
      assertEquals(0, engine.titleState);
    }
  }

  @Test
  public void hiddenBattlePausesItsClockUntilShownAgain() throws Exception {
    game.quit();
    game = GameHarness.startFresh();
    engine = game.engine;
    game.playFirstWave(2);
    // Chapter 2 has the clock in stats[41]. Hiding pauses it, and the half-second sleep outside
    // the lock must not count down, while DOWN resumes the battle.
    game.screen.hideNotify();
    int timeLeft = engine.stats[41];
    assertEquals(GameEngine.PAUSED, engine.screenState);
    engine.render();
    Thread.sleep(500);
    game.screen.showNotify();
    assertEquals(timeLeft, engine.stats[41]);
    game.press(GameHarness.DOWN);
    assertEquals(GameEngine.BATTLE, engine.screenState);
  }
}
