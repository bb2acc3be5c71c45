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
    public static final void drawImageAnchored(Graphics g, Image img, int destX, int destY, int srcX, int srcY, int width, int height, int anchor)
    {
        // With anchor 0 the image is offset by the source position and clipped to width x height.
        if (anchor == 0)
        {
            g.setClip(destX, destY, width, height);
            
            g.drawImage(img, destX - srcX, destY - srcY, anchor);
            
            return;
        }

        // The region is capped at the image size so the clip never goes past the image.
        int fitWidth = width > img.getWidth() ? img.getWidth() : width;
        int fitHeight = height > img.getHeight() ? img.getHeight() : height;

        int clipX = destX;
        int clipY = destY;
        int clipWidth = fitWidth;
        int clipHeight = fitHeight;

        int drawX = destX - srcX;
        int drawY = destY - srcY;

        if (srcX > 0)
        {
            int avail = img.getWidth() - srcX;
            clipWidth = avail > fitWidth ? fitWidth : avail;
        }

        if (srcY > 0)
        {
            int avail = img.getHeight() - srcY;
            clipHeight = avail > fitHeight ? fitHeight : avail;
        }

        // With RIGHT or BOTTOM anchoring, the clip is moved to end at dest and the draw point
        // moved so that the region at the source offset fills the clip.
        if ((anchor & Graphics.RIGHT) != 0)
        {
            clipX -= clipWidth;
            drawX += img.getWidth() - clipWidth;
        }

        if ((anchor & Graphics.BOTTOM) != 0)
        {
            clipY -= clipHeight;
            drawY += img.getHeight() - clipHeight;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        
        g.drawImage(img, drawX, drawY, anchor);
    }
}
