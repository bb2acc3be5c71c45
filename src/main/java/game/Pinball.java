/*
 * Runs the game as a MIDlet and wraps its start and end with an ad flow from VservManager.
 * startApp calls startMainApp once VservManager.startMainApp is set; before that, it builds a
 * config table and shows the start ad. destroyApp stops the canvas and its music, then shows the
 * end ad with a similar table. constructorMainApp creates the canvas, its thread and a numeric
 * input form, makes the canvas current and starts the thread.
 */
package game;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Pinball extends MIDlet implements CommandListener {
    private Display display;
    private Thread gameThread;
    private GameCanvas gameCanvas;
    /**
     * Set in constructorMainApp so that other code can reach the running MIDlet statically. It
     * stays null until that method runs.
     */
    public static Pinball pinball;
    private Form inputForm;
    private TextField xField;
    private TextField yField;
    private TextField idField;
    private Command okCommand;
    private Command quitCommand;
    static Hashtable configHashTable;
    /**
     * Static flag that lets startApp request the start ad only once.
     */
    static boolean isStartInstanceRunning;

    protected void startMainApp() {
      
    }

    protected void pauseMainApp() {
    }
    

    protected void destroyApp(boolean unconditional) {
        try {
      
            // Any exception from stopping or releasing the music is caught and printed here, so
            // the end ad below is still shown.
            if(this.gameCanvas != null) {
                this.gameCanvas.running = false;
                if(this.gameCanvas.currentMusic != null) {
                    this.gameCanvas.currentMusic.stop();
                    this.gameCanvas.currentMusic.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
         // A new table replaces the one built in startApp, so only the keys put here, with the end
         // template, reach the end ad.
         configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdTemplate", "staticAd_end.txt");
        configHashTable.put("showAds", "true"); 
        new VservManager(this, configHashTable).showAtEnd();
}

    public void commandAction(Command command , Displayable displayable) {
}

    protected void pauseApp() {
        // Until the ad flow sets VservManager.startMainApp, a pause is ignored.
        if(!VservManager.startMainApp) {
            return;
        }

        this.pauseMainApp();
    }

    public void constructorMainApp() {
        pinball = this;
        this.display = Display.getDisplay(this);
        this.gameCanvas = new GameCanvas();
        this.gameThread = new Thread(this.gameCanvas);
     
        this.inputForm = new Form("ENTER X & Y");
        this.xField = new TextField("ENTER X:", "0", 10, TextField.NUMERIC);
        this.yField = new TextField("ENTER Y:", "0", 10, TextField.NUMERIC);  
        this.idField = new TextField("ENTER ID:", "0", 20, TextField.NUMERIC);
        // The priorities 1 and 2 put OK ahead of QUIT.
        this.okCommand = new Command("OK", Command.OK, 1);
        this.quitCommand = new Command("QUIT", Command.CANCEL, 2);
        this.inputForm.append(xField);
        this.inputForm.append(yField);
        this.inputForm.append(idField);
        this.inputForm.addCommand(okCommand);
      
      
        this.inputForm.addCommand(quitCommand);
        this.inputForm.setCommandListener(this);
        this.display.setCurrent(this.gameCanvas);
        // running is set before start(), so the game thread already sees true when it begins.
        this.gameCanvas.running = true;
        this.gameThread.start();


    }

    protected void startApp() {
    if(VservManager.startMainApp) {
            this.startMainApp();
        } else {
            if(Pinball.isStartInstanceRunning) {
                return;
            }

            // The flag is set before the table is built, so a repeated startApp call returns at
            // the check above instead of creating a second VservManager.
            Pinball.isStartInstanceRunning = true;
            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("staticAdTemplate", "staticAd_start.txt"); 
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("showAds", "true");  
            new VservManager(this , configHashTable).showAtStart();
        }
    }
}
