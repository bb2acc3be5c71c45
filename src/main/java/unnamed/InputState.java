/*
 * Simulates balls moving in fixed-point coordinates against other balls, line segments, circles
 * and flippers, and moves balls along ropes. The constructor runs Controller.setup. Each flipper
 * claims one segment slot through addSegment, so flippers share one id sequence with addSegment
 * and addArc. Each step() first moves the balls, then sweeps each ball's motion from its anchor to
 * its head, keeps the earliest contact in nextCollision, reflects the ball and sweeps the rest of
 * its motion, and finally advances rope walkers. setLeftFlipper and setRightFlipper push balls
 * caught in the swept wedge before moving the flipper segments, and draw() shows what step() and
 * those pushes left in the scratch fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Holds the balls, edges, ropes and flippers, sweeps ball motion against them each step and draws
 * a debug view. The collision scratch vectors and nextCollision are static, so every instance
 * shares them and step() must not run for two instances at once. Coordinates are fixed-point
 * values from FixedMath.
 */
public final class InputState {

   /**
    * Not final, so it can be tuned at run time. Only moveRightFlipper and moveLeftFlipper read it.
    */
   private static int maxSpin = FixedMath.toFixed(30);
   /**
    * Subtracted from the y of a flipper's push target after the normal lift, so a pushed ball
    * lands 2 units further toward -y.
    */
   private static int wallMargin = FixedMath.toFixed(2);
   public static final int kickAngle;
   /**
    * Declared with an initializer, so it already holds 10 when the static block copies it into
    * pushSpeed. Java runs static initializers and static blocks in text order.
    */
   private static int initialSpeed = FixedMath.toFixed(10);
   public static final int kickSpeed;
   /**
    * Gives 0.5 units of slack. It widens the along and across window for face hits in step(), and
    * it is added to the ball radius when a flipper lifts a ball off its face.
    */
   public static final int tolerance;
   /**
    * Set to (0, 0.7) in the static block, so it points toward +y, which the flipper angle
    * convention draws as down on screen.
    */
   public static Vec2 gravity;
   private static int backOffDistance;
   public static int maxSpeed;
   public static int minPower;
   public static int pushSpeed;
   /**
    * When true, the LineEdge's stored direction and length are used. When false, both are
    * recomputed from the endpoints into the shared edgeDirection vector on every test.
    */
   public static boolean useCachedDirection;
   /**
    * Has one slot. step(), draw() and the flipper code loop over its length, while placeBall and
    * the other per-ball accessors read slot 0 directly.
    */
   private Ball[] balls;
   /**
    * Segments, arcs and flipper segments share this array and one index sequence, so an edge id is
    * its position here.
    */
   private ShapeWrapper[] edges;
   /**
    * Every Rope is created by the constructor. addString only fills the next one's path, so at
    * most strings.length ropes can be added.
    */
   private Rope[] strings;
   private int ballCount;
   /**
    * Next free slot in edges, advanced by addSegment and addArc. placeFlipper also advances it,
    * through addSegment.
    */
   private int edgeCount;
   private int stringCount;
   /**
    * Static, so every instance reports the same value through isPaused().
    */
   private static boolean paused;
   /**
    * Earliest contact found so far for the ball being swept. Its time is reset to ONE before each
    * ball's pass, and the resolution switch reads back kind, normal, time, ball and edge.
    */
   private static CollisionInfo nextCollision;
   /**
    * Holds the ball centre at the last circle contact, before the normal is derived from it.
    */
   private static Vec2 arcScratch;
   /**
    * Written twice per face hit. It first holds the touching point used for the along/across
    * window test, and the resolution switch then overwrites it with the touching point at the
    * chosen contact.
    */
   private static Vec2 contactPoint;
   /**
    * showEdgeBounds, showBallTrail and showFlipperAids are read only by draw(). The static block
    * turns those three on and showDebugTrail off.
    */
   public static boolean showEdgeBounds;
   public static boolean showDebugTrail;
   public static boolean showBallTrail;
   public static boolean showFlipperAids;
   /**
    * Each row is one ball's last 20 head positions, newest at index 0. step() shifts the row every
    * call and draw() joins neighbouring entries.
    */
   private int[][] trailX = new int[3][20];
   private int[][] trailY = new int[3][20];
   /**
    * Scratch for the resolution switch. It holds first the contact centre, then the backed-off
    * start point, and finally the end of the step after the remaining move.
    */
   private static Vec2 newPosition;
   /**
    * incomingVelocity and outgoingVelocity keep the ball's velocity just before and just after the
    * last reflect, so draw() can show both.
    */
   private static Vec2 incomingVelocity;
   private static Vec2 outgoingVelocity;
   /**
    * Last contact normal for draw(). The resolution switch overwrites whatever the detection
    * branches stored here.
    */
   private static Vec2 hitNormal;
   private static Vec2 edgeDirection;
   private static Vec2 edgeNormal;
   private static Vec2 edgeOffset;
   /**
    * Holds a whole step's displacement (head minus anchor), so a time t in [0, ONE] scales it to
    * the point reached at that fraction of the step. The ball-ball test stores the difference of
    * two displacements here instead.
    */
   private static Vec2 relativeVelocity;
   /**
    * travelNormal and separation are also overwritten by timeToHit, so any value a caller needs
    * from them must be read before that call.
    */
   private static Vec2 travelNormal;
   private static Vec2 separation;
   private static Vec2 tmpPoint;
   private static Vec2 tmpPointB;
   /**
    * Screen offset saved by draw() for toScreenX and toScreenY. It holds a meaningful value only
    * once draw() has run.
    */
   private int originX;
   private int originY;
   /**
    * Loop flag for the sweep in step(). It is set true before the loop and cleared when a pass
    * resolves nothing or when a contact falls within 200 raw units of the step's end.
    */
   private static boolean stepping = false;
   private static Vec2 tmpPointC;
   /**
    * There are one left slot and two right slots, all filled with Flipper objects by the
    * constructor. leftFlipperCount and rightFlipperCount count how many have been placed.
    */
   private Flipper[] leftFlippers;
   private Flipper[] rightFlippers;
   private int leftFlipperCount;
   private int rightFlipperCount;
   /**
    * The direction is the turned unit offset from the pivot, and the target is where dragTo last
    * sent the ball. Both right flippers share one pair and both left flippers share the other.
    */
   private Vec2 rightBallDirection = new Vec2();
   private Vec2 rightBallTarget = new Vec2();
   private Vec2 leftBallDirection = new Vec2();
   private Vec2 leftBallTarget = new Vec2();

   public InputState(final int ballCapacity, final int edgeCapacity, final int leftFlipperCapacity, final int rightFlipperCapacity, final int stringCapacity, final LightSink listener) {
      this.balls = new Ball[1];
      // The extra 1 + 2 slots match the one left and two right flipper segments that placeFlipper
      // adds through addSegment. The rest is edgeCapacity plus twice stringCapacity. Adding beyond
      // this length throws ArrayIndexOutOfBoundsException.
      this.edges = new ShapeWrapper[1 + 2 + (edgeCapacity + (stringCapacity << 1))];

      // Flippers are created now but stay unplaced until addLeftFlipper or addRightFlipper sets
      // their pivot, vectors, bounds and segment.
      this.leftFlippers = new Flipper[1];
      for (int i = 0; i < this.leftFlippers.length; i++) {
         this.leftFlippers[i] = new Flipper();
      }
      this.rightFlippers = new Flipper[2];
      for (int i = 0; i < this.rightFlippers.length; i++) {
         this.rightFlippers[i] = new Flipper();
      }

      // Each Rope is given this instance and its slot number.
      this.strings = new Rope[stringCapacity];
      for (int i = 0; i < this.strings.length; i++) {
         this.strings[i] = new Rope(this, i);
      }
      // addSegment and addArc hand Controller.getInstance() to each ShapeWrapper, so setup runs here before
      // any edge can be added.
      Controller.setup(this, listener);
   }

   /**
    * Returns the slot index and advances ballCount. attach places the ball at position and
    * setRadius fixes its size, which placeFlipper later reads for flipper reach.
    */
   public final int addBall(final Vec2 position, final int radius, final Vec2 startVelocity) {
      final int ballIndex = this.ballCount;
      this.ballCount++;
      final Ball ball = new Ball(ballIndex);
      ball.attach(position);
      ball.setRadius(radius);
      this.balls[ballIndex] = ball;
      return ballIndex;
   }

   /**
    * Takes the next edge id in call order, which getEdge, setEdgeState, setEdgeSensor and
    * setEdgeListener expect.
    */
   public final int addSegment(final Vec2 start, final Vec2 end) {
      final int edgeIndex = this.edgeCount;
      this.edgeCount++;
      final LineEdge model = new LineEdge();
      model.set(start, end);
      this.edges[edgeIndex] = new ShapeWrapper(edgeIndex, model, Controller.getInstance());
      return edgeIndex;
   }

