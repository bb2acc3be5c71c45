// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    /**
     * Only texture unit 0 exists here; M3G implementations may offer more.
     */
    private final Texture2D[] textures = new Texture2D[1];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public CompositingMode getCompositingMode() {
        return compositingMode;
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }
}
