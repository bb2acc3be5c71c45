/*
 * Drives a high-score name entry screen on a phone keypad and draws the related message and
 * code-entry screens. insertScore first opens a slot in a five-entry score table and records its
 * rank. processInput then drains the key queue: digit and step keys choose a letter, letters are
 * appended to the name, and on confirm the table is serialized and saved under "highscores". Both
 * confirm and cancel create nextScreen and notify the listener. The draw methods paint over
 * nextScreen's background, so nextScreen must already be assigned; it starts null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import game.FontMetrics;
import game.GameCanvas;
import game.KeyCodes;
import game.TextSprite;
import javax.microedition.lcdui.Graphics;

public final class NameEntry {

    /**
     * Letter groups indexed by row: digit key '2' selects row 0 and '9' selects row 7. Each row
     * holds three or four characters.
     */
    private static char[][] KEY_LETTERS = new char[][] {
            new char[] { 'A', 'B', 'C' },
            new char[] { 'D', 'E', 'F' },
            new char[] { 'G', 'H', 'I' },
            new char[] { 'J', 'K', 'L' },
            new char[] { 'M', 'N', '?', 'O' },
            new char[] { 'P', 'Q', 'R', 'S' },
            new char[] { 'T', 'U', 'V' },
            new char[] { 'W', 'X', 'Y', 'Z' }
    };

    /**
     * row and column select a letter in KEY_LETTERS, and currentChar holds that letter after each
     * handled key.
     */
    private int row;
    private int column;
    private char currentChar;
    public StringBuffer nameBuffer;
    public String rankingUrl;
    public int score;
    ScreenListener listener;
    public KeyQueue keySource;
    public long startTime;
    /**
     * Parallel five-slot tables, best first; rank is the slot opened by insertScore.
     */
    private int[] scores;
    private String[] names;
    private int rank;
    public StarItem nextScreen = null;


    public final void setRankingUrl(String rankingUrl) {
        this.rankingUrl = rankingUrl;
    }

    public final void processInput() {
        // Writes the score into the slot that insertScore blanked to 0. Without an earlier
        // insertScore, rank is 0 and the top slot is overwritten.
        scores[rank] = score;

        while (keySource.hasPending()) {
            final char key = keySource.readNext();
            // Only keys whose last type is 0 are handled; any other key is read and dropped, so
            // the queue still empties.
            if (keySource.getLastType() == 0) {
                // digit keys '2'..'9' pick a key group, repeated presses cycle its letters
                if (key >= '2' && key <= '9') {
                    // Pressing a new digit starts at its first letter, and repeating it cycles the
                    // letters: '6' gives 'M', then 'N', '?', 'O', and back to 'M'.
                    int newRow = key - '2';
                    if (newRow != row) {
                        row = newRow;
                        column = 0;
                    }
                    else {
                        column = (column + 1) % KEY_LETTERS[row].length;
                    }
                }
                else if (key == '\\' || key == 'Z' ) {
                    // confirm: store the name and save the high score table
                    nameBuffer.append(currentChar);
                    // The selected letter is appended before saving, so a name built with seven
                    // '^' presses ends up eight characters long.
                    names[rank] = (nameBuffer.toString());
                    try {
                        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                        final DataOutputStream dataStream = new DataOutputStream(byteStream);
                        // The table is flattened as score#name# for each of the five slots and
                        // written as one UTF string. Slots never filled hold null names, which
                        // StringBuffer writes as "null".
                        StringBuffer s = new StringBuffer();
                        for (int i=0;i<5;i++) {
                            s.append(this.scores[i]);
                            s.append("#");
                            s.append(this.names[i]);
                            s.append("#");
                        }
                        dataStream.writeUTF(s.toString());
                        // Any exception while writing or saving is caught and ignored, and the
                        // screen still moves on below.
                        RecordStorage.save("highscores", byteStream);
                        dataStream.close();
                    }
                    catch (Exception e) {

                    }
                    nextScreen = new StarItem(this, score, startTime, rankingUrl);
                    listener.screenFinished();
                }
                else if (key == '[') {
                    // Leaves without saving, though the in-memory table already holds the score
                    // written at the top of this method.
                    nextScreen = new StarItem(this, score, startTime, rankingUrl);
                    listener.screenFinished();
                }
                else if (key == '_') {
                    // previous letter, wrapping to the last letter of the previous key
                    if (column > 0) {
                        // From the first letter of row 0 this wraps to row 7, column 3 ('Z'); the
                        // do-while would skip any group with no letters.
                        column--;
                    }
                    else {
                        do {
                            row = row > 0 ? row - 1 : KEY_LETTERS.length - 1;
                        } while (KEY_LETTERS[row].length == 0);
                        column = KEY_LETTERS[row].length - 1;
                    }
                }
                else if (key == '`') {
                    // next letter, wrapping to the first letter of the next key
                    if (column < KEY_LETTERS[row].length - 1) {
                        // From 'Z' at row 7, column 3 this wraps to row 0, column 0 ('A').
                        column++;
                    }
                    else {
                        do {
                            row = row < KEY_LETTERS.length - 1 ? row + 1 : 0;
                        } while (KEY_LETTERS[row].length == 0);
                        column = 0;
                    }
                }
                else if (key == '^') {
                    // This key only lengthens names up to seven characters.
                    if (nameBuffer.length() < 7) {
                        nameBuffer.append(currentChar);
                    }
                }
                else if (key == ']') {
                    if (nameBuffer.length() > 0) {
                        // Moves the selector onto the removed letter's key before deleting it, so
                        // the deleted letter becomes the current choice again.
                        locateKey(nameBuffer.charAt(nameBuffer.length() - 1), KEY_LETTERS);
                        nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    }
                }
                // Runs after every type-0 key, including unrecognized ones, keeping currentChar
                // matched to row and column.
                currentChar = KEY_LETTERS[row][column];
            }
        }
    }

    /**
     * Sets row and column to the first group position holding ch; if no group holds it, both keep
     * their values.
     */
    private void locateKey(char ch, char[][] groups) {
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < groups[i].length; j++) {
                if (groups[i][j] == ch) {
                    row = i;
                    column = j;
                    return;
                }
            }
        }
    }

    public NameEntry(ScreenListener listener) {
        this.listener = listener;
        keySource = new KeyQueue();
        scores = new int[5];
        names = new String[5];
    }

    /**
     * Finds the first slot whose score is not above the new positive score, so a tie ranks above
     * the older entry. For {500, 300, 200, 0, 0} and score 300, rank is 1; lower entries shift
     * down and the last is dropped, giving {500, 0, 300, 200, 0}. Returns false when the score is
     * 0 or less, or below all five.
     */
    public final boolean insertScore() {
        boolean available = false;
        for (int i = 0; i < 5; i++) {
            if (score > 0 && score >= scores[i]) {
                available = true;
                rank = i;
                break;
            }
        }
        if (available) {
            for (int i = 4; i > rank; i--) {
                scores[i] = scores[i - 1];
                names[i] = names[i - 1];
            }
            scores[rank] = 0;
            names[rank] = "";
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Draws inside a 240 by 320 clip, with the message text starting at y 160.
     */
    public final void drawMessage(Graphics g, String message) {
        nextScreen.drawBackground(g);
        g.setClip(0, 0, 240, 320);
        TextSprite messageText = new TextSprite(message, 236, FontMetrics.fontHeight * 3, 3, FontMetrics.systemFont, true, GameCanvas.font);
        messageText.setAlignment((byte) 3, 0, 0xffffff, 0);
        messageText.draw(g, 0, 160);
        // The send-score prompt gets its own two soft-key hints at the bottom, the left one raised
        // by its wrapped line count. Any other message gets the standard OK and Back buttons.
        if (message.equals(GameCanvas.labels[KeyCodes.sendScorePromptLabel])) {
            TextSprite leftSoftKeyText = new TextSprite(GameCanvas.labels[KeyCodes.sendKeyHintLabel], 240, FontMetrics.fontHeight, 10, FontMetrics.systemFont, true, GameCanvas.font);
            leftSoftKeyText.setAlignment((byte) 0, 0, 0xffffff, 0);
            leftSoftKeyText.draw(g, 1, 320 - leftSoftKeyText.lines.length * FontMetrics.fontHeight);

            TextSprite rightSoftKeyText = new TextSprite(GameCanvas.labels[KeyCodes.backLabel], 239, FontMetrics.fontHeight, 10, FontMetrics.systemFont, true, GameCanvas.font);
            rightSoftKeyText.setAlignment((byte) 1, 0, 0xffffff, 0);
            rightSoftKeyText.draw(g, 1, 320 - FontMetrics.fontHeight);
        }
        else {

            GameCanvas.instance.menuController.drawButtons(g, GameCanvas.labels[KeyCodes.softKeyOkLabel], GameCanvas.labels[KeyCodes.softKeyBackLabel]);
        }
    }

    /**
     * Shows the nine characters c[0..8] 13 pixels apart from x 68. The '-' marker at 81 + (cursor
     * - 1) * 13 = 68 + cursor * 13 sits under c[cursor], so cursor is a zero-based index, and c
     * needs at least nine entries.
     */
    public final void drawSymbolEntry(Graphics g, char[] c, int cursor, String prompt) {
        nextScreen.drawBackground(g);
        final TextSprite[] labels = new TextSprite[11];
        labels[0] = new TextSprite(prompt, 240, FontMetrics.fontHeight * 3, 3, FontMetrics.systemFont, true, GameCanvas.font);
        labels[0].setAlignment((byte) 3, 0, 0xffffff, 0);
        for (int i = 0; i < 9; i++) {
            labels[i + 1] = new TextSprite("" + c[i], 240, FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, GameCanvas.font);
            labels[i + 1].setAlignment((byte) 0, 0, 0xffffff, 0);
        }
        labels[10] = new TextSprite("-", 240, FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, GameCanvas.font);
        labels[10].setAlignment((byte) 0, 0, 0xffffff, 0);
        labels[0].draw(g, 0, 10);
        labels[1].draw(g, 68, 160);
        labels[2].draw(g, 81, 160);
        labels[3].draw(g, 94, 160);
        labels[4].draw(g, 107, 160);
        labels[5].draw(g, 120, 160);
        labels[6].draw(g, 133, 160);
        labels[7].draw(g, 146, 160);
        labels[8].draw(g, 159, 160);
        labels[9].draw(g, 172, 160);
        labels[10].draw(g, 81 + (cursor - 1) * 13, 170);
        GameCanvas.instance.menuController.drawButtons(g, GameCanvas.labels[KeyCodes.softKeyOkLabel], GameCanvas.labels[KeyCodes.softKeyBackLabel]);
    }

    /**
     * Uses the same layout for three characters 20 pixels apart from x 100. The marker at 120 +
     * (cursor - 1) * 20 sits under c[cursor]; for example, cursor 2 gives x 140.
     */
    public final void drawCodeEntry(Graphics g, char[] c, int cursor, String prompt) {
        nextScreen.drawBackground(g);
        TextSprite[] labels = new TextSprite[5];
        labels[0] = new TextSprite(prompt, 236, FontMetrics.fontHeight << 1, 2, FontMetrics.systemFont, true, GameCanvas.font);
        labels[0].setAlignment((byte) 3, 0, 0xffffff, 0);
        for (int i = 0; i < 3; i++) {
            labels[i + 1] = new TextSprite(new StringBuffer().append("").append(c[i]).toString(), 240, FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, GameCanvas.font);
            labels[i + 1].setAlignment((byte) 0, 0, 0xffffff, 0);
        }
        labels[4] = new TextSprite("-", 240, FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, GameCanvas.font);
        labels[4].setAlignment((byte) 0, 0, 0xffffff, 0);
        prompt.toCharArray();
        labels[0].draw(g, 0, 10);
        labels[1].draw(g, 100, 160);
        labels[2].draw(g, 120, 160);
        labels[3].draw(g, 140, 160);
        labels[4].draw(g, 120 + (cursor-1) * 20, 170);
        GameCanvas.instance.menuController.drawButtons(g, GameCanvas.labels[KeyCodes.softKeyOkLabel], GameCanvas.labels[KeyCodes.softKeyBackLabel]);
    }

}