   /**
    * A circle edge is stored as a Pointer at center with radius. step() tests it like a ball of
    * that radius that stays still.
    */
   public final int addArc(final Vec2 center, final int radius) {
      final int edgeIndex = this.edgeCount;
      this.edgeCount++;
      final Pointer model = new Pointer();
      model.setPosition(center);
      model.setRadius(radius);
      this.edges[edgeIndex] = new ShapeWrapper(edgeIndex, model, Controller.getInstance());
      return edgeIndex;
   }

   /**
    * Fills the next prebuilt Rope with its path. Once stringCapacity ropes exist, the next call
    * throws ArrayIndexOutOfBoundsException.
    */
   public final int addString(final int[] points, final int[] heights) {
      final int stringIndex = this.stringCount;
      this.stringCount++;
      this.strings[stringIndex].setPath(points, heights);
      return stringIndex;
   }

   /**
    * endIndex selects one of the rope's endEnabled flags, and pinned is written to it as given.
    */
   public final void setStringPinned(final int stringIndex, final int endIndex, final boolean pinned) {
      this.strings[stringIndex].endEnabled[endIndex] = pinned;
   }

   public final void placeBall(final int ballId, final Vec2 position) {
      this.balls[0].start(position);
   }

   public final void applyBallImpulse(final int ballId, final Vec2 impulse) {
      this.balls[0].applyImpulse(impulse);
   }

   public final Ball getBall(final int ballId) {
      return this.balls[ballId];
   }

   public final Vec2 getBallPosition(final int ballId) {
      return this.balls[0].getHeadPosition();
   }

   public final int getBallSpeed(final int ballId) {
      return this.balls[0].getSpeed();
   }

   public final int getBallHeight(final int ballId) {
      return this.balls[0].getHeight();
   }

   public final ShapeWrapper getEdge(final int edgeId) {
      return this.edges[edgeId];
   }

   /**
    * Returns the shared static record itself, so its contents change on the next step() of any
    * instance.
    */
   public static CollisionInfo getCollision() {
      return InputState.nextCollision;
   }

