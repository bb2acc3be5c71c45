package unnamed;

/**
 * Holds two end points, plus the direction and length only when debugging is on.
 */
final class LineEdge extends Holder
{
  private Vec2 from = new Vec2();
  private Vec2 to = new Vec2();
  private Vec2 diff;
  private int length;

  public LineEdge()
  {
  }

  public final Vec2 getFrom()
  {
    return from;
  }

  public final Vec2 getTo() {
    return to;
  }

  public final Vec2 getDiff() {
    return diff;
  }

  public final int getLength() {
    return length;
  }

  public final void set(Vec2 p0, Vec2 p1)
  {
    from.copyFrom(p0);
    to.copyFrom(p1);
    // diff and length are only filled while debugging is enabled; otherwise getDiff keeps its last
    // value, or null.
    if (InputState.useCachedDirection)
    {
      diff = null;
      diff = new Vec2(p1);
      diff.subtract(p0);
      // normalize makes diff a unit vector and returns the length before scaling.
      length = diff.normalize();
    }
  }
}
