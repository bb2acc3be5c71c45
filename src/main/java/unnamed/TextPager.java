/*
 * Wraps text once at construction, splits the lines into pages of as many lines as fit in height,
 * and draws the current page through BitmapFont.drawPage. nextPage advances and reports when the
 * last page was already showing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextPager {
   private BitmapFont font;
   public short[][] lines;
   private String text;
   private int width;
   private int height;
   public int pageCount;
   public int currentPage;
   private int linesPerPage;
   private int pageStep = 1;
   private boolean done = false;

   public TextPager(String text, int width, int height, BitmapFont font) {
      this.font = font;
      this.text = text;
      this.width = width;
      this.height = height;
      this.lines = this.font.wrapLines(this.text, this.width);
      // Lines per page is height divided by line height, so height must hold at least one line for
      // the division below.
      this.linesPerPage = this.height / (this.font.getAscent() + this.font.getDescent());
      // Example: 7 lines at 3 per page give 2 full pages plus 1 for the remainder, so 3 pages.
      this.pageCount = this.lines.length / this.linesPerPage;
      if (this.lines.length % this.linesPerPage != 0) {
         ++this.pageCount;
      }

   }

   public TextPager(String[] texts, int width, int height, BitmapFont font) {
      this.text = "";

      for(int i = 0; i < texts.length; ++i) {
         // Each string ends with a newline, so each starts on a new line once wrapped.
         this.text = this.text + texts[i] + "\n";
      }

      this.font = font;
      this.width = width;
      this.height = height;
      this.lines = this.font.wrapLines(this.text, this.width);
      this.linesPerPage = this.height / (this.font.getAscent() + this.font.getDescent());
      this.pageCount = this.lines.length / this.linesPerPage;
      if (this.lines.length % this.linesPerPage != 0) {
         ++this.pageCount;
      }

   }

   public final void draw(Graphics g, int x, int y, int anchor) {
      // The page's first line is currentPage times linesPerPage; drawPage wraps the text again on
      // every call.
      this.font.drawPage(g, this.text, x, y, this.width, this.height, anchor, this.currentPage * this.linesPerPage, this.linesPerPage);
   }

   /**
    * Returns false after moving to the next page, and true when already on the last page without
    * changing it.
    */
   public final boolean nextPage() {
      if (this.currentPage < this.pageCount - 1) {
         ++this.currentPage;
         return false;
      } else {
         return true;
      }
   }
}
