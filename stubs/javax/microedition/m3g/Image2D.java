// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Wraps an lcdui Image and gives its size. */
public class Image2D extends Object3D {
    private final int format;
    private final Image image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = (Image) image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
