// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

/** Blending 224..228 (FUNC_ADD .. FUNC_REPLACE), wrapping 240 CLAMP, filtering 208/210. */
public class Texture2D extends Transformable {
    private final Image2D image;
    private int blending = 227;
    private int wrapS, wrapT, levelFilter, imageFilter;

    /**
     * Sizes go unchecked; M3G throws on a non-power-of-two size.
     */
    public Texture2D(Image2D image) {
        this.image = image;
    }

    public Image2D getImage() {
        return image;
    }

    public void setBlending(int func) {
        blending = func;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }
}
