package unnamed;

/**
 * Plain data holder. Only normal is allocated; the other fields start at their defaults.
 */
final class CollisionInfo
{
  int time;

  ShapeWrapper edge;

  /**
   * Each instance allocates its own normal, so two infos never share one.
   */
  Vec2 normal = new Vec2();

  byte kind;

  Ball ball;

  CollisionInfo()
    {
  }
}
