/*
 * Wraps the dance game in MIDlet lifecycle calls that hand a config table to VservManager for a
 * screen at start and at end. startApp shows the canvas once VservManager.startMainApp is set;
 * before that it builds the start config once and calls showAtStart. destroyApp first stops the
 * canvas loop, then builds the end config once and calls showAtEnd. constructorMainApp must create
 * the canvas before startMainApp can show it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    public DanceCanvas canvas;
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    /**
     * These flags make the start and end setup run at most once per process.
     */
    static boolean isStartInstanceRunning;
    static boolean isEndInstanceRunning;

    public void startMainApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

   public void pauseMainApp() {
    }

    public void destroyApp(boolean unconditional) {
     	// Runs before the guard, so every destroy call stops the game loop.
     	exitGame();
	    vservMidlet = this;
       	if (isEndInstanceRunning) {
          return;
        }
        isEndInstanceRunning = true;
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "13807");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true");
        VservManager vServ = new VservManager(vservMidlet, configHashTable);
         vServ.showAtEnd();
    }

	public void exitGame(){
	   if(canvas!=null){
	      canvas.running = false;
		}	
	}

   public void pauseApp() {
		// Pause calls are ignored until the main app has been started.
		if(!VservManager.startMainApp){
         return;
		}
		pauseMainApp();
    }

   public void constructorMainApp() {
         canvas = new DanceCanvas(this);
			canvas.start();
    }

   protected void startApp() {
		// Once the flag is set, each startApp, such as a resume after a pause, goes straight to
		// the canvas.
		if(VservManager.startMainApp){
	   		startMainApp();
			return;
      }
		if(isStartInstanceRunning){
			return;
		}
		isStartInstanceRunning = true;
		configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "13807");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
       	configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");
        VservManager vServ = new VservManager(this, configHashTable);
        vServ.showAtStart();
	}

}
