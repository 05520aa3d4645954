import static org.junit.Assert.*;

import org.junit.Test;

/** The save slot: a saved game brings back its items, its card and the doors it opened; a new game does not. */
public class SaveSlotTest {
  @Test
  public void aSavedSlotKeepsItemsCardAndOpenedDoors() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.key(Phone.RIGHT, "the bluetooth device", () -> game.unlockedLevels[1]);
    CardsTest.openLockedDoor(game);
    Phone.save();
    Phone.quit();

    Phone.startGame("NEW  GAME B");
    assertEquals(4, game.levelData[CardsTest.LOCKED_DOOR]);
    assertFalse(game.unlockedLevels[1]);
    assertEquals(-1, game.heldCard);
    Phone.quit();

    Phone.startGame("LOAD GAME A");
    assertEquals(6, game.levelData[CardsTest.LOCKED_DOOR]);
    assertTrue(game.unlockedLevels[1]);
    assertEquals(1, game.currentLevel);
    assertEquals(0, game.heldCard);
    assertEquals(6, game.mapCol);
    assertEquals(4, game.mapRow);
    Phone.key(Phone.DOWN, "the central computer's room", () -> game.mapCol == 7 && game.mapRow == 7);
  }
}
