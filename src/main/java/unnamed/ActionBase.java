/*
 * Abstract base holding the name-keyed actions table that subclasses fill.
 */
package unnamed;

import java.util.Hashtable;

public abstract class ActionBase
{
  protected Hashtable actions;
}
