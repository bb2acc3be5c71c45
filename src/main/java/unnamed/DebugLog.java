/*
 * Keeps one shared log of recent text lines, oldest at index 0. setup must run before addLine,
 * since it creates the line array and font; it keeps lineH but fills exactly seven lines whatever
 * maxLines is passed. Each addLine shifts older lines down one slot and drops the oldest.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class DebugLog 
{
    private static DebugLog instance = new DebugLog();
    private int lineH;
    private int maxLines;
    private String[] lines;
    private Font font;
    
    public static DebugLog getInstance() {
        return instance;
    }
    
    private DebugLog() {}
    
    public final void setup(int x, int y, int lineH, int maxLines)
    {
        this.lineH = lineH;
        this.maxLines = maxLines = 7;
        lines = new String[maxLines];
        for (int i = 0;i < maxLines;i++)
            lines[i] = "";
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public final void addLine(String text)
    {
        int w = font.stringWidth(text);
        int h = lineH;
        pushLine(text);
    }

    private void pushLine(String line)
    {
        for (int i = 0;i < maxLines - 1; i++)
            lines[i] = lines[i + 1];

        lines[maxLines - 1] = line;
    }

}
