package game;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class TextSpriteTest {

    /** Records each string drawn with its y. */
    static final class Recorder extends Graphics {
        final List<String> drawn = new ArrayList<String>();

        public void drawString(String s, int x, int y, int anchor) {
            // Only the text and y are kept; x and anchor are ignored.
            drawn.add(s + "@" + y);
        }

        public void setColor(int rgb) {
        }

        public void setFont(Font font) {
        }
    }

    /** Unpaged text with a shadow amount draws each letter on its own, bobbing up and down. */
    @Test
    public void shadowAmountMakesTheLettersBob() throws Exception {
        // Needed before Font.getDefaultFont() is measured.
        Emu.start(); // the emulator's device measures the fonts
        TextSprite text = new TextSprite("abc", 200, 10, 1, Font.getDefaultFont(), false, null);
        // Shadow amount 2 moves the letters to y - 2, y and y + 2: 18, 20 and 22 for y = 20.
        text.setAlignment((byte) 0, -1, 0xffffff, 2);
        Recorder g = new Recorder();
        text.draw(g, 0, 20);
        assertEquals("[a@18, b@20, c@22]", g.drawn.toString());
    }
}
