/*
 * Starts MissionSD and checks that every image the canvas holds is loaded, that loadStep has
 * reached 13 and that START GAME is the selected title item. It then ends the MIDlet with BACK and
 * waits for the phone to leave it.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
  @Test
  public void titleMenuWithEveryImageThenBackspaceExits() throws Exception {
    MissionCanvas game = Phone.start();
    Object[] images = { game.cardsImage, game.backgroundImage, game.starsImage, game.itemsImage,
        game.computersImage, game.heroImage, game.mainCompImage, game.buttonsImage, game.logoImage };
    for (Object image : images) assertNotNull(image);
    for (Object glyph : game.charImages) assertNotNull(glyph);
    for (Object digit : game.digitImages) assertNotNull(digit);
    assertEquals(13, game.loadStep);
    assertEquals("START GAME", game.menuItems[game.selectedItem]);

    Phone.key(Phone.BACK, "the MIDlet to end", () -> Phone.midlet.gameCanvas == null);
    Phone.waitFor("the phone to leave MissionSD", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
  }
}