   /**
    * Runs three phases: it moves each ball and records its trail, sweeps and resolves contacts
    * until none remain or one lands at the step's end, then advances rope walkers. Each pass over
    * a ball resets nextCollision.time to ONE and tests every other ball and every edge whose
    * bounds meet the ball's, keeping the earliest contact, which it then resolves. After a
    * resolution the pass skips the stepping = false at its end, so the while loop runs again from
    * the ball's new anchor and head.
    */
   public final void step() {
      int i;
      for (i = 0; i < this.balls.length; i++) {
         // move() runs before the sweep. The sweep then takes getAnchor() as the start of this
         // step's motion and getHeadPosition() as its end.
         this.balls[i].move();
         // Shifts the 20-entry history one place toward the end, dropping the oldest, so the new
         // head can go in at index 0.
         for (int j = this.trailX[i].length - 1; j >= 1; j--) {
            this.trailX[i][j] = this.trailX[i][j - 1];
            this.trailY[i][j] = this.trailY[i][j - 1];
         }
         this.trailX[i][0] = this.balls[i].getHeadPosition().x;
         this.trailY[i][0] = this.balls[i].getHeadPosition().y;
      }

      InputState.stepping = true;

      while (InputState.stepping) {
         for (i = 0; i < this.balls.length; i++) {
            final Ball b = this.balls[i];
            // A stopped ball is not swept and still reaches stepping = false below.
            if (!b.isStopped()) {
               boolean collided = false;

               // Reset for each ball, so only contacts inside this step can replace it.
               InputState.nextCollision.time = FixedMath.ONE;


               // The ball-ball test works in b's frame: other is treated as standing at its anchor
               // while b moves by the difference of the two displacements.
               for (int j = 0; j < this.balls.length; j++) {
                  if (j != i && b.getBounds().intersects(this.balls[j].getBounds())) {
                     final Ball other = this.balls[j];

                     boolean hit = false;

                     // compute relative velocity between b and other
                     InputState.relativeVelocity.copyFrom(b.getHeadPosition());
                     InputState.relativeVelocity.subtract(b.getAnchor());
                     Vec2 otherDisplacement = new Vec2(other.getHeadPosition());
                     otherDisplacement.subtract(other.getAnchor());
                     InputState.relativeVelocity.subtract(otherDisplacement);

                     // The line of travel uses b's own direction, while the speed along that line
                     // uses the relative displacement.
                     final Vec2 travelDirection = b.getDirection();
                     if (!travelDirection.isZero()) {
                        InputState.travelNormal.copyFrom(travelDirection);
                        InputState.travelNormal.rotate90Ccw();
                        InputState.separation.copyFrom(other.getAnchor());
                        InputState.separation.subtract(b.getAnchor());
                        final int sideDistance = Vec2.dot(InputState.separation, InputState.travelNormal);
                        final int radiusSum = b.getRadius() + other.getRadius();
                        // Flips the normal toward other. It is only copied into hitNormal.
                        if (sideDistance < 0) {
                           InputState.travelNormal.negate();
                        }
                        // This is a swept circle test. With side offset s and radius sum R, b's
                        // centre first comes within R of other's halfChord = sqrt(R² − s²) before
                        // the closest approach. Example: R 5 and s 3 give halfChord 4, and with
                        // other 10 ahead and a closing displacement of 12, t = (10 − 4) / 12 =
                        // 0.5.
                        if (Math.abs(sideDistance) <= radiusSum) {
                           final int halfChord = FixedMath.sqrt(FixedMath.multiply(radiusSum, radiusSum) - FixedMath.multiply(sideDistance, sideDistance));
                           final int alongDistance = Vec2.dot(InputState.separation, travelDirection);
                           final int vel = Vec2.dot(InputState.relativeVelocity, travelDirection);
                           // With no relative displacement along the line there is no approach,
                           // and the pair is skipped.
                           if (vel != 0) {
                              final int impactTime = FixedMath.divide(alongDistance - halfChord, vel);
                              if (impactTime >= 0 && impactTime <= FixedMath.ONE) {
                                 int collisionTime = impactTime;
                                 if (collisionTime < 0) {
                                    collisionTime = 0;
                                 }
                                 // Only a strictly earlier time replaces the record, so of two
                                 // contacts at equal times the first one found wins.
                                 if (collisionTime < InputState.nextCollision.time) {
                                    // The normal runs from other's anchor to b's centre at contact
                                    // time.
                                    InputState.nextCollision.normal.copyFrom(InputState.relativeVelocity);
                                    InputState.nextCollision.normal.multiply(collisionTime);
                                    InputState.nextCollision.normal.add(b.getAnchor());
                                    InputState.nextCollision.normal.subtract(other.getAnchor());
                                    InputState.nextCollision.normal.normalize();
                                    // Kind 2 selects the ball-ball branch of the resolution
                                    // switch, which takes its restitution from b.
                                    InputState.nextCollision.kind = 2;
                                    InputState.nextCollision.time = collisionTime;
                                    InputState.nextCollision.ball = b;
                                    InputState.nextCollision.edge = null;
                                    InputState.hitNormal.copyFrom(InputState.travelNormal);
                                 }
                                 hit = true;
                              }
                           }
                        }
                     }
                     collided |= hit;
                  }
               }
               // Every edge slot is visited. Only edges whose bounds overlap b's bounds are
               // tested.
               for (int j = 0; j < this.edges.length; j++) {
                  final ShapeWrapper edge = this.edges[j];
                  if (b.getBounds().intersects(edge.getBounds())) {
                     // The segment test has three parts: motion parallel to the line, where only
                     // an end cap can be hit; a slab test for the face; and a fall-back to the
                     // nearer cap when the face contact lands outside the segment.
                     if (edge.getTarget() instanceof LineEdge) {
                        boolean hit = false;
                        InputState.edgeOffset.copyFrom(((LineEdge) edge.getTarget()).getTo());
                        InputState.edgeOffset.subtract(((LineEdge) edge.getTarget()).getFrom());
                        int edgeLength;
                        if (InputState.useCachedDirection) {
                           // The static field is rebound to the edge's own vector rather than
                           // copied into it. From here on, any write to edgeDirection writes into
                           // that edge. The vector is the unit direction from getFrom() to
                           // getTo(); edgeNormal below is its 90° rotation, perpendicular to the
                           // segment.
                           InputState.edgeDirection = ((LineEdge) edge.getTarget()).getDirection();
                           edgeLength = ((LineEdge) edge.getTarget()).getLength();
                        } else {
                           InputState.edgeDirection.copyFrom(InputState.edgeOffset);
                           edgeLength = InputState.edgeDirection.normalize();
                        }
                        InputState.edgeNormal.copyFrom(InputState.edgeDirection);
                        InputState.edgeNormal.rotate90Ccw();
                        // b's own displacement over the step, used by the slab times, the contact
                        // centre and timeToHit below.
                        InputState.relativeVelocity.copyFrom(b.getHeadPosition());
                        InputState.relativeVelocity.subtract(b.getAnchor());
                        InputState.tmpPoint.copyFrom(b.getAnchor());
                        InputState.tmpPoint.subtract(((LineEdge) edge.getTarget()).getFrom());
                        // Both dot products use the normal before the flip below, so the slab
                        // times agree with each other. The flip only turns the stored collision
                        // normal toward the side b starts on.
                        final int crossSpeed = Vec2.dot(InputState.relativeVelocity, InputState.edgeNormal);
                        final int lineDistance = Vec2.dot(InputState.tmpPoint, InputState.edgeNormal);
                        if (lineDistance < 0) {
                           InputState.edgeNormal.negate();
                        }
                        // When motion is parallel to the line the face can never be entered, so
                        // only an end cap within reach is tested.
                        if (crossSpeed == 0) {
                           // This applies only when the ball already lies within one radius of the
                           // infinite line. Farther out, a ball moving parallel passes by.
                           if (Math.abs(lineDistance) <= b.getRadius()) {
                              InputState.tmpPointB.copyFrom(b.getAnchor());
                              final int dx = InputState.tmpPointB.x - ((LineEdge) edge.getTarget()).getFrom().x;
                              final int dy = InputState.tmpPointB.y - ((LineEdge) edge.getTarget()).getFrom().y;
                              final int dxSqr = FixedMath.multiply(dx, dx);
                              final int dySqr = FixedMath.multiply(dy, dy);
                              final int distanceSqr = dxSqr + dySqr;
                              final int dx2 = InputState.tmpPointB.x - ((LineEdge) edge.getTarget()).getTo().x;
                              final int dy2 = InputState.tmpPointB.y - ((LineEdge) edge.getTarget()).getTo().y;
                              final int dxSqr2 = FixedMath.multiply(dx2, dx2);
                              final int dySqr2 = FixedMath.multiply(dy2, dy2);
                              final int distance2Sqr = dxSqr2 + dySqr2;
                              Vec2 closestCap = null;
                              // The cap nearer the starting centre is chosen by squared distance,
                              // and a tie goes to getTo().
                              if (distanceSqr < distance2Sqr) {
                                 closestCap = ((LineEdge) edge.getTarget()).getFrom();
                              } else {
                                 closestCap = ((LineEdge) edge.getTarget()).getTo();
                              }
                              // timeToHit relies on relativeVelocity still holding b's
                              // displacement from above.
                              final int hitTime = timeToHit(b, closestCap, 0);
                              // Here <= lets a cap hit replace a record with exactly the same
                              // time, unlike the strict < used for balls and arcs.
                              if (hitTime >= 0 && hitTime <= InputState.nextCollision.time) {
                                 // A sensor edge (setEdgeSensor(true)) is only told via
                                 // notifyHit(ball index). No collision is recorded, so the ball is
                                 // not resolved against it.
                                 if (edge.isSensor()) {
                                    edge.notifyHit(b.getIndex());
                                 } else {
                                    InputState.nextCollision.kind = 1;
                                    // the normal runs from the cap to the ball's centre at contact
                                    InputState.tmpPointB.copyFrom(InputState.relativeVelocity);
                                    InputState.tmpPointB.multiply(hitTime);
                                    InputState.tmpPointB.add(b.getAnchor());
                                    InputState.nextCollision.normal.copyFrom(InputState.tmpPointB);
                                    InputState.nextCollision.normal.subtract(closestCap);
                                    InputState.nextCollision.normal.normalize();
                                    InputState.nextCollision.time = hitTime;
                                    InputState.nextCollision.ball = b;
                                    InputState.nextCollision.edge = edge;
                                    hit = true;
                                 }
                              }
                           }
                        } else {
                           // Slab test. The ball's signed distance from the line is lineDistance
                           // + t * crossSpeed, and these are the times it equals +radius
                           // and -radius. Example: distance 5, radius 2, cross speed -6 gives 0.5
                           // and 7/6. After sorting, the pair must overlap [0, ONE].
                           final int enterTime = FixedMath.divide(b.getRadius() - lineDistance, crossSpeed);
                           final int leaveTime = FixedMath.divide(-b.getRadius() - lineDistance, crossSpeed);
                           int enterTimeSorted = enterTime;
                           int leaveTimeSorted = leaveTime;
                           // Sorting makes the pair independent of the sign of crossSpeed.
                           if (enterTimeSorted > leaveTimeSorted) {
                              final int tmp = leaveTimeSorted;
                              leaveTimeSorted = enterTimeSorted;
                              enterTimeSorted = tmp;
                           }
                           // The ball's band overlaps the line at some moment inside the step.
                           if (enterTimeSorted <= FixedMath.ONE && leaveTimeSorted >= 0) {
                              int collisionTime = enterTimeSorted;
                              // A negative enter time means the ball already overlaps the line at
                              // the start, so the contact is taken at t = 0.
                              if (collisionTime < 0) {
                                 collisionTime = 0;
                              }
                              // A contact no earlier than the current record is not stored, but it
                              // still counts as a hit.
                              if (collisionTime >= InputState.nextCollision.time) {
                                 hit = true;
                              } else {
                                 // contactCentre is b's centre at the contact time. contactPoint
                                 // is the point one radius from it toward the line.
                                 final Vec2 contactCentre = new Vec2(InputState.relativeVelocity);
                                 contactCentre.multiply(collisionTime);
                                 contactCentre.add(b.getAnchor());
                                 InputState.contactPoint.copyFrom(InputState.edgeNormal);
                                 InputState.contactPoint.negate();
                                 InputState.contactPoint.multiply(b.getRadius());
                                 InputState.contactPoint.add(contactCentre);
                                 // contact point expressed along (x) and across (y) the edge
                                 InputState.tmpPointC.copyFrom(InputState.contactPoint);
                                 InputState.tmpPointC.subtract(((LineEdge) edge.getTarget()).getFrom());
                                 InputState.tmpPointC.multiplyComplex(InputState.edgeDirection);
                                 // The window allows along from −0.5 to length + 0.5 and across
                                 // within ±0.5. Example: a 10-long edge accepts along 10.3 but
                                 // sends along 10.6 on to the cap test.
                                 final int minAlong = -InputState.tolerance;
                                 final int maxAlong = edgeLength + InputState.tolerance;
                                 final int minAcross = -InputState.tolerance;
                                 final int maxAcross = InputState.tolerance;
                                 if (InputState.tmpPointC.x >= minAlong && InputState.tmpPointC.x <= maxAlong && InputState.tmpPointC.y >= minAcross
                                         && InputState.tmpPointC.y <= maxAcross) {
                                    if (edge.isSensor()) {
                                       edge.notifyHit(b.getIndex());
                                    } else {
                                       // Kind 0 marks a face hit. The switch below resolves it in
                                       // the same branch as a cap hit, kind 1.
                                       InputState.nextCollision.kind = 0;
                                       InputState.nextCollision.normal.copyFrom(InputState.edgeNormal);
                                       InputState.hitNormal.copyFrom(InputState.edgeNormal);
                                       InputState.nextCollision.time = collisionTime;
                                       InputState.nextCollision.ball = b;
                                       InputState.nextCollision.edge = edge;
                                       hit = true;
                                    }
                                 } else {
                                    // The endpoint is chosen by distance from the ball's centre at
                                    // contact time (contactCentre), not from its start as in the parallel
                                    // case.
                                    final int dx3 = contactCentre.x - ((LineEdge) edge.getTarget()).getFrom().x;
                                    final int dy3 = contactCentre.y - ((LineEdge) edge.getTarget()).getFrom().y;
                                    final int vpStartSqr = FixedMath.multiply(dx3, dx3) + FixedMath.multiply(dy3, dy3);
                                    final int dx4 = contactCentre.x - ((LineEdge) edge.getTarget()).getTo().x;
                                    final int dy4 = contactCentre.y - ((LineEdge) edge.getTarget()).getTo().y;
                                    final int vpEndSqr = FixedMath.multiply(dx4, dx4) + FixedMath.multiply(dy4, dy4);
                                    Vec2 closestCap = null;
                                    if (vpStartSqr < vpEndSqr) {
                                       closestCap = ((LineEdge) edge.getTarget()).getFrom();
                                    } else {
                                       closestCap = ((LineEdge) edge.getTarget()).getTo();
                                    }
                                    final int hitTime = timeToHit(b, closestCap, 0);
                                    if (hitTime >= 0 && hitTime <= InputState.nextCollision.time) {
                                       if (edge.isSensor()) {
                                          edge.notifyHit(b.getIndex());
                                       } else {
                                          InputState.nextCollision.kind = 1;
                                          InputState.nextCollision.normal.copyFrom(contactCentre);
                                          InputState.nextCollision.normal.subtract(closestCap);
                                          InputState.nextCollision.normal.normalize();
                                          InputState.nextCollision.time = hitTime;
                                          InputState.nextCollision.ball = b;
                                          InputState.nextCollision.edge = edge;
                                          hit = true;
                                       }
                                    }
                                 }
                              }
                           }
                        }
                        collided |= hit;
                     } else if (edge.getTarget() instanceof Pointer) {
                        final Pointer arc = (Pointer) edge.getTarget();
                        boolean hit = false;

                        InputState.relativeVelocity.copyFrom(b.getHeadPosition());
                        InputState.relativeVelocity.subtract(b.getAnchor());
                        final Vec2 travelDirection = b.getDirection();
                        if (!travelDirection.isZero()) {
                           InputState.travelNormal.copyFrom(travelDirection);
                           InputState.travelNormal.rotate90Ccw();
                           InputState.separation.copyFrom(arc.getPosition());
                           InputState.separation.subtract(b.getAnchor());
                           final int sideDistance = Vec2.dot(InputState.separation, InputState.travelNormal);
                           final int radiusSum = b.getRadius() + arc.getRadius();
                           if (Math.abs(sideDistance) <= radiusSum) {
                              final int halfChord = FixedMath.sqrt(FixedMath.multiply(radiusSum, radiusSum) - FixedMath.multiply(sideDistance, sideDistance));
                              final int alongDistance = Vec2.dot(InputState.separation, travelDirection);
                              final int vel = Vec2.dot(InputState.relativeVelocity, travelDirection);
                              if (vel != 0) {
                                 final int impactTime = FixedMath.divide(alongDistance - halfChord, vel);
                                 if (impactTime >= 0 && impactTime <= FixedMath.ONE) {
                                    int collisionTime = impactTime;
                                    if (collisionTime < 0) {
                                       collisionTime = 0;
                                    }
                                    if (collisionTime < InputState.nextCollision.time) {
                                       if (edge.isSensor()) {
                                          edge.notifyHit(b.getIndex());
                                       } else {
                                          final Vec2 contactNormal = new Vec2(InputState.relativeVelocity);
                                          contactNormal.multiply(collisionTime);
                                          contactNormal.add(b.getAnchor());
                                          // arcScratch takes b's centre at contact before
                                          // contactNormal is turned into the unit normal pointing
                                          // out from the circle's centre.
                                          InputState.arcScratch.copyFrom(contactNormal);
                                          contactNormal.subtract(arc.getPosition());
                                          contactNormal.normalize();
                                          InputState.nextCollision.time = collisionTime;
                                          InputState.nextCollision.normal.copyFrom(contactNormal);
                                          InputState.nextCollision.ball = b;
                                          InputState.nextCollision.edge = edge;
                                          InputState.hitNormal.copyFrom(contactNormal);
                                          hit = true;
                                       }
                                    } else {
                                       hit = true;
                                    }
                                 }
                              }
                           }
                        }
                        collided |= hit;
                     }
                  }
               }
               // Resolves the one contact kept in nextCollision, switching on the kind set by the
               // detection branches.
               if (collided) {
                  switch (InputState.nextCollision.kind) {
                     case 0:
                     case 1: {
                        // The ball-ball test can leave a relative displacement in
                        // relativeVelocity, so it is rebuilt here as the colliding ball's own
                        // displacement.
                        InputState.relativeVelocity.copyFrom(InputState.nextCollision.ball.getHeadPosition());
                        InputState.relativeVelocity.subtract(InputState.nextCollision.ball.getAnchor());
                        InputState.newPosition.copyFrom(InputState.relativeVelocity);
                        InputState.newPosition.multiply(InputState.nextCollision.time);
                        InputState.newPosition.add(InputState.nextCollision.ball.getAnchor());
                        // contactPoint is the touching point on the ball's surface, one radius
                        // against the contact normal. It is only read by draw().
                        InputState.contactPoint.copyFrom(InputState.nextCollision.normal);
                        InputState.contactPoint.negate();
                        InputState.contactPoint.multiply(InputState.nextCollision.ball.getRadius());
                        InputState.contactPoint.add(InputState.newPosition);
                        InputState.newPosition.copyFrom(InputState.relativeVelocity);
                        InputState.newPosition.multiply(InputState.nextCollision.time);
                        // The back-off direction is read before reflect(), so it follows the
                        // incoming travel.
                        final Vec2 backOff = new Vec2(InputState.nextCollision.ball.getDirection());
                        backOff.negate();
                        backOff.multiply(InputState.backOffDistance);
                        // The new anchor is backed off from the contact centre by backOffDistance
                        // (0.1) times the scratch direction, so the next sweep starts slightly short
                        // of the contact.
                        InputState.newPosition.add(backOff);
                        InputState.newPosition.add(InputState.nextCollision.ball.getAnchor());
                        // Saved before reflect(), so draw() shows the velocity before the bounce.
                        InputState.incomingVelocity.copyFrom(InputState.nextCollision.ball.getVelocity());
                        InputState.hitNormal.copyFrom(InputState.nextCollision.normal);
                        // For edge hits the restitution comes from the edge. Case 2 uses the ball's
                        // own restitution instead, because edge is null for ball-ball hits.
                        InputState.nextCollision.ball.reflect(InputState.nextCollision.edge.getRestitution(), InputState.nextCollision.normal);
                        // attach receives the backed-off contact and dragTo the point after the
                        // remaining move, so the next pass sweeps between them.
                        InputState.nextCollision.ball.attach(InputState.newPosition);
                        // remainingMove is built from getVelocity() read after reflect(), and it covers the
                        // previousSpeed fraction of the step. Example: t = 0.25 leaves 0.75 of that
                        // velocity. Moving reflect below this line changes which velocity carries
                        // the rest of the step.
                        final Vec2 remainingMove = new Vec2(InputState.nextCollision.ball.getVelocity());
                        remainingMove.multiply(FixedMath.ONE - InputState.nextCollision.time);
                        InputState.newPosition.add(remainingMove);
                        InputState.nextCollision.ball.dragTo(InputState.newPosition);
                        // Stops once less than 200 raw fixed-point units of the step remain, and
                        // otherwise lets another pass sweep the rest. Because the comparison is in
                        // raw units, its meaning follows FixedMath's scale.
                        if (Math.abs(FixedMath.ONE - InputState.nextCollision.time) < 200) {
                           InputState.stepping = false;
                        } else {
                           InputState.stepping = true;
                        }
                        // Saved after reflect() and dragTo, for draw().
                        InputState.outgoingVelocity.copyFrom(InputState.nextCollision.ball.getVelocity());
                        // Only edge hits notify the edge, since edge is null for ball-ball
                        // collisions.
                        InputState.nextCollision.edge.notifyHit(InputState.nextCollision.ball.getIndex());
                        // Skips the stepping = false at the end of the pass, leaving the flag as
                        // just set.
                        continue;
                     }
                     // Follows the edge case step for step, without notifying an edge.
                     case 2: {
                        InputState.relativeVelocity.copyFrom(InputState.nextCollision.ball.getHeadPosition());
                        InputState.relativeVelocity.subtract(InputState.nextCollision.ball.getAnchor());
                        InputState.newPosition.copyFrom(InputState.relativeVelocity);
                        InputState.newPosition.multiply(InputState.nextCollision.time);
                        InputState.newPosition.add(InputState.nextCollision.ball.getAnchor());
                        InputState.contactPoint.copyFrom(InputState.nextCollision.normal);
                        InputState.contactPoint.negate();
                        InputState.contactPoint.multiply(InputState.nextCollision.ball.getRadius());
                        InputState.contactPoint.add(InputState.newPosition);
                        InputState.newPosition.copyFrom(InputState.relativeVelocity);
                        InputState.newPosition.multiply(InputState.nextCollision.time);
                        final Vec2 backOff = new Vec2(InputState.nextCollision.ball.getDirection());
                        backOff.negate();
                        backOff.multiply(InputState.backOffDistance);
                        InputState.newPosition.add(backOff);
                        InputState.newPosition.add(InputState.nextCollision.ball.getAnchor());
                        InputState.incomingVelocity.copyFrom(InputState.nextCollision.ball.getVelocity());
                        InputState.hitNormal.copyFrom(InputState.nextCollision.normal);
                        InputState.nextCollision.ball.reflect(InputState.nextCollision.ball.getRestitution(), InputState.nextCollision.normal);
                        InputState.nextCollision.ball.attach(InputState.newPosition);
                        final Vec2 remainingMove = new Vec2(InputState.nextCollision.ball.getVelocity());
                        remainingMove.multiply(FixedMath.ONE - InputState.nextCollision.time);
                        InputState.newPosition.add(remainingMove);
                        InputState.nextCollision.ball.dragTo(InputState.newPosition);
                        if (Math.abs(FixedMath.ONE - InputState.nextCollision.time) < 200) {
                           InputState.stepping = false;
                        } else {
                           InputState.stepping = true;
                        }
                        InputState.outgoingVelocity.copyFrom(InputState.nextCollision.ball.getVelocity());
                        continue;
                     }
                     default:
                        continue;
                  }
               }
            }
            // Reached after a pass that resolved nothing, or for a stopped ball. The value left by
            // the last ball in the loop decides whether the while loop repeats.
            InputState.stepping = false;
         }
      }

      // Runs once per step after the sweep, for every rope slot, whether or not addString filled
      // it.
      for (i = 0; i < this.strings.length; i++) {
         final Rope rope = this.strings[i];

         for (int j = 0; j < rope.walkers.length; j++) {
            if (rope.walkers[j] != null) {
               // A non-negative result from advance ends the ride. The walker is released and
               // cleared, then the controller is told, with event code 1 and that result as the
               // last argument.
               final int endLeft = rope.advance(rope.walkers[j]);
               if (endLeft >= 0) {
                  // The ball is read first because the walker is released and dropped just after.
                  final Ball ball = rope.walkers[j].ball;
                  rope.walkers[j].release();
                  rope.walkers[j] = null;
                  Controller.getInstance().onRopeEvent((byte) 1, ball.getIndex(), rope.index, endLeft);
               }
            }
         }
      }
   }

