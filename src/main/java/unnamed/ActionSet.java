/*
 * Parses an animation list file into named Slider objects kept in the inherited actions table,
 * which getAction then reads back by name.
 */
package unnamed;

import java.util.Hashtable;

public final class ActionSet extends ActionBase
{
  public ActionSet(String filePath)
  {
    if (actions != null) {
      actions.clear();
      actions = null;
    }

    actions = new Hashtable();

    String basePath = filePath.substring(0, filePath.lastIndexOf('/') + 1);

    ResourceLoader loader = new ResourceLoader();
    String[] items = loader.loadStringArray(filePath);

    // The file holds a frame count and a duration followed by name, start, end triples, so 3n + 2
    // items divide to n; 8 items give 2 actions.
    int count = items.length / 3;

    int frameCount = Integer.parseInt(items[0]);
    int duration = Integer.parseInt(items[1]);

    for (int index = 0; index < count; index++)
    {
      String name = items[(2 + index * 3)];
      int start = 0;
      int end = 0;
      int length = 0;

      start = Integer.parseInt(items[(2 + index * 3 + 1)]);
      end = Integer.parseInt(items[(2 + index * 3 + 2)]);
      length = end - start;

      // Example: 30 frames over a duration of 10 gives rate 3.0, so an action spanning 0 to 20
      // becomes Slider(0, 60, 20, 3).
      float rate = (float) frameCount / duration;

      Slider action = new Slider(start, (int)(end * rate), length, (int)rate);
      actions.put(name, action);
      Viewport.log(new StringBuffer().append("act loaded -> ").append(name).append("     frame:").append(start).append("-").append(end).toString());
    }
  }

  public final Object getAction(String actionName)
  {
    // An unknown name yields null from the table.
    return actions.get(actionName);
  }
}
