/*
 * Opens the packaged resources from the classpath and reads them with the program's own loaders,
 * plus a bare PNG header read, to check that each file the drawing and 3D code relies on is
 * present and has the shape that code needs. open fails the test with the path as message when a
 * resource is missing, so later checks can assume a stream. The checks cover label text against
 * font glyphs, sprite sequence entries, scene node names with one animation's end, and image
 * sizes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** The shipped resources, read by the program's own loaders (no lcdui display needed). */
public class ResourcesTest {

    private static DataInputStream open(String path) {
        InputStream in = ResourcesTest.class.getResourceAsStream(path);
        assertNotNull(path, in);
        return new DataInputStream(in);
    }

    /** Width and height from a PNG's IHDR. */
    private static int[] size(String path) throws IOException {
        DataInputStream in = open(path);
        // A PNG starts with an 8-byte signature, then the IHDR chunk's 4-byte length and 4-byte
        // type, so width and height are the two big-endian ints at offset 16, which is how readInt
        // reads them.
        in.skipBytes(16);
        int[] wh = {in.readInt(), in.readInt()};
        in.close();
        return wh;
    }

    /** txt.lang fills all 156 labels, and every character of them has a glyph in each font. */
    @Test
    public void labelsAndFontsLoad() {
        String[] labels = new ResourceLoader().loadLanguage("/res/txt.lang");
        assertEquals(156, labels.length);
        String[] fonts = {"/res/font.ssf", "/res/res_3d/font_white.ssf", "/res/res_3d/font_orange.ssf"};
        for (int f = 0; f < fonts.length; f++) {
            BitmapFont font = new BitmapFont(open(fonts[f]));
            assertTrue(font.getAscent() + font.getDescent() > 0);
            for (int i = 0; i < labels.length; i++) {
                assertNotNull("label " + i, labels[i]);
                // The digits and ,.:%- are appended to each label so every font is checked for
                // them too.
                String text = labels[i] + "0123456789,.:%-";
                for (int k = 0; k < text.length(); k++) {
                    char c = text.charAt(k);
                    // measure gives 0 for a character the font has no glyph for (see
                    // TextLayoutTest), so a positive width proves the glyph exists; a space is
                    // exempt.
                    assertTrue(fonts[f] + " '" + c + "'", c == ' ' || font.measure(new char[] {c}) > 0);
                }
            }
        }
    }

    /** The sprite sequences the code plays exist: display 0, 1 and 8, timeMachine 0..9, Loading 0. */
    @Test
    public void spritesHaveTheSequencesPlayed() throws IOException {
        String[] files = {"/res/display.dat", "/res/timeMachine.dat", "/res/res_3d/Loading.dat"};
        int[][] sequences = {{0, 1, 8}, {0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, {0}};
        for (int f = 0; f < files.length; f++) {
            SpriteData data = new SpriteData();
            data.load(open(files[f]));
            for (int s = 0; s < sequences[f].length; s++) {
                // Element 0 of each played sequence must be a valid index into partRecords.
                int frame = data.getElement(sequences[f][s], 0);
                assertTrue(files[f] + " " + sequences[f][s], frame >= 0 && frame < data.partRecords.length);
            }
        }
    }

    /** table.xml names the seven nodes Scene asks for; arm_out runs to its end. */
    @Test
    public void sceneIndexAndArmAnimation() {
        SceneFile file = new SceneFile("/res/res_3d/table.mesh");
        String[] names = {"table1", "table2", "flipper_left", "flipper_right", "desk", "crystal", "arm"};
        for (int i = 0; i < names.length; i++) {
            // indexByName gives null for a name its index lacks.
            assertNotNull(names[i], file.indexByName.get(names[i]));
        }
        Slider arm = (Slider) new ActionSet("/res/res_3d/arm_anim.xml").getAction("arm_out");
        arm.setPosition(0);
        int steps = 1;
        // step returns true at the animation's end; the counter fails the test on the 1000th step
        // that has not ended, so an animation that never ends cannot hang the run.
        while (!arm.step(false, false)) {
            assertTrue(steps++ < 1000);
        }
    }

    /** Every image is there, with the sizes the drawing code divides or clips by. */
    @Test
    public void imagesHaveTheSizesTheCodeUses() throws IOException {
        String[] all = {"/pause_unpressed.png", "/pause_pressed.png", "/pad_left_pressed.png",
            "/pad_left_unpressed.png", "/pad_right_pressed.png", "/pad_right_unpressed.png", "/up.png",
            "/down.png", "/left.png", "/right.png", "/ok.png", "/ok_pressed.png", "/ok_unpressed.png",
            "/back_pressed.png", "/back_unpressed.png", "/sk_bg.png", "/res/logo.png", "/res/logo1.png",
            "/res/YES.png", "/res/YES_on.png", "/res/NO.png", "/res/NO_on.png", "/res/num.png",
            "/res/comma.png", "/res/pic.png", "/res/e0.png", "/res/e1.png", "/res/e2.png", "/res/star.png",
            "/res/menuBack.png", "/res/hs.png", "/res/display.png", "/res/timeMachine.png",
            "/res/res_3d/tex_bg.png", "/res/res_3d/ball.png", "/res/res_3d/universe2.png",
            "/res/res_3d/rect0.png", "/res/res_3d/logo.png", "/res/res_3d/selector.png",
            "/res/res_3d/bg_bottom.png", "/res/res_3d/arrow.png", "/res/res_3d/arrow_2.png",
            "/res/res_3d/button.png", "/res/res_3d/Loading.png"};
        for (int i = 0; i < all.length; i++) {
            assertTrue(all[i], size(all[i])[0] > 0);
        }
        assertEquals(0, size("/res/num.png")[0] % 10);                 // ten digit cells
        assertEquals(35, size("/pause_unpressed.png")[0]);              // pads at 35 + 7 = 42
        int[] bg = size("/res/res_3d/tex_bg.png");
        assertTrue(bg[0] == 256 && bg[1] == 256);
        int[] ball = size("/res/res_3d/ball.png");
        // Both sides must be powers of two, as M3G Texture2D requires of its image.
        assertTrue(ball[0] >= 32 && Integer.bitCount(ball[0]) == 1 && Integer.bitCount(ball[1]) == 1);
        int[] rect = size("/res/res_3d/rect0.png");
        assertTrue(rect[0] % 3 == 0 && rect[1] % 3 == 0 && rect[1] >= 20);  // 3x3 tiles, HUD strip 20 rows
        int[] arrow = size("/res/res_3d/arrow.png");
        assertTrue(arrow[0] >= 36 && arrow[1] == 9);                      // four 9x9 icons
    }
}
