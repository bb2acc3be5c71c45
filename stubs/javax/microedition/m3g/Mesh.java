// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

/** A mesh of one submesh: keeps the appearance it is handed. */
public class Mesh extends Node {
    private final Appearance[] appearances = new Appearance[1];

    Mesh() {
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }
}