   /**
    * Only flips the static flag. Nothing in this class reads it apart from isPaused(), so step()
    * behaves the same while paused.
    */
   public static void togglePause() {
      InputState.paused = !InputState.paused;
   }

   public static boolean isPaused() {
      return InputState.paused;
   }

   /**
    * Clears the static pause and flipper-up flags a previous table may have left set.
    */
   public static void reset() {
      InputState.paused = false;
      // Clearing these makes the next setLeftFlipper(true) and setRightFlipper(true) act, since
      // both return early when their flag is already set.
      Flipper.leftUp = false;
      Flipper.rightUp = false;
   }

   /**
    * Draws in world space shifted by offsetX and offsetY, in layers: balls, edges, the last
    * contact, flipper aids, then ropes. The origin is stored first because toScreenX and toScreenY
    * read it for every coordinate.
    */
   public final void draw(final Graphics display, final int offsetX, final int offsetY) {
      int i;
      this.originX = offsetX;
      this.originY = offsetY;

      for (i = 0; i < this.balls.length; i++) {
         // The radius is rounded once and reused for the circle size and for the label.
         final int ballRadius = FixedMath.round(this.balls[i].getRadius());
         final int screenX = this.toScreenX(this.balls[i].getHeadPosition().x);
         final int screenY = this.toScreenY(this.balls[i].getHeadPosition().y);
         display.setColor(0x00FFFFFF);
         // drawArc takes the top-left corner of the bounding box plus its width and height, so the
         // box starts at the centre minus the radius and is twice the radius wide.
         display.drawArc(screenX - ballRadius, screenY - ballRadius, ballRadius << 1, ballRadius << 1, 0, 360);
         display.drawRect(screenX - 1, screenY - 1, 2, 2);
         // The label is the rounded radius, with its top edge centred on the ball's centre.
         display.drawString("" + FixedMath.round(this.balls[i].getRadius()), screenX, screenY, Graphics.TOP | Graphics.HCENTER);
         if (InputState.showEdgeBounds) {
            final Rect bounds = this.balls[i].getBounds();
            final int bLeft = this.toScreenX(bounds.left);
            final int bTop = this.toScreenY(bounds.top);
            final int bRight = this.toScreenX(bounds.right);
            final int bBottom = this.toScreenY(bounds.bottom);
            display.setColor(0x00FF0000);
            display.drawRect(bLeft, bTop, bRight - bLeft, bBottom - bTop);
         }
         if (InputState.showBallTrail) {
            // Draw velocity vector indicator
            final int velScreenX = this.toScreenX(this.balls[i].getHeadPosition().x + this.balls[i].getVelocity().x);
            final int velScreenY = this.toScreenY(this.balls[i].getHeadPosition().y + this.balls[i].getVelocity().y);
            display.setColor(0x0000AAAA);
            display.drawArc(velScreenX - ballRadius, velScreenY - ballRadius, ballRadius << 1, ballRadius << 1, 0, 360);

            // Draw ball trail
            display.setColor(0x000000FF);
            // The 20 stored points give 19 segments, drawn from newest to oldest.
            for (int j = 0; j < this.trailX[i].length - 1; j++) {
               display.drawLine(this.toScreenX(this.trailX[i][j]), this.toScreenY(this.trailY[i][j]), this.toScreenX(this.trailX[i][j + 1]), this
                     .toScreenY(this.trailY[i][j + 1]));
            }
         }
      }

      for (i = 0; i < this.edges.length; i++) {
         final ShapeWrapper edge = this.edges[i];
         if (edge.getTarget() instanceof LineEdge) {
            final int x1 = this.toScreenX(((LineEdge) edge.getTarget()).getFrom().x);
            final int y1 = this.toScreenY(((LineEdge) edge.getTarget()).getFrom().y);
            final int x2 = this.toScreenX(((LineEdge) edge.getTarget()).getTo().x);
            final int y2 = this.toScreenY(((LineEdge) edge.getTarget()).getTo().y);
            display.setColor(0x00FFFFFF);
            display.drawLine(x1, y1, x2, y2);
         } else if (edge.getTarget() instanceof Pointer) {
            final int x1 = this.toScreenX(((Pointer) edge.getTarget()).getPosition().x);
            final int y1 = this.toScreenY(((Pointer) edge.getTarget()).getPosition().y);
            // The rounded radius is half the box size passed to drawArc.
            final int width = FixedMath.round(((Pointer) edge.getTarget()).getRadius());
            display.setColor(0x00FFFFFF);
            display.drawArc(x1 - width, y1 - width, width << 1, width << 1, 0, 360);
         }
         if (InputState.showEdgeBounds) {
            final Rect bounds = edge.getBounds();
            final int bLeft = this.toScreenX(bounds.left);
            final int bTop = this.toScreenY(bounds.top);
            final int bRight = this.toScreenX(bounds.right);
            final int bBottom = this.toScreenY(bounds.bottom);
            display.setColor(0x00FF0000);
            display.drawRect(bLeft, bTop, bRight - bLeft, bBottom - bTop);
         }
      }

      // Shows the last contact from step(): a one-pixel marker, the incoming velocity drawn
      // backward from it, the outgoing velocity drawn forward (both scaled by 4 through << 2 on
      // the fixed values), and the unit normal scaled to 40 units.
      if (InputState.showFlipperAids) {
         display.setColor(0x00FF00FF);
         display.drawRect(this.toScreenX(InputState.contactPoint.x), this.toScreenY(InputState.contactPoint.y), 1, 1);
         display.setColor(0x0000FF00);
         display.drawLine(this.toScreenX(InputState.contactPoint.x), this.toScreenY(InputState.contactPoint.y), this.toScreenX(InputState.contactPoint.x
               - (InputState.incomingVelocity.x << 2)), this.toScreenY(InputState.contactPoint.y - (InputState.incomingVelocity.y << 2)));
         display.setColor(0x0000FFFF);
         display.drawLine(this.toScreenX(InputState.contactPoint.x), this.toScreenY(InputState.contactPoint.y), this.toScreenX(InputState.contactPoint.x
               + (InputState.outgoingVelocity.x << 2)), this.toScreenY(InputState.contactPoint.y + (InputState.outgoingVelocity.y << 2)));
         display.setColor(0x00FFFF00);
         display.drawLine(this.toScreenX(InputState.contactPoint.x), this.toScreenY(InputState.contactPoint.y), this.toScreenX(InputState.contactPoint.x
               + InputState.hitNormal.x * 40), this.toScreenY(InputState.contactPoint.y + InputState.hitNormal.y * 40));
      }

      if (InputState.showFlipperAids) {
         // For each flipper this draws its bounds square, its pivot, its swept arc, the last push
         // direction at 40 units and the last push target. The direction and target come from the
         // shared fields, so every right flipper draws the same pair.
         for (i = 0; i < this.rightFlippers.length; i++) {
            final Flipper flipper = this.rightFlippers[i];
            if (flipper != null) {
               final int bLeft = this.toScreenX(flipper.bounds.left);
               final int bTop = this.toScreenY(flipper.bounds.top);
               final int bRight = this.toScreenX(flipper.bounds.right);
               final int bBottom = this.toScreenY(flipper.bounds.bottom);
               display.setColor(0x00666666);
               display.drawRect(bLeft, bTop, bRight - bLeft, bBottom - bTop);
               final int px = this.toScreenX(flipper.pivot.x);
               final int py = this.toScreenY(flipper.pivot.y);
               final int radius = FixedMath.round(flipper.length);
               display.setColor(0x0000FFFF);
               final int restAngle = FixedMath.round(flipper.restAngle);
               final int raisedAngle = FixedMath.round(flipper.raisedAngle);
               display.fillRect(px - 1, py - 1, 2, 2);
               // drawArc takes degrees. The sweep is |restAngle - raisedAngle|, starting at
               // raisedAngle here and at restAngle for the left flipper.
               display.drawArc(px - radius, py - radius, radius << 1, radius << 1, raisedAngle, Math.abs(restAngle - raisedAngle));
               final int cx = this.toScreenX(flipper.pivot.x);
               final int cy = this.toScreenY(flipper.pivot.y);
               final Vec2 d = new Vec2(this.rightBallDirection);
               d.multiply(FixedMath.toFixed(40));
               final int dx = this.toScreenX(flipper.pivot.x + d.x);
               final int dy = this.toScreenY(flipper.pivot.y + d.y);
               display.setColor(0x00FFFF00);
               display.drawLine(cx, cy, dx, dy);
               final int pointX = this.toScreenX(this.rightBallTarget.x);
               final int pointY = this.toScreenY(this.rightBallTarget.y);
               display.setColor(0x0000FF00);
               display.fillRect(pointX - 1, pointY - 1, 2, 2);
            }
         }
         for (i = 0; i < this.leftFlippers.length; i++) {
            final Flipper flipper = this.leftFlippers[i];
            if (flipper != null) {
               final int bLeft = this.toScreenX(flipper.bounds.left);
               final int bTop = this.toScreenY(flipper.bounds.top);
               final int bRight = this.toScreenX(flipper.bounds.right);
               final int bBottom = this.toScreenY(flipper.bounds.bottom);
               display.setColor(0x00666666);
               display.drawRect(bLeft, bTop, bRight - bLeft, bBottom - bTop);
               final int px = this.toScreenX(flipper.pivot.x);
               final int py = this.toScreenY(flipper.pivot.y);
               final int radius = FixedMath.round(flipper.length);
               display.setColor(0x0000FFFF);
               final int restAngle = FixedMath.round(flipper.restAngle);
               final int raisedAngle = FixedMath.round(flipper.raisedAngle);
               display.fillRect(px - 1, py - 1, 2, 2);
               display.drawArc(px - radius, py - radius, radius << 1, radius << 1, restAngle, Math.abs(restAngle - raisedAngle));
               display.setColor(0x00FF00FF);
               // Only the left flipper aids also draw the flipper's current segment, read from its
               // edge slot.
               display.drawLine(this.toScreenX(((LineEdge) this.edges[flipper.edgeIndex].getTarget()).getFrom().x), this
                     .toScreenY(((LineEdge) this.edges[flipper.edgeIndex].getTarget()).getFrom().y), this
                     .toScreenX(((LineEdge) this.edges[flipper.edgeIndex].getTarget()).getTo().x), this
                     .toScreenY(((LineEdge) this.edges[flipper.edgeIndex].getTarget()).getTo().y));
               final int cx = this.toScreenX(flipper.pivot.x);
               final int cy = this.toScreenY(flipper.pivot.y);
               final Vec2 f = new Vec2(this.leftBallDirection);
               f.multiply(FixedMath.toFixed(40));
               final int fx = this.toScreenX(flipper.pivot.x + f.x);
               final int fy = this.toScreenY(flipper.pivot.y + f.y);
               display.setColor(0x00FFFF00);
               display.drawLine(cx, cy, fx, fy);
               final int pointX = this.toScreenX(this.leftBallTarget.x);
               final int pointY = this.toScreenY(this.leftBallTarget.y);
               display.setColor(0x0000FF00);
               display.fillRect(pointX - 1, pointY - 1, 2, 2);
            }
         }
      }

      // Draws each rope's waypoints as a polyline with a small marker at each point. The loop
      // marks every point except the last, which is marked afterwards. Index [0] is x and [1] is
      // y.
      for (i = 0; i < this.strings.length; i++) {
         display.setColor(0x00FF00FF);
         final Rope rope = this.strings[i];
         final int[][] waypoints = rope.getWaypoints();
         int j;
         for (j = 0; j < waypoints.length - 1; j++) {
            final int x1 = this.toScreenX(waypoints[j][0]);
            final int y1 = this.toScreenY(waypoints[j][1]);
            display.drawLine(x1, y1, this.toScreenX(waypoints[j + 1][0]), this.toScreenY(waypoints[j + 1][1]));
            display.drawRect(x1 - 1, y1 - 1, 2, 2);
         }

         final int lastX = this.toScreenX(waypoints[waypoints.length - 1][0]) - 1;
         final int lastY = this.toScreenY(waypoints[waypoints.length - 1][1]) - 1;
         display.drawRect(lastX, lastY, 2, 2);
      }
   }

