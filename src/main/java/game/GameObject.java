/*
 * Holds a sprite's position, image, frame and a small timed state machine. Callers switch states
 * through setState, which records the state being left, and then call update once per frame.
 * States 4, 5 and 7 pulse stateTime up and back down while flipping ticking. States 5 and 7 count
 * those pulses in stepCount and switch state when done, and state 6 hands off to state 2 after two
 * calls. setAnim writes an animation record into anim, and isLight tests the category range.
 */
package game;

import javax.microedition.lcdui.Image;

public class GameObject {

    public int kind;
    public byte category;
    private byte previousState;
    public byte state;
    public int x, y;
    public Image image;
    private int anchor;
    public int frame;
    private int timer;
    private int stateTime;
    /**
     * Peak value that stateTime climbs to in state 4 before it counts back down.
     */
    private int maxStateTime = 5;
    private int stepCount;
    public boolean ticking = true;
    private GameCanvas owner;
    public byte lastAction = -1;
    public boolean visible;
    public int[] anim;

    public GameObject(int kind, byte category, GameCanvas owner) {
        this.kind = kind;
        this.category = category;
        this.timer = 0;
        this.owner = owner;
    }

    public GameObject(int kind, byte category, Image image, GameCanvas owner) {
        this.kind = kind;
        this.category = category;
        this.image = image;
        this.timer = 0;
        this.owner = owner;
    }

    /**
     * Setting the current state again does nothing, so timers already running are not restarted.
     * Otherwise previousState remembers where state 5 returns to.
     */
    protected final void setState(byte newState) {
        if(this.state == newState)
            return;
        
        this.previousState = this.state;
        this.state = newState;
        this.stateTime = 0;
        this.ticking = true;
        this.stepCount = 0;
    }

    /**
     * States other than 4, 5, 6 and 7 are left untouched by this switch.
     */
    public final void update() {
        switch (state) {
          case 4:
          case 5:
              if (this.ticking) {
                  // State 4 ramps stateTime from 0 up to 5 and back to 0 again and again; it never
                  // leaves on its own.
                  if (state == 4) {
                      if(stateTime < maxStateTime) {
                          stateTime++;
                          break;
                      } else {
                          ticking = false;
                          break;
                      }
                  } else if (state == 5) {
                      // Each pulse takes four calls: 0 to 1, then ticking turns off and a step is
                      // counted, then 1 to 0, then ticking turns back on. Step n lands on call
                      // 4n-2, so the eighth step (stepCount 8) arrives on call 30 and restores the
                      // earlier state.
                      if (stateTime < 1) {
                          stateTime++;
                          break;
                      } else {
                          ticking = false;
                          stepCount++;

                          if(stepCount > 7) {
                              setState(this.previousState);
                              break;
                          }
                      }
                  }
              } else {
                  if(stateTime > 0) {
                      stateTime--;
                      break;
                  } else {
                      ticking = true;
                  }
              }
              break;
          // Same pulse as state 5, but it switches to state 3 after three steps, on call 10. Every
          // path here breaks, so control never falls into case 6.
          case 7:
              if (ticking) {
                  if (stateTime < 1) {
                      stateTime++;
                      break;
                  } else {
                      ticking = false;
                      stepCount++;
                      
                      if(stepCount >= 3) {
                          setState((byte)3);
                      }
                      break;
                  }
              } else {
                  if (stateTime > 0) {
                      stateTime--;
                      break;
                  } else {
                      ticking = true;
                      break;
                  }
              }
          // Takes two calls: the first raises stateTime to 1 and the second switches to state 2.
          case 6:
              ticking = true;
              
              if(stateTime < 1) {
                  stateTime++;
                  break;
              } else {
                  setState((byte)2);
                  break;
              }
        }

    }

    /**
     * anchor is always updated, but the anim array is written only if it already exists. Its
     * fourth slot is set to 1 on every call.
     */
    public final void setAnim(int mode, int count, int nextMode) {
        this.anchor = mode;

        if (this.anim != null) {
            anim[0] = mode;
            anim[1] = count;
            anim[2] = nextMode;
            anim[3] = 1;
        }
    }

    // true when the category value lies in the range 13..41
    public final boolean isLight() {
        return (this.category >= 13 && this.category <= 41);
    }
}
