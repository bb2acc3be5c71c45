/*
 * Keeps a sprite tied to ball 0 of the canvas's ballController. When idle, tick copies the ball's
 * rounded position into x and y and picks a frame from the ball's height. start begins a scripted
 * move and pauses input. While moving, tick counts frames up to duration and then calls finish;
 * once reached is set, it places the ball at the target, applies exitImpulse and unpauses input.
 * activate puts the ball back at its start point and launches it with launchImpulse.
 */
package game;

import unnamed.FixedMath;
import unnamed.InputState;
import unnamed.Vec2;

public final class Walker extends GameObject {

   private GameCanvas context;
   public boolean moving;
   private int targetX;
   private int targetY;
   Vec2 exitImpulse;
   private Vec2 launchImpulse;
   private int duration;
   private int elapsed;
   private boolean counting;
   public boolean finished;
   static int launchSpeed;
   public boolean arrived;
   public boolean started;
   public boolean reached;

   static {
      FixedMath.parseFixed("1");
   }

   public Walker(int unused, byte unused1, GameCanvas gameCanvas) {
      super(-1, (byte)7, gameCanvas);
      this.context = gameCanvas;
      // Adds a ball at the canvas start point each time a Walker is built.
      this.context.ballController.addBall(new Vec2(this.context.ballStartX, this.context.ballStartY), FixedMath.toFixed(5), null);
      // The launch impulse is fixed here from the launchSpeed value at construction time.
      this.launchImpulse = new Vec2(FixedMath.toFixed(0), FixedMath.toFixed(launchSpeed));
   }

   protected final void setOffset(int px, int py) {
      // x and y are the top-left corner, 6 pixels up and left of the given centre; tick and start
      // use the same 6.
      this.x = px - 6;
      this.y = py - 6;
   }

   protected final void activate() {
      this.resetHome();
      this.context.ballController.applyBallImpulse(0, this.launchImpulse);
      this.finished = true;
   }

   protected final void resetHome() {
      this.context.ballController.placeBall(0, new Vec2(this.context.ballStartX, this.context.ballStartY));
   }

   protected final void moveTo(Vec2 target) {
      this.context.ballController.placeBall(0, target);
   }

   protected final void tick() {
      if(this.moving) {
         // A duration of 0 or less never counts, so finish is not reached from here.
         if(this.duration > 0 && this.counting) {
            if(this.elapsed < this.duration) {
               ++this.elapsed;
            } else {
               this.counting = false;
               this.finish();
            }
         }

         // start clears reached; the move ends only once reached becomes true.
         if(this.reached) {
            this.moving = false;
            this.moveTo(new Vec2(FixedMath.toFixed(this.targetX), FixedMath.toFixed(this.targetY)));
            this.context.ballController.applyBallImpulse(0, this.exitImpulse);
            if(InputState.isPaused()) {
               InputState.togglePause();
            }
         }

      } else {
         Vec2 position = this.context.ballController.getBallPosition(0);
         int px = FixedMath.round(position.x);
         int py = FixedMath.round(position.y);
         this.x = px - 6;
         this.y = py - 6;
         int angle = FixedMath.round(this.context.ballController.getBallHeight(0));
         // Height below 200 gives frame 2, 200 to 299 gives frame 4 and above 300 gives frame 8;
         // exactly 300 keeps the previous frame.
         if(angle < 200) {
            this.frame = 2;
         } else {
            if(angle >= 200) {
               if(angle < 300) {
                  this.frame = 4;
                  return;
               }
            }

            if(angle > 300) {
               this.frame = 8;
            }
         }

      }
   }

   protected final void start(int time, int tx, int ty, int fromX, int fromY) {
      if(!this.moving) {
         this.moving = true;
         this.counting = true;
         this.started = true;
         this.duration = time;
         this.elapsed = 0;
         this.reached = false;
         // A negative target coordinate means stay in place: adding back 6 turns the top-left
         // fromX, fromY into the centre used as target.
         if(tx < 0 || ty < 0) {
            tx = fromX + 6;
            ty = fromY + 6;
         }

         this.targetX = tx;
         this.targetY = ty;
         // Input stays paused until tick sees reached.
         if(!InputState.isPaused()) {
            InputState.togglePause();
         }
      }

   }

   protected final void finish() {
      if(this.moving) {
         this.setOffset(this.targetX, this.targetY);
         this.arrived = true;
         GameObject actor = null;
         // Stage 0 and out-of-range stages select no actor.
         if(this.context.stage > 0 && this.context.stage < this.context.actors.length) {
            actor = this.context.actors[this.context.stage];
         }

         if(actor != null) {
            if(actor.isLight()) {
               // State 5 makes the actor pulse for eight steps in GameObject.update and then
               // return to its earlier state.
               actor.setState((byte)5);
            } else {
               if(actor.kind == -1916286831) {
                  actor.setAnim(3, 3, -1);
               }
            }

         }
      }
   }
}