   /**
    * Rounds to whole units before adding the origin, so a position below one unit snaps to the
    * nearest pixel.
    */
   private int toScreenX(final int x) {
      return this.originX + FixedMath.round(x);
   }

   private int toScreenY(final int y) {
      return this.originY + FixedMath.round(y);
   }

   /**
    * Earliest time in [0, ONE] at which the ball's centre, moving from getAnchor() by the static
    * relativeVelocity, comes within getRadius() of a fixed point. The formula treats
    * getDirection() as the unit direction of travel. Returns -1 for no hit: a zero scratch vector, a
    * sideways offset larger than the radius, or a time outside [0, ONE]. Worked example: radius 3,
    * point 10 ahead on the line of travel, displacement 14 along it: halfChord = 3, so t = (10 - 3) /
    * 14 = 0.5.
    */
   private static int timeToHit(final Ball ball, final Vec2 point, final int surfaceBias) {

      final Vec2 travelDirection = ball.getDirection();
      if (travelDirection.isZero()) {
         return -1;
      }
      // Overwrites the shared travelNormal and separation, so callers cannot rely on their earlier
      // contents afterwards.
      InputState.travelNormal.copyFrom(travelDirection);
      InputState.travelNormal.rotate90Ccw();
      InputState.separation.copyFrom(point);
      InputState.separation.subtract(ball.getAnchor());
      final int sideDistance = Vec2.dot(InputState.separation, InputState.travelNormal);
      final int radius = ball.getRadius();
      if (Math.abs(sideDistance) > radius) {
         return -1;
      }
      final int halfChord = FixedMath.sqrt(FixedMath.multiply(radius, radius) - FixedMath.multiply(sideDistance, sideDistance));
      final int alongDistance = Vec2.dot(InputState.separation, travelDirection);
      // relativeVelocity is expected to be set by the caller
      final int vel = Vec2.dot(InputState.relativeVelocity, travelDirection);
      final int impactTime = FixedMath.divide(alongDistance - halfChord, vel);
      if (impactTime < 0 || impactTime > FixedMath.ONE) {
         return -1;
      }
      int collisionTime = impactTime;
      if (collisionTime < 0) {
         collisionTime = 0;
      }
      return collisionTime;
   }

