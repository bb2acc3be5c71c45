/*
 * Runs a pinball table on a 240 by 320 MIDP canvas. run loops while running, calls tick, does the
 * loading work of screen 4 and repaints, padding each pass to about 50 ms; paint then reads keys
 * and draws the screen picked by screen and, during play, by subScreen and subState. loadGameData
 * reads /res/table.cdb into actors, edges and strings handed to InputState, and into per-edge and
 * per-path event tables. onEdgeHit, onRopeEvent and a per-frame tick pass feed runEvents, which
 * tests checkConditions lists and runs doEvent op lists that change score, object states, timers
 * and the band script held in commands. High scores and the camera setting go through
 * SettingsStore, and reset tears a game down and reaches its next screen through the loading
 * screen and applyPendingState.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import unnamed.BitmapFont;
import unnamed.GameScene;
import unnamed.Gauge;
import unnamed.KeyState;
import unnamed.LightSink;
import unnamed.MenuScreen;
import unnamed.ScreenListener;
import unnamed.SpriteAnimator;
import unnamed.Vec2;
import unnamed.FixedMath;
import unnamed.InputState;
import unnamed.ResourceLoader;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import unnamed.RegionDrawer;
import java.util.Hashtable;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.media.MediaException;
import unnamed.Scene;
import javax.microedition.lcdui.Canvas;

/**
 * The constructor stores itself in the static instance near its end. Its fields are shared by the
 * paint pass, the run loop and the event interpreter, and other classes reach them through the
 * public fields and the setters at the end of the class.
 */
public final class GameCanvas extends ScreenListener implements LightSink, Runnable {
  /**
   * Loaded only while still null, so the first constructor call reads /res/font.ssf and later
   * instances reuse it; FontMetrics.fontHeight is derived from its ascent and descent at the same
   * time.
   */
  public static BitmapFont font;
  /**
   * Filled by loadGameData in file order, one entry per actor record. findActor searches it by
   * kind, while condition 2 and event ops 7 and 43 index it by position and skip or fail on
   * indices outside the array.
   */
  public GameObject[] actors;
  /**
   * Indexed by the edge id returned by addSegment or addArc and sized by the first int of the
   * table file. Each shape gets a Cell2 here; findSlot searches these by shapeId rather than by
   * index.
   */
  private Cell2[] slots;
  /**
   * Null until the table reaches a shape with flag 3, which builds it; segments read before that
   * point are buffered in loadGameData and added once it exists.
   */
  public InputState ballController;
  /**
   * run keeps looping only while this is true.
   */
  boolean running;
  /**
   * Scroll offsets of the table view. clampScroll holds viewX between 240 - mapWidth and 0 and
   * viewY between 320 - mapHeight and 27, and sub-screen 9 slides them between the same limits.
   */
  public int viewX;
  public int viewY;
  /**
   * Taken from the first actor's image, or 240 by 415 when it has none; they set the scroll
   * limits.
   */
  private int mapWidth;
  private int mapHeight;
  /**
   * The actor of category 4. rightFlippers holds the actors of categories 5 and 11 in that order,
   * and armFlippers and disarmFlippers move their state between 0 and 1.
   */
  private GameObject leftFlipper;
  private GameObject[] rightFlippers = new GameObject[2];
  public Walker walker;
  /**
   * Band animation built from /res/display.dat. runScriptOp returns at once while it is null, so
   * after reset the band script does nothing until a new table is loaded.
   */
  private SpriteAnimator animation;
  private Image displayImage;
  private int ballX;
  /**
   * Frame counter with three users: the script wait ops of subState 0, the 50-frame delay of
   * sub-screen 2 and the phases of drawHighScoreEntry. runScriptOp sets it to 0 on each op, and
   * sub-screen 2 clears it before name entry begins.
   */
  private int waitTimer;
  /**
   * Band script. Each element is an Object[] of op-string and argument pairs, appended by
   * readEventData for slots of one particular shapeId; scriptPos indexes it.
   */
  private Vector commands = new Vector();
  /**
   * Position inside the current script entry. nextArg moves it one item at a time, two items per
   * op, and gotoScript sets it back to 0.
   */
  private int argIndex;
  /**
   * The op most recently read by runScriptOp; the wait logic in paint and the band drawing in
   * paintHud both switch on it.
   */
  private byte scriptOp;
  /**
   * State of the top band during play: 0 follows the script, 1 shows round and time, 4 the level
   * choice, 5 a random event, 6 the slot machine, 7 the roulette with a 51-px band, 8 a row name.
   * Change it through setSubState so previousSubState and idleFrames stay in step.
   */
  public byte subState;
  public byte previousSubState;
  private int idleFrames = 0;
  /**
   * Index of the running entry in commands. runScriptOp returns while it is negative or past the
   * end, and paintHud draws script ops only while it is not negative.
   */
  private byte scriptPos;
  /**
   * scriptPos before the last gotoScript; sub-screen 6 resumes the script here when its animation
   * ends.
   */
  private byte prevScriptPos;
  /**
   * Animation sequence kept by event op 39 and restored by drawBallLost when the lost-ball
   * animation ends.
   */
  private int savedSequence;
  private boolean active;
  private String title;
  private TextSprite titleSprite;
  /**
   * Frames the current page of titleSprite has been shown, used by op 24 to page through a long
   * caption.
   */
  private int pageTimer;
  /**
   * Result of the last paintAnimation call; op 23 counts its wait only after this turns true.
   */
  private boolean animationDone;
  /**
   * Set once op 24 has shown every page of its caption, after which its wait begins.
   */
  private boolean finished;
  /**
   * Frames a wait op lasts before the next op runs.
   */
  private int waitLimit;
  /**
   * Index into board.timers shown by paintTimer; ops 25 and 45 set it.
   */
  private byte timerSlot;
  /**
   * Per-edge event tables indexed by edge id: a record's actions run when its conditions pass and
   * its alternate actions when they fail.
   */
  private Object[][][] slotActions;
  private Object[][][] slotConditions;
  private Object[][][] slotAltActions;
  /**
   * One Object[][] per edge or path that has records, appended in load order. runEvents with kind
   * 1 tests tickConditions every frame and runs the entry of tickActions at the same index.
   */
  private Vector tickActions;
  private Vector tickConditions;
  /**
   * Like the slot tables but indexed by waypoint entry; they run for string changes reported
   * through onRopeEvent.
   */
  private Object[][][] blockActions;
  private Object[][][] blockConditions;
  private Object[][][] blockAltActions;
  /**
   * Screen before the last setScreen call; the back keys of screens 3, 7 and 8 return to it.
   */
  public byte previousScreen;
  /**
   * Top-level screen: 0 play, 1 settings, 2 main menu, 3 confirm dialog, 4 loading, 5 logos, 6
   * intro, 7 list view, 8 credits, 9 sound prompt, 10 scores, 11 welcome, 12 options.
   */
  public byte screen = 0;
  /**
   * Script flags. Event op 0 sets bgTile and zeroes fgTile and bgMode; ops 15 and 16 set the other
   * two. Conditions 0, 9 and 10 test them for equality, and 15, 16 and 17 for inequality.
   */
  public byte bgTile;
  public byte fgTile;
  public byte bgMode;
  public byte fgMode;
  public byte subScreen;
  public byte previousSubScreen;
  /**
   * Name entry phase: 0 shows the player's score, 1 the best score, 2 lets the letters be edited.
   */
  private byte entryPhase;
  /**
   * Read position in a condition or action list. Being a field shared by checkConditions and
   * doEvent, each of them sets it to 0 on entry; doEvent's error message prints it.
   */
  private short scriptCursor;
  /**
   * The phase fields are set through the public setters at the end of the class; the input pass
   * reads them to decide when a screen accepts keys.
   */
  public byte helpPhase;
  public byte loadingPhase;
  public byte introPhase;
  public byte creditsPhase;
  public byte listViewPhase;
  public byte mainMenuPhase;
  public byte optionsPhase;
  public byte settingsPhase;
  /** Frame time added to the board's running slot timers. */
  long elapsedTime;
  /**
   * num.png is a strip of ten digit cells side by side: digitWidth is one tenth of its width, and
   * drawDigits shows one cell at a time through a clip.
   */
  private Image digitImage;
  private Image commaImage;
  private int digitWidth;
  private int digitHeight;
  private int commaWidth;
  private int cheatWalkerX;
  private int cheatWalkerY;
  /**
   * Starts true and changes only in setMusicOn; hideNotify, showNotify and toggleMusic read it.
   */
  private boolean musicOn = true;
  public boolean firstMenuBuild = true;
  private Image sideImage;
  /**
   * The two splash images of screen 5, each shown for the number of frames in logoDelays and
   * dropped after the last one.
   */
  private Image[] logoImages;
  private SpriteAnimator splashLabel;
  private int[] logoDelays;
  /**
   * Index of the current logo; once it reaches logoImages.length the splash ends.
   */
  private byte logoIndex;
  private byte logoTicks;
  /**
   * Cleared by applyPendingState once a load has been applied.
   */
  boolean repaintRunning;
  /**
   * Action queued by reset for the loading screen: 0 loads the table and starts play, 1 opens the
   * main menu, 2 the sound prompt, 3 screen 99 with a GameLoopThread. Both the run loop and
   * applyPendingState switch on it.
   */
  public byte pendingAction;
  private boolean invertColors;
  public TextSprite infoText;
  public TextSprite creditsText;
  /**
   * Left and right inset for wrapped text on screen 9 and in name entry: the text width is 240 or
   * 132 less twice this value.
   */
  public int margin = 12;
  /**
   * Edge sub-screen 9's slide is moving toward; directions follow each other in the order 0, 2, 1,
   * 3.
   */
  private byte slideDirection;
  private byte comboLevel;
  private String codeText;
  /**
   * Frame counters of drawInfoPanel: tickerPhase 0 shows the score and 1 the high score pages,
   * tickerTimer counts 51 frames per page, and scoreOffset is the first table row on the page.
   */
  private int scoreOffset;
  private int tickerTimer;
  private int textWidth;
  private int tickerPhase;
  private int popupTimer;
  private byte launchPower;
  private int plungerY;
  private int plungerSpeed;
  private boolean blinkOn2 = true;
  /**
   * Set from event op 17's sixth argument.
   */
  int stage;
  int tableIndex;
  private int scoreTimer;
  /**
   * Draws and animates the menu screens; created after setScreen(5) in the constructor.
   */
  public MenuScreen menuController;
  public GameScene scene;
  /**
   * Per-game state such as score, timers, rows and flags. The constructor and loadGameData each
   * replace it with a fresh Puzzle.
   */
  public Puzzle board;
  /**
   * Maps a waypoint entry index to its id when that entry becomes a string, and holds -1
   * otherwise.
   */
  private int[] entryIds = new int[20];
  /**
   * Fifteen flipper values read as text from a flag-1 shape: three groups of five, for the left
   * flipper and the two right flippers, each group a pivot x and y followed by three more values.
   */
  public int[] flipperValues;
  private int scrollY;
  /**
   * Fixed-point coordinates pushed to ball 0 in cheat mode. They start at 225 and 375 and are
   * reloaded from getBallPosition(0) when cheat mode starts.
   */
  private int grabbedBallX = FixedMath.toFixed(225);
  private int grabbedBallY = FixedMath.toFixed(375);
  /**
   * Vector handed to applyBallImpulse when cheat mode ends. It starts at (5, 5) in fixed point and is
   * scaled and turned by the keys.
   */
  public Vec2 launchVector = new Vec2(FixedMath.ONE * 5, FixedMath.ONE * 5);
  public final int ballStartX = FixedMath.toFixed(226);
  public final int ballStartY = FixedMath.toFixed(392);
  /**
   * Seven actors of categories 14 to 20, one per column of the current row; paint marks taken
   * columns with state 3 and the row's target column with state 4.
   */
  GameObject[] bonusObjects;
  /**
   * Indexed by waypoint entry. Each Cell holds the entry id, its string index and the counters
   * read by condition 4 and changed by event ops 1, 12 and 29.
   */
  private Cell[] blocks;
  /**
   * Maps a string index returned by addString back to its block index, for onRopeEvent.
   */
  private int[] stringBlocks;
  /**
   * Language table loaded by the constructor; every on-screen text is looked up here through
   * KeyCodes indices.
   */
  public static String[] labels;
  /**
   * When true, sub-screens 1 and 8 also draw the best score; starting play sets it false.
   */
  public boolean showBestScore;
  /**
   * The actor of category 30; paint sets its state from board.lockTimer.
   */
  private GameObject dialogTarget;
  public boolean transitionPending;
  /**
   * Up to three edge slots loaded with flag 5. Holding 0x100000 during play sets them to edge
   * state -1 and kind 1, releasing it to state 3 and kind 0.
   */
  private Cell2[] lights;
  private int lightCount;
  Image[] effectImages;
  SpriteAnimator timeMachineAnimator;
  /**
   * Roulette shown in subState 7; random event 2 creates it and paintHud drops it after the result
   * has been shown.
   */
  private PlayField roulette;
  GameObject[] menuButtons;
  public static boolean flashPhase;
  public static boolean blinkPhase;
  private int flashTimer;
  private int blinkTimer;
  /**
   * Copy of board.score taken when sub-screen 2 checks the high score table.
   */
  int finalScore;
  public static GameCanvas instance;
  private String titleText;
  private String playText;
  private String optionsText;
  private String scoreText;
  private String quitText;
  private String aboutText;
  /**
   * Six random event names, indexed by eventType.
   */
  private String[] eventTexts;
  private long frameStart;
  private long lastTick;
  private Image yesButtonImage;
  private Image noButtonImage;
  private Image noImage;
  private Image yesImage;
  private Image noOnImage;
  private Image yesOnImage;
  public boolean paused;
  private int bgColor;
  private int fadeTicks;
  private Image pauseImage;
  private Image pausePressedImage;
  private Image pauseUnpressedImage;
  private Image leftKeyImage;
  private Image rightKeyImage;
  private Image leftKeyOn;
  private Image leftKeyOff;
  private Image rightKeyOn;
  private Image rightKeyOff;
  private boolean loadingDone;
  public byte scrollTop;
  public byte scoresPhase;
  /**
   * Eight entries, highest first, paired by index with highNames; loaded in the constructor and
   * written back by saveHighScores after name entry.
   */
  public int[] highScores;
  public String[] highNames;
  /**
   * Rows the scores screen shows at once; it limits scrollTop so scrollTop + visibleRows never
   * passes 8.
   */
  public int visibleRows;
  private int[] defaultScores;
  /**
   * hiScoreNew and newRank are set together when sub-screen 2 compares board.score with the table,
   * and name entry reads both.
   */
  private boolean hiScoreNew;
  private int newRank;
  /**
   * Three-letter name under edit; each character comes from the 27-character alphabet of capitals
   * and space.
   */
  private StringBuffer nameBuffer;
  private int cursorPos;
  /**
   * charIndex is the position in that alphabet of the character at cursorPos, so the up and down
   * keys step from it.
   */
  private int charIndex;
  private int currentChar;
  private int cursorBlinkTimer;
  private boolean cursorVisible;
  private Image arrowUp;
  private Image arrowDown;
  private Image arrowLeft;
  private Image arrowRight;
  private Image okImage;
  /**
   * Stored as one byte in the cameraType record store under key 0 and read back in the
   * constructor.
   */
  public byte cameraType;
  /**
   * Value of the URL_ECAP_GMG application property; main menu entry 4 opens it with
   * platformRequest.
   */
  private static String platformUrl;
  /**
   * Value of the URL_HS_ONLINE property. When present, a finished game goes through action 3
   * instead of back to the main menu.
   */
  private static String urlHighScore;
  public boolean moreGamesEnabled;
  /**
   * Random event state: phase 0 rolls an event and phase 1 blinks it and then applies it;
   * eventTimer counts the frames of each phase.
   */
  private byte eventPhase;
  private byte eventTimer;
  private boolean blinkOn;
  private int eventType;
  private String[] slotSymbols;
  private int[] slotValues;
  private int revealedCount;
  private int matchIndex;
  /**
   * Slot machine phase: 0 reveals the symbols, 1 blinks the matching ones, 2 shows the prize.
   */
  private byte slotPhase;
  private int slotTimer;
  private int slotFrames;
  private byte roulettePhase;
  private int rouletteTimer;
  private String rouletteMessage;
  private Music titleMusic;
  public Music backMusic;
  Music currentMusic;
  /**
   * State of updateLightSweep: lightStep is the row index, lightDelay counts three calls per step,
   * lightPause counts the steps waited at each end, and lightForward is the direction.
   */
  private int lightStep;
  private int lightDelay;
  private int lightPause;
  private boolean lightForward;

  static {
    new Gauge();
    platformUrl = null;
    urlHighScore = null;
  }

  /**
   * Loads text, images, font, high scores and settings, then opens the logo screen; menuController
   * and board are built after that first setScreen call.
   */
  public GameCanvas() {
    new StringBuffer();
    this.bgColor = 6752007;
    // Eight table places; defaultScores fills them, highest first, when nothing has been saved
    // yet.
    this.highScores = new int[8];
    this.highNames = new String[8];
    this.defaultScores = new int[] { 50000000, 20000000, 10000000, 7000000, 5000000, 3000000, 2000000, 1000000 };
    // initial name entry: three copies of the first letter
    this.nameBuffer = new StringBuffer(new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
        .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
        .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).toString());
    this.cursorVisible = true;
    // Nine symbols indexed by the slot values 0 to 8 that startSlots rolls.
    this.slotSymbols = new String[] { "J", "Q", "K", "JJ", "QQ", "KK", "JJJ", "QQQ", "KKK" };
    this.revealedCount = 1;
    this.lightForward = true;

    // Every text on screen comes from this table through KeyCodes indices, so it must load before
    // the label lookups at the end of the constructor.
    labels = new ResourceLoader().loadLanguage("/res/txt.lang");

