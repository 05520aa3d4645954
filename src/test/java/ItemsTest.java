import static org.junit.Assert.*;

import org.junit.Test;

/** Walking onto an item takes it and makes it the current item; 0 changes the current item. */
public class ItemsTest {
  @Test
  public void walkingOntoAnItemTakesItAndZeroChangesTheCurrentItem() throws Exception {
    MissionCanvas game = Phone.newGame();
    assertEquals(0, game.currentItem);
    Phone.key(Phone.RIGHT, "the bluetooth device taken", () -> game.itemsHeld[1]);
    assertEquals(1, game.currentItem);
    // itemType drops to 0 once the room's item is taken, and a status message starts.
    assertEquals(0, game.itemType);
    assertTrue(game.statusTimer > 0);

    Phone.enter(1, 2, 20, 40);
    Phone.key(Phone.RIGHT, "the infrared device taken", () -> game.itemsHeld[2]);
    assertEquals(2, game.currentItem);
    // Key 0 steps through the held items: with items 1 and 2 held it goes 2, 1, 2.
    Phone.key('0', "the next item", () -> game.currentItem == 1);
    Phone.key('0', "the next item", () -> game.currentItem == 2);

    // an item of types 1 to 5 is taken once: it is gone when HR2 comes back
    Phone.enter(2, 0, 20, 40);
    assertEquals(0, game.itemType);
  }
}
