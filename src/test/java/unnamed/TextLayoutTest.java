package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class TextLayoutTest {

    /**
     * A font of 'A' (5 px) and 'B' (3 px), spacing 1, space 4, ascent 7 + descent 2. No atlas
     * follows, so the font has no image (its load error is printed); measuring needs none.
     */
    private static BitmapFont font() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {0, 2, 0, 0, 5, 7, 0, 7, 5, 0, 3, 7, 0, 7, 7, 1, 2, 4, 2});
        out.writeChar('A');
        out.write(new byte[] {1, 0});
        out.writeChar('B');
        out.write(new byte[] {1, 1});
        return new BitmapFont(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** Draws nothing; logs where each clip and image is placed. */
    private static final class Log extends Graphics {
        final StringBuffer text = new StringBuffer();

        public void setClip(int x, int y, int width, int height) {
            text.append("clip ").append(x).append(',').append(y).append(' ');
        }

        public void drawImage(Image image, int x, int y, int anchor) {
            text.append("image ").append(x).append(',').append(y).append(' ');
        }
    }

    /** Spacing goes between glyphs only; a space is spaceWidth, an unknown char is 0 wide. */
    @Test
    public void measureAddsSpacingBetweenGlyphs() throws IOException {
        BitmapFont font = font();
        assertEquals(5 + 1 + 3, font.measure("AB".toCharArray()));
        assertEquals(5 + 1 + 4 + 1 + 3, font.measure("A B".toCharArray()));
        // '?' has no glyph and measures 0, but the spacing after 'A' still counts: 5 + 1 + 0.
        assertEquals(5 + 1 + 0, font.measure("A?".toCharArray()));
    }

    /** Lines break at newlines and before a word that passes the width; pages round up. */
    @Test
    public void pagerWrapsAndPages() throws IOException {
        BitmapFont font = font();
        // "AB AB" is 9 + 1 + 4 + 1 + 9 = 24 px, over 20, so the second word wraps, and the newline
        // starts a third line.
        short[][] lines = font.wrapLines("AB AB\nA", 20);
        assertEquals(3, lines.length);
        assertEquals(9, lines[0][2]);
        // The second "AB" is chars 3 and 4 of the text.
        assertEquals(3, lines[1][0]);
        assertEquals(4, lines[1][1]);

        // two lines of 9 px per page
        TextPager pager = new TextPager(new String[] {"AB AB", "A", "B"}, 20, 18, font);
        // "AB AB" gives two lines and "A" and "B" one each. At 18 px and 9 px per line, 2 lines
        // fit a page, so 4 lines make 2 pages.
        assertEquals(4, pager.lines.length);
        assertEquals(2, pager.pageCount);
        // From the first page nextPage turns to page 1 and gives false. On the last page it gives
        // true and stays there.
        assertFalse(pager.nextPage());
        assertEquals(1, pager.currentPage);
        assertTrue(pager.nextPage());
        assertEquals(1, pager.currentPage);
    }

    /** Bottom-anchored wrapped text ends where a bottom-anchored string does (glyph cell = baseline - 7). */
    @Test
    public void wrappedTextAtTheBottomAnchor() throws IOException {
        BitmapFont font = font();
        Log wrapped = new Log();
        font.drawWrapped(wrapped, "A\nA", 0, 100, 50, 100, Graphics.BOTTOM | Graphics.LEFT);
        Log line = new Log();
        font.drawString(line, "A", 0, 100, Graphics.BOTTOM | Graphics.LEFT);
        // Lines are 9 px apart. The last cell sits at 100 - 9 = 91, like the single string, and
        // the first sits at 82.
        assertEquals("clip 0,82 image 0,82 clip 0,91 image 0,91 ", wrapped.text.toString());
        assertEquals("clip 0,91 image 0,91 ", line.text.toString());
    }

    /** Symbol indices run to 255: a char drawn from symbol 128 (9 px) is measured and drawn. */
    @Test
    public void symbolIndexAbove127() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // (byte) 129 and (byte) 128 are negative as signed Java bytes; this works only if the font
        // reads them unsigned.
        out.write(new byte[] {0, (byte) 129});
        for (int i = 0; i < 129; i++)
            out.write(new byte[] {0, 0, (byte) (i == 128 ? 9 : 5), 7, 0, 7});
        out.write(new byte[] {7, 1, 2, 4, 1});
        out.writeChar('C');
        out.write(new byte[] {1, (byte) 128});
        BitmapFont font = new BitmapFont(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(9, font.measure("C".toCharArray()));
        // drawString gives 10 here, one more than the measured 9.
        assertEquals(10, font.drawString(new Log(), "C", 0, 0, 0));
    }

    /**
     * A region at an offset of a larger image, anchored RIGHT or BOTTOM: the clip ends at the
     * destination and the image pixel at the clip's corner is the offset (image 30x30).
     */
    @Test
    public void regionAnchoredRightOrBottom() {
        // Only the size is needed, since Log ignores the pixels.
        Image image = new Image() {
            public int getWidth() { return 30; }
            public int getHeight() { return 30; }
        };
        Log right = new Log();
        ImageDrawer.drawImageAnchored(right, image, 100, 50, 10, 0, 10, 10, Graphics.TOP | Graphics.RIGHT);
        // image left edge at 90 - 10 = 80, so its right edge at 110
        assertEquals("clip 90,50 image 110,50 ", right.text.toString());
        Log bottom = new Log();
        ImageDrawer.drawImageAnchored(bottom, image, 100, 50, 0, 10, 10, 10, Graphics.BOTTOM | Graphics.LEFT);
        // With BOTTOM the clip ends at 50, so it starts at 40. The image bottom is 40 - 10 + 30 =
        // 60, which puts image row 10 at the clip's top.
        assertEquals("clip 100,40 image 100,60 ", bottom.text.toString());
    }
}
