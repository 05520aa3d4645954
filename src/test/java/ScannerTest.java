import static org.junit.Assert.*;

import org.junit.Test;

/** Key 1 shows the door scanner's screen for the room; fire goes back to play. */
public class ScannerTest {
  @Test
  public void scannerShowsTheRoomAndGoesBack() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.enter(3, 2, 20, 40);
    Phone.key(Phone.RIGHT, "the door scanner", () -> game.itemsHeld[3]);
    // Key 1 with the scanner held pauses play on a screen titled for the room.
    Phone.key('1', "the scan screen", () -> game.waitingForInput);
    assertEquals("SCAN ROOM 20", game.menuTitle);
    assertTrue(game.paused);
    Phone.key(Phone.FIRE, "play again", () -> Phone.playing() && !game.waitingForInput);
    assertEquals(3, game.mapCol);
  }
}
