/*
 * Runs three games into game over, each started from the title menu the one before ends on. The
 * first has energy forced to 2, the second has health forced to 1 in an enemy room, and the third
 * has the clock set to its last minute.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Game over for too much damage, for no energy and for no time left, then the title menu. */
public class GameOverTest {
  static void gameOverThenTitle(MissionCanvas game) throws Exception {
    Phone.waitFor("game over", () -> game.waiting && game.paused);
    assertEquals("GAME OVER", game.menuTitle);
    Phone.key(Phone.FIRE, "the title menu", () -> game.menuId == 0 && !game.inLevel);
  }

  @Test
  public void gameOverForDamageEnergyAndTime() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.openGameMenu();
    game.energy = 2;
    Phone.resume();
    // Leaving a room costs 2 energy, as WalkTest checks, so one step right takes the forced 2 down
    // to zero.
    Phone.key(Phone.RIGHT, "the next room", () -> game.energy <= 0);
    gameOverThenTitle(game);

    Phone.startGame("NEW  GAME A");
    Phone.enter(1, 4, 40, 40);
    Phone.openGameMenu();
    game.health = 1;
    Phone.resume();
    gameOverThenTitle(game);
    assertTrue(game.health <= 0);

    Phone.startGame("NEW  GAME A");
    Phone.openGameMenu();
    game.minutesLeft = 1;
    game.frameCounter = 240;
    Phone.resume();
    gameOverThenTitle(game);
    assertEquals(0, game.minutesLeft);
  }
}
