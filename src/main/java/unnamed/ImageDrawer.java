package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageDrawer
{
    static
    {
        new ImageDrawer();
    }

    private ImageDrawer()
    {
    }

    // Draws a width x height region of the image at the given offset, clipped to the destination
    public static final void drawImageAnchored(Graphics g, Image img, int destX, int destY, int anchorX, int anchorY, int width, int height, int transform)
    {
        // With no transform the image is just offset by the anchor and clipped to width x height.
        if (transform == 0)
        {
            g.setClip(destX, destY, width, height);
            
            g.drawImage(img, destX - anchorX, destY - anchorY, transform);
            
            return;
        }

        // The region is capped at the image size so the clip never goes past the image.
        int fitWidth = width > img.getWidth() ? img.getWidth() : width;
        int fitHeight = height > img.getHeight() ? img.getHeight() : height;

        int clipX = destX;
        int clipY = destY;
        int clipWidth = fitWidth;
        int clipHeight = fitHeight;

        int anchorPixX = destX - anchorX;
        int anchorPixY = destY - anchorY;

        if (anchorX > 0)
        {
            int avail = img.getWidth() - anchorX;
            clipWidth = avail > fitWidth ? fitWidth : avail;
        }

        if (anchorY > 0)
        {
            int avail = img.getHeight() - anchorY;
            clipHeight = avail > fitHeight ? fitHeight : avail;
        }

        // With RIGHT or BOTTOM anchoring, the clip is moved to end at dest and the draw point
        // moved so that the region at the anchor offset fills the clip.
        if ((transform & Graphics.RIGHT) != 0)
        {
            clipX -= clipWidth;
            anchorPixX += img.getWidth() - clipWidth;
        }

        if ((transform & Graphics.BOTTOM) != 0)
        {
            clipY -= clipHeight;
            anchorPixY += img.getHeight() - clipHeight;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
        g.drawImage(img, anchorPixX, anchorPixY, transform);
    }
}
