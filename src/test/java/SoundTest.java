/*
 * Hooks a listener to each MIDI player the SoundPlayer holds, recording the player's index when it
 * reaches the end of its media. With SOUND off, taking an item records nothing. With SOUND on,
 * taking one plays sound 2, and opening the locked door plays sound 0 even with slot 8 emptied.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** With SOUND on an event starts its MIDI player; with SOUND off none starts. */
public class SoundTest {
  @Test
  public void soundOnPlaysTheEventsPlayerSoundOffNone() throws Exception {
    MissionCanvas game = Phone.start();
    // The players field is private, so reflection reads the array itself, and setting one of its
    // slots later changes the array the game plays from.
    Field field = SoundPlayer.class.getDeclaredField("players");
    field.setAccessible(true);
    Player[] players = (Player[]) field.get(Phone.midlet.sounds);
    List<Integer> played = new Vector<Integer>();
    for (int sound = 0; sound < players.length; sound++) {
      // A copy of the loop index, because the lambda needs an effectively final value.
      int number = sound;
      players[sound].addPlayerListener((player, event, data) -> {
        if (event.equals(PlayerListener.END_OF_MEDIA)) played.add(number);
      });
    }

    Phone.choose("SETTINGS", "the settings", () -> game.menuId == 2);
    Phone.choose("SOUND", "sound off", () -> game.sfxEnabled == 0);
    Phone.key(Phone.BACK, "the title menu", () -> game.menuId == 0);
    Phone.startGame("NEW  GAME A");
    Phone.key(Phone.RIGHT, "the bluetooth device", () -> game.itemsHeld[1]);
    Phone.frames(10);
    assertTrue(played.isEmpty());

    Phone.openGameMenu();
    Phone.choose("SETTINGS", "the settings", () -> game.menuId == 2);
    Phone.choose("SOUND", "sound on", () -> game.sfxEnabled == 1);
    Phone.key(Phone.BACK, "the game menu", () -> game.menuId == 10);
    Phone.resume();
    Phone.enter(1, 2, 20, 40);
    Phone.key(Phone.RIGHT, "the infrared device", () -> game.itemsHeld[2]);
    Phone.waitFor("the sound of taking an item", () -> played.contains(2));

    // a sound file that failed to load leaves its slot empty: the other sounds still play
    players[8] = null;
    CardsTest.openLockedDoor(game);
    Phone.waitFor("the sound of the opened door", () -> played.contains(0));
  }
}
