package unnamed;

/**
 * Singleton that applies kick and push impulses to balls, then passes every event on to the
 * listener registered with setup.
 */
public final class Controller implements LightSink {
   private static Controller instance = new Controller();
   private static LightSink listener = null;
   private static InputState state = null;

   private Controller() {
   }

   public static Controller getInstance() {
      return instance;
   }

   public static void setup(InputState inputState, LightSink sink) {
      state = inputState;
      listener = sink;
   }

   public final void onEdgeHit(byte kind, int ballIndex, int edgeId) {
      Ball ball;
      Vec2 impulse;
      switch(kind) {
      case 2:
         // Needs setup to have run first, otherwise state is null.
         ball = state.getBall(ballIndex);
         impulse = new Vec2(InputState.getCollision().normal);
         if (InputState.getCollision().normal.x > 0) {
            // The kick direction is rotated toward the side the current direction points, and part
            // of the ball's vertical velocity is taken off.
            impulse.rotateByAngle(InputState.kickAngle);
         } else {
            impulse.rotateByAngle(-InputState.kickAngle);
         }
         impulse.multiply(InputState.kickSpeed);
         impulse.y -= FixedMath.multiply(ball.getVelocity().y, InputState.tolerance);
         ball.applyImpulse(impulse);
         break;
      case 3:
         ball = state.getBall(ballIndex);
         (impulse = new Vec2(InputState.getCollision().normal)).multiply(InputState.pushSpeed);
         ball.applyImpulse(impulse);
         break;
      }

      if (listener != null) {
         listener.onEdgeHit(kind, ballIndex, edgeId);
      }

   }

   public final void onRopeEvent(byte type, int ballIndex, int ropeIndex, int end) {
      if (listener != null) {
         listener.onRopeEvent(type, ballIndex, ropeIndex, end);
      }

   }
}
