import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The energy regenerator refills energy; a dark room stays dark until the visor helmet. */
public class RegeneratorTest {
  /** The colour the canvas paints at a point of the room's top row, beside the still game menu. */
  static int wallColour(MissionCanvas game) throws Exception {
    Phone.openGameMenu();
    // The point (10, 58) is read from a 176 × 220 image painted by the canvas.
    Image screen = Image.createImage(176, 220);
    game.paint(screen.getGraphics());
    int[] pixel = new int[1];
    screen.getRGB(pixel, 0, 1, 10, 28 + 30, 1, 1);
    Phone.resume();
    // The alpha byte is masked off, so only the RGB colour is compared.
    return pixel[0] & 0xffffff;
  }

  @Test
  public void regeneratorRefillsAndTheHelmetLightsADarkRoom() throws Exception {
    MissionCanvas game = Phone.newGame();
    assertTrue(game.energy < 80);
    // At the start, pushing up reaches the regenerator, where fire refills energy to 80.
    Phone.pushAgainstWall(Phone.UP);
    Phone.key(Phone.FIRE, "energy refilled", () -> game.energy == 80);

    Phone.enter(5, 6, 20, 40);
    assertEquals(0, game.bgColor);
    Phone.key(Phone.RIGHT, "HR2 past the belt", () -> game.playerX >= 60);
    // Walking past the belt in the dark did not take it.
    assertEquals(0, game.atomicBelts);
    assertEquals(0, wallColour(game));

    ToolsTest.takeHelmetAndBelt(game);
    assertNotEquals(0, wallColour(game));
  }
}
