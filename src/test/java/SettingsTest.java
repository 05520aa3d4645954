/*
 * Toggles all four settings from the title menu, saves a game so they are written with it, and
 * checks that one game over vibrates the phone once. It then ends the MIDlet with BACK, starts it
 * again through the emulator and reads each setting back from the new canvas.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Speed, sound, vibra and light, kept in the record store with the next save, read back at start. */
public class SettingsTest {
  @Test
  public void settingsToggledSavedAndReadBackAtStart() throws Exception {
    MissionCanvas game = Phone.start();
    Device phone = DeviceFactory.getDevice();
    int[] vibrations = { 0 };
    // Wraps the emulated device in a proxy that counts vibrate calls and passes every call on to
    // the real device.
    DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
        new Class[] { Device.class }, (proxy, method, args) -> {
          if (method.getName().equals("vibrate")) vibrations[0]++;
          return method.invoke(phone, args);
        }));

    Phone.choose("SETTINGS", "the settings", () -> game.menuId == 2);
    assertEquals(4, game.menuItemCount);
    Phone.choose("SPEED", "the speed screen", () -> game.menuId == 27);
    Phone.key(Phone.RIGHT, "a faster speed", () -> game.speed == 12);
    Phone.key(Phone.BACK, "the settings", () -> game.menuId == 2);
    // frameDelay follows speed as (20 - speed) * 10 + 1, which gives 81 for speed 12.
    assertEquals((20 - 12) * 10 + 1, game.frameDelay);
    Phone.choose("SOUND", "SOUND OFF", () -> game.menuItems[1].equals("SOUND OFF"));
    assertEquals(0, game.sfxEnabled);
    Phone.choose("VIBRA", "vibra on", () -> game.vibraEnabled == 1);
    Phone.choose("LIGHT", "LIGHT !ON", () -> game.menuItems[3].equals("LIGHT !ON"));
    assertEquals(1, game.lightEnabled);

    // VIBRA on: game over vibrates the phone
    Phone.key(Phone.BACK, "the title menu", () -> game.menuId == 0);
    Phone.startGame("NEW  GAME A");
    Phone.save();
    byte[] record = SaveSlotTest.savedRecord();
    // Bytes 110 to 113 of the record hold speed, sound, vibra and light, in that order.
    assertArrayEquals(new byte[] { 12, 0, 1, 1 }, java.util.Arrays.copyOfRange(record, 110, 114));
    // Energy set to 2 runs out on the next room change, as in GameOverTest.
    game.energy = 2;
    Phone.key(Phone.RIGHT, "game over", () -> game.waiting);
    Phone.waitFor("a vibration", () -> vibrations[0] == 1);
    Phone.key(Phone.FIRE, "the title menu", () -> game.menuId == 0 && !game.inLevel);

    // the phone starts MissionSD again, as its launcher does: the new game reads them back
    Phone.key(Phone.BACK, "the MIDlet to end", () -> Phone.midlet.gameCanvas == null);
    Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
    ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    MissionCanvas next = Phone.started();
    assertNotSame(game, next);
    assertEquals(12, next.speed);
    assertEquals(0, next.sfxEnabled);
    assertEquals(1, next.vibraEnabled);
    assertEquals(1, next.lightEnabled);
  }
}
