package unnamed;

final class Flipper
{
    public static boolean paused = false;
    public static boolean dirty = false;
    
    public int frameIndex;
    public Rect bounds;
    public Vec2 position;
    public int health;
    public int timer;
    public int direction;
    public int animFrame;
    public Vec2 velocity;
    public Vec2 origin;
    public Vec2 pivot;
    public Vec2 offset;
    public Vec2 size;
    public int lifetime;
    public Vec2 anchor;

    private Flipper(byte b)
    {
        bounds = new Rect();
        position = new Vec2();
        velocity = new Vec2();
        origin = new Vec2();
        pivot = new Vec2();
        offset = new Vec2();
        size = new Vec2();
        // Lifetime is 30 in fixed point.
        lifetime = FixedMath.toFixed(30);
        anchor = new Vec2();
    }

    Flipper()
    {
        this((byte) 0);
    }
}
