package unnamed;

/**
 * Plain data holder. Only position is allocated; the other fields start at their defaults.
 */
final class CollisionInfo
{
  int distance;

  ShapeWrapper node;

  Vec2 position = new Vec2();

  byte direction;

  Ball body;

  CollisionInfo()
    {
  }
}
