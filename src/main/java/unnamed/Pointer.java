package unnamed;

/**
 * A position plus one integer value, which Ball uses as its radius.
 */
final class Pointer extends Holder {
   private Vec2 position = new Vec2();
   private int value;

   public Pointer() {
   }

   public final int getValue() {
      return this.value;
   }

   public final void setValue(int value) {
      this.value = value;
   }

   public final void setPosition(Vec2 position) {
      this.position.copyFrom(position);
   }

   public final Vec2 getPosition() {
      return this.position;
   }
}
