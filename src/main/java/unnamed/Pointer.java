package unnamed;

/**
 * A position plus one integer value, which Ball uses as its radius.
 */
final class Pointer extends Holder {
   private Vec2 position = new Vec2();
   private int radius;

   public Pointer() {
   }

   public final int getRadius() {
      return this.radius;
   }

   public final void setRadius(int radius) {
      this.radius = radius;
   }

   public final void setPosition(Vec2 position) {
      this.position.copyFrom(position);
   }

   public final Vec2 getPosition() {
      return this.position;
   }
}
