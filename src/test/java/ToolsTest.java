import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: repair tools (3), laser gun (7) and atomic belt (9) do what the help says and run down. */
public class ToolsTest {
  @Test
  public void repairToolsRefreshEnergyOnce() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.enter(1, 4, 20, 40);
    Phone.key(Phone.RIGHT, "the repair tools", () -> game.extraCount == 1);
    assertEquals(6, game.currentLevel);
    assertTrue(game.energy < 80);
    Phone.key('3', "the repair", () -> game.energy == 80);
    assertEquals(0, game.extraCount);
    assertFalse(game.unlockedLevels[6]);
    Phone.waitFor("the next item", () -> game.currentLevel == 0);
  }

  @Test
  public void laserGunStopsAnEnemyAndItsChargeRunsDown() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.enter(4, 6, 20, 40);
    Phone.key(Phone.RIGHT, "the laser gun", () -> game.leftSupply == 1);
    assertEquals(7, game.currentLevel);
    Phone.waitFor("an enemy", () -> game.enemyActive[0] || game.enemyActive[1]);
    Phone.key('7', "a shot", () -> game.leftActive);
    int enemy = game.enemyHitIndex;
    assertTrue(enemy >= 0);
    Phone.waitFor("the enemy stopped", () -> !game.enemyActive[enemy] && !game.leftActive);
    assertTrue(game.leftTimer < 400);

    Phone.openGameMenu();
    game.leftTimer = 4;
    Phone.resume();
    Phone.key('7', "a shot", () -> game.leftActive);
    Phone.waitFor("the gun spent", () -> game.leftSupply == 0);
    assertFalse(game.unlockedLevels[7]);
  }

  /** Takes the visor helmet in room (3, 4), then the atomic belt in the dark room (5, 6). */
  static void takeHelmetAndBelt(MissionCanvas game) throws Exception {
    Phone.enter(3, 4, 20, 40);
    Phone.key(Phone.RIGHT, "the visor helmet", () -> game.hasKey);
    Phone.enter(5, 6, 20, 40);
    Phone.key(Phone.RIGHT, "the atomic belt", () -> game.rightSupply == 1);
  }

  @Test
  public void atomicBeltTurnsOnAndOffAndRunsDown() throws Exception {
    MissionCanvas game = Phone.newGame();
    takeHelmetAndBelt(game);
    assertEquals(8, game.currentLevel);
    Phone.key('9', "the belt on", () -> game.rightActive);
    int timer = game.rightTimer;
    Phone.frames(4);
    assertTrue(game.rightTimer < timer);
    Phone.key('9', "the belt off", () -> !game.rightActive);
    Phone.key('9', "the belt on", () -> game.rightActive);

    Phone.openGameMenu();
    game.rightTimer = 3;
    Phone.resume();
    Phone.waitFor("the belt spent", () -> game.rightSupply == 0 && !game.rightActive);
    assertFalse(game.unlockedLevels[8]);
  }
}
