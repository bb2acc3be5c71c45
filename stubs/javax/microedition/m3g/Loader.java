// Stand-in for the M3G (JSR-184) renderer: it draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/** Reads nothing from the file: it only has to exist, and gives one World of placeholder meshes. */
public final class Loader {
    private Loader() {
    }

    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        in.close();
        return new Object3D[] { new World() };
    }
}
