/*
 * Loads an M3G file, keeps its World and reads a companion index that maps node names to the
 * numeric IDs that M3GModel passes to World.find.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

final class SceneFile
{
  public Hashtable indexByName = new Hashtable();
  private Object3D[] objects;
  private World world;

  public SceneFile(String filePath)
  {
    // An IOException is passed on as the load failure.
    try {
      objects = Loader.load(filePath);
    } catch (IOException e) { e.printStackTrace(); throw new RuntimeException(e.toString()); }
    // Scans from the end, so the last World in the loaded array wins; with none, world stays null.
    for (int i = objects.length - 1; i >= 0; i--) {
      if ((objects[i] instanceof World)) {
        world = ((World)objects[i]);
        break;
      }
    }
    // the node index lives next to the m3g file with an .xml extension
    int pos = filePath.lastIndexOf('.');
    String indexPath = new StringBuffer().append(filePath.substring(0, pos)).append(".xml").toString();
    loadIndex(indexPath);
  }

  public final World getWorld() {
    return world;
  }

  private void loadIndex(String indexPath)
  {
    ResourceLoader loader = new ResourceLoader();
    String[] items = loader.loadStringArray(indexPath);
    // Items alternate name and ID; an odd trailing item is dropped, and a repeated name keeps its
    // last ID.
    int count = items.length / 2;
    for (int i = 0; i < count; i++) {
      int idx = Integer.parseInt(items[((i << 1) + 1)]);
      indexByName.put(items[(i << 1)], new Integer(idx));
    }
  }
}
