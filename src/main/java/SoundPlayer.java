/*
 * Holds nine MIDI players, built from bundled audio resources, indexed 0 to 8, and plays one at a
 * time. The constructor realizes each player once, so a later start only has to fetch its media.
 * The class also wraps the Display calls for backlight and vibration.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer
{
	/**
	 * A slot stays null if loading stopped before reaching it, and playSound skips null slots.
	 */
	private Player [] players = new Player [9];
	private Display display;
	public SoundPlayer(Display display)
	{
		this.display = display;
		// One try covers every load, so the first failing resource leaves that slot and all later
		// ones null, and the error is dropped.
		try
   		{
    		    InputStream inputStream;
		    inputStream = getClass().getResourceAsStream("/audio/vrata.mid");
		    players[0] = Manager.createPlayer(inputStream, "audio/midi");
		    players[0].realize();
                    // A loop count of 1 plays each sound once per start.
                    players[0].setLoopCount(1);

		    inputStream = getClass().getResourceAsStream("/audio/kljuc.mid");
		    players[1] = Manager.createPlayer(inputStream, "audio/midi");
		    players[1].realize();
                    players[1].setLoopCount(1);

		    inputStream = getClass().getResourceAsStream("/audio/uzmi.mid");
		    players[2] = Manager.createPlayer(inputStream, "audio/midi");
		    players[2].realize();
                    players[2].setLoopCount(1);

    		    inputStream = getClass().getResourceAsStream("/audio/alien.mid");
		    players[3] = Manager.createPlayer(inputStream, "audio/midi");
		    players[3].realize();
                    players[3].setLoopCount(1);

		    inputStream = getClass().getResourceAsStream("/audio/energija.mid");
		    players[4] = Manager.createPlayer(inputStream, "audio/midi");
		    players[4].realize();
                    players[4].setLoopCount(1);

		    inputStream = getClass().getResourceAsStream("/audio/lozinka.mid");
		    players[5] = Manager.createPlayer(inputStream, "audio/midi");
		    players[5].realize();
                    players[5].setLoopCount(1);

		    inputStream = getClass().getResourceAsStream("/audio/rabi.mid");
		    players[6] = Manager.createPlayer(inputStream, "audio/midi");
		    players[6].realize();
                    players[6].setLoopCount(1);

		    inputStream = getClass().getResourceAsStream("/audio/laser.mid");
		    players[7] = Manager.createPlayer(inputStream, "audio/midi");
		    players[7].realize();
                    players[7].setLoopCount(1);

		    inputStream = getClass().getResourceAsStream("/audio/eksplozija.mid");
		    players[8] = Manager.createPlayer(inputStream, "audio/midi");
		    players[8].realize();
                    players[8].setLoopCount(1);

                    System.gc();
    		}
    		catch (Exception e){}
	}
	public void lightOn(){
		// The largest int keeps the backlight on for as long as the device allows; lightOff passes
		// 0 to end it.
		display.flashBacklight(Integer.MAX_VALUE);
	}
	public void lightOff(){
		display.flashBacklight(0);
	}
	public void vibrate(){
		// Vibrates for 300 milliseconds.
		display.vibrate(300);
	}
	/**
	 * soundNo must be 0 to 8; any other index throws ArrayIndexOutOfBoundsException, which none of
	 * these catch blocks handles.
	 */
	public void playSound(int soundNo)
	{
                try
                {
			for(int i = 0 ; i < 9 ; i++)
		    	{
                      		if(players[i] == null) continue;
                      		// stop moves a playing player to PREFETCHED, so the next check
                      		// deallocates it in the same pass, returning it to REALIZED and
                      		// freeing its resources before the next sound starts.
                      		if(players[i].getState() == Player.STARTED) players[i].stop();
		      		if(players[i].getState() == Player.PREFETCHED) players[i].deallocate();
                    	}
                    	// start on a REALIZED player prefetches it first, so the requested sound
                    	// plays even though the loop just deallocated it.
                    	if(players[soundNo] != null) players[soundNo].start();
                }
		catch(IllegalArgumentException iae)
                {
                	System.out.println("Exc: "+iae);
                }
                catch(MediaException me)
                {
                       	System.out.println("Exc: "+me);
		}
                catch(SecurityException se)
                {
                        System.out.println("Exc: "+se);
		}
	}
}
