/*
 * Runs the game as a MIDlet: the constructor builds the shared SoundPlayer and TextResources, and
 * startApp builds the MissionCanvas on first call and reshows it on later calls. Soft-key commands
 * reach commandAction, which only writes key states and flags on the canvas, leaving its own loop
 * to act on them. destroyApp stops the canvas threads and drops the references.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MissionSD extends MIDlet implements CommandListener
{
	public MissionCanvas gameCanvas;
	private static Display display;
	public SoundPlayer sounds;
	public TextResources texts;
	public Command exitCommand = new Command("Exit",Command.HELP,1);
	public Command backCommand = new Command("Back",Command.HELP,1);
	public Command menuCommand = new Command("Menu",Command.HELP,1);
	public Command selectCommand = new Command("Select",Command.HELP,1);
	public MissionSD(){display=Display.getDisplay(this);sounds=new SoundPlayer(display);texts=new TextResources();}
	public void startApp()throws MIDletStateChangeException{if(gameCanvas==null){
	gameCanvas=new MissionCanvas(this);gameCanvas.setCommandListener(this);}display.setCurrent(gameCanvas);}
	/**
	 * Before startApp has built the canvas this write throws, and the catch lets the pause pass.
	 */
	protected void pauseApp(){try{gameCanvas.paused=true;}catch(Exception e){}}
	public void destroyApp(boolean unconditional){display.setCurrent(null);gameCanvas.stopThreads();
	gameCanvas=null;display=null;notifyDestroyed();System.gc();}
	public void commandAction(Command c,Displayable d){
		if(c==exitCommand){try{destroyApp(false);}catch(Exception e){}}
		else if(c==selectCommand)handleMenuChoice(1);else if(c==menuCommand)handleMenuChoice(2);
		else if(c==backCommand)handleMenuChoice(2);}
	/**
	 * Select sends key 1; Menu and Back both send 2. Paused, it posts pending command 5 or 6.
	 * Running, key 1 posts command 1, and key 2 acts only once loaded is set, raising the intro,
	 * quit and pause flags together.
	 */
	private void handleMenuChoice(int key){if(gameCanvas.paused){if(key==1){
	gameCanvas.leftKeyState=0;gameCanvas.rightKeyState=0;gameCanvas.commandPending=5;}
	else{gameCanvas.rightKeyState=0;gameCanvas.commandPending=6;}}
	else{if(key==1){gameCanvas.leftKeyState=0;gameCanvas.rightKeyState=0;gameCanvas.commandPending=1;}
	else if(gameCanvas.loaded){gameCanvas.rightKeyState=0;gameCanvas.introActive=true;
	gameCanvas.quitRequested=true;gameCanvas.paused=true;}}}
}
