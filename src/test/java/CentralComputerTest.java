/*
 * Enters the central computer's room twice in one new game, once with no passwords and once with
 * all of them, and follows the second visit through the ending back to the title menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The central computer with all eight passwords starts the ending; without them it asks for them. */
public class CentralComputerTest {
  @Test
  public void endingWithEightPasswordsOnly() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.enter(7, 7, 46, 20);
    assertFalse(game.levelCleared);
    assertTrue(game.statusTimer > 0);
    Phone.press(Phone.FIRE);
    Phone.waitFor("fire taken", () -> game.commandPending == 0);
    Phone.release(Phone.FIRE);
    Phone.frames(4);
    assertFalse(game.transitionPending);

    Phone.openGameMenu();
    // 0xff sets all eight password bits, written while the game menu holds play.
    game.passwords = (byte) 0xff;
    Phone.resume();
    Phone.enter(7, 7, 46, 20);
    assertTrue(game.levelCleared);
    Phone.key(Phone.FIRE, "the ending", () -> game.transitionPending);
    Phone.waitFor("HR2 walking to the computer", () -> game.playerX == 60);
    Phone.key(Phone.FIRE, "the title menu", () -> game.menuId == 0 && !game.inLevel);
    assertFalse(game.transitionPending);
  }
}
