package unnamed;

/**
 * A renderable node that must be given an appearance Selector before it is drawn.
 */
public abstract class SceneObject
{
    protected Selector appearance;

    public SceneObject()
    {
        new Matrix4();
    }

    public abstract Object getData();
    public abstract void attach(ActionBase action);
    public abstract void playAnimation(String s, int i);
    public abstract boolean update(boolean selectionLayer, boolean reverse);

    public final Selector getAppearance()
    {
        return appearance;
    }

    public abstract void setAppearance(Selector selector);
}
