// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

/** Keeps no user ids and no animation: find gives null and animate does nothing. */
public abstract class Object3D {
    public Object3D find(int userID) {
        return null;
    }

    public int animate(int worldTime) {
        return 0;
    }
}
