package unnamed;

/**
 * Holds two end points, plus the direction and length only when debugging is on.
 */
final class LineEdge extends Holder
{
  private Vec2 from = new Vec2();
  private Vec2 to = new Vec2();
  private Vec2 direction;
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

  public final Vec2 getDirection() {
    return direction;
  }

  /**
   * Stays 0 until set runs with useCachedDirection on. After that it holds the length from the
   * last such call.
   */
  public final int getLength() {
    return length;
  }

  /**
   * from and to are updated through copyFrom on the existing vectors; the fields are not
   * reassigned.
   */
  public final void set(Vec2 p0, Vec2 p1)
  {
    from.copyFrom(p0);
    to.copyFrom(p1);
    // direction and length are only filled while debugging is enabled; otherwise getDirection
    // keeps its last value, or null.
    if (InputState.useCachedDirection)
    {
      direction = null;
      direction = new Vec2(p1);
      direction.subtract(p0);
      // normalize makes direction a unit vector and returns the length before scaling.
      length = direction.normalize();
    }
  }
}
