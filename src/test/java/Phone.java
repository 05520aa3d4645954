import java.util.concurrent.Callable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs MissionSD in MicroEmulator's headless device and presses its keys the way the phone does. */
public class Phone {
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -8;
  public static MissionSD midlet;
  public static MissionCanvas game;
  static DisplayAccess display;

  /** Starts the MIDlet and waits for the title menu. */
  public static MissionCanvas start() throws Exception {
    Thread phone = new Thread() {
      public void run() {
        Headless.main(new String[] { "--appclassloader", "system", "MissionSD" });
      }
    };
    phone.setDaemon(true);
    phone.start();
    waitFor("MissionSD to start", () -> MIDletBridge.getCurrentMIDlet() instanceof MissionSD
        && ((MissionSD) MIDletBridge.getCurrentMIDlet()).gameCanvas != null);
    midlet = (MissionSD) MIDletBridge.getCurrentMIDlet();
    game = midlet.gameCanvas;
    display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    waitFor("the title menu", () -> game.paused && game.menuId == 0 && !game.inLevel);
    return game;
  }

  public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    if (!waitFor(condition, 60000)) Assert.fail("timed out waiting for " + what);
  }

  static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.call()) {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(10);
    }
    return true;
  }

  public static void press(int key) {
    display.keyPressed(key);
  }

  public static void release(int key) {
    display.keyReleased(key);
  }

  /**
   * Holds a key until the game shows what it should, then lets it go. A screen that is still
   * being drawn clears the keys when it is done, so a key it lost is pressed again.
   */
  public static void key(int key, String what, Callable<Boolean> condition) throws Exception {
    for (int tries = 0; tries < 20; tries++) {
      press(key);
      boolean seen = waitFor(condition, 3000);
      release(key);
      if (seen) return;
    }
    Assert.fail("the game did not show " + what);
  }
}
