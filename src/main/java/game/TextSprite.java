/*
 * Lays out and draws multi-line text one page at a time, in two modes. In unpaged mode the
 * constructor splits the text at newlines and wraps each line to a pixel width with an lcdui Font.
 * draw then renders linesPerPage lines of the current page, with optional alignment, outline and
 * per-character bobbing. In paged mode layout and drawing go to a TextPager built with a
 * BitmapFont, and this class only tracks its page. navigate moves between pages on keys 1 and 2,
 * and returns true when the reader goes past either end in paged mode, or past the last page in
 * unpaged mode.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.KeyState;
import unnamed.TextPager;

public final class TextSprite
{
    private int drawX;
    private int drawY;
    private int lineWidth;
    private int lineHeight;
    private int linesPerPage;

    public int pageCount;
    public int page;
    /**
     * Default colour is white, given as 0xRRGGBB.
     */
    private int color = 16777215;
    private Font font;
    private byte align;
    private int outlineColor;
    /**
     * Pixel amplitude of the bob; 0 draws whole lines at once.
     */
    private int bobHeight;
    private int frames;

    public String[] lines;
    public TextPager pager;
    private boolean paged;
  
    /**
     * height becomes lineHeight, the pixel spacing between drawn lines.
     */
    public TextSprite(String text, int width, int height, int linesPer, Font font, boolean usePager, BitmapFont bf) {
        setLayout(width, height, linesPer, font);
        
        this.paged = usePager;
        
        if(!this.paged) {
            // split on newlines, then wrap each line to the given width
            int length = text.length();
            int start = 0;
            int lineStart = 0;
            Vector vLines = new Vector();

            // For example, "ab\ncd" gives "ab" and "cd", and "ab\n" gives "ab" and "" because a
            // newline as the last character adds an empty line. Empty text yields no lines and 0
            // pages.
            while(start < length) {
                String ch = text.substring(start, start+1);
                if(ch.equals("\n")) {
                    String line = text.substring(lineStart, start);

                    vLines.addElement(line);
                    
                    if(start == (length-1)) {
                        vLines.addElement("");
                    }

                    lineStart = start+1;
                    start++;
                } else {
                    start++;

                    if(start >= length) {
                        vLines.addElement(text.substring(lineStart, start));
                    }
                }
            }

            Vector finalLines = new Vector();
            String[] textLines = new String[vLines.size()];
            vLines.copyInto(textLines);
            for(int i = 0; i < textLines.length; i++) {
                // Empty lines are added directly, because wrap returns no lines for an empty
                // string and they would otherwise vanish.
                if(textLines[i].length() == 0) {
                    finalLines.addElement(textLines[i]);
                } else {
                    String[] wraps = wrap(textLines[i], width, this.font);
                    for(int k = 0; k < wraps.length; k++) {
                        finalLines.addElement(wraps[k]);
                    }
                }
            }

            this.lines = new String[finalLines.size()];
            finalLines.copyInto(this.lines);

            // Rounds up: 7 lines at 3 per page give 7/3 = 2, plus one page for the remainder, so 3
            // pages.
            this.pageCount = this.lines.length / this.linesPerPage;

            if(this.lines.length % this.linesPerPage != 0) {
                this.pageCount++;
            }

            this.page = 0;
        } else {
            // Page height passed to the pager is linesPer lines of the bitmap font, each ascent
            // plus descent tall.
            pager = new TextPager(text, width, linesPer * (bf.getAscent() + bf.getDescent()), bf);

            // Sized to the pager's line count but not filled here; paged drawing reads from the
            // pager instead.
            this.lines = new String[this.pager.lines.length];
            this.pageCount = this.pager.pageCount;
        }
    }
  
  public TextSprite(String[] lines, int width, int height, int linesPer, Font font, boolean usePager, BitmapFont bf) {
    setLayout(width, height, linesPer, font);
    
    // This constructor always takes the paged path, whatever usePager holds.
    this.paged = true;

    this.pager = new TextPager(lines, width, linesPer * (bf.getAscent() + bf.getDescent()), bf);
    
    this.lines = new String[this.pager.lines.length];
    this.pageCount = this.pager.pageCount;
  }
  
  private void setLayout(int width, int height, int linesPer, Font font) {
    this.lineWidth = width;
    this.lineHeight = height;
    this.linesPerPage = linesPer;
    this.font = font;
  }
  
  /**
   * align 1 means right, 3 means centred and any other value left. A negative outlineColor turns
   * the outline off in drawText.
   */
  public final void setAlignment(byte align, int outlineColor, int color, int bobHeight) {
    this.align = align;
    this.color = color;
    this.outlineColor = outlineColor;
    
    this.bobHeight = bobHeight;
  }
  
  /**
   * Keys 1 and 2 from KeyState choose going back and going forward.
   */
  public final boolean navigate(byte direction) {
      boolean atEnd;

      if(!paged) {
          if(KeyState.isKeyPressed(1)) {
              if(this.page > 0) {
                  this.page--;
              }

              atEnd = false;
          } else if(KeyState.isKeyPressed(2)) {
              // On the last page, forward returns true without changing the page.
              if(this.page >= this.pageCount - 1) {
                  return true;
              } else {
                  this.page++;
                  atEnd = false;
              }
          } else {
              atEnd = false;
          }
      } else {
          // In paged mode, going back from the first page returns true, unlike the unpaged branch,
          // which just stays at page 0 and returns false.
          if(KeyState.isKeyPressed(1)) {
              if(this.pager.currentPage > 0) {
                  this.pager.currentPage--;
                  atEnd = false;
              } else
                  atEnd = true;
              
              boolean result = atEnd;
              this.page = this.pager.currentPage;
              return result;
          } else if(KeyState.isKeyPressed(2)) {
              // The pager decides whether advancing runs past the end, and page is copied back so
              // callers see the pager's position.
              boolean result = this.pager.nextPage();
              this.page = this.pager.currentPage;
              return result;
          }
      }

      atEnd = false;
      return atEnd;
  }

  public final void draw(Graphics g, int x, int y) {
        int i;
        this.drawX = x;
        this.drawY = y;

        if(!paged) {
            frames++;
            if (lines == null) {
              return;
            }
            g.setFont(font);
            for (i = 0; i < linesPerPage; i++) {
              int j;
              // Slot i on page p shows line p*linesPerPage + i; slots past the last line stay
              // blank.
              if ((j = linesPerPage * page + i) < lines.length) {
                int x1;
                switch (align) {
                  case 1: 
                    x1 = drawX + lineWidth - font.stringWidth(lines[j]);
                    break;
                  case 3: 
                    // The shift binds after the subtraction, so this adds half the spare width:
                    // lineWidth 100 and text width 40 give drawX + 30.
                    x1 = drawX + (lineWidth - font.stringWidth(lines[j]) >> 1);
                    break;
                  default: 
                    x1 = drawX;
                }
                String text = lines[j];
                int y1 = drawY + lineHeight * i;
                // outlineColor is what drawText receives as its outline colour. A negative value
                // draws no outline.
                if (bobHeight == 0) {
                  drawText(g, text, x1, y1, color, outlineColor);
                } else {
                  // draw each character on its own, bobbing vertically in a four-step cycle
                  int[] offsets = new int[] { -bobHeight, 0, bobHeight, 0 };
                  
                  for (int charIndex = 0; charIndex < text.length(); charIndex++)
                  {
                    // Each character's x is measured with the small system font, not with
                    // this.font.
                    int charX = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).substringWidth(text, 0, charIndex);
                    drawText(g, text.substring(charIndex, charIndex + 1), x1 + charX, y1 + offsets[charIndex & 3], color, outlineColor);
                  }
                }
              }
            }
        } else {
            i = 0;
            // Maps the same align codes to Graphics anchors for the pager.
            switch(align) {
                case 1:
                    i = Graphics.TOP | Graphics.RIGHT;
                    break;
                case 3:
                    i = Graphics.TOP | Graphics.HCENTER;
                    break;
                case 2:
                default:
                    i = Graphics.TOP | Graphics.LEFT;
            }

            pager.draw(g, drawX, drawY, i);
        }
  }

  // breaks text into lines no wider than width, hyphenating words that do not fit
  private static String[] wrap(String text, int width, Font font)
  {
    // Example with 10-pixel characters and width 50 on "ab cdefgh": at 'd' the span "ab cd"
    // reaches 50 and a space lies after start, so the line ends after that space as "ab ". At 'g'
    // the span "cdefg" reaches 50 with no space since start, so "cdef-" is cut before 'g'. The
    // last character then closes "gh".
    boolean hyphenate;
    int length = text.length();
    int start = 0; int breakLine = 0; int lineEnd = 0; int lastSpace = 0; Vector lines = new Vector();
    for (int i = 0; i < length; i++)
    {
      hyphenate = false;
      breakLine = 0;

      char ch = text.charAt(i);

      if (i != length - 1)
      {
        if (ch == ' ') {
          lastSpace = i;
        }

        // A span that reaches width exactly also counts as too wide.
        if (font.substringWidth(text, start, i - start + 1) >= width)
        {
          if (ch != ' ') {
            // With no space since start, the word is cut at i, character i begins the next line,
            // and a hyphen marks the cut.
            if (lastSpace <= start) {
              lineEnd = i;
              hyphenate = true;
            }
            else {
              lineEnd = lastSpace + 1;
            }
          } else {
            // A space that overflows stays at the end of the line it closes.
            lineEnd = i + 1;
          }
          breakLine = 1;
        }
      }
      else
      {
        // The last character always closes the line, without a width check.
        lineEnd = i + 1;
        breakLine = 1;
      }

      if (breakLine != 0) {
        String line = text.substring(start, lineEnd);

        if (hyphenate) {
          line = new StringBuffer().append(line).append("-").toString();
        }
        lines.addElement(line);
        start = lineEnd;
      }
    }

    String[] lineArray = new String[lines.size()];
    lines.copyInto(lineArray);
    return lineArray;
  }

  /**
   * With outlineColor >= 0, the text is drawn at all eight one-pixel offsets in the outline colour and
   * then on top in the main colour, giving an outline. Anchor 0 is TOP|LEFT.
   */
  private static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor) {
    if (outlineColor >= 0) {
      g.setColor(outlineColor);
      g.drawString(text, x - 1, y - 1, 0);
      g.drawString(text, x + 0, y - 1, 0);
      g.drawString(text, x + 1, y - 1, 0);
      g.drawString(text, x - 1, y + 0, 0);
      g.drawString(text, x + 1, y + 0, 0);
      g.drawString(text, x - 1, y + 1, 0);
      g.drawString(text, x + 0, y + 1, 0);
      g.drawString(text, x + 1, y + 1, 0);
    }

    g.setColor(color);
    g.drawString(text, x, y, 0);
  }
}
