import static org.junit.Assert.*;

import org.junit.Test;

/** New game A and B; load game A and B, an empty slot as a new game, a saved one as saved. */
public class StartGameTest {
  @Test
  public void newAndLoadGameInBothSlots() throws Exception {
    MissionCanvas game = Phone.start();
    // An empty slot A loads as a new game: column 1, x 40, ten saves.
    Phone.startGame("LOAD GAME A");
    assertEquals(1, game.mapCol);
    assertEquals(40, game.playerX);
    assertEquals(10, game.savesLeft);
    Phone.key(Phone.RIGHT, "the room on the right", () -> game.mapCol == 2);
    Phone.save();
    assertEquals(9, game.savesLeft);
    // slot A ends with the marker 29 at byte 115, slot B at 231
    assertEquals(29, game.saveBuffer[115]);
    // Saving slot A leaves slot B's marker at 0.
    assertEquals(0, game.saveBuffer[231]);
    // Byte 106 holds mapCol, which is 2 after the move right.
    assertEquals(2, game.saveBuffer[106]);
    Phone.quit();

    Phone.startGame("NEW  GAME B");
    assertEquals(1, game.mapCol);
    assertEquals(10, game.savesLeft);
    Phone.save();
    assertEquals(29, game.saveBuffer[231]);
    Phone.quit();

    Phone.startGame("LOAD GAME A");
    assertEquals(2, game.mapCol);
    assertEquals(0, game.mapRow);
    // savesLeft comes back from the slot as well.
    assertEquals(9, game.savesLeft);
    Phone.quit();

    Phone.startGame("LOAD GAME B");
    assertEquals(1, game.mapCol);
    assertEquals(9, game.savesLeft);
  }
}
