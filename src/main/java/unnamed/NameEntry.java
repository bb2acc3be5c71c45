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
     * Letter groups for digit keys 2 through 9; group 5 holds a '?' before 'O' and has four
     * entries.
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

    private int row;
    private int column;
    private char currentChar;
    public StringBuffer nameBuffer;
    public String title;
    public int score;
    ScreenListener listener;
    public KeyQueue keySource;
    public long startTime;
    private int[] scores;
    private String[] names;
    private int rank;
    public StarItem nextScreen = null;


    public final void setTitle(String title) {
        this.title = title;
    }

    /**
     * Writes the current score into the slot chosen by insertScore, then handles every pending
     * key.
     */
    public final void processInput() {
        scores[rank] = score;

        while (keySource.hasPending()) {
            final char ypos = keySource.readNext();
            // Only key events whose last code is 0 are handled.
            if (keySource.getLastCode() == 0) {
                // digit keys '2'..'9' pick a key group, repeated presses cycle its letters
                if (ypos >= '2' && ypos <= '9') {
                    // Maps '2'..'9' to rows 0..7; pressing the same digit again steps the column
                    // and wraps at the group's length.
                    int xpos = ypos - '2';
                    if (xpos != row) {
                        row = xpos;
                        column = 0;
                    }
                    else {
                        column = (column + 1) % KEY_LETTERS[row].length;
                    }
                }
                else if (ypos == 92 || ypos == 90 ) {
                    // confirm: store the name and save the high score table
                    nameBuffer.append(currentChar);
                    // The confirmed name includes the letter still being edited, appended just
                    // above.
                    names[rank] = (nameBuffer.toString());
                    NameEntry ne = this;
                    try {
                        ByteArrayOutputStream bas = new ByteArrayOutputStream();
                        final DataOutputStream fs = new DataOutputStream(bas);
                        StringBuffer s = new StringBuffer();
                        // Writes the whole five-entry table as one UTF string of score#name#
                        // pairs.
                        for (int i=0;i<5;i++) {
                            s.append(ne.scores[i]);
                            s.append("#");
                            s.append(ne.names[i]);
                            s.append("#");
                        }
                        fs.writeUTF(s.toString());
                        // Saving happens before close; any exception is swallowed and the screen
                        // still ends.
                        RecordStorage.save("highscores", bas);
                        fs.close();
                    }
                    catch (Exception e) {

                    }
                    nextScreen = new StarItem(this, score, startTime, title);
                    listener.screenFinished();
                }
                else if (ypos == 91) {
                    nextScreen = new StarItem(this, score, startTime, title);
                    listener.screenFinished();
                }
                else if (ypos == 95) {
                    // previous letter, wrapping to the last letter of the previous key
                    if (column > 0) {
                        column--;
                    }
                    else {
                        do {
                            row = row > 0 ? row - 1 : KEY_LETTERS.length - 1;
                        } while (KEY_LETTERS[row].length == 0);
                        column = KEY_LETTERS[row].length - 1;
                    }
                }
                else if (ypos == 96) {
                    // next letter, wrapping to the first letter of the next key
                    if (column < KEY_LETTERS[row].length - 1) {
                        column++;
                    }
                    else {
                        do {
                            row = row < KEY_LETTERS.length - 1 ? row + 1 : 0;
                        } while (KEY_LETTERS[row].length == 0);
                        column = 0;
                    }
                }
                else if (ypos == 94) {
                    // Names are capped at seven characters.
                    if (nameBuffer.length() < 7) {
                        nameBuffer.append(currentChar);
                    }
                }
                else if (ypos == 93) {
                    if (nameBuffer.length() > 0) {
                        // Moves the cursor back onto the deleted letter so it can be edited again.
                        locateKey(nameBuffer.charAt(nameBuffer.length() - 1), KEY_LETTERS);
                        nameBuffer.deleteCharAt(nameBuffer.length() - 1);
                    }
                }
                // Recomputed after every handled key so currentChar always matches row and column.
                currentChar = KEY_LETTERS[row][column];
            }
        }
    }

    private void locateKey(char ch, char[][] chs) {
        for (int i = 0; i < chs.length; i++) {
            for (int j = 0; j < chs[i].length; j++) {
                if (chs[i][j] == ch) {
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
     * Finds the first slot whose score is less than or equal to the new score; a score of zero
     * never qualifies.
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
            // Shifts lower entries down one place, dropping the fifth, and leaves the rank slot
            // blank.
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
     * Needs nextScreen to be set already, because it draws that screen's background.
     */
    public final void drawMessage(Graphics g, String s) {
        nextScreen.drawBackground(g);
        g.setClip(0, 0, 240, 320);
        TextSprite help0 = new TextSprite(s, 236, FontMetrics.fontHeight * 3, 3, FontMetrics.systemFont, true, GameCanvas.font);
        help0.setAlignment((byte) 3, 0, 0xffffff, 0);
        help0.draw(g, 0, 160);
        // Comparing the text itself decides between the help footer and the soft key bar.
        if (s.equals(GameCanvas.labels[KeyCodes.sendScorePromptLabel])) {
            TextSprite help1 = new TextSprite(GameCanvas.labels[KeyCodes.sendKeyHintLabel], 240, FontMetrics.fontHeight, 10, FontMetrics.systemFont, true, GameCanvas.font);
            help1.setAlignment((byte) 0, 0, 0xffffff, 0);
            help1.draw(g, 1, 320 - help1.lines.length * FontMetrics.fontHeight);

            TextSprite help2 = new TextSprite(GameCanvas.labels[KeyCodes.backLabel], 239, FontMetrics.fontHeight, 10, FontMetrics.systemFont, true, GameCanvas.font);
            help2.setAlignment((byte) 1, 0, 0xffffff, 0);
            help2.draw(g, 1, 320 - FontMetrics.fontHeight);
        }
        else {

            GameCanvas.instance.menuController.drawButtons(g, GameCanvas.labels[KeyCodes.softKeyOkLabel], GameCanvas.labels[KeyCodes.softKeyBackLabel]);
        }
    }

    /**
     * Expects at least nine characters in c; the marker sits under character num, 13 pixels per
     * step.
     */
    public final void drawNameEntry(Graphics g, char[] c, int num, String top) {
        nextScreen.drawBackground(g);
        final TextSprite[] letterLabels = new TextSprite[11];
        letterLabels[0] = new TextSprite(top, 240, FontMetrics.fontHeight * 3, 3, FontMetrics.systemFont, true, GameCanvas.font);
        letterLabels[0].setAlignment((byte) 3, 0, 0xffffff, 0);
        for (int i = 0; i < 9; i++) {
            letterLabels[i + 1] = new TextSprite("" + c[i], 240, FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, GameCanvas.font);
            letterLabels[i + 1].setAlignment((byte) 0, 0, 0xffffff, 0);
        }
        letterLabels[10] = new TextSprite("-", 240, FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, GameCanvas.font);
        letterLabels[10].setAlignment((byte) 0, 0, 0xffffff, 0);
        letterLabels[0].draw(g, 0, 10);
        letterLabels[1].draw(g, 68, 160);
        letterLabels[2].draw(g, 81, 160);
        letterLabels[3].draw(g, 94, 160);
        letterLabels[4].draw(g, 107, 160);
        letterLabels[5].draw(g, 120, 160);
        letterLabels[6].draw(g, 133, 160);
        letterLabels[7].draw(g, 146, 160);
        letterLabels[8].draw(g, 159, 160);
        letterLabels[9].draw(g, 172, 160);
        letterLabels[10].draw(g, 81 + (num - 1) * 13, 170);
        GameCanvas.instance.menuController.drawButtons(g, GameCanvas.labels[KeyCodes.softKeyOkLabel], GameCanvas.labels[KeyCodes.softKeyBackLabel]);
    }

    /**
     * Expects three characters in c; the marker moves 20 pixels per position.
     */
    public final void drawCodeEntry(Graphics g, char[] c, int number, String message) {
        nextScreen.drawBackground(g);
        TextSprite[] labels = new TextSprite[5];
        labels[0] = new TextSprite(message, 236, FontMetrics.fontHeight << 1, 2, FontMetrics.systemFont, true, GameCanvas.font);
        labels[0].setAlignment((byte) 3, 0, 0xffffff, 0);
        for (int i = 0; i < 3; i++) {
            labels[i + 1] = new TextSprite(new StringBuffer().append("").append(c[i]).toString(), 240, FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, GameCanvas.font);
            labels[i + 1].setAlignment((byte) 0, 0, 0xffffff, 0);
        }
        labels[4] = new TextSprite("-", 240, FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, GameCanvas.font);
        labels[4].setAlignment((byte) 0, 0, 0xffffff, 0);
        message.toCharArray();
        labels[0].draw(g, 0, 10);
        labels[1].draw(g, 100, 160);
        labels[2].draw(g, 120, 160);
        labels[3].draw(g, 140, 160);
        labels[4].draw(g, 120 + (number-1) * 20, 170);
        GameCanvas.instance.menuController.drawButtons(g, GameCanvas.labels[KeyCodes.softKeyOkLabel], GameCanvas.labels[KeyCodes.softKeyBackLabel]);
    }

}
