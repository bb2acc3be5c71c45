/*
 * Gathers, as public static ints and int arrays, the numeric text ids the game uses for menu rows,
 * captions, prompts and soft keys, so other classes can refer to a name instead of a raw number.
 * Arrays group the ids of one multi-row screen. Later fields alias earlier ones, either sharing
 * the same array object or copying an int value.
 */
package game;

public final class KeyCodes {
    public static int[] mainMenuLabels = new int[]{0, 1, 2, 3, 4, 5};
    public static int exitLabel = 6;
    public static int musicLabel = 8;
    public static int cameraLabel = 9;
    public static int topViewLabel = 10;
    public static int viewLabel = 11;
    public static int onLabel = 14;
    public static int offLabel = 15;
    public static int okLabel = 16;
    public static int backLabel = 17;
    public static int helpKeyCode = 18;
    /**
     * Holds 27 consecutive ids, 19 through 45, in ascending order.
     */
    public static int[] digitKeyCodes = new int[]{19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45};
    public static int helpTextLabel = 46;
    /**
     * The ids are not in ascending order, and they skip values that other fields use, such as 49
     * (STAR_SUBTITLE), 61 to 63 and 70 (the entry and name prompts). Reordering the array changes
     * which id sits at each index.
     */
    public static int[] creditLabels = new int[]{47, 48, 97, 98, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 64, 65, 66, 67, 68, 69, 71, 72, 73, 74, 75, 76, 77, 80, 84, 85, 96, 99};
    public static int enableSoundLabel = 101;
    public static int softRightKeyCode = 102;
    public static int[] goalLabels = new int[]{110, 111, 112, 113, 114};
    public static int goalCompleteLabel = 115;
    public static int[] pauseMenuLabels = new int[]{116, 117, 118, 119, 120};
    public static int keyCodeO = 122;
    public static int keyCodeP = 123;
    public static int keyCodeQ = 124;
    public static int titleLabel = 125;
    public static int playLabel = 126;
    public static int optionsLabel = 127;
    public static int scoreLabel = 128;
    public static int quitLabel = 129;
    public static int keyCodeW = 130;
    public static int newHighScoreLabel = 131;
    public static int keyCodeY = 132;
    public static int keyCodeZ = 133;
    public static int keyCodeAA = 134;
    public static int keyCodeAB = 135;
    public static int keyCodeAC = 136;
    public static int keyCodeAD = 137;
    public static int[] eventLabels = new int[]{138, 139, 140, 141, 142, 143};
    public static int keyCodeAE = 144;
    public static int keyCodeAF = 145;
    public static int keyCodeAG = 146;
    public static int softKeyOkLabel = 147;
    public static int softKeyBackLabel = 148;
    public static int keyCodeAJ = 149;
    public static int keyCodeAK = 150;
    public static int keyCodeAL = 151;
    public static int sendScorePromptLabel = 152;
    public static int keyCodeAN = 153;
    public static int keyCodeAO = 154;
    public static int sendKeyHintLabel = 155;
    /**
     * Line ids of /res/txt.lang for the menus, the HUD captions and the online score screens. The
     * main menu and pause menu rows reuse mainMenuLabels and pauseMenuLabels.
     */
    public static int[] menuItemIds = mainMenuLabels;
    /**
     * Static fields are initialised from top to bottom, so this alias works only because
     * pauseMenuLabels is declared above it. Both names refer to one array, so writing an element
     * through either name changes what the other sees.
     */
    public static int[] pauseMenuIds = pauseMenuLabels;
    public static int controlsLabel = 7;
    public static int pressToContinueLabel = 12;
    public static int loadingLabel = 13;
    public static int[] levelLabels = new int[]{86, 87, 88, 89, 90};
    public static int welcomeLabel = 91;
    public static int missionLabel = 92;
    public static int quitGamePromptLabel = 93;
    public static int mainMenuPromptLabel = 94;
    public static int SHOCKED = 95;
    public static int SPECIAL_TITLE = 100;
    public static int ENTER_NAME = 103;
    public static int rouletteStart = 104;
    public static int rouletteWin = 105;
    public static int[] results = new int[]{106, 107};
    public static int pressToPlayLabel = 108;
    public static int[] STAR_TITLES = new int[]{109, 121};
    public static int STAR_SUBTITLE = 49;
    public static int ENTRY_HINT_TEXT = 61;
    public static int CODE_PROMPT_TEXT = 62;
    public static int ENTRY_START_TEXT = 63;
    public static int NAME_PROMPT_TEXT = 70;
    /**
     * These four copy the int value when the class is initialised. Assigning sendScorePromptLabel,
     * softKeyOkLabel or softKeyBackLabel later does not update them. STAR_RIGHT_SOFTKEY and
     * RANKING_SOFTKEY_TEXT both start as 148.
     */
    public static int ENTRY_STATUS_TEXT = sendScorePromptLabel;
    public static int STAR_LEFT_SOFTKEY = softKeyOkLabel;
    public static int STAR_RIGHT_SOFTKEY = softKeyBackLabel;
    public static int RANKING_SOFTKEY_TEXT = softKeyBackLabel;

    
}
