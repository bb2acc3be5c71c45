// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

/** Culling: 160 BACK, 161 FRONT, 162 NONE; shading: 164 FLAT, 165 SMOOTH. */
public class PolygonMode extends Object3D {
    private boolean perspectiveCorrection;
    private int culling = 160;
    private int shading = 165;

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    public void setCulling(int mode) {
        culling = mode;
    }

    public void setShading(int mode) {
        shading = mode;
    }
}
