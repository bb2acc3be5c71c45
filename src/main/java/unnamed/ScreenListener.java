/*
 * Turns key and touch input on a full-screen canvas into key codes for a NameEntry engine's key
 * source, and runs the score-submission screens. The touch handlers cast this object to GameCanvas
 * and switch on its screen number. Press and drag go through handlePointer, which mostly moves
 * selections and highlights, while release activates them by sending key codes through tapKey.
 * startScoreSubmission or screenFinished puts the state into waiting mode. From then on tick and
 * render, called each frame, hand input and painting to the engine's nextScreen and return true
 * while it owns the frame, until finish resets the state and calls onGameEnd.
 */
package unnamed;

import game.GameCanvas;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenListener
  extends Canvas
{
  /**
   * -1 is idle. 1001 is waiting: tick drives nextScreen and render paints it. 1002 makes tick call
   * processInput and render report true without drawing. 1003 makes render paint nextScreen.
   * finish sets the state back to -1.
   */
  public int state = -1;

  public NameEntry engine;

  private String highscoreKey = "highscore_yours";

  /**
   * Static, so it is shared by every instance. It is set on press, cleared after every release,
   * and also set or cleared by handlePointer on screens 1, 2 and 12.
   */
  private static boolean pointerHeld;

  /**
   * Vertical drag in pixels not yet turned into scroll steps; handleSwipe spends it in 20-pixel
   * steps and consumeDrag zeroes it.
   */
  private int dragAccum;

  /**
   * Last y seen while swiping. A value of 0 or less means no swipe is in progress, so the next
   * point only records its y.
   */
  private int lastDragY;

  private boolean isWaiting()
    {
    if (this.state == 1001)
      return true;
    return false;
  }

  private boolean isFinished()
    {
    if (this.state == 1002)
      return true;
    return false;
  }

  /**
   * tick reads nextScreen without a null check in this state, so nextScreen must already be set
   * before this is called.
   */
  public final void screenFinished()
    {
    this.state = 1001;
  }

  /**
   * Releases any held keys before going idle, so no key stays down when the subclass reacts in
   * onGameEnd.
   */
  private void finish()
    {
    this.engine.keySource.reset();
    this.state = -1;
    this.onGameEnd();
  }

  public abstract void onGameEnd();

  public abstract Image getBackgroundImage();

  public final void setHighScoreUrl(String url)
    {
    this.engine.setRankingUrl(url);
  }

  /**
   * The engine is built here, so the key handlers can reach it as soon as the canvas exists.
   */
  public ScreenListener()
    {
    super.setFullScreenMode(true);
    this.engine = new NameEntry(this);
  }
  
    /**
     * Presses are dropped while nextScreen is in state 4, 5 or 6, but keyReleased has no such
     * check, so releases always reach the key source.
     */
    public void keyPressed(int keyCode)
      {
        // Key input is ignored while the name entry screen is in one of these modes
        if (engine != null && engine.nextScreen != null
        && (engine.nextScreen.state == 4 || engine.nextScreen.state == 5 || engine.nextScreen.state == 6)) {
        return;
        }
        engine.keySource.press(keyCode);
  }

  public void keyReleased(int keyCode)
    {
    engine.keySource.release(keyCode);
  }

  /**
   * A press marks the pointer as held and is then treated like the first drag point.
   */
  public void pointerPressed(int x, int y)
    {
    super.pointerPressed(x, y);
    pointerHeld = true;
    handlePointer(x, y);
  }

  public void pointerDragged(int x, int y)
    {
    super.pointerDragged(x, y);
    handlePointer(x, y);
  }

  /**
   * Release does the activating. On the menu screens a tap sends key 5 only when the row under the
   * finger is already the selection, which handlePointer set during the press or drag. So the
   * first touch selects an item and the release on that same item confirms it.
   */
  public void pointerReleased(int x, int y)
    {
    super.pointerReleased(x, y);
    boolean handled = false;
    // The cast means any subclass must also be a GameCanvas, or every touch throws
    // ClassCastException.
    switch (((GameCanvas)this).screen)
      {
      case 0:
        // Sub-screen 3 shows the on-screen keypad. Codes 50, 52, 53, 54 and 56 are the characters '2',
        // '4', '5', '6' and '8'.
        if (((GameCanvas)this).subScreen == 3)
          {
          // On-screen keypad: rows of y select 2 / 4-5-6 / 8
          System.out.println("Touch ");
          // The keypad is a grid of 80-pixel cells. The middle column in the top and bottom rows
          // gives 2 and 8; in the middle row, the left cell gives 4, the right cell 6, and
          // everything else 5, including boundary pixels such as x = 80.
          if (y > 40 && y < 120)
            {
            if (x > 80 && x < 160)
              {
              tapKey(KEY_NUM2);
              handled = true;
              System.out.println(" 2");
              }
            }
          else if (y > 200 && y < 280)
            {
            if (x > 80 && x < 160)
              {
              tapKey(KEY_NUM8);
              handled = true;
              System.out.println(" 8");
              }
            }
          else if (y > 120 && y < 200)
            {
            if (x > 0 && x < 80)
              {
              tapKey(KEY_NUM4);
              handled = true;
              System.out.println(" 4");
              }
            else if (x > 160 && x <	240)
              {
              tapKey(KEY_NUM6);
              handled = true;
              System.out.println(" 6");
              }
            else
              {
              tapKey(KEY_NUM5);
              handled = true;
              System.out.println(" 5");
              }
            }
          }
        else
          {
          ((GameCanvas)this).setLeftKeyImage(false);
          ((GameCanvas)this).setRightKeyImage(false);
          // In the bottom strip, the arrow buttons release the 4 or 6 that handlePointer pressed.
          // Any other touch above y 278 becomes a tap of key 5 through handleSideTap.
          if (y > 278 && y < 320)
            {
            if (x > 42 && x < 84)
              {
              keyReleased(KEY_NUM4);
              handled = true;
              }
            else if (x > 156 && x < 198)
              {
              keyReleased(KEY_NUM6);
              handled = true;
              }
            }
          if (!handled)
            handleSideTap(y);
          }
        break;
      case 1:
        {
        MenuScreen settingsMenu = ((GameCanvas)this).menuController;
        int menuTop = settingsMenu.getSettingsY();
        int itemCount = settingsMenu.menuLabels.length;
        int itemH = MenuScreen.getSettingsRowHeight();
        if (x > 60 && x < 180 && y > menuTop && y < menuTop + itemCount * itemH)
          {
          // Example: with menuTop 100 and itemH 30, y 170 gives row 2, which the skip below turns
          // into cursor 3.
          int tapped = (y - menuTop) / itemH;
          // the menu cursor skips position 2
          if (tapped >= 2)
            tapped++;
          if (tapped == settingsMenu.cursor)
            {
            tapKey(KEY_NUM5);
            handled = true;
            }
          }
        break;
        }
      case 2:
        {
        GameCanvas canvas = (GameCanvas)this;
        MenuScreen mainMenu = canvas.menuController;
        int count = mainMenu.getItemCount();
        int itemsTop = mainMenu.getItemY(0);
        int rowH = MenuScreen.getRowHeight();
        if (x > 60 && x < 180 && y > itemsTop && y < itemsTop + rowH * count)
          {
          int tapped = (y - itemsTop) / rowH;
          // item 4 is hidden unless enabled, so later rows shift by one
          if (!canvas.moreGamesEnabled && tapped >= 4)
            tapped++;
          int clamped = Math.max(0, tapped);
          if (mainMenu.selectedIndex == (byte)clamped)
            tapKey(KEY_NUM5);
          }
        // Forced false so the soft-key check below still runs after a menu tap on this screen.
        handled = false;
        break;
        }
      case 4:
        handled = handleSideTap(y);
        break;
      case 6:
        handled = handleSideTap(y);
        break;
      // On the swipe screens, release ends the swipe. It counts as handled only if unspent drag
      // remained, so a plain tap with no motion falls through to the soft keys.
      case 7:
        handled = consumeDrag();
        break;
      case 8:
        handled = consumeDrag();
        break;
      case 9:
        GameCanvas canvas = (GameCanvas)this;
        // In the dialog band, the right half sends -7 and clears the "no" highlight, while the
        // left half sends -6 and clears the "yes" highlight. These are the same codes as the right
        // and left soft keys below. Release counts as handled even outside the band, so the soft
        // keys are skipped on this screen.
        if (y > 160 && y < 244)
          {
          if (x > 120)
            {
            tapKey(-7);
            canvas.setNoPressed(false);
            }
          else
            {
            tapKey(-6);
            canvas.setYesPressed(false);
            }
          }
        handled = true;
        break;
      case 10:
        handled = consumeDrag();
        break;
      case 12:
        MenuScreen optionsMenu = ((GameCanvas)this).menuController;
        int listY = optionsMenu.getOptionY();
        if (x > 60 && x < 180 && y > listY && y < listY + 36 * optionsMenu.optionLabels.length)
          {
          // Options rows are a fixed 36 pixels high; for example, listY 100 and y 175 give row 2.
          int relIndex = (y - listY) / 36;
          if (relIndex == optionsMenu.subCursor)
            tapKey(KEY_NUM5);
          handled = true;
          }
        break;
      }
    // Soft-key fallback for the bottom strip: x below 42 sends -6 and clears the OK highlight, and
    // x from 198 to 240 sends -7 and clears the back highlight.
    if (!handled)
      {
      // Soft keys at the screen edge
      boolean handledSide = false;
      if (y > 278 && y < 320)
        {
        if (x < 42)
          {
          tapKey(-6);
          ((GameCanvas)this).menuController.setOkPressed(false);
          handledSide = true;
          }
        else if (x > 198 && x < 240)
          {
          tapKey(-7);
          ((GameCanvas)this).menuController.setBackPressed(false);
          handledSide = true;
          }
        }
      }
    pointerHeld = false;
  }

  /**
   * A press immediately followed by a release, so the key source sees a full tap in one call.
   * Because it goes through keyPressed, the press is still dropped in nextScreen states 4 to 6.
   */
  private void tapKey(int key)
    {
    keyPressed(key);
    keyReleased(key);
    }

  /**
   * Runs on both press and drag, so selections and highlights follow the finger. Except on screen
   * 0, activation waits for pointerReleased.
   */
  private void handlePointer(int x, int y)
    {
    boolean handled = false;
    switch (((GameCanvas)this).screen)
      {
      case 0:
        if (((GameCanvas)this).subScreen == 3)
          {
          // Only the keypad's centre cell acts here: the test excludes the 2 and 8 rows, then the
          // 4 and 6 columns, and presses key 5. Release later taps 5 again.
          if ((y <= 40 || y >= 120) &&
              (y <= 200 || y >= 280))
            {
            if (y > 120 && y < 200)
              {
              if ((x <= 0 || x >= 80) &&
                  (x <= 160 || x >= 240))
                {
                keyPressed(KEY_NUM5);
                handled = true;
                }
              }
            }
          }
        else
          {
          ((GameCanvas)this).setLeftKeyImage(false);
          ((GameCanvas)this).setRightKeyImage(false);
          // Inside the strip, an arrow is highlighted and held down while the finger is on it.
          // Moving elsewhere in the strip releases both arrows, so sliding off a button lets it
          // go.
          if (y > 278 && y < 320)
            {
            if (x > 42 && x < 84)
              {
              ((GameCanvas)this).setLeftKeyImage(true);
              keyPressed(KEY_NUM4);
              handled = true;
              }
            else if (x > 156 && x < 198)
              {
              ((GameCanvas)this).setRightKeyImage(true);
              keyPressed(KEY_NUM6);
              handled = true;
              }
            else
              {
              keyReleased(KEY_NUM4);
              keyReleased(KEY_NUM6);
              }
            }
          // Any touch above the strip presses key 5; on release, handleSideTap sends another press
          // and release of 5.
          if (!handled && y < 278)
            {
            keyPressed(KEY_NUM5);
            handled = true;
            }
          }
        break;
      case 1:
        {
        MenuScreen settingsMenu = ((GameCanvas)this).menuController;
        int menuTop = settingsMenu.getSettingsY();
        int totalItems = settingsMenu.menuLabels.length - 1;
        int itemH = MenuScreen.getSettingsRowHeight();
        // Example: with four labels, totalItems is 3; with menuTop 100 and itemH 30, y 165 gives
        // row 2, which the clamp keeps at 2 and the skip raises to cursor 3.
        if (x > 60 && x < 180 && y > menuTop && y < menuTop + totalItems * itemH)
          {
          // Row 2 is hidden, so only length - 1 rows are hit; after the clamp and the skip the
          // cursor takes 0, 1 or 3.
          settingsMenu.cursor = (byte)Math.max(0, Math.min(totalItems - 1, (y - menuTop) / itemH));
          // the menu cursor skips position 2
          if (settingsMenu.cursor >= 2)
            settingsMenu.cursor++;
          handled = true;
          pointerHeld = true;
          }
        else
          pointerHeld = false;
        break;
        }
      case 2:
        {
        GameCanvas canvas = (GameCanvas)this;
        MenuScreen mainMenu = canvas.menuController;
        int count = mainMenu.getItemCount();
        int itemsTop = mainMenu.getItemY(0);
        int rowH = MenuScreen.getRowHeight();
        if (x > 60 && x < 180 && y > itemsTop && y < itemsTop + rowH * count)
          {
          int index = (y - itemsTop) / rowH;
          // item 4 is hidden unless enabled, so later rows shift by one
          if (!canvas.moreGamesEnabled && index >= 4)
            index++;
          // The selection follows the finger; pointerReleased sends key 5 only when the release
          // lands on this same row.
          mainMenu.selectedIndex = (byte)Math.max(0, index);
          }
        pointerHeld = false;
        handled = false;
        break;
        }
      case 7:
        handled = handleSwipe(x, y);
        break;
      case 8:
        handled = handleSwipe(x, y);
        break;
      case 9:
        // Both highlights are cleared first, so only the half under the finger stays lit as it
        // moves.
        GameCanvas canvas = (GameCanvas)this;
        canvas.setYesPressed(false);
        canvas.setNoPressed(false);
        if (y > 160 && y < 244)
          {
          if (x > 120)
            canvas.setNoPressed(true);
          else
            canvas.setYesPressed(true);
          }
        handled = true;
        break;
      case 10:
        handled = handleSwipe(x, y);
        break;
      case 12:
        MenuScreen optionsMenu = ((GameCanvas)this).menuController;
        int optionsY = optionsMenu.getOptionY();
        if (x > 60 && x < 180 && y > optionsY && y < optionsY + 36 * optionsMenu.optionLabels.length)
          {
          int index = (y - optionsY) / 36;
          // The clamp keeps subCursor within the option list even when the row math lands on the
          // bottom edge.
          optionsMenu.subCursor = (byte)Math.max(0, Math.min(optionsMenu.optionLabels.length - 1, index));
          handled = true;
          pointerHeld = true;
          }
        else
          pointerHeld = false;
        break;
      }
    // Both soft-key highlights are cleared on every move, and only the key under the finger is lit
    // again, so sliding off a soft key removes its highlight.
    if (!handled)
      {
      boolean handledSide = false;
      GameCanvas canvas = (GameCanvas)this;
      canvas.menuController.setOkPressed(false);
      canvas.menuController.setBackPressed(false);
      if (y > 278 && y < 320)
        {
        if (x < 42)
          {
          canvas.menuController.setOkPressed(true);
          handledSide = true;
          }
        else if (x > 198 && x < 240)
          {
          canvas.menuController.setBackPressed(true);
          handledSide = true;
          }
        }
      }
  }

  /**
   * Any touch above y 278 counts as a tap of key 5; the strip below it is left to the soft keys.
   */
  private boolean handleSideTap(int y)
    {
    boolean handled = false;
    if (y < 278)
      {
      tapKey(KEY_NUM5);
      handled = true;
      }
    return handled;
  }

  /**
   * Only points inside the box with x from 60 to 180 and y from 65 to 235 count. Each move adds
   * its y change to dragAccum, and each event sends at most one step. Example: a swipe starting at
   * y 100 and moving to 125 gives 25, which taps key 2 and leaves 5.
   */
  private boolean handleSwipe(int x, int y)
    {
    boolean handled = false;
    if (x > 60 && x < 180 && y > 65 && y < 235)
      {
      if (lastDragY <= 0)
        {
        lastDragY = y;
        handled = true;
        }
      else
        {
        int delta = y - lastDragY;
        lastDragY = y;
        dragAccum += delta;
				
        // every 20 pixels of drag scrolls one step up or down
        int step = 20;
        if (dragAccum > step)
          {
          dragAccum -= step;
          tapKey(KEY_NUM2);
          handled = true;
          }
        else if (dragAccum < -step)
          {
          dragAccum += step;
          tapKey(KEY_NUM8);
          handled = true;
          }
        }
      }
    return handled;
  }

  private boolean consumeDrag()
    {
    // Reports whether any unspent drag remained, then resets both swipe fields so the next swipe
    // starts fresh.
    boolean hadMotion = (dragAccum != 0);
    dragAccum = 0;
    lastDragY = 0;
    return hadMotion;
  }

  /**
   * The checks run in this order: a nextScreen in state 11 takes over whatever this object's state
   * is, then the waiting state, then the finished state. A true result means the score flow used
   * the frame.
   */
  public final boolean tick()
    {
    if (this.engine.nextScreen != null && this.engine.nextScreen.getState() == 11)
      {
      if (this.engine.nextScreen.isDone())
        finish();
      else
        this.engine.nextScreen.handleInput();
      return true;
      }
    if (this.isWaiting())
      {
      // In the waiting state nextScreen must be set; startScoreSubmission assigns it before setting 1001.
      if (this.engine.nextScreen.isDone())
        finish();
      else
        this.engine.nextScreen.handleInput();
      return true;
      }
    if (this.isFinished())
      {
      this.engine.processInput();
      return true;
      }
    return false;
  }

  /**
   * A negative score becomes 1, so only a score of exactly 0 whose insertScore call returns false
   * ends at once through finish. Any other score opens a new StarItem in state 8 with an empty
   * name buffer, with the score, the fixed start time of 100 and the ranking URL, whatever
   * insertScore returned.
   */
  public final void startScoreSubmission(int score, int timeSpent)
    {
    if (score < 0)
      score = 1;
    this.engine.score = score;
    this.engine.startTime = 100;
    Storage.createStore(this.highscoreKey);
    if (!this.engine.insertScore())
      {
      if (this.engine.score <= 0)
        {
        finish();
        }
      else
        {
        this.engine.keySource.reset();
        this.engine.nameBuffer = new StringBuffer();
        this.engine.nextScreen = new StarItem(this.engine, this.engine.score, this.engine.startTime, this.engine.rankingUrl);
        this.state = 1001;
        this.engine.nextScreen.setState(8);
        }
      }
    else
      {
      this.engine.keySource.reset();
      this.engine.nameBuffer = new StringBuffer();
      this.engine.nextScreen = new StarItem(this.engine, this.engine.score, this.engine.startTime, this.engine.rankingUrl);
      this.state = 1001;
      this.engine.nextScreen.setState(8);
      }
  }

  /**
   * Returns false only when no score-flow state is active. State 1003 paints nextScreen without a
   * null check, so it relies on nextScreen being set.
   */
  public final boolean render(Graphics gfx)
    {
    boolean scrolling = (this.state == 1003);
    if (scrolling)
      {
      this.engine.nextScreen.paint(gfx);
      return true;
      }
    if (this.isWaiting())
      {
      this.engine.nextScreen.paint(gfx);
      return true;
      }
    if (this.isFinished())
      return true;
    return false;
  }
}
