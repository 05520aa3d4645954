/*
 * Takes the game out of play in two ways, through the MIDlet's pauseApp and by putting another
 * screen in its place. Each time, the game menu must open and BACK must return to play.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** When the phone pauses or hides the game, the game menu opens; back resumes play. */
public class PauseTest {
  @Test
  public void pauseAndHideOpenTheGameMenu() throws Exception {
    MissionCanvas game = Phone.newGame();
    MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
    Phone.waitFor("the game menu", () -> game.paused && game.menuId == 10);
    MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
    Phone.resume();

    Display display = Display.getDisplay(Phone.midlet);
    display.setCurrent(new Form("A call"));
    Phone.waitFor("the game menu", () -> game.paused && game.menuId == 10);
    // Waiting for isShown lets the canvas be current again before BACK is pressed.
    display.setCurrent(game);
    Phone.waitFor("the game shown", () -> game.isShown());
    Phone.resume();
    assertTrue(Phone.playing());
  }
}
