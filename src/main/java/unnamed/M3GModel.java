/*
 * Wraps one node of a loaded M3G scene and caches each scene file once per path in a static table
 * that every model shares. Animation runs through an attached ActionSet. playAnimation picks a
 * Slider and poses the node at its start. update must only be called after that, and it steps the
 * Slider and poses the node again on each call.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.World;

public final class M3GModel extends SceneObject
{
  /**
   * Keyed by file path; this class only adds entries, so later models with the same path reuse the
   * loaded file.
   */
  private static Hashtable loadedFiles = new Hashtable();
  private Node node;
  private ActionSet actionSet;
  private Slider currentAction;

  public M3GModel(String filePath, String nodeName)
  {
    SceneFile file = null;

    if ((file = (SceneFile)loadedFiles.get(filePath)) == null)
    {
      file = new SceneFile(filePath);
      loadedFiles.put(filePath, file);

      Viewport.log(new StringBuffer().append("load m3g file-> ").append(filePath).toString());
    }

    int nodeID = -1;
    // Node names map to the numeric IDs that world.find searches for; an unknown name leaves node
    // null.
    Integer id = (Integer)file.indexByName.get(nodeName);

    if (id != null) {
      nodeID = id.intValue();
    }
    World world;
    if ((nodeID >= 0) && ((world = file.getWorld()) != null)) try
      {
        node = ((Node)world.find(nodeID));

        if (((node instanceof Mesh)) || ((node instanceof SkinnedMesh)))
        {
          // Only the appearance of submesh 0 is wrapped.
          appearance = new TexturedAppearance(((Mesh)node).getAppearance(0));
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
  }

  public final Object getData() {
    return node;
  }

  public final void attach(ActionBase data) {
    // The cast lets only an ActionSet be attached; any other ActionBase type throws
    // ClassCastException.
    actionSet = ((ActionSet)data);
  }

  public final void playAnimation(String label, int priority)
  {
    if (actionSet != null) {
      // The label must exist in the set, since a missing one leaves currentAction null and the
      // next line throws.
      currentAction = ((Slider)actionSet.getAction(label));
      currentAction.setPosition(0);
      node.animate(currentAction.computeTarget(0));
    }
  }

  public final boolean update(boolean replay, boolean reverse) {
    boolean reachedEnd = currentAction.step(false, reverse);
    node.animate(currentAction.getPosition());
    return reachedEnd;
  }

  public final void setAppearance(Selector selector)
  {
    appearance = null;
    appearance = selector; try
    {
      ((Mesh)node).setAppearance(0, (Appearance)appearance.getValue());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
