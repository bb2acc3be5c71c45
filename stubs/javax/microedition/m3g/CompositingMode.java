// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

/** Blending: 64 ALPHA, 65 ALPHA_ADD, 66 MODULATE, 67 MODULATE_X2, 68 REPLACE (the default). */
public class CompositingMode extends Object3D {
    private int blending = 68;

    public void setBlending(int mode) {
        blending = mode;
    }
}
