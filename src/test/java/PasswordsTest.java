import static org.junit.Assert.*;

import org.junit.Test;

/** Bluetooth device on an odd computer, 5 uses; infrared device on an even one, 7 uses. */
public class PasswordsTest {
  /**
   * Presses fire the given number of times and waits for stepCount to count each press.
   */
  static void use(MissionCanvas game, int times) throws Exception {
    for (int use = 1; use <= times; use++) {
      int count = game.stepCount + 1;
      // Waiting for animActive 0 before each press makes each use count on its own.
      Phone.waitFor("HR2 ready", () -> game.animActive == 0);
      Phone.key(Phone.FIRE, "use " + count, () -> game.stepCount == count);
    }
  }

  @Test
  public void devicesTakePasswordsFromTheirComputers() throws Exception {
    MissionCanvas game = Phone.newGame();
    // room (2, 0): the bluetooth device and the computer of password 2 (number 1, odd)
    Phone.key(Phone.RIGHT, "the bluetooth device", () -> game.itemsHeld[1]);
    Phone.key(Phone.RIGHT, "the computer", () -> game.playerX >= 56);
    Phone.pushAgainstWall(Phone.UP);
    // Four uses leave no password; the fifth sets bit 1, which is password 2.
    use(game, 4);
    assertEquals(0, game.passwords);
    use(game, 1);
    assertEquals(1 << 1, game.passwords);

    // room (1, 2): the infrared device and the computer of password 1 (number 0, even)
    Phone.enter(1, 2, 20, 40);
    Phone.key(Phone.RIGHT, "the infrared device", () -> game.itemsHeld[2]);
    Phone.key(Phone.LEFT, "the computer", () -> game.playerX <= 26);
    Phone.pushAgainstWall(Phone.UP);
    // the bluetooth device gets nothing from an infrared port
    Phone.key('0', "the bluetooth device", () -> game.currentItem == 1);
    Phone.key(Phone.FIRE, "HR2 to try", () -> game.animActive == 1);
    assertEquals(0, game.stepCount);
    Phone.key('0', "the infrared device", () -> game.currentItem == 2);
    // Six uses leave the passwords as they were; the seventh adds bit 0.
    use(game, 6);
    assertEquals(1 << 1, game.passwords);
    use(game, 1);
    assertEquals(1 << 1 | 1, game.passwords);
  }
}
