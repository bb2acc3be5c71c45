package game;

import javax.microedition.lcdui.Font;

import unnamed.FixedMath;

public final class FontMetrics {

    public static final Font systemFont;
    public static int fontHeight;
    public static final int padding;
    public static final int panelWidth;
    public static boolean paused = false;

    static {
        // Computed once at class load. padding and panelWidth are FixedMath fixed-point values,
        // not plain pixels.
        systemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        FontMetrics.fontHeight = systemFont.getHeight();
        padding = FixedMath.toFixed(12);
        panelWidth = FixedMath.toFixed(286);
    }
   
}
