/*
 * Plain data for one flipper: its pivot, bounds, rest and raised vectors with their normals and
 * directions, its angles and a kick speed. The constructor allocates every Rect and Vec2, so those
 * fields are never null, and each Vec2 starts at (0, 0).
 */
package unnamed;

final class Flipper
{
    /**
     * Static, so these two flags are shared by all flippers rather than held by each one.
     */
    public static boolean leftUp = false;
    public static boolean rightUp = false;
    
    public int edgeIndex;
    public Rect bounds;
    public Vec2 pivot;
    public int length;
    public int reach;
    public int restAngle;
    public int raisedAngle;
    public Vec2 restVector;
    public Vec2 restNormal;
    public Vec2 restDirection;
    public Vec2 raisedVector;
    public Vec2 raisedDirection;
    public int kickSpeed;
    public Vec2 raisedNormal;

    private Flipper(byte b)
    {
        bounds = new Rect();
        pivot = new Vec2();
        restVector = new Vec2();
        restNormal = new Vec2();
        restDirection = new Vec2();
        raisedVector = new Vec2();
        raisedDirection = new Vec2();
        // kickSpeed is 30 in fixed point.
        kickSpeed = FixedMath.toFixed(30);
        raisedNormal = new Vec2();
    }

    Flipper()
    {
        this((byte) 0);
    }
}
