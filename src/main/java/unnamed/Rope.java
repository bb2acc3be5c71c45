/*
 * Moves balls along a polyline of waypoints, each with its own height. setPath builds the path and
 * registers a sensor arc at each end with the input state, with this rope as the listener for both
 * arcs. It must run before onEdgeHit or advance, because both read the arrays it fills. When a
 * ball moving with negative y velocity hits an enabled end, onEdgeHit puts a PathWalker in a free
 * slot. Each advance call then moves that walker once, changing its speed by the pull of gravity
 * along the current segment.
 */
package unnamed;

public final class Rope
implements LightSink
{
  /**
   * World state used to register the end arcs and to look up balls and edges by index.
   */
  private InputState input;

  int index;

  protected int[][] waypoints;

  private int[] heights;

  /**
   * Three walker slots, so at most three balls ride at once; a null slot is free, and onEdgeHit
   * fills the first one it finds.
   */
  PathWalker[] walkers;

  private Vec2[] endpoints;

  /**
   * Edge wrappers of the two end arcs, compared by identity in onEdgeHit to tell which end a ball
   * hit.
   */
  private ShapeWrapper[] endNodes;

  /**
   * Per-end switches; onEdgeHit ignores hits on an end whose flag is false. Both ends start
   * enabled.
   */
  boolean[] endEnabled;

  public Rope(InputState world, int index)
    {
    this.walkers = new PathWalker[3];
    this.endpoints = new Vec2[2];
    this.endNodes = new ShapeWrapper[2];
    this.endEnabled = new boolean[2];
    this.index = index;
    this.input = world;
    this.endEnabled[0] = true;
    this.endEnabled[1] = true;
  }

  public final int[][] getWaypoints()
    {
    return this.waypoints;
  }

  /**
   * pathPoints holds flat x,y pairs, and an odd trailing value is ignored. For example,
   * {0,0,10,5,20,5} gives three waypoints. Heights are read per waypoint, so heights needs one
   * entry per waypoint.
   */
  public final void setPath(int[] pathPoints, int[] heights)
    {
    int idx;
    this.waypoints = new int[pathPoints.length / 2][2];
    for (idx = 0; idx < this.waypoints.length; idx++)
      {
      this.waypoints[idx][0] = pathPoints[idx << 1];
      this.waypoints[idx][1] = pathPoints[(idx << 1) + 1];
    }
    this.heights = new int[heights.length];
    for (idx = 0; idx < heights.length; idx++)
      this.heights[idx] = heights[idx];
    for (idx = 0; idx < this.endpoints.length; idx++)
      this.endpoints[idx] = new Vec2();
    // The path needs at least one waypoint, or indexing waypoints[0] throws; with exactly one,
    // both endpoints sit on the same spot.
    this.endpoints[0].setXY(this.waypoints[0][0], this.waypoints[0][1]);
    this.endpoints[1].setXY(
							this.waypoints[this.waypoints.length - 1][0],
							this.waypoints[this.waypoints.length - 1][1]);
    // Each end gets an arc of fixed-point radius 2. The returned index is used to fetch the edge,
    // attach this rope as its listener and mark it as a sensor.
    int startIdx = this.input.addArc(this.endpoints[0], FixedMath.toFixed(2));
    int endIdx = this.input.addArc(this.endpoints[1], FixedMath.toFixed(2));
    this.endNodes[0] = this.input.getEdge(startIdx);
    this.endNodes[1] = this.input.getEdge(endIdx);
    this.input.setEdgeListener(startIdx, (byte)0, this);
    this.input.setEdgeListener(endIdx, (byte)0, this);
    this.input.setEdgeSensor(startIdx, true);
    this.input.setEdgeSensor(endIdx, true);
  }

  // Moves the walker along the path; returns 1 past the end, 0 past the start, -1 while on the path
  public final int advance(PathWalker walker)
    {
    // Kept so the reversal test below can see the speed cross from non-negative to non-positive
    // within this call.
    walker.previousSpeed = walker.speed;
    Vec2 headPos = walker.ball.getHeadPosition();
    Vec2 dir = new Vec2();
    dir.setXY(this.waypoints[walker.targetWaypoint][0], this.waypoints[walker.targetWaypoint][1]);
    dir.subtract(headPos);
    dir.normalize();
    // Projection of gravity onto the unit vector from the head toward the target waypoint.
    int dot = FixedMath.multiply(InputState.gravity.x, dir.x)
      + FixedMath.multiply(InputState.gravity.y, dir.y);
    int slope;
    if (this.waypoints[walker.targetWaypoint][1] < headPos.y)
      slope = -Math.abs(dot);
    else
      slope = Math.abs(dot);
    // Once the speed magnitude exceeds minPower, a non-negative slope is negated so the speed
    // cannot grow further; for example, speed 5, minPower 3 and slope 2 give a slope of -2 and a
    // speed of 3.
    if (Math.abs(walker.speed) > InputState.minPower && slope >= 0)
      slope = -slope;
    walker.speed += slope;
    // On a reversal the walker turns round and aims one waypoint further in its new direction.
    if (walker.previousSpeed >= 0 && walker.speed <= 0)
      {
      walker.direction = (byte)-walker.direction;
      if (walker.direction == -1)
        walker.targetWaypoint--;
      else if (walker.direction == 1)
        walker.targetWaypoint++;
    }
    // The distance to travel this tick is spent segment by segment. A waypoint that is passed
    // snaps the height; for example, 10 left on a 4-long segment leaves 6 for the next one.
    int remaining = Math.abs(walker.speed);
    while (remaining > 0)
      {
      dir.setXY(this.waypoints[walker.targetWaypoint][0], this.waypoints[walker.targetWaypoint][1]);
      dir.subtract(headPos);
      int segLen = dir.length();
      // When remaining equals segLen, the interpolation branch runs with a ratio of one instead of
      // snapping.
      if (segLen < remaining)
        {
        walker.ball.dragTo(new Vec2(this.waypoints[walker.targetWaypoint][0], this.waypoints[walker.targetWaypoint][1]));
        walker.ball.setHeight(this.heights[walker.targetWaypoint]);
        remaining -= segLen;
        walker.targetWaypoint += walker.direction;
        // Passing the last waypoint returns 1 and passing the first returns 0; the ball is left on
        // that end waypoint.
        if (walker.targetWaypoint > this.waypoints.length - 1)
          return 1;
        if (walker.targetWaypoint < 0)
          return 0;
        continue;
      }
      int tx = this.waypoints[walker.targetWaypoint][0];
      int ty = this.waypoints[walker.targetWaypoint][1];
      // Fixed-point fraction of the segment to cover. The height is interpolated by the same
      // fraction.
      int ratio = FixedMath.divide(remaining, segLen);
      int dx = FixedMath.multiply(ratio, tx - headPos.x);
      int dy = FixedMath.multiply(ratio, ty - headPos.y);
      walker.ball.dragTo(new Vec2(headPos.x + dx, headPos.y + dy));
      int heightDelta = FixedMath.multiply(ratio, this.heights[walker.targetWaypoint] - walker.ball.getHeight());
      walker.ball.setHeight(walker.ball.getHeight() + heightDelta);
      break;
    }
    // A zero speed skips the loop and also lands here.
    return -1;
  }
  
  /**
   * Reacts only to a ball moving with negative y velocity. The new walker starts with the ball's
   * speed, the ball is attached at that end's waypoint, and the walker aims at the neighbouring
   * waypoint. The controller is told which end was used, and the ball is stopped. A hit on a
   * disabled or unknown edge, or one arriving when all slots are full, leaves everything
   * unchanged.
   */
  public final void onEdgeHit(byte kind, int ballIndex, int edgeId)
    {
    Ball ball = this.input.getBall(ballIndex);
    ShapeWrapper node = this.input.getEdge(edgeId);
    if (ball.getVelocity().y < 0)
      {
      for (int i = 0; i < this.walkers.length; i++)
        {
        if (this.walkers[i] == null)
          {
          int endIndex;
          if (node == this.endNodes[0] && this.endEnabled[0])
            {
            this.walkers[i] = new PathWalker(this, ball, ball.getVelocity().length());
            ball.attach(new Vec2(this.waypoints[0][0], this.waypoints[0][1]));
            ball.setHeight(this.heights[0]);
            this.walkers[i].targetWaypoint = 1;
            this.walkers[i].direction = 1;
            endIndex = 0;
            }
          else
            {
            if (node != this.endNodes[1] || !this.endEnabled[1])
              return;
            this.walkers[i] = new PathWalker(this, ball, ball.getVelocity().length());
            ball.attach(new Vec2(this.waypoints[this.waypoints.length - 1][0], this.waypoints[this.waypoints.length - 1][1]));
            ball.setHeight(this.heights[(this.waypoints.length - 1)]);
            this.walkers[i].targetWaypoint = this.waypoints.length - 2;
            this.walkers[i].direction = -1;
            endIndex = 1;
          }
          Controller.getInstance().onRopeEvent((byte)0, ball.getIndex(), this.index, endIndex);
          ball.stop();
          return;
        }
      }
    }
  }
  
  /**
   * Empty: the rope takes no action on rope events.
   */
  public final void onRopeEvent(byte type, int ballIndex, int ropeIndex, int end)
    {
  }

}
