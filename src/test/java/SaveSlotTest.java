import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;

/** The save slot: a saved game brings back its items, its card and the doors it opened; a new game does not. */
public class SaveSlotTest {
  @Test
  public void aSavedSlotKeepsItemsCardAndOpenedDoors() throws Exception {
    MissionCanvas game = Phone.newGame();
    Phone.save();
    Phone.key(Phone.RIGHT, "the bluetooth device", () -> game.itemsHeld[1]);
    CardsTest.openLockedDoor(game);
    Phone.save();

    // the second save took the place of the first: one record, with the bluetooth device
    byte[] saved = savedRecord();
    // Byte 64 + 1 of the record is 1 for item 1, the bluetooth device.
    assertEquals(1, saved[64 + 1]);

    // the phone cannot open its record store: that save fails and the one before it stays
    Common phone = (Common) MIDletBridge.getMicroEmulator();
    RecordStoreManager stores = phone.getRecordStoreManager();
    // A proxy in front of the real record store manager throws on openRecordStore only and passes
    // every other call through.
    phone.setRecordStoreManager((RecordStoreManager) Proxy.newProxyInstance(
        RecordStoreManager.class.getClassLoader(), new Class[] { RecordStoreManager.class },
        (proxy, method, args) -> {
          if (method.getName().equals("openRecordStore")) throw new RecordStoreException("no room");
          return method.invoke(stores, args);
        }));
    Phone.save();
    // The real manager goes back before savedRecord() opens the store itself.
    phone.setRecordStoreManager(stores);
    // The failed save left the record byte for byte as before.
    assertArrayEquals(saved, savedRecord());
    Phone.quit();

    Phone.startGame("NEW  GAME B");
    // NEW GAME B ignores slot A: door locked, no device, and heldCard -1 for no card.
    assertEquals(4, game.levelData[CardsTest.LOCKED_DOOR]);
    assertFalse(game.itemsHeld[1]);
    assertEquals(-1, game.heldCard);
    Phone.quit();

    Phone.startGame("LOAD GAME A");
    assertEquals(6, game.levelData[CardsTest.LOCKED_DOOR]);
    assertTrue(game.itemsHeld[1]);
    assertEquals(1, game.currentItem);
    assertEquals(0, game.heldCard);
    assertEquals(6, game.mapCol);
    assertEquals(4, game.mapRow);
    // The door opened before the save still leads down after loading.
    Phone.key(Phone.DOWN, "the central computer's room", () -> game.mapCol == 7 && game.mapRow == 7);
  }

  static byte[] savedRecord() throws Exception {
    RecordStore store = RecordStore.openRecordStore("MissionSD", false);
    // Fails unless the store holds exactly one record.
    assertEquals(1, store.getNumRecords());
    byte[] record = store.enumerateRecords(null, null, false).nextRecord();
    store.closeRecordStore();
    return record;
  }
}
