/*
 * Moves a ball in fixed-point units. The position and radius live in a Pointer, and velocity,
 * acceleration, speed, a unit direction and a bounding rectangle sit alongside it. Each move adds
 * acceleration to velocity, caps the speed at InputState.maxSpeed and shifts the position. It then
 * measures direction from the previous position (anchor), stretches bounds over the old and new
 * circles, and resets acceleration to gravity. Between moves, reflect and applyImpulse change
 * velocity and refresh speed; stop blocks move until resume or start.
 */
package unnamed;

final class Ball {
   /**
    * Returned by getRestitution only; reflect uses the bounce argument passed to it instead.
    */
   private int restitution = FixedMath.parseFixed("0.6");
   private Pointer pointer = new Pointer();
   private Rect bounds = new Rect();
   /**
    * Position before the latest move or drag; direction and bounds are measured from it.
    */
   private Vec2 anchor = new Vec2();
   private int offset;
   private int height;
   private Vec2 velocity = new Vec2();
   /**
    * Cached length of velocity; move, reflect and applyImpulse refresh it and start zeroes it.
    */
   private int speed;
   private Vec2 acceleration = new Vec2();
   private boolean stopped = false;
   private short index;
   /**
    * Unit vector from anchor to position, or the zero vector when the two coincide.
    */
   private Vec2 direction = new Vec2();
   private int baseline = FixedMath.toFixed(600);

   public Ball(int index) {
      this.index = (short)index;
      this.acceleration.copyFrom(InputState.gravity);
   }

   public final short getIndex() {
      return this.index;
   }

   public final int getRestitution() {
      return this.restitution;
   }

   public final int getRadius() {
      return this.pointer.getRadius();
   }

   public final void setRadius(int radius) {
      this.pointer.setRadius(radius);
   }

   public final int getHeight() {
      return this.height;
   }

   public final void setHeight(int height) {
      this.height = height;
   }

   /**
    * Anchor and position become equal, so direction ends up zero; bounds are left unchanged.
    */
   public final void attach(Vec2 position) {
      this.anchor.copyFrom(position);
      this.pointer.setPosition(position);
      this.updateOffset();
      this.updateOffset();
      this.updateDirection();
   }

   public final Vec2 getHeadPosition() {
      return this.pointer.getPosition();
   }

   /**
    * The old head becomes the anchor and bounds span both circles. Example: anchor x 10, new x 30,
    * radius 5 gives left 5 and right 35.
    */
   public final void dragTo(Vec2 position) {
      this.anchor.copyFrom(this.pointer.getPosition());
      this.pointer.setPosition(position);
      this.updateOffset();
      this.updateDirection();
      if (this.anchor.x < this.pointer.getPosition().x) {
         this.bounds.left = this.anchor.x - this.pointer.getRadius();
         this.bounds.right = this.pointer.getPosition().x + this.pointer.getRadius();
      } else {
         this.bounds.left = this.pointer.getPosition().x - this.pointer.getRadius();
         this.bounds.right = this.anchor.x + this.pointer.getRadius();
      }

      if (this.anchor.y < this.pointer.getPosition().y) {
         this.bounds.top = this.anchor.y - this.pointer.getRadius();
         this.bounds.bottom = this.pointer.getPosition().y + this.pointer.getRadius();
      } else {
         this.bounds.top = this.pointer.getPosition().y - this.pointer.getRadius();
         this.bounds.bottom = this.anchor.y + this.pointer.getRadius();
      }

   }

   public final Vec2 getAnchor() {
      return this.anchor;
   }

   public final Rect getBounds() {
      return this.bounds;
   }

   /**
    * Bounds collapse to a zero-size rectangle at the position, not widened by the radius, until
    * the next move or drag.
    */
   public final void start(Vec2 position) {
      this.attach(position);
      this.bounds.left = this.bounds.right = position.x;
      this.bounds.top = this.bounds.bottom = position.y;
      this.velocity.setXY(0, 0);
      this.speed = 0;
      this.acceleration.copyFrom(InputState.gravity);
      this.stopped = false;
   }

