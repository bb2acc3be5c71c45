/*
 * Tracks a ball travelling along a Rope's waypoint list (speed, target waypoint index and
 * direction) and returns it to free motion through release.
 */
package unnamed;

/**
 * When targetWaypoint is outside the rope, sets the ball's velocity along the end segment it ran
 * off, with magnitude |speed|.
 */
final class PathWalker {
   public Ball ball;
   public int speed;
   public int previousSpeed;
   public int targetWaypoint;
   public byte direction;
   private final Rope rope;

   public PathWalker(Rope rope, Ball ball, int startSpeed) {
      this.rope = rope;
      this.ball = ball;
      this.speed = startSpeed;
      // Starts heading for the second waypoint, so the rope needs at least two waypoints.
      this.targetWaypoint = 1;
   }

   public final void release() {
      Vec2 heading = new Vec2();
      // Past the last waypoint, the heading runs from the second-to-last waypoint to the last one.
      if (this.targetWaypoint > this.rope.waypoints.length - 1) {
         heading.setXY(this.rope.waypoints[this.rope.waypoints.length - 1][0], this.rope.waypoints[this.rope.waypoints.length - 1][1]);
         heading.subtract(new Vec2(this.rope.waypoints[this.rope.waypoints.length - 2][0], this.rope.waypoints[this.rope.waypoints.length - 2][1]));
      } else if (this.targetWaypoint < 0) {
         heading.setXY(this.rope.waypoints[0][0], this.rope.waypoints[0][1]);
         // Before the first waypoint, the heading runs from waypoint 1 back to waypoint 0.
         heading.subtract(new Vec2(this.rope.waypoints[1][0], this.rope.waypoints[1][1]));
      }

      heading.normalize();
      heading.multiply(Math.abs(this.speed));
      this.ball.getVelocity().copyFrom(heading);
      // Height is cleared and move is re-enabled so the ball continues with the new velocity.
      this.ball.setHeight(0);
      this.ball.resume();
   }
}
