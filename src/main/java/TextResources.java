/**
 * Holds every game text in one place and returns it by numeric code, so drawing code asks for
 * strings by number. Each getter walks an if chain and falls back to "" or " " for codes it does
 * not list. Menus work in pairs: getMenuLabel(menuID, -1) gives a screen's title and labels 0 and
 * up give its lines, and getItemCount gives each screen's line count. The characters ], [ and ^
 * stand inside the strings where other text would use punctuation.
 */
public class TextResources
{
	/**
	 * Eight five-letter strings, the same count as itemNames; both arrays are public, so whoever
	 * holds this object can change them.
	 */
	public String [] codes = {"AHEGH","JWBIS","ROBZY","LVIFW","VNWGD","UTXHE","MOYCS","PQHSV"};
 	public String [] itemNames ={"BLUETOOTH DEVICE","INFRARED DEVICE","DOOR SCANNER","KEY","VISOR HELMET","REPAIR TOOLS","LASER GUN","ATOMIC BELT"};
 	/**
 	 * Codes 0 to 3 give loading and quitting notices; any other code gives "".
 	 */
 	public String getStatusMessage(int code)
 	{
 		if(code == 0) return "Loading...";
 		else if(code == 1) return "Please wait!";
 		else if(code == 2) return "LOADING GAME]]]";
 		else if(code == 3) return "QUITING GAME]]]";
 		else return "";
 	}
 	/**
 	 * Codes 0 to 5 give the goal line and the closing story sentences; any other code gives "".
 	 */
 	public String getStoryText(int code)
 	{
 		if(code == 0) return "FIND 8 PASSWORDS";
 		else if(code == 1) return "Mission accomplished!";
 		else if(code == 2) return "More to come ...";
 		else if(code == 3) return "Thanks to brave HR2 the infected vessel is destroyed and the Zorgdion have survived.";
 		else if(code == 4) return "But what happened with our hero? Did he survive? Is he lost in the deep space forever?";
 		else if(code == 5) return "Or maybe this was just the beginning of a great adventure?";
 		else return "";
 	}
 	/**
 	 * No text exists for code 4, which returns "" like codes past 9. Codes 2 and 5 end in a space,
 	 * so a word appended after them stays separated.
 	 */
 	public String getHintText(int code)
 	{
 		if(code == 0) return "REPAIR TOOLS USED";
 		else if(code == 1) return "PASSWORD ID]";
 		else if(code == 2) return "GOT ";
 		else if(code == 3) return "ENERGY REGENERATED";
 		else if(code == 5) return "SCAN ROOM ";
 		else if(code == 6) return "CARD IS NOT ACCEPTED";
 		else if(code == 7) return "BELT ACTIVATED";
 		else if(code == 8) return "BELT DEACTIVATED";
 		else if(code == 9) return "FIND HELMET TO SEE";
 		else return "";
 	}
 	/**
 	 * Code -1 gives the plain game-over title and 0 to 6 give the specific endings; code 4 starts
 	 * with a space, so a number can be placed in front of it.
 	 */
 	public String getEndMessage(int code)
 	{
 		if(code == -1) return "GAME OVER";
 		else if(code == 0) return "GOODBYE ZORGDION";
 		else if(code == 1) return "TOO MUCH DAMAGE^";
 		else if(code == 2) return "ALL ENERGY LOST^";
 		else if(code == 3) return "TIME IS OUT^";
 		else if(code == 4) return " MINUTES OF HOPE";
 		else if(code == 5) return "Demo timeout";
 		else if(code == 6) return "HR2 IS DEAD]";
 		else
 		return " ";
 	}
 	/**
 	 * Label -1 always gives the screen title. Where a branch has no final catch-all label, line
 	 * indexes it skips come back blank; for example menu 20 returns "" for labels 2, 11 and 17,
 	 * leaving gaps between its paragraphs. An unknown menuID gives "".
 	 */
 	public String getMenuLabel(byte menuID,int label){
 	if(menuID == 0){
 		if(label == -1) return "MENU";
 		if(label == 0) return "START GAME";
 		if(label == 1) return "SETTINGS";
 		if(label == 2) return "HELP";
 		// Any label from 3 upward lands here, so the top menu's fourth entry does not need an
 		// exact index.
 		return "ABOUT";}
 	else if(menuID == 1){
 		if(label == -1) return "START GAME";
 		if(label == 0) return "LOAD GAME A";
 		if(label == 1) return "NEW  GAME A";
 		if(label == 2) return "LOAD GAME B";
 		return "NEW  GAME B";}
 	else if(menuID == 2){
 		if(label == -1) return "SETTINGS";
 		if(label == 0) return "SPEED";
 		if(label == 1) return "SOUND ";
 		if(label == 2) return "VIBRA ";
 		if(label == 3) return "LIGHT ";
 		// Labels 4 and 5 are the OFF and ON values shown beside the sound, vibra and light entries
 		// rather than entries of their own; any label of 5 or more returns the ON text.
 		if(label == 4) return "OFF";
 		return "!ON";}
 	else if(menuID == 3){
 		if(label == -1) return "HELP";
 		if(label == 0) return "CONTROL KEYS";
 		if(label == 1) return "GAME STORY";
 		if(label == 2) return "ITEMS";
 		if(label == 3) return "OBJECTS";
 		return "";}
 	else if(menuID == 10){
 		if(label == -1) return "MENU";
 		if(label == 0) return "SAVE GAME";
 		if(label == 1) return "QUIT GAME";
 		if(label == 2) return "STATUS REPORT";
 		if(label == 3) return "SETTINGS";
 		if(label == 4) return "HELP";
 		// Labels 5 and above all return ABOUT, the sixth entry of the in-game menu whose count is
 		// 6.
 		return "ABOUT";}
        else if(menuID == 20){
 		if(label == -1) return "CONTROL KEYS";
 		if(label == 0) return "TO MOVE PRESS";
 		if(label == 1) return "THE ARROW KEYS OR^";
		if(label == 3) return "4 TO MOVE LEFT[";
 		if(label == 4) return "6 TO MOVE RIGHT[";
 		if(label == 5) return "2 TO MOVE UP[";
 		if(label == 6) return "8 TO MOVE DOWN]";
 		if(label == 7) return "PRESS FIRE OR 5 TO";
 		if(label == 8) return "OPEN DOORS AND USE";
 		if(label == 9) return "CURRENT ITEM OR AN";
 		if(label == 10) return "OBJECT IN A ROOM]";
 		if(label == 12) return "PRESS 0 TO CHANGE";
 		if(label == 13) return "CURRENT ITEM]";
 		if(label == 14) return "PRESS 1 TO SCAN";
 		if(label == 15) return "THE DOORS OF THE";
 		if(label == 16) return "CURRENT ROOM]";
 		if(label == 18) return "PRESS 3 TO USE";
 		if(label == 19) return "REPAIR TOOLS]";
 		if(label == 21) return "PRESS 7 TO FIRE";
 		if(label == 22) return "THE LASER GUN]";
 		if(label == 24) return "PRESS 9 TO";
 		if(label == 25) return "ACTIVATE AND";
 		if(label == 26) return "DEACTIVATE";
 		if(label == 27) return "THE ATOMIC BELT]";
 		return "";}
 	else if(menuID == 21){
 		if(label == -1) return "GAME STORY";

 		// Only the title is defined here, so every line index returns "" even though getItemCount
 		// reports 46 lines for this screen.
 		return "";}
 	else if(menuID == 22){
 		if(label == -1) return "ITEMS";
 		if(label == 0) return "1 BLUETOOTH DEVICE";
 		if(label == 3) return "USE IT TO ACCESS";
 		if(label == 4) return "TO A COMPUTER WITH";
 		if(label == 5) return "A BLUETOOTH PORT]";
 		if(label == 7) return "2 INFRARED DEVICE";
 		if(label == 10) return "USE IT TO ACCESS";
 		if(label == 11) return "TO A COMPUTER WITH";
 		if(label == 12) return "AN INFRARED PORT]";
 		if(label == 14) return "3 DOOR SCANNER";
 		if(label == 17) return "USE IT TO SCAN";
 		if(label == 18) return "THE DOORS AND";
 		if(label == 19) return "THEIR CARDS IN";
 		if(label == 20) return "THE CURRENT ROOM]";
 		if(label == 21) return "5 VISOR HELMET";
 		if(label == 24) return "USE IT TO SEE";
 		if(label == 25) return "OBJECTS AND OTHERS";
 		if(label == 26) return "IN THE DARK ROOMS]";
 		if(label == 28) return "6 REPAIR TOOLS";
 		if(label == 31) return "USE IT TO REPAIR";
 		if(label == 32) return "ALL YOUR DAMAGED";
 		if(label == 33) return "ELECTRIC PARTS AND";
 		if(label == 34) return "REFRESH ENERGY]";
 		if(label == 35) return "7 LASER GUN";
 		if(label == 38) return "USE IT AGAINST";
 		if(label == 39) return "ENEMIES TO MAKE";
 		if(label == 40) return "THEM UNAVAILABLE";
 		if(label == 41) return "FOR A SHORT TIME]";
 		if(label == 42) return "8 ATOMIC BELT";
 		if(label == 45) return "USE IT AGAINST";
 		if(label == 46) return "ENEMY MUTANTS AND";
 		if(label == 47) return "ALIENS TO RUN";
 		if(label == 48) return "AWAY OF YOU]";
 		// Gaps in this screen return a single space rather than "", as in menus 23 and 26 to 29.
 		return " ";}
        else if(menuID == 23){
 		if(label == -1) return "OBJECTS";
 		if(label == 0) return "1 ELECTRIC";
 		if(label == 1) return "  DOOR CARD";
 		if(label == 4) return "USE IT TO OPEN THE";
 		if(label == 5) return "DOOR]YOU CAN CARRY";
 		if(label == 6) return "ONLY ONE CARD]";
 		if(label == 7) return "2 ENERGY";
 		if(label == 8) return "  REGENERATOR";
 		if(label == 11) return "USE IT TO REFRESH";
 		if(label == 12) return "ALL YOUR LOST";
 		if(label == 13) return "ENERGY]";
 		if(label == 14) return "3 BLUETOOTH";
 		if(label == 15) return "  COMPUTER";
 		if(label == 18) return "GET A PASSWORD";
 		if(label == 19) return "FROM IT USING THE";
		if(label == 20) return "BLUETOOTH DEVICE]";
 		if(label == 21) return "4 INFRARED";
 		if(label == 22) return "  COMPUTER";
 		if(label == 25) return "GET A PASSWORD";
 		if(label == 26) return "FROM IT USING THE";
 		if(label == 27) return "INFRARED DEVICE]";
 		if(label == 28) return "5 CENTRAL";
 		if(label == 29) return "  COMPUTER";
 		if(label == 32) return "FIND AND DESTROY";
 		if(label == 33) return "IT AFTER YOU GET";
 		if(label == 34) return "EIGHT PASSWORDS]";
 		return " ";}
        else if(menuID == 26){
 		if(label == -1) return "STATUS REPORT";
 		// Labels 0 and 6 both return this heading.
 		if(label == 0 || label == 6) return "INVENTORY^";
 		if(label == 12) return "PASSWORDS^";
 		return " ";}
 	else if(menuID == 27){
 		if(label == -1) return "SPEED";
 		if(label == 0) return "SLOW";
 		if(label == 1) return "FAST";
 		return " ";
 		}
 	else if(menuID == 28){
 		if(label == -1) return "ABOUT";
 		if(label == 0) return "MISSION^";
 		if(label == 1) return "SELF DESTRUCT";
 		if(label == 3) return "VERSION 1]0";
                 if(label == 5) return "CREATED BY";
 		if(label == 6) return "PIXEL HARBOR GAMES";
 		if(label == 8) return "WWW]PIXELHARBOR]EXAMPLE";

                 if(label == 11) return "COPYRIGHT 2004]";
 		return " ";
 		}
 	else if(menuID == 29){
 		if(label == -1) return "SAVE GAME";
 		if(label == 0) return "GAME SAVED^";
                 if(label == 1) return " OF 10 TIMES";
 		if(label == 2) return "NOT AVAILABLE";
 		return " ";
 		}
 	return "";
 	}