   /**
    * Returns the count read before placement as the flipper's index. When every left slot is used,
    * nothing is placed and the same count comes back.
    */
   public final int addLeftFlipper(final Vec2 pivot, final int length, final int restAngle, final int raisedAngle) {
      final int index = this.leftFlipperCount;
      this.placeFlipper(true, pivot, length, restAngle, raisedAngle);
      return index;
   }

   public final int addRightFlipper(final Vec2 pivot, final int length, final int restAngle, final int raisedAngle) {
      final int index = this.rightFlipperCount;
      this.placeFlipper(false, pivot, length, restAngle, raisedAngle);
      return index;
   }

   /**
    * Angles are degrees turned into (length·sin θ, -length·cos θ), so 0 points
    * toward -y (up on screen) and 90 toward +x. Example: length 20 at 90 gives (20, 0). restVector
    * and restDirection follow restAngle; raisedVector and raisedDirection follow raisedAngle.
    * restNormal and raisedNormal are their perpendiculars, turned the opposite way for left and
    * right flippers. Extra flippers beyond the slots are ignored.
    */
   private void placeFlipper(final boolean left, final Vec2 pivot, final int length, final int restAngle, final int raisedAngle) {
      if (left && this.leftFlipperCount >= this.leftFlippers.length || !left && this.rightFlipperCount >= this.rightFlippers.length) {
         return;
      }
      Flipper flipper = null;
      if (left) {
         flipper = this.leftFlippers[this.leftFlipperCount];
      } else {
         flipper = this.rightFlippers[this.rightFlipperCount];
      }
      flipper.pivot.copyFrom(pivot);
      flipper.length = length;
      // reach is the distance within which a ball is moved: flipper length plus the radius of
      // balls[0]. The ball must already be added.
      flipper.reach = length + this.balls[0].getRadius();
      flipper.restAngle = restAngle;
      flipper.raisedAngle = raisedAngle;
      // The two sides differ only in which way the normals turn. The left flipper turns CCW for
      // raised and CW for rest, and the right flipper does the reverse.
      if (left) {
         flipper.raisedVector.setXY(FixedMath.multiply(length, FixedMath.sin(FixedMath.multiply(FixedMath.DEG_TO_RAD, raisedAngle))), -FixedMath.multiply(length,
               FixedMath.cos(FixedMath.multiply(FixedMath.DEG_TO_RAD, raisedAngle))));
         flipper.raisedDirection.copyFrom(flipper.raisedVector);
         flipper.raisedDirection.normalize();
         flipper.raisedNormal.copyFrom(flipper.raisedDirection);
         flipper.raisedNormal.rotate90Ccw();
         flipper.restVector.setXY(FixedMath.multiply(length, FixedMath.sin(FixedMath.multiply(FixedMath.DEG_TO_RAD, restAngle))), -FixedMath.multiply(length,
               FixedMath.cos(FixedMath.multiply(FixedMath.DEG_TO_RAD, restAngle))));
         flipper.restDirection.copyFrom(flipper.restVector);
         flipper.restDirection.normalize();
         flipper.restNormal.copyFrom(flipper.restDirection);
         flipper.restNormal.rotate90Cw();
         // The bounds form a square of side 2·length around the pivot, covering every angle the
         // flipper can take. moveLeftFlipper and moveRightFlipper use it as a first cut before the
         // distance test.
         flipper.bounds.left = flipper.pivot.x - flipper.length;
         flipper.bounds.right = flipper.pivot.x + flipper.length;
         flipper.bounds.top = flipper.pivot.y - flipper.length;
         flipper.bounds.bottom = flipper.pivot.y + flipper.length;
         final Vec2 p1 = new Vec2(pivot);
         p1.add(flipper.restVector);
         // The collision segment starts at the rest angle and takes one edge slot. setLeftFlipper
         // and setRightFlipper later move this same edge between pivot+restVector and
         // pivot+raisedVector.
         flipper.edgeIndex = this.addSegment(pivot, p1);
         // The count is raised only after addSegment returns, so if the edges array is full and
         // addSegment throws, the slot stays free.
         this.leftFlipperCount++;
      } else {
         flipper.raisedVector.setXY(FixedMath.multiply(length, FixedMath.sin(FixedMath.multiply(FixedMath.DEG_TO_RAD, raisedAngle))), -FixedMath.multiply(length,
               FixedMath.cos(FixedMath.multiply(FixedMath.DEG_TO_RAD, raisedAngle))));
         flipper.raisedDirection.copyFrom(flipper.raisedVector);
         flipper.raisedDirection.normalize();
         flipper.raisedNormal.copyFrom(flipper.raisedDirection);
         flipper.raisedNormal.rotate90Cw();
         flipper.restVector.setXY(FixedMath.multiply(length, FixedMath.sin(FixedMath.multiply(FixedMath.DEG_TO_RAD, restAngle))), -FixedMath.multiply(length,
               FixedMath.cos(FixedMath.multiply(FixedMath.DEG_TO_RAD, restAngle))));
         flipper.restDirection.copyFrom(flipper.restVector);
         flipper.restDirection.normalize();
         flipper.restNormal.copyFrom(flipper.restDirection);
         flipper.restNormal.rotate90Ccw();
         flipper.bounds.left = flipper.pivot.x - flipper.length;
         flipper.bounds.right = flipper.pivot.x + flipper.length;
         flipper.bounds.top = flipper.pivot.y - flipper.length;
         flipper.bounds.bottom = flipper.pivot.y + flipper.length;
         final Vec2 p1 = new Vec2(pivot);
         p1.add(flipper.restVector);
         flipper.edgeIndex = this.addSegment(pivot, p1);
         this.rightFlipperCount++;
      }
   }

