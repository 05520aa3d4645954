/*
 * Puts HR2 in room (1, 4) until an enemy's touch lowers health from 180 to below 170. Then it puts
 * him in room (1, 0), where no enemy is active, until health has risen at least 5 above that.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Enemies that touch HR2 raise his damage; it heals while none does. */
public class EnemiesTest {
  @Test
  public void enemiesDamageAndDamageHeals() throws Exception {
    MissionCanvas game = Phone.newGame();
    assertEquals(180, game.health);
    Phone.enter(1, 4, 40, 40);
    Phone.waitFor("an enemy's touch", () -> game.health < 170);
    assertTrue(game.enemyActive[0] || game.enemyActive[1] || game.enemyActive[2]);
    Phone.enter(1, 0, 40, 40);
    int damaged = game.health;
    Phone.waitFor("healing", () -> game.health >= damaged + 5);
    assertFalse(game.enemyActive[0] || game.enemyActive[1] || game.enemyActive[2]);
  }
}
