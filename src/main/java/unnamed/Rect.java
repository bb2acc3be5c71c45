/*
 * Axis-aligned rectangle with an overlap test that excludes touching edges.
 */
package unnamed;

final class Rect
{
  public int left, top, right, bottom;

  public final boolean intersects(Rect other)
    {
    return (this.left < other.right && this.right > other.left && this.top < other.bottom && this.bottom > other.top);
  }
}
