/*
 * Abstract drawing state with end, rate, position and scale; scale starts at 1.
 */
package unnamed;

public abstract class DrawState
{

    public DrawState()
    {
        scale = 1.0F;
    }

    protected int end;
    protected int rate;
    protected int position;
    protected float scale;
}
