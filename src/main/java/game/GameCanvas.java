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

/**
 * Main canvas and game controller. The constructor loads text, images, font, scores and settings,
 * then publishes itself through the static instance field.
 */
public final class GameCanvas extends ScreenListener implements LightSink, Runnable {
  public static BitmapFont font;
  public GameObject[] actors;
  private Cell2[] slots;
  public InputState ballController;
  boolean running;
  public int panelX;
  public int level;
  private int mapWidth;
  private int frameCounter;
  private GameObject currentLayer;
  private GameObject[] buttons = new GameObject[2];
  public Walker gameState;
  private SpriteAnimator animation;
  private Image backBuffer;
  private int ballX;
  private int ballY;
  private Vector commands = new Vector();
  private int argIndex;
  private byte keyCode;
  public byte language;
  public byte phase2;
  private int idleFrames = 0;
  private byte savedMode;
  private byte prevScriptPos;
  private int bonus;
  private boolean active;
  private String title;
  private TextSprite activeSprite;
  private int combo;
  private boolean busy;
  private boolean finished;
  private int maxCount;
  private byte flipperState;
  private Object[][][] eventActions;
  private Object[][][] bumperLayout;
  private Object[][][] altScripts;
  private Vector activeBalls;
  private Vector choiceSources;
  private Object[][][] frameData;
  private Object[][][] frames;
  private Object[][][] altFrames;
  public byte lastGameState;
  public byte gameState2 = 0;
  public byte bgTile;
  public byte fgTile;
  public byte bgMode;
  public byte fgMode;
  public byte energy;
  public byte previousDisplayState;
  private byte entryPhase;
  private short cursor2;
  public byte helpPhase;
  public byte gap;
  public byte introPhase;
  public byte creditsPhase;
  public byte listViewPhase;
  public byte mainMenuPhase;
  public byte optionsPhase;
  public byte settingsPhase;
  long elapsedTime;
  private Image backgroundImage;
  private Image commaImage;
  private int digitWidth;
  private int digitHeight;
  private int commaWidth;
  private int counter;
  private int cursorY2;
  private boolean active2 = true;
  public boolean firstMenuBuild = true;
  private Image sideImage;
  private Image[] logoImages;
  private SpriteAnimator splashLabel;
  private int[] logoDelays;
  private byte logoIndex;
  private byte logoTicks;
  boolean repaintRunning;
  public byte fadeStep;
  private boolean invertColors;
  public TextSprite infoText;
  public TextSprite creditsText;
  public int margin = 12;
  private byte slideDirection;
  private byte comboLevel;
  private String codeText;
  private int scoreOffset;
  private int tickerTimer;
  private int textWidth;
  private int tickerPhase;
  private int popupTimer;
  private byte launchPower;
  private int plungerY;
  private int plungerSpeed;
  private boolean blinkOn2 = true;
  int stage;
  int tableIndex;
  private int scoreTimer;
  public MenuScreen menuController;
  public GameScene audio;
  public Puzzle board;
  private int[] highScores2 = new int[20];
  public int[] startPositions;
  private int scrollY;
  private int boardX = FixedMath.toFixed(225);
  private int boardY = FixedMath.toFixed(375);
  public Vec2 canvasBuffer = new Vec2(FixedMath.ONE * 5, FixedMath.ONE * 5);
  public final int menuTextIndex = FixedMath.toFixed(226);
  public final int helpTextIndex = FixedMath.toFixed(392);
  GameObject[] bonusObjects;
  private Cell[] blocks;
  private int[] bounceTimes;
  public static String[] labels;
  public boolean muted;
  private GameObject dialogTarget;
  public boolean transitionPending;
  private Cell2[] lights;
  private int lastScore;
  Image[] effectImages;
  SpriteAnimator backBuffer2;
  private PlayField activeDialog;
  GameObject[] menuButtons;
  public static boolean debugMode;
  public static boolean blinkPhase;
  private int flashTimer;
  private int blinkTimer;
  int ballBounces;
  public static GameCanvas instance;
  private String titleText;
  private String playText;
  private String optionsText;
  private String scoreText;
  private String quitText;
  private String aboutText;
  private String[] eventTexts;
  private long frameStart;
  private long lastTick;
  private Image leftFlipperImage;
  private Image buttonImage;
  private Image noImage;
  private Image yesImage;
  private Image noOnImage;
  private Image yesOnImage;
  public boolean paused;
  private int bgColor;
  private int fadeTicks;
  private Image leftHudImage;
  private Image pausePressedImage;
  private Image pauseUnpressedImage;
  private Image leftKeyImage;
  private Image rightKeyImage;
  private Image leftKeyOn;
  private Image leftKeyOff;
  private Image rightKeyOn;
  private Image rightKeyOff;
  private boolean canAdvance;
  public byte scrollTop;
  public byte scoresPhase;
  public int[] highScores;
  public String[] highNames;
  public int visibleRows;
  private int[] defaultScores;
  private boolean hiScoreNew;
  private int comboMultiplier;
  private StringBuffer nameBuffer;
  private int cursorPos;
  private int charIndex;
  private int currentChar;
  private int cursorBlinkTimer;
  private boolean cursorVisible;
  private Image arrowUp;
  private Image arrowDown;
  private Image arrowLeft;
  private Image arrowRight;
  private Image okImage;
  public byte cameraType;
  private static String platformUrl;
  private static String urlHighScore;
  public boolean autoRepeat;
  private byte eventPhase;
  private byte eventTimer;
  private boolean blinkOn;
  private int eventType;
  private String[] slotSymbols;
  private int[] slotValues;
  private int revealedCount;
  private int matchIndex;
  private byte slotPhase;
  private int slotTimer;
  private int slotFrames;
  private byte jackpotState;
  private int jackpotValue;
  private String rouletteMessage;
  private Music currentScreen;
  public Music backButton;
  Music commandMenu;
  private int lightStep;
  private int lightDelay;
  private int lightPause;
  private boolean lightForward;