   /**
    * Flipper.leftUp and Flipper.rightUp are static, so one up/down state is shared by all flippers
    * and all instances.
    */
   public static boolean isLeftFlipperUp() {
      return Flipper.leftUp;
   }

   public static boolean isRightFlipperUp() {
      return Flipper.rightUp;
   }

   /**
    * Acts only on a change of state. It first moves balls in the swept wedge, then sets every
    * right flipper's segment to the new tip, and only then records the state. The segment jumps in
    * one call with no angles in between, so a ball in the wedge is moved only by the push.
    */
   public final void setRightFlipper(final boolean up) {
      if (up) {
         if (Flipper.rightUp) {
            return;
         }
         this.moveRightFlipper(true);
         for (int i = 0; i < this.rightFlippers.length; i++) {
            Flipper flipper = this.rightFlippers[i];
            if (flipper != null) {
               final Vec2 p1 = new Vec2(flipper.pivot);
               p1.add(flipper.raisedVector);
               // setCorners moves the edge that placeFlipper created, so the edge id stays the
               // same.
               this.edges[flipper.edgeIndex].setCorners(flipper.pivot, p1);
            }
         }
         Flipper.rightUp = true;
      } else {
         if (!Flipper.rightUp) {
            return;
         }
         this.moveRightFlipper(false);
         for (int i = 0; i < this.rightFlippers.length; i++) {
            Flipper flipper = this.rightFlippers[i];
            if (flipper != null) {
               final Vec2 p1 = new Vec2(flipper.pivot);
               p1.add(flipper.restVector);
               this.edges[flipper.edgeIndex].setCorners(flipper.pivot, p1);
            }
         }
         Flipper.rightUp = false;
      }
   }

   /**
    * For each right flipper and each ball whose bounds meet the flipper's square, turns the ball's
    * offset from the pivot by the angle the ball covers. It checks that the turned point lies in
    * the wedge between the rest and raised directions. It then kicks the ball with a recoil
    * perpendicular to that direction and drags it onto the flipper's new face.
    */
   private void moveRightFlipper(final boolean raising) {
      int i;
      for (i = 0; i < this.rightFlippers.length; i++) {
         if (this.rightFlippers[i] != null) {
            Flipper flipper = this.rightFlippers[i];

            final Vec2 ballOffset = new Vec2();

            for (int j = 0; j < this.balls.length; j++) {
               Ball ball = this.balls[j];
               if (ball.getBounds().intersects(flipper.bounds)) {
                  ballOffset.copyFrom(ball.getHeadPosition());
                  ballOffset.subtract(flipper.pivot);
                  final int ballDistance = ballOffset.length();
                  // Together these keep only balls whose centre lies within reach of the pivot,
                  // excluding zero length, which would divide by zero below.
                  if (ballDistance > ball.getRadius() + flipper.reach || ballDistance <= 0) {
                     continue;
                  } else if (ballDistance > flipper.reach) {
                     continue;
                  }
                  // rotX is the sine of the half-angle the ball covers as seen from the pivot,
                  // clamped to [-1, 1]. rotY is its cosine. Example: radius 3 at distance 6 gives
                  // -0.5 and about 0.866, a 30° turn of ballOffset.
                  int rotX = -FixedMath.divide(ball.getRadius(), ballDistance);
                  if (Math.abs(rotX) > FixedMath.ONE) {
                     rotX = rotX > 0 ? FixedMath.ONE : -FixedMath.ONE;
                  }
                  final int rotY = FixedMath.sqrt(FixedMath.ONE - FixedMath.multiply(rotX, rotX));

                  // Lowering turns the other way, matching the opposite sweep.
                  if (!raising) {
                     rotX = -rotX;
                  }
                  // This is a plain rotation with rotY as the cosine and rotX as the sine, and it
                  // keeps the length of ballOffset, so len below comes out close to ballDistance.
                  final int dx = FixedMath.multiply(ballOffset.x, rotY) - FixedMath.multiply(ballOffset.y, rotX);
                  final int dy = FixedMath.multiply(ballOffset.x, rotX) + FixedMath.multiply(ballOffset.y, rotY);

                  // Stored in fields instead of locals so draw() can show them as flipper aids.
                  // The right flipper writes rightBallDirection/rightBallTarget; the left one
                  // writes leftBallDirection/leftBallTarget.
                  this.rightBallDirection.setXY(dx, dy);
                  final int len = this.rightBallDirection.normalize();
                  // A turned point straight above or below the pivot (dx == 0) lies outside the
                  // wedge; skipping it keeps the slope below from dividing by zero.
                  if (dx == 0) {
                     continue;
                  }
                  final int slope = FixedMath.divide(dy, dx);
                  // A slope does not depend on scale, so restVector gives the same ratio as its
                  // unit direction. Example with rest 240° and raised 300°: rest is (−0.866, 0.5)
                  // with slope −0.577, raised is (−0.866, −0.5) with slope 0.577, and a turned
                  // point at (−10, 0) has slope 0 and is kept.
                  final int restSlope = FixedMath.divide(flipper.restVector.y, flipper.restVector.x);
                  final int raisedSlope = FixedMath.divide(flipper.raisedDirection.y, flipper.raisedDirection.x);
                  // Slope tests against the rest direction (restVector) and raised direction
                  // (raisedDirection) tell whether the turned point lies inside the swept wedge.
                  // The right flipper accepts only dx <= 0; the left one below requires dx >= 0.
                  if (dx > 0 || slope > raisedSlope || slope < restSlope) {
                     continue;
                  }

                  // Raising turns the direction clockwise and lowering turns it counter-clockwise.
                  // The left flipper uses the opposite turns.
                  final Vec2 recoil = new Vec2(this.rightBallDirection);
                  if (raising) {
                     recoil.rotate90Cw();
                  } else {
                     recoil.rotate90Ccw();
                  }
                  // When lowering, a ball in range of the second right flipper ends the method
                  // before any push, so no later ball or flipper is checked.
                  if (i == 1 && !raising) {
                     return;
                  }
                  // The turn shrinks linearly from maxSpin (30) at the pivot to 0 at the reach.
                  // Example: reach 20, len 10 gives 15. The right flipper turns by -maxSpin and
                  // the left by +maxSpin.
                  recoil.rotateByAngle(FixedMath.divide(FixedMath.multiply(-InputState.maxSpin, flipper.reach - len), flipper.reach));

                  // The target lies along the new face at the ball's projected distance. proj is
                  // the dot of the unturned offset with the turned unit direction.
                  if (raising) {
                     this.rightBallTarget.copyFrom(flipper.raisedDirection);
                  } else {
                     this.rightBallTarget.copyFrom(flipper.restDirection);
                  }
                  // get dot product
                  final int proj = Vec2.dot(ballOffset, this.rightBallDirection);
                  this.rightBallTarget.multiply(proj);
                  final Vec2 lift = new Vec2();
                  if (raising) {
                     lift.copyFrom(flipper.raisedNormal);
                  } else {
                     lift.copyFrom(flipper.restNormal);
                  }
                  // lift raises the target off the face by radius plus tolerance along the face
                  // normal, then moves it wallMargin further toward −y. Example: radius 3 gives
                  // 3.5 along the normal, then 2 units up.
                  lift.multiply(ball.getRadius() + InputState.tolerance);
                  lift.y -= InputState.wallMargin;
                  this.rightBallTarget.add(flipper.pivot);
                  this.rightBallTarget.add(lift);
                  // The kick uses the Flipper's own kickSpeed field, not the static
                  // InputState.kickSpeed.
                  recoil.multiply(flipper.kickSpeed);
                  ball.applyImpulse(recoil);
                  ball.dragTo(this.rightBallTarget);
               }
            }
         }
      }
   }

