import static org.junit.Assert.*;

import org.junit.Test;

/** Walking and the map: walls stop HR2, a side exit and a door lead on, each room costs energy. */
public class WalkTest {
  @Test
  public void wallsStopSideExitsAndDoorsLeadOn() throws Exception {
    MissionCanvas game = Phone.start();
    Phone.startGame("NEW  GAME A");
    assertEquals(1, game.mapCol);
    assertEquals(0, game.mapRow);
    int energy = game.energy;

    // the top row above the start is a wall: HR2 stops on y 20 and stays in the room
    Phone.pushAgainstWall(Phone.UP);
    // Against the top wall HR2 stops at y 20.
    assertEquals(20, game.playerY);
    assertEquals(0, game.mapRow);

    // the open right side leads into the room beside, for 2 energy
    Phone.key(Phone.RIGHT, "the room on the right", () -> game.mapCol == 2);
    assertEquals(0, game.mapRow);
    // HR2 enters the new room at its left edge, x below 10.
    assertTrue(game.playerX < 10);
    assertEquals(energy - 2, game.energy);

    // its right side is closed: HR2 stops before the edge
    Phone.pushAgainstWall(Phone.RIGHT);
    assertTrue(game.playerX < 90);
    assertEquals(2, game.mapCol);

    // back into the room just left costs 4
    Phone.key(Phone.LEFT, "the start room", () -> game.mapCol == 1);
    // energy - 6 is 2 for going right plus 4 for coming back.
    assertEquals(energy - 6, game.energy);

    // the door on the top row, column 1, leads to room (1, 2); its turn mirrors the column,
    // so HR2 arrives on the bottom row in column 3, at the door that leads back
    Phone.key(Phone.LEFT, "column 1", () -> game.playerX <= 30);
    Phone.key(Phone.UP, "the linked room", () -> game.mapRow == 2);
    assertEquals(1, game.mapCol);
    assertEquals(60, game.playerY);
    // x / 20 gives the column, so x 60 to 79 is column 3.
    assertEquals(3, game.playerX / 20);
    Phone.key(Phone.DOWN, "the start room again", () -> game.mapRow == 0);
    assertEquals(1, game.mapCol);
    assertEquals(20, game.playerY);
    assertEquals(1, game.playerX / 20);
  }
}
