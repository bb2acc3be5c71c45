package unnamed;

/**
 * Singleton that applies kick and push impulses to scrollers, then passes every event on to the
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

   public final void onColorLight(byte type, int id, int value) {
      Ball scroller;
      Vec2 impulse;
      switch(type) {
      case 2:
         // Needs setup to have run first, otherwise state is null.
         scroller = state.getScroller(id);
         impulse = new Vec2(InputState.getCollision().position);
         if (InputState.getCollision().position.x > 0) {
            // The kick direction is rotated toward the side the current direction points, and part
            // of the scroller's vertical velocity is taken off.
            impulse.rotateByAngle(InputState.kickAngle);
         } else {
            impulse.rotateByAngle(-InputState.kickAngle);
         }
         impulse.multiply(InputState.kickSpeed);
         impulse.y -= FixedMath.multiply(scroller.getVelocity().y, InputState.tolerance);
         scroller.applyImpulse(impulse);
         break;
      case 3:
         scroller = state.getScroller(id);
         (impulse = new Vec2(InputState.getCollision().position)).multiply(InputState.defaultSpeed);
         scroller.applyImpulse(impulse);
         break;
      }

      if (listener != null) {
         listener.onColorLight(type, id, value);
      }

   }

   public final void onTextureLight(byte type, int id, int value, int extra) {
      if (listener != null) {
         listener.onTextureLight(type, id, value, extra);
      }

   }
}
