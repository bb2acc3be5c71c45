package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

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

    /** Spacing goes between glyphs only; a space is spaceWidth, an unknown char is 0 wide. */
    @Test
    public void measureAddsSpacingBetweenGlyphs() throws IOException {
        BitmapFont font = font();
        assertEquals(5 + 1 + 3, font.measure("AB".toCharArray()));
        assertEquals(5 + 1 + 4 + 1 + 3, font.measure("A B".toCharArray()));
        assertEquals(5 + 1 + 0, font.measure("A?".toCharArray()));
    }

    /** Lines break at newlines and before a word that passes the width; pages round up. */
    @Test
    public void pagerWrapsAndPages() throws IOException {
        BitmapFont font = font();
        short[][] lines = font.wrapLines("AB AB\nA", 20);
        assertEquals(3, lines.length);
        assertEquals(9, lines[0][2]);
        assertEquals(3, lines[1][0]);
        assertEquals(4, lines[1][1]);

        // two lines of 9 px per page
        TextPager pager = new TextPager(new String[] {"AB AB", "A", "B"}, 20, 18, font);
        assertEquals(4, pager.lines.length);
        assertEquals(2, pager.pageCount);
        assertFalse(pager.nextPage());
        assertEquals(1, pager.currentPage);
        assertTrue(pager.nextPage());
        assertEquals(1, pager.currentPage);
    }
}