  static {
    new Gauge();
    platformUrl = null;
    urlHighScore = null;
  }

  public GameCanvas() {
    new StringBuffer();
    this.bgColor = 6752007;
    this.highScores = new int[8];
    this.highNames = new String[8];
    this.defaultScores = new int[] { 50000000, 20000000, 10000000, 7000000, 5000000, 3000000, 2000000, 1000000 };
    // initial name entry: three copies of the first letter
    this.nameBuffer = new StringBuffer(new StringBuffer().append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
        .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1))
        .append("ABCDEFGHIJKLMNOPQRSTUVWXYZ ".substring(0, 1)).toString());
    this.cursorVisible = true;
    this.slotSymbols = new String[] { "J", "Q", "K", "JJ", "QQ", "KK", "JJJ", "QQQ", "KKK" };
    this.revealedCount = 1;
    this.lightForward = true;

    // The labels table must be loaded before resolveStrings or any labels lookup below, because
    // both index this static array.
    labels = new ResourceLoader().loadLanguage("/res/txt.lang");

    {
      // All four pad images share one try with the pause images, so the first failing load leaves
      // that image and every later one null.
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

    // The HUD starts on the unpressed pause image, which is null if its load failed.
    this.leftHudImage = this.pauseUnpressedImage;

    this.setLeftKeyImage(false);
    this.setRightKeyImage(false);

      // The font is static, so it is read only once, by the first instance constructed; later
      // instances reuse it.
      if (font == null) {
      font = new BitmapFont(new DataInputStream(this.getClass().getResourceAsStream("/res/font.ssf")));
      // Line height is ascent plus descent, for example 9 + 3 = 12.
      FontMetrics.fontHeight = font.getAscent() + font.getDescent();
    }

    this.loadHighScores();

      GameCanvas self = this;

    try {

      if(Pinball.pinball != null)
        platformUrl = Pinball.pinball.getAppProperty("URL_ECAP_GMG");

      // Auto-repeat is enabled only when the property is present and is neither "0" nor empty.
      if(platformUrl == null || platformUrl.equals("0") || platformUrl.equals("")) {
        self.autoRepeat = false;
      } else {
        self.autoRepeat = true;
      }

      urlHighScore = Pinball.pinball.getAppProperty("URL_HS_ONLINE");

      if(urlHighScore != null) {
        self.showMessage(urlHighScore);
      } else {
        FontMetrics.paused = false;
      }

    }catch (Exception e) {
      e.printStackTrace();
      self.autoRepeat = false;
    }

    KeyState.reset();

    GameCanvas self3 = this;

      try {
      self3.logoImages = new Image[] {
        Image.createImage("/res/logo.png"),
        Image.createImage("/res/logo1.png")
      };
    } catch (IOException e) {
      e.printStackTrace();
    }

      // There is one delay per logo image, and both arrays must stay the same length. The delays
      // are set even when logoImages could not be loaded and stayed null.
      self3.logoDelays = new int[] { 90, 90 };

      // menuController and board are assigned only after this call.
      self3.setState2((byte) 5);

    menuController = new MenuScreen(this);

    board = new Puzzle(this);

      GameCanvas self2 = this;
      SettingsStore alias = new SettingsStore();

    try {
      alias.open("cameraType");

      String bvalue = "0";
      SettingsStore alias2 = alias;
      byte[] buffer = null;

          String av;

      // Only the first byte of the stored string is kept. A stored "1" gives cameraType 49, the
      // character code, not 1.
      if((av = SettingsStore.get(bvalue)) != null) buffer = av.getBytes();
      byte[] bav = buffer;

      if(buffer != null) {
        self2.cameraType = bav[0];
      } else {
        self2.cameraType = 0;
      }

      alias.close();

    } catch (RecordStoreNotFoundException unused) {
    } catch (RecordStoreFullException unused2) {
    } catch (RecordStoreException unused3) {}

      System.gc();
    // instance is set only after all loading above. Code reached from this constructor up to here
    // still sees the previous value of instance.
    instance = this;

    this.titleText = labels[KeyCodes.keyCodeR];
    this.playText = labels[KeyCodes.keyCodeS];
    this.optionsText = labels[KeyCodes.keyCodeT];
    this.scoreText = labels[KeyCodes.keyCodeU];
    this.quitText = labels[KeyCodes.keyCodeV];
    // digitKeyCodes must hold at least 25 keys for index 24.
    this.aboutText = resolveStrings(KeyCodes.digitKeyCodes)[24];

      resolveStrings(KeyCodes.spriteIdsB);

      this.eventTexts = resolveStrings(KeyCodes.spriteIdsE);

    resolveStrings(KeyCodes.digitKeyCodes);
  }

  /**
   * Returns the labels entries for keys in the same order and length. An empty array gives an
   * empty result. It throws if labels is not yet loaded or a key is outside the labels array.
   */
  public static String[] resolveStrings(int[] keys) {
    String[] result = new String[keys.length];

    for(int i = 0; i < result.length; i++)
      result[i] = labels[keys[i]];

    return result;
  }

}
