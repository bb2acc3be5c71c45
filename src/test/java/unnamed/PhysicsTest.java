/*
 * Builds small tables of segments, ropes, one ball and three flippers through InputState, steps
 * them, and checks where the ball goes and what the listener hears. The table helper adds parts in
 * a fixed order and then points the Sink back at the table, so the Sink can read the ball while a
 * rope event is reported. Positions and speeds are FixedMath values with y growing downward, so a
 * negative y speed means the ball moves up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The table physics, built the way the /res/table.cdb loader builds it (GameCanvas.3). */
public class PhysicsTest {

   /** Records what the game listener is told. */
   static final class Sink implements LightSink {
      final List<String> events = new ArrayList<String>();
      /**
       * Set by table before any step; a type 1 rope event with it unset would throw a
       * NullPointerException.
       */
      InputState table;
      int exitX, exitY;

      public void onEdgeHit(byte kind, int ball, int edge) {
         events.add("edge " + edge);
      }

      public void onRopeEvent(byte type, int ball, int rope, int end) {
         events.add("rope " + type + " " + ball + " " + rope + " " + end);
         // On type 1 the ball's position at that moment is kept; the rope test expects the rope's
         // last waypoint there.
         if (type == 1) {
            exitX = table.getBallPosition(0).x;
            exitY = table.getBallPosition(0).y;
         }
      }
   }

   /** 15 flipper values as in the table: per flipper pivot x, y, length, rest and raised angle. */
   static final int[] FLIPPERS = { 60, 300, 30, 120, 60, 180, 300, 30, 240, 300, 200, 60, 20, 240, 300 };

   static int fx(int v) {
      return FixedMath.toFixed(v);
   }

   static Vec2 at(int x, int y) {
      return new Vec2(fx(x), fx(y));
   }

   /** segs: {x1, y1, x2, y2}, the first one buffered; ropes: flat point lists in pixels. */
   static InputState table(Sink sink, int[][] segs, int[][] ropes) {
      InputState t = new InputState(1, segs.length, 1, 2, ropes.length, sink);
      t.addSegment(at(segs[0][0], segs[0][1]), at(segs[0][2], segs[0][3]));
      // reset is called on the class, not on t, so it reaches beyond this table;
      // raisedFlippersKickBallUpward builds a second table after raising a first one's flippers
      // and expects the new flippers to rise again.
      InputState.reset();
      for (int i = 1; i < segs.length; i++) {
         t.addSegment(at(segs[i][0], segs[i][1]), at(segs[i][2], segs[i][3]));
      }
      for (int i = 0; i < ropes.length; i++) {
         int[] points = new int[ropes[i].length];
         for (int k = 0; k < points.length; k++) {
            points[k] = fx(ropes[i][k]);
         }
         t.addString(points, new int[points.length / 2]);
      }
      t.addBall(at(226, 392), fx(5), null);
      // f takes 0, 5 and 10, one flipper per five values; only the first, pivot (60, 300), is a
      // left flipper.
      for (int f = 0; f < 15; f += 5) {
         Vec2 pivot = at(FLIPPERS[f], FLIPPERS[f + 1]);
         if (f == 0) {
            t.addLeftFlipper(pivot, fx(FLIPPERS[f + 2]), fx(FLIPPERS[f + 3]), fx(FLIPPERS[f + 4]));
         } else {
            t.addRightFlipper(pivot, fx(FLIPPERS[f + 2]), fx(FLIPPERS[f + 3]), fx(FLIPPERS[f + 4]));
         }
      }
      sink.table = t;
      return t;
   }

