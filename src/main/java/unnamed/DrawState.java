package unnamed;

public abstract class DrawState
{

    public DrawState()
    {
        scale = 1.0F;
    }

    protected int left;
    protected int top;
    protected int depth;
    /**
     * Defaults to 1.0 in the constructor.
     */
    protected float scale;
}