 	/**
 	 * Frames 0 to 3 give the four intro pages; any other frame gives a single space.
 	 */
 	public String getIntroText(int frame){
 		if(frame == 0) return "AFTER THOUSANDS OF YEARS OF HISTORY THE ZORGDION NATION EVOLVED INTO COMPLEX BIOMECHANICAL CREATURES EXPLORING THE UNIVERSE AND HELPING OTHER SPECIES] NOW THEY ARE FACING DEADLY COMPUTER VIRUS ATTACK BY THE EVIL XEORG]";
 		else if(frame == 1) return "THE ZORGDION MAIN SHIP APPEARS DIFFERENT[ A COMPLEX MAZE THAT NEEDS TO BE EXPLORED]ALL OF THE CREW ARE CHANGING INTO NEW DEADLY CREATURES[ A BIOMECHANICAL MUTATION CONTROLLED BY THE XEORG] ";
 		else if(frame == 2) return "BUT THERE IS HOPE] A DROID CALLED HR2 REMAINED UNAFFECTED AND KNOWS WHAT HAS TO BE DONE] HR2S VIRUS DEFENSES CAN NOT HOLD MUCH LONGER] VIRUS SPREADING TO THE OTHER VESSELS WOULD CAUSE THE END OF THIS MAGNIFICENT RACE] ";
 		else if(frame == 3) return "THE CONTROL OF THE MAIN COMPUTER MUST BE REGAINED AND SELF-DESTRUCT SEQUENCE ACTIVATED SACRIFICING THE INFECTED SHIP FOR THE SURVIVAL OF THE GLORIOUS ZORGDION] TIME IS RUNNING OUT]";
 		else return " ";
 	}

 	/**
 	 * Gives the line count for each menuID used by getMenuLabel; an unknown id returns 1. Menu 27
 	 * returns 1 even though labels 0 and 1 both have text, and the byte return limits any count to
 	 * 127.
 	 */
 	public byte getItemCount(byte menuID){
 		if(menuID == 0) return 4;
 		else if(menuID == 1) return 4;
 		else if(menuID == 2) return 4;
 		else if(menuID == 3) return 4;
 		else if(menuID == 10) return 6;
 		else if(menuID == 20) return 27;
 		else if(menuID == 21) return 46;
 		else if(menuID == 22) return 46;
                else if(menuID == 23) return 34;
 		else if(menuID == 26) return 17;
 		else if(menuID == 27) return 1;
                else if(menuID == 28) return 10;
 		else if(menuID == 29) return 3;
		else return 1;
 	}
}
