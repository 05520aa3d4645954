import static org.junit.Assert.*;

import org.junit.Test;

/** A card is taken with fire, the wrong card is refused, the right one opens the locked door. */
public class CardsTest {
  /**
   * Index 583 ((4 * 8 + 6) * 15 + 13) into levelData; the tile there holds 4 while the door is
   * locked and 6 once it is open.
   */
  static final int LOCKED_DOOR = (4 * 8 + 6) * 15 + 13;

  /** Takes card 0 in room (6, 2) and opens the locked door of room (6, 4) with it. */
  static void openLockedDoor(MissionCanvas game) throws Exception {
    Phone.enter(6, 2, 26, 20);
    Phone.key(Phone.FIRE, "card 0 taken", () -> game.heldCard == 0);
    Phone.enter(6, 4, 66, 58);
    Phone.key(Phone.FIRE, "the door open", () -> game.levelData[LOCKED_DOOR] == 6);
  }

  @Test
  public void wrongCardRefusedRightCardOpensTheLockedDoor() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.enter(3, 2, 40, 20);
    Phone.key(Phone.FIRE, "card 1 taken", () -> game.heldCard == 1);

    Phone.enter(6, 4, 66, 58);
    assertEquals(4, game.levelData[LOCKED_DOOR]);
    // The refusal shows only as statusTimer going above zero, so any earlier message must run out
    // first.
    Phone.waitFor("no message", () -> game.statusTimer == 0);
    Phone.key(Phone.FIRE, "CARD IS NOT ACCEPTED", () -> game.statusTimer > 0);
    assertEquals(4, game.levelData[LOCKED_DOOR]);
    Phone.pushAgainstWall(Phone.DOWN);
    assertEquals(4, game.mapRow);

    // card 0 in room (6, 2): taking it leaves card 1 in its place, one card at a time
    openLockedDoor(game);
    // Card 1 takes the slot of card 0 when card 0 is taken, since HR2 holds one card at a time.
    assertEquals(22 | 1 << 6, game.handSlots[1]);
    Phone.key(Phone.DOWN, "the central computer's room", () -> game.mapCol == 7 && game.mapRow == 7);
    Phone.key(Phone.UP, "the way back", () -> game.mapCol == 6 && game.mapRow == 4);
    assertEquals(60, game.playerY);
    assertEquals(3, game.playerX / 20);
  }
}
