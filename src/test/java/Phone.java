import java.util.concurrent.Callable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs MissionSD in MicroEmulator's headless device and presses its keys the way the phone does. */
public class Phone {
  /**
   * Key codes for the arrows, fire and back. Digit keys are sent as their characters, such as '0'.
   */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -8;
  public static MissionSD midlet;
  public static MissionCanvas game;
  static DisplayAccess display;

  /** Starts the MIDlet and waits for the title menu. */
  public static MissionCanvas start() throws Exception {
    Thread phone = new Thread() {
      public void run() {
        // MissionSD is loaded with the system class loader, so these tests share its classes and
        // can read its fields.
        Headless.main(new String[] { "--appclassloader", "system", "MissionSD" });
      }
    };
    // A daemon thread, so the emulator does not keep the JVM running after the tests.
    phone.setDaemon(true);
    phone.start();
    return started();
  }

  /** Waits for the MIDlet that the phone runs now, and for its title menu. */
  static MissionCanvas started() throws Exception {
    // The old MIDlet is excluded by reference, so a restart waits for the new one. gameCanvas must
    // be set before its fields are read.
    waitFor("MissionSD to start", () -> MIDletBridge.getCurrentMIDlet() instanceof MissionSD
        && MIDletBridge.getCurrentMIDlet() != midlet
        && ((MissionSD) MIDletBridge.getCurrentMIDlet()).gameCanvas != null);
    midlet = (MissionSD) MIDletBridge.getCurrentMIDlet();
    game = midlet.gameCanvas;
    display = MIDletBridge.getMIDletAccess().getDisplayAccess();
    waitFor("the title menu", () -> game.paused && game.menuId == 0 && !game.inLevel);
    return game;
  }

  public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
    // Polls every 10 ms for up to 60 seconds and fails the test with the reason on timeout.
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

  /** The game's thread is back in one of its loops that wait for keys, not drawing a screen. */
  static boolean idle() {
    Thread thread = game.mainThread;
    // With no game thread the stack is empty, and that counts as idle.
    StackTraceElement[] stack = thread == null ? new StackTraceElement[0] : thread.getStackTrace();
    // Only the top three frames are looked at. waitFrame may sit under a sleep or wait call; the
    // other loops must be on top.
    for (int frame = 0; frame < stack.length && frame < 3; frame++) {
      String method = stack[frame].getMethodName();
      if (method.equals("waitFrame")) return true;
      if (frame == 0 && (method.equals("handleInput") || method.equals("showScanner")
          || method.equals("runLevel") || method.equals("showSplash"))) return true;
    }
    return stack.length == 0;
  }

  public static void press(int key) throws Exception {
    // Keys go in only while idle, so a screen still being drawn cannot clear them.
    waitFor("the game to wait for keys", Phone::idle);
    display.keyPressed(key);
  }

  public static void release(int key) {
    display.keyReleased(key);
  }

  /**
   * Holds a key until the game shows what it should, then lets it go and waits for the game to
   * finish what the key started. A screen that is still being drawn clears the keys when it is
   * done, so a key it lost is pressed again.
   */
  public static void key(int key, String what, Callable<Boolean> condition) throws Exception {
    // Up to 20 presses of up to 3 seconds each. The key is released whether the condition was seen
    // or not.
    for (int tries = 0; tries < 20; tries++) {
      press(key);
      boolean seen = waitFor(condition, 3000);
      release(key);
      if (seen) {
        // Waiting for idle after a success keeps the next key from landing while a screen is
        // drawn.
        waitFor("the game to finish with the key", Phone::idle);
        return;
      }
    }
    Assert.fail("the game did not show " + what);
  }

  /** Moves the menu cursor to the item that starts with the label and selects it. */
  public static void choose(String label, String what, Callable<Boolean> then) throws Exception {
    waitFor("the menu", Phone::idle);
    // Fails after nine moves down without finding the label. Each move waits for the cursor to
    // change.
    for (int moves = 0; !game.menuItems[game.selectedItem].startsWith(label); moves++) {
      if (moves > 8) Assert.fail("no menu item " + label);
      int from = game.selectedItem;
      key(DOWN, "the cursor to move", () -> game.selectedItem != from);
    }
    key(FIRE, what, then);
  }

  public static boolean playing() {
    return game.inLevel && !game.paused;
  }

  /** A new game A, from wherever the phone is: started, on the title menu or in play. */
  public static MissionCanvas newGame() throws Exception {
    // game is null only before the first start in this JVM; later tests reuse the running MIDlet.
    if (game == null) start();
    else if (game.inLevel) quit();
    startGame("NEW  GAME A");
    return game;
  }

  /**
   * From the title menu: START GAME, then one of its four items. The first game of a start is
   * playing before the game loop has loaded its room, so this waits for the loop's first frame.
   */
  public static void startGame(String item) throws Exception {
    choose("START GAME", "the START GAME menu", () -> game.menuId == 1);
    choose(item, "the game", Phone::playing);
    frames(1);
  }

  public static void openGameMenu() throws Exception {
    key(BACK, "the game menu", () -> game.paused && game.menuId == 10);
  }

  public static void resume() throws Exception {
    key(BACK, "the game again", Phone::playing);
  }

  /** SAVE GAME from the game menu, and back to play. */
  public static void save() throws Exception {
    openGameMenu();
    choose("SAVE GAME", "the save screen", () -> game.menuId == 29);
    key(BACK, "the game menu", () -> game.menuId == 10);
    resume();
  }

  public static void quit() throws Exception {
    openGameMenu();
    choose("QUIT GAME", "the title menu", () -> game.menuId == 0 && !game.inLevel);
  }

  /** Puts HR2 in a room through the game's own fields and loadRoom(), while the game menu holds play. */
  public static void enter(int col, int row, int x, int y) throws Exception {
    openGameMenu();
    // The byte casts wrap any value above 127.
    game.mapCol = (byte) col;
    game.mapRow = (byte) row;
    game.playerX = (byte) x;
    game.playerY = (byte) y;
    // loadRoom() runs on the test thread while the game menu holds the game loop.
    game.loadRoom();
    resume();
  }

  /** Holds a direction until HR2 has stopped moving, the way a wall stops him. */
  public static void pushAgainstWall(int key) throws Exception {
    press(key);
    int place;
    do {
      // x * 256 + y packs both coordinates into one number, e.g. (40, 20) gives 10260. If it is
      // unchanged after eight frames, HR2 has stopped.
      place = game.playerX * 256 + game.playerY;
      frames(8);
    }
    while (game.playerX * 256 + game.playerY != place);
    release(key);
  }

  /** Lets the game run the given number of frames. */
  public static void frames(int count) throws Exception {
    for (int frame = 0; frame < count; frame++) {
      int before = game.frameCounter;
      // Any change of frameCounter counts as a frame, even a wrap or a reset.
      waitFor("a frame", () -> game.frameCounter != before);
    }
  }
}
