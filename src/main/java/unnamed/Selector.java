/*
 * Abstract accessor that pairs a current value with a settable integer index.
 */
package unnamed;

public abstract class Selector
{
    public abstract Object getValue();

    public abstract int getIndex();

    public abstract void setIndex(int index);
}