   /**
    * Works like setRightFlipper on the left slots and in the same order: it pushes balls, moves
    * the segments, then sets Flipper.leftUp.
    */
   public final void setLeftFlipper(final boolean up) {
      if (up) {
         if (Flipper.leftUp) {
            return;
         }
         this.moveLeftFlipper(true);
         for (int i = 0; i < this.leftFlippers.length; i++) {
            Flipper flipper = this.leftFlippers[i];
            if (flipper != null) {
               final Vec2 p1 = new Vec2(flipper.pivot);
               p1.add(flipper.raisedVector);
               this.edges[flipper.edgeIndex].setCorners(flipper.pivot, p1);
            }
         }
         Flipper.leftUp = true;
      } else {
         if (!Flipper.leftUp) {
            return;
         }
         this.moveLeftFlipper(false);
         for (int i = 0; i < this.leftFlippers.length; i++) {
            Flipper flipper = this.leftFlippers[i];
            if (flipper != null) {
               final Vec2 p1 = new Vec2(flipper.pivot);
               p1.add(flipper.restVector);
               this.edges[flipper.edgeIndex].setCorners(flipper.pivot, p1);
            }
         }
         Flipper.leftUp = false;
      }
   }

   /**
    * Works like moveRightFlipper with the signs swapped. rotX starts positive, the wedge needs dx
    * >= 0 and restSlope >= slope >= raisedSlope, recoil turns CCW when raising, and maxSpin is
    * added instead of subtracted. No flipper index ends the loop early.
    */
   private void moveLeftFlipper(final boolean raising) {
      int i;
      for (i = 0; i < this.leftFlippers.length; i++) {
         if (this.leftFlippers[i] != null) {
            Flipper flipper = this.leftFlippers[i];
            final Vec2 ballOffset = new Vec2();
            for (int j = 0; j < this.balls.length; j++) {
               Ball ball = this.balls[j];
               if (ball.getBounds().intersects(flipper.bounds)) {
                  ballOffset.copyFrom(ball.getHeadPosition());
                  ballOffset.subtract(flipper.pivot);
                  final int ballDistance = ballOffset.length();
                  if (ballDistance > ball.getRadius() + flipper.reach || ballDistance <= 0) {
                     continue;
                  } else if (ballDistance > flipper.reach) {
                     continue;
                  }
                  // Example: radius 3 at distance 5 gives rotX 0.6 and rotY 0.8.
                  int rotX = FixedMath.divide(ball.getRadius(), ballDistance);
                  if (Math.abs(rotX) > FixedMath.ONE) {
                     rotX = rotX > 0 ? FixedMath.ONE : -FixedMath.ONE;
                  }
                  final int rotY = FixedMath.sqrt(FixedMath.ONE - FixedMath.multiply(rotX, rotX));
                  if (!raising) {
                     rotX = -rotX;
                  }
                  final int dx = FixedMath.multiply(ballOffset.x, rotY) - FixedMath.multiply(ballOffset.y, rotX);
                  final int dy = FixedMath.multiply(ballOffset.x, rotX) + FixedMath.multiply(ballOffset.y, rotY);

                  this.leftBallDirection.setXY(dx, dy);
                  final int len = this.leftBallDirection.normalize();
                  if (dx == 0) {
                     continue;
                  }
                  final int slope = FixedMath.divide(dy, dx);
                  final int restSlope = FixedMath.divide(flipper.restVector.y, flipper.restVector.x);
                  final int raisedSlope = FixedMath.divide(flipper.raisedDirection.y, flipper.raisedDirection.x);

                  // Example with rest 120° and raised 60°: rest is (0.866, 0.5) with slope 0.577,
                  // raised is (0.866, −0.5) with slope −0.577, and a turned point at (10, 2) has
                  // slope 0.2 and is pushed.
                  if (dx >= 0 && slope <= restSlope && slope >= raisedSlope) {
                     final Vec2 recoil = new Vec2(this.leftBallDirection);
                     if (raising) {
                        recoil.rotate90Ccw();
                     } else {
                        recoil.rotate90Cw();
                     }
                     // Example: reach 20 and len 5 give a turn of 30 × 15 / 20 = 22.5.
                     recoil.rotateByAngle(FixedMath.divide(FixedMath.multiply(InputState.maxSpin, flipper.reach - len), flipper.reach));

                     if (raising) {
                        this.leftBallTarget.copyFrom(flipper.raisedDirection);
                     } else {
                        this.leftBallTarget.copyFrom(flipper.restDirection);
                     }

                     final int proj = Vec2.dot(ballOffset, this.leftBallDirection);
                     this.leftBallTarget.multiply(proj);
                     final Vec2 lift = new Vec2();
                     if (raising) {
                        lift.copyFrom(flipper.raisedNormal);
                     } else {
                        lift.copyFrom(flipper.restNormal);
                     }
                     lift.multiply(ball.getRadius() + InputState.tolerance);
                     lift.y -= InputState.wallMargin;
                     this.leftBallTarget.add(flipper.pivot);
                     this.leftBallTarget.add(lift);
                     recoil.multiply(flipper.kickSpeed);
                     ball.applyImpulse(recoil);
                     ball.dragTo(this.leftBallTarget);
                  }
               }
            }
         }
      }
   }

   protected final void setEdgeListener(final int edgeId, final byte channel, final LightSink listener) {
      this.edges[edgeId].setListener((byte) 0, listener);
   }

   /**
    * Passes the state byte straight to the edge's setKind. This class gives the byte no meaning of
    * its own.
    */
   public final void setEdgeState(final int edgeId, final byte state) {
      this.edges[edgeId].setKind(state);
   }

   /**
    * A sensor edge is passed through: step() only calls notifyHit on it instead of deflecting the
    * ball.
    */
   public final void setEdgeSensor(final int edgeId, final boolean sensor) {
      this.edges[edgeId].setSensor(sensor);
   }

   static {
      // The static block runs after the field initializers above, so maxSpin, wallMargin and
      // initialSpeed are already set. nextCollision and every scratch vector are created in this
      // block and must exist before the first step() of any instance.
      kickAngle = FixedMath.toFixed(8);
      kickSpeed = FixedMath.toFixed(4);
      // parseFixed turns the decimal strings into fixed-point values, so 0.5, 0.7 and 0.1 need no
      // scale constant here.
      tolerance = FixedMath.parseFixed("0.5");
      InputState.gravity = new Vec2(FixedMath.parseFixed("0"), FixedMath.parseFixed("0.7"));
      backOffDistance = FixedMath.parseFixed("0.1");
      InputState.maxSpeed = FixedMath.toFixed(25);
      InputState.minPower = FixedMath.toFixed(16);
      InputState.pushSpeed = InputState.initialSpeed;
      // With this true, step() borrows each LineEdge's stored direction and length.
      InputState.useCachedDirection = true;
      InputState.nextCollision = new CollisionInfo();
      InputState.arcScratch = new Vec2();
      InputState.contactPoint = new Vec2();
      InputState.showEdgeBounds = true;
      InputState.showDebugTrail = false;
      InputState.showBallTrail = true;
      InputState.showFlipperAids = true;
      InputState.newPosition = new Vec2();
      InputState.incomingVelocity = new Vec2();
      InputState.outgoingVelocity = new Vec2();
      InputState.hitNormal = new Vec2();
      InputState.edgeDirection = new Vec2();
      InputState.edgeNormal = new Vec2();
      InputState.edgeOffset = new Vec2();
      InputState.relativeVelocity = new Vec2();
      InputState.travelNormal = new Vec2();
      InputState.separation = new Vec2();
      InputState.tmpPoint = new Vec2();
      InputState.tmpPointB = new Vec2();
      InputState.tmpPointC = new Vec2();
   }
}
