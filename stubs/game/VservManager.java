package game;

import java.util.Hashtable;

/**
 * Stand-in for the ad service: it shows no ad. At start it hands control to the game at once, at
 * the end it ends the MIDlet.
 */
public class VservManager {
    public static boolean startMainApp;

    private final Pinball midlet;

    public VservManager(Pinball midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        midlet.constructorMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
