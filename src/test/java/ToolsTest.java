/*
 * Three games, one for each tool, each taken by walking right into its room. The repair tools
 * refill energy and are gone after one use. The laser gun stops an enemy and is dropped when its
 * charge ends, and the atomic belt turns on and off with 9 and is dropped when its timer ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Repair tools (3), laser gun (7) and atomic belt (9) do what the help says and run down. */
public class ToolsTest {
  @Test
  public void repairToolsRefreshEnergyOnce() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.enter(1, 4, 20, 40);
    Phone.key(Phone.RIGHT, "the repair tools", () -> game.repairTools == 1);
    assertEquals(6, game.currentItem);
    assertTrue(game.energy < 80);
    Phone.key('3', "the repair", () -> game.energy == 80);
    assertEquals(0, game.repairTools);
    assertFalse(game.itemsHeld[6]);
    // With the tools gone, the current item falls back to 0.
    Phone.waitFor("the next item", () -> game.currentItem == 0);
  }

  @Test
  public void laserGunStopsAnEnemyAndItsChargeRunsDown() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.enter(4, 6, 20, 40);
    Phone.key(Phone.RIGHT, "the laser gun", () -> game.laserGuns == 1);
    assertEquals(7, game.currentItem);
    Phone.waitFor("an enemy", () -> game.enemyActive[0] || game.enemyActive[1]);
    Phone.key('7', "a shot", () -> game.laserFiring);
    // enemyHitIndex names the enemy the shot hit, read before that enemy stops.
    int enemy = game.enemyHitIndex;
    assertTrue(enemy >= 0);
    Phone.waitFor("the enemy stopped", () -> !game.enemyActive[enemy] && !game.laserFiring);
    assertTrue(game.laserTimer < 400);

    Phone.openGameMenu();
    // A timer of 4, set while the game menu holds play, lets a single shot spend the gun.
    game.laserTimer = 4;
    Phone.resume();
    Phone.key('7', "a shot", () -> game.laserFiring);
    Phone.waitFor("the gun spent", () -> game.laserGuns == 0);
    assertFalse(game.itemsHeld[7]);
  }

  /** Takes the visor helmet in room (3, 4), then the atomic belt in the dark room (5, 6). */
  static void takeHelmetAndBelt(MissionCanvas game) throws Exception {
    Phone.enter(3, 4, 20, 40);
    Phone.key(Phone.RIGHT, "the visor helmet", () -> game.hasHelmet);
    Phone.enter(5, 6, 20, 40);
    Phone.key(Phone.RIGHT, "the atomic belt", () -> game.atomicBelts == 1);
  }

  @Test
  public void atomicBeltTurnsOnAndOffAndRunsDown() throws Exception {
    MissionCanvas game = Phone.newGame();
    takeHelmetAndBelt(game);
    assertEquals(8, game.currentItem);
    Phone.key('9', "the belt on", () -> game.beltActive);
    // Four frames with the belt on must lower its timer.
    int timer = game.beltTimer;
    Phone.frames(4);
    assertTrue(game.beltTimer < timer);
    Phone.key('9', "the belt off", () -> !game.beltActive);
    Phone.key('9', "the belt on", () -> game.beltActive);

    Phone.openGameMenu();
    // With 3 left, the timer runs out without any key, and the belt is dropped.
    game.beltTimer = 3;
    Phone.resume();
    Phone.waitFor("the belt spent", () -> game.atomicBelts == 0 && !game.beltActive);
    assertFalse(game.itemsHeld[8]);
  }
}
