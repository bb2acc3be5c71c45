/*
 * Loads a bitmap font from a stream. The stream holds a symbol table of rectangles within one
 * atlas image and a char table that lists the symbols for each character, followed by the image
 * bytes. Characters are found by binary search in the char table. Each symbol is drawn by clipping
 * the Graphics to its rectangle and drawing the whole atlas shifted so only that rectangle shows.
 * wrapLines splits text into lines stored as {first index, last index, width}. drawWrapped and
 * drawPage place those lines by anchor flags and draw them through drawChars.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   private int ascent;
   /**
    * Read as a signed byte, so the gap between characters can be negative.
    */
   private int spacing;
   private int descent;
   /**
    * Advance used for a space character; nothing is drawn for it.
    */
   private int spaceWidth;
   private int symbolCount;
   private int charCount;
   // per symbol: source x, source y, width, height, x offset, y offset
   private short[][] symbols;
   /**
    * Must be sorted ascending, because findGlyph searches it by halving.
    */
   private char[] chars;
   /**
    * For each character, the symbol indices to draw stacked at the same pen position; they are
    * read as unsigned through & 0xFF.
    */
   private byte[][] charSymbols;
   private Image image;
   /**
    * When true, drawGlyph skips any symbol not wholly inside the clip rectangle but still returns
    * its advance.
    */
   private boolean clipEnabled;
   private int clipX;
   private int clipY;
   private int clipWidth;
   private int clipHeight;

   protected BitmapFont() {
   }

   /**
    * Stream layout: one ignored byte, then the symbol count, then six bytes per symbol (four
    * unsigned, then two signed offsets). Next come ascent, spacing, descent, space width and the
    * char count, and for each char a two-byte char, a part count and the symbol indices. All
    * remaining bytes form the image. Counts come from unsigned bytes, so each is at most 255. Any
    * exception is printed, leaving the fields set so far.
    */
   public BitmapFont(DataInputStream stream) {
      try {
         stream.readByte();
         this.symbolCount = stream.readUnsignedByte();
         System.out.println("numSymbols=" + this.symbolCount);
         this.symbols = new short[this.symbolCount][6];

         for(int i = 0; i < this.symbolCount; ++i) {
            this.symbols[i][0] = (short)stream.readUnsignedByte();
            this.symbols[i][1] = (short)stream.readUnsignedByte();
            this.symbols[i][2] = (short)stream.readUnsignedByte();
            this.symbols[i][3] = (short)stream.readUnsignedByte();
            this.symbols[i][4] = (short)stream.readByte();
            this.symbols[i][5] = (short)stream.readByte();
         }

         this.ascent = stream.readUnsignedByte();
         this.spacing = stream.readByte();
         this.descent = stream.readUnsignedByte();
         this.spaceWidth = stream.readUnsignedByte();
         this.charCount = stream.readUnsignedByte();
         this.chars = new char[this.charCount];
         this.charSymbols = new byte[this.charCount][];

         for(int i = 0; i < this.charCount; ++i) {
            this.chars[i] = stream.readChar();
            int partCount = stream.readUnsignedByte();
            this.charSymbols[i] = new byte[partCount];

            for(int j = 0; j < partCount; ++j) {
               this.charSymbols[i][j] = (byte)stream.readUnsignedByte();
            }
         }

         ByteArrayOutputStream imageData = new ByteArrayOutputStream();
         byte[] buffer = new byte[4056];
         int read;
         // Drains the rest of the stream, however long, into memory for Image.createImage.
         while((read = stream.read(buffer)) != -1) {
            imageData.write(buffer, 0, read);
         }
         byte[] bytes = imageData.toByteArray();
         this.image = Image.createImage(bytes, 0, bytes.length);
         imageData.close();
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public final void setClip(boolean enabled, int x, int y, int width, int height) {
      this.clipEnabled = true;
      this.clipX = x;
      this.clipY = 0;
      this.clipWidth = width;
      this.clipHeight = 320;
   }

   /**
    * Walks the characters while tracking the pen position x and a state: 67 inside a word, 83
    * after a space, 78 at a forced break. A line is emitted when x reaches width, at a newline, or
    * at the last character. If the current word began after the recorded line end, it carries over
    * to start the next line. A line with no characters stays {0, 0, 0}, which the draw methods
    * skip because its width is 0.
    */
   public final short[][] wrapLines(String text, int width) {
      char[] cs = text.toCharArray();
      Vector lines = new Vector();
      int lineStart = 0;
      int lineEnd = 0;
      int lineWidth = 0;
      boolean newLine = true;
      int wordStart = 0;
      int x = 0;
      int state = 48;

      char c;
      for(int i = 0; i < cs.length; ++i) {
         switch(c = cs[i]) {
         case '\n':
            lineEnd = i - 1;
            lineWidth = x - this.spacing;
            state = 78;
            break;
         case ' ':
            if (state == 67) {
               lineEnd = i - 1;
               lineWidth = x - this.spacing;
            }

            x += this.spaceWidth + this.spacing;
            state = 83;
            break;
         default:
            if (newLine) {
               lineStart = i;
               newLine = false;
            }

            if (state == 83) {
               wordStart = i;
            } else if (state == 78) {
               wordStart = i;
            }

            x += glyphAdvance(c) + this.spacing;
            state = 67;
         }

         // The final character always closes the open line, so trailing text is never dropped.
         if (i == cs.length - 1) {
            lineEnd = i;
            lineWidth = x - this.spacing;
            state = 78;
         }

         // After emitting a line, x is reduced by that line's width so it counts only the
         // carried-over text.
         if (x >= width || state == 78) {
            short[] line = new short[3];
            if (!newLine) {
               line[0] = (short)lineStart;
               line[1] = (short)lineEnd;
               line[2] = (short)lineWidth;
            }

            lines.addElement(line);
            if (wordStart <= lineEnd) {
               newLine = true;
            } else {
               lineStart = wordStart;
               x -= (wordStart - lineEnd) * this.spaceWidth - 2;
            }

            x -= lineWidth + this.spacing;
         }
      }

      // Copies the collected lines from the Vector into the array, in order.
      short[][] result = new short[lines.size()][];
      Enumeration enumeration = lines.elements();

      for(int i = 0; i < result.length; ++i) {
         result[i] = (short[])enumeration.nextElement();
      }

      return result;
   }

   /**
    * Uses the width of a character's first symbol. An unknown character gives 0, and a space not
    * in the table gives spaceWidth.
    */
   private int glyphAdvance(char c) {
      int glyphIndex = findGlyph(c, 0, chars.length - 1);
      short[] metrics = (glyphIndex == -1 ? null : symbols[charSymbols[glyphIndex][0] & 0xFF]);
      if (metrics == null) {
         return (c == ' ' ? spaceWidth : 0);
      }
      return metrics[2];
   }

   /**
    * Returns the index of c in chars[low..high], or -1. Example: chars {'A','B','C'}, c 'C': mid 1
    * holds 'B', so it searches 2..2 and returns 2.
    */
   private int findGlyph(char c, int low, int high) {
      if (high < low) return -1;
      int mid = (low + high) / 2;
      if (chars[mid] == c) {
         return mid;
      } else if (c < chars[mid]) {
         return findGlyph(c, low, mid - 1);
      } else {
         return findGlyph(c, mid + 1, high);
      }
   }

   /**
    * A multi-symbol character is overlaid at one pen position, and its advance is the widest
    * symbol.
    */
   private int drawChar(Graphics g, char c, int x, int y) {
      if (c == ' ') {
         return spaceWidth;
      }
      int glyphIndex = findGlyph(c, 0, chars.length - 1);
      if (glyphIndex == -1) {
         return 0;
      }
      byte[] glyphComponents = charSymbols[glyphIndex];
      int w = drawGlyph(g, symbols[glyphComponents[0] & 0xFF], x, y);
      for (int i = 1; i < glyphComponents.length; i++) {
         w = Math.max(w, drawGlyph(g, symbols[glyphComponents[i] & 0xFF], x, y));
      }
      return w;
   }

   /**
    * Spacing is counted only between characters, not after the last. Example: advances 5, 6, 7
    * with spacing 1 give 20.
    */
   public final int measure(char[] cs) {
      int width = 0;

      if (cs.length < 1) {
         return 0;
      } else {
         width += glyphAdvance(cs[0]);

         for(int i = 1; i < cs.length; ++i) {
            width += glyphAdvance(cs[i]) + this.spacing;
         }

         return width;
      }
   }

   /**
    * With a null Graphics this only returns the symbol width, so it can measure. Drawing leaves
    * the Graphics clip set to this symbol's rectangle.
    */
   private int drawGlyph(Graphics g, short[] symbol, int x, int y) {
      if (g != null) {
         int left = x - symbol[4];
         int top = y - symbol[5];
         if (this.clipEnabled) {
            if (left < this.clipX) {
               return symbol[2];
            }

            if (left + symbol[2] > this.clipX + this.clipWidth) {
               return symbol[2];
            }

            if (top < this.clipY) {
               return symbol[2];
            }

            if (top + symbol[3] > this.clipY + this.clipHeight) {
               return symbol[2];
            }
         }

         g.setClip(left, top, symbol[2], symbol[3]);
         // The atlas is drawn offset by the symbol's source position, so the symbol lands at
         // (left, top) and the clip hides the rest.
         g.drawImage(this.image, left - symbol[0], top - symbol[1], Graphics.TOP | Graphics.LEFT);
      }

      return symbol[2];
   }

   /**
    * Vertical anchors move y onto the baseline; RIGHT and HCENTER measure first and shift x.
    * Example: RIGHT at x 100 with width 20 starts drawing at 80.
    */
   public final int drawString(Graphics g, String text, int x, int y, int anchor) {
      char[] cs = text.toCharArray();
      if ((anchor & Graphics.TOP) != 0) {
         y += this.ascent;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= this.descent;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y += this.ascent / 2;
      }

      int width = 0;
      if ((anchor & Graphics.RIGHT) != 0) {
         width = measure(cs);
         x -= width;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         width = measure(cs);
         x -= width / 2;
      }

      // Zero here means left-aligned, or measured text of zero width. The returned width then sums
      // advances plus a spacing after every character.
      if (width == 0) {
         for(int i = 0; i < cs.length; ++i) {
            width += drawChar(g, cs[i], x + width, y);
            width += this.spacing;
         }
      } else {
         for(int i = 0; i < cs.length; ++i) {
            x += drawChar(g, cs[i], x, y);
            x += this.spacing;
         }
      }

      return width;
   }

   /**
    * Draws as many lines as fit in height, at least one and at most the number of lines, but
    * returns every wrapped line.
    */
   public final short[][] drawWrapped(Graphics g, String text, int x, int y, int width, int height, int anchor) {
      short[][] lines = this.wrapLines(text, width);
      int lineCount;
      if ((lineCount = height / (this.ascent + this.descent)) < 1) {
         lineCount = 1;
      }

      if (lines.length < lineCount) {
         lineCount = lines.length;
      }

      int textHeight;
      if (lineCount == 1) {
         // A single line counts only its ascent, so it centres on its visible part.
         textHeight = lineCount * this.ascent;
      } else {
         textHeight = lineCount * (this.descent + this.ascent);
      }

      int lineY;
      if ((anchor & Graphics.BOTTOM) != 0) {
         lineY = y - textHeight + this.ascent;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         // Example: height 40, textHeight 20 and ascent 8 put the first baseline at y + 18.
         lineY = y + this.ascent + (height - textHeight >> 1);
      } else {
         lineY = y + this.ascent;
      }

      int lineX;
      if ((anchor & Graphics.RIGHT) != 0) {
         lineX = x + width;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         lineX = x + width / 2;
      } else {
         lineX = x;
      }

      for(int i = 0; i < lineCount; ++i) {
         if (lines[i][2] != 0) {
            this.drawChars(g, text.toCharArray(), lineX, lineY, anchor, lines[i]);
         }

         lineY += this.descent + this.ascent;
      }

      return lines;
   }

   /**
    * Draws lines from firstLine up to firstLine + lineCount, limited to the lines available.
    * visibleLines only affects where the block is placed vertically.
    */
   public final short[][] drawPage(Graphics g, String text, int x, int y, int width, int height, int anchor, int firstLine, int lineCount) {
      short[][] lines = this.wrapLines(text, width);
      int visibleLines = height / (this.ascent + this.descent);
      if (lineCount < visibleLines) {
         visibleLines = lineCount;
      }

      int textHeight;
      if (visibleLines == 1) {
         textHeight = visibleLines * this.ascent;
      } else {
         textHeight = visibleLines * (this.descent + this.ascent);
      }

      int lineY;
      if ((anchor & Graphics.BOTTOM) != 0) {
         lineY = y - textHeight;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         // Unlike drawWrapped, the centering here leaves out the ascent, and it is added further
         // down for the bottom and vcenter anchors.
         lineY = y + (height - textHeight >> 1);
      } else {
         lineY = y + this.ascent;
      }

      int endLine;
      // If firstLine is at or past the number of lines, the loop below draws nothing.
      if ((endLine = firstLine + lineCount) > lines.length) {
         endLine = lines.length;
      }

      if ((anchor & (Graphics.BOTTOM | Graphics.VCENTER)) != 0) {
         lineY += this.ascent;
      }

      int lineX;
      if ((anchor & Graphics.RIGHT) != 0) {
         lineX = x + width;
      } else if ((anchor & Graphics.HCENTER) != 0) {
         lineX = x + width / 2;
      } else {
         lineX = x;
      }

      for(int i = firstLine; i < endLine; ++i) {
         if (lines[i][2] != 0) {
            this.drawChars(g, text.toCharArray(), lineX, lineY, anchor, lines[i]);
         }

         lineY += this.descent + this.ascent;
      }

      return lines;
   }

   /**
    * Draws characters line[0] through line[1] inclusive, shifting x left by the line width or half
    * of it for right or centre anchors.
    */
   private void drawChars(Graphics g, char[] cs, int x, int y, int anchor, short[] line) {
      if ((anchor & Graphics.RIGHT) != 0) {
         x -= line[2];
      } else if ((anchor & Graphics.HCENTER) != 0) {
         x -= line[2] / 2;
      }

      for(int i = line[0]; i < line[1] + 1; ++i) {
         x += drawChar(g, cs[i], x, y);
         x += this.spacing;
      }

   }

   public final int getAscent() {
      return this.ascent;
   }

   public final int getDescent() {
      return this.descent;
   }
}