   @Test
   public void ballFallsThroughSensorAndBouncesOffSegment() {
      Sink sink = new Sink();
      InputState t = table(sink, new int[][] { { 20, 200, 220, 200 }, { 20, 170, 220, 170 } }, new int[0][]);
      t.setEdgeSensor(1, true);
      t.placeBall(0, at(120, 120));
      // The ball starts at y 120 and edge 1 at y 170 is a sensor, so it must pass it (lowest above
      // 175) and stop on edge 0 at y 200, no lower than 196: 200 less the 5 given to addBall, plus
      // one of slack.
      int lowest = 0;
      boolean bounced = false;
      for (int i = 0; i < 40; i++) {
         t.step();
         lowest = Math.max(lowest, t.getBallPosition(0).y);
         bounced |= lowest > fx(190) && t.getBall(0).getVelocity().y < 0;
      }
      assertTrue(lowest > fx(175));
      assertTrue(lowest <= fx(196));
      assertTrue(bounced);
      assertTrue(sink.events.contains("edge 1"));
      assertTrue(sink.events.contains("edge 0"));
   }

   /** Upward speed right after the ball, dropped from 40 px, bounces off an edge in this state. */
   static int bounce(byte state) {
      InputState t = table(new Sink(), new int[][] { { 20, 200, 220, 200 } }, new int[0][]);
      t.setEdgeState(0, state);
      t.placeBall(0, at(120, 155));
      for (int i = 0; i < 40; i++) {
         t.step();
         // The first upward speed is the rebound; 0 means the ball never rose within 40 steps.
         if (t.getBall(0).getVelocity().y < 0) {
            return -t.getBall(0).getVelocity().y;
         }
      }
      return 0;
   }

   @Test
   public void kickerAndPushEdgesAddTheirImpulse() {
      int plain = bounce((byte) -1);
      assertTrue(plain > 0);
      // States 2 and 3 must add more than fx(1) and fx(5) to the rebound of state -1.
      assertTrue(bounce((byte) 2) > plain + fx(1));
      assertTrue(bounce((byte) 3) > plain + fx(5));
   }

   @Test
   public void raisedFlippersKickBallUpward() {
      Sink sink = new Sink();
      int[][] floor = { { 20, 100, 220, 100 } };
      // A table left with both flippers up: the next table must still raise them.
      InputState old = table(sink, floor, new int[0][]);
      old.setLeftFlipper(true);
      old.setRightFlipper(true);
      InputState t = table(sink, floor, new int[0][]);
      t.placeBall(0, at(80, 300));
      t.setLeftFlipper(true);
      // The flip sets the speed before any step: x 80 is 20 right of the pivot at 60, within its
      // length of 30.
      assertTrue(t.getBall(0).getVelocity().y < -fx(20));
      t.step();
      assertTrue(t.getBallPosition(0).y < fx(290));
      t.placeBall(0, at(160, 300));
      t.setRightFlipper(true);
      assertTrue(t.getBall(0).getVelocity().y < -fx(20));
      // A ball straight over a pivot is outside the wedge: left alone (it used to divide by 0).
      t.setLeftFlipper(false);
      t.setRightFlipper(false);
      // The last assert holds only if placeBall drops the speed left by the right flip and neither
      // flip here adds any.
      t.placeBall(0, at(55, 272));
      t.setLeftFlipper(true);
      t.placeBall(0, at(185, 272));
      t.setRightFlipper(true);
      assertEquals(0, t.getBall(0).getVelocity().y);
   }

   @Test
   public void ropeCarriesBallAlongWaypointsAndReleasesIt() {
      Sink sink = new Sink();
      // The segment only fills segs[0]; the rope runs up from (100, 100) to (100, 80), then right
      // to (120, 80).
      InputState t = table(sink, new int[][] { { 20, 250, 60, 250 } }, new int[][] { { 100, 100, 100, 80, 120, 80 } });
      t.placeBall(0, at(100, 130));
      t.applyBallImpulse(0, at(0, -10));
      for (int i = 0; i < 12; i++) {
         t.step();
      }
      assertEquals("rope 0 0 0 0", sink.events.get(0));
      assertEquals("rope 1 0 0 1", sink.events.get(1));
      assertEquals(fx(120), sink.exitX);
      assertEquals(fx(80), sink.exitY);
   }
}
