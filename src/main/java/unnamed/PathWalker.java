package unnamed;

/**
 * When step is outside the track, sets the scroller's velocity along the end segment it ran off,
 * with magnitude |index|.
 */
final class PathWalker {
   public Ball scroller;
   public int index;
   public int unused;
   public int step;
   public byte direction;
   private final Rope track;

   public PathWalker(Rope track, Ball scroller, int index) {
      this.track = track;
      this.scroller = scroller;
      this.index = index;
      this.step = 1;
   }

   public final void apply() {
      Vec2 heading = new Vec2();
      // Assumes at least two track points. Inside the range the heading stays zero before it is
      // normalized.
      if (this.step > this.track.waypoints.length - 1) {
         heading.setXY(this.track.waypoints[this.track.waypoints.length - 1][0], this.track.waypoints[this.track.waypoints.length - 1][1]);
         heading.subtract(new Vec2(this.track.waypoints[this.track.waypoints.length - 2][0], this.track.waypoints[this.track.waypoints.length - 2][1]));
      } else if (this.step < 0) {
         heading.setXY(this.track.waypoints[0][0], this.track.waypoints[0][1]);
         heading.subtract(new Vec2(this.track.waypoints[1][0], this.track.waypoints[1][1]));
      }

      heading.normalize();
      heading.multiply(Math.abs(this.index));
      this.scroller.getVelocity().copyFrom(heading);
      this.scroller.setHeight(0);
      this.scroller.resume();
   }
}
