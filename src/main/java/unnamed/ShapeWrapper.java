package unnamed;

/**
 * Pairs a Holder with its screen bounds and forwards hits to a LightSink with its kind and id.
 */
final class ShapeWrapper
{
    private Holder target;
    private Rect bounds;
    private int restitution = FixedMath.parseFixed("0.4");
    private boolean sensor = false;
    private byte kind = -1;
    /**
     * Replaced by the constructor argument, so this default only exists while construction runs.
     */
    private LightSink listener = Controller.getInstance();
    private short id;

    public ShapeWrapper(int shapeId, Holder holder, Controller controller)
    {
        id = (short) shapeId;
        target = holder;
        
        // Bounds are only made for LineEdge and Pointer targets; for any other Holder, getBounds
        // returns null.
        if (target instanceof LineEdge)
        {
            bounds = new Rect();
            updateBounds(((LineEdge) target).getFrom(), ((LineEdge) target).getTo());
        }
        else if (target instanceof Pointer)
        {
            bounds = new Rect();
            
            // A Pointer is boxed as a square around its position, with getRadius as the half-width.
            int radius  = ((Pointer) target).getRadius();
            Vec2 position = ((Pointer) target).getPosition();
            
            bounds.left = position.x - radius;
            bounds.top = position.y - radius;
            bounds.right = position.x + radius;
            bounds.bottom = position.y + radius;
        }
        
        listener = controller;
    }

    public final int getRestitution()
    {
        return restitution;
    }

    public final Holder getTarget()
    {        
        return target;
    }

    /**
     * Only valid when the target is a LineEdge; anything else throws ClassCastException.
     */
    public final void setCorners(Vec2 corner1, Vec2 corner2)
    {
        ((LineEdge) target).set(corner1, corner2);
        updateBounds(corner1, corner2);
    }

    /**
     * Orders the corners so left <= right and top <= bottom, whatever order the corners come in.
     */
    private void updateBounds(Vec2 corner1, Vec2 corner2)
    {
        if (corner1.x < corner2.x)
        {
            bounds.left = corner1.x;
            bounds.right = corner2.x;
        }
        else
        {
            bounds.left = corner2.x;
            bounds.right = corner1.x;
        }
        
        if (corner1.y < corner2.y)
        {
            bounds.top = corner1.y;
            bounds.bottom = corner2.y;
        }
        else
        {
            bounds.top = corner2.y;
            bounds.bottom = corner1.y;
        }
    }

    public final Rect getBounds()
    {
        return bounds;
    }

    public final void setListener(byte aKind, LightSink sink)
    {
        kind = aKind;
        listener = sink;
    }

    public final void setKind(byte aKind)
    {
        kind = aKind;
    }

    public final void setSensor(boolean enabled)
    {
        sensor = enabled;
    }

    public final boolean isSensor()
    {
        return sensor;
    }

    public final void notifyHit(int ballIndex)
    {
        listener.onEdgeHit(kind, ballIndex, id);
    }
}
