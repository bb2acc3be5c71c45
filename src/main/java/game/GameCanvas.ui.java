package game;

import javax.microedition.lcdui.Canvas;

import unnamed.LightSink;
import unnamed.ScreenListener;

public final class GameCanvas extends ScreenListener implements LightSink, Runnable {

  /**
   * A second sound flag of the options and settings menus; no menu row offers the action that
   * toggles it.
   */
  public boolean soundOn;

  /**
   * What the two-option screen of the online flow (CodeEntryController state 11) reports to. That
   * state is never entered, so nothing reads what it is sent.
   */
  public static OnlineSession session = new OnlineSession();

  public static final class OnlineSession {
    public int selected;
    public OnlineEntry entry = new OnlineEntry();

    public void send(byte message) {
    }

    public void reset() {
    }
  }

  public static final class OnlineEntry {
    public Canvas canvas;
  }
}