    {
      // All six pause and pad images share one try, so a failing image leaves it and the ones
      // after it null.
      try {
        this.pauseUnpressedImage = Image.createImage("/pause_unpressed.png");
        this.pausePressedImage = Image.createImage("/pause_pressed.png");

          this.leftKeyOn = Image.createImage("/pad_left_pressed.png");
          this.leftKeyOff = Image.createImage("/pad_left_unpressed.png");
          this.rightKeyOn = Image.createImage("/pad_right_pressed.png");
          this.rightKeyOff = Image.createImage("/pad_right_unpressed.png");

      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The pause and pad images start unpressed.
    this.pauseImage = this.pauseUnpressedImage;

    this.setLeftKeyImage(false);
    this.setRightKeyImage(false);

      if (font == null) {
      font = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/font.ssf")));
      FontMetrics.fontHeight = font.getAscent() + font.getDescent();
    }

    // High scores must be in place before anything draws the best score.
    this.loadHighScores();

    try {

      // Any exception in this block, including one from getAppProperty, leaves moreGamesEnabled
      // false.
      if(Pinball.pinball != null)
        platformUrl = Pinball.pinball.getAppProperty("URL_ECAP_GMG");

      // More games is enabled only when the property is present and is neither "0" nor empty.
      if(platformUrl == null || platformUrl.equals("0") || platformUrl.equals("")) {
        this.moreGamesEnabled = false;
      } else {
        this.moreGamesEnabled = true;
      }

      // With URL_HS_ONLINE present the address is passed to setHighScoreUrl; without it
      // FontMetrics.paused is cleared.
      urlHighScore = Pinball.pinball.getAppProperty("URL_HS_ONLINE");

      if(urlHighScore != null) {
        this.setHighScoreUrl(urlHighScore);
      } else {
        FontMetrics.paused = false;
      }

    }catch (Exception e) {
      e.printStackTrace();
      this.moreGamesEnabled = false;
    }

    KeyState.reset();

      // Two logos, each shown for 90 frames on screen 5.
      try {
      this.logoImages = new Image[] {
        Image.createImage("/res/logo.png"),
        Image.createImage("/res/logo1.png")
      };
    } catch (IOException e) {
      e.printStackTrace();
    }

      this.logoDelays = new int[] { 90, 90 };

      // Screen 5 has no case in setScreen, so this call needs no menuController, which is created
      // on the next line.
      this.setScreen((byte) 5);

    menuController = new MenuScreen(this);

    board = new Puzzle(this);

      // cameraType is stored as the first byte of the string under key 0 in the cameraType store;
      // without that key it is 0. Record store errors leave it at its default of 0.
      SettingsStore store = new SettingsStore();

    try {
      store.open("cameraType");

      String key = "0";
      byte[] buffer = null;

          String value;

      if((value = SettingsStore.get(key)) != null) buffer = value.getBytes();

      if(buffer != null) {
        this.cameraType = buffer[0];
      } else {
        this.cameraType = 0;
      }

      store.close();

    } catch (RecordStoreNotFoundException e) {
    } catch (RecordStoreFullException e) {
    } catch (RecordStoreException e) {}

      System.gc();
    // instance is set only here, so other classes see this canvas once construction is nearly
    // done.
    instance = this;

    this.titleText = labels[KeyCodes.titleLabel];
    this.playText = labels[KeyCodes.playLabel];
    this.optionsText = labels[KeyCodes.optionsLabel];
    this.scoreText = labels[KeyCodes.scoreLabel];
    this.quitText = labels[KeyCodes.quitLabel];
    // aboutText is entry 24 of digitKeyCodes; subState 1 draws it after the remaining round time.
    this.aboutText = resolveStrings(KeyCodes.digitKeyCodes)[24];

      resolveStrings(KeyCodes.levelLabels);

      // Entries 0 to 5 name the random events that paintRandomEvent rolls.
      this.eventTexts = resolveStrings(KeyCodes.eventLabels);

    resolveStrings(KeyCodes.digitKeyCodes);
  }

  /**
   * Maps each key to its entry in labels, keeping order and length; a key outside labels throws.
   */
  public static String[] resolveStrings(int[] keys) {
    String[] result = new String[keys.length];

    for(int i = 0; i < result.length; i++)
      result[i] = labels[keys[i]];

    return result;
  }

    private int slidePause;

    private int endTicks;

    /**
     * Runs one frame: an input pass, then a drawing pass. Both are chosen by screen and,
     * within screen 0, by subScreen. The screen is taken to be 240 by 320 throughout.
     */
    protected final void paint(Graphics g) {
        // Each frame starts by polling keys once, so the input pass and the drawing pass below see
        // the same key state.
        frameStart = System.currentTimeMillis();
        lastTick = frameStart;
        KeyState.poll();
        if (Shared.context == null) {
            Shared.context = new RegionDrawer();
        }
        try {
            // When the inherited render reports it handled the frame, both passes and the CHEAT
            // label are skipped.
            if (super.render(g)) {
                return;
            }
            // Input handling for the current screen
            switch (screen) {
                case 0:
                    switch (subScreen) {
                        case 0:
                            // Breaking out of l3 skips only the rest of the flipper, light and
                            // cheat-row handling. The sub-state 4 block below still runs.
                            l3: {
                                if (walker != null) {
                                    // Cheat code toggles cheat mode
                                    if (KeyState.matchSequence(new int[]{0x20, 0x80, 0x80, 0x20})) {
                                        board.cheatMode = !board.cheatMode;
                                    }
                                    // The pause key 0x20000 comes first: on a frame it is pressed
                                    // no flipper, grab or cheat-row key is read. Pausing opens
                                    // settings (screen 1), unpausing returns to play.
                                    if (KeyState.isKeyPressed(0x20000)) {
                                        if (paused) {
                                            paused = false;
                                            setScreen((byte) 0);
                                        } else {
                                            paused = true;
                                            setScreen((byte) 1);
                                        }
                                    } else {
                                        // Key 0x8000 works only in cheat mode. Entering copies
                                        // ball 0's vector into grabbedBallX and grabbedBallY and toggles
                                        // InputState's pause. Leaving toggles the pause back and
                                        // hands launchVector to applyBallImpulse for ball 0.
                                        if (board.cheatMode && KeyState.isKeyPressed(0x8000)) {
                                            if (!board.ballGrabbed) {
                                                board.ballGrabbed = true;
                                                InputState.togglePause();
                                                grabbedBallX = ballController.getBallPosition(0).x;
                                                grabbedBallY = ballController.getBallPosition(0).y;
                                            } else {
                                                board.ballGrabbed = false;
                                                InputState.togglePause();
                                                ballController.applyBallImpulse(0, launchVector);
                                                board.ballGrabbed = false;
                                            }
                                        }
                                        // Cheat mode: move the ball by hand or adjust its launch vector
                                        if (board.ballGrabbed) {
                                            // With 0x100000 held, left and right scale
                                            // launchVector by 0.9 or 1.1, and up and down turn it
                                            // by 4 fixed-point units. Otherwise the keys move the
                                            // ball 4 units across or 2 units up or down per frame,
                                            // and the scene is ticked so the move shows.
                                            if (KeyState.isKeyHeld(0x100000)) {
                                                if (KeyState.isKeyHeld(4)) {
                                                    launchVector.multiply(FixedMath.parseFixed("0.9"));
                                                }
                                                if (KeyState.isKeyHeld(8)) {
                                                    launchVector.multiply(FixedMath.parseFixed("1.1"));
                                                }
                                                if (KeyState.isKeyHeld(1)) {
                                                    launchVector.rotateByAngle(-FixedMath.ONE << 2);
                                                }
                                                if (KeyState.isKeyHeld(2)) {
                                                    launchVector.rotateByAngle(FixedMath.ONE << 2);
                                                }
                                            } else {
                                                if (KeyState.isKeyHeld(4)) {
                                                    grabbedBallX -= FixedMath.ONE << 2;
                                                }
                                                if (KeyState.isKeyHeld(8)) {
                                                    grabbedBallX += FixedMath.ONE << 2;
                                                }
                                                if (KeyState.isKeyHeld(1)) {
                                                    grabbedBallY -= FixedMath.ONE << 1;
                                                }
                                                if (KeyState.isKeyHeld(2)) {
                                                    grabbedBallY += FixedMath.ONE << 1;
                                                }
                                                ballController.placeBall(0, new Vec2(grabbedBallX, grabbedBallY));
                                                walker.tick();
                                            }
                                        }
                                        // Random side when both flippers share one key
                                        int side = Math.abs(board.rng.nextInt()) % 2;
                                        // Key 4 drives the left flipper and key 8 the right one,
                                        // and board.flippersSwapped swaps the two. Keys 0x100000 and 0x200
                                        // count as both.
                                        if (!KeyState.isKeyHeld(4) && !KeyState.isKeyHeld(0x100000) && !KeyState.isKeyHeld(0x200)) {
                                            if (!board.flippersSwapped) {
                                                ballController.setLeftFlipper(false);
                                                disarmFlippers(true);
                                            } else {
                                                ballController.setRightFlipper(false);
                                                disarmFlippers(false);
                                            }
                                        } else {
                                            // With board.flippersSwapped and a shared key held, only one
                                            // flipper rises per frame. Side 0 raises the left one
                                            // here and leaves l3; side 1 raises the right one
                                            // below and leaves at the side-1 check. Either way the
                                            // light and cheat-row steps are skipped that frame.
                                            if (board.flippersSwapped && (KeyState.isKeyHeld(0x100000) || KeyState.isKeyHeld(0x200)) && side == 0) {
                                                if (!board.flippersSwapped) {
                                                    ballController.setRightFlipper(true);
                                                    armFlippers(false);
                                                    break l3;
                                                }
                                                ballController.setLeftFlipper(true);
                                                armFlippers(true);
                                                break l3;
                                            }
                                            if (!board.flippersSwapped) {
                                                ballController.setLeftFlipper(true);
                                                armFlippers(true);
                                            } else {
                                                ballController.setRightFlipper(true);
                                                armFlippers(false);
                                            }
                                        }
                                        if (!KeyState.isKeyHeld(8) && !KeyState.isKeyHeld(0x100000) && !KeyState.isKeyHeld(0x200)) {
                                            if (!board.flippersSwapped) {
                                                ballController.setRightFlipper(false);
                                                disarmFlippers(false);
                                            } else {
                                                ballController.setLeftFlipper(false);
                                                disarmFlippers(true);
                                            }
                                        } else {
                                            if (board.flippersSwapped && (KeyState.isKeyHeld(0x100000) || KeyState.isKeyHeld(0x200)) && side == 1) {
                                                break l3;
                                            }
                                            if (!board.flippersSwapped) {
                                                ballController.setRightFlipper(true);
                                                armFlippers(false);
                                            } else {
                                                ballController.setLeftFlipper(true);
                                                armFlippers(true);
                                            }
                                        }
                                        // Holding 0x100000 sets every flag-5 light edge to edge
                                        // state -1 and kind 1; otherwise they go back to state 3
                                        // and kind 0. This runs on every frame that reaches this
                                        // point of l3.
                                        if (KeyState.isKeyHeld(0x100000)) {
                                            for (int i = 0; i < lights.length; i++) {
                                                if (lights[i] != null) {
                                                    ballController.setEdgeState(lights[i].edgeId, (byte) -1);
                                                    lights[i].kind = 1;
                                                }
                                            }
                                        } else {
                                            for (int i = 0; i < lights.length; i++) {
                                                if (lights[i] != null) {
                                                    ballController.setEdgeState(lights[i].edgeId, (byte) 3);
                                                    lights[i].kind = 0;
                                                }
                                            }
                                        }
                                        // In cheat mode one key sequence places the current row
                                        // unless it is 4, and the reverse sequence selects the
                                        // next row, wrapping from 4 to 0.
                                        if (board.cheatMode) {
                                            if (KeyState.matchSequence(new int[]{0x20, 0x80, 0x800, 0x2000})) {
                                                if (board.currentRow != 4) {
                                                    board.place(board.currentRow);
                                                }
                                            } else if (KeyState.matchSequence(new int[]{0x2000, 0x800, 0x80, 0x20})) {
                                                if (board.currentRow < 4) {
                                                    board.select((byte) (board.currentRow + 1));
                                                } else {
                                                    board.select((byte) 0);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // This sits outside l3, so it runs even when walker is null or l3
                            // was left early. Keys 4 and 8 cycle board.selectedLevel through the indices of
                            // levelLabels, wrapping at both ends.
                            if (subState == 4) {
                                if (KeyState.isKeyPressed(4)) {
                                    if (board.selectedLevel > 0) {
                                        board.selectedLevel--;
                                    } else {
                                        board.selectedLevel = (byte) (KeyCodes.levelLabels.length - 1);
                                    }
                                } else if (KeyState.isKeyPressed(8)) {
                                    if (board.selectedLevel < KeyCodes.levelLabels.length - 1) {
                                        board.selectedLevel++;
                                    } else {
                                        board.selectedLevel = 0;
                                    }
                                } else if (KeyState.isKeyPressed(0x100000)) {
                                    scene.advanceLevel();
                                }
                            }
                            break;
                        case 1:
                        case 8:
                        case 11:
                            if (KeyState.isKeyPressed(0x20000)) {
                                if (!paused) {
                                    paused = true;
                                    setScreen((byte) 1);
                                }
                                break;
                            }
                            // Sub-screens 1, 8 and 11 wait for fire: launchBall activates the
                            // walker and unpauses physics, and play continues on sub-screen 0.
                            if (KeyState.isKeyPressed(0x100000)) {
                                launchBall();
                                setSubScreen((byte) 0);
                                KeyState.releaseKey(0x100000);
                            }
                            break;
                        case 2:
                        case 4:
                        case 5:
                            if (KeyState.isKeyPressed(0x20000) && !paused) {
                                paused = true;
                                setScreen((byte) 1);
                            }
                            break;
                        case 3:
                            // High score name entry
                            if (KeyState.isKeyPressed(0x20000) && !paused) {
                                paused = true;
                                setScreen((byte) 1);
                                break;
                            }
                            // Fire commits the name: with a new high score it is inserted at
                            // newRank and saved, and in every case reset then leaves the game.
                            if (KeyState.isKeyPressed(0x100000)) {
                                String score = nameBuffer.toString();
                                if (hiScoreNew) {
                                    // newRank is the 1-based rank found when the game
                                    // ended. Entries from that rank down move one place and the
                                    // last entry drops out. With five entries and rank 2, entries
                                    // 1 to 3 move to 2 to 4 and the new score goes to index 1.
                                    for (int i = highScores.length - 1; i > newRank - 1; i--) {
                                        highScores[i] = highScores[i - 1];
                                        highNames[i] = highNames[i - 1];
                                    }
                                    highScores[newRank - 1] = board.score;
                                    highNames[newRank - 1] = score;
                                    saveHighScores();
                                }
                                // Action 3 opens screen 99 with a GameLoopThread and action 1 the
                                // main menu.
                                reset(urlHighScore != null ? (byte) 3 : (byte) 1);
                            }
                            // Letter editing is read only once entryPhase is 2; it is set to 0 when
                            // name entry opens.
                            if (entryPhase == 2) {
                                // Key 2 steps forward through the 27 characters and key 1 back,
                                // wrapping at both ends: from index 26, the space, key 2 goes to
                                // 0, A.
                                if (KeyState.isKeyPressed(2)) {
                                    if (charIndex < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1) {
                                        charIndex++;
                                    } else {
                                        charIndex = 0;
                                    }
                                    nameBuffer.setCharAt(cursorPos, "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(charIndex));
                                } else if (KeyState.isKeyPressed(1)) {
                                    if (charIndex > 0) {
                                        charIndex--;
                                    } else {
                                        charIndex = "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length() - 1;
                                    }
                                    nameBuffer.setCharAt(cursorPos, "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(charIndex));
                                }
                                // Key 8 moves the cursor right, wrapping from the third character
                                // to the first, and sets charIndex to the letter already there so
                                // the next up or down continues from it. The break leaves the
                                // switch, so key 4 is not read on the same frame.
                                if (KeyState.isKeyPressed(8)) {
                                    if (cursorPos < nameBuffer.length() - 1) {
                                        cursorPos++;
                                    } else {
                                        cursorPos = 0;
                                    }
                                    currentChar = nameBuffer.charAt(cursorPos);
                                    for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length(); i++) {
                                        if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(i)) {
                                            charIndex = i;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                if (KeyState.isKeyPressed(4)) {
                                    if (cursorPos > 0) {
                                        cursorPos--;
                                    } else {
                                        cursorPos = nameBuffer.length() - 1;
                                    }
                                    currentChar = nameBuffer.charAt(cursorPos);
                                    for (int i = 0; i < "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".length(); i++) {
                                        if (currentChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZ ".charAt(i)) {
                                            charIndex = i;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        case 9:
                            if (KeyState.isKeyPressed(0x20000)) {
                                if (!paused) {
                                    paused = true;
                                    setScreen((byte) 1);
                                    // Pausing here also stops backMusic.
                                    if (backMusic != null) {
                                        backMusic.stop();
                                    }
                                }
                                break;
                            }
                            // Fire starts the table: the band runs script entry 26, the walker
                            // returns home, every light actor goes to state 2 and row 0 is
                            // selected.
                            if (KeyState.isKeyPressed(0x100000)) {
                                setSubScreen((byte) 1);
                                gotoScript((byte) 26);
                                walker.resetHome();
                                walker.tick();
                                clampScroll();
                                for (int i = 0; i < actors.length; i++) {
                                    if (actors[i] != null && actors[i].isLight()) {
                                        actors[i].setState((byte) 2);
                                    }
                                }
                                board.select((byte) 0);
                                showBestScore = false;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    menuController.updateSettings();
                    break;
                case 2:
                    updateMainMenu();
                    break;
                case 3:
                    // The confirm dialog reads keys once helpPhase is 1. Soft key 0x10000 quits
                    // when fgMode is 0 and returns to the main menu when it is 1; key 0x20000 goes
                    // back to the previous screen.
                    if (helpPhase == 1) {
                        if (KeyState.isKeyPressed(0x10000)) {
                            switch (fgMode) {
                                case 0:
                                    Pinball.pinball.destroyApp(true);
                                    break;
                                case 1:
                                    reset((byte) 1);
                                    paused = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        if (KeyState.isKeyPressed(0x20000)) {
                            setScreen(previousScreen);
                        }
                    }
                    break;
                case 4:
                    // Key 0x100000 finishes a table load once the draw pass has set loadingPhase
                    // to 2.
                    if (loadingPhase == 2 && KeyState.isKeyPressed(0x100000)) {
                        applyPendingState();
                    }
                    break;
                case 6:
                    // transitionPending latches the press. The switch to screen 2 waits until the menu
                    // reports its transition done, and both flags are cleared, so the next switch
                    // needs a fresh press and a fresh transition.
                    if (introPhase == 1) {
                        if (KeyState.isKeyPressed(0x100000)) {
                            transitionPending = true;
                        } else if (KeyState.isKeyPressed(0x20000)) {
                            Pinball.pinball.destroyApp(true);
                        }
                        if (transitionPending && menuController.transitionDone) {
                            menuController.transitionDone = false;
                            transitionPending = false;
                            setScreen((byte) 2);
                        }
                    }
                    break;
                case 7:
                    updateMenus();
                    break;
                case 8:
                    updateMenus();
                    break;
                // Both soft keys lead to screen 6 and differ only in the flag passed to
                // setMusicOn. The music restarts with play(-1), and a failure there is printed
                // and ignored.
                case 9:
                    if (KeyState.isKeyPressed(0x10000)) {
                        setMusicOn(true);
                        setScreen((byte) 6);
                        if (titleMusic != null) {
                            try {
                                titleMusic.play(-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    }
                    if (KeyState.isKeyPressed(0x20000)) {
                        setMusicOn(false);
                        setScreen((byte) 6);
                        if (titleMusic != null) {
                            try {
                                titleMusic.play(-1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                case 10:
                    // Cursor keys are read only while scoresPhase is 1; the confirm key sets it to
                    // 2, which ends cursor input. The cursor stays between 0 and 8 - visibleRows.
                    if (scoresPhase == 1) {
                        if (KeyState.isKeyPressed(0x20000)) {
                            transitionPending = true;
                            scoresPhase = 2;
                        } else if (KeyState.isKeyPressed(1)) {
                            if (scrollTop > 0) {
                                scrollTop--;
                            }
                        } else if (KeyState.isKeyPressed(2) && scrollTop + visibleRows < 8) {
                            scrollTop++;
                        }
                    }
                    if (transitionPending && menuController.transitionDone) {
                        transitionPending = false;
                        menuController.transitionDone = false;
                        setScreen((byte) 2);
                    }
                    break;
                case 11:
                    // Fire ends the welcome screen at once; otherwise it ends when endTicks
                    // reaches 50, going to the sound prompt through action 2.
                    if (KeyState.isKeyPressed(0x100000)) {
                        reset((byte) 2);
                    }
                    if (endTicks < 50) {
                        endTicks++;
                        break;
                    }
                    reset((byte) 2);
                    break;
                case 12:
                    menuController.updateOptions();
                    break;
                default:
                    break;
            }

            // Drawing of the current screen
            switch (screen) {
                case 0:
                    g.setClip(0, 0, 240, 320);
                    switch (subScreen) {
                        case 0:
                            // The game only advances while not paused and while board.busy is
                            // clear; otherwise the table is just drawn.
                            if (!paused && !board.busy) {
                                if (walker != null) {
                                    if (board.ballGrabbed) {
                                        walker.setOffset(cheatWalkerX, cheatWalkerY);
                                    }
                                    // While InputState is paused, each press of key 32 steps the
                                    // physics by one frame.
                                    if (!walker.moving) {
                                        if (!InputState.isPaused()) {
                                            ballController.step();
                                        } else if (KeyState.isKeyPressed(32)) {
                                            ballController.step();
                                        }
                                    }
                                    walker.tick();
                                    clampScroll();
                                    // Tick events are tested every frame the game advances, after
                                    // the walker and scroll have moved.
                                    runEvents(-1, (byte) 1, 0);
                                    if (walker != null && !walker.moving) {
                                        for (int k = 0; k < 3; k++) {
                                            FrameTimer timer;
                                            if (board.timers[k] != null && (timer = board.timers[k]).started) {
                                                // Time is read through the timer's own gameCanvas,
                                                // and timers only advance while walker is not
                                                // moving.
                                                timer.elapsed += timer.gameCanvas.elapsedTime;
                                                // A slot timer stops once its total passes
                                                // duration, not when it equals it. With duration
                                                // 1000 and 40 per frame it stops on the 26th frame
                                                // (1040), not the 25th (1000).
                                                if (timer.elapsed > timer.duration) {
                                                    timer.started = false;
                                                }
                                            }
                                        }
                                    }
                                }
                                switch (subState) {
                                    case 0:
                                        // Script wait ops count frames in waitTimer up to waitLimit and
                                        // then run the next op, so a negative waitLimit halts the
                                        // script at this op. Op 23 counts only while animationDone; op 24
                                        // first pages its text.
                                        switch (scriptOp) {
                                            case 23:
                                                if (animationDone && waitLimit >= 0) {
                                                    if (waitTimer < waitLimit) {
                                                        waitTimer++;
                                                    } else {
                                                        runScriptOp();
                                                    }
                                                }
                                                break;
                                            case 24:
                                                if (finished) {
                                                    if (waitLimit >= 0) {
                                                        if (waitTimer < waitLimit) {
                                                            waitTimer++;
                                                        } else {
                                                            runScriptOp();
                                                        }
                                                    }
                                                    break;
                                                }
                                                // Page through the text, one page every 50 frames
                                                if (titleSprite != null) {
                                                    // A single-line sprite finishes at once. With
                                                    // several lines, each page stays for 51 frames
                                                    // (pageTimer counts 0 to 50), and finished is set when
                                                    // nextPage returns true. With titleSprite null, the
                                                    // op never finishes.
                                                    if (titleSprite.lines.length > 1) {
                                                        if (pageTimer < 50) {
                                                            pageTimer++;
                                                        } else {
                                                            boolean lastPage = titleSprite.pager.nextPage();
                                                            pageTimer = 0;
                                                            if (lastPage) {
                                                                finished = true;
                                                            }
                                                        }
                                                    } else {
                                                        finished = true;
                                                    }
                                                }
                                                break;
                                            case 25:
                                            case 26:
                                            case 27:
                                            case 36:
                                            case 44:
                                            case 45:
                                                if (waitLimit >= 0) {
                                                    if (waitTimer < waitLimit) {
                                                        waitTimer++;
                                                    } else {
                                                        runScriptOp();
                                                    }
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 1:
                                        // After 50 frames, phases 4, 5 and 8 fall back to state 0;
                                        // any other phase is passed to setSubState as it is.
                                        if (idleFrames < 50) {
                                            idleFrames++;
                                            break;
                                        }
                                        if (previousSubState != 4 && previousSubState != 5 && previousSubState != 8) {
                                            setSubState(previousSubState);
                                            break;
                                        }
                                        setSubState((byte) 0);
                                        break;
                                    default:
                                        break;
                                }
                                // The bonus row lights: taken columns show state 3, and the row's
                                // target column, board.cells[currentRow], shows state 4 while it
                                // is still free.
                                if (board.currentRow != 4) {
                                    for (int column = 0; column < 7; column++) {
                                        if (board.isTaken(board.currentRow, (byte) column)) {
                                            bonusObjects[column].setState((byte) 3);
                                        }
                                    }
                                    GameObject object;
                                    if (!board.isTaken(board.currentRow, board.cells[board.currentRow]) && bonusObjects != null
                                            && (object = bonusObjects[board.cells[board.currentRow]]) != null) {
                                        object.setState((byte) 4);
                                    }
                                }
                                // flashPhase and blinkPhase are static and flip each frame on their
                                // own as square waves. flashPhase spends about six frames in each
                                // state (flashTimer runs 0 to 5 and back), blinkPhase about two
                                // (blinkTimer runs 0 to 1).
                                if (flashPhase) {
                                    if (flashTimer < 5) {
                                        flashTimer++;
                                    } else {
                                        flashPhase = false;
                                    }
                                } else if (flashTimer > 0) {
                                    flashTimer--;
                                } else {
                                    flashPhase = true;
                                }
                                if (blinkPhase) {
                                    if (blinkTimer < 1) {
                                        blinkTimer++;
                                    } else {
                                        blinkPhase = false;
                                    }
                                } else if (blinkTimer > 0) {
                                    blinkTimer--;
                                } else {
                                    blinkPhase = true;
                                }
                                GameObject actor;
                                // Fires once, because levelSelectPending is cleared before the switch to
                                // state 4.
                                if (board != null && board.levelSelectPending && (actor = findActor(-1754547419)) != null && actor.visible) {
                                    board.levelSelectPending = false;
                                    setSubState((byte) 4);
                                }
                                if (board != null) {
                                    // While positive, board.lockTimer works as a frame countdown and
                                    // keeps the board locked. dialogTarget shows state 3 while
                                    // more than 50 frames remain and state 4 for the last 50. At 0
                                    // the lock is lifted and dialogTarget goes to state 2.
                                    if (board.lockTimer > 0) {
                                        board.lockTimer--;
                                        board.locked = true;
                                        if (dialogTarget != null) {
                                            if (board.lockTimer > 50) {
                                                dialogTarget.setState((byte) 3);
                                            } else {
                                                dialogTarget.setState((byte) 4);
                                            }
                                        }
                                    } else {
                                        board.locked = false;
                                        if (dialogTarget != null) {
                                            dialogTarget.setState((byte) 2);
                                        }
                                    }
                                }
                            }
                            scene.render(g);
                            paintHud(g);
                            break;
                        case 1:
                            scene.render(g);
                            paintHud(g);
                            if (showBestScore) {
                                drawBestScore(g);
                            }
                            break;
                        case 2:
                            scene.render(g);
                            g.setClip(0, 0, 240, 27);
                            g.setColor(bgColor);
                            g.fillRect(0, 0, 240, 27);
                            paintTitle(g);
                            // waitTimer counts 50 frames before the result is checked.
                            if (waitTimer >= 50) {
                                finalScore = board.score;
                                newRank = 0;
                                hiScoreNew = false;
                                // newRank ends as the 1-based position of the first entry
                                // that board.score beats, so the table is read highest first. With
                                // scores {900, 700, 500} and a score of 800 the rank is 2. When nothing
                                // is beaten it ends at the table length, and this loop does not
                                // set hiScoreNew.
                                for (int i = 0; i < highScores.length; i++) {
                                    newRank++;
                                    if (board.score > highScores[i]) {
                                        hiScoreNew = true;
                                        break;
                                    }
                                }
                                // Name entry starts at entryPhase 0 with waitTimer at 0 and the
                                // name reset to AAA.
                                if (hiScoreNew) {
                                    setCaption(labels[KeyCodes.newHighScoreLabel]);
                                    entryPhase = 0;
                                    waitTimer = 0;
                                    nameBuffer = new StringBuffer(new StringBuffer()
                                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
                                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
                                            .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).toString());
                                    cursorPos = 0;
                                    charIndex = 0;
                                    setSubScreen((byte) 3);
                                } else {
                                    // Without a new high score the game ends straight away.
                                    reset(urlHighScore != null ? (byte) 3 : (byte) 1);
                                }
                            } else {
                                waitTimer++;
                            }
                            drawSideImages(g);
                            drawScanlines(g);
                            break;
                        case 3:
                            scene.render(g);
                            drawHighScoreEntry(g);
                            drawSideImages(g);
                            drawScanlines(g);
                            break;
                        case 4:
                            scene.render(g);
                            drawResultsPanel(g);
                            break;
                        case 5:
                            scene.render(g);
                            drawBallLost(g);
                            drawSideImages(g);
                            drawScanlines(g);
                            break;
                        case 6:
                            scene.render(g);
                            g.setClip(0, 0, 240, 27);
                            g.setColor(bgColor);
                            g.fillRect(0, 0, 240, 27);
                            // paintAnimation returns true when the animation is done; play then resumes
                            // at prevScriptPos.
                            if (paintAnimation(g)) {
                                setSubScreen((byte) 0);
                                gotoScript(prevScriptPos);
                                launchBall();
                            }
                            drawSideImages(g);
                            drawScanlines(g);
                            break;
                        case 8:
                            scene.render(g);
                            drawInfoPanel(g);
                            if (showBestScore) {
                                drawBestScore(g);
                            }
                            break;
                        case 9:
                            scene.render(g);
                            g.setClip(0, 0, 240, 27);
                            g.setColor(bgColor);
                            g.fillRect(0, 0, 240, 27);
                            paintTitle(g);
                            drawSideImages(g);
                            drawScanlines(g);
                            drawBestScore(g);
                            // Slide the panel along the screen edges, pausing at each stop
                            switch (slideDirection) {
                                case 0:
                                    if (viewY < 27) {
                                        if (viewY + 2 < 27) {
                                            viewY += 2;
                                            break;
                                        }
                                        viewY = 27;
                                        break;
                                    }
                                    if (slidePause < 15) {
                                        slidePause++;
                                        break;
                                    }
                                    slidePause = 0;
                                    slideDirection = 2;
                                    break;
                                case 1:
                                    if (viewY > 320 - mapHeight) {
                                        if (viewY - 2 > 320 - mapHeight) {
                                            viewY -= 2;
                                            break;
                                        }
                                        viewY = 320 - mapHeight;
                                        break;
                                    }
                                    if (slidePause < 15) {
                                        slidePause++;
                                        break;
                                    }
                                    slidePause = 0;
                                    slideDirection = 3;
                                    break;
                                case 2:
                                    if (viewX < 0) {
                                        if (viewX + 2 < 0) {
                                            viewX += 2;
                                            break;
                                        }
                                        viewX = 0;
                                        break;
                                    }
                                    if (slidePause < 15) {
                                        slidePause++;
                                        break;
                                    }
                                    slidePause = 0;
                                    slideDirection = 1;
                                    break;
                                case 3:
                                    if (viewX > 240 - mapWidth) {
                                        if (viewX - 2 > 240 - mapWidth) {
                                            viewX -= 2;
                                            break;
                                        }
                                        viewX = 240 - mapWidth;
                                        break;
                                    }
                                    if (slidePause < 15) {
                                        slidePause++;
                                        break;
                                    }
                                    slidePause = 0;
                                    slideDirection = 0;
                                    break;
                                default:
                                    break;
                            }
                            // The light sweep runs only on sub-screen 9, while the table waits for
                            // fire.
                            updateLightSweep();
                            break;
                        case 11:
                            scene.render(g);
                            paintHud(g);
                            drawBestScore(g);
                            break;
                        default:
                            break;
                    }
                    // The clip is widened before the pause and pad images, which sit on the bottom
                    // edge under every sub-screen of play.
                    g.setClip(0, 0, 240, 320);
                    // Anchor 40 is BOTTOM|RIGHT and 36 is BOTTOM|LEFT, so this image sits in the
                    // bottom-right corner. With i equal to its width plus 7, the left key image
                    // starts at x = i and the right key image ends at 240 - i; for a width of 50
                    // that gives 57 and 183.
                    g.drawImage(pauseImage, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
                    int i = pauseImage.getWidth() + 7;
                    g.drawImage(leftKeyImage, i, 320, Graphics.BOTTOM | Graphics.LEFT);
                    g.drawImage(rightKeyImage, 240 - i, 320, Graphics.BOTTOM | Graphics.RIGHT);
                    // invertColors stays about six frames in each state. These breaks end screen 0's
                    // drawing once the counter is updated.
                    if (invertColors) {
                        if (fadeTicks < 5) {
                            fadeTicks++;
                            break;
                        }
                        invertColors = false;
                        break;
                    }
                    if (fadeTicks > 0) {
                        fadeTicks--;
                        break;
                    }
                    invertColors = true;
                    break;
                // The header band is 27 px tall, or 51 px when subState is 7.
                case 1:
                    scene.render(g);
                    g.setColor(bgColor);
                    if (subState != 7) {
                        g.setClip(0, 0, 240, 27);
                        g.fillRect(0, 0, 240, 27);
                    } else {
                        g.setClip(0, 0, 240, 51);
                        g.fillRect(0, 0, 240, 51);
                    }
                    drawScanlines(g);
                    menuController.drawSettings(g);
                    break;
                case 2:
                    menuController.drawMainMenu(g);
                    break;
                case 3:
                    menuController.drawConfirmDialog(g, fgMode);
                    break;
                case 4:
                    menuController.drawLoading(g);
                    // Once loading is complete, pendingAction 0 makes the screen wait for key 0x100000,
                    // by setting gap to 2 for the input pass. Any other pendingAction advances at once.
                    if (MenuScreen.loadProgress >= 100 && loadingDone) {
                        if (pendingAction == 0) {
                            loadingPhase = 2;
                            break;
                        }
                        applyPendingState();
                    }
                    break;
                case 5:
                    // Logo splash screens with a progress bar
                    if (KeyState.isKeyPressed(0x100000)) {
                        logoIndex++;
                        logoTicks = 0;
                    }
                    if (logoImages != null) {
                        // After the last logo the images are released and the welcome screen (11)
                        // follows.
                        if (logoIndex >= logoImages.length) {
                            logoImages = null;
                            setScreen((byte) 11);
                            splashLabel = null;
                            break;
                        }
                        // The background colour comes from a two-entry table indexed by logoIndex,
                        // one per logo image.
                        g.setColor((new int[]{6752007, 16646144})[logoIndex]);
                        g.fillRect(0, 0, 240, 320);
                        int x = (240 - logoImages[logoIndex].getWidth()) / 2;
                        int y = (320 - logoImages[logoIndex].getHeight()) / 2;
                        g.drawImage(logoImages[logoIndex], x, y, 0);
                        if (logoIndex >= 0) {
                            // The bar is logoTicks * 176 / delay wide inside a 180 by 15 frame: 45
                            // of 90 frames gives 88 px.
                            int barWidth = logoTicks * 176 / logoDelays[logoIndex];
                            g.setColor(16777215);
                            g.fillRect(30, 290, 180, 15);
                            g.setColor(16742144);
                            g.fillRect(32, 292, barWidth, 11);
                        }
                        if (logoTicks >= logoDelays[logoIndex]) {
                            logoIndex++;
                            logoTicks = 0;
                            break;
                        }
                        logoTicks++;
                    }
                    break;
                case 6:
                    menuController.drawIntro(g);
                    break;
                case 7:
                    menuController.drawListView(g);
                    break;
                case 8:
                    menuController.drawCredits(g);
                    break;
                case 9:
                    {
                        // Screen 9 asks whether to enable sound; soft keys 0x10000 and 0x20000
                        // answer it in the input pass.
                        g.setClip(0, 0, 240, 320);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        // Text wraps to 240 - 2 * margin, which is 216 px at the default of
                        // 12, and is centred vertically. Three lines of 16 px start at y = (320 -
                        // 48) / 2 = 136.
                        TextSprite header = new TextSprite(labels[KeyCodes.enableSoundLabel],
                                240 - (margin << 1), FontMetrics.fontHeight, 10,
                                FontMetrics.systemFont, true, MenuScreen.defaultFont);
                        header.setAlignment((byte) 3, 16777215, 0, 0);
                        header.draw(g, margin, (320 - header.lines.length * FontMetrics.fontHeight) / 2);
                        g.setClip(0, 0, 240, 320);
                        // Anchor 24 is TOP|RIGHT and 20 is TOP|LEFT, so the two images sit on
                        // either side of x = 120. The gap between them equals the YES image's
                        // width, and their tops are at 160 plus its height.
                        int halfWidth = yesButtonImage.getWidth() >> 1;
                        int imageHeight = yesButtonImage.getHeight();
                        g.drawImage(yesButtonImage, 120 - halfWidth, imageHeight + 160, Graphics.TOP | Graphics.RIGHT);
                        g.drawImage(noButtonImage, halfWidth + 120, imageHeight + 160, Graphics.TOP | Graphics.LEFT);
                        break;
                    }
                case 10:
                    menuController.drawScores(g);
                    break;
                case 11:
                    {
                        // The welcome text is wrapped to 160 px and drawn at x 40, which centres
                        // it: (240 - 160) / 2 = 40.
                        TextSprite scoreSprite = new TextSprite(labels[KeyCodes.welcomeLabel],
                                160, FontMetrics.fontHeight, 10,
                                FontMetrics.systemFont, true, font);
                        scoreSprite.setAlignment((byte) 3, 16777215, 0, 0);
                        g.setColor(0);
                        g.fillRect(0, 0, 240, 320);
                        scoreSprite.draw(g, 40, (320 - scoreSprite.lines.length * FontMetrics.fontHeight) / 2);
                        if (endTicks < 50) {
                            endTicks++;
                            break;
                        }
                        reset((byte) 2);
                        break;
                    }
                case 12:
                    menuController.drawOptions(g);
                    break;
                case 13:
                    g.setClip(0, 0, 240, 320);
                    // Screen 13 is a full fill with a black 27-px band at y 195 and scanlines on
                    // its even rows.
                    g.setColor(6752007);
                    g.fillRect(0, 0, 240, 320);
                    g.setColor(0);
                    g.fillRect(0, 195, 240, 27);
                    // Scanlines over the black band
                    for (int row = 0; row < 27; row++) {
                        if (row % 2 == 0) {
                            g.setClip(0, 0, 240, 320);
                            g.setColor(6291456);
                            g.fillRect(0, row + 195, 240, 1);
                        }
                    }
                    break;
                default:
                    break;
            }
            g.setClip(0, 0, 240, 320);
        } catch (Exception e) {
            System.out.println("paint error!!!");
            e.printStackTrace();
        }
        // The CHEAT label is drawn after the try, at y 70 in the small proportional font, whenever
        // cheat mode is on, even on a frame where a pass threw.
        g.setColor(0xffbb);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (board != null && board.cheatMode) {
            g.drawString("CHEAT", 0, 70, 0);
        }
    }

    /**
     * Shows the best score of the table, centred in the 27-px band. It changes no state, so the
     * name entry can time it.
     */
    private void drawBestScore(Graphics g) {
        paintCounter(g, highScores[0]);
    }

    /**
     * Sub-screen 5, the lost ball of op 39: the band shows the title and one pass of the
     * animation, which then gets back the sequence kept in savedSequence. After the last ball
     * (ballNumber past maxBalls) the game ends on sub-screen 2; otherwise the next ball waits for
     * fire on sub-screen 1.
     */
    private void drawBallLost(Graphics g) {
        g.setClip(0, 0, 240, 27);
        g.setColor(bgColor);
        g.fillRect(0, 0, 240, 27);
        paintTitle(g);
        if (paintAnimation(g)) {
            if (animation != null) {
                animation.setSequence(savedSequence);
            }
            // ballNumber is raised by event op 39, so the game ends once it passes maxBalls.
            if (board.ballNumber > board.maxBalls) {
                waitTimer = 0;
                setSubScreen((byte) 2);
            } else {
                setSubScreen((byte) 1);
            }
        }
    }

    /**
     * Sub-screen 4: nothing pushes it, so there is nothing to draw.
     */
    private void drawResultsPanel(Graphics g) {
    }

	/**
	 * The platform calls this when the canvas leaves the display.
	 */
	protected final void hideNotify()
	{
		// Pauses and switches to state 1 when hidden in state 0, or in state 1 with settingsPhase 0
		// or 2.
		if (screen == 0 || (screen == 1 && (settingsPhase == 0 || settingsPhase == 2)))
		{
			paused = true;
			setScreen((byte) 1);
		}
		// The clip in currentMusic is stopped only while music is on and it has a player.
		if(this.musicOn) {
			if (this.currentMusic != null) {
				if (this.currentMusic.player != null)
					this.currentMusic.stop();
			}
		}
	}     
	private void setMusicOn(boolean on)
	{
		// Clips are created once and reused on later calls. Switching off stops them and drops
		// currentMusic.
		if (on) {
			if (titleMusic == null)
				titleMusic = new Music(this, "title");
			if (this.backMusic == null)
				this.backMusic = new Music(this, "back");
		} else {
			stopMedia(titleMusic);
			stopMedia(this.backMusic);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			stopMedia((Music) null);
			currentMusic = null;
		}
		// musicOn mirrors on and is what hideNotify checks before stopping currentMusic.
		musicOn = on;
	}
    /**
     * Chooses which YES image screen 9 draws; the images are loaded by setScreen(9).
     */
    public final void setYesPressed(boolean pressed)
    {
        yesButtonImage = pressed ? yesOnImage : yesImage;
    }
     
    /**
     * Chooses which NO image screen 9 draws.
     */
    public final void setNoPressed(boolean pressed)
    {
        noButtonImage = pressed ? noOnImage : noImage;
    }

    /**
     * Builds a new game from /res/table.cdb. The file holds an int slot count, an image table, the
     * actors with their shapes and event records, and then the waypoint entries that become
     * strings. Read errors are printed and loading carries on with what was read, so the scene,
     * images and flippers below are still set up.
     */
    private void loadGameData() throws IOException
    {
    	// A fresh Puzzle drops the score and flags of any previous game.
    	board = null;
        board = new Puzzle(this);
        // ballController starts null, so segments read before the flag-3 shape are buffered until
        // it is built.
        ballController = null;
        setSubState((byte) 0);
        setSubScreen((byte) 1);
        stringBlocks = null;
        blocks = null;
        slotActions = null;
        slotAltActions = null;
        slotConditions = null;
        blockActions = null;
        blockAltActions = null;
        blockConditions = null;
        tickActions = null;
        tickConditions = null;
        tickActions = new Vector();
        tickConditions = new Vector();
        // Sized for three flippers of five values each; the flag-1 shape fills them.
        flipperValues = new int[ 15 ];
        // One place per bonus column, filled by actor categories 14 to 20.
        bonusObjects = new GameObject[ 7 ];
        // Room for three light edges; lightCount counts them as flag-5 shapes are read.
        lights = new Cell2[ 3 ];
        lightCount = 0;
        menuButtons = null;
        // Four places filled by actor kind: four particular kinds go to places 3, 1, 2 and 0.
        menuButtons = new GameObject[ 4 ];
        try
        {
            DataInputStream dis = new DataInputStream(getClass().getResourceAsStream( "/res/table.cdb" ));
            // The slot count sizes the per-edge tables and is passed to InputState as its edge
            // capacity.
            int size = dis.readInt();
            slotActions = new Object[size] [][];
            slotAltActions = new Object[size] [][];
            slotConditions = new Object[size] [][];
            slots = new Cell2[size];
            // Image table: a direction byte and a resource name per image, indexed by the byte
            // each actor record carries.
            byte[] imageDirections = new byte[ dis.readShort() ];
            String[] imageNames = new String[ imageDirections.length ];
            Hashtable images = new Hashtable();
            for( int i = 0; i < imageDirections.length; i++ )
            {
                imageDirections[i] = dis.readByte();
                imageNames[i] = dis.readUTF();
            }
            // Each actor record is an int kind, an image index byte, a frame code byte, an x and y
            // short, then a count of shapes.
            actors = new GameObject[ dis.readShort() ];
            for( int i = 0; i < actors.length; i++) {
                int kind = dis.readInt();
                GameObject actor = null;
                byte tmpByte = dis.readByte();
                Image img = (Image)images.get( imageNames[tmpByte] );
                actor = new GameObject( kind, imageDirections[ tmpByte ],img, this );
                // Only the first actor sets mapHeight and mapWidth from its image height and
                // width, falling back to 415 and 240 without an image.
                if(i == 0) {
                    if(actor.image != null) {
                        mapHeight = actor.image.getHeight();
                        mapWidth = actor.image.getWidth();
                    }
                    else {
                        mapHeight = 415;
                        mapWidth =240;
                        }
                }
    
                // Actors of category 12 get an animation state from GameScene.
                if(actor.category == 12)
                {
                    GameScene.allocateAnimState(actor);
                }
                switch(actor.category) {
                    case 14:
                        bonusObjects[0] = actor;
                        break;
                    case 15:
                        bonusObjects[1] = actor;
                        break;            
                    case 16:
                        bonusObjects[2] = actor;
                        break;
                    case 17:
                        bonusObjects[3] = actor;
                        break;
                    case 18:
                        bonusObjects[4] = actor;
                        break;
                    case 19:
                        bonusObjects[5] = actor;
                        break;
                    case 20:
                        bonusObjects[6] = actor;
                        break;
                    case 30:
                        dialogTarget = actor;
                        break;
                }
                // Light actors start in state 2.
                if( actor.isLight ())
                {
                    actor.setState( (byte) 2 );
                }
                // Codes 0 to 3 set frame to 1, 2, 4 or 8, and code 0 also clears lastAction; codes
                // from 4 up set lastAction to code - 4 with frame 2. Code 2 gives frame 4, code 6
                // gives lastAction 2.
                if( (tmpByte = dis.readByte()) <= 3)
                {
                    actor.frame = 1 << tmpByte;
                    if( actor.frame == 1 )
                    {
                        actor.lastAction = 0;
                    }
                }
                else
                {
                    actor.lastAction = (byte)(tmpByte - 4);
                    actor.frame = 2;
                }
                short posX = dis.readShort();
                short posY = dis.readShort();
                int savedFrame = actor.frame;
                actor.x = posX;
                actor.y = posY;
                actor.frame = savedFrame;
                switch(actor.category) {
                        case 4:
                            leftFlipper = actor;
                            break;
                        case 5:
                            rightFlippers[0] = actor;
                            break;
                        case 11:
                            rightFlippers[1] = actor;
                            break;            
                    }
    
                // Four particular kinds fill menuButtons, and the one in place 0 starts in state
                // 4.
                switch(actor.kind)
                {
                    case -1122074770:
                        menuButtons[menuButtons.length - 1] = actor;
                        break;
                    case -100717211:
                        menuButtons[menuButtons.length - 3] = actor;
                        break;
                    case 466468292:
                        menuButtons[menuButtons.length - 2] = actor;
                        break;
                    case 1631594430:
                        menuButtons[menuButtons.length - 4] = actor;
                        menuButtons[menuButtons.length - 4].setState( (byte) 4 );
                        break;
                }
    
                // Each shape is an int shapeId, a type byte (0 for a segment of four shorts, 1 for
                // an arc of three), a flag byte and its event records.
                byte shapeCount = dis.readByte();
                byte shapeCode = 0;
                int shapeId = 0;
                int edgeId = 0;
                // segment read before the input state exists, used once it is created
                short pendingStartX = 0;
                short pendingStartY = 0;
                short pendingEndX = 0;
                short pendingEndY = 0;
                for( int j = 0; j < shapeCount; j++ )
                {
                    // edgeId starts at 0 for each shape and takes the id returned by addSegment or
                    // addArc.
                    edgeId = 0;
                    shapeId = dis.readInt();
                    switch( shapeCode = dis.readByte()) {
                        case 0:
                        {
                            short startX = dis.readShort();
                            short startY = dis.readShort();
                            short endX = dis.readShort();
                            short endY = dis.readShort();
                            if( ballController != null ) {
                                edgeId = ballController.addSegment(new Vec2(FixedMath.toFixed( startX ),FixedMath.toFixed( startY )),new Vec2(FixedMath.toFixed( endX ),FixedMath.toFixed( endY )));
                            }
                            else {
                                pendingStartX = startX;
                                pendingEndX = endX;
                                pendingStartY = startY;
                                pendingEndY = endY;
                            }
                            break;
                        }
                        case 1:
                        {
                            short centerX = dis.readShort();
                            short centerY = dis.readShort();
                            // The third value is a diameter and half of it is the arc radius: 30
                            // gives 15.
                            int diameter = dis.readShort();
                            edgeId = ballController.addArc(new Vec2(FixedMath.toFixed( centerX ),FixedMath.toFixed( centerY )),FixedMath.toFixed( diameter >> 1));
                            break;
                        }
                    }
                    // A slot is made for every shape at its edge id, so a later shape with the
                    // same id replaces it.
                    slots[edgeId] = new Cell2(shapeId,this,edgeId);
                    switch( shapeCode = dis.readByte() ) {
                        case 1:
                            ballController.setEdgeSensor(edgeId,true);
                            // Flag 1 makes the edge a sensor and reads the fifteen flipper values
                            // as decimal text.
                            for( int k = 0; k < flipperValues.length; k++ ) {
                                flipperValues[k] = Integer.parseInt(dis.readUTF());
                            }
                            break;
                        case 2:
                            ballController.setEdgeSensor(edgeId,true);
                            break;
                        case 4:
                            ballController.setEdgeState(edgeId,(byte) 2);
                            break;
                        case 5:
                            ballController.setEdgeState(edgeId,(byte) 3);
                            // lights holds three entries, so at most three edges may carry flag 5.
                            // lightCount counts them here.
                            lights[lightCount] = slots[edgeId];
                            lightCount++;
                            break;
                        case 3:
                            // Flag 3 carries the string capacity and Walker.launchSpeed as two
                            // bytes.
                            stringCapacity = dis.readByte();
                            Walker.launchSpeed = dis.readByte();                             
                            // The InputState is built from the header size and the stringCapacity byte just
                            // read. The buffered segment is added only after this, and stringBlocks
                            // is sized by stringCapacity, so every string index from addString must be below
                            // stringCapacity.
                            ballController = new InputState( 1,size, 1, 2, stringCapacity ,this);
                            // From here edgeId is the buffered segment's id, and the event records
                            // below are read for it.
                            edgeId = ballController.addSegment(new Vec2( FixedMath.toFixed( pendingStartX ) ,FixedMath.toFixed( pendingStartY ) ),new Vec2( FixedMath.toFixed( pendingEndX ) ,FixedMath.toFixed( pendingEndY ) ));
                            stringBlocks = new int[stringCapacity];
                            InputState.reset();
                            break;
                    }
                    // Every shape's event records follow its flag, read into the slot tables for
                    // edgeId.
                    readEventData( edgeId,dis,0 );
                }            
                actors[i] = actor;
            }
    
            // Each waypoint entry is an int id, a skipped byte, a byte that is 0 for entries that
            // become strings, first and last step times and eight linked ids as text, a pin status
            // byte, event records, and a point count followed by that many x and y shorts.
            short entryCount = dis.readShort();
            blockActions = new Object[entryCount][][];
            blockAltActions = new Object[entryCount][][];
            blockConditions = new Object[entryCount][][];
            blocks = new Cell[entryCount];
            // wayPoints[i][0] is a 13-int header: id, 0 or -1, first and last step time, eight
            // linked ids or -1, and the entry index; wayPoints[i][1] holds the x and y pairs in
            // fixed point.
            int[][][] wayPoints = new int[entryCount][2][];
            int[][] stepTimes = new int[entryCount][];
            byte[] pinStatus = new byte[entryCount];
            for( int i = 0; i < entryCount; i++)
            {
                wayPoints[i][0] = new int[ 13 ];
                int j = dis.readInt();
                wayPoints[i][0][0] = j;
                wayPoints[i][0][12] = i;
                dis.readByte();
                // Only entries whose byte is 0 read their linked ids and later become strings; the
                // others store -1.
                if((j = dis.readByte()) == 0) {
                    wayPoints[i][0][1] = j;
                }
                else {
                    wayPoints[i][0][1] = -1;
                    }
                wayPoints[i][0][2] = Integer.parseInt(dis.readUTF());
                wayPoints[i][0][3] = Integer.parseInt(dis.readUTF());
                for(int k = 0 ;k < 8;k++) {
                    if( wayPoints[i][0][1] == 0 ) {
                        wayPoints[i][0][4 + k] = Integer.parseInt(dis.readUTF());
                    }
                    else {
                        wayPoints[i][0][4 + k] = -1;
                        dis.readUTF();
                    }
                }
                pinStatus[i] = dis.readByte();
                readEventData( i,dis,1 );
                // 长度
                if( (j = dis.readInt()) == 0 ) {
                    String message = "wayPoint export error " + wayPoints[i][0][0];
                    System.out.println( message );
                }
                // More than 20 points keeps every fifth one. With 42 points, 8 pairs are kept: k
                // of 0, 5, up to 35 fill the 16 coordinates, and k of 40 is skipped because the
                // array is full.
                if( j > 20 ) {
                    wayPoints[i][1] = new int[(j / 5) << 1];
                    stepTimes[i] = new int[j / 5];
                }
                else {
                    wayPoints[i][1] = new int[j << 1];
                    stepTimes[i] = new int[j];
                }
                int firstStepTime = FixedMath.toFixed( wayPoints[i][0][2] );
                int lastStepTime = FixedMath.toFixed( wayPoints[i][0][3] );
                // Step times are spread evenly from first to last, with the last forced to the
                // final value: first 0, last 3 and four times give a step of 0.75 and times 0,
                // 0.75, 1.5, 3. Math.max keeps the divisor at least 1.
                int stepTimeDelta = FixedMath.divide((lastStepTime - firstStepTime),FixedMath.toFixed( Math.max( 1, stepTimes[i].length ) ));
                for( int k = 0; k < stepTimes[i].length; k++ ) {
                    if( k == 0 ) {
                        stepTimes[i][k] = firstStepTime;
                    }
                    else if( k == stepTimes[i].length - 1 ) {
                        stepTimes[i][k] = lastStepTime;                        
                    }
                    else {
                        stepTimes[i][k] = stepTimes[i][k - 1] + stepTimeDelta;
                    }
                }
                int coordIndex = 0;
                for( int k = 0; k < j; k++ ) {
                    if( j > 20 ) {
                        if( k % 5 != 0 ) {
                            dis.readShort();
                            dis.readShort();
                            continue;
                        }
                        if( coordIndex >= wayPoints[i][1].length - 1 ) {
                            dis.readShort();
                            dis.readShort();
                            continue;
                            }
                    }
                    wayPoints[i][1][coordIndex] = FixedMath.toFixed(dis.readShort());
                    coordIndex++;
                    wayPoints[i][1][coordIndex] = FixedMath.toFixed(dis.readShort());
                    coordIndex++;
                    }
            }            
            // entryIds has 20 entries and is indexed by waypoint entry, so at most 20 entries
            // fit. Entries that create no string keep -1.
            for( int i = 0; i < entryIds.length; i++ )
            {
                entryIds[ i ]  = -1;
            }
            // stringIndex counts strings in the order addString creates them, which is the index
            // setStringPinned expects below.
            int stringIndex = 0;
            for( int i = 0; i < wayPoints.length; i++ )
            {
                int coordTail = 0;
                int k;
                int stepTimeTail = k = 0;
                // Work buffers for one string: up to 400 coordinates and 200 step times, with -1
                // marking unused places.
                int[] stepTimeBuffer = new int[200];
                int[] coordBuffer = new int[400];
                for( int l = 0; l < coordBuffer.length; l++ )
                {
                    coordBuffer[l] = -1;
                }
                for( int j = 0; j < stepTimeBuffer.length; j++ )
                {
                    stepTimeBuffer[j] = -1;
                }
                if( wayPoints[i][k][1] == 0 )
                {
                    k = wayPoints[i][k][0];
                    entryIds[ i ] = k;
                    // blocks is indexed by entry index and records the entry id with that index.
                    blocks[wayPoints[i][0][12]] = new Cell(k,wayPoints[i][0][12]);
                    for( int j = 0; j < wayPoints[i][1].length; j++ )
                    {
                        coordBuffer[coordTail] = wayPoints[i][1][j];
                        coordTail++;
                    }
                    for( int j = 0; j < stepTimes[i].length; j++ )
                    {
                        stepTimeBuffer[stepTimeTail] = stepTimes[i][j];
                        stepTimeTail++;
                    }
                    // Each linked entry, matched by id, appends its points and step times after
                    // the entry's own, so the string is the entry's path followed by its linked
                    // paths in link order.
                    for( int link = 0; link < 8; link++ )
                    {
                        if( wayPoints[i][0][4 + link] != -1 )
                        {
                            for( int other = 0; other < wayPoints.length; other++ )
                            {
                                if( wayPoints[other][0][0] == wayPoints[i][0][4 + link] )
                                {
                                    for( int j = 0; j < wayPoints[other][1].length; j++ )
                                    {
                                        coordBuffer[coordTail] = wayPoints[other][1][j];
                                        coordTail++;
                                    }
                                    for( int j = 0; j < stepTimes[other].length; j++ )
                                    {
                                        stepTimeBuffer[stepTimeTail] = stepTimes[other][j];
                                        stepTimeTail++;
                                    }
                                }
                            }
                        }
                    }
                    int coordCount = 0;
                    for( int j = 0; j < coordBuffer.length; j++ )
                    {
                        if( coordBuffer[j] != -1 ) {
                            coordCount++;
                        }
                    }
                    // Only the filled prefix of the buffers is copied: coordCount counts its
                    // places, and there is one step time per point.
                    int[] stringCoords = new int[coordCount];
                    int[] stringStepTimes = new int[coordCount / 2];
                    for( int j = 0; j < stringCoords.length; j++ ) {
                        stringCoords[j] = coordBuffer[j];
                    }
                    for( int j = 0; j < stringStepTimes.length; j++ ) {
                        stringStepTimes[j] = stepTimeBuffer[j];
                    }
                    // addString returns the string's index; stringBlocks maps it back to the
                    // block, and the block remembers it for event op 9.
                    k = ballController.addString( stringCoords, stringStepTimes );
                    stringBlocks[k] = blocks[wayPoints[i][0][12]].blockIndex;
                    blocks[wayPoints[i][0][12]].stringIndex = k;
                    // Status 1 unpins end 1 and status 2 unpins end 0. stringIndex counts only the
                    // strings created so far, in the order addString was called.
                    switch( pinStatus[i] )
                    {
                        case 1:
                            ballController.setStringPinned( stringIndex, 1, false );
                            break;
                        case 2:
                            ballController.setStringPinned( stringIndex, 0, false );
                            break;
                    }
                    stringIndex++;
                }
            }
    
            // Any read or parse error jumps past the rest of the table, and loading continues
            // below. The flipper setup there relies on ballController and flipperValues having
            // been filled from the table.
            dis.close();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        // The scene is built after the table, even when the table read stopped early.
        scene = new GameScene(this);
        try {
            // An IOException is ignored here and leaves displayImage at its previous value.
            displayImage = Image.createImage( "/res/display.png" );
        } catch( IOException ex ) {
        }
        animation = null;
        animation = new SpriteAnimator( "/res/display.dat", this.displayImage );
        // The digit strip and comma image set the sizes that measureNumber and drawDigits use.
        digitImage = Image.createImage( "/res/num.png" );
        commaImage = Image.createImage( "/res/comma.png" );
        digitWidth = digitImage.getWidth() / 10;
        digitHeight = digitImage.getHeight();
        commaWidth= commaImage.getWidth();
        sideImage = Image.createImage( "/res/pic.png" );
        // The game opens on sub-screen 9, the attract view, with the press-to-play caption.
        setCaption(labels[KeyCodes.pressToPlayLabel]);
        setSubScreen((byte) 9);
        launchPower = 0;
        lightStep = 0;
        lightDelay = 0;
        lightPause = 0;
        this.lightForward = true;
        this.walker = new Walker( -1, (byte)7, this );
        this.scene.setup();
        // Three flippers are built in the order left, right, right, matching leftFlipper and
        // rightFlippers 0 and 1; each takes a pivot and three values from its group of five.
        ballController.addLeftFlipper( new Vec2(FixedMath.toFixed(flipperValues[0]),FixedMath.toFixed(flipperValues[1])),FixedMath.toFixed(flipperValues[2]),FixedMath.toFixed(flipperValues[3]),FixedMath.toFixed(flipperValues[4]));
        ballController.addRightFlipper( new Vec2(FixedMath.toFixed(flipperValues[5]),FixedMath.toFixed(flipperValues[6])),FixedMath.toFixed(flipperValues[7]),FixedMath.toFixed(flipperValues[8]),FixedMath.toFixed(flipperValues[9]));
        ballController.addRightFlipper( new Vec2(FixedMath.toFixed(flipperValues[10]),FixedMath.toFixed(flipperValues[11])),FixedMath.toFixed(flipperValues[12]),FixedMath.toFixed(flipperValues[13]),FixedMath.toFixed(flipperValues[14]));
        // The band starts on op 23 with the first animation sequence.
        scriptOp = 23;
        if( animation != null )
        {
            animation.setSequence( 0 );
        }
        InputState.showEdgeBounds = false;
        InputState.showDebugTrail = false;
        InputState.showBallTrail = true;
        InputState.showFlipperAids = false;
        // Effect images /res/e0.png to /res/e2.png.
        effectImages = new Image[3];
        for( int i = 0; i < effectImages.length; i++ )
        {
            effectImages[i] = Image.createImage( "/res/e" + i + ".png" );
        }
        timeMachineAnimator = new SpriteAnimator( "/res/timeMachine.dat", "/res/timeMachine.png" );
    }
    /**
     * Game loop: each pass calls tick, does screen 4's loading when tick returns false, repaints
     * every screen but 4 and sleeps to fill about 50 ms. Exceptions end the loop after printing.
     */
    public final void run() {
        try {
            while(running) {
                long passStart = System.currentTimeMillis();
                if(!tick()) {
                  switch (screen) {
                    case 0:
                        if (board.ballGrabbed) {
    
                        }
                        break;
                    case 4:
                        // Loading runs only while loadingDone is false and sets it true afterwards,
                        // so each load happens once until something clears the flag. pendingAction 0
                        // loads the table, and the other steps load the high-score image.
                        if (!loadingDone) {
                            loadingDone = false;
                            switch (pendingAction) {
                                case 0:
                                    try {
                                        loadGameData();
                                    }
                                    catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
    
                                case 1:
                                case 3:
                                    menuController.loadHighScoreImage();
                                    break;
                                case 2:
                                    menuController.loadHighScoreImage();
                                    break;
                            }
                            loadingDone = true;
                        }
                    default:
                        break;
                  }
                }
                // Screen 4 is not repainted from this loop; reset starts a RepaintThread before
                // opening it.
                if( screen != 4 )
                {
                    repaint();
                    serviceRepaints();
                }
                // The first measure of elapsedTime sets the sleep: a 20 ms pass sleeps 30 ms, and
                // a pass of 50 ms or more still sleeps 5 ms.
                this.elapsedTime = System.currentTimeMillis() - passStart;
                Thread.yield();
                if(elapsedTime < 50L) {
                    Thread.sleep( 50L - elapsedTime );
                } else {
                    Thread.sleep (5L);
                }
                // Measured again after the sleep, so the slot timers in paint advance by the whole
                // pass, about 50 ms; a 30-second timer then runs out after about 600 passes.
                this.elapsedTime = System.currentTimeMillis() - passStart;
            }
        } catch (Exception e) {
            System.out.println("run error!!!");
            e.printStackTrace();
        }
    }
    private int stringCapacity;

	/**
	 * The platform calls this when the canvas is shown again; nothing restarts while music is off.
	 */
	protected final void showNotify() {
		try {
			if (!musicOn) {
				return;
			}

			// In these states the title music is rebuilt and looped. Otherwise the back-button
			// music resumes when paused or when subScreen is 9.
			if (
				(paused == false && screen == 3)
					|| screen == 2
					|| screen == 6
					|| screen == 8
					|| screen == 7
					|| screen == 12
					|| screen == 10
					|| screen == 99
				) {
				try {
					if (titleMusic != null) {
						// The old title player is realized and prefetched before release, then
						// replaced by a new Music; currentMusic is released and cleared before the
						// title music loops.
						titleMusic.player.realize();
						titleMusic.player.prefetch();
						titleMusic.release();
					}

					titleMusic = null;
					if (currentMusic != null)
						currentMusic.release();
					currentMusic = null;
					if (titleMusic == null) {
						titleMusic = new Music(this, "title");
					}
					if (titleMusic != null) {
						titleMusic.play(-1);
					}

				} catch (final Exception e) {
					e.printStackTrace();
				}

			} else {

				// Back music resumes on sub-screen 9 of screens 0 or 3, or whenever the game is
				// paused.
				if ((screen == 0 && subScreen == 9)
					|| (screen == 3 && subScreen == 9)
					|| paused == true) {
					if (backMusic != null) {
						try {
							backMusic.play(-1);

						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Codes are recorded by absolute value, so a negative platform key code and its positive twin
	 * count as the same key.
	 */
	public final void keyPressed(int keyCode) {
		super.keyPressed(keyCode);
		System.out.println("KeyPressed " + keyCode);
		KeyState.pressKey(Math.abs(keyCode));
	}

	public final void keyReleased(int keyCode) {
		super.keyReleased(keyCode);
		System.out.println("KeyReleased " + keyCode);
		KeyState.unpressKey(Math.abs(keyCode));
	}

	/**
	 * States other than 0 and 1 are left untouched. The left case touches only leftFlipper;
	 * otherwise every non-null right flipper is switched.
	 */
	private void armFlippers(boolean left) {
		if (left) {
			if (leftFlipper != null
				&& leftFlipper.state == 0) {
				leftFlipper.state = 1;
			}
		} else {
			for (int index = 0; index < rightFlippers.length; ++index) {
				if (rightFlippers[index] != null
					&& rightFlippers[index].state == 0) {
					rightFlippers[index].state = 1;
				}
			}
		}
	}

	/**
	 * This mirrors armFlippers, returning only state 1 to 0.
	 */
	private void disarmFlippers(boolean left) {
		if (left) {
			if (leftFlipper != null
				&& leftFlipper.state == 1) {
				leftFlipper.state = 0;
			}
		} else {
			for (int index = 0; index < rightFlippers.length; ++index) {
				if (rightFlippers[index] != null
					&& rightFlippers[index].state == 1) {
					rightFlippers[index].state = 0;
				}
			}
		}
	}

	private void clampScroll() {
		if (walker != null) {
			// Scrolls so the walker's screen position moves toward 120,160, the middle of the
			// 240x320 screen. viewX is held between 240 - mapWidth and 0.
			if ((walker.x + viewX) > 120) {
				// With mapWidth 400 the lower bound is -160: walker.x 300 and viewX -100 put the
				// walker at screen x 200, so viewX would move to -180 and is held at -160 instead.
				if ((viewX - (walker.x + viewX - 120)) > 240 - mapWidth) {
					viewX -= walker.x + viewX - 120;
				} else {
					viewX = 240 - mapWidth;
				}
			}
			if ((walker.x + viewX) < 120) {
				if (viewX < 0) {
					viewX += 120 - (walker.x + viewX);
				}
				if (viewX > 0) {
					viewX = 0;
				}
			}
			// viewY is held between 320 - mapHeight and 27. The 27 matches the height of the
			// top strip that paintHud fills.
			if ((walker.y + viewY) > 160) {
				if (viewY > 320 - mapHeight) {
					viewY -= walker.y + viewY - 160;
				}
				if (viewY < 320 - mapHeight) {
					viewY = 320 - mapHeight;
				}
			}
			if ((walker.y + viewY) < 160) {
				if (viewY < 27) {
					viewY += 160 - (walker.y + viewY);
				}
				if (viewY > 27) {
					viewY = 27;
				}
			}
		}
	}

	/**
	 * Draws the top band of play: a 27-px strip, 51 px in subState 7, then the content for
	 * subState and, in subState 0, for the current script op, and finally the side images and
	 * scanlines over it.
	 */
	private void paintHud(final Graphics graphics) {
		graphics.setColor(bgColor);
		if (subState != 7) {
			graphics.setClip(0, 0, 240, 27);
			graphics.fillRect(0, 0, 240, 27);

		} else {
			graphics.setClip(0, 0, 240, 51);
			graphics.fillRect(0, 0, 240, 51);
		}

		switch (subState) {
			case 0:
				if (scriptPos >= 0) {
					switch (scriptOp) {
						case -98: {
							paintRandomEvent(graphics);
							break;
						}

						case 23: {
							paintAnimation(graphics);
							break;
						}

						case 24: {
							paintTitle(graphics);
							break;
						}

						case 25: {
							paintAnimation(graphics);
							paintTimer(graphics);
							break;
						}

						case 26: {
							paintCounter(graphics, board.blockBonus);
							break;
						}

						case 27: {
							drawStatusPopup(graphics);
							break;
						}

						case 36: {
							paintNumber(graphics);
							break;
						}

						case 44: {
							paintCounter(graphics, board.timeBonus);
							break;
						}

						case 45: {
							paintAnimation(graphics);
							paintTimer(graphics);
							final int textHeight;
							// textHeight is fontHeight - 1, so the percentage line starts at y =
							// fontHeight + 1, just below the first line of the band.
							textHeight = 1 + FontMetrics.fontHeight - 2;

							final TextSprite textSprite;
							(textSprite = new TextSprite(board.mark
								+ "%",
								132 - digitWidth * 5,
								FontMetrics.fontHeight,
								2,
								FontMetrics.systemFont,
								true,
								font))
								.setAlignment((byte) 0,
									0xffffff,
									0,
									0);

							final int numberX;
							final int numberY;
							// The text box is 132 - 5 * digitWidth wide and centred: with
							// digitWidth 10 it is 82 px wide at x 79.
							numberX = (240 - (132 - digitWidth * 5)) / 2;
							numberY = textHeight + 2;
							textSprite.draw(graphics, numberX,
								numberY);
							break;
						}

						default:
							break;
					}
				}
				break;

			case 1: {
				String roundText = "X "
					+ board.round;
				// Remaining round time is 30 - board.tickCount followed by aboutText; round and
				// time fill two lines from y 1 in the 132-px box at x 54.
				String timeText = (30 - board.tickCount)
					+ " "
					+ aboutText;
				final TextSprite roundSprite;
				(roundSprite = new TextSprite(roundText,
					132,
					FontMetrics.fontHeight,
					1,
					FontMetrics.systemFont,
					true,
					font))
					.setAlignment((byte) 3,
						0xffffff,
						0,
						0);
				roundSprite.draw(graphics, 54, 1);
				final TextSprite timeSprite;
				(timeSprite = new TextSprite(timeText,
					132,
					FontMetrics.fontHeight,
					1,
					FontMetrics.systemFont,
					true,
					font))
					.setAlignment((byte) 3,
						0xffffff,
						0,
						0);
				timeSprite.draw(graphics, 54, 1 + FontMetrics.fontHeight);

				break;
			}

			case 4: {
				// selectorY centres one line in the 27-px band: with fontHeight 16 it is 1 + 11 /
				// 2 = 6. The arrows sit at x 54 and 177, the edges of the centre box.
				final int selectorY = 1 + (27 - FontMetrics.fontHeight) / 2;

				MenuScreen.drawArrowIcon(graphics,
					54,
					selectorY,
					1);
				MenuScreen.drawArrowIcon(graphics,
					177,
					selectorY,
					0);

				String text = resolveStrings(KeyCodes.levelLabels)[board.selectedLevel];
				// The last mode stays hidden as "? ? ?" until board.matchCount reaches 8.
				if ((board.selectedLevel >= KeyCodes.levelLabels.length - 1)
					&& board.matchCount < 8) {
					text = "? ? ?";
				}

				drawTextBlock(graphics,
					text,
					114,
					27,
					(byte) 3);

				break;
			}

			case 5:
				paintRandomEvent(graphics);
				break;

			case 6:
				paintSlotMachine(graphics);
				break;

			case 7: {
				// Case 0 shows rouletteMessage for 50 frames and then moves to state 1. State 2 shows
				// the result for 50 frames, then finishes the walker, returns to state 0 and drops
				// the dialog. roulette must be non-null in state 2.
				switch (roulettePhase) {
					case 0: {
						drawTextBlock(graphics, rouletteMessage,
							132,
							51,
							(byte) 3);

						if (rouletteTimer < 50) {
							rouletteTimer++;
						} else {
							rouletteTimer = 0;
							roulettePhase = 1;
						}
						break;
					}

					case 1: {
						if (roulette != null) {
							roulette.paint(graphics);
						}
						break;
					}

					case 2: {
						int bandHeight;
						bandHeight = 51;
						if (roulette.won) {
							bandHeight++;
						}
						drawTextBlock(graphics, rouletteMessage,
							132, bandHeight,
							(byte) 3);

						if (rouletteTimer < 50) {
							rouletteTimer++;
						} else {
							if (walker != null) {
								walker.finish();
							}
							setSubState((byte) 0);
							roulette = null;
						}
						break;
					}

					default:
						break;
				}
				break;
			}

			case 8: {
				final String text = resolveStrings(KeyCodes.levelLabels)[board.currentRow];

				drawTextBlock(graphics, text,
					132,
					27,
					(byte) 3);

				// The row name stays up for 50 frames counted in board.levelNameFrames, then the state
				// before this one is restored.
				if (board.levelNameFrames < 50) {
					board.levelNameFrames++;
				} else {
					setSubState(previousSubState);
				}

				break;
			}

			default:
				break;
		}

		drawSideImages(graphics);

		drawScanlines(graphics);
	}

	/**
	 * Saves the old position for sub-screen 6 and runs the first op of the new entry at once.
	 */
	private void gotoScript(final byte commandIndex) {
		prevScriptPos = scriptPos;
		scriptPos = commandIndex;
		argIndex = 0;
		runScriptOp();
	}

	public final void setSubState(final byte newState) {
		// Re-entering the current state is ignored, so previousSubState keeps the genuinely previous state
		// that case 8 of paintHud returns to.
		if (subState == newState) {
			return;
		}

		previousSubState = subState;
		subState = newState;
		idleFrames = 0;
	}

	/**
	 * Reads the next op and its argument table from the current entry and applies it. An entry is
	 * a run of op and argument pairs; paint calls this again when an op's wait ends, so ops play
	 * in order, and once the pairs are used up the entry starts again. Nothing happens while the
	 * script is empty, scriptPos is out of range or animation is null.
	 */
	private void runScriptOp() {
		if (scriptPos < 0 || commands == null
			|| animation == null || commands.size() <= 0
			|| scriptPos >= commands.size()) {
			return;
		}

		// each script entry holds an op code followed by its argument table
		final Object[] entry;
		entry = (Object[]) commands
			.elementAt(scriptPos);
		// Every op starts with no wait and with its animation and paging marked unfinished; ops
		// that wait then set waitLimit.
		waitTimer = 0;
		waitLimit = 0;
		animationDone = false;
		finished = false;

		if (entry != null) {
			if (argIndex < entry.length) {
				scriptOp = Byte
					.parseByte((String) nextArg(entry));
				int[][] intArgs = null;
				byte[][] byteArgs = null;
				// Op 36 carries int arguments and every other op byte arguments; row 0 of the
				// table holds the values.
				if (scriptOp != 36) {
					byteArgs = (byte[][]) nextArg(entry);
				} else {
					intArgs = (int[][]) nextArg(entry);
				}

				switch (scriptOp) {
					case 23: {
						// Op 23: the animation sequence and the wait in frames, counted only after
						// the animation finishes.
						final byte sequence = byteArgs[0][0];
						waitLimit = byteArgs[0][1];
						if (animation != null) {
							animation.setSequence(sequence);
						}
						break;
					}

					case 24: {
						// Op 24: a caption from goalLabels, or for index -1 the mission label with
						// the number 1; the second byte is the wait after paging ends.
						final String[] spriteIdsC = resolveStrings(KeyCodes.goalLabels);
						if (byteArgs[0][0] != -1) {
							setCaption(spriteIdsC[byteArgs[0][0]]);
						} else {
							setCaption(labels[KeyCodes.missionLabel]
								+ " " + 1);
						}

						waitLimit = byteArgs[0][1];
						break;
					}

					case 25:
						// Op 25: the timer slot to show, the wait, and an animation sequence
						// unless the third byte is -1.
						timerSlot = byteArgs[0][0];

						waitLimit = byteArgs[0][1];

						if (byteArgs[0][2] != -1
							&& animation != null) {
							animation.setSequence(byteArgs[0][2]);
						}
						break;

					case 26:
					case 27:
					case 44:

						// Ops 26, 27 and 44 carry only a wait; op 27 also clears popupTimer and
						// ballX.
						waitLimit = byteArgs[0][0];
						if (scriptOp == 27) {
							popupTimer = 0;
							ballX = 0;
						}
						break;

					case 28: {
						final byte destIndex;
						// A negative jump target restarts the current entry instead of jumping; as the
						// entry's first op it would restart itself without end, so there it stops.
						if ((destIndex = byteArgs[0][0])
							>= 0) {
							gotoScript(destIndex);
						} else if (argIndex > 2) {
							gotoScript(scriptPos);
						}
						break;
					}

					case 36: {
						// Op 36 sets the hit count that paintNumber shows, and its wait.
						if (intArgs != null) {
							board.hits = intArgs[0][0];
							waitLimit = intArgs[0][1];
						}
						break;
					}

					case 45: {
						// Op 45: the timer slot to show and the wait.
						timerSlot = byteArgs[0][0];
						waitLimit = byteArgs[0][1];
						break;
					}

					default:
						break;
				}
				return;
			}
			// An entry whose pairs are all used starts again from its first pair.
			gotoScript(scriptPos);
		}
	}

	/**
	 * Returns the item at argIndex and moves past it.
	 */
	private Object nextArg(final Object[] args) {
		final Object value = args[argIndex];
		++argIndex;
		return value;
	}

	/**
	 * Draws titleSprite in the 132-px centre box at x 54, 51 px tall on sub-screen 7 and 27
	 * otherwise. Two lines start at y 1, or 13 in the tall box; three or more are centred; one
	 * line sits at 1 + (27 - fontHeight) / 2, which is 6 for a 16-px font.
	 */
	private void paintTitle(final Graphics graphics) {
		if (titleSprite != null) {
			final int textHeight;
			textHeight = subScreen == 7
				? 51
					: 27;
			graphics.setClip(54, 0, 132, textHeight);
			if (titleSprite.lines.length > 1
				&& titleSprite.lines.length < 3) {
				if (subScreen != 7) {
					titleSprite.draw(graphics,
						54,
						1);
				} else {
					titleSprite.draw(graphics,
						54,
						13);
				}
			} else if (titleSprite.lines.length >= 3) {
				titleSprite.draw(graphics,
					54,
					(textHeight - titleSprite.lines.length
						* FontMetrics.fontHeight)
						/ 2
						+ 1);
			} else {
				titleSprite.draw(graphics,
					54,
					1
						+ (textHeight - FontMetrics.fontHeight)
						/ 2);
			}
			graphics.setClip(0, 0, 240, 320);
		}
	}

	/**
	 * Shows board.hits during op 36 and board.score otherwise, centred in the 132-px box at x 54,
	 * from the digit strip or, when it is null, as text.
	 */
	private void paintNumber(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);

		if (digitImage != null) {
			final String string;
			final int xDistance;
			if (scriptOp == 36) {
				string = "" + board.hits;
				xDistance = measureNumber(board.hits, 2);
			} else if (scriptOp == 27) {
				string = "" + board.score;
				xDistance = measureNumber(board.score, 2);
			} else {
				string = "" + board.score;
				xDistance = measureNumber(board.score, 2);
			}

			drawDigits(graphics, digitImage,
				string,
				54 + (132 - xDistance) / 2,
				(27 - digitHeight) / 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
		} else {
			final String string;
			final int width;
			if (scriptOp == 36) {
				string = "" + board.hits;
				width = measureNumber(board.hits, 2);
			} else if (scriptOp == 27) {
				string = "" + board.score;
				width = measureNumber(board.score, 2);
			} else {
				string = "" + board.score;
				width = measureNumber(board.score, 2);
			}

			drawDigits(graphics, digitImage,
				string,
				54 + (132 - width) / 2,
				(27
					- FontMetrics.fontHeight - 10)
					/ 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
		}
	}

	/**
	 * Centres a number across the whole 240-px width; nothing is drawn without the digit strip.
	 */
	private void paintCounter(final Graphics graphics,
		final int value) {
		graphics.setClip(0, 0, 240, 320);

		if (digitImage != null) {
			final String text = "" + value;
			final int xDistance = measureNumber(value, 2);

			drawDigits(graphics, digitImage,
				text,
				(240 - xDistance) / 2,
				(27 - digitHeight) / 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
		}
	}

	/**
	 * Draws one frame of the band animation in the left 132 by 27 area and reports whether its
	 * sequence has finished.
	 */
	private boolean paintAnimation(final Graphics graphics) {
		graphics.setClip(0, 0, 132, 27);
		if (animation != null) {
			// animationDone takes whatever drawFrame returns. With no animation it is set true at once and
			// the status popup is drawn instead.
			animationDone = animation.drawFrame(graphics, 120, 0);
		} else {
			animationDone = true;
			drawStatusPopup(graphics);
		}

		// Finishing while the script is at entry 26 hands the band to sub-screen 8, whose
		// drawInfoPanel shows the score and then the high score pages from the top.
		if (animationDone && scriptPos == 26) {
			setSubScreen((byte) 8);
			scoreOffset = 0;
			tickerTimer = 0;
			tickerPhase = 0;
			setCaption(labels[KeyCodes.goalCompleteLabel]);
		}

		return animationDone;
	}

	private void paintTimer(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);

		String text = "";
		int digitLength = 0;
		if (board.timers[timerSlot] != null) {
			final FrameTimer frameTimer = board.timers[timerSlot];
			// Seconds left are duration - elapsed in milliseconds divided by 1000, rounded down:
			// 30000 - 12500 = 17500 gives 17. Without a timer the text is empty.
			text = ""
				+ (frameTimer.duration - frameTimer.elapsed)
					/ 1000L;
			digitLength = measureNumber((int) ((frameTimer.duration - frameTimer.elapsed)
				/ 1000L), 2);
		}

		if (digitImage != null) {
			// The same value is drawn twice, left-aligned at x 54 and right-aligned to x 186, the
			// two edges of the centre box.
			drawDigits(graphics, digitImage, text,
				54,
				(27 - digitHeight) / 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
			drawDigits(graphics, digitImage,
				text,
				186 - digitLength,
				(27 - digitHeight) / 2,
				digitWidth,
				digitHeight,
				2,
				(byte) 0,
				false);
		} else {
			final int width = font.measure(text.toCharArray());

			graphics.setClip(0, 0, 240, 320);

			drawTextLines(graphics,
				text,
				186 - width,
				(27 - FontMetrics.fontHeight) / 2,
				16777215,
				0,
				true,
				132,
				1,
				FontMetrics.systemFont,
				0,
				true);

			drawTextLines(graphics, text,
				54,
				(27 - FontMetrics.fontHeight) / 2,
				0xffffff,
				0,
				true,
				132,
				1,
				FontMetrics.systemFont,
				0,
				true);
		}
	}

	private void drawDigits(final Graphics graphics,
		final Image image, final String string,
		final int x, final int y, final int digitWidth,
		final int digitHeight, final int n4,
		final byte b, final boolean raw) {
		// Negative values draw nothing.
		if (string.startsWith("-")) {
			return;
		}

		int penX = x;
		int beginIndex = 1;
		final int length = string.length();
		final int firstGroup = chunkSize(string);

		if (image != null) {
			// The single digit 0 shows the first cell of the strip.
			if (string.equals("0")) {
				graphics.setClip(x, y, digitWidth, digitHeight);
				graphics.drawImage(image, x, y, 0);
			} else {
				for (int i = 0; i < length; ++i) {
					final int number;
					// Each character is parsed on its own; beginIndex stays one past i.
					number = Integer.parseInt(string.substring(i, beginIndex));
					// shift the digit strip so the wanted digit falls inside the clip
					final int stripX = penX - digitWidth * number;
					// With digitWidth 10, digit 7 at penX 60 draws the strip at x -10, and the
					// clip from 60 to 70 shows its eighth cell, the 7.
					graphics.setClip(stripX + digitWidth * number, y, digitWidth, digitHeight);
					graphics.drawImage(image, stripX, y, 0);
					++beginIndex;
					// Each digit advances the pen by digitWidth + 2.
					penX += digitWidth + 2;

					// A comma image goes after the first firstGroup digits and then after every further
					// three, but never after the last digit.
					if (i + 1 < length
						&& i + 1 >= firstGroup
						&& (i + 1 - firstGroup) % 3 == 0) {
						graphics.setClip(0, 0, 240, 320);
						graphics.drawImage(commaImage,
							penX,
							y
								+ this.digitHeight
								- commaWidth,
							0);
						penX += commaWidth;
					}
				}
			}
		} else {
			graphics.setClip(0, 0, 240, 320);
			// Without the strip the value is drawn as text, with thousands separators unless raw
			// is set.
			if (!raw) {
				drawTextLines(graphics,
					formatNumber(Integer.parseInt(string)),
					x,
					y
						+ (21
							- FontMetrics.fontHeight)
						/ 2,
					16777215,
					0,
					true,
					132,
					1,
					FontMetrics.systemFont,
					0,
					true);
			} else {
				drawTextLines(graphics,
					string,
					x,
					y
						+ (21
							- FontMetrics.fontHeight)
						/ 2,
					16777215,
					0,
					true,
					132,
					1,
					FontMetrics.systemFont,
					0,
					true);
			}
		}

		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Returns the width drawDigits will take for value; n is not read.
	 */
	private int measureNumber(final int value, final int n) {
		if (digitImage != null) {
			final String string;
			final int digitCount = (string = "" + value).length();
			int commaCount = 0;
			int width = 0;
			// Strings of more than three digits add one comma per full group of three after the
			// first: (digitCount - 1) / 3 commas. For example, 7 digits with digitWidth 10 and commaWidth
			// 4 give 7 * 12 + 2 * 4 = 92.
			if (digitCount > 3) {
				if (digitCount % 3 == 0) {
					commaCount = digitCount / 3 - 1;
				} else {
					commaCount = digitCount / 3;
				}
				width = digitCount * (digitWidth + 2) + commaCount
					* commaWidth;
			} else {
				width = digitCount * (digitWidth + 2);
			}
			return width;
		}
		// Without the strip the width is that of the separated text in the bitmap font.
		return font.measure(formatNumber(value).toCharArray());
	}

	/**
	 * Wraps text to width and centres it across the screen and vertically in a band of bandHeight.
	 */
	private void drawTextBlock(final Graphics graphics, final String text,
		final int width, final int bandHeight, final byte align) {
		// rows is how many lines fit in the band: a 27-px band with 16-px lines holds 1, drawn at
		// y 1 + (27 - 16) / 2 = 6; a 51-px band holds 3, drawn from y 2.
		final int rows = bandHeight / FontMetrics.fontHeight;
		final TextSprite textSprite;
		(textSprite = new TextSprite(text,
			width,
			FontMetrics.fontHeight,
			rows,
			FontMetrics.systemFont,
			true,
			font))
			.setAlignment(align,
				0xffffff,
				0,
				0);
		textSprite.draw(graphics,
			(240 - width) / 2,
			1 + (bandHeight - Math.min(textSprite.lines.length, rows)
				* FontMetrics.fontHeight) / 2);
	}

	/**
	 * Shows the score, board.score, centred in the 132-wide area at x = 54.
	 */
	private void drawScorePanel(final Graphics graphics) {
		final int width = measureNumber(board.score, 2);
		drawDigits(graphics, digitImage,
			"" + board.score,
			54 + (132 - width) / 2,
			digitImage != null
				? (27 - digitHeight) / 2
				: (27 - FontMetrics.fontHeight - 10) / 2,
			digitWidth,
			digitHeight,
			2,
			(byte) 0,
			false);
	}

	/**
	 * Shows the same number as paintNumber.
	 */
	private void drawStatusPopup(final Graphics graphics) {
		paintNumber(graphics);
	}

	/**
	 * Returns the size of the first digit group before a separator: the length modulo 3, or 3 when
	 * that is 0. "12345" gives 2 and "123456" gives 3.
	 */
	public static int chunkSize(String text) {
		int length;
		int rem;
		if((rem = (length = text.length())%3) == 0) {
			return 3;
		}
		return rem;
	}

	/**
	 * Reads the event records for one slot. Kind 0 fills slotActions, slotAltActions and
	 * slotConditions, and kind 1 fills blockActions, blockAltActions and blockConditions. Both kinds append to
	 * tickActions and tickConditions, so those vectors grow by one list per stored call.
	 */
	private void readEventData(int eventIndex, DataInputStream stream, int kind) {
		try {
			if(kind == 0) {
				Cell2 cell;
				if((cell = this.slots[eventIndex]) != null) {
					short count;
					// Each record starts with a type byte. Type 0 carries actions, alternate
					// actions and conditions; type 1 carries a tick action, a block that is read
					// and dropped, and a tick condition.
					Object[][] actions = new Object[count = stream.readShort()][];
					Object[][] altActions = new Object[count][];
					Object[][] conditions = new Object[count][];
					Object[][] tickActionList = new Object[count][];
					Object[][] tickConditionList = new Object[count][];
					for(int i = 0; i < count; ++i) {
						byte type = stream.readByte();
						// Records of slots with this one shapeId become band script entries in
						// commands instead; of their three blocks only the first is kept.
						if(cell.shapeId != -1253848971) {
							if(type == 0) {
								Object[] entry = readActionData(stream);
								actions[i] = entry;
								entry = readActionData(stream);
								altActions[i] = entry;
								entry = readActionData(stream);
								conditions[i] = entry;
							} else if(type == 1) {
								Object[] entry = readActionData(stream);
								tickActionList[i] = entry;
								entry = readActionData(stream);
								entry = readActionData(stream);
								tickConditionList[i] = entry;
							}
						} else {
							Object[] entry = readActionData(stream);
							this.commands.addElement(entry);
							entry = readActionData(stream);
							entry = readActionData(stream);
						}
					}
					// Tables are stored only when the count is positive, so edges without records
					// keep null entries and add nothing to the tick vectors.
					if(count > 0) {
						// The block order in the stream is actions, altActions, conditions, so the third
						// block, not the second, becomes slotConditions.
						this.slotActions[eventIndex] = actions;
						this.slotConditions[eventIndex] = conditions;
						this.slotAltActions[eventIndex] = altActions;
						this.tickActions.addElement(tickActionList);
						this.tickConditions.addElement(tickConditionList);
					}
				} else {
					short count = stream.readShort();
					for(int i = 0; i < count; ++i) {
						Object[] entry = readActionData(stream);
						entry = readActionData(stream);
					}
				}
			} else if(kind == 1) {
				short count;
				Object[][] actions = new Object[count = stream.readShort()][];
				Object[][] altActions = new Object[count][];
				Object[][] conditions = new Object[count][];
				Object[][] tickActionList = new Object[count][];
				Object[][] tickConditionList = new Object[count][];
				for(int i = 0; i < count; ++i) {
					byte type = stream.readByte();
					if(type == 0) {
						Object[] entry = readActionData(stream);
						actions[i] = entry;
						entry = readActionData(stream);
						altActions[i] = entry;
						entry = readActionData(stream);
						conditions[i] = entry;
					} else if(type == 1) {
						Object[] entry = readActionData(stream);
						tickActionList[i] = entry;
						entry = readActionData(stream);
						entry = readActionData(stream);
						tickConditionList[i] = entry;
					}
				}
				if(count > 0) {
					this.blockActions[eventIndex] = actions;
					this.blockConditions[eventIndex] = conditions;
					this.blockAltActions[eventIndex] = altActions;
					this.tickActions.addElement(tickActionList);
					this.tickConditions.addElement(tickConditionList);
				}
			}
		} catch (Exception e) {
			System.out.println("readEvent error");
			e.printStackTrace();
		}
	}

	/**
	 * Reads one block: a count byte, then per item an op code byte and a data type byte. Types 0
	 * to 3 are followed by row and column counts and a matrix of raw bytes, decimal text ints,
	 * ints or shorts; type 4 has no data. The result holds each op as text at even places and its
	 * matrix, or null, at the odd ones; a count of zero or less gives null.
	 */
	private Object[] readActionData(DataInputStream stream) {
        try {
            byte count;
            if((count = stream.readByte()) <= 0) {
                return null;
            }
			Object[] actions = new Object[count << 1];
			for(int i = 0; i < count; ++i) {
				byte code = stream.readByte();
				// Ops are stored as text because checkConditions and doEvent read them back with
				// Byte.parseByte.
				actions[i << 1] = "" + code;
				byte type = stream.readByte();
                if(type != 4) {
                    byte rows = stream.readByte();
                    byte cols = stream.readByte();
                    switch(type) {
                        // These arrow cases do not fall through; a type other than 0 to 4 leaves
                        // the data place null.
                        case 0 -> {
							byte[][] bytes2d = new byte[rows][];
							for(int r = 0; r < rows; ++r) {
								byte[] line = new byte[cols];
								stream.readFully(line, 0, cols);
								bytes2d[r] = line;
							}
                            actions[(i << 1) + 1] = bytes2d;
                        }
						case 1 -> {
							int[][] ints = new int[rows][cols];
							for(int r = 0; r < rows; ++r) {
								for(int c = 0; c < cols; ++c) {
									String text = stream.readUTF();
									ints[r][c] = Integer.parseInt(text);
								}
							}
							actions[(i << 1) + 1] = ints;
						}
						case 2 -> {
							int[][] ints = new int[rows][];
							for(int r = 0; r < rows; ++r) {
								int[] rowInts = new int[cols];
								for(int c = 0; c < cols; ++c) {
									rowInts[c] = stream.readInt();
								}
								ints[r] = rowInts;
							}
							actions[(i << 1) + 1] = ints;
						}
						case 3 -> {
							short[][] shorts = new short[rows][];
							for(int r = 0; r < rows; ++r) {
								short[] rowShorts = new short[cols];
								for(int c = 0; c < cols; ++c) {
									rowShorts[c] = stream.readShort();
								}
								shorts[r] = rowShorts;
							}
							actions[(i << 1) + 1] = shorts;
						}
					}
                }
            }
            return actions;
        } catch (Exception e) {
			// A read error is printed and gives null, the same as an empty block.
			System.out.println("readAction error");
			e.printStackTrace();
        }
        return null;
    }

	// Conditions are stored as pairs: an opcode string followed by its argument matrix.
	private boolean checkConditions(Object[] conds) {
		// scriptCursor is a field, not a local, so it is reset on every call. The conditions are ANDed:
		// the first failing pair returns false.
		this.scriptCursor = (short)0;
		while(this.scriptCursor < conds.length) {
			byte op = Byte.parseByte((String)conds[this.scriptCursor]);
			++this.scriptCursor;

			switch(op) {
				case 0: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					byte expect = bytes[0][0];
					if(this.bgTile != expect) {
						return false;
					}
					break;
				}
				case 1: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					byte expect = bytes[0][0];
					if(this.board.selectedLevel != expect) {
						return false;
					}
					break;
				}
				case 2: {
					int[][] ints = (int[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							// Each row names an actor index and a script state 0 to 3, mapped to
							// object states 2 to 5 as in event op 7; a missing actor or a
							// different state fails.
							int idx = ints[k][0];
							byte expect = (byte)ints[k][1];
							if(idx < 0 || idx >= this.actors.length) {
								return false;
							}
							switch(expect) {
								case 0: {
									expect = 2;
									break;
								}
								case 1: {
									expect = 3;
									break;
								}
								case 2: {
									expect = 4;
									break;
								}
								case 3: {
									expect = 5;
									break;
								}
							}
							GameObject actor;
							if((actor = this.actors[idx]) == null) {
								return false;
							}
							if(actor.state != expect) {
								return false;
							}
						}
					}
					break;
				}
				case 3: {
					int[][] ints = (int[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							Cell2 cell;
							// Op 3 finds each slot by shapeId and needs its kind to equal the
							// given value; an unknown shapeId fails.
							if((cell = findSlot(ints[k][0])) == null) {
								return false;
							}
							int idx;
							if((idx = ints[k][1]) != cell.kind) {
								return false;
							}
						}
					}
					break;
				}
				case 4: {
					int[][] ints = (int[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							int idx = ints[k][0];
							Cell cellRef;
							if((cellRef = this.blocks[idx]) == null) {
								return false;
							}
							int column = ints[k][1];
							int limit = ints[k][2];
							// Passes while slots[column] is at least the limit.
							if(limit > cellRef.counters[column]) {
								return false;
							}
						}
					}
					break;
				}
				case 5: {
					int[][] ints = (int[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							GameObject actor;
							if((actor = this.findActor(ints[k][0])) == null) {
								return false;
							}
							int check = ints[k][1];
							if(check != 0) {
								return false;
							}
						}
					}
					break;
				}
				case 6: {
					int[][] ints = (int[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							GameObject actor;
							if((actor = this.findActor(ints[k][0])) == null) {
								return false;
							}
							int expectState = ints[k][1];
							if(expectState != actor.state) {
								return false;
							}
						}
					}
					break;
				}
				case 7: {
					// Op 7 with 0 needs the board unlocked and with any other value locked; a null
					// table passes.
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(bytes != null) {
						if(bytes[0][0] == 0) {
							if(this.board.locked) {
								return false;
							}
						} else if(!this.board.locked) {
							return false;
						}
					}
					break;
				}
				case 8: {
					int[][] ints = (int[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(ints != null) {
						for(int k = 0; k < ints.length; ++k) {
							Cell2 cell;
							if((cell = findSlot(ints[k][0])) == null) {
								return false;
							}
							int check = ints[k][1];
							// Op 8 needs each slot, found by shapeId, to hold the given value.
							if(check != cell.value) {
								return false;
							}
						}
					}
					break;
				}
				case 9: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(this.fgTile != bytes[0][0]) {
						return false;
					}
					break;
				}
				case 10: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(this.bgMode != bytes[0][0]) {
						return false;
					}
					break;
				}
				case 12: {
					int[][] ints = (int[][])conds[this.scriptCursor];
					++this.scriptCursor;
					Cell cellRef;
					if(ints != null && (cellRef = this.blocks[ints[0][0]]) != null) {
						// Op 12 tests a string's ends on the named block: 0 needs last 0 and
						// current 1, 1 needs last 1 and current 0, 2 needs hasChanged. A null
						// table or missing block passes.
						switch(ints[0][1]) {
							case 0: {
								if(cellRef.last != 0 || cellRef.current != 1) {
									return false;
								}
								break;
							}
							case 1: {
								if(cellRef.last != 1 || cellRef.current != 0) {
									return false;
								}
								break;
							}
							case 2: {
								if(!cellRef.hasChanged()) {
									return false;
								}
								break;
							}
						}
					}
					break;
				}
				case 11: {
					int[][] ints = (int[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(ints != null) {
						// Part 0 passes once duration - elapsed is at most duration - limit, that
						// is once elapsed reaches limit, or with limit -1 once the timer has run
						// out; any other part passes in the opposite cases. For a 30000 ms timer
						// and limit 10000, part 0 passes from elapsed 10000 on. A missing timer
						// fails.
						int slotIndex = ints[0][0];
						int part = ints[0][1];
						int limit = ints[0][2];
						if(this.board.timers[slotIndex] != null) {
							FrameTimer edge = this.board.timers[slotIndex];
							if(part == 0) {
								if(limit != -1) {
									if(edge.duration - edge.elapsed > edge.duration - limit) {
										return false;
									}
								} else if(edge.duration - edge.elapsed > 0L) {
									return false;
								}
								// A pass ends only this condition; the pairs after it are still
								// evaluated.
								break;
							}
							if(limit != -1) {
								if(edge.duration - edge.elapsed <= edge.duration - limit) {
									return false;
								}
							} else if(edge.duration - edge.elapsed <= 0L) {
								return false;
							}
							break;
						}
						return false;
					}
					break;
				}
				case 13: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(bytes[0][0] == 0) {
						// Op 13 with 0 needs board.isMatch to be true, with any other value false.
						if(!this.board.isMatch()) {
							return false;
						}
					} else if(this.board.isMatch()) {
						return false;
					}
					break;
				}
				case 15: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					byte expect = bytes[0][0];
					if(this.bgTile == expect) {
						return false;
					}
					break;
				}
				case 16: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(this.fgTile == bytes[0][0]) {
						return false;
					}
					break;
				}
				case 17: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(this.bgMode == bytes[0][0]) {
						return false;
					}
					break;
				}
				case 18: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					byte expect = bytes[0][0];
					// Ops 18 and 19 bound board.mark inclusively: 18 needs at least the byte and
					// 19 at most.
					if(this.board.mark < expect) {
						return false;
					}
					break;
				}
				case 19: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					byte expect = bytes[0][0];
					if(this.board.mark > expect) {
						return false;
					}
					break;
				}
				case 20: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					byte expect = bytes[0][0];
					if(this.board.luckyLock != expect) {
						return false;
					}
					break;
				}
				case 21: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					byte expect;
					if((expect = bytes[0][0]) == 0) {
						if(this.board.sound) {
							return false;
						}
					} else if(!this.board.sound) {
						return false;
					}
					break;
				}
				case 22: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					byte slotIndex = bytes[0][0];
					// Op 22 fails while the timer has fewer whole seconds left than the second
					// byte; without a timer it passes.
					if(this.board.timers[slotIndex] != null && (this.board.timers[slotIndex].duration - this.board.timers[slotIndex].elapsed) / 1000L < bytes[0][1]) {
						return false;
					}
					break;
				}
				case 23: {
					byte[][] bytes = (byte[][])conds[this.scriptCursor];
					++this.scriptCursor;
					if(bytes != null) {
						if(bytes[0][0] == 0) {
							if(this.board.repaint) {
								return false;
							}
						} else if(!this.board.repaint) {
							return false;
						}
					}
					break;
				}
			}
		}
		return true;
	}

	/**
	 * Tests condition records for one source and runs their actions. Kind 0 is an edge hit (branch
	 * 0, slot tables, only while the slot's kind is 0) or a string change (branch 1, block
	 * tables); passing records run their actions and failing ones their alternate actions, and a
	 * null condition record counts as passed. Kind 1 walks every tick list and runs the action of
	 * each record whose conditions are present and pass.
	 */
	private void runEvents(int slot, byte kind, int branch) {
		// The passed and failed lists are cleared first; they hold up to 20 record indices, and
		// places holding -1 are skipped below.
		this.board.resetEventLists();
		if(kind == 0) {
			if(branch == 0) {
				if(this.slots[slot].kind == 0) {
					Object[][] list;
					if((list = this.slotConditions[slot]) != null) {
						int length = list.length;
						int i = 0;
						while(i < length) {
							Object[] entry;
							if((entry = list[i]) != null && !this.checkConditions(entry)) {
								this.board.addFailed(i);
							} else {
								this.board.addPassed(i);
							}
							++i;
						}
					}
				}
			} else if(branch == 1) {
				Object[][] list;
				if((list = this.blockConditions[slot]) != null) {
					int length = list.length;
					int i = 0;
					while(i < length) {
						Object[] entry;
						if((entry = list[i]) != null && !this.checkConditions(entry)) {
							this.board.addFailed(i);
						} else {
							this.board.addPassed(i);
						}
						++i;
					}
				}
			}
		} else if(kind == 1) {
			if(this.tickConditions != null) {
				int j = 0;
				while(j < this.tickConditions.size()) {
					this.board.resetPolledEvents();
					Object[][] list;
					if((list = (Object[][])this.tickConditions.elementAt(j)) != null) {
						int length = list.length;
						int i = 0;
						while(i < length) {
							Object[] entry;
							if((entry = list[i]) != null && this.checkConditions(entry)) {
								Puzzle puzzle = this.board;
								// Writes stop at 20 entries, but passedPolledCount keeps increasing past
								// that.
								if(puzzle.passedPolledCount < 20) {
									puzzle.passedPolledEvents[puzzle.passedPolledCount] = i;
								}
								puzzle.passedPolledCount++;
							}
							++i;
						}
						i = 0;
						while(true) {
							this.board.getClass();
							if(i >= 20) {
								break;
							}
							int pick;
							if((pick = this.board.passedPolledEvents[i]) != -1) {
								// Here the index into tickConditions is passed as the slot, not the
								// slot argument.
								this.doEvent(j, kind, false, pick, branch);
							}
							++i;
						}
					}
					++j;
				}
			}
		}
		// For kind 0, each of the 20 places runs its passed record with the action table and then
		// its failed record with the alternate table.
		if(kind == 0) {
			int i = 0;
			while(true) {
				this.board.getClass();
				if(i >= 20) {
					break;
				}
				int first;
				if((first = this.board.passedEvents[i]) != -1) {
					this.doEvent(slot, kind, false, first, branch);
				}
				int second;
				if((second = this.board.failedEvents[i]) != -1) {
					this.doEvent(slot, kind, true, second, branch);
				}
				++i;
			}
		}
	}

	private byte pushState2;
	private int dialogFrame;

	//----------------------------------------
	// Runs one scripted event list: each entry is an opcode string followed by its data
	private void doEvent(int slotIndex, byte source, boolean alternate, int eventIndex, int table)
	{
		// Any exception in here, including a cast on script data of the wrong shape, ends the rest
		// of the script. The catch prints scriptCursor to show where it stopped.
		try
		{
			Object[][] events = null;
			// slot starts as the slot at slotIndex; ops 4 and 30 reassign it, and op 17 reads it
			// for its walker origin.
			Cell2 slot = slots[slotIndex];
			if (source == 0)
			{
				if (table == 0)
				{
					if (!alternate)
					{
						events = slotActions[slotIndex];
					}
					else
					{
						events = slotAltActions[slotIndex];
					}
				}
				else if (table == 1)
				{
					if (!alternate)
					{
						events = blockActions[slotIndex];
					}
					else
					{
						events = blockAltActions[slotIndex];
					}
				}
			}
			else if (source == 1 && tickActions != null)
			{
				// Tick actions are looked up by the tick list index that runEvents passes in place
				// of a slot.
				events = (Object[][]) tickActions.elementAt(slotIndex);
			}
			if (events == null || events.length <= 0)
			{
				return;
			}

			// scriptCursor is a field, so it must restart at 0 on each run. Entries alternate between
			// an opcode string and its data entry.
			scriptCursor = 0;
			Object[] script = null;
			if (source == 0)
			{
				script = events[eventIndex];
			}
			else if (source == 1)
			{
				script = events[eventIndex];
			}

			if (script != null)
			{
				while (scriptCursor < script.length)
				{
					byte op = 0;
					try
					{
						op = Byte.parseByte( (String) script[scriptCursor]);
						scriptCursor++;
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					switch (op)
					{
						case 0:
						{
							// This resets fgTile and bgMode, so opcodes 15 and 16 only
							// take effect if they come after this one in the script.
							byte[][] pos = (byte[][]) script[scriptCursor];
							scriptCursor++;
							bgTile = pos[0][0];
							fgTile = 0;
							bgMode = 0;
							break;
						}
						case 1:
						{
							int[][] target = (int[][]) script[scriptCursor];
							scriptCursor++;
							Cell block = null;
							if (target != null && (block = blocks[target[0][0]]) != null)
							{
								// Op 1 pays 100000 plus 10000 per count in the named counter, so a
								// counter of 3 gives 130000; the amount stays in board.blockBonus
								// for op 26 to display.
								board.blockBonus = 100000 +
									(block.counters[target[0][1]] * 10000);
								addScore(board.blockBonus);
							}
							break;
						}

						case 2: //Score
						{
							int[][] score = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (score != null)
							{
								addScore(score[0][0]);
							}
							break;
						}
						case 3: //Objects
						{
							int[][] state = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									// Each row is a type, an id and a script state; only type 3
									// rows act, on the actor found by kind. States 0 to 2 map to 2
									// to 4 and other values pass through unchanged.
									int type = state[i][0];
									int id = state[i][1];
									byte subState = (byte) state[i] [2];
									// script state codes map onto object states
									switch (subState)
									{
										case 0:
										{
											subState = 2;
											break;
										}
										case 1:
										{
											subState = 3;
											break;
										}
										case 2:
										{
											subState = 4;
											break;
										}

										default:
										{
											break;
										}
									}

									switch (type)
									{
										case 3: //Actors
										{
											GameObject actor = findActor(id);
											if (actor != null)
												actor.setState(subState);
											break;
										}
										default:
										{
											break;
										}
									}
								}
							}
							break;
						}
						case 4: //Slots
						{
							int[][] state = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (state != null)
							{
								for (int j = 0; j < state.length; j++)
								{
									// Slots are matched by their shapeId, not by array
									// position. Unknown ids are skipped.
									slot = findSlot(state[j][0]);
									if (slot != null)
									{
										slot.kind = (byte) state[j][1];
									}
								}
							}
							break;
						}
						case 5: //Next script
						{
							byte[][] next = (byte[][]) script[scriptCursor];
							scriptCursor++;
							// Op 5 jumps the band script to the entry given in row 0.
							gotoScript(next[0][0]);
							break;
						}
						case 6:
						{
							byte[][] flags = (byte[][]) script[scriptCursor];
							scriptCursor++;
							byte flag = flags[0][0];
							// 0 clears flippersSwapped, and any other value sets it.
							if (flag == 0)
							{
								board.flippersSwapped = false;
							}
							else
							{
								board.flippersSwapped = true;
							}
							break;
						}
						case 7: // Element state --- change
						{
							int[][] state = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									int actorIndex = state[i][0];
									byte subState = (byte) state[i] [1];

									// Actor indices outside the array and empty slots are skipped.
									if (actorIndex >= 0 &&
										actorIndex < actors.length && actors[actorIndex] != null)
									{
										switch (subState)
										{
											case 0:
											{
												subState = 2;
												break;
											}
											case 1:
											{
												subState = 3;
												break;
											}
											case 2:
											{
												subState = 4;
												break;
											}
											case 3:
											{
												subState = 5;
												break;
											}
											case 4:
											{
												subState = 6;
												break;
											}
											case 5:
											{
												subState = 7;
												break;
											}
											default:
											{
												break;
											}
										}

										actors[actorIndex].setState(subState);
									}
								}
							}
							break;
						}
						case 8:
						{
							int[][] edge = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (edge != null)
							{
								for (int i = 0; i < edge.length; i++)
								{
									int edgeIndex = edge[i][0];
									// 0 makes the edge a sensor, and any other value makes it solid again.
									if (edge[i][1] == 0)
									{
										ballController.setEdgeSensor(edgeIndex,
											true);
									}
									else
									{
										ballController.setEdgeSensor(edgeIndex,
											false);
									}
								}
							}
							break;
						}
						case 9:
						{
							int[][] state = (int[][]) script[scriptCursor];
							scriptCursor++;
							Cell block = null;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									// Op 9 sets the pinning of each listed block's string: column
									// 1 controls end 0 and column 2 end 1, where 0 unpins, 2 keeps
									// the end as it is and any other value pins.
									block = blocks[state[i][0]];
									if (block != null)
									{
										// a value of 2 leaves that end unchanged
										if (state[i][1] != 2)
										{
											if (state[i][1] == 0)
											{
												ballController.
													setStringPinned(block.stringIndex,
													0, false);
											}
											else
											{
												ballController.
													setStringPinned(block.stringIndex,
													0, true);
											}
										}
										if (state[i][2] != 2)
										{
											if (state[i][2] == 0)
											{
												ballController.
													setStringPinned(block.stringIndex,
													1, false);
											}
											else
											{
												ballController.
													setStringPinned(block.stringIndex,
													1, true);
											}
										}
									}
								}
							}
							break;
						}
						case 10:
						{
							// Op 10 starts a random event: subState 5 makes paintHud roll and then
							// apply one, and board.cycles counts the events started. Its data
							// place is skipped.
							scriptCursor++;
							setSubState((byte) 5);
							eventPhase = 0;
							eventTimer = 0;
							board.cycles++;
							break;
						}
						case 11:
						{
							scriptCursor++;
							// Op 11 sets board.active, which launchBall clears again.
							board.active = true;
							break;
						}
						case 12: //Slots Block increment
						{
							int[][] state = (int[][]) script[scriptCursor];
							scriptCursor++;
							Cell block = null;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									int j = state[i][0];
									block = blocks[j];
									if (block != null)
									{
										// Op 12 adds one to the named counter of each listed
										// block; condition 4 and ops 1 and 29 read the same
										// counters.
										block.counters[state[i][1]]++;
									}
								}
							}
							break;
						}

						case 13:
						{
							scriptCursor++;
							board.sound = true;
							break;
						}

						case 14: //Start timers (seconds)
						{
							int[][] state = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									// Op 14 starts each listed timer with a length in seconds,
									// making the FrameTimer when the place is empty: 5 gives a
									// 5000 ms timer.
									if (board.timers[state[i][0]] !=
										null)
									{
										board.timers[state[i][0]].reset( (
											state[i][1] * 1000));

									}
									else
									{
										board.timers[state[i][0]] = new FrameTimer(this);
										board.timers[state[i][0]].reset(
											( (state[i][1]) * 1000));
									}
								}
							}
							break;
						}
						case 15:
						{
							byte[][] next = (byte[][]) script[scriptCursor];
							scriptCursor++;
							fgTile = next[0][0];
							break;
						}
						case 16:
						{
							byte[][] next = (byte[][]) script[scriptCursor];
							scriptCursor++;
							bgMode = next[0][0];
							break;
						}
						case 17: //Machine start
						{
							int[][] next = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (next != null)
							{
								// Op 17 reads seven ints: a script entry (-1 for none), target x
								// and y, two numbers parsed as fixed-point text for the walker's
								// exitImpulse, stage, and time. The origin passed to walker.start
								// is 0, 0 except for slots of one particular shapeId, which use
								// 114, 86.
								int scriptIndex = next[0][0],
									targetX = next[0][1],
									targetY = next[0][2];
								String currentXText = "", currentYText = "";
								currentXText += next[0][3];
								currentYText += next[0][4];
								stage = next[0][5];
								int time = next[0][6];
								walker.exitImpulse = new Vec2(
									FixedMath.parseFixed(currentXText),
									FixedMath.parseFixed(currentYText));

								if (scriptIndex > -1)
								{
									gotoScript( (byte) scriptIndex);
								}
								int originX = 0;
								int originY = 0;
								if (slot != null)
								{
									switch (slot.shapeId)
									{
										case 992264944:
										{
											originX = 114;
											originY = 86;
											break;
										}
										default:
										{
											break;
										}
									}
								}
								walker.start(time, targetX, targetY, originX, originY);
							}
							break;
						}
						case 18: //Machine stop
						{
							int[][] next = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (next != null)
							{

								// Op 18 ends the walker when its table is present.
								walker.finish();

							}
							break;
						}
						case 19: //adjust time
						{
							int[][] state = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (state != null)
							{
								int j = state[0][0];
								// Op 19 subtracts seconds from elapsed, so 10 gives the timer
								// 10000 ms more to run.
								long millis = state[0][1] * 1000;
								if (board.timers[j] != null)
								{
									board.timers[j].elapsed -= millis;
								}
							}
							break;
						}
						case 20: //set timer to zero
						{
							byte[][] state = (byte[][]) script[scriptCursor];
							scriptCursor++;
							byte j = state[0][0];
							if (board.timers[j] != null)
							{
								// Op 20 sets elapsed to 0, giving the timer its full duration
								// again.
								board.timers[j].elapsed = 0;
							}
							break;
						}
						case 21: //Next row
						{
							scriptCursor++;
							// Op 21 scores the row with tickScore and shows round and time
							// (subState 1) for 50 frames before the earlier state returns.
							board.tickScore();
							setSubState((byte) 1);
							idleFrames = 0;
							break;
						}
						case 22: //Bonus score, growing up to five times
						{
							scriptCursor++;
							// Op 22 pays 500000 times one more than board.sweep; sweep stops at 5,
							// so payouts run 500000, 1000000 and so on up to 3000000.
							addScore(500000 + (500000 * board.sweep));
							if (board.sweep < 5)
							{
								board.sweep++;
							}
							break;
						}
						case 29:
						{
							int[][] next = (int[][]) script[scriptCursor];
							scriptCursor++;
							Cell block = null;
							int blockIndex = 0;
							if (next != null)
							{
								for (int i = 0; i < next.length; i++)
								{
									blockIndex = next[i][0];
									if (blockIndex != -1)
									{
										block = blocks[blockIndex];
										if (block != null)
										{
											// Op 29 zeroes the named counter of each listed block;
											// block -1 is skipped.
											block.counters[next[i][1]] = 0;
										}
									}
								}
							}
							break;
						}
						case 30: // RESET SLOT VALUES TO ZERO
						{
							int[][] next = (int[][]) script[scriptCursor];
							scriptCursor++;
							int slotId = 0;
							if (next != null)
							{
								for (int i = 0; i < next.length; i++)
								{
									slotId = next[i][0];
									if (slotId != -1)
									{
										slot = findSlot(slotId);
										if (slot != null)
										{
											// Op 30 zeroes the value of each listed slot, found by
											// shapeId; id -1 is skipped.
											slot.value = 0;
										}
									}
								}
							}
							break;
						}
						case 31:
						{
							scriptCursor++;
							// Op 31 hides the level-select actor, parks the walker at the
							// FontMetrics parking spot and pauses physics; paint opens subState 4
							// once that actor is visible again.
							board.levelSelectPending = true;
							GameObject actor = findActor(-1754547419);
							if (actor != null)
							{
								actor.visible = false;
							}
							if (walker != null)
							{
								walker.finished = false;
								walker.moveTo(new Vec2(FontMetrics.parkedBallX,
									FontMetrics.parkedBallY));
							}
							if (!InputState.isPaused())
							{
								InputState.togglePause();
							}

							break;
						}
						case 32:
						{
							scriptCursor++;

							// Op 32 places the current row.
							board.place(board.currentRow);

							break;
						}
						case 33:
						{
							scriptCursor++;
							if (board.sound == false)
							{
								// luckyLock is cleared only while sound is off.
								board.luckyLock = 0;
							}
							break;
						}
						case 34: //Increment score by time
						{
							byte[][] state = (byte[][]) script[scriptCursor];
							scriptCursor++;
							FrameTimer timer = null;
							if (state != null && (timer = board.timers[state[0][0]]) != null)
							{
								// Op 34 pays 100000 per whole second left: 17500 ms left gives
								// 1700000, kept in board.timeBonus for op 44 to display.
								board.timeBonus = (int) (100000L *
									( ( (timer.duration -
										 timer.elapsed)) / 1000L));
								addScore(board.timeBonus);
							}
							break;
						}
						case 35:
						{
							int[][] state = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (state != null)
							{
								// Op 35 adds frames to board.lockTimer, which paint counts down
								// while keeping the board locked.
								board.lockTimer += (state[0][0]);
							}
							break;
						}
						case 38: //Extend timer (seconds)
						{
							byte[][] state = (byte[][]) script[scriptCursor];
							scriptCursor++;
							if (board.timers[state[0][0]] != null)
							{
								// Adds seconds to duration, so 4 extends the timer by 4000 ms.
								board.timers[state[0][0]].duration +=
									state[0][1] * 1000;
							}
							break;
						}
						case 39:
						{
							scriptCursor++;
							// Op 39 drops both flippers. With the board unlocked it costs a mark
							// and a ball, shows the shocked caption on sub-screen 5 and pauses
							// physics; locked, it plays entry 43 on sub-screen 6, which relaunches
							// the ball when its animation ends.
							board.shocked = true;
							ballController.setRightFlipper(false);
							disarmFlippers(false);
							ballController.setLeftFlipper(false);
							disarmFlippers(true);

							if (board.locked == false)
							{
								board.mark--;
								board.ballNumber++;

								setCaption(labels[KeyCodes.SHOCKED]);
								setSubScreen((byte) 5);
								pushState2 = 7;
								dialogFrame = 0;
								if (!InputState.isPaused())
								{
									InputState.togglePause();
								}
								if (animation != null)
								{
									// The current sequence is kept in savedSequence before switching to
									// sequence 8.
									savedSequence = animation.currentAction;
									animation.setSequence(8);
								}

								active = false;

							}
							else
							{
								setSubScreen((byte) 6);
								gotoScript( (byte) 43);
							}
							board.repaint = false;
							break;
						}
						case 40:
						{
							scriptCursor++;
							break;
						}
						case 41:
						{
							byte[][] next = (byte[][]) script[scriptCursor];
							scriptCursor++;
							byte delta = next[0][0];
							// kept within 0..100
							board.mark += delta;
							if (board.mark > 100)
							{
								board.mark = 100;
							}
							else if (board.mark < 0)
							{
								board.mark = 0;
							}
							break;
						}

						case 42:
						{
							int[][] next = (int[][]) script[scriptCursor];
							scriptCursor++;
							break;
						}
						case 43: //Actor commands
						{
							// Op 43 passes three values per listed actor to setAnim; indices
							// outside actors are skipped.
							int[][] state = (int[][]) script[scriptCursor];
							scriptCursor++;
							if (state != null)
							{
								for (int i = 0; i < state.length; i++)
								{
									GameObject actor;
									if (state[i][0] >= 0 &&
										state[i][0] < actors.length &&
										(actor = actors[state[i][0]]) != null)
									{
										actor.setAnim(state[i][1],
											state[i][2],
											state[i][3]);
									}
								}
							}
							break;
						}
						case 46:
						{
							byte[][] next = (byte[][]) script[scriptCursor];
							scriptCursor++;
							if (next != null)
							{
								// Op 46 sets board.repaint from its byte: 0 clears it and other
								// values set it; condition 23 tests it.
								if (next[0][0] == 0)
								{
									board.repaint = false;
								}
								else
								{
									board.repaint = true;
								}
							}
							break;
						}
						case 47:
						{
							byte[][] next = (byte[][]) script[scriptCursor];
							scriptCursor++;
							if (next != null)
							{
								// Op 47 selects the row given in its byte.
								board.select(next[0][0]);
							}
							break;
						}
						case 48:
						{
							scriptCursor++;
							// Op 48 raises the round by one, up to 10.
							if (board.round < 10)
							{
								board.round++;
							}
							break;
						}

						default:
						{
							break;
						}
					}

				}
				return;
			}
			return;
		}
		catch (Exception e)
		{
			System.out.println("doEvent error " + scriptCursor);
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Returns the first slot whose shapeId equals index. Returns null when there is no match or no
	 * slot array.
	 */
	private Cell2 findSlot(int index)
	{
		Cell2 slot = null;
		if (slots != null)
		{
			for (int i = 0; i < slots.length; i++)
			{
				if ( (slot = slots[i]) != null && slot.shapeId == index)
				{
					return slots[i];
				}
			}
		}
		return null;
	}

	/**
	 * Returns the first actor whose kind equals the argument, or null.
	 */
	private GameObject findActor(int kind)
	{
		if (actors != null)
		{
			for (int i = 0; i < actors.length; i++)
			{
				if (actors[i] != null && actors[i].kind == kind)
				{
					return actors[i];
				}
			}
		}
		return null;
	}

	/**
	 * Score changes from events, slots and the random events all go through here.
	 */
	void addScore(int points)
	{
		board.score += points;
	}

	/**
	 * Returns the first block with the given waypoint id, or null.
	 */
	private Cell findEntryById(int entryId)
	{
		if (blocks != null)
		{
			for (int index = 0; index < blocks.length; index++)
			{
				if (blocks[index] != null && blocks[index].id == entryId)
					return blocks[index];
			}
		}
		return null;
	}

	/**
	 * Records the old screen and starts the new screen's menu state. Screen 9 loads its yes and no
	 * images each time it is entered and shows both unpressed; screens without a case only change
	 * the field.
	 */
	public final void setScreen(byte newState)
	{
		previousScreen = screen;
		screen = newState;
		switch (screen)
		{
		case 1:
			menuController.startSettings();
			return;

		case 2:
			menuController.startMenu();
			return;

		case 3:
			menuController.startConfirmDialog();
			return;

		case 4:
			menuController.resetLoading();
			return;

		case 6:
			menuController.startIntro();
			return;

		case 7:
			menuController.startListView();
			return;

		case 8:
			menuController.startCredits();
			return;

		case 9:
			try
			{
				noImage = Image.createImage("/res/NO.png");
				noOnImage = Image.createImage("/res/NO_on.png");
				yesOnImage = Image.createImage("/res/YES_on.png");
				yesImage = Image.createImage("/res/YES.png");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			setNoPressed(false);
			setYesPressed(false);
			break;

		case 10:
			menuController.startScores();
			return;

		case 12:
			menuController.startOptions();
			return;

		default:
			break;
		}
	}

	/**
	 * Draws text as one line in a 132-px sprite in the bitmap font at x, y and returns the line
	 * count; aligns 0, 1 and 3 set the alignment with color, other values keep the sprite's
	 * default.
	 */
	private static int drawTextLines(Graphics g, String text, int x, int y, int color, int width, boolean isClip, int spacing, int anchor, Font font, int align, boolean isBold)
	{
		TextSprite sprite = new TextSprite(text, 132, FontMetrics.fontHeight, 1, font, true, GameCanvas.font);
		switch (align)
		{
		case 0:
			sprite.setAlignment((byte) 0, 0, color, 0);
			break;

		case 1:
			sprite.setAlignment((byte) 1, 0, color, 0);
			break;

		case 3:
			sprite.setAlignment((byte) 3, 0, color, 0);
			break;

		default:
			break;
		}
		sprite.draw(g, x, y);
		return sprite.lines.length;
	}

	/**
	 * Wraps str to width with the given mode in the bitmap font, draws it at x, y and returns the
	 * number of lines.
	 */
	public static final int drawStringLayout(Graphics g, String str, int x, int y, int color, int width, int mode, Font font, byte horizontalAlign, boolean isFontChanged, BitmapFont bFont)
	{
		TextSprite spr;
		(spr = new TextSprite(str, width, FontMetrics.fontHeight, mode, font, true, bFont)).setAlignment(horizontalAlign, 0, -1, 0);
		spr.draw(g, x, y);
		return spr.lines.length;
	}

	/**
	 * Flips music on or off. Off stops currentMusic; on plays back music on screens 0 and 1, title
	 * music on the menu screens, and nothing elsewhere.
	 */
	public final void toggleMusic()
	{
		setMusicOn(!musicOn);
		if (!musicOn)
		{
			if (currentMusic != null)
				currentMusic.stop();
		}
		else if (screen != 2 && screen != 6 && screen != 8 && screen != 7 && screen != 12 && screen != 10)
		{
			if ((screen == 0 || screen == 1) && backMusic != null)
				backMusic.play(-1);
		}
		else if (titleMusic != null)
		{
			try
			{
				titleMusic.play(-1);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Starts the walker, clears board.active and unpauses physics if it was paused.
	 */
	private void launchBall()
	{
		walker.activate();
		board.active = false;
		if (InputState.isPaused())
			InputState.togglePause();
	}

	/**
	 * Sets the band caption and rebuilds titleSprite, two rows high at 132 px or three rows for
	 * the special title; op 24 pages through it.
	 */
	private void setCaption(String title)
	{
		this.title = title;
		titleSprite = null;
		if (!this.title.equals(labels[KeyCodes.SPECIAL_TITLE]))
		{
			titleSprite = new TextSprite(this.title, 132, FontMetrics.fontHeight, 2, FontMetrics.systemFont, true, font);
		}
		else
		{
			titleSprite = new TextSprite(this.title, 132, FontMetrics.fontHeight, 3, FontMetrics.systemFont, true, font);
		}
		titleSprite.setAlignment((byte) 3, 0, 16777215, 0);
	}

	private void drawSideImages(Graphics g)
	{
		// Side images are drawn at both screen edges. Without them, two 54x27 corner blocks are
		// filled instead. Nothing is drawn when subState is 7.
		if (sideImage != null && subState != 7)
		{
			g.setClip(0, 0, 240, 320);
			g.drawImage(sideImage, 0, 1, 0);
			g.drawImage(sideImage, 240 - sideImage.getWidth(), 1, 0);
			return;
		}
		if (sideImage == null && subState != 7)
		{
			g.setClip(0, 0, 240, 320);
			g.setColor(bgColor);
			g.fillRect(0, 0, 54, 27);
			g.fillRect(240 - 54, 0, 54, 27);
		}
	}

	private void drawScanlines(Graphics g)
	{
		int j = 0;
		// j stays 0, so black 1-pixel lines fall on every even row above y 27, or above y 51 when
		// subState is 7.
		for (int i = 0; i < (subState != 7 ? 27 : 51); i++)
		{
			if (i % 2 == j)
			{
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, i + j, 240, 1);
			}
		}
	}

	public final void setLeftKeyImage(boolean isPressed)
	{
		leftKeyImage = isPressed ? leftKeyOn : leftKeyOff;
	}

	public final void setRightKeyImage(boolean isPressed)
	{
		rightKeyImage = isPressed ? rightKeyOn : rightKeyOff;
	}

	/**
	 * Sub-screen 8's band: the score for 51 frames, then the high score table two rows at a time,
	 * then back to sub-screen 1.
	 */
	private void drawInfoPanel(Graphics g)
	{
		g.setClip(0, 0, 240, 27);
		g.setColor(bgColor);
		g.fillRect(0, 0, 240, 27);
		g.setClip(0, 0, 240, 320);
		int y = 1;
		switch (tickerPhase)
		{
		case 0:
			drawScorePanel(g);
			if (tickerTimer < 50)
			{
				tickerTimer++;
				break;
			}
			tickerTimer = 0;
			tickerPhase = 1;
			break;

		case 1:
			// Two high score rows per page, scores right-aligned in a fixed-width column
			for (int row = 0; row < 2; row++)
			{
				// Rows sit in a column as wide as the sample text, centred; names are left-aligned
				// and scores right-aligned within it.
				int columnWidth = font.measure("8.MMM 99,999,999".toCharArray());
				int x = (240 - columnWidth) / 2;
				String nameText = (scoreOffset + row + 1) + ". " + highNames[scoreOffset + row];
				String scoreText = "";
				String digits = "" + highScores[scoreOffset + row];
				int firstGroup = chunkSize(digits);
				// Insert thousands separators
				for (int i = 0; i < digits.length(); i++)
				{
					scoreText = scoreText + digits.substring(i, i + 1);
					if (i + 1 >= firstGroup && (i + 1 - firstGroup) % 3 == 0 && i + 1 < digits.length())
						scoreText = scoreText + ",";
				}
				drawStringLayout(g, nameText, x, y, 0, 240 - x, 10, FontMetrics.systemFont, (byte) 0, true, font);
				int scoreWidth = font.measure(scoreText.toCharArray());
				drawStringLayout(g, scoreText, columnWidth + x - scoreWidth, y, 0, 240 - (columnWidth + x - scoreWidth), 10, FontMetrics.systemFont, (byte) 0, true, font);
				y += FontMetrics.fontHeight;
			}
			if (tickerTimer < 50)
			{
				tickerTimer++;
				break;
			}
			tickerTimer = 0;
			// With eight scores scoreOffset runs 0, 2, 4, 6, giving four pages of two rows; after
			// the last page play returns to sub-screen 1.
			if (scoreOffset < highScores.length - 3)
			{
				scoreOffset += 2;
				break;
			}
			setSubScreen((byte) 1);
			break;

		default:
			break;
		}
		drawSideImages(g);
		drawScanlines(g);
	}

	/**
	 * Keeps the old sub-screen in previousSubScreen.
	 */
	private void setSubScreen(byte state)
	{
		previousSubScreen = subScreen;
		subScreen = state;
	}

	/**
	 * Ends the current game or screen: drops images, the walker and the animation, collects
	 * garbage, shows the loading screen and opens screen 4, where the run loop performs action.
	 * loadingDone is cleared so the load runs again.
	 */
	private void reset(byte action)
	{
		loadingDone = false;
		this.pendingAction = action;
		digitImage = null;
		sideImage = null;
		walker = null;
		if (animation != null)
			animation.data.image = null;
		animation = null;
		displayImage = null;
		if (actors != null)
		{
			for (int i = 0; i < actors.length; i++)
			{
				GameObject actor;
				if ((actor = actors[i]) != null)
					actor.image = null;
			}
		}
		if (effectImages != null)
		{
			for (int i = 0; i < effectImages.length; i++)
			{
				effectImages[i] = null;
			}
		}
		effectImages = null;
		timeMachineAnimator = null;
		System.gc();
		Thread.yield();
		MenuScreen.collectGarbage();
		MenuScreen.loadLoadingScreen();
		// A RepaintThread is started, since run skips repainting while screen is 4.
		new RepaintThread(this, this).start();
		setScreen((byte) 4);
	}

	/**
	 * Main menu keys: six entries 0 to 5 moved with up, down, left and right, wrapping at both
	 * ends.
	 */
	private void updateMainMenu()
	{
		if (mainMenuPhase == 1)
		{
			if (KeyState.isKeyPressed(4) || KeyState.isKeyPressed(1))
			{
				if (menuController.selectedIndex > 0)
					menuController.selectedIndex--;
				else
					menuController.selectedIndex = 5;
				// With more games off, entry 4 is skipped: stepping up from 5 lands on 3 and
				// stepping down from 3 lands on 5.
				if (!moreGamesEnabled && menuController.selectedIndex == 4)
					menuController.selectedIndex = 3;
			}
			else if (KeyState.isKeyPressed(8) || KeyState.isKeyPressed(2))
			{
				if (menuController.selectedIndex < 5)
					menuController.selectedIndex++;
				else
					menuController.selectedIndex = 0;
				if (!moreGamesEnabled && menuController.selectedIndex == 4)
					menuController.selectedIndex = 5;
			}
			else if (KeyState.isKeyPressed(1048576) || KeyState.isKeyPressed(65536))
			{
				// Entry 4 marks the transition done at once, so its URL opens on this frame; the
				// other entries set mainMenuPhase 2 and wait for the menu's transition.
				if (menuController.selectedIndex != 4)
					mainMenuPhase = 2;
				else
					menuController.transitionDone = true;
				transitionPending = true;
			}
			else if (KeyState.isKeyPressed(131072))
			{
				// The back key opens the confirm dialog with fgMode 0, where confirming quits.
				setScreen((byte) 3);
				fgMode = 0;
			}
		}
		if (transitionPending && menuController.transitionDone)
		{
			menuController.transitionDone = false;
			transitionPending = false;
			// Entry 0 starts a game through the loading screen, 1 shows scores, 2 the list view, 3
			// options, 4 opens the platform URL and 5 the credits.
			switch (menuController.selectedIndex)
			{
			case 0:
				reset((byte) 0);
				return;

			case 1:
				setScreen((byte) 10);
				return;

			case 2:
				setScreen((byte) 7);
				return;

			case 3:
				setScreen((byte) 12);
				return;

			case 4:
				if (platformUrl != null)
				{
					try
					{
						Pinball.pinball.platformRequest(platformUrl);
						return;
					}
					catch (ConnectionNotFoundException e)
					{
						e.printStackTrace();
						return;
					}
				}
				break;

			case 5:
				setScreen((byte) 8);
				return;

			case 6:
				setScreen((byte) 3);
				fgMode = 0;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * Back from the list view or credits returns to the previous screen after the menu's
	 * transition; while shown, their text is moved on one step each frame.
	 */
	private void updateMenus()
	{
		if ((listViewPhase == 1 || creditsPhase == 1) && KeyState.isKeyPressed(131072))
		{
			creditsPhase = 2;
			listViewPhase = 2;
			transitionPending = true;
		}
		if (transitionPending && menuController.transitionDone)
		{
			transitionPending = false;
			menuController.transitionDone = false;
			setScreen(previousScreen);
		}
		if (screen == 7)
		{
			if (infoText != null)
				infoText.navigate((byte) 1);
		}
		else if (screen == 8 && creditsText != null)
		{
			creditsText.navigate((byte) 1);
		}
	}

	/**
	 * Finishes a load: clears the progress value, opens the screen for pendingAction with matching
	 * music, then unloads the loading screen.
	 */
	private void applyPendingState()
	{
		MenuScreen.loadProgress = 0;
		switch (pendingAction)
		{
		case 0:
			setScreen((byte) 0);
			if (titleMusic != null)
				titleMusic.stop();
			if (backMusic != null)
				backMusic.play(-1);
			break;

		case 1:
			setScreen((byte) 2);
			if (titleMusic != null)
			{
				try
				{
					titleMusic.play(-1);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			break;

		case 2:
			setScreen((byte) 9);
			break;

		case 3:
			setScreen((byte) 99);
			new GameLoopThread(this).start();
			if (titleMusic != null)
				titleMusic.play(-1);
			break;

		default:
			break;
		}
		repaintRunning = false;
		MenuScreen.unloadLoadingScreen();
	}

	/**
	 * Writes each entry as text under point0 to point7 and name0 to name7; record store errors are
	 * ignored and the store is closed in every case.
	 */
	private void saveHighScores()
	{
		SettingsStore store = new SettingsStore();
		try
		{
			store.open("highScore");
			for (int i = 0; i < highScores.length; i++)
			{
				store.put("point" + i, "" + highScores[i]);
				store.put("name" + i, highNames[i]);
			}
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreFullException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
		finally
		{
			store.close();
		}
	}

	/**
	 * Draws the name entry band. Phase 0 shows the player's score for 21 frames, phase 1 the best
	 * score for 31, and phase 2 the prompt, the rank, the three letters and the arrow images.
	 */
	private void drawHighScoreEntry(Graphics g)
	{
		g.setClip(0, 0, 240, 27);
		g.setColor(bgColor);
		g.fillRect(0, 0, 240, 27);
		switch (entryPhase)
		{
		case 0:
			drawScorePanel(g);
			if (waitTimer < 20)
			{
				waitTimer++;
				return;
			}
			entryPhase = 1;
			waitTimer = 0;
			return;

		case 1:
			drawBestScore(g);
			if (waitTimer < 30)
			{
				waitTimer++;
				return;
			}
			entryPhase = 1;
			waitTimer = 0;
			entryPhase = 2;
			return;

		case 2:
			TextSprite spr;
			(spr = new TextSprite(labels[KeyCodes.ENTER_NAME], 132 - (margin << 1), FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, font))
					.setAlignment((byte) 0, 0, 16777215, 0);
			spr.draw(g, 54 + margin, 1);
			// newRank is 1-based, as found when the game ended.
			String rankText = newRank + ". ";
			drawStringLayout(g, rankText, 120, 1 + FontMetrics.fontHeight, 0, 120, 1, FontMetrics.systemFont, (byte) 0, true, font);
			int charX = font.measure(rankText.toCharArray());
			for (int i = 0; i < nameBuffer.length(); i++)
			{
				if (i != cursorPos)
					drawStringLayout(g, String.valueOf(nameBuffer.charAt(i)), charX + 120, 1 + FontMetrics.fontHeight, 0, 120 - charX, 1, FontMetrics.systemFont, (byte) 0, true, font);
				else
				{
					// The character under the cursor blinks
					if (cursorVisible)
						drawStringLayout(g, String.valueOf(nameBuffer.charAt(i)), charX + 120, 1 + FontMetrics.fontHeight, 0, 120 - charX, 1, FontMetrics.systemFont, (byte) 0, true, font);
					if (cursorVisible)
					{
						if (cursorBlinkTimer < 10)
							cursorBlinkTimer++;
						else
							cursorVisible = false;
					}
					else if (cursorBlinkTimer > 0)
						cursorBlinkTimer--;
					else
						cursorVisible = true;
				}
				// Each character takes twice the width of W, so letters of different widths stay
				// in fixed columns.
				charX += font.measure("W".toCharArray()) << 1;
			}
			// The arrow and OK images are loaded the first time phase 2 is drawn and then kept.
			if (arrowUp == null)
			{
				try
				{
					arrowUp = Image.createImage("/up.png");
					arrowDown = Image.createImage("/down.png");
					arrowLeft = Image.createImage("/left.png");
					arrowRight = Image.createImage("/right.png");
					okImage = Image.createImage("/ok.png");
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			g.setClip(0, 0, 240, 320);
			g.drawImage(arrowUp, 120, 80, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(arrowDown, 120, 240, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(arrowLeft, 40, 160, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(arrowRight, 200, 160, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(okImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
			break;

		default:
			break;
		}
	}

	/**
	 * A missing name0 key means nothing was saved yet, so defaultScores and the name AAA fill the
	 * table; otherwise each point is read as an int, 0 when absent.
	 */
	private void loadHighScores()
	{
		SettingsStore store = new SettingsStore();
		try
		{
			store.open("highScore");
			if (SettingsStore.get("name0") == null)
			{
				for (int i = 0; i < highScores.length; i++)
				{
					highScores[i] = defaultScores[i];
					highNames[i] = "AAA";
				}
			}
			else
			{
				for (int i = 0; i < highScores.length; i++)
				{
					highScores[i] = SettingsStore.getInt("point" + i, 0);
					highNames[i] = SettingsStore.get("name" + i);
				}
			}
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreFullException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
		finally
		{
			store.close();
		}
	}

	/**
	 * Stores cameraType as a one-byte string under key 0, the form the constructor reads back.
	 */
	public final void saveCameraType()
	{
		SettingsStore store = new SettingsStore();
		try
		{
			store.open("cameraType");
			byte[] data = { cameraType };
			store.put(0 + "", new String(data));
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		catch (RecordStoreFullException e)
		{
		}
		catch (RecordStoreException e)
		{
		}
		finally
		{
			store.close();
		}
	}

    /**
     * Draws a random event in the band and applies it when its phases end.
     */
    private void paintRandomEvent(Graphics graphics) {
        switch (eventPhase) {
            case 0:
                {
                    // keeps picking a random event while the selection is shown
                    eventType = Math.abs(board.rng.nextInt() % 6);
                    drawTextBlock(graphics, eventTexts[eventType], 132, 27, (byte) 3);
                    // Phase 0 lasts 51 frames, and the event drawn on its last frame is the one
                    // applied.
                    if (eventTimer < 50) {
                        eventTimer++;
                        return;
                    }
                    eventTimer = 0;
                    eventPhase = 1;
                    return;
                }
            case 1:
                {
                    String text = eventTexts[eventType];
                    // Event 3 adds the amount it pays to its text.
                    if (eventType == 3) {
                        text = new StringBuffer().append(text).append("\n100000").toString();
                    }
                    if (blinkOn) {
                        drawTextBlock(graphics, text, 132, 27, (byte) 3);
                    }
                    if (eventTimer < 50) {
                        eventTimer++;
                        // The text toggles every sixth frame until 50 frames have passed.
                        if (eventTimer % 6 == 0) {
                            blinkOn = !blinkOn;
                            return;
                        }
                        break;
                    }
                    eventTimer = 0;
                    // Slots and roulette move to states 6 and 7 without resuming the session;
                    // every other outcome resumes it and returns to previousSubState.
                    switch (eventType) {
                        case 0:
                            startSlots();
                            setSubState((byte) 6);
                            return;
                        case 1:
                            {
                                // Event 1 puts the first listed actor in state 4 and the other
                                // four in state 2, unpins both ends of one string and pins only
                                // end 0 of another, then ends the walker.
                                int[] ids = {-1949391416, -2036735807, -265488262, 1056170036, 1953110996};
                                for (int i = 0; i < ids.length; i++) {
                                    GameObject actor;
                                    if ((actor = findActor(ids[i])) != null) {
                                        if (i == 0) {
                                            actor.setState((byte) 4);
                                        } else {
                                            actor.setState((byte) 2);
                                        }
                                    }
                                }
                                Cell first;
                                if ((first = findEntryById(-2073097627)) != null) {
                                    ballController.setStringPinned(first.stringIndex, 0, false);
                                    ballController.setStringPinned(first.stringIndex, 1, false);
                                }
                                Cell second;
                                if ((second = findEntryById(158483007)) != null) {
                                    ballController.setStringPinned(second.stringIndex, 0, true);
                                    ballController.setStringPinned(second.stringIndex, 1, false);
                                }
                                walker.finish();
                                setSubState(previousSubState);
                                return;
                            }
                        case 2:
                            // Event 2 opens a 132 by 51 roulette in subState 7, starting with its
                            // start message.
                            roulette = new PlayField(this, 132, 51);
                            roulettePhase = 0;
                            rouletteTimer = 0;
                            setSubState((byte) 7);
                            rouletteMessage = labels[KeyCodes.rouletteStart];
                            return;
                        case 3:
                            addScore(100000);
                            walker.finish();
                            setSubState(previousSubState);
                            return;
                        case 4:
                            board.luckyLock = 1;
                            walker.finish();
                            setSubState(previousSubState);
                            return;
                        case 5:
                            board.bonusCount++;
                            walker.finish();
                            setSubState(previousSubState);
                            return;
                        default:
                            return;
                    }
                }
            default:
                break;
        }
    }

    /**
     * Rolls six symbols, each an index 0 to 8 into slotSymbols, and shows the first.
     */
    private void startSlots() {
        slotValues = new int[6];
        revealedCount = 1;
        slotPhase = 0;
        slotTimer = 0;
        slotFrames = 0;
        for (int i = 0; i < slotValues.length; i++) {
            slotValues[i] = Math.abs(board.rng.nextInt() % 9);
        }
    }

    private void paintSlotMachine(Graphics graphics) {
        switch (slotPhase) {
            case 0:
                {
                    // Symbols sit in two rows of three, 44 px apart from x 54: index 4 is column 1
                    // of the second row, at x 98 and y 1 + fontHeight.
                    for (int i = 0; i < revealedCount; i++) {
                        int column = i;
                        int y = 1;
                        if (i >= 3) {
                            y = 1 + FontMetrics.fontHeight;
                            column -= 3;
                        }
                        drawStringLayout(graphics, slotSymbols[slotValues[i]], 54 + column * 132 / 3, y, 0, 44, 1, FontMetrics.systemFont, (byte) 3, true, font);
                    }
                    // One more symbol appears every 21 frames, and after the sixth another 21
                    // frames pass before the check.
                    if (revealedCount < slotValues.length) {
                        if (slotTimer < 20) {
                            slotTimer++;
                            return;
                        }
                        slotTimer = 0;
                        revealedCount++;
                        return;
                    }
                    if (slotTimer < 20) {
                        slotTimer++;
                        return;
                    }
                    slotTimer = 0;
                    // a win needs one symbol shown at least three times
                    boolean matched = false;
                    if (slotValues != null) {
                        search:
                        for (int i = 0; i < slotValues.length; i++) {
                            // A place wins when two other places hold the same value: {2, 5, 2, 7,
                            // 2, 1} matches at index 0. Without a win the band returns to state 0
                            // and the walker ends.
                            int same = 0;
                            for (int j = 0; j < slotValues.length; j++) {
                                if (i != j && slotValues[i] == slotValues[j]) {
                                    same++;
                                }
                                if (same >= 2) {
                                    matchIndex = i;
                                    matched = true;
                                    break search;
                                }
                            }
                        }
                    }
                    if (matched) {
                        slotPhase = 1;
                        return;
                    }
                    setSubState((byte) 0);
                    if (walker != null) {
                        walker.finish();
                        return;
                    }
                    break;
                }
            case 1:
                for (int i = 0; i < slotValues.length; i++) {
                    int column = i;
                    int y = 1;
                    if (i >= 3) {
                        y = 1 + FontMetrics.fontHeight;
                        column -= 3;
                    }
                    // Places showing the winning symbol blink with blinkOn, about six frames each
                    // way, while the rest stay drawn.
                    if (!slotSymbols[slotValues[matchIndex]].equals(slotSymbols[slotValues[i]])) {
                        drawStringLayout(graphics, slotSymbols[slotValues[i]], 54 + column * 132 / 3, y, 0, 44, 1, FontMetrics.systemFont, (byte) 3, true, font);
                    } else if (blinkOn) {
                        drawStringLayout(graphics, slotSymbols[slotValues[i]], 54 + column * 132 / 3, y, 0, 44, 1, FontMetrics.systemFont, (byte) 3, true, font);
                    }
                }
                if (blinkOn) {
                    if (slotTimer < 5) {
                        slotTimer++;
                    } else {
                        blinkOn = false;
                    }
                } else if (slotTimer > 0) {
                    slotTimer--;
                } else {
                    blinkOn = true;
                }
                if (slotFrames < 50) {
                    slotFrames++;
                    return;
                }
                blinkOn = true;
                slotFrames = 0;
                slotTimer = 0;
                slotPhase = 2;
                // After 51 blinking frames the 1000000 prize is added once and phase 2 shows it
                // for another 51 frames.
                addScore(1000000);
                return;
            case 2:
                {
                    String amount = "1000000";
                    int width = measureNumber(1000000, 2);
                    if (blinkOn) {
                        drawDigits(graphics, digitImage, amount, 54 + (132 - width) / 2, (27 - digitHeight) / 2, digitWidth, digitHeight, 2, (byte) 0, false);
                    }
                    if (blinkOn) {
                        if (slotTimer < 5) {
                            slotTimer++;
                        } else {
                            blinkOn = false;
                        }
                    } else if (slotTimer > 0) {
                        slotTimer--;
                    } else {
                        blinkOn = true;
                    }
                    if (slotFrames < 50) {
                        slotFrames++;
                        return;
                    }
                    if (walker != null) {
                        walker.finish();
                    }
                    setSubState((byte) 0);
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Sets the roulette's closing message, a win with its 1000000 amount or the losing text, and
     * moves it to phase 2.
     */
    protected final void finishRoulette(boolean won) {
        if (won) {
            rouletteMessage = new StringBuffer().append(labels[KeyCodes.rouletteWin]).append(" ").append(1000000).toString();
        } else {
            rouletteMessage = labels[KeyCodes.results[1]];
        }
        roulettePhase = 2;
        rouletteTimer = 0;
    }

    /**
     * Stops and deallocates the player, then realizes and prefetches it again so a later play can
     * start without a new Music; a MediaException is printed.
     */
    private static void stopMedia(Music sound) {
        if (sound != null) {
            if (sound.player != null) {
                try {
                    sound.player.stop();
                    sound.player.deallocate();
                    sound.player.realize();
                    sound.player.prefetch();
                    return;
                } catch (MediaException e) {
                    e.printStackTrace();
                    System.out.println("reset error");
                    return;
                }
            }
        }
    }

    /**
     * Attract-mode light sweep of sub-screen 9. Each row lists actor kinds; every call lights one
     * row with state 3, and every third call switches a trailing row back to state 2 and moves one
     * step.
     */
    private void updateLightSweep() {
        int[][] rows = {{2086102086, 514760283}, {1112766080, 466468292},
                {-1929716083, 1254163693, -1228483711, -2101971854, 1744933491},
                {-889925721, -1739546368, -1034380103, -7839875, 665701194, -745722321, 450905588, 1257707645,
                -304033317, -147788756, -1398538425, 776458563, 1631594430},
                {-549195409, 1695229090, 1742225546, -1614917326, -101911295, 368455117, -2036735807, -265488262,
                1056170036, 1953110996, -317472135, -1203556626, -1949391416, -1731811860},
                {-1639730685, 251060080, -2141463394, -1122074770},
                {61598907, 1274797391, 815343926, 253168475, 633430414, -100717211}, {1890870863, 50590204},
                {-109494576, -688946196}, new int[0], new int[0]};
        // trailingRows is rows shifted right by two rows, so trailingRows[k] equals rows[k - 2];
        // moving forward, each call lights row lightStep and every third call switches off the row
        // two steps behind.
        // The two empty rows at the end of rows let the last groups fade out before the sweep turns.
        int[][] trailingRows = {new int[0], new int[0], {2086102086, 514760283}, {1112766080, 466468292},
                {-1929716083, 1254163693, -1228483711, -2101971854, 1744933491},
                {-889925721, -1739546368, -1034380103, -7839875, 665701194, -745722321, 450905588, 1257707645,
                -304033317, -147788756, -1398538425, 776458563, 1631594430},
                {-549195409, 1695229090, 1742225546, -1614917326, -101911295, 368455117, -2036735807, -265488262,
                1056170036, 1953110996, -317472135, -1203556626, -1949391416, -1731811860},
                {-1639730685, 251060080, -2141463394, -1122074770},
                {61598907, 1274797391, 815343926, 253168475, 633430414, -100717211}, {1890870863, 50590204},
                {-109494576, -688946196}};
        int[] lit;
        // Going backward the lit row is two behind lightStep, wrapping: lightStep 1 lights
        // rows[10].
        if (lightForward) {
            lit = rows[lightStep];
        } else if (lightStep >= 2) {
            lit = rows[lightStep - 2];
        } else {
            lit = rows[lightStep - 2 + rows.length];
        }
        for (int i = 0; i < lit.length; i++) {
            GameObject actor;
            if ((actor = findActor(lit[i])) != null) {
                actor.setState((byte) 3);
            }
        }
        if (lightDelay < 2) {
            lightDelay++;
            return;
        }
        lightDelay = 0;
        int[] unlit;
        if (lightForward) {
            unlit = trailingRows[lightStep];
        } else if (lightStep >= trailingRows.length - 2) {
            // Going backward the row switched off is trailingRows[lightStep + 2], wrapping past
            // the end: lightStep 10 uses trailingRows[1].
            unlit = trailingRows[lightStep - trailingRows.length + 2];
        } else {
            unlit = trailingRows[lightStep + 2];
        }
        for (int i = 0; i < unlit.length; i++) {
            GameObject actor;
            if ((actor = findActor(unlit[i])) != null) {
                actor.setState((byte) 2);
            }
        }
        if (lightForward) {
            // Forward steps run from 0 to 10; at each end the sweep waits six more steps of three
            // calls before turning.
            if (lightStep < rows.length - 1) {
                lightStep++;
                return;
            }
            if (lightPause < 5) {
                lightPause++;
                return;
            }
            lightPause = 0;
            lightForward = false;
            return;
        }
        if (lightStep > 0) {
            lightStep--;
            return;
        }
        if (lightPause < 5) {
            lightPause++;
            return;
        }
        lightPause = 0;
        lightForward = true;
    }

    public final boolean isMusicOn() {
        return musicOn;
    }

    public final void setCreditsPhase(byte creditsPhase) {
        this.creditsPhase = creditsPhase;
    }

    public final void setSettingsPhase(byte settingsPhase) {
        this.settingsPhase = settingsPhase;
    }

    public final void setMainMenuPhase(byte mainMenuPhase) {
        this.mainMenuPhase = mainMenuPhase;
    }

    public final void setHelpPhase(byte helpPhase) {
        this.helpPhase = helpPhase;
    }

    public final void setLoadingPhase(byte loadingPhase) {
        this.loadingPhase = loadingPhase;
    }

    public final void setScoresPhase(byte scoresPhase) {
        this.scoresPhase = scoresPhase;
    }

    public final void setListViewPhase(byte listViewPhase) {
        this.listViewPhase = listViewPhase;
    }

    public final void setOptionsPhase(byte optionsPhase) {
        this.optionsPhase = optionsPhase;
    }

    public final void setIntroPhase(byte introPhase) {
        this.introPhase = introPhase;
    }

    public final void onEdgeHit(byte type, int ballId, int edgeId) {
        // Edge ids outside 0..slots.length - 1 are ignored without firing an event.
        if (edgeId >= 0 && edgeId <= slots.length - 1) {
            runEvents(edgeId, (byte) 0, 0);
            return;
        }
    }

    /**
     * Records a string end value on its block: type 0 stores it as last and type 1 as current. A
     * type-1 update that hasChanged reports runs the block's events.
     */
    public final void onRopeEvent(byte type, int ballId, int stringId, int value) {
        // stringId must be a valid index into stringBlocks; it is not range-checked here.
        int index = stringBlocks[stringId];
        Cell prop;
        if ((prop = blocks[index]) != null) {
            if (prop.id == 1635723971) {
                System.out.println("");
            }
            if (type == 0) {
                prop.last = value;
            } else if (type == 1) {
                prop.current = value;
            }
        }
        if (type == 1 && prop != null && prop.hasChanged()) {
            runEvents(index, (byte) 0, 1);
        }
    }

    // inserts thousands separators
    private String formatNumber(int value) {
        String result = "";
        String digits;
        int groupLength = chunkSize(digits = new StringBuffer().append("").append(value).toString());
        for (int i = 0; i < digits.length(); i++) {
            result = new StringBuffer().append(result).append(digits.substring(i, i + 1)).toString();
            // 1234567 has a first group of 1, so commas follow the first and fourth digits:
            // 1,234,567.
            if (i + 1 >= groupLength && (i + 1 - groupLength) % 3 == 0 && i + 1 < digits.length()) {
                result = new StringBuffer().append(result).append(",").toString();
            }
        }
        return result;
    }

    /**
     * A finished game returns to the main menu.
     */
    public final void onGameEnd() {
        setScreen((byte) 2);
    }

    /**
     * The menu background image, owned by menuController.
     */
    public final Image getBackgroundImage() {
        return menuController.backgroundImage;
    }

    /**
     * Set by GameScene whenever the 3D view changed; nothing reads it.
     */
    public boolean needsRedraw;

    /**
     * Passed to loadLevel by GameScene.advanceLevel; nothing writes it, so it stays 0.
     */
    public int levelId;

    /**
     * Ends the mode select of sub-state 4. The board already holds the chosen row and the table
     * stays loaded, so play goes on in sub-state 0; the level id is not read.
     */
    public final void loadLevel(int level) {
        setSubState((byte) 0);
    }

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

  /**
   * Holds the chosen option and an OnlineEntry for the online flow.
   */
  public static final class OnlineSession {
    public int selected;
    public OnlineEntry entry = new OnlineEntry();

    public void send(byte message) {
    }

    public void reset() {
    }
  }

  /**
   * Holds a Canvas reference for the online flow.
   */
  public static final class OnlineEntry {
    public Canvas canvas;
  }
}
