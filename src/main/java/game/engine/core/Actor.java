package game.engine.core;

/**
 * One actor of a battle: the hero (kind 0), an enemy (1), a boss (2), the summoned skeleton (3)
 * or a short-lived spell effect (4). GameEngine.skills holds them, the hero at 0.
 */
public class Actor {
  public int kind;
  public int x;
  public int y;
  /** 1 facing right, -1 facing left. */
  public int facing = 1;
  public int hp;
  public int maxHp;
  public int mp;
  public int attack;
  public int defence;
  public int level = 1;
  /** Experience a fallen enemy gives. */
  public int experience;
  /** Sprite set and, for the hero, the ScriptData.heroAnimations animation with its frame. */
  public int set;
  public int anim;
  public int frame;
  /** Counts frames of the current action: a strike's wind-up, a hurt flash, an effect's life. */
  public int timer;

  public Actor(int kind, int x, int y) {
    this.kind = kind;
    this.x = x;
    this.y = y;
  }
}
