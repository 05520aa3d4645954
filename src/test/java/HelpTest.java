/*
 * Walks the help screens from the title menu: each of four screens is paged with RIGHT or LEFT,
 * where selectedItem holds the first row shown, and BACK returns to the help menu. ABOUT then
 * opens from the title menu and closes again.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Help screens (control keys, game story, items, objects) page by page, and about. */
public class HelpTest {
  @Test
  public void helpScreensPageAndAbout() throws Exception {
    MissionCanvas game = Phone.start();
    Phone.choose("HELP", "the help menu", () -> game.menuId == 3);
    Phone.choose("CONTROL KEYS", "the control keys", () -> game.menuId == 20);
    // The first RIGHT on this screen moves the first shown row from 0 to 7.
    Phone.key(Phone.RIGHT, "page 2", () -> game.selectedItem == 7);
    Phone.key(Phone.LEFT, "page 1", () -> game.selectedItem == 0);
    Phone.key(Phone.BACK, "the help menu", () -> game.menuId == 3);

    // the game story: the four pages of TextResources, twelve rows each
    Phone.choose("GAME STORY", "the game story", () -> game.menuId == 21);
    // Pages 2 to 4 start at rows 12, 24 and 36, so each RIGHT moves on twelve rows.
    for (int page = 1; page < 4; page++) {
      int row = page * 12;
      Phone.key(Phone.RIGHT, "page " + (page + 1), () -> game.selectedItem == row);
    }
    Phone.key(Phone.BACK, "the help menu", () -> game.menuId == 3);
    Phone.choose("ITEMS", "the items", () -> game.menuId == 22);
    Phone.key(Phone.RIGHT, "page 2", () -> game.selectedItem == 7);
    Phone.key(Phone.BACK, "the help menu", () -> game.menuId == 3);
    Phone.choose("OBJECTS", "the objects", () -> game.menuId == 23);
    Phone.key(Phone.RIGHT, "page 2", () -> game.selectedItem == 7);
    Phone.key(Phone.BACK, "the help menu", () -> game.menuId == 3);
    // A second BACK leaves the help menu for the title menu, where ABOUT is chosen.
    Phone.key(Phone.BACK, "the title menu", () -> game.menuId == 0);

    // Both the menu id and the title must match before ABOUT counts as shown.
    Phone.choose("ABOUT", "about", () -> game.menuId == 28 && game.menuTitle.equals("ABOUT"));
    Phone.key(Phone.BACK, "the title menu", () -> game.menuId == 0);
  }
}
