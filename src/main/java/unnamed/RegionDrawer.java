/*
 * Draws a source rectangle of an image through the held Graphics, optionally mirrored or rotated;
 * setRegion must set the rectangle first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class RegionDrawer {

    public Graphics graphics;
    private int leftX;
    private int topY;
    private int regionWidth;
    private int regionHeight;

    /**
     * Maps 8192 to a mirror, 16384 to a mirror rotated 180 degrees, and 180 to a plain 180-degree
     * rotation; any other code draws untransformed. Anchor 0 is treated by MIDP as top-left,
     * placing the drawn region's corner at x, y.
     */
    public final void drawTransformed(Image image, int x, int y, int transformation) {
        int transform = 0;
        switch(transformation) {
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
        }
        this.graphics.drawRegion(image, this.leftX, this.topY,
                        this.regionWidth, this.regionHeight, transform, x, y, 0);
    }


    public final void setRegion(int leftX, int topY, int regionWidth,
                                int regionHeight) {
        this.leftX = leftX;
        this.topY = topY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
    }

}
