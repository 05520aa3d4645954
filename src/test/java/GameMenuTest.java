import static org.junit.Assert.*;

import org.junit.Test;

/** The game menu saves ten times and then no more, shows the status report, goes back or quits. */
public class GameMenuTest {
  @Test
  public void saveTenTimesStatusReportBackAndQuit() throws Exception {
    MissionCanvas game = Phone.newGame();
    // Ten saves use up every save. The eleventh, made after moving, must write nothing.
    for (int save = 1; save <= 10; save++) {
      Phone.save();
      assertEquals(10 - save, game.savesLeft);
    }
    Phone.key(Phone.RIGHT, "the room on the right", () -> game.mapCol == 2);
    Phone.save();
    assertEquals(0, game.savesLeft);
    // Byte 106 still holds column 1 from the earlier saves, not column 2.
    assertEquals("the game saved before", 1, game.saveBuffer[106]);

    Phone.openGameMenu();
    Phone.choose("STATUS REPORT", "the status report", () -> game.menuId == 26);
    Phone.key(Phone.BACK, "the game menu", () -> game.menuId == 10);
    Phone.resume();
    assertEquals(2, game.mapCol);
    Phone.quit();
    assertFalse(game.inLevel);
    assertNull(game.elementsImage1);
  }
}
