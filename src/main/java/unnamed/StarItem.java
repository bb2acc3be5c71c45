/*
 * Draws the screens of an entry flow, chosen by the inherited state; most of them go through the
 * parent NameEntry's drawing helpers. State 7 shows the high-score table and adds the player's own
 * row below it when the position is past fifth. State 11 shows a title and a subtitle as two
 * options, with stars beside the selected one. Unlisted states draw nothing, and all layout
 * assumes a 240 by 320 screen.
 */
package unnamed;

import game.FontMetrics;
import game.GameCanvas;
import game.KeyCodes;
import game.TextSprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StarItem extends CodeEntryController
{
  private Image starImage = null;
  private NameEntry nameEntry = null;
  private String titleText = GameCanvas.resolveStrings(KeyCodes.STAR_TITLES)[1];
  private String subtitleText = GameCanvas.labels[KeyCodes.STAR_SUBTITLE];

  public StarItem(NameEntry parent, int pendingScore, long timeLimit, String url) {
    super(parent.listener, parent.keySource, pendingScore, timeLimit, url);

    try
    {
      // If the image fails to load, the error is printed and starImage stays null.
      if (starImage == null)
        starImage = Image.createImage("/res/star.png");
    } catch (Exception e) {
      System.out.println("star mull");
      e.printStackTrace();
    }

    nameEntry = parent;
  }

  private void drawLabel(Graphics g, String text) {
    nameEntry.drawMessage(g, text);
  }

  public final void paint(Graphics g)
  {
    switch (super.getState())
    {
    case 4:
    case 5:
    case 6:
      drawBackground(g);
      TextSprite controlHint;
      (controlHint = new TextSprite(GameCanvas.labels[KeyCodes.ENTRY_HINT_TEXT], 240, FontMetrics.fontHeight, 1, FontMetrics.systemFont, true, GameCanvas.font)).setAlignment((byte)3, 0, 16777215, 0);

      controlHint.draw(g, 0, 160);
      break;
    case 8:
      drawLabel(g, GameCanvas.labels[KeyCodes.ENTRY_STATUS_TEXT]);
      break;
    case 9:
      nameEntry.drawCodeEntry(g, codeChars, codeCursor, GameCanvas.labels[KeyCodes.CODE_PROMPT_TEXT]);
      break;
    case 0:
    case 3:
      drawLabel(g, GameCanvas.labels[KeyCodes.ENTRY_START_TEXT]);
      break;
    case 10:
      nameEntry.drawSymbolEntry(g, symbolChars, symbolCursor, GameCanvas.labels[KeyCodes.NAME_PROMPT_TEXT]);
      break;
    case 7:
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      drawBackground(g);

      GameCanvas.instance.menuController.drawHighScoreTable(g, entries);

      if ((myPosition != 0) && (myPosition > 5))
      {
        // Example: position 7 gives "7. " followed by positionInfo, a space and the score.
        String info = new StringBuffer().append("").append(myPosition).append(". ").append(positionInfo).append(" ").append(score).toString();

        TextSprite labelText;
        (labelText = new TextSprite(info, 240, FontMetrics.fontHeight, 10, FontMetrics.systemFont, true, GameCanvas.font)).setAlignment((byte)3, 0, 16777215, 0);

        labelText.draw(g, 0, 320 - FontMetrics.fontHeight * 3);
      }
      GameCanvas.instance.menuController.drawButtons(g, null, GameCanvas.labels[KeyCodes.RANKING_SOFTKEY_TEXT]);
      break;
    case 11:
      drawBackground(g);

      int margin = GameCanvas.instance.margin;

      // Both texts wrap to the screen width less twice the margin and 28 pixels, leaving 14 pixels
      // on each side for the stars.
      TextSprite title;
      (title = new TextSprite(titleText, 240 - (margin << 1) - 28, FontMetrics.fontHeight, 10, FontMetrics.systemFont, true, GameCanvas.font)).setAlignment((byte)3, 0, 16777215, 0);

      TextSprite subtitle;
      (subtitle = new TextSprite(subtitleText, 240 - (margin << 1) - 28, FontMetrics.fontHeight, 10, FontMetrics.systemFont, true, GameCanvas.font)).setAlignment((byte)3, 0, 16777215, 0);

      // Centres a block of title lines, subtitle lines and three spare lines. With a 20-pixel
      // font, a two-line title and a one-line subtitle, ystart is (320 - 120) / 2 = 100, titleY is
      // 120 and subtitleY is 180.
      int ystart = (320 - (title.lines.length + subtitle.lines.length + 3) * FontMetrics.fontHeight) / 2;
      int titleY = ystart + FontMetrics.fontHeight;
      title.draw(g, 0 + margin + 14, titleY);

      // stars on both sides mark the selected option
      if (selectedOption == 0) {
        // The clip is reset to the full screen before each star, so a clip left by earlier drawing
        // can't cut it; the right star is drawn 9 pixels in from the right margin.
        g.setClip(0, 0, 240, 320);
        g.drawImage(starImage, 0 + margin, titleY, 0);

        g.setClip(0, 0, 240, 320);
        g.drawImage(starImage, 240 - margin - 9, titleY, 0);
      }

      int subtitleY = titleY + (title.lines.length + 1) * FontMetrics.fontHeight;
      subtitle.draw(g, 0 + margin + 14, subtitleY);

      if (selectedOption == 1)
      {
        int starY = subtitleY;

        // A three-line subtitle gets its star beside the middle line rather than the first.
        if (subtitle.lines.length == 3) starY += FontMetrics.fontHeight;

        g.setClip(0, 0, 240, 320);
        g.drawImage(starImage, 0 + margin, starY, 0);

        g.setClip(0, 0, 240, 320);
        g.drawImage(starImage, 240 - margin - 9, starY, 0);
      }

      GameCanvas.instance.menuController.drawButtons(g, GameCanvas.labels[KeyCodes.STAR_LEFT_SOFTKEY], GameCanvas.labels[KeyCodes.STAR_RIGHT_SOFTKEY]);
    }
  }

  final void drawBackground(Graphics g)
  {
    // Clears the whole screen to black under a full-screen clip before the optional background
    // image is laid on top.
    g.setColor(0);
    g.setClip(0, 0, 240, 320);
    g.fillRect(0, 0, 240, 320);
    Image image;
    // With no background image only the black fill remains.
    if ((image = nameEntry.listener.getBackgroundImage()) != null)
      g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
  }
}
