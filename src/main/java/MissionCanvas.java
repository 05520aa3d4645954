/*
 * Runs a room-by-room action game on a MIDP GameCanvas: it loads images and saved settings behind
 * a progress bar, shows a logo and menus, then plays the rooms of an 8x8 map, where the player, up
 * to three enemies, doors, cards, items and computers share a 5x4 grid of 20-unit cells. Every
 * screen is drawn into an off-screen back buffer that paint copies to the display; during a level
 * the play area sits 28 pixels below a header image. Two threads run the same run method: the
 * first loads resources, blocks in the menu loop and then drives the game loop, while the second
 * only wakes it with notify once every frameDelay milliseconds. Key callbacks set volatile flags
 * that the menu loop and the frame loop poll and reset. Game progress is packed into a 116-byte
 * slot, and two slots plus the settings are stored together as the one record of a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MissionCanvas extends GameCanvas implements Runnable {
  /**
   * Raw key codes compared against keyCode in keyPressed and keyReleased. During play the left one
   * acts as the action key and the right one opens the in-game menu; while paused they post
   * commandPending 5 and 6, and 6 means back.
   */
  public int leftSoftKey = -666;
  public int rightSoftKey = -8;
  /**
   * Everything is drawn into backBuffer and only paint touches the display; statusBuffer holds a
   * 176x9 black strip with the current status message, which drawFrame lays over the top of the
   * frame while statusTimer counts down.
   */
  private Image   backBuffer, statusBuffer;
  private Graphics backGraphics, statusGraphics;
  /**
   * Screen and view are both 176x220, so the centring offsets used by paint come out as 0;
   * textOffsetX is the horizontal centre used for font text.
   */
  private int      screenWidth, screenHeight, textOffsetX, viewWidth, viewHeight, offsetX,
      offsetY;
  public boolean    loaded;
  public RecordStore recordStore               = null;
  public boolean    resourcesLoaded            = false;
  /**
   * saveData is one 116-byte game slot and saveIndex is its read/write cursor. saveBuffer holds
   * two such slots back to back, at offsets 0 and 116, and is stored whole as the one record; its
   * bytes 110 to 113 carry speed and the three option flags, which falls inside the four bytes
   * that saveGame skips in slot 0.
   */
  public byte[]     saveData, saveBuffer;
  public int        saveIndex;
  public boolean    quitRequested              = false;
  /**
   * While true, keyPressed only records digit keys in pressedKey and does not turn fire or number
   * keys into commands; the scanner screen sets it while it waits.
   */
  public boolean    waitingForInput            = false;
  /**
   * Counts splash loading stages: each pass of the loading loop handles the stage equal to
   * loadStep, then the bar shows loadStep * 100 / 13 percent.
   */
  public int        loadStep                   = 0;
  public Image      elementsImage1;
  public Image      elementsImage2;
  public Image      cardsImage;
  public Image      aliensImage;
  public Image      itemsImage;
  public Image      computersImage;
  public Image      heroImage;
  public Image      mainCompImage;
  public Image      statBarImage;
  /**
   * Glyph images cut from strips in showSplash: charImages is indexed by character minus 'A',
   * digitImages by digit value.
   */
  public Image[]    charImages;
  public Image[]    digitImages;
  public Image      buttonsImage;
  public Image      starsImage;
  public Image      backgroundImage;
  public Image      logoImage;
  /**
   * Top-left offsets of each 36x52 room element within its sheet, indexed by cell type. Types 0 to
   * 15 lie on a 4x4 grid of elementsImage1, and types from 16 start again at the top-left of
   * elementsImage2. For example, type 6 is taken from x 72, y 52, and type 17 from x 36, y 0 of
   * the second sheet.
   */
  private static final int[] elementOffsetX = { 0, 36, 72, 108, 0, 36, 72, 108, 0, 36, 72, 108, 0, 36, 72,
      108, 0, 36, 72, 108, 0, 36, 72, 108, 0, 36 };
  private static final int[] elementOffsetY = { 0, 0, 0, 0, 52, 52, 52, 52, 104, 104, 104, 104, 156, 156, 156,
      156, 0, 0, 0, 0, 52, 52, 52, 52, 104, 104 };
  public Font    font;
  public int     fontHeight;
  public boolean redrawNeeded = true;
  /**
   * Room background colour, which loadRoom picks from colorPalette using the top three bits of
   * room byte 7; 0 makes the room dark unless the helmet is held.
   */
  public int     bgColor;
  public int[]   colorPalette = { 0, 0x6b0000, 0x4000, 0x4040, 0x330055, 0x3000, 0x40, 0x404040 };
  /**
   * The pacing thread loops only while it is the current loopThread, so stopThreads ends it by
   * clearing the field; waitFrame only waits while loopThread is set.
   */
  public Thread  mainThread, loopThread;
  /**
   * Milliseconds the pacing thread waits between notifies, derived from speed by updateSpeed.
   */
  public int     frameDelay;
  /**
   * 2 while runLevel is playing a room; 9, set by stopThreads, ends gameLoop.
   */
  public int     gameState;
  /**
   * Current room on an 8x8 map. The room index row * 8 + col addresses 15 bytes of levelData, 8
   * bytes of tileFlags and one door byte of saveData.
   */
  public byte    mapCol, mapRow;
  /**
   * levelOffset is the start of the current room's 15 bytes in levelData. lastLevelOffset holds
   * the offset of the room left before this one, so loadRoom can tell when the player walks
   * straight back into it.
   */
  public int     levelOffset, lastLevelOffset;
  /**
   * Player feet position in room units: x runs 0 to 90 across five 20-unit columns, and the
   * walkable band is y 20 to 60. Drawing scales these by cellWidth / 20 and cellHeight / 20.
   */
  public byte    playerX, playerY;
  /**
   * Per-enemy state for the three slots: the delay before appearing, a behaviour counter, type,
   * position, per-frame step and animation row.
   */
  public byte[]  enemyDelay = new byte[3], enemyFrame = new byte[3],
      enemyType = new byte[3], enemyX = new byte[3], enemyY = new byte[3], enemyDX = new byte[3],
      enemyDY = new byte[3], enemyAnim = new byte[3];
  public boolean[] enemyActive       = new boolean[3];
  /**
   * Stays set while consecutive rooms have spawn bit 0, so that enemy reappears at the player's
   * position instead of at a random place.
   */
  public boolean   spawnedFlag       = false;
  /**
   * Direction key states shared with the key callbacks: 1 is pressed and not yet handled, 2 is
   * held, 3 is released before being handled (so runLevel still takes one step), and 0 is idle.
   */
  public volatile byte leftKeyState   = 0;
  public volatile byte rightKeyState  = 0;
  public volatile byte upKeyState     = 0;
  public volatile byte downKeyState   = 0;
  /**
   * Pending command: 1 is action or menu select, while 5 (left soft key) and 6 (right soft key,
   * back) are posted only while paused. It is cleared on key release and after each use.
   */
  public volatile byte commandPending = 0;
  /**
   * Non-zero asks runLevel to switch currentItem to the next held item.
   */
  public byte      changeItem        = 0;
  public int       pressedKey;
  /**
   * levelData holds 64 rooms of 15 cells. tileFlags holds 64 rooms of four door pairs: the even
   * byte keeps the card number needed in bits 0 to 4 and a locked flag in bit 5. The odd byte
   * keeps the target column in bits 0 to 2, the target row in bits 3 to 5 and a turn code in bits
   * 6 and 7.
   */
  public byte[]    levelData;
  public byte[]    tileFlags;
  /**
   * handSlots gives each card its place: bits 0 to 5 are a room index and bits 6 and 7 a column.
   * handBackup keeps the placement read from the map, for newGame.
   */
  public byte[]    handSlots, handBackup;
  /**
   * Wall line coefficients per grid cell, 5 columns by 4 rows, written by setWall; a cell where
   * all three are zero has no wall.
   */
  public byte[][]  lineA, lineB, lineC;
  public Random    random            = new Random(System.currentTimeMillis());
  /**
   * cardX is the x of the card lying in this room; roomCard is that card's index, or 12 when none
   * lies here.
   */
  public int       cardX;
  public byte      roomCard;
  /**
   * Item and computer state of the current room, set by loadRoom. computerPassword 10 marks a room
   * with no computer, and passwords keeps one bit per computer already solved.
   */
  public byte      itemY, itemX, computerX, computerPassword, itemType, itemSlot,
      passwords, computerFrame;
  public byte      blinkPhase        = 0;
  /**
   * stepCount counts tool hits on this room's computer. animFrame, animActive, dropX and dropFrame
   * drive the tool animation in drawAim. heldCard is the card being carried, or -1 for none.
   */
  public byte      stepCount, animFrame = 0, animActive, dropX, dropFrame, heldCard;
  /**
   * Game speed from 0 to 20, chosen on screen 27; updateSpeed turns it into frameDelay.
   */
  public byte      speed             = 11;
  /**
   * Option flags, each 0 or 1, toggled on the options menu and saved with speed in bytes 110 to
   * 113 of saveBuffer.
   */
  public byte      sfxEnabled        = 1;
  public byte      vibraEnabled      = 0;
  public byte      lightEnabled      = 0;
  /**
   * Saves still allowed in this game: newGame sets it to 10, and getDialogState uses one per save.
   */
  public byte      savesLeft;
  /**
   * Indexed by item type, where 1 to 8 are the types that can be picked up; currentItem 0 means no
   * item is selected.
   */
  public boolean[] itemsHeld;
  /**
   * The Taken fields are bit masks with one bit per item column, so a consumable picked up there
   * is not offered again. atomicBelts, laserGuns and repairTools count the ones carried.
   */
  public byte      regeneratorsTaken, atomicBeltsTaken, laserGunsTaken, repairToolsTaken,
      currentItem, atomicBelts, laserGuns, repairTools;
  /**
   * Remaining time of the active belt and laser, counted down from 400 by runLevel and drawn as
   * bars by drawBonusBars.
   */
  public int       beltTimer, laserTimer;
  /**
   * Energy runs 0 to 80 and falls on each room change; reaching 0 ends the game.
   */
  public byte      energy;
  public boolean   hasHelmet         = false, beltActive = false, laserFiring = false;
  public byte      walkFrame         = 0, moveDirection = 0;
  /**
   * 0 forces drawFrame to redraw the health bar once.
   */
  public byte      hudDrawn;
  /**
   * health runs 0 to 180. minutesLeft drops by one every 250 frames counted in frameCounter.
   * Either reaching 0 ends the game.
   */
  public int       health, minutesLeft, frameCounter;
  /**
   * Loop and mode flags. transitionPending runs the ending sequence and waiting holds a blocking
   * wait loop. paused makes runLevel open the menu and gameLoop skip play, and inLevel selects the
   * in-level layout for paint and menus.
   */
  public boolean   transitionPending = false, waiting = false, paused = false,
      introActive    = true, inLevel = false, ready  = false;
  public MissionSD  midlet;
  public int       saveOffset;
  /**
   * Pixels per 20 room units, horizontally and vertically: a position p in room units is drawn at
   * p * 36 / 20 or p * 52 / 20.
   */
  public int       cellWidth  = 36;
  public int       cellHeight = 52;
  /**
   * menuId selects the screen: 0 is the main bar, 1 to 3 are list menus, 10 is the in-game menu
   * and 20 to 29 are info pages. The arrow direction fields select the soft-key button images;
   * rightArrowDir 2 on the main bar makes the back command exit.
   */
  public byte      menuId, leftArrowDir, rightArrowDir, menuItemCount;
  /**
   * selectedItem is the highlighted row in list menus and the first row of the page on info
   * screens; visibleRows is the page height.
   */
  public int       menuWidth, menuHeight, menuX, menuY, visibleRows, rightArrowX,
      selectedItem;
  public String    menuTitle;
  public String[]  menuItems  = new String[6];
  /**
   * Frames left to show the status strip; showStatus sets it to 50.
   */
  public byte      statusTimer;
  /**
   * Red, yellow and green for the bars, chosen by band. energy / 27 gives 0 below 27, 1 up to 53
   * and 2 up to 80; health / 62 splits 180 the same way.
   */
  private static final int[] barColors = { 0xff0000, 0xffff00, 0xc000 };
  /**
   * enemyHitIndex is the enemy the laser locks on to (-1 for none), and enemyHitTimer is the
   * frames left before that enemy is removed. hitFlag is 1 when a tool use hit a computer and is
   * reused by drawPlayer for a sprite offset; tempX and tempY are scratch values.
   */
  public int       enemyHitIndex, enemyHitTimer, hitFlag, tempX, tempY;
  private static final boolean[] blockedTiles = { false, false, false, false, true, true, true, true,
      false, false, true, true, false, false, true, true };
  private static final byte[]    tileTurns    = { 0, 1, 2, 3, 7, 6, 5, 4, 4, 5, 3, 2, 6, 7, 1, 0 };
  /**
   * Set by loadRoom in room 7,7 once all eight password bits are set; the action at top column 2
   * then starts the ending.
   */
  public boolean                 levelCleared;
  /**
   * Frames left before the hurt sound may play again.
   */
  public int                     hitCooldown  = 0;

  /**
   * Asks the midlet to pause when the canvas is hidden during play; nothing is done when a menu
   * has already paused the game.
   */
  protected void hideNotify() {
    if (midlet != null && !paused) {
      midlet.pauseApp();
    }
  }

  /**
   * Builds the buffers and arrays, applies the default speed and light before any saved settings
   * exist, and starts the loading thread. The constructor therefore returns before any image is
   * loaded.
   */
  public MissionCanvas(MissionSD midlet) {
    // false keeps key events flowing to keyPressed and keyReleased, which drive all input.
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    fontHeight = font.getHeight();
    updateSpeed();
    applyLight();
    // A zeroed slot has no marker 29 in its last byte, so it reads as an empty slot.
    saveData = new byte[116];
    saveBuffer = new byte[2 * saveData.length];
    for (int idx = 0; idx < saveData.length; idx++) {
      saveData[idx] = 0;
    }
    itemsHeld = new boolean[9];
    levelData = new byte[960];
    tileFlags = new byte[512];
    handSlots = new byte[12];
    handBackup = new byte[12];
    lineA = new byte[5][4];
    lineB = new byte[5][4];
    lineC = new byte[5][4];
    screenWidth = 176;
    screenHeight = 220;
    textOffsetX = screenWidth / 2;
    charImages = new Image[30];
    digitImages = new Image[10];
    viewWidth = 176;
    viewHeight = 220;
    offsetX = (viewWidth - screenWidth) >> 1;
    offsetY = (viewHeight - screenHeight) >> 1;
    // The back buffer keeps the whole screen between frames; parts that are not redrawn stay as
    // they were.
    backBuffer = Image.createImage(screenWidth, screenHeight);
    backGraphics = backBuffer.getGraphics();
    statusBuffer = Image.createImage(176, 9);
    statusGraphics = statusBuffer.getGraphics();
    statusGraphics.setColor(0);
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    backGraphics.setFont(font);
    // The new thread calls run, which first shows the splash and then plays.
    mainThread = new Thread(this);
    mainThread.start();
  }

  /**
   * Loads one resource per pass of the loop and redraws the bar after each, until the logo exists
   * at stage 11; any exception ends the loading early. Then the map is read once, the logo is
   * shown for up to 3.5 seconds, and the main menu takes over the thread until a game is started.
   */
  private void showSplash() {
    if (!loaded) {
      backGraphics.setColor(0xffffff);
      backGraphics.fillRect(0, 0, screenWidth, screenHeight);
      try {
        while (logoImage == null) {
          Image sprite;
          if (loadStep == 0) cardsImage = Image.createImage("/pics/cards.png");
          if (loadStep == 1) backgroundImage = Image.createImage("/pics/natpis.png");
          if (loadStep == 2) starsImage = Image.createImage("/pics/stars.png");
          if (loadStep == 3) itemsImage = Image.createImage("/pics/items.png");
          if (loadStep == 4) computersImage = Image.createImage("/pics/computers.png");
          if (loadStep == 5) heroImage = Image.createImage("/pics/hr2.png");
          if (loadStep == 6) mainCompImage = Image.createImage("/pics/maincomp.png");
          if (loadStep == 7) {
            // cut the glyph strip into single 8x7 letters
            sprite = Image.createImage("/pics/chars.png");
            // Each glyph sits 7 pixels lower on the strip than the one before, so drawing the
            // strip shifted up by idx * 7 into an 8x7 image keeps only glyph idx.
            for (int idx = 0; idx < 30; idx++) {
              charImages[idx] = Image.createImage(8, 7);
              charImages[idx].getGraphics().drawImage(sprite, 0, -idx * 7, Graphics.LEFT
                  | Graphics.TOP);
            }
            sprite = null;
          }
          // The digit strip is cut the same way into 7x7 images, with digit n at y n * 7.
          if (loadStep == 8) {
            sprite = Image.createImage("/pics/numbers.png");
            for (int idx = 0; idx < 10; idx++) {
              digitImages[idx] = Image.createImage(7, 7);
              digitImages[idx].getGraphics().drawImage(sprite, 0, -idx * 7, Graphics.LEFT
                  | Graphics.TOP);
            }
            sprite = null;
          }
          if (loadStep == 9) buttonsImage = Image.createImage("/pics/buttons.png");
          if (loadStep == 10) {
            // Without a record the buffer is zeroed, so neither slot carries the marker and
            // loading either one starts a new game. With a record, bytes 110 to 113 restore speed
            // and the three options, which are applied at once.
            if (!readRecord(saveBuffer)) {
              for (int idx = 0; idx < saveBuffer.length; idx++) saveBuffer[idx] = 0;
            }
            else {
              speed = saveBuffer[110];
              sfxEnabled = saveBuffer[111];
              vibraEnabled = saveBuffer[112];
              lightEnabled = saveBuffer[113];
              updateSpeed();
              applyLight();
            }
          }
          if (loadStep == 11) logoImage = Image.createImage("/pics/logo.png");
          loadStep++;
          // loadStep has already been incremented, so the bar reaches 12 * 100 / 13 = 92 percent
          // when the logo loads and 100 percent after the map stage below.
          drawLoadingBar(loadStep * 100 / 13);
          repaint();
          serviceRepaints();
          try {
            Thread.sleep(1);
          }
          catch (Exception e) {
            System.out.println("\n\nerror running MIDlet!!!\n");
          }
        }
        // The map is read only once per run; handBackup keeps the card places from it, because
        // play moves cards around in handSlots.
        if (!resourcesLoaded) {
          loadMap();
          resourcesLoaded = true;
          for (int idx = 0; idx < handSlots.length; idx++) handBackup[idx] = handSlots[idx];
        }
        loadStep++;
        drawLoadingBar(loadStep * 100 / 13);
        repaint();
        serviceRepaints();
      }
      catch (IOException error) {}
      catch (Exception error) {}
      // The wait polls the volatile key flags in a busy loop. Any direction or command key ends it
      // early and is discarded by clearInput, so it does not also act on the menu.
      long startTime = Calendar.getInstance().getTime().getTime();
      backGraphics.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      repaint();
      serviceRepaints();
      clearInput();
      while (Calendar.getInstance().getTime().getTime() - startTime < 3500) {
        if (leftKeyState != 0 || rightKeyState != 0 || upKeyState != 0 || downKeyState != 0
            || commandPending != 0) {
          clearInput();
          break;
        }
      }
      // openMenu plus handleInput block here until a game is loaded; loaded is set only after that
      // returns.
      introActive = false;
      openMenu(0);
      handleInput();
      loaded = true;
    }
  }

  /**
   * Shows select and exit. Removing all four commands first keeps any of them from being listed
   * twice, and a NullPointerException is swallowed.
   */
  private void useMainCommands() {
    try {
      removeCommand(midlet.selectCommand);
      removeCommand(midlet.backCommand);
      removeCommand(midlet.menuCommand);
      removeCommand(midlet.exitCommand);
      addCommand(midlet.selectCommand);
      addCommand(midlet.exitCommand);
    }
    catch (NullPointerException e) {}
  }

  /**
   * Shows select and back for submenus and info screens, removing all four commands first in the
   * same way.
   */
  private void useBackCommands() {
    try {
      removeCommand(midlet.selectCommand);
      removeCommand(midlet.backCommand);
      removeCommand(midlet.menuCommand);
      removeCommand(midlet.exitCommand);
      addCommand(midlet.selectCommand);
      addCommand(midlet.backCommand);
    }
    catch (NullPointerException e) {}
  }

  /**
   * Leaves only the menu command during play.
   */
  private void useMenuCommand() {
    try {
      removeCommand(midlet.selectCommand);
      removeCommand(midlet.backCommand);
      removeCommand(midlet.menuCommand);
      removeCommand(midlet.exitCommand);
      addCommand(midlet.menuCommand);
    }
    catch (NullPointerException e) {}
  }

  /**
   * Opens a menu by id: texts supplies the title and item labels, and the widest label sets the
   * width. Id 0 is drawn as the bottom bar and other ids get a box. It also sets paused, so
   * runLevel stops moving things until handleInput returns.
   */
  public void openMenu(int id) {
    paused = true;
    menuId = (byte) id;
    // The main menu asked for during a level becomes the in-game menu 10.
    if (menuId == 0 && inLevel) {
      menuId = 10;
    }
    leftArrowDir = 0;
    rightArrowDir = 1;
    if (menuId == 0) {
      rightArrowDir = 2;
    }
    menuItemCount = midlet.texts.getItemCount(menuId);
    menuWidth = 0;
    menuTitle = midlet.texts.getMenuLabel(menuId, -1);
    for (int item = 0; item < menuItemCount; item++) {
      menuItems[item] = midlet.texts.getMenuLabel(menuId, item);
      // Options items 1 to 3 get an on/off suffix taken from label 4 + value, so value 0 uses
      // label 4 and value 1 uses label 5.
      if (menuId == 2 && item > 0) {
        byte optionValue;
        if (item == 1) {
          optionValue = sfxEnabled;
        }
        else if (item == 2) {
          optionValue = vibraEnabled;
        }
        else {
          optionValue = lightEnabled;
        }
        menuItems[item] = menuItems[item]
            + midlet.texts.getMenuLabel(menuId, optionValue + 4);
      }
      if (menuItems[item].length() > menuWidth) {
        menuWidth = menuItems[item].length();
      }
    }
    // Width is 8 pixels per glyph plus 40; a widest label of 10 characters gives 10 * 8 + 40 = 120
    // pixels.
    menuWidth = menuWidth * 8 + 40;
    if (menuId == 0) {
      useMainCommands();
      drawTitleBar();
    }
    else {
      useBackCommands();
      layoutMenu();
    }
  }

  /**
   * Draws the main menu as a 13-pixel bar at the bottom of the logo: the first item is centred
   * between two arrows, with the two soft-key buttons at the ends. The selection is reset to 0.
   */
  private void drawTitleBar() {
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (logoImage != null) {
      backGraphics.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    backGraphics.setColor(0);
    backGraphics.fillRect(0, 207, 176, 13);
    selectedItem = 0;
    drawCenteredText(menuItems[selectedItem], 210);
    backGraphics.setColor(0x8888FF);
    backGraphics.drawLine(1, 218, 174, 218);
    backGraphics.drawLine(1, 208, 174, 208);
    // Each soft-key button is a clipped window on the buttons sheet; the sheet's draw position
    // picks which button shows through.
    backGraphics.setClip(1, 211, 23, 5);
    backGraphics.drawImage(buttonsImage, 1, 209, Graphics.LEFT | Graphics.TOP);
    backGraphics.setClip(152, 211, 23, 5);
    backGraphics.drawImage(buttonsImage, 146, 195, Graphics.LEFT | Graphics.TOP);
    drawArrow(36, 211, 1);
    drawArrow(137, 211, 0);
    repaint();
    serviceRepaints();
    clearInput();
  }

  /**
   * Lays out a boxed list 12 pixels per item plus 32 high, centred on screen in the menus and
   * within the 156-pixel play area during a level. For example, 4 items give 80 pixels and,
   * outside a level, menuY = (220 - 80) / 2 = 70.
   */
  private void layoutMenu() {
    menuHeight = menuItemCount * 12 + 32;
    if (!inLevel) {
      menuX = (screenWidth - menuWidth) / 2;
      menuY = (screenHeight - menuHeight) / 2;
    }
    else {
      menuX = (screenWidth - menuWidth) / 2;
      menuY = (156 - menuHeight) / 2;
    }
    drawMenuBox(true);
    selectedItem = 0;
    // Draws the arrows around item 0 without overdrawing old ones, since there are none yet.
    moveCursor(false, 0);
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    for (int row = 0; row < menuItemCount; row++) {
      // Rows are 11 pixels apart from menuY + 22, the same spacing moveCursor uses for its arrows.
      drawCenteredText(menuItems[row], menuY + 22 + row * 11);
    }
    repaint();
    serviceRepaints();
    clearInput();
  }

  /**
   * Draws the background (the logo in menus, the current room frame in a level), then a black box
   * with a double border, the title set into the top border, and the two soft-key buttons at the
   * bottom corners.
   */
  private void drawMenuBox(boolean redraw) {
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (logoImage != null) {
      backGraphics.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    }
    else {
      // With no logo a level is running, so the room is redrawn with its HUD as the backdrop.
      redrawNeeded = true;
      drawFrame();
    }
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    backGraphics.setColor(0);
    backGraphics.fillRect(menuX, menuY, menuWidth, menuHeight);
    backGraphics.setColor(0x8888FF);
    backGraphics.drawRect(menuX - 1, menuY - 1, menuWidth + 1, menuHeight + 1);
    backGraphics.drawRect(menuX + 1, menuY + 3, menuWidth - 3, menuHeight - 5);
    backGraphics.drawLine(menuX + 1, menuY + 6, menuX + menuWidth - 3, menuY + 6);
    backGraphics.setColor(0);
    // Blanks the border lines under the title, at 8 pixels per glyph, so the title sits in a gap.
    backGraphics.fillRect((screenWidth - menuTitle.length() * 8) / 2 - 1, menuY + 3,
        menuTitle.length() * 8 + 1, 7);
    drawCenteredText(menuTitle, menuY + 2);
    backGraphics.setClip(menuX + 1, menuY + menuHeight - 8, 29, 7);
    // Button rows on the sheet are 7 pixels apart, and the arrow direction fields pick the row.
    backGraphics.drawImage(buttonsImage, menuX + 1, menuY + menuHeight - 8 - leftArrowDir
        * 7, Graphics.LEFT | Graphics.TOP);
    backGraphics.setClip(menuX + menuWidth - 30, menuY + menuHeight - 8, 29, 7);
    backGraphics.drawImage(buttonsImage, menuX + menuWidth - 30, menuY + menuHeight - 8
        - rightArrowDir * 7, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Sizes a box for an info screen, count glyphs wide and rows lines high. In a level, a box
   * taller than the 156-pixel play area is centred on the screen height less 28. For example, (17,
   * 12) gives 168 by 174, and in a level menuY = (220 - 28 - 174) / 2 = 9.
   */
  private void sizeMenu(int count, int rows) {
    menuWidth = count * 8 + 32;
    menuHeight = rows * 12 + 30;
    menuX = (screenWidth - menuWidth) / 2;
    if (!inLevel) {
      menuY = (screenHeight - menuHeight) / 2;
    }
    else {
      if (menuHeight > 156) {
        menuY = (screenHeight - 28 - menuHeight) / 2;
      }
      else {
        menuY = (156 - menuHeight) / 2;
      }
    }
    // The page starts at row 0.
    this.visibleRows = rows;
    selectedItem = 0;
  }

  /**
   * Busy loop on the calling thread that serves every menu and info screen. It returns only when a
   * game is loaded from menu 1 or the in-game menu is closed. In list menus, up/left and
   * down/right move the cursor with wrap-around. On info screens they turn pages by visibleRows,
   * except on screen 27, where they change speed within 0 to 20.
   */
  private void handleInput() {
    while (true) {
      if (upKeyState == 1 || leftKeyState == 1) {
        if (menuId < 20) {
          // Wrap: from the first item, moving by count - 1 lands on the last.
          if (selectedItem == 0) {
            moveCursor(true, menuItemCount - 1);
          }
          else {
            moveCursor(true, -1);
          }
        }
        else {
          if (menuId == 27) {
            if (speed > 0) {
              speed--;
            }
            drawScreen();
          }
          else {
            // With 20 rows shown 7 at a time, pages start at 0, 7 and 14. Paging down stops at 14
            // because 14 < 20 - 7 fails.
            if (selectedItem > 0) {
              selectedItem -= visibleRows;
              drawScreen();
            }
          }
        }
        upKeyState = 0;
        leftKeyState = 0;
      }
      if (downKeyState == 1 || rightKeyState == 1) {
        if (menuId < 20) {
          if (selectedItem == menuItemCount - 1) {
            moveCursor(true, 1 - menuItemCount);
          }
          else {
            moveCursor(true, 1);
          }
        }
        else {
          if (menuId == 27) {
            if (speed < 20) {
              speed++;
            }
            drawScreen();
          }
          else {
            if (selectedItem < menuItemCount - visibleRows) {
              selectedItem += visibleRows;
              drawScreen();
            }
          }
        }
        downKeyState = 0;
        rightKeyState = 0;
      }
      if (commandPending > 0) {
        // Any command on an info screen counts as back.
        if (commandPending != 6 && menuId > 19) {
          commandPending = 6;
        }
        if (commandPending == 6) {
          // Back from lists 1 to 3 and screens 26, 28 and 29 returns to the main menu (menu 10 in
          // a level), and help pages 20 to 24 return to list 3. Screen 27 applies the speed and
          // returns to options, and menu 10 resumes play. When the exit button is shown
          // (rightArrowDir 2), the app is destroyed.
          if (rightArrowDir == 1) {
            if (menuId == 1 || menuId == 2 || menuId == 3 || menuId == 26 || menuId == 28
                || menuId == 29) {
              openMenu(0);
            }
            else {
              if (menuId > 19 && menuId < 25) {
                openMenu(3);
              }
              else {
                if (menuId == 27) {
                  updateSpeed();
                  openMenu(2);
                }
                else {
                  if (menuId == 10) {
                    paused = false;
                    clearInput();
                    return;
                  }
                }
              }
            }
          }
          else {
            if (rightArrowDir == 2) {
              midlet.destroyApp(false);
            }
          }
        }
        else {
          // Main menu selection: items 0 to 2 open menus 1 to 3, and item 3 opens screen 28.
          if (menuId == 0) {
            if (selectedItem == 0) {
              openMenu(1);
            }
            else {
              if (selectedItem == 1) {
                openMenu(2);
              }
              else {
                if (selectedItem == 2) {
                  openMenu(3);
                }
                else {
                  if (selectedItem == 3) {
                    openScreen(28);
                  }
                }
              }
            }
          }
          else {
            // In-game menu: item 0 opens screen 29, which saves when drawn, and item 1 leaves the
            // level for the main menu. Item 2 opens status screen 26, item 3 options, item 4 list
            // 3 and item 5 screen 28.
            if (menuId == 10) {
              if (selectedItem == 0) {
                openScreen(29);
              }
              if (selectedItem == 1) {
                releaseImages();
                openMenu(0);
              }
              else {
                if (selectedItem == 2) {
                  openScreen(26);
                }
                else {
                  if (selectedItem == 3) {
                    openMenu(2);
                  }
                  else {
                    if (selectedItem == 4) {
                      openMenu(3);
                    }
                    else {
                      if (selectedItem == 5) {
                        openScreen(28);
                      }
                    }
                  }
                }
              }
            }
            else {
              if (menuId == 1) {
                // Items 0 to 3 map to loadGame modes 1 to 4; returning lets the caller run the
                // game loop.
                loadGame(selectedItem + 1);
                quitRequested = true;
                paused = false;
                clearInput();
                return;
              }
              else {
                if (menuId == 2) {
                  // Each toggle uses (v + 1) % 2, so every press flips between 0 and 1. The light
                  // change is applied at once, and the item label is redrawn in place with its new
                  // suffix.
                  byte optionValue = 0;
                  if (selectedItem == 0) {
                    openScreen(27);
                  }
                  else {
                    if (selectedItem == 1) {
                      sfxEnabled = (byte) ((sfxEnabled + 1) % 2);
                      optionValue = sfxEnabled;
                    }
                    else {
                      if (selectedItem == 2) {
                        vibraEnabled = (byte) ((vibraEnabled + 1) % 2);
                        optionValue = vibraEnabled;
                      }
                      else {
                        if (selectedItem == 3) {
                          lightEnabled = (byte) ((lightEnabled + 1) % 2);
                          optionValue = lightEnabled;
                          applyLight();
                        }
                      }
                    }
                  }
                  if (selectedItem > 0) {
                    menuItems[selectedItem] = midlet.texts.getMenuLabel(menuId,
                        selectedItem)
                        + midlet.texts.getMenuLabel(menuId, 4 + optionValue);
                    backGraphics.setClip(0, 0, screenWidth, screenHeight);
                    drawCenteredText(menuItems[selectedItem], menuY + 22 + selectedItem * 11);
                    repaint();
                    serviceRepaints();
                  }
                }
                else {
                  if (menuId == 3) {
                    // Help list item n opens page 20 + n.
                    openScreen(selectedItem + 20);
                  }
                }
              }
            }
          }
        }
        // Cleared after handling so that one press acts once.
        commandPending = 0;
      }
    }
  }

  /**
   * When advance is set, first overdraws the old position (blanking the bar text on the main bar,
   * or drawing button image 6 over the old arrows in list menus), then moves by step. It then
   * draws the new label or arrows.
   */
  private void moveCursor(boolean advance, int step) {
    if (advance) {
      if (menuId == 0) {
        backGraphics.setClip(40, 210, 97, 8);
        backGraphics.setColor(0);
        backGraphics.fillRect(40, 210, 97, 8);
      }
      else {
        drawArrow(visibleRows, selectedItem * 11 + menuY + 23, 6);
        drawArrow(rightArrowX, selectedItem * 11 + menuY + 23, 6);
      }
      selectedItem += step;
    }
    if (menuId == 0) {
      backGraphics.setClip(40, 210, 97, 7);
      drawCenteredText(menuItems[selectedItem], 210);
    }
    else {
      // the left arrow position is kept in visibleRows while a list menu is shown
      visibleRows = (screenWidth - menuItems[selectedItem].length() * 8) / 2 - 10;
      // A 10-character label puts the left arrow at (176 - 80) / 2 - 10 = 38 and the right one at
      // 38 + 80 + 16 = 134.
      rightArrowX = visibleRows + menuItems[selectedItem].length() * 8 + 16;
      drawArrow(visibleRows, selectedItem * 11 + menuY + 23, 0);
      drawArrow(rightArrowX, selectedItem * 11 + menuY + 23, 1);
    }
    repaint();
    serviceRepaints();
  }

  /**
   * Draws one 3x5 arrow: the clip shows a single image from the row at y 21 of the buttons sheet,
   * and dir selects its 3-pixel column.
   */
  private void drawArrow(int x, int y, int dir) {
    backGraphics.setClip(x, y, 3, 5);
    backGraphics.drawImage(buttonsImage, x - dir * 3, y - 21, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Opens info screen id: sets the box size for that id, takes the item count and title from
   * texts, then draws the box and the first page.
   */
  private void openScreen(int id) {
    menuId = (byte) id;
    useBackCommands();
    if (menuId == 20) {
      sizeMenu(16, 7);
    }
    else {
      if (menuId == 21) {
        sizeMenu(17, 12);
      }
      else {
        if (menuId == 22) {
          sizeMenu(16, 7);
        }
        else {
          if (menuId == 23) {
            sizeMenu(16, 7);
          }
          else {
            if (menuId == 26) {
              sizeMenu(16, 6);
            }
            else {
              if (menuId == 27) {
                sizeMenu(15, 6);
              }
              else {
                if (menuId == 28) {
                  sizeMenu(17, 12);
                }
                else {
                  if (menuId == 29) {
                    sizeMenu(14, 3);
                  }
                }
              }
            }
          }
        }
      }
    }
    rightArrowDir = 1;
    menuItemCount = midlet.texts.getItemCount(menuId);
    menuTitle = midlet.texts.getMenuLabel(menuId, -1);
    drawMenuBox(false);
    drawScreen();
  }

  /**
   * Draws one page of the current info screen into the box, from row selectedItem to selectedItem
   * + visibleRows - 1, then the page counter and paging arrows. Each screen id has its own layout,
   * and rows come from texts.getMenuLabel unless noted otherwise.
   */
  private void drawScreen() {
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    backGraphics.setColor(0);
    backGraphics.fillRect(menuX + 4, menuY + 10, menuWidth - 8, menuHeight - 18);
    backGraphics.fillRect(menuX + 30, menuY + menuHeight - 8, menuWidth - 60, 6);
    // Screen 22: a label starting with a digit shows that item's icon (an 18x26 cell of the items
    // sheet) and the text after the first two characters. Digits 0 to 2 put the text beside the
    // icon; higher digits centre it.
    if (menuId == 22) {
      for (int row = selectedItem; row < selectedItem + visibleRows; row++) {
        int digit = midlet.texts.getMenuLabel(menuId, row).charAt(0) - '0';
        int cellX = menuX + 6;
        int cellY = menuY + 22 + (row - selectedItem) * 11;
        if (digit > -1 && digit < 10) {
          backGraphics.setClip(cellX, cellY - 4, 18, 26);
          backGraphics.drawImage(itemsImage, cellX - digit * 18, cellY - 4, Graphics.LEFT
              | Graphics.TOP);
          backGraphics.setClip(0, 0, screenWidth, screenHeight);
          if (digit < 3) {
            drawBitmapText(midlet.texts.getMenuLabel(menuId, row).substring(2), cellX + 22,
                cellY + 6);
          }
          else {
            drawCenteredText(midlet.texts.getMenuLabel(menuId, row).substring(2), cellY + 6);
          }
        }
        else {
          drawBitmapText(midlet.texts.getMenuLabel(menuId, row), cellX + 2, cellY);
        }
      }
    }
    else {
      // Screen 23: a leading digit 1 to 5 picks a picture, namely a card, item 9, one of two
      // computer frames or the main computer. The first two rows of each page are centred without
      // their two-character prefix.
      if (menuId == 23) {
        for (int row = selectedItem; row < selectedItem + visibleRows; row++) {
          int digit = midlet.texts.getMenuLabel(menuId, row).charAt(0) - '0';
          int cellX = menuX + 10;
          int cellY = menuY + 22 + (row - selectedItem) * 11;
          if (digit > 0 && digit < 6) {
            if (digit == 1) {
              backGraphics.setClip(cellX + 8, cellY + 6, 11, 18);
              backGraphics.drawImage(cardsImage, cellX + 8, cellY + 6, Graphics.LEFT
                  | Graphics.TOP);
            }
            if (digit == 2) {
              backGraphics.setClip(cellX, cellY + 2, 18, 26);
              backGraphics.drawImage(itemsImage, cellX - 9 * 18, cellY + 2, Graphics.LEFT
                  | Graphics.TOP);
            }
            else {
              if (digit == 3) {
                backGraphics.setClip(cellX, cellY - 11, 22, 52);
                backGraphics.drawImage(computersImage, cellX - 22, cellY - 11, Graphics.LEFT
                    | Graphics.TOP);
              }
              else {
                if (digit == 4) {
                  backGraphics.setClip(cellX, cellY - 11, 22, 52);
                  backGraphics.drawImage(computersImage, cellX, cellY - 11, Graphics.LEFT
                      | Graphics.TOP);
                }
                else {
                  if (digit == 5) {
                    backGraphics.setClip(cellX, cellY - 11, 30, 52);
                    backGraphics.drawImage(mainCompImage, cellX - 72, cellY - 11, Graphics.LEFT
                        | Graphics.TOP);
                  }
                }
              }
            }
            backGraphics.setClip(0, 0, screenWidth, screenHeight);
          }
          if (row - selectedItem < 2) {
            drawCenteredText(midlet.texts.getMenuLabel(menuId, row).substring(2), cellY + 6);
          }
          else {
            drawBitmapText(midlet.texts.getMenuLabel(menuId, row), cellX, cellY);
          }
        }
      }
      else {
        // Screen 26 lists status by row: rows 2 to 4 show whether items 1 to 3 are held, and row 8
        // shows the helmet. Rows 9 to 11 show the counts of repair tools, lasers and belts, and
        // rows 14 to 17 show the passwords in two columns. state stays 10 for rows with no value,
        // and only values below 9 are drawn.
        if (menuId == 26) {
          for (int row = selectedItem; row < selectedItem + visibleRows; row++) {
            byte state = 10;
            int cellX = menuX + 8;
            int cellY = menuY + 22 + (row - selectedItem) * 11;
            if (row > 1 && row < 5) {
              drawBitmapText(midlet.texts.itemNames[row - 2], cellX, cellY);
              if (itemsHeld[row - 1]) {
                state = 1;
              }
              else {
                state = 0;
              }
            }
            else {
              if (row > 7 && row < 12) {
                drawBitmapText(midlet.texts.itemNames[row - 4], cellX, cellY);
                if (row == 8 && itemsHeld[5]) {
                  state = 1;
                }
                else {
                  if (row == 9) {
                    state = repairTools;
                  }
                  else {
                    if (row == 10) {
                      state = laserGuns;
                    }
                    else {
                      if (row == 11) {
                        state = atomicBelts;
                      }
                      else {
                        state = 0;
                      }
                    }
                  }
                }
              }
              else {
                if (row > 13 && row < 18) {
                  // Row 14 shows password 1 from bit 0 on the left and password 5 from bit 4 on
                  // the right; each code appears only once its bit is set.
                  drawDigit(row - 13, cellX + 4, cellY);
                  if ((passwords >> row - 14 & 1) == 1) {
                    drawBitmapText("]" + midlet.texts.codes[row - 14], cellX + 10, cellY);
                  }
                  else {
                    drawBitmapText("]XXXXX", cellX + 10, cellY);
                  }
                  drawDigit(row - 9, cellX + 88, cellY);
                  if ((passwords >> row - 10 & 1) == 1) {
                    drawBitmapText("]" + midlet.texts.codes[row - 10], cellX + 94, cellY);
                  }
                  else {
                    drawBitmapText("]XXXXX", cellX + 94, cellY);
                  }
                }
                else {
                  drawCenteredText(midlet.texts.getMenuLabel(menuId, row), cellY);
                }
              }
            }
            if (state < 9) {
              drawDigit(state, 156, cellY);
            }
          }
        }
        else {
          // Screen 27 draws 20 bars of height (bar + 2) * 3, from 6 to 63 pixels, and fills the
          // first speed of them; speed 11 fills bars 0 to 10.
          if (menuId == 27) {
            for (int bar = 0; bar < 20; bar++) {
              int barHeight = (bar + 2) * 3;
              backGraphics.setColor(0x8888FF);
              backGraphics.drawRect(menuX + bar * 7 + 7, menuY + 76 - barHeight, 5, barHeight);
              if (speed > bar) {
                backGraphics.setColor(0xc0c0ff);
                backGraphics.fillRect(menuX + bar * 7 + 8, menuY + 76 - barHeight + 1, 4,
                    barHeight - 1);
              }
            }
            drawBitmapText(midlet.texts.getMenuLabel(menuId, 0), menuX + 18, menuY + 82);
            drawBitmapText(midlet.texts.getMenuLabel(menuId, 1), menuX + 105, menuY + 82);
            drawArrow(menuX + 8, menuY + 83, 1);
            drawArrow(menuX + 142, menuY + 83, 0);
          }
          else {
            if (menuId != 29) {
              // Screen 21 wraps one text per page into lines of 18 characters; the text is chosen
              // by the page number selectedItem / visibleRows.
              if (menuId == 21) {
                String text = midlet.texts.getIntroText(selectedItem / visibleRows);
                String line = "";
                int lineLength = 18;
                int start = 0;
                int textLength = text.length();
                backGraphics.setColor(0x00c000);
                for (int row = 0; row < visibleRows; row++) {
                  if (start < textLength) {
                    tempX = start + lineLength;
                    String part = text.substring(start, tempX);
                    drawBitmapText(part, menuX + 8, menuY + 22 + row * 11);
                    if (tempX < text.length()) {
                      // a word broken across two lines gets a hyphen mark
                      if (text.charAt(tempX) > 47 && text.charAt(tempX) < 91
                          && text.charAt(tempX - 1) > 47 && text.charAt(tempX - 1) < 91) {
                        backGraphics.drawRect(menuX + 9 + part.length() * 8, menuY + 25
                            + row * 11, 5, 1);
                      }
                      // A character below 48 at the break, such as a space, is skipped so the next
                      // line does not start with it.
                      if (text.charAt(tempX) < 48) {
                        start++;
                      }
                    }
                    start += lineLength;
                    // The last line shrinks to whatever is left of the text.
                    if (lineLength > textLength - start) {
                      lineLength = textLength - start;
                    }
                  }
                }
              }
              else {
                for (int row = selectedItem; row < selectedItem + visibleRows; row++) {
                  if (menuId != 28) {
                    drawBitmapText(midlet.texts.getMenuLabel(menuId, row), menuX + 8, menuY + 22
                        + (row - selectedItem) * 11);
                  }
                  else {
                    drawCenteredText(midlet.texts.getMenuLabel(menuId, row), menuY + 22
                        + (row - selectedItem) * 11);
                  }
                }
              }
            }
            else {
              // Screen 29 saves the game as it is drawn. State 1 shows success and how many of the
              // 10 saves are used; any other state shows a refusal message.
              if (getDialogState() == 1) {
                drawCenteredText(midlet.texts.getMenuLabel(menuId, 0), menuY + 22);
                drawCenteredText(String.valueOf(10 - savesLeft)
                    + midlet.texts.getMenuLabel(menuId, 1), menuY + 38);
              }
              else {
                drawCenteredText(midlet.texts.getMenuLabel(menuId, 2), menuY + 30);
              }
            }
          }
        }
      }
    }
    // Page counter: the current page is selectedItem / visibleRows + 1 and the total is count /
    // visibleRows + 1, so 20 rows by 7 read from 1 up to 3.
    if (menuItemCount > visibleRows) {
      drawDigit(selectedItem / visibleRows + 1, screenWidth / 2 - 14, menuY + menuHeight
          - 10);
      drawDigit(menuItemCount / visibleRows + 1, screenWidth / 2 + 8, menuY + menuHeight
          - 10);
      drawCenteredText("\\", menuY + menuHeight - 10);
    }
    // Arrows show only when there is a page before or after.
    if (selectedItem > 0) {
      drawArrow(screenWidth / 2 - 25, menuY + menuHeight - 9, 1);
    }
    if (selectedItem < menuItemCount - visibleRows) {
      drawArrow(screenWidth / 2 + 22, menuY + menuHeight - 9, 0);
    }
    repaint();
    serviceRepaints();
    clearInput();
  }

  /**
   * Leaves the level: shows status message 3 over the frame, drops the level images and collects
   * garbage to free memory, reloads the logo that the menus draw on, and clears inLevel.
   */
  private void releaseImages() {
    introActive = false;
    showMessageBox(3, false);
    try {
      elementsImage1 = null;
      elementsImage2 = null;
      aliensImage = null;
      statBarImage = null;
      System.gc();
      if (logoImage == null) {
        logoImage = Image.createImage("/pics/logo.png");
      }
    }
    catch (Exception error) {}
    inLevel = false;
    clearInput();
  }

  /**
   * Draws font text centred on the screen at baseline y, with a black copy one pixel down and
   * right when shadowed.
   */
  public void drawShadowText(String text, int y, int color, boolean shadowed) {
    if (shadowed) {
      backGraphics.setColor(0);
      backGraphics.drawString(text, textOffsetX + 1, y + 1, Graphics.HCENTER | Graphics.BASELINE);
    }
    backGraphics.setColor(color);
    backGraphics.drawString(text, textOffsetX, y, Graphics.HCENTER | Graphics.BASELINE);
  }

  /**
   * Draws the loading bar with its two captions: a 72x9 frame in the screen centre, filled to 70 *
   * percent / 100 + 1 pixels, so 50 percent fills 36.
   */
  public void drawLoadingBar(int percent) {
    backGraphics.setColor(0, 0, 0);
    drawShadowText(midlet.texts.getStatusMessage(0), (screenHeight - 9) / 2 - fontHeight + 4, 0,
        false);
    drawShadowText(midlet.texts.getStatusMessage(1), (screenHeight - 9) / 2 + fontHeight + 12, 0,
        false);
    backGraphics.drawRect((screenWidth - 72) / 2, (screenHeight - 9) / 2, 72, 9);
    backGraphics.setColor(0, 0, 255);
    int barWidth = 70 * percent / 100;
    backGraphics.fillRect((screenWidth - 72) / 2 + 1, (screenHeight - 9) / 2 + 1, barWidth + 1, 8);
  }

  /**
   * digit must be 0 to 9, since it indexes digitImages.
   */
  private void drawDigit(int digit, int x, int y) {
    backGraphics.drawImage(digitImages[digit], x, y, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws text in the bitmap font at 8 pixels per character. Codes above 64 index charImages from
   * 'A' and digits use digitImages; '!' paints a black 8x7 block, and any other character leaves a
   * gap.
   */
  private void drawBitmapText(String text, int x, int y) {
    for (int idx = 0; idx < text.length(); idx++) {
      if (text.charAt(idx) > 64) {
        backGraphics.drawImage(charImages[text.charAt(idx) - 'A'], x + idx * 8, y, Graphics.LEFT
            | Graphics.TOP);
      }
      else {
        if (text.charAt(idx) > 47 && text.charAt(idx) < 58) {
          drawDigit(text.charAt(idx) - '0', x + idx * 8, y);
        }
        else {
          if (text.charAt(idx) == '!') {
            backGraphics.setColor(0);
            backGraphics.fillRect(x + idx * 8, y, 8, 7);
          }
        }
      }
    }
  }

  /**
   * Centres bitmap text on the 176-pixel width; a 10-character string starts at x 48.
   */
  private void drawCenteredText(String text, int y) {
    drawBitmapText(text, (176 - text.length() * 8) / 2, y);
  }

  /**
   * Reads the map resource in one read call and splits it into 960 room bytes, 512 door bytes and
   * 12 card places, 1484 bytes in all; a failed read leaves zeros.
   */
  public void loadMap() {
    byte[] buffer = new byte[1500];
    try {
      InputStream input = this.getClass().getResourceAsStream("/map.bin");
      input.read(buffer);
      input.close();
    }
    catch (IOException error) {}
    int offset = 0;
    for (int idx = 0; idx < levelData.length; idx++) {
      levelData[idx] = buffer[offset + idx];
    }
    offset += levelData.length;
    for (int idx = 0; idx < tileFlags.length; idx++) {
      tileFlags[idx] = buffer[offset + idx];
    }
    offset += tileFlags.length;
    for (int idx = 0; idx < handSlots.length; idx++) {
      handSlots[idx] = buffer[offset + idx];
    }
  }

  /**
   * Blocks the game thread until the pacing thread's next notify, capping play at one frame per
   * frameDelay milliseconds; frameDelay 0 skips the wait.
   */
  private void waitFrame() {
    if (frameDelay == 0) {
      return;
    }
    try {
      synchronized (this) {
        if (loopThread != null) {
          this.wait();
        }
      }
    }
    catch (Exception e) {}
  }

  /**
   * Plays rooms until stopThreads sets state 9; while paused, it spins without entering runLevel.
   */
  private void gameLoop() {
    do {
      if (!paused) {
        runLevel();
      }
    }
    while (gameState != 9);
  }

  /**
   * Draws the top layer of the room: the star backdrop, the background colour over the middle band
   * from y 52 to 155, and the five top cells at 36-pixel steps from x -2. Negative cell values are
   * empty.
   */
  public void drawTopRow() {
    backGraphics.drawImage(starsImage, 0, 0, Graphics.LEFT | Graphics.TOP);
    backGraphics.setColor(bgColor);
    backGraphics.fillRect(0, 52, 176, 104);
    for (int idx = 0; idx < 5; idx++) {
      byte cell = levelData[levelOffset + idx];
      if (cell >= 0) {
        drawElement(cell, idx * 36 - 2, 0);
      }
    }
  }

  /**
   * Draws side cells 5 and 9 behind the sprites, leaving out types 8 and 9, which drawSideCellsAlt
   * draws in front; -1 means no cell.
   */
  public void drawSideCells() {
    byte left = levelData[levelOffset + 5];
    if (left != 8 && left != 9 && left != -1) {
      drawElement(left, -2, 52);
    }
    byte right = levelData[levelOffset + 9];
    if (right != 8 && right != 9 && right != -1) {
      drawElement(right, 142, 52);
    }
  }

  /**
   * Draws the side cells in front of the sprites, leaving out types 2 and 3, which only go behind;
   * all other types are drawn in both passes.
   */
  public void drawSideCellsAlt() {
    byte left = levelData[levelOffset + 5];
    if (left != 2 && left != 3 && left != -1) {
      drawElement(left, -2, 52);
    }
    byte right = levelData[levelOffset + 9];
    if (right != 2 && right != 3 && right != -1) {
      drawElement(right, 142, 52);
    }
  }

  /**
   * The bottom cells are the last room cells drawn, at y 104, so they hide sprites whose feet go
   * below the band.
   */
  public void drawBottomRow() {
    for (int idx = 0; idx < 5; idx++) {
      byte cell = levelData[levelOffset + 10 + idx];
      if (cell >= 0) {
        drawElement(cell, idx * 36 - 2, 104);
      }
    }
  }

  /**
   * Called when the player steps into the top or bottom band. If the player's grid cell has no
   * wall, it looks for the door the player stands in front of. A found door moves the player to
   * the linked room; otherwise the player is put back into the band. Locked doors carry a wall
   * line from loadRoom, so the first test already stops them.
   */
  public void enterNextRoom() {
    int hits = -1;
    int cellX = playerX / 20;
    int cellY = playerY / 20;
    if (lineA[cellX][cellY] == 0 && lineB[cellX][cellY] == 0 && lineC[cellX][cellY] == 0) {
      int slot;
      // Doors are counted top row first, then bottom row, so hits ends as the index of the door
      // found, which is the same index its pair has in tileFlags.
      for (slot = 0; slot < 15; slot++) {
        if (slot <= 4 || slot >= 10) {
          if (slot == 15) {
            break;
          }
          byte cell = levelData[levelOffset + slot];
          if (cell == 4 || cell == 6 || cell == 20) {
            hits++;
            if (playerY < 20 && slot < 5) {
              // A door in column slot lets the player through when x is between doorX + 1 and
              // doorX + 17; for slot 2 that is x 39 to 55.
              int doorX = slot * 20 - 2;
              if (playerX > doorX && playerX < doorX + 18) {
                break;
              }
            }
            else if (playerY > 60 && slot > 9) {
              int doorX = (slot - 10) * 20 - 2;
              if (playerX > doorX && playerX < doorX + 18) {
                break;
              }
            }
          }
        }
      }
      if (slot < 15) {
        byte flags = tileFlags[(mapRow * 8 + mapCol) * 8 + hits * 2 + 1];
        byte oldCol = mapCol;
        byte oldRow = mapRow;
        // The odd door byte gives the target column, row and a turn code. Turns 0 and 1 keep the
        // vertical direction, so leaving through the top arrives at y 60 of the next room. Turns 2
        // and 3 arrive on the same edge, facing back into the room.
        mapCol = (byte) (flags & 7);
        mapRow = (byte) (flags >> 3 & 7);
        int turn = flags >> 6 & 3;
        if (playerY < 20) {
          if (turn == 0 || turn == 1) {
            playerY = 60;
          }
          else {
            playerY = 20;
            moveDirection = 12;
          }
        }
        else if (playerY > 60) {
          if (turn == 0 || turn == 1) {
            playerY = 20;
          }
          else {
            playerY = 60;
            moveDirection = 8;
          }
        }
        // x is snapped to the door column plus 6, and turns 0 and 2 also mirror the column. So x 7
        // becomes 6 in column 0 and lands at 86 in column 4.
        playerX = (byte) (playerX / 20 * 20 + 6);
        if (turn == 0 || turn == 2) {
          playerX = (byte) ((4 - playerX / 20) * 20 + playerX % 20);
        }
        // Any door in the new room that leads back to the old one is unlocked by clearing bit 5,
        // so the way back stays open.
        for (int idx = 0; idx < 4; idx++) {
          byte back = tileFlags[(mapRow * 8 + mapCol) * 8 + idx * 2 + 1];
          if (oldCol == (back & 7) && oldRow == (back >> 3 & 7)) {
            tileFlags[(mapRow * 8 + mapCol) * 8 + idx * 2] &= 0x1f;
          }
        }
        loadRoom();
        return;
      }
      else {
        if (playerY > 60) {
          playerY = 60;
        }
        else {
          playerY = 20;
        }
      }
    }
  }

  // stores the wall through (x1, y1)-(x2, y2) as the line a*x + b*y + c of the cell
  public void setWall(int x1, int y1, int x2, int y2, int cellX, int cellY) {
    // Coefficients are in cell-local units 0 to 19, and isBlocked treats points where a*x + b*y +
    // c >= 0 as wall. setWall(0, 0, 19, 0, ...) gives a = 0, b = 19, c = 0, which blocks every
    // point of the cell.
    lineA[cellX][cellY] = (byte) (y1 - y2);
    lineB[cellX][cellY] = (byte) (x2 - x1);
    lineC[cellX][cellY] = (byte) (x1 * y2 - x2 * y1);
  }

  /**
   * Rebuilds all state of the room at mapCol, mapRow: wall lines from its border cells, door
   * locks, and the card, item and computer lying there. It also sets the background colour, spawns
   * enemies, charges the energy cost of entering and runs the final-room check. It runs on every
   * room change and when a game starts.
   */
  public void loadRoom() {
    int hits = 0;
    int oldOffset = levelOffset;
    // Each room has 15 bytes: 0 to 4 are the top row, 5 to 9 the middle row and 10 to 14 the
    // bottom row. In the middle row only bytes 5 and 9 are cells; 6 is the enemy spawn mask, 7 the
    // computer and colour byte, and 8 the item byte.
    levelOffset = (mapRow * 8 + mapCol) * 15;
    for (int cx = 0; cx < 5; cx++) {
      for (int cy = 0; cy < 4; cy++) {
        lineA[cx][cy] = 0;
        lineB[cx][cy] = 0;
        lineC[cx][cy] = 0;
      }
    }
    for (int cx = 0; cx < 5; cx++) {
      for (int cy = 0; cy < 3; cy++) {
        // Middle bytes 6 to 8 are data, not cells, so they make no walls.
        if (cy == 1 && cx > 0 && cx < 4) {
          continue;
        }
        byte cell = levelData[levelOffset + cy * 5 + cx];
        // Map row 2 goes to grid row 3, and setting cy to 3 also ends the inner loop after the
        // bottom cell. Grid rows 1 and 2 get walls only from the sloped side cells.
        if (cy == 2) {
          cy = 3;
        }
        // An open top door (20) stays passable.
        if (cell == 20) {
          continue;
        }
        // Solid types wall the whole border cell: the top row along its bottom edge and the bottom
        // row along its top edge.
        if (cell == 5 || cell == 7 || cell > 11) {
          if (cy == 0) {
            setWall(0, 19, 19, 19, cx, cy);
          }
          else {
            if (cy == 3) {
              setWall(0, 0, 19, 0, cx, cy);
            }
          }
        }
        else {
          if (cell == 0) {
            if (cy == 0) {
              setWall(0, 19, 19, 19, cx, cy);
            }
            else {
              if (cy == 3) {
                setWall(0, 0, 19, 0, cx, cy);
              }
            }
          }
          else {
            if (cell == 1) {
              if (cy == 0) {
                setWall(0, 19, 19, 19, cx, cy);
              }
              else {
                if (cy == 3) {
                  setWall(0, 0, 19, 0, cx, cy);
                }
              }
            }
            else {
              // Side types 2, 3, 8 and 9 put sloped walls into grid rows 1 and 2, and types 10 and
              // 11 into the bottom corners; any other type leaves the cell open.
              if (cell == 2) {
                if (cy == 1) {
                  setWall(19, 0, 18, 1, cx, cy);
                  setWall(1, 0, 1, 19, cx, cy + 1);
                }
              }
              else {
                if (cell == 3) {
                  if (cy == 1) {
                    setWall(1, 1, 0, 0, cx, cy);
                    setWall(18, 1, 18, 0, cx, cy + 1);
                  }
                }
                else {
                  if (cell == 8) {
                    if (cy == 1) {
                      setWall(0, 0, 1, 1, cx, cy + 1);
                      setWall(1, 0, 1, 19, cx, cy);
                    }
                    else {
                      if (cy == 3) {
                        setWall(0, 0, 0, 0, cx, cy - 1);
                        setWall(0, 0, 19, 0, cx, cy);
                      }
                    }
                  }
                  else {
                    if (cell == 9) {
                      if (cy == 1) {
                        setWall(17, 2, 18, 0, cx, cy + 1);
                        setWall(18, 1, 18, 0, cx, cy);
                      }
                      else {
                        if (cy == 3) {
                          setWall(0, 0, 0, 0, cx, cy - 1);
                          setWall(0, 0, 19, 0, cx, cy);
                        }
                      }
                    }
                    else {
                      if (cell == 10) {
                        if (cy == 3) {
                          setWall(1, 1, 0, 0, cx, cy);
                        }
                      }
                      else {
                        if (cell == 11) {
                          if (cy == 3) {
                            setWall(19, 0, 18, 1, cx, cy);
                          }
                        }
                        else {
                          lineA[cx][cy] = 0;
                          lineB[cx][cy] = 0;
                          lineC[cx][cy] = 0;
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    // Second pass over the doors, in the same top-then-bottom order as tileFlags. A type 4 door
    // whose flag bits 5 to 7 are clear is rewritten as open (20 on top, 6 at the bottom), and this
    // persists in levelData. A door that is still locked gets a wall across its cell.
    for (int pass = 0; pass < 3; pass += 2) {
      for (int cx = 0; cx < 5; cx++) {
        byte cell = levelData[levelOffset + pass * 5 + cx];
        if (cell == 4) {
          if ((byte) (tileFlags[(mapRow * 8 + mapCol) * 8 + hits * 2] >> 5) == 0) {
            if (pass == 0) {
              levelData[levelOffset + cx] = 20;
            }
            else {
              levelData[levelOffset + 10 + cx] = 6;
            }
          }
          else {
            if (pass == 0) {
              setWall(0, 19, 19, 19, cx, 0);
            }
            else {
              setWall(0, 0, 19, 0, cx, 3);
            }
          }
          hits++;
        }
        else {
          if (cell == 6 || cell == 20) {
            hits++;
          }
        }
      }
    }
    // The first card, other than the held one, whose room index matches lies here. Bits 6 and 7
    // pick the column, so column 2 gives cardX 47.
    int here = mapRow * 8 + mapCol;
    roomCard = 12;
    for (int slot = 0; slot < 8; slot++) {
      if (heldCard != slot && here == (handSlots[slot] & 63)) {
        cardX = ((handSlots[slot] & 192) >> 6) * 20 + 7;
        roomCard = (byte) slot;
        break;
      }
    }
    // Item byte: the low nibble is the type and the high nibble the column. Types 1 to 5 exist
    // once per game and vanish once held. Types 6 to 9 stand at x 45 and vanish once their
    // column's bit is set in the matching Taken mask; type 9 stands higher, at y 10.
    byte itemCell = levelData[levelOffset + 8];
    itemSlot = (byte) ((itemCell & 240) >> 4);
    if (itemCell > 0) {
      itemX = (byte) (itemSlot * 20 + 6);
      itemType = (byte) (itemCell & 15);
    }
    else {
      itemType = 0;
    }
    if (itemType > 0 && itemType < 6 && itemsHeld[itemType]) {
      itemType = 0;
    }
    else {
      if (itemType >= 6) {
        itemX = 45;
      }
      if (itemType == 9) {
        itemY = 10;
      }
      else {
        itemY = 25;
      }
      if ((itemType == 6 && (repairToolsTaken >> itemSlot & 1) == 1)
          || (itemType == 7 && (laserGunsTaken >> itemSlot & 1) == 1)
          || (itemType == 8 && (atomicBeltsTaken >> itemSlot & 1) == 1)
          || (itemType == 9 && (regeneratorsTaken >> itemSlot & 1) == 1)) {
        itemType = 0;
      }
    }
    // Computer byte: non-zero low five bits mean a computer, bits 0 and 1 give its column (x = col
    // * 20 + 3) and bits 2 to 4 its password number. Even numbers give frame 0 and odd numbers
    // frame 1, and solved computers add 2; the frame decides which tool unlocks it in
    // useCurrentItem.
    byte secondCell = levelData[levelOffset + 7];
    if ((secondCell & 31) != 0) {
      computerX = (byte) ((secondCell & 3) * 20 + 3);
      computerPassword = (byte) (secondCell >> 2 & 7);
      if ((passwords >> computerPassword & 1) == 0) {
        computerFrame = (byte) (computerPassword % 2);
      }
      else {
        computerFrame = (byte) (computerPassword % 2 + 2);
      }
    }
    else {
      computerPassword = 10;
    }
    stepCount = 0;
    animActive = 0;
    dropX = 0;
    dropFrame = 0;
    // The top three bits of the same byte pick the background colour.
    bgColor = colorPalette[levelData[levelOffset + 7] >> 5 & 7];
    if (bgColor == 0 && !hasHelmet) {
      showStatus(midlet.texts.getHintText(9));
    }
    // After arriving in a bottom corner (below y 60 in the left or right column), the player is
    // lifted to y 60 unless that corner cell is type 7 or 17.
    byte standing = 7;
    if (playerY > 60 && playerX < 20) {
      standing = levelData[levelOffset + 10];
    }
    else {
      if (playerY > 60 && playerX > 80) {
        standing = levelData[levelOffset + 14];
      }
    }
    if (standing != 7 && standing != 17) {
      playerY = 60;
    }
    byte spawnMask = levelData[levelOffset + 6];
    // All slots are reset first; enemyDelay -1 keeps a slot inactive.
    for (int en = 0; en < 3; en++) {
      enemyType[en] = 0;
      enemyFrame[en] = 0;
      enemyActive[en] = false;
      enemyDelay[en] = -1;
      enemyDX[en] = 0;
      enemyDY[en] = 0;
      enemyAnim[en] = 0;
    }
    int count = 0;
    // Each set bit of the mask adds one enemy of that type in the next free slot. The last two
    // arguments are its delay before appearing when returning to the room just left and on any
    // other entry.
    if ((spawnMask & 1) == 1) {
      // While successive rooms set bit 0, its enemy follows the player from room to room, starting
      // at the player's position after 20 frames instead of at a random place.
      if (spawnedFlag) {
        count = spawnEnemy(count, 0, playerX, playerY, 20, 20);
      }
      else {
        // (nextInt() >>> 1) is never negative, so x = n % 30 * 2 + 20 is an even value from 20 to
        // 78, and y = n % 20 * 2 + 22 runs from 22 to 60.
        count = spawnEnemy(count, 0, (random.nextInt() >>> 1) % 30 * 2 + 20,
            (random.nextInt() >>> 1) % 20 * 2 + 22, 0, 35);
        spawnedFlag = true;
      }
    }
    else {
      spawnedFlag = false;
    }
    if ((spawnMask & 2) == 2) {
      count = spawnEnemy(count, 1, (random.nextInt() >>> 1) % 30 * 2 + 20,
          (random.nextInt() >>> 1) % 20 + 22, 0, 50);
    }
    if ((spawnMask & 4) == 4) {
      count = spawnEnemy(count, 2, (random.nextInt() >>> 1) % 30 * 2 + 20,
          (random.nextInt() >>> 1) % 18 * 2 + 22, 0, 40);
    }
    if ((spawnMask & 8) == 8) {
      count = spawnEnemy(count, 3, (random.nextInt() >>> 1) % 30 * 2 + 20,
          (random.nextInt() >>> 1) % 18 * 2 + 22, 0, 30);
    }
    if ((spawnMask & 16) == 16) {
      count = spawnEnemy(count, 4, (random.nextInt() >>> 1) % 30 * 2 + 20,
          (random.nextInt() >>> 1) % 18 * 2 + 22, 0, 45);
    }
    if ((spawnMask & 32) == 32) {
      count = spawnEnemy(count, 5, (random.nextInt() >>> 1) % 30 * 2 + 20,
          (random.nextInt() >>> 1) % 18 * 2 + 22, 0, 0);
    }
    if ((spawnMask & 64) == 64) {
      count = spawnEnemy(count, 6, (random.nextInt() >>> 1) % 30 * 2 + 20,
          (random.nextInt() >>> 1) % 20 * 2 + 22, 0, 0);
    }
    if ((spawnMask & 128) == 128) {
      spawnEnemy(count, 7, (random.nextInt() >>> 1) % 30 * 2 + 20,
          (random.nextInt() >>> 1) % 18 * 2 + 22, 0, 25);
    }
    // Going straight back into the room just left costs 4 energy, and any other entry costs 2. For
    // example, after moving from A to B, lastLevelOffset is A, so moving from B back to A costs 4.
    if (lastLevelOffset == levelOffset) {
      energy -= 4;
    }
    else {
      energy -= 2;
    }
    laserFiring = false;
    redrawNeeded = true;
    // Updated only after spawnEnemy has compared against the old value.
    lastLevelOffset = oldOffset;
    levelCleared = false;
    // Room 7,7, at offset 945, is the final room. All eight passwords must be solved to set
    // levelCleared; otherwise a story hint is shown.
    if (mapCol == 7 && mapRow == 7) {
      int collected = 0;
      for (int bit = 0; bit < 8; bit++) {
        if ((passwords >> bit & 1) == 1) {
          collected++;
        }
      }
      if (collected == 8) {
        levelCleared = true;
      }
      if (collected != 8) {
        showStatus(midlet.texts.getStoryText(0));
      }
      return;
    }
  }

  /**
   * Fills enemy slot slot and returns the next free index; the enemy stays inactive until runLevel
   * counts its delay down to 0.
   */
  public int spawnEnemy(int slot, int type, int x, int y, int delayNear, int delayFar) {
    enemyType[slot] = (byte) type;
    enemyX[slot] = (byte) x;
    enemyY[slot] = (byte) y;
    if (lastLevelOffset == levelOffset) {
      enemyDelay[slot] = (byte) delayNear;
    }
    else {
      enemyDelay[slot] = (byte) delayFar;
    }
    enemyAnim[slot] = 0;
    slot++;
    return slot;
  }

  /**
   * Tests a point against the wall of its grid cell, using the cell-local coordinates x % 20 and y
   * % 20; a cell with no line is never blocked. x must stay within 0 to 99 and y within 0 to 79 to
   * index the 5x4 grid.
   */
  public boolean isBlocked(int x, int y) {
    int col = x / 20;
    int row = y / 20;
    if (lineA[col][row] == 0 && lineB[col][row] == 0 && lineC[col][row] == 0) {
      return false;
    }
    if (lineA[col][row] * (x % 20) + lineB[col][row] * (y % 20) + lineC[col][row] >= 0) {
      return true;
    }
    return false;
  }

  /**
   * Box test against the player, who occupies 10 units from playerX and 14 units above the feet at
   * playerY. The box x, y, width, height overlaps when the intervals cross on both axes.
   */
  private boolean overlaps(int x, int y, int width, int height) {
    return ((x >= playerX && x < playerX + 10) || (playerX >= x && playerX < x + width))
        && ((y >= playerY - 14 && y < playerY) || (playerY - 14 >= y && playerY - 14 < y
            + height));
  }

  /**
   * Scanner view for item 3: a box titled with the room number shows thumbnails of the room's
   * doors, each locked one with the card it needs. It blocks until any command is pressed, then
   * redraws the room.
   */
  private void showScanner() {
    useBackCommands();
    sizeMenu(17, 9);
    rightArrowDir = 1;
    menuItemCount = 8;
    menuTitle = midlet.texts.getHintText(5) + String.valueOf(levelOffset / 15 + 1);
    drawMenuBox(false);
    byte drawn = 0;
    for (int row = 0; row < 3; row += 2) {
      for (int col = 0; col < 5; col++) {
        byte cell = levelData[levelOffset + row * 5 + col];
        // Thumbnails sit 33 pixels apart from x 9, with the top row at y 24 and the bottom row at
        // y 88; drawn counts the doors in tileFlags order.
        if (cell == 4 || cell == 6 || cell == 20) {
          int cellX = col * 33 + 9;
          int cellY = row * 32 + 24;
          backGraphics.setClip(cellX, cellY, 26, 46);
          if (cell < 16) {
            backGraphics.drawImage(elementsImage1, cellX - 5 - elementOffsetX[cell], cellY - 6
                - elementOffsetY[cell], Graphics.LEFT | Graphics.TOP);
          }
          else {
            backGraphics.drawImage(elementsImage2, cellX - 5 - elementOffsetX[cell], cellY - 6
                - elementOffsetY[cell], Graphics.LEFT | Graphics.TOP);
          }
          if (cell == 4) {
            // The card number in bits 0 to 4 selects an 11-pixel-wide card picture.
            byte flags = (byte) (tileFlags[(mapRow * 8 + mapCol) * 8 + drawn * 2] & 31);
            backGraphics.setClip(cellX + 8, cellY + 12, 11, 18);
            backGraphics.drawImage(cardsImage, cellX + 8 - flags * 11, cellY + 12, Graphics.LEFT
                | Graphics.TOP);
          }
          drawn++;
        }
      }
    }
    repaint();
    serviceRepaints();
    // Busy wait on the game thread. waitingForInput stops keyPressed from turning number keys into
    // item uses meanwhile, while fire and the soft keys still post a command.
    paused = true;
    waitingForInput = true;
    commandPending = 0;
    while (paused) {
      if (commandPending > 0) {
        paused = false;
      }
    }
    waitingForInput = false;
    clearInput();
    drawFrame();
    useMenuCommand();
  }

  /**
   * Applies currentItem: 3 is the scanner, 6 repair, 7 the laser and 8 the belt, while 1 and 2 are
   * tools used on the room's computer.
   */
  public void useCurrentItem() {
    if (currentItem == 3) {
      playSound(6);
      showScanner();
    }
    else {
      if (currentItem == 6) {
        // A repair kit restores health to 180 and energy to 80; using the last one drops it and
        // asks for the next item.
        if (repairTools > 0) {
          playSound(4);
          health = 180;
          energy = 80;
          repairTools--;
          if (repairTools == 0) {
            changeItem = 1;
            itemsHeld[6] = false;
          }
          showStatus(midlet.texts.getHintText(0));
          redrawNeeded = true;
        }
      }
      else {
        if (currentItem == 7) {
          // With no laser left, the flag is forced on so that the branch below only turns it off.
          if (laserGuns < 1) {
            laserFiring = true;
          }
          // Firing cancels the belt, since runLevel runs only one of the two. It locks on to the
          // first active enemy for 15 frames, after which runLevel removes that enemy. With no
          // enemy present, the laser turns off again on the next frame.
          if (!laserFiring) {
            if (beltActive) {
              showStatus(midlet.texts.getHintText(8));
            }
            beltActive = false;
            laserFiring = true;
            enemyHitIndex = -1;
            enemyHitTimer = 0;
            for (int en = 0; en < 3; en++) {
              if (enemyActive[en]) {
                playSound(7);
                enemyHitIndex = en;
                enemyHitTimer = 15;
                return;
              }
            }
          }
          else {
            laserFiring = false;
          }
        }
        else {
          if (currentItem == 8) {
            // With no belt left, the flag is forced on so that the toggle below turns it off.
            // Otherwise the toggle either turns the belt on and the laser off, or turns the belt
            // off.
            if (atomicBelts < 1) {
              beltActive = true;
            }
            playSound(6);
            if (beltActive) {
              showStatus(midlet.texts.getHintText(8));
              beltActive = false;
            }
            else {
              showStatus(midlet.texts.getHintText(7));
              laserFiring = false;
              beltActive = true;
            }
          }
          else {
            if (currentItem == 1 && animActive == 0) {
              hitFlag = 0;
              // A hit needs a computer whose frame suits the tool (1 for item 1, 0 for item 2),
              // the player in the top band below y 30, and the player's 10-unit span touching the
              // computer's x to x + 12. The 5th hit (7th with item 2) since entering the room
              // solves it: the frame moves on by 2 and the password bit is set, so later hits no
              // longer match.
              if (computerPassword != 10
                  && computerFrame == 1
                  && playerY < 30
                  && ((playerX >= computerX && playerX <= computerX + 12) || (playerX + 10 >= computerX && playerX
                      + 10 <= computerX + 12))) {
                stepCount++;
                hitFlag = 1;
                if (stepCount == 5) {
                  playSound(5);
                  vibrate();
                  computerFrame += 2;
                  passwords |= 1 << computerPassword;
                  showStatus(midlet.texts.getHintText(1) + (computerPassword + 1) + "^ "
                      + midlet.texts.codes[computerPassword]);
                }
                else {
                  playSound(6);
                }
              }
              // The animation runs whether or not the tool hit.
              startMoveAnim();
            }
            else {
              if (currentItem == 2 && animActive == 0) {
                hitFlag = 0;
                if (computerPassword != 10
                    && computerFrame == 0
                    && playerY < 30
                    && ((playerX >= computerX && playerX <= computerX + 12) || (playerX + 10 >= computerX && playerX
                        + 10 <= computerX + 12))) {
                  stepCount++;
                  hitFlag = 1;
                  if (stepCount == 7) {
                    playSound(5);
                    vibrate();
                    computerFrame += 2;
                    passwords |= 1 << computerPassword;
                    showStatus(midlet.texts.getHintText(1) + (computerPassword + 1) + "^ "
                        + midlet.texts.codes[computerPassword]);
                  }
                  else {
                    playSound(6);
                  }
                }
                startMoveAnim();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Starts the tool animation. Misses alternate between facing left and right, because drawAim
   * advances animFrame to the next multiple of 4. A hit faces the computer and sets animFrame 10,
   * which makes drawAim draw a beam. dropFrame picks the sprite as (direction / 4) + (item - 1) *
   * 2, so item 2 facing right gives 3.
   */
  private void startMoveAnim() {
    walkFrame = 1;
    if (hitFlag == 0) {
      animFrame = (byte) ((animFrame + 1) % 8);
      if (animFrame < 4) {
        moveDirection = 0;
      }
      else {
        moveDirection = 4;
      }
    }
    else {
      animFrame = 10;
      if (playerX > computerX) {
        moveDirection = 0;
      }
      else {
        moveDirection = 4;
      }
    }
    if (moveDirection == 0) {
      dropX = playerX;
    }
    else {
      dropX = (byte) (playerX + 6);
    }
    dropFrame = (byte) (moveDirection / 4 + (currentItem - 1) * 2);
    animActive = 1;
  }

  /**
   * Action at the wall tile col, row in front of the player, where row is 0 for the top and 2 for
   * the bottom. A locked door opens when the held card matches. Elsewhere on the top row it swaps
   * cards, refills energy at a regenerator, or starts the ending in the cleared final room. If
   * none of these applies, the current item is used.
   */
  public void useTile(int col, int row) {
    byte cell = levelData[levelOffset + row * 5 + col];
    int slotCount = -1;
    int handled = 0;
    if (cell == 4) {
      // slotCount becomes the door's index among the room's doors, counted top row first as in
      // tileFlags.
      for (int pass = 0; pass < 3; pass += 2) {
        int c;
        for (c = 0; c < 5; c++) {
          byte other = levelData[levelOffset + pass * 5 + c];
          if (other == 4 || other == 6 || other == 20) {
            slotCount++;
          }
          if (c == col && pass == row) {
            break;
          }
        }
        if (c == col && pass == row) {
          break;
        }
      }
      // Opening rewrites the cell as open and clears the wall of its grid cell; the bottom row is
      // grid row 3, hence row++. It records the door's bit in the room's byte of saveData, then
      // unlocks and records the matching door of the linked room, so both sides reopen after a
      // restore.
      if (heldCard == (tileFlags[(mapRow * 8 + mapCol) * 8 + slotCount * 2] & 31)) {
        playSound(0);
        if (row == 0) {
          levelData[levelOffset + col] = 20;
        }
        else {
          levelData[levelOffset + 10 + col] = 6;
          row++;
        }
        saveData[mapRow * 8 + mapCol] |= (byte) (1 << slotCount);
        lineA[col][row] = 0;
        lineB[col][row] = 0;
        lineC[col][row] = 0;
        byte flags = tileFlags[(mapRow * 8 + mapCol) * 8 + slotCount * 2 + 1];
        byte linkX = (byte) (flags & 7);
        byte linkY = (byte) (flags >> 3 & 7);
        for (int idx = 0; idx < 4; idx++) {
          byte other = tileFlags[(linkY * 8 + linkX) * 8 + idx * 2 + 1];
          if (mapCol == (other & 7) && mapRow == (other >> 3 & 7)) {
            tileFlags[(linkY * 8 + linkX) * 8 + idx * 2] &= 0x1f;
            saveData[linkY * 8 + linkX] |= (byte) (1 << idx);
          }
        }
      }
      else {
        if (heldCard >= 0) {
          showStatus(midlet.texts.getHintText(6));
        }
      }
      handled = 1;
    }
    else {
      if (row == 0) {
        // The player's centre, playerX + 5, must be within cardX - 4 to cardX + 12.
        if (roomCard < 12 && playerX + 5 >= cardX - 4 && playerX + 5 <= cardX + 12) {
          playSound(1);
          byte previous = roomCard;
          // A held card is laid down in the picked card's place by copying its handSlots entry,
          // and the picked card becomes the held one. loadRoom skips the held card, so it is not
          // also shown lying here.
          if (heldCard >= 0) {
            roomCard = heldCard;
            handSlots[roomCard] = handSlots[previous];
          }
          else {
            roomCard = 12;
          }
          heldCard = previous;
          redrawNeeded = true;
          handled = 1;
        }
        else {
          // A regenerator refills energy to 80 and stays in the room.
          if (itemType == 9
              && ((playerX >= itemX && playerX <= itemX + 10) || (playerX + 10 >= itemX && playerX
                  + 10 <= itemX + 10))) {
            playSound(4);
            energy = 80;
            showStatus(midlet.texts.getHintText(3) + midlet.texts.getHintText(4));
            redrawNeeded = true;
            handled = 1;
          }
          else {
            if (levelCleared && col == 2) {
              playSound(5);
              vibrate();
              transitionPending = true;
              handled = 1;
            }
          }
        }
      }
    }
    if (handled == 0) {
      useCurrentItem();
    }
  }

  /**
   * Plays the current room until gameState leaves 2, one loop pass per frame paced by waitFrame.
   * Each pass handles the menu, bonus timers, movement, actions, item cycling, room edges and
   * walls, enemies, damage and healing, pickups and the clock. It then draws the frame and runs
   * the end-of-game check and the ending sequence.
   */
  private void runLevel() {
    byte regenTicks = 4;
    int counter = 0;
    gameState = 2;
    redrawNeeded = true;
    loadRoom();
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    backGraphics.setColor(0xffffff);
    backGraphics.fillRect(0, 0, screenWidth, screenHeight);
    while (gameState == 2) {
      // keyPressed sets paused from the right soft key; the in-game menu then blocks here in
      // handleInput.
      if (paused) {
        useBackCommands();
        openMenu(0);
        handleInput();
        useMenuCommand();
      }
      byte prevX = playerX;
      byte prevY = playerY;
      // An active belt uses 1 of beltTimer per frame and a firing laser 2 of laserTimer, so from
      // 400 a belt lasts 400 frames and a laser 200. At 0, one unit is used up and the timer
      // refilled; with none left, the item is dropped and cycling is requested.
      if (beltActive) {
        beltTimer--;
        if (beltTimer < 0) {
          beltTimer = 400;
          showStatus(midlet.texts.getHintText(8));
          beltActive = false;
          if (atomicBelts > 0) {
            atomicBelts--;
          }
          else {
            atomicBelts = 0;
          }
          if (atomicBelts == 0) {
            if (currentItem == 8) {
              changeItem = 1;
            }
            itemsHeld[8] = false;
          }
        }
      }
      else if (laserFiring) {
        laserTimer -= 2;
        // When the lock-on time runs out, the targeted enemy is removed and firing stops.
        enemyHitTimer--;
        if (enemyHitTimer < 0) {
          if (enemyHitIndex > -1) {
            enemyActive[enemyHitIndex] = false;
          }
          laserFiring = false;
        }
        if (laserTimer < 0) {
          laserTimer = 400;
          laserFiring = false;
          if (laserGuns > 0) {
            laserGuns--;
          }
          else {
            laserGuns = 0;
          }
          if (laserGuns == 0) {
            if (currentItem == 7) {
              changeItem = 1;
            }
            itemsHeld[7] = false;
          }
        }
      }
      // A fresh press first turns the player to face that direction; only a press while already
      // facing it moves 2 units. The state then becomes 2 while held, or 0 if the key was released
      // before this frame, so a quick tap still moves once.
      if (leftKeyState > 0) {
        if (moveDirection == 0) {
          playerX -= 2;
        }
        else {
          moveDirection = 0;
        }
        if (leftKeyState == 3) {
          leftKeyState = 0;
        }
        else {
          leftKeyState = 2;
        }
      }
      if (rightKeyState > 0) {
        if (moveDirection == 4) {
          playerX += 2;
        }
        else {
          moveDirection = 4;
        }
        if (rightKeyState == 3) {
          rightKeyState = 0;
        }
        else {
          rightKeyState = 2;
        }
      }
      if (upKeyState > 0) {
        if (moveDirection == 8) {
          playerY -= 2;
        }
        else {
          moveDirection = 8;
        }
        if (upKeyState == 3) {
          upKeyState = 0;
        }
        else {
          upKeyState = 2;
        }
      }
      if (downKeyState > 0) {
        if (moveDirection == 12) {
          playerY += 2;
        }
        else {
          moveDirection = 12;
        }
        if (downKeyState == 3) {
          downKeyState = 0;
        }
        else {
          downKeyState = 2;
        }
      }
      // Exactly at the band edges, y 20 and 58, the action works on the wall tile ahead; elsewhere
      // it uses the current item.
      if (commandPending > 0) {
        if (playerY == 20 || playerY == 58) {
          useTile(playerX / 20, (playerY - 1) / 20);
        }
        else {
          useCurrentItem();
        }
        commandPending = 0;
      }
      // Cycling looks for the next held item above the current one, then wraps and searches from
      // 0. With items 3 and 7 held and 7 current, the first search finds none and the second picks
      // 3.
      if (changeItem > 0) {
        byte previousItem = currentItem;
        for (int item = currentItem + 1; item < itemsHeld.length; item++) {
          if (itemsHeld[item]) {
            currentItem = (byte) item;
            break;
          }
        }
        if (currentItem == previousItem) {
          for (int item = 0; item < currentItem + 1; item++) {
            if (itemsHeld[item]) {
              currentItem = (byte) item;
              break;
            }
          }
        }
        if (!itemsHeld[currentItem]) {
          currentItem = 0;
        }
        if (currentItem != previousItem) {
          redrawNeeded = true;
        }
        changeItem = 0;
      }
      // These checks run only after a move. Leaving past x 90 or below 0 enters the side room at
      // the opposite edge. A wall at either foot point, x or x + 8, undoes the move, and stepping
      // into a top or bottom band tries a door.
      if (playerX != prevX || playerY != prevY) {
        walkFrame = (byte) ((walkFrame + 1) % 4);
        if (playerX > 90) {
          playerX = 0;
          mapCol++;
          loadRoom();
        }
        else {
          if (playerX < 0) {
            playerX = 90;
            mapCol--;
            loadRoom();
          }
          else {
            if (isBlocked(playerX, playerY) || isBlocked(playerX + 8, playerY)) {
              playerX = prevX;
              playerY = prevY;
            }
            else {
              if (playerY < 20 || playerY > 60) {
                enterNextRoom();
              }
            }
          }
        }
      }
      int hit = 0;
      for (int en = 0; en < 3; en++) {
        if (enemyActive[en]) {
          // Enemies move by their step. With the belt on, every type except 1 is pushed back
          // against its step while inside x 1 to 89 and y 21 to 59.
          if (!beltActive) {
            enemyX[en] += enemyDX[en];
            enemyY[en] += enemyDY[en];
          }
          else if (enemyType[en] != 1) {
            if (enemyX[en] > 0 && enemyX[en] < 90) {
              enemyX[en] -= enemyDX[en];
            }
            if (enemyY[en] > 20 && enemyY[en] < 60) {
              enemyY[en] -= enemyDY[en];
            }
          }
          // Type 0 chases in eight directions, re-aiming every 4 frames.
          if (enemyType[en] == 0) {
            if (enemyFrame[en] == 0) {
              if (playerX > enemyX[en]) {
                enemyDX[en] = 1;
              }
              if (playerX < enemyX[en]) {
                enemyDX[en] = -1;
              }
              if (playerY > enemyY[en]) {
                enemyDY[en] = 1;
              }
              if (playerY < enemyY[en]) {
                enemyDY[en] = -1;
              }
            }
            enemyFrame[en]++;
            if (enemyFrame[en] == 4) {
              enemyFrame[en] = 0;
            }
            advanceEnemyFrame(en);
          }
          else if (enemyType[en] == 1) {
            // Type 1 wanders. Past the area of x 20 to 80 and y 20 to 60 it is pushed back two
            // steps. Whenever its counter runs out, it picks a random step of -1, 0 or 1 per axis
            // and holds it for 1 to 10 frames.
            if (enemyX[en] > 80 || enemyX[en] < 20 || enemyY[en] > 60 || enemyY[en] < 20) {
              enemyX[en] -= enemyDX[en] * 2;
              enemyY[en] -= enemyDY[en] * 2;
            }
            if (enemyFrame[en] == 0) {
              enemyDX[en] = (byte) (-1 + (random.nextInt() >>> 1) % 3);
              enemyDY[en] = (byte) (-1 + (random.nextInt() >>> 1) % 3);
              if (enemyDX[en] == 0 && enemyDY[en] == 0) {
                enemyFrame[en] = 1;
              }
              else {
                enemyFrame[en] = (byte) (1 + (random.nextInt() >>> 1) % 10);
              }
            }
            enemyFrame[en]--;
            advanceEnemyFrame(en);
          }
          else if (enemyType[en] == 2) {
            // Type 2 re-aims horizontally at frame 0 and vertically at frame 4 of an 8-frame
            // cycle.
            if (playerX > enemyX[en] && enemyFrame[en] == 0) {
              enemyDX[en] = 1;
              enemyDY[en] = 0;
            }
            else {
              if (playerX < enemyX[en] && enemyFrame[en] == 0) {
                enemyDX[en] = -1;
                enemyDY[en] = 0;
              }
            }
            if (playerY > enemyY[en] && enemyFrame[en] == 4) {
              enemyDY[en] = 1;
              enemyDX[en] = 0;
            }
            else {
              if (playerY < enemyY[en] && enemyFrame[en] == 4) {
                enemyDY[en] = -1;
                enemyDX[en] = 0;
              }
            }
            enemyFrame[en]++;
            if (enemyFrame[en] == 8) {
              enemyFrame[en] = 0;
            }
            advanceEnemyFrame(en);
          }
          else if (enemyType[en] == 3) {
            // Type 3 closes the horizontal gap first, then the vertical one.
            if (playerX > enemyX[en]) {
              enemyDX[en] = 1;
              enemyDY[en] = 0;
            }
            else {
              if (playerX < enemyX[en]) {
                enemyDX[en] = -1;
                enemyDY[en] = 0;
              }
              else {
                if (playerY > enemyY[en]) {
                  enemyDY[en] = 1;
                  enemyDX[en] = 0;
                }
                else {
                  if (playerY < enemyY[en]) {
                    enemyDY[en] = -1;
                    enemyDX[en] = 0;
                  }
                }
              }
            }
            advanceEnemyFrame(en);
          }
          else if (enemyType[en] == 4) {
            // Type 4 closes the vertical gap first, then the horizontal one.
            if (playerY > enemyY[en]) {
              enemyDY[en] = 1;
              enemyDX[en] = 0;
            }
            else {
              if (playerY < enemyY[en]) {
                enemyDY[en] = -1;
                enemyDX[en] = 0;
              }
              else {
                if (playerX > enemyX[en]) {
                  enemyDX[en] = 1;
                  enemyDY[en] = 0;
                }
                else {
                  if (playerX < enemyX[en]) {
                    enemyDX[en] = -1;
                    enemyDY[en] = 0;
                  }
                }
              }
            }
            advanceEnemyFrame(en);
          }
          else if (enemyType[en] == 5) {
            // Type 5 waits until the player is within 30 units horizontally, briefly using enemyDX
            // to hold the distance, then chases one unit per axis.
            enemyDX[en] = (byte) (enemyX[en] - playerX);
            if (enemyDX[en] < 0) {
              enemyDX[en] *= -1;
            }
            if (enemyDX[en] < 30) {
              if (playerY > enemyY[en]) {
                enemyDY[en] = 1;
              }
              else {
                if (playerY < enemyY[en]) {
                  enemyDY[en] = -1;
                }
                else {
                  enemyDY[en] = 0;
                }
              }
              if (playerX > enemyX[en]) {
                enemyDX[en] = 1;
              }
              else {
                if (playerX < enemyX[en]) {
                  enemyDX[en] = -1;
                }
                else {
                  enemyDX[en] = 0;
                }
              }
              advanceEnemyFrame(en);
            }
            else {
              enemyDX[en] = 0;
              enemyDY[en] = 0;
            }
          }
          else if (enemyType[en] == 6) {
            // Type 6 runs a 30-frame cycle: it is still for frames 0 to 10, then dashes 2 units
            // per axis, stopping on an axis once within 5 units in x or 6 in y.
            if (enemyFrame[en] > 10) {
              if (playerX > enemyX[en]) {
                enemyDX[en] = 2;
              }
              else {
                if (playerX < enemyX[en]) {
                  enemyDX[en] = -2;
                }
              }
              if (playerY > enemyY[en]) {
                enemyDY[en] = 2;
              }
              else {
                if (playerY < enemyY[en]) {
                  enemyDY[en] = -2;
                }
              }
            }
            else {
              enemyDX[en] = 0;
              enemyDY[en] = 0;
            }
            if (playerX > enemyX[en] - 5 && playerX < enemyX[en] + 5) {
              enemyDX[en] = 0;
            }
            if (playerY > enemyY[en] - 6 && playerY < enemyY[en] + 6) {
              enemyDY[en] = 0;
            }
            enemyFrame[en]++;
            if (enemyFrame[en] == 30) {
              enemyFrame[en] = 0;
            }
            if (enemyFrame[en] > 10) {
              advanceEnemyFrame(en);
            }
          }
        }
        // The delay counts down to 0, when the enemy appears. A delay of -1 keeps it hidden, which
        // is also where an enemy removed by the laser stays.
        if (enemyDelay[en] > 0) {
          enemyDelay[en]--;
        }
        else {
          if (enemyDelay[en] == 0) {
            enemyActive[en] = true;
            enemyDelay[en]--;
          }
        }
        // Contact while the laser is not firing costs 1 health per frame. The hurt sound plays at
        // most once per 20 frames, and the bar is redrawn every 8 points.
        if (!laserFiring && enemyActive[en] && overlaps(enemyX[en], enemyY[en] - 12, 10, 12)
            && health > 0) {
          if (hitCooldown == 0) {
            playSound(3);
            hitCooldown = 20;
          }
          health--;
          if (health % 8 == 0) {
            hudDrawn = 0;
          }
          hit = 1;
        }
      }
      // A frame without contact heals 1 point every 4 frames, up to 180.
      if (hit == 0 && health < 180) {
        regenTicks--;
        if (regenTicks == 0) {
          health++;
          if (health % 8 == 0) {
            hudDrawn = 0;
          }
          regenTicks = 4;
        }
      }
      // Items are picked up by touch only where the room is lit or the helmet is held; the
      // regenerator, type 9, is used through the action instead.
      if (itemType > 0 && itemType < 9 && (bgColor > 0 || hasHelmet)
          && overlaps(itemX, itemY, 10, 10)) {
        if (itemType < 9) {
          playSound(2);
          itemsHeld[itemType] = true;
          currentItem = itemType;
        }
        if (itemType == 5) {
          hasHelmet = true;
        }
        else {
          if (itemType == 6) {
            repairToolsTaken |= 1 << itemSlot;
            repairTools++;
          }
          else {
            if (itemType == 7) {
              laserGunsTaken |= 1 << itemSlot;
              laserGuns++;
            }
            else {
              if (itemType == 8) {
                atomicBeltsTaken |= 1 << itemSlot;
                atomicBelts++;
              }
            }
          }
        }
        showStatus(midlet.texts.getHintText(2)
            + midlet.texts.itemNames[itemType - 1]);
        itemType = 0;
        redrawNeeded = true;
      }
      if (gameState != 5) {
        frameCounter++;
        // 250 frames make one minute of game time; the remaining time is shown at multiples of 5
        // and at 1.
        if (frameCounter == 250) {
          minutesLeft--;
          if (minutesLeft % 5 == 0 || minutesLeft == 1) {
            showStatus(String.valueOf(minutesLeft)
                + midlet.texts.getEndMessage(4));
          }
          frameCounter = 0;
        }
        if (hitCooldown > 0) {
          hitCooldown--;
        }
        drawFrame();
      }
      repaint();
      serviceRepaints();
      // Game over for reason 1 (health), 2 (energy) or 3 (time). A box shows the reason, the
      // thread waits for any command, and then play returns to the menus.
      if (health <= 0 || energy <= 0 || minutesLeft <= 0) {
        useBackCommands();
        vibrate();
        int endReason;
        if (health <= 0) {
          endReason = 1;
        }
        else {
          if (energy <= 0) {
            endReason = 2;
          }
          else {
            endReason = 3;
          }
        }
        sizeMenu(14, 4);
        rightArrowDir = 1;
        menuItemCount = 8;
        menuTitle = midlet.texts.getEndMessage(-1);
        drawMenuBox(false);
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        drawCenteredText(midlet.texts.getEndMessage(0), menuY + 22);
        drawCenteredText(midlet.texts.getEndMessage(endReason), menuY + 41);
        drawCenteredText(midlet.texts.getEndMessage(6), menuY + 52);
        repaint();
        serviceRepaints();
        waiting = true;
        paused = true;
        commandPending = 0;
        while (waiting) {
          if (commandPending > 0) {
            waiting = false;
          }
        }
        clearInput();
        releaseImages();
      }
      // Ending sequence: the room's 15 cells are saved, then a scripted 150-step animation and a
      // text scroller play. Finally the cells are restored and the menus return; any command skips
      // ahead.
      if (transitionPending) {
        useBackCommands();
        int mainComputerX = 42;
        int animPhase = 0;
        byte[] saved = new byte[15];
        for (int k = 0; k < 15; k++) {
          saved[k] = levelData[levelOffset + k];
        }
        int step = 0;
        // The top middle cell is made a closed door for the animation and opened at step 67.
        levelData[levelOffset + 2] = 4;
        commandPending = 0;
        waiting = true;
        paused = true;
        while (waiting) {
          animPhase = (animPhase + 1) % 2;
          drawTopRow();
          drawSideCells();
          if (step < 147) {
            drawMainComputer(mainComputerX, 22, animPhase);
          }
          if (step < 96) {
            drawPlayer();
          }
          drawSideCellsAlt();
          drawBottomRow();
          // Steps 98 to 146 turn one more cell into type 19 every 6 steps, removing the side cells
          // along the way. Before that, the player walks right to x 60 (steps 0 to 24), left (68
          // to 81) and up (82 to 84), then falls 2 units a frame (85 to 96) while the middle is
          // painted over. Meanwhile the main computer slides left one unit every 3 steps up to
          // step 66.
          if (step > 96) {
            if (step == 98) {
              levelData[levelOffset] = 19;
            }
            else {
              if (step == 104) {
                levelData[levelOffset + 3] = 19;
              }
              else {
                if (step == 110) {
                  levelData[levelOffset + 4] = 19;
                  levelData[levelOffset + 9] = -1;
                }
                else {
                  if (step == 116) {
                    levelData[levelOffset + 5] = -1;
                    levelData[levelOffset + 10] = 19;
                  }
                  else {
                    if (step == 122) {
                      levelData[levelOffset + 14] = 19;
                    }
                    else {
                      if (step == 128) {
                        levelData[levelOffset + 11] = 19;
                      }
                      else {
                        if (step == 134) {
                          levelData[levelOffset + 12] = 19;
                        }
                        else {
                          if (step == 140) {
                            levelData[levelOffset + 13] = 19;
                          }
                          else {
                            if (step == 146) {
                              levelData[levelOffset + 1] = 19;
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
            if ((step - 98) % 6 == 0) {
              playSound(6);
            }
          }
          else {
            if (step > 84) {
              if (step == 85) {
                playSound(3);
              }
              playerY += 2;
              backGraphics.setColor(bgColor);
              backGraphics.setClip(72, 52, 36, 52);
              backGraphics.fillRect(72, 52, 36, 52);
            }
            else {
              if (step > 81) {
                moveDirection = 8;
                playerY--;
                walkFrame = (byte) ((walkFrame + 1) % 4);
              }
              else {
                if (step > 67) {
                  playerX--;
                  walkFrame = (byte) ((walkFrame + 1) % 4);
                }
              }
            }
          }
          if (step < 67 && step % 3 == 0) {
            mainComputerX--;
          }
          if (step < 25) {
            if (playerX < 60) {
              moveDirection = 4;
              playerX++;
              walkFrame = (byte) ((walkFrame + 1) % 4);
            }
            else {
              moveDirection = 0;
            }
          }
          if (step == 67) {
            levelData[levelOffset + 2] = 6;
            playSound(0);
          }
          if (step < 150) {
            step++;
          }
          else {
            waiting = false;
          }
          backGraphics.setClip(0, 0, screenWidth, screenHeight);
          if (redrawNeeded) {
            drawHud();
          }
          repaint();
          serviceRepaints();
          waitFrame();
          if (commandPending > 0) {
            waiting = false;
          }
        }
        backGraphics.setColor(0xAAAAAA);
        backGraphics.fillRect(0, 57, 176, 40);
        // Only a sequence that was not skipped reaches step 150 and shows the scroller. Story
        // texts 3 to 5 scroll right to left one pixel per frame, then text 2 appears and the loop
        // waits for a command.
        if (step == 150) {
          commandPending = 0;
          waiting = true;
          drawShadowText(midlet.texts.getStoryText(1), 76, 0, false);
          int msgIndex = 3;
          String msg = midlet.texts.getStoryText(msgIndex);
          int msgX = screenWidth + 5;
          int msgWidth = font.stringWidth(msg);
          while (waiting) {
            if (msgIndex < 6) {
              backGraphics.setColor(0xAAAAAA);
              backGraphics.fillRect(0, 77, 176, 25);
              backGraphics.setColor(0);
              backGraphics.drawString(msg, msgX + 1, 84, Graphics.LEFT | Graphics.TOP);
              msgX--;
              if (msgX + msgWidth < 0) {
                msgIndex++;
                if (msgIndex == 6) {
                  drawShadowText(midlet.texts.getStoryText(2), 99, 0, false);
                }
                else {
                  msg = midlet.texts.getStoryText(msgIndex);
                  msgX = screenWidth + 5;
                  msgWidth = font.stringWidth(msg);
                }
              }
              repaint();
              serviceRepaints();
              waitFrame();
            }
            if (commandPending > 0) {
              waiting = false;
            }
          }
        }
        clearInput();
        waitingForInput = false;
        redrawNeeded = true;
        // The saved cells are put back, so the room is unchanged for later play.
        for (int idx = 0; idx < 15; idx++) {
          levelData[levelOffset + idx] = saved[idx];
        }
        saved = null;
        releaseImages();
        transitionPending = false;
      }
      waitFrame();
    }
  }

  /**
   * Composes one frame in layer order: top row, computer, main computer in the final room (offset
   * 945), side cells behind, item, card, laser beam, player and enemies. After those come the side
   * cells in front, the bottom row, HUD, bars, darkness for an unlit room and the status strip.
   */
  private void drawFrame() {
    drawTopRow();
    if (computerPassword != 10) {
      drawComputer();
    }
    if (levelOffset == 945) {
      drawMainComputer(42, 22, 0);
    }
    drawSideCells();
    if (itemType > 0) {
      drawItem();
    }
    if (roomCard < 8) {
      // For example, cardX 47 is drawn at x 47 * 36 / 20 = 84.
      tempX = cardX * cellWidth / 20;
      backGraphics.setClip(tempX, 16, 11, 18);
      backGraphics.drawImage(cardsImage, tempX - roomCard * 11, 16, Graphics.LEFT | Graphics.TOP);
    }
    if (laserFiring && enemyHitIndex > -1) {
      backGraphics.setClip(0, 0, screenWidth, screenHeight);
      backGraphics.setColor(0x8888FF);
      // The beam runs from the player's chest to the enemy, with both ends converted from room
      // units to pixels.
      int x1 = (playerX + 5) * cellWidth / 20;
      int y1 = (playerY - 7) * cellHeight / 20 - 2;
      int x2 = (enemyX[enemyHitIndex] + 5) * cellWidth / 20;
      int y2 = (enemyY[enemyHitIndex] - 6) * cellHeight / 20;
      backGraphics.drawLine(x1, y1, x2, y2);
      backGraphics.drawLine(x1, y1 + 1, x2, y2 + 1);
      backGraphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y2 + 1);
    }
    drawPlayer();
    for (int en = 0; en < 3; en++) {
      if (enemyActive[en]) {
        drawEnemy(en);
      }
    }
    drawSideCellsAlt();
    drawBottomRow();
    if (redrawNeeded) {
      drawHud();
    }
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    drawBonusBars();
    if (hudDrawn == 0) {
      drawHealthBar();
      hudDrawn = 1;
    }
    // Without light or the helmet, the whole 176x156 play area is black, and only the status strip
    // is drawn over it.
    if (bgColor == 0 && !hasHelmet) {
      backGraphics.setColor(0);
      backGraphics.fillRect(0, 0, 176, 156);
    }
    if (statusTimer > 0) {
      backGraphics.drawImage(statusBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
      statusTimer--;
    }
  }

  /**
   * Ends both loops: the pacing thread leaves its loop once loopThread no longer equals it, and
   * gameLoop stops on state 9.
   */
  public void stopThreads() {
    mainThread = null;
    loopThread = null;
    gameState = 9;
  }

  /**
   * Saves the game when saves remain and no ending or blocking wait is running. Returns 1 after
   * saving, 2 when busy and 3 when no saves are left.
   */
  public int getDialogState() {
    int state = 0;
    if (savesLeft > 0) {
      if (!transitionPending && !waiting) {
        savesLeft--;
        saveGame();
        state = 1;
      }
      else {
        if (transitionPending || waiting) {
          state = 2;
        }
      }
    }
    else {
      state = 3;
    }
    return state;
  }

  /**
   * frameDelay = (20 - speed) * 10 + 1, so speed 0 gives 201 ms, the default 11 gives 91 and 20
   * gives 1.
   */
  public void updateSpeed() {
    frameDelay = (20 - speed) * 10 + 1;
  }

  /**
   * Drops every pending key so the next screen does not act on the key that opened it.
   */
  public void clearInput() {
    pressedKey = -1;
    leftKeyState = 0;
    rightKeyState = 0;
    upKeyState = 0;
    downKeyState = 0;
    commandPending = 0;
    changeItem = 0;
  }

  /**
   * Maps a key onto the shared flags. Direction keys, by game action or by 2, 4, 6 and 8, set
   * state 1. Outside text input, fire or 5 sets action 1, and 0 asks to cycle items. Keys 1, 3, 7
   * and 9 select items 3, 6, 7 and 8 and use them at once when held. While paused the soft keys
   * post commands 5 and 6; in play the left one acts, and once loading is done the right one opens
   * the menu.
   */
  protected void keyPressed(int keyCode) {
    int gameAction = getGameAction(keyCode);
    if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
      leftKeyState = 1;
    }
    if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
      rightKeyState = 1;
    }
    if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      upKeyState = 1;
    }
    if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      downKeyState = 1;
    }
    if (waitingForInput) {
      if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
        pressedKey = keyCode;
      }
    }
    else {
      if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
        commandPending = 1;
      }
      if (keyCode == Canvas.KEY_NUM0) {
        changeItem = 1;
      }
      else {
        if (keyCode == Canvas.KEY_NUM1 && itemsHeld[3]) {
          currentItem = 3;
          redrawNeeded = true;
          commandPending = 1;
        }
        else {
          if (keyCode == Canvas.KEY_NUM3 && itemsHeld[6]) {
            currentItem = 6;
            redrawNeeded = true;
            commandPending = 1;
          }
          else {
            if (keyCode == Canvas.KEY_NUM7 && itemsHeld[7]) {
              currentItem = 7;
              redrawNeeded = true;
              commandPending = 1;
            }
            else {
              if (keyCode == Canvas.KEY_NUM9 && itemsHeld[8]) {
                currentItem = 8;
                redrawNeeded = true;
                commandPending = 1;
              }
            }
          }
        }
      }
    }
    if (paused) {
      if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
        commandPending = 1;
      }
      else {
        if (keyCode == leftSoftKey) {
          leftKeyState = 0;
          rightKeyState = 0;
          commandPending = 5;
        }
        else {
          if (keyCode == rightSoftKey) {
            rightKeyState = 0;
            commandPending = 6;
          }
        }
      }
    }
    else {
      if (keyCode == leftSoftKey) {
        leftKeyState = 0;
        rightKeyState = 0;
        commandPending = 1;
      }
      else {
        if (keyCode == rightSoftKey && loaded) {
          rightKeyState = 0;
          introActive = true;
          quitRequested = true;
          paused = true;
        }
      }
    }
  }

  /**
   * Release sets the direction states to 3, so runLevel takes the pending step and then clears
   * them. Action, item and soft keys clear their command, so a command not yet picked up by a loop
   * is dropped.
   */
  protected void keyReleased(int keyCode) {
    int gameAction = getGameAction(keyCode);
    if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
      leftKeyState = 3;
    }
    if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
      rightKeyState = 3;
    }
    if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
      upKeyState = 3;
    }
    if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
      downKeyState = 3;
    }
    if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM1
        || keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_NUM7 || keyCode == Canvas.KEY_NUM9) {
      commandPending = 0;
    }
    if (keyCode == Canvas.KEY_NUM0) {
      changeItem = 0;
    }
    if (keyCode == leftSoftKey) {
      leftKeyState = 0;
      rightKeyState = 0;
      commandPending = 0;
    }
    if (keyCode == rightSoftKey) {
      rightKeyState = 0;
      commandPending = 0;
    }
  }

  /**
   * Both threads enter here. The first shows the splash and menu, then creates the second and runs
   * the game loop. The second finds the splash done and loopThread set, and only paces.
   */
  public void run() {
    showSplash();
    if (loopThread != null) {
      // the second thread only paces the game loop
      Thread thread = Thread.currentThread();
      while (thread == loopThread) {
        try {
          synchronized (this) {
            // notify wakes the game thread waiting in waitFrame; the wait then ends after
            // frameDelay ms.
            this.notify();
            this.wait(frameDelay);
          }
        }
        catch (InterruptedException error) {}
      }
    }
    else {
      loopThread = new Thread(this);
      loopThread.start();
      gameLoop();
    }
  }

  /**
   * Cycles the animation row through 0 to 3.
   */
  public void advanceEnemyFrame(int en) {
    enemyAnim[en]++;
    if (enemyAnim[en] == 4) {
      enemyAnim[en] = 0;
    }
  }

  /**
   * Renders text into the status strip, centred at 8 pixels per glyph, and shows it for 50 frames.
   * statusGraphics keeps the black colour set in the constructor, so the fill clears the strip;
   * characters other than letters and digits are left as gaps.
   */
  private void showStatus(String text) {
    statusTimer = 50;
    statusGraphics.fillRect(0, 0, 176, 9);
    tempX = (176 - text.length() * 8) / 2;
    for (int idx = 0; idx < text.length(); idx++) {
      if (text.charAt(idx) > 64) {
        statusGraphics.drawImage(charImages[text.charAt(idx) - 'A'], tempX + idx * 8, 1,
            Graphics.LEFT | Graphics.TOP);
      }
      else {
        if (text.charAt(idx) > 47 && text.charAt(idx) < 58) {
          statusGraphics.drawImage(digitImages[text.charAt(idx) - '0'], tempX + idx * 8, 1,
              Graphics.LEFT | Graphics.TOP);
        }
      }
    }
  }

  /**
   * Draws an enemy from the aliens sheet, with the column chosen by type (18 pixels) and the row
   * by animation (32 pixels), and its feet at enemyY. Below y 60 the clip is cut to (72 - y) * 52
   * / 20 pixels, so y 64 shows 20 pixels and the part behind the bottom row is hidden.
   */
  public void drawEnemy(int en) {
    tempX = enemyX[en] * cellWidth / 20;
    tempY = (enemyY[en] - 12) * cellHeight / 20;
    backGraphics.setClip(tempX, tempY, 18,
        enemyY[en] > 60 ? (60 - enemyY[en] + 12) * cellHeight / 20 : 32);
    backGraphics.drawImage(aliensImage, tempX - enemyType[en] * 18, tempY - enemyAnim[en] * 32,
        Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Clips to one 36x52 cell at x, y and shifts the matching sheet so that the cell's offsets land
   * there.
   */
  public void drawElement(int cell, int x, int y) {
    backGraphics.setClip(x, y, 36, 52);
    if (cell < 16) {
      backGraphics.drawImage(elementsImage1, x - elementOffsetX[cell], y - elementOffsetY[cell],
          Graphics.LEFT | Graphics.TOP);
    }
    else {
      backGraphics.drawImage(elementsImage2, x - elementOffsetX[cell], y - elementOffsetY[cell],
          Graphics.LEFT | Graphics.TOP);
    }
  }

  /**
   * Draws the computer frame, a 22-pixel column of the computers sheet, plus a moving line that
   * steps 2 pixels per frame through y 12 to 20.
   */
  public void drawComputer() {
    tempX = computerX * cellWidth / 20;
    backGraphics.setClip(tempX, 6, 22, 52);
    backGraphics.drawImage(computersImage, tempX - computerFrame * 22, 6, Graphics.LEFT
        | Graphics.TOP);
    blinkPhase += 2;
    if (blinkPhase == 10) {
      blinkPhase = 0;
    }
    backGraphics.setColor(0xa04020);
    backGraphics.drawRect(tempX + 3, blinkPhase + 12, 14, 1);
  }

  /**
   * Draws the room item from column itemType of the items sheet.
   */
  public void drawItem() {
    backGraphics.setClip(itemX * cellWidth / 20, itemY * cellHeight / 20, 18, 26);
    backGraphics.drawImage(itemsImage, itemX * cellWidth / 20 - itemType * 18, itemY
        * cellHeight / 20, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws the hero from column walkFrame and row moveDirection / 4 * 36, so directions 0, 4, 8 and
   * 12 use the rows at 0, 36, 72 and 108. Below y 60 it is clipped like an enemy, and the tool
   * sprite follows while an animation runs.
   */
  public void drawPlayer() {
    hitFlag = moveDirection / 4 * 36;
    tempX = playerX * cellWidth / 20;
    tempY = (playerY - 14) * cellHeight / 20;
    backGraphics.setClip(tempX, tempY, 18,
        playerY > 60 ? (60 - playerY + 14) * cellHeight / 20 : 36);
    backGraphics.drawImage(heroImage, tempX - walkFrame * 18, tempY - hitFlag,
        Graphics.LEFT | Graphics.TOP);
    if (animActive > 0) {
      drawAim();
    }
  }

  /**
   * Draws the main computer one cell above y; frame 0 or 1 picks a 30-pixel column after the
   * sheet's first 72 pixels.
   */
  public void drawMainComputer(int x, int y, int frame) {
    backGraphics.setClip(x * cellWidth / 20, y * cellHeight / 20 - cellHeight, 30, 52);
    backGraphics.drawImage(mainCompImage, x * cellWidth / 20 - 72 - frame * 30, y * cellHeight
        / 20 - cellHeight, Graphics.LEFT | Graphics.TOP);
  }

  /**
   * Draws the 7x4 tool sprite at hand height and advances the animation. A miss advances animFrame
   * until the next multiple of 4, which ends it. A hit runs frames 10 to 13, drawing a beam to the
   * computer (blue for tool 1, red for tool 2), then resets.
   */
  public void drawAim() {
    tempX = dropX * cellWidth / 20;
    tempY = (playerY - 8) * cellHeight / 20;
    backGraphics.setClip(tempX, tempY, 7, 4);
    backGraphics.drawImage(itemsImage, tempX, tempY - dropFrame * 4, Graphics.LEFT
        | Graphics.TOP);
    if (animFrame < 8) {
      animFrame = (byte) ((animFrame + 1) % 8);
      if (animFrame % 4 == 0) {
        animActive = 0;
      }
    }
    else {
      animFrame++;
      if (animFrame == 14) {
        animFrame = 0;
        animActive = 0;
      }
      backGraphics.setClip(0, 0, screenWidth, screenHeight);
      if (dropFrame < 2) {
        backGraphics.setColor(0x0000ff);
      }
      else {
        backGraphics.setColor(0xff0000);
      }
      backGraphics.drawLine(tempX + 4, tempY, (computerX + 6) * cellWidth / 20 + 4, 12
          * cellHeight / 20 - 4);
    }
  }

  /**
   * Draws the HUD below the play area at y 156: the status bar image, the energy and health bars,
   * and the held card and current item icons. redrawNeeded is then cleared, so the HUD is drawn
   * again only after a change.
   */
  public void drawHud() {
    backGraphics.setClip(0, 156, 176, 36);
    backGraphics.drawImage(statBarImage, 0, 156, Graphics.LEFT | Graphics.TOP);
    drawEnergyBar();
    drawHealthBar();
    if (heldCard != -1) {
      backGraphics.setClip(93, 166, 11, 18);
      backGraphics.drawImage(cardsImage, 93 - heldCard * 11, 166, Graphics.LEFT | Graphics.TOP);
    }
    if (currentItem > 0) {
      backGraphics.setClip(68, 162, 18, 26);
      backGraphics.drawImage(itemsImage, 68 - currentItem * 18, 162, Graphics.LEFT
          | Graphics.TOP);
    }
    redrawNeeded = false;
  }

  /**
   * Left bar, 34 pixels for 80 energy: 40 energy fills 17.
   */
  public void drawEnergyBar() {
    backGraphics.setColor(0xbbbbff);
    backGraphics.fillRect(4, 168, 34, 4);
    backGraphics.setColor(barColors[energy / 27]);
    backGraphics.fillRect(4, 168, energy * 34 / 80, 4);
  }

  /**
   * Right bar, 34 pixels for 180 health: 90 health fills 17.
   */
  public void drawHealthBar() {
    backGraphics.setColor(0xbbbbff);
    backGraphics.fillRect(138, 168, 34, 4);
    backGraphics.setColor(barColors[health / 62]);
    backGraphics.fillRect(138, 168, health * 34 / 180, 4);
  }

  /**
   * The lower bars show the remaining laser time (left) and belt time (right) out of 400, only
   * while one is carried.
   */
  public void drawBonusBars() {
    backGraphics.setColor(0xbbbbff);
    backGraphics.fillRect(4, 176, 34, 4);
    backGraphics.fillRect(138, 176, 34, 4);
    backGraphics.setColor(0x4040ff);
    if (laserGuns > 0) {
      backGraphics.fillRect(4, 176, laserTimer * 34 / 400, 4);
    }
    if (atomicBelts > 0) {
      backGraphics.fillRect(138, 176, beltTimer * 34 / 400, 4);
    }
  }

  /**
   * Undoes the doors opened in the current game. For each of the 64 rooms, a door shown open whose
   * bit is set in that room's saveData byte goes back to type 4 and gets its locked bit 5. It uses
   * levelOffset as the room counter and leaves it at 64, so loadRoom must run before play.
   */
  public void relockOpenedDoors() {
    levelOffset = 0;
    while (levelOffset < 64) {
      int slotIdx = 0;
      for (int pass = 0; pass < 3; pass += 2) {
        for (int col = 0; col < 5; col++) {
          byte cell = levelData[levelOffset * 15 + pass * 5 + col];
          if (cell == 6 || cell == 20) {
            if ((byte) (saveData[levelOffset] >> slotIdx & 1) == 1) {
              if (pass == 0) {
                levelData[levelOffset * 15 + col] = 4;
              }
              else {
                levelData[levelOffset * 15 + 10 + col] = 4;
              }
              tileFlags[levelOffset * 8 + slotIdx * 2] |= 0x20;
            }
            slotIdx++;
          }
          else if (cell == 4) {
            slotIdx++;
          }
        }
      }
      levelOffset++;
    }
  }

  /**
   * Shows status text textId in a 144x21 box: over the logo at y 94 when overLogo is set,
   * otherwise at y 78 over a freshly drawn room, unless the ending sequence owns the screen.
   */
  private void showMessageBox(int textId, boolean overLogo) {
    int boxY = 78;
    backGraphics.setClip(0, 0, screenWidth, screenHeight);
    if (overLogo) {
      backGraphics.drawImage(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      boxY = 94;
    }
    else if (!transitionPending) {
      drawFrame();
    }
    backGraphics.setColor(0);
    backGraphics.fillRect(16, boxY, 144, 21);
    backGraphics.setColor(0x8888FF);
    backGraphics.drawRect(17, boxY + 1, 141, 18);
    drawCenteredText(midlet.texts.getStatusMessage(textId), boxY + 7);
    repaint();
    serviceRepaints();
  }

  /**
   * Starts play from menu 1. Mode 1 restores the game at offset 0 and mode 3 the one at offset
   * 116; modes 2 and 4 start a new game that later saves at offset 0 or 116. The logo is dropped
   * to free memory before the level images load, and a slot without its marker also starts a new
   * game.
   */
  public void loadGame(int mode) {
    int slot;
    if (mode == 1) {
      slot = 0;
      saveOffset = 0;
    }
    else {
      if (mode == 2) {
        slot = 1;
        saveOffset = 0;
      }
      else {
        if (mode == 3) {
          slot = 0;
          saveOffset = saveData.length;
        }
        else {
          slot = 1;
          saveOffset = saveData.length;
        }
      }
    }
    showMessageBox(2, true);
    try {
      logoImage = null;
      System.gc();
      if (elementsImage1 == null) {
        elementsImage1 = Image.createImage("/pics/elements1.png");
      }
      if (elementsImage2 == null) {
        elementsImage2 = Image.createImage("/pics/elements2.png");
      }
      if (aliensImage == null) {
        aliensImage = Image.createImage("/pics/aliens.png");
      }
      if (statBarImage == null) {
        statBarImage = Image.createImage("/pics/statbar.png");
      }
    }
    catch (Exception error) {}
    // a saved slot ends with the marker 29; without it a new game starts
    if (saveOffset == 0 && saveBuffer[saveData.length - 1] != 29) {
      slot = 1;
    }
    if (saveOffset == saveData.length && saveBuffer[saveBuffer.length - 1] != 29) {
      slot = 1;
    }
    if (slot == 0) {
      restoreGame();
    }
    else {
      newGame();
    }
    loadRoom();
    inLevel = true;
    clearInput();
    useMenuCommand();
  }

  /**
   * Resets to the start: room 1,0 at position 40,40, full health and energy, 250 minutes, 10
   * saves, and no items or passwords. Doors are relocked before saveData is cleared, because
   * relocking reads which doors the last game opened. Cards return to their map places, and
   * lastLevelOffset -1 makes the first room count as a new one.
   */
  public void newGame() {
    for (int idx = 0; idx < 9; idx++) {
      itemsHeld[idx] = false;
    }
    passwords = 0;
    regeneratorsTaken = 0;
    atomicBeltsTaken = 0;
    laserGunsTaken = 0;
    repairToolsTaken = 0;
    atomicBelts = 0;
    beltTimer = 400;
    laserGuns = 0;
    laserTimer = 400;
    repairTools = 0;
    hasHelmet = false;
    energy = 80;
    hudDrawn = 0;
    health = 180;
    minutesLeft = 250;
    frameCounter = 0;
    statusTimer = 0;
    showStatus(String.valueOf(minutesLeft) + midlet.texts.getEndMessage(4));
    transitionPending = false;
    heldCard = -1;
    currentItem = 0;
    mapCol = 1;
    mapRow = 0;
    playerX = 40;
    playerY = 40;
    savesLeft = 10;
    relockOpenedDoors();
    for (int idx = 0; idx < handSlots.length; idx++) {
      handSlots[idx] = handBackup[idx];
    }
    beltActive = false;
    laserFiring = false;
    levelOffset = 0;
    lastLevelOffset = -1;
    for (int idx = 0; idx < saveData.length; idx++) {
      saveData[idx] = 0;
    }
    waiting = false;
    redrawNeeded = true;
  }

  /**
   * Loads the slot at saveOffset in the order saveGame wrote it. Doors opened this session are
   * relocked while saveData still holds their bits, then the slot's own door bits reopen its doors
   * in levelData.
   */
  private void restoreGame() {
    relockOpenedDoors();
    for (int idx = 0; idx < saveData.length; idx++) {
      saveData[idx] = saveBuffer[idx + saveOffset];
    }
    saveIndex = 64;
    for (int idx = 0; idx < 9; idx++) {
      if (saveData[saveIndex] == 0) {
        itemsHeld[idx] = false;
      }
      else {
        itemsHeld[idx] = true;
      }
      // hasHelmet follows the helmet flag, item 5; the last pass sets its final value.
      if (itemsHeld[5]) {
        hasHelmet = true;
      }
      else {
        hasHelmet = false;
      }
      saveIndex++;
    }
    for (int idx = 0; idx < handSlots.length; idx++) {
      handSlots[idx] = readByte();
    }
    passwords = readByte();
    regeneratorsTaken = readByte();
    atomicBeltsTaken = readByte();
    laserGunsTaken = readByte();
    repairToolsTaken = readByte();
    atomicBelts = readByte();
    beltTimer = readShort();
    laserGuns = readByte();
    laserTimer = readShort();
    repairTools = readByte();
    health = readShort();
    energy = readByte();
    minutesLeft = readShort();
    frameCounter = readShort();
    heldCard = readByte();
    currentItem = readByte();
    mapCol = readByte();
    mapRow = readByte();
    playerX = readByte();
    playerY = readByte();
    // In slot 0, the four bytes skipped here hold the settings.
    saveIndex += 4;
    savesLeft = readByte();
    levelOffset = 0;
    while (levelOffset < 64) {
      int slotIdx = 0;
      for (int pass = 0; pass < 3; pass += 2) {
        for (int col = 0; col < 5; col++) {
          byte cell = levelData[levelOffset * 15 + pass * 5 + col];
          if (cell == 4) {
            if ((byte) (saveData[levelOffset] >> slotIdx & 1) == 1) {
              if (pass == 0) {
                levelData[levelOffset * 15 + col] = 20;
              }
              else {
                levelData[levelOffset * 15 + 10 + col] = 6;
              }
              tileFlags[levelOffset * 8 + slotIdx * 2] |= 0x00;
            }
            slotIdx++;
          }
          else if (cell == 20 || cell == 6) {
            slotIdx++;
          }
        }
      }
      levelOffset++;
    }
    hudDrawn = 0;
    beltActive = false;
    laserFiring = false;
    lastLevelOffset = -1;
    statusTimer = 0;
    // The time message is shown only when the save was made in the first 50 frames of a minute.
    if (frameCounter <= 50) {
      showStatus(String.valueOf(minutesLeft) + midlet.texts.getEndMessage(4));
    }
    transitionPending = false;
    waiting = false;
  }

  // slot layout: 64 door bytes, 9 item flags, the game state, then the marker 29
  private void saveGame() {
    // Door bytes 0 to 63 are kept current by useTile, so writing starts at the item flags. With 12
    // card places the fields end at byte 109. The four skipped bytes, 110 to 113, are where
    // saveBuffer keeps the settings for slot 0, so savesLeft lands at 114 and the marker at 115,
    // the byte loadGame checks.
    saveIndex = 64;
    for (int idx = 0; idx < 9; idx++) {
      if (!itemsHeld[idx]) {
        saveData[saveIndex] = 0;
      }
      else {
        saveData[saveIndex] = 1;
      }
      saveIndex++;
    }
    for (int idx = 0; idx < handSlots.length; idx++) {
      writeByte(handSlots[idx]);
    }
    writeByte(passwords);
    writeByte(regeneratorsTaken);
    writeByte(atomicBeltsTaken);
    writeByte(laserGunsTaken);
    writeByte(repairToolsTaken);
    writeByte(atomicBelts);
    writeShort(beltTimer);
    writeByte(laserGuns);
    writeShort(laserTimer);
    writeByte(repairTools);
    writeShort(health);
    writeByte(energy);
    writeShort(minutesLeft);
    writeShort(frameCounter);
    writeByte(heldCard);
    writeByte(currentItem);
    writeByte(mapCol);
    writeByte(mapRow);
    writeByte(playerX);
    writeByte(playerY);
    saveIndex += 4;
    writeByte(savesLeft);
    writeByte((byte) 29);
    // The slot goes into saveBuffer at saveOffset, the settings are written over bytes 110 to 113,
    // and the whole buffer, with both slots, is stored.
    for (int idx = 0; idx < saveData.length; idx++) {
      saveBuffer[idx + saveOffset] = saveData[idx];
    }
    saveBuffer[110] = speed;
    saveBuffer[111] = sfxEnabled;
    saveBuffer[112] = vibraEnabled;
    saveBuffer[113] = lightEnabled;
    writeRecord(saveBuffer, 0);
  }

  private void writeByte(byte value) {
    saveData[saveIndex] = value;
    saveIndex++;
  }

  /**
   * Stores the low byte, then value / 256. readShort rebuilds (low & 0xff) + high * 256, so 300 is
   * written as 44 and 1 and read back as 44 + 256.
   */
  private void writeShort(int value) {
    writeByte((byte) (value & 0xff));
    writeByte((byte) (value / 256));
  }

  private byte readByte() {
    byte value = saveData[saveIndex];
    saveIndex++;
    return value;
  }

  private int readShort() {
    return (readByte() & 0xff) + readByte() * 256;
  }

  /**
   * Opens or creates the record store, overwrites its first record with data from offset (or adds
   * one when the store is empty), and closes it; store errors are ignored.
   */
  private void writeRecord(byte[] data, int offset) {
    try {
      recordStore = RecordStore.openRecordStore("MissionSD", true);
    }
    catch (RecordStoreException error) {}
    try {
      RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
      if (enumeration.hasNextElement()) {
        recordStore.setRecord(enumeration.nextRecordId(), data, offset, data.length - offset);
      }
      else {
        recordStore.addRecord(data, offset, data.length - offset);
      }
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException error) {}
  }

  /**
   * Copies the first record of the store into data, at most data.length bytes, and returns whether
   * a record was found; errors count as not found.
   */
  private boolean readRecord(byte[] data) {
    boolean found = false;
    try {
      recordStore = RecordStore.openRecordStore("MissionSD", true);
    }
    catch (RecordStoreException error) {}
    try {
      RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, true);
      if (enumeration.hasNextElement()) {
        int recordId = enumeration.nextRecordId();
        new ByteArrayInputStream(recordStore.getRecord(recordId)).read(data, 0, data.length);
        found = true;
      }
      recordStore.closeRecordStore();
    }
    catch (RecordStoreException error) {}
    catch (Exception error) {}
    return found;
  }

  /**
   * Plays sound id through the midlet's sound helper when effects are on; failures are printed and
   * ignored.
   */
  private void playSound(int id) {
    if (sfxEnabled == 1) {
      try {
        midlet.sounds.playSound(id);
      }
      catch (Exception error) {
        System.out.println("Exc: " + error);
      }
    }
  }

  /**
   * Vibrates only when the option is on; errors are ignored.
   */
  private void vibrate() {
    try {
      if (vibraEnabled == 1) {
        midlet.sounds.vibrate();
      }
    }
    catch (Exception error) {}
  }

  /**
   * Switches the backlight to match lightEnabled; errors are ignored.
   */
  private void applyLight() {
    try {
      if (lightEnabled == 1) {
        midlet.sounds.lightOn();
      }
      else {
        midlet.sounds.lightOff();
      }
    }
    catch (Exception error) {}
  }

  /**
   * In a level, the header image goes at the top and the back buffer 28 pixels below it, so the
   * 156-pixel play area and the HUD follow the header. Menus copy the buffer at the top.
   */
  public void paint(Graphics graphics) {
    if (inLevel) {
      graphics.drawImage(backgroundImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(backBuffer, offsetX, offsetY + 28, Graphics.TOP | Graphics.LEFT);
    }
    else {
      graphics.drawImage(backBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
    }
  }
}