   /**
    * The mirror step assumes normal has unit length. Example: velocity (0, 2), normal (0, -1),
    * bounce 0.5. along is -2, so velocity becomes (0, -2); normalSpeed is 2, loss is 1, and
    * velocity ends at (0, -1).
    */
   public final void reflect(int bounce, Vec2 normal) {
      // reflect the velocity about the normal, then damp its normal component
      int along = FixedMath.multiply(this.velocity.x, normal.x) + FixedMath.multiply(this.velocity.y, normal.y);
      int dx = -FixedMath.multiply(along, normal.x);
      int dy = -FixedMath.multiply(along, normal.y);
      this.velocity.setXY(this.velocity.x + dx + dx, this.velocity.y + dy + dy);
      int normalSpeed = Vec2.dot(this.velocity, normal);
      int loss = FixedMath.multiply(normalSpeed, FixedMath.ONE - bounce);
      Vec2 correction;
      (correction = new Vec2(normal)).multiply(loss);
      this.velocity.subtract(correction);
      // Only upward-facing normals (negative y) drop acceleration; the change lasts until the next
      // move resets it to gravity.
      if (normal.y < 0) {
         // remove the part of the acceleration pushing into the surface
         int accelerationAlong = Vec2.dot(this.acceleration, normal);
         // With gravity (0, g) and normal (0, -1), accelerationAlong is -g, the correction is (0,
         // g), and acceleration drops to zero, so the next move adds nothing.
         correction.copyFrom(normal);
         correction.multiply(accelerationAlong);
         this.acceleration.subtract(correction);
      }

      // The reflection and damping changed the length, so the cached speed is recomputed.
      this.speed = this.velocity.length();
   }

   public final void applyImpulse(Vec2 impulse) {
      this.velocity.add(impulse);
      this.speed = this.velocity.length();
   }

   public final Vec2 getVelocity() {
      return this.velocity;
   }

   public final int getSpeed() {
      return this.speed;
   }

   /**
    * Does nothing while stopped, so velocity and acceleration keep their values until resume or
    * start.
    */
   public final void move() {
      if (!this.stopped) {
         int oldX = this.pointer.getPosition().x;
         int oldY = this.pointer.getPosition().y;
         // The position before the step is kept so direction and bounds can be measured from it.
         this.anchor.copyFrom(this.pointer.getPosition());
         this.velocity.add(this.acceleration);
         this.speed = this.velocity.length();
         // Scaling the unit vector keeps the heading. Example: velocity (6, 8) with length 10 and
         // maxSpeed 5 gives (3, 4).
         if (this.speed > InputState.maxSpeed) {
            this.speed = InputState.maxSpeed;
            this.velocity.normalize();
            this.velocity.multiply(this.speed);
         }

         this.pointer.getPosition().add(this.velocity);
         this.updateOffset();
         this.updateDirection();
         int newX = this.pointer.getPosition().x;
         int newY = this.pointer.getPosition().y;
         int radius = this.pointer.getRadius();
         // Bounds cover both the start and end circles of this step, whichever way the ball went.
         if (oldX < newX) {
            this.bounds.left = oldX - radius;
            this.bounds.right = newX + radius;
         } else {
            this.bounds.left = newX - radius;
            this.bounds.right = oldX + radius;
         }

         if (oldY < newY) {
            this.bounds.top = oldY - radius;
            this.bounds.bottom = newY + radius;
         } else {
            this.bounds.top = newY - radius;
            this.bounds.bottom = oldY + radius;
         }

         this.acceleration.copyFrom(InputState.gravity);
      }
   }

   /**
    * Example: height 0, baseline 600 and y 500 give an offset of 50.
    */
   private void updateOffset() {
      // Half the distance above the baseline is added to height; the shift binds tighter than the
      // addition.
      this.offset = this.height + (this.baseline - this.pointer.getPosition().y >> 1);
   }

   private void updateDirection() {
      this.direction.copyFrom(this.pointer.getPosition());
      this.direction.subtract(this.anchor);
      // A zero vector is skipped because it has no direction to normalize.
      if (!this.direction.isZero()) {
         this.direction.normalize();
      }

   }

   public final Vec2 getDirection() {
      return this.direction;
   }

   public final void stop() {
      if (!this.stopped) {
         this.stopped = true;
      }

   }

   public final boolean isStopped() {
      return this.stopped;
   }

   /**
    * Only clears the flag; velocity and acceleration stay as they were before the stop.
    */
   public final void resume() {
      this.stopped = false;
   }
}
