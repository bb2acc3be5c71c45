// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

import java.util.Hashtable;

/** Holds one placeholder Mesh per user id, made the first time that id is asked for. */
public class World extends Group {
    private final Hashtable meshes = new Hashtable();

    public Object3D find(int userID) {
        Integer key = new Integer(userID);
        Mesh mesh = (Mesh) meshes.get(key);
        if (mesh == null) {
            mesh = new Mesh();
            meshes.put(key, mesh);
        }
        return mesh;
    }
}
