package game;

import javax.microedition.lcdui.Font;

import unnamed.FixedMath;

public final class FontMetrics {

    public static final Font systemFont;
    public static int fontHeight;
    public static final int parkedBallX;
    public static final int parkedBallY;
    public static boolean paused = false;

    static {
        // Computed once at class load. parkedBallX and parkedBallY are FixedMath fixed-point values,
        // not plain pixels.
        systemFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        FontMetrics.fontHeight = systemFont.getHeight();
        parkedBallX = FixedMath.toFixed(12);
        parkedBallY = FixedMath.toFixed(286);
    }
   
}
