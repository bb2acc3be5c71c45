/*
 * Builds and draws each frame of a 3D table view, where the ball, the flippers and two animated
 * props are rendered through the shared static renderer. Call setup before render: it sets the
 * viewport, camera and lights that render relies on. On each call, render maps ball 0's 2D
 * position into world units and updates the effect and shape pools from the actor list. It then
 * runs per-object state machines that keep their counters in this instance across frames, draws
 * the backdrop and meshes, and overlays the bottom image and a tiled strip. The meshes, transforms
 * and ball sprite all live in static fields of Scene, which every method here reads and writes.
 */
package unnamed;

import game.GameCanvas;
import game.GameObject;
import game.KeyCodes;
import javax.microedition.lcdui.Graphics;

public final class GameScene {

    /**
     * When true, render takes the 3D path; when false it skips the renderer and calls
     * ballController.draw on a full 240x320 clip.
     */
    private boolean meshEnabled = true;

    private int viewWidth;
    private int viewHeight;
    private GameCanvas canvas;

    private static int stepCount = 0;
    private static int frameCounter = 0;
    /**
     * With a 320-pixel view, the 40-pixel top and bottom bands leave a 240x240 3D viewport
     * starting at y 40.
     */
    private static int hudTop = 40;
    private static int hudBottom = 40;

    public static Renderer3D renderer = new Renderer3D();
    private CameraRig2 camera = CameraRig2.getInstance();
    /**
     * Holds the camera mode captured when a launch starts, so the final launch phase can restore
     * it once the ball lands.
     */
    private byte savedCameraMode;
    /**
     * Set to 2 by setup; values of 2 or more draw the desk mesh and the starfield backdrop, and 3
     * or more add an extra renderMesh pass.
     */
    public static byte cameraMode = 2;
    /**
     * Selects render option 2 instead of 1 for the crystal mesh; blink mode toggles it, and every
     * other crystal mode clears it.
     */
    private boolean flashing = false;
    private int blinkTimer;
    /**
     * Records that the crystal transform has been rotated, so the reset to its plain offset
     * happens once, on the first frame after spinning stops.
     */
    private boolean spinning = false;
    private boolean bobbing = false;
    private int bobTimer;
    /**
     * Launch state machine step from 0 to 6; it returns to 0 when the ball has fallen back to
     * height 68.
     */
    private int launchPhase;
    /**
     * Grows by 6 per frame in phase 4 and ends that phase once it passes 178, after 30 frames (6 x
     * 30 = 180 degrees).
     */
    private float armAngle;
    private boolean launching = false;
    /**
     * Scratch vector reused every phase-4 frame to rotate the ball about the arm pivot without
     * allocating.
     */
    private Vec3 offsetVector = new Vec3();
    /**
     * Grows by 30 per frame while the launched ball drops; it is not cleared between phases 5 and
     * 6, so the fall continues smoothly.
     */
    private int fallOffset;
    public static int ballSpeed;
    /**
     * Counts degrees in the two spin modes and on/off toggles in blink mode; it is shared by all
     * three.
     */
    private int spinTicks = 0;
    private Mesh2 polyMesh;
    /**
     * Positions for the three-vertex aim triangle as x, y, z triples; only x and y are rewritten
     * each frame.
     */
    private short[] vertices;

    /**
     * Creates the game scene and initializes rendering state.
     *
     * @param canvas parent game state
     */
    public GameScene(GameCanvas canvas) {
        this.canvas = canvas;
        this.viewWidth = 240;
        this.viewHeight = 320;
        // The aim mesh is built once here, so render only has to overwrite its positions.
        this.initMesh();
    }

    /** Sets up lights, viewport and camera for the scene. */
    public final void setup() {
        Scene.setupLights(this.canvas);
        cameraMode = 2;

        // Gives 0, 40, 240, 240 for the fixed 240x320 view set in the constructor.
        Viewport.setViewport(0, hudTop, this.viewWidth, this.viewHeight - hudTop - hudBottom);

        // These world extents are the spans that toWorldX and toWorldY scale into, so the camera
        // frames the same area the ball is mapped onto.
        this.camera.setViewport(2560.0f, 4426.6665f);

        this.canvas.menuController.setCameraMode((byte) 8);

        renderer.setCamera(this.camera.getController());
        this.canvas.needsRedraw = true;
    }

    /**
     * The four slots are read by render as: anim[0] the mode, anim[1] a repeat count, anim[2] the
     * mode to return to when done, and anim[3] a restart flag for the crystal.
     */
    public static void allocateAnimState(GameObject go) {
        go.anim = new int[4];
    }

    /**
     * The 240-pixel width spans 2560 world units, about 10.67 per pixel; subtracting 1280, half
     * that span, puts the center column near world x 0.
     */
    public static float toWorldX(int px) {
        return FixedMath.round((int)(px * 2560.0f / 240.0f)) - 1280.0f;
    }

    /**
     * Flips y so that screen rows counted downward become world y counted upward, then offsets by
     * halfHeight. It scales 415 rows to 4426.6665 units, the same 10.67 per pixel as x, and
     * subtracts half that span to center.
     */
    public static float toWorldY(int py) {
        return FixedMath.round((int)((Scene.tableHeight - py - Scene.halfHeight) * 4426.6665f / 415.0f)) - 2213.3333f;
    }

    /**
     * Updates the scene objects and renders the frame with HUD and overlays.
     *
     * @param g graphics context
     */
    public final void render(Graphics g) {
        // On returning to sub-screen 1 from sub-screen 9, the menu's chosen camera type is
        // re-applied if the rig drifted from it, and a redraw is forced.
        if (this.canvas.subScreen == 1 && this.canvas.previousSubScreen == 9) {
            if (this.camera.getMode() != this.canvas.menuController.getCameraType()) {
                this.canvas.menuController.setCameraMode(this.canvas.menuController.getCameraType());
            }
            this.canvas.needsRedraw = true;
        }
        // The loop runs once and handles ball index 0 only.
        for (int i = 0; i < 1; i++) {
            Scene.ballPosition[0] = GameScene.toWorldX(this.canvas.ballController.getBallPosition(0).x);
            Scene.ballPosition[1] = GameScene.toWorldY(this.canvas.ballController.getBallPosition(0).y);
            // World height is the controller's height for ball 0 plus the animated
            // Scene.ballHeight offset.
            Scene.ballPosition[2] = FixedMath.round(this.canvas.ballController.getBallHeight(0)) + Scene.ballHeight;
            if (this.canvas.walker.moving) {
                if (this.canvas.walker.started) {
                    // Retracting lowers the ball height by ballHeightStep each frame and clamps at 2, so
                    // a large step cannot overshoot below the floor value.
                    if ((Scene.ballHeight -= Scene.ballHeightStep) <= 2) {
                        Scene.ballHeight = 2;
                        this.canvas.walker.started = false;
                    }
                } else if (this.canvas.walker.arrived && (Scene.ballHeight += Scene.ballHeightStep) >= 68) {
                    Scene.ballHeight = 68;
                    this.canvas.walker.arrived = false;
                    this.canvas.walker.reached = true;
                }
            } else {
                // With the walker idle, the height snaps straight to the raised value 68.
                Scene.ballHeight = 68;
            }
            Scene.ballSprite.update(Scene.ballIds[0], this.camera.getController(), Scene.ballHeight, Scene.ballHeight, Scene.ballPosition, null, null);
            ballSpeed = this.canvas.ballController.getBallSpeed(0);
        }
        // The camera follows the position computed above; launch phases below may move the ball
        // after this, and the camera sees that move on the next frame.
        this.camera.update(Scene.ballPosition);
        // Both pools are emptied so that only objects still alive this frame get re-added by the
        // loop.
        EffectSlots.reset();
        ShapePool.reset();
        for (int k = 0; k < this.canvas.actors.length; k++) {
            GameObject obj = this.canvas.actors[k];
            if (obj != null && obj.kind != -1) {
                g.setClip(0, 0, 240, 320);
                // Categories 13 to 30 feed EffectSlots and 37 to 39 feed ShapePool; objects in
                // other categories are not updated here.
                if (obj.category >= 13 && obj.category <= 30) {
                    obj.update();
                    EffectSlots.update(obj);
                } else if (obj.category >= 37 && obj.category <= 39) {
                    obj.update();
                    ShapePool.update(obj);
                }
            }
            if (obj == null) {
                continue;
            }
            // Crystal spinner
            if (obj.kind == -1916286831) {
                // A positive anim[3] acts as a one-shot restart that clears the spin count and the
                // flash before the mode runs.
                if (obj.anim[3] > 0) {
                    obj.anim[3] = 0;
                    this.spinTicks = 0;
                    this.flashing = false;
                }
                // Modes 1 and 2 turn the crystal 10 degrees per frame in opposite directions. The
                // required turns are anim[1] / 5, at least 1; for example anim[1] = 12 gives 2
                // turns, which is 720 ticks or 72 frames, before anim[0] takes anim[2]. With
                // anim[1] of 0 the spin never ends.
                if (obj.anim[0] == 1) {
                    this.spinning = true;
                    Scene.crystalTransform.spinZ(10.0f);
                    if (obj.anim[1] > 0) {
                        this.spinTicks += 10;
                        int turns = obj.anim[1] / 5;
                        if (turns < 1) {
                            turns = 1;
                        }
                        if (this.spinTicks >= turns * 360) {
                            this.spinTicks = 0;
                            obj.anim[0] = obj.anim[2];
                        }
                    }
                } else if (obj.anim[0] == 2) {
                    this.spinning = true;
                    Scene.crystalTransform.spinZ(-10.0f);
                    if (obj.anim[1] > 0) {
                        this.spinTicks += 10;
                        int turns = obj.anim[1] / 5;
                        if (turns < 1) {
                            turns = 1;
                        }
                        if (this.spinTicks >= turns * 360) {
                            this.spinTicks = 0;
                            obj.anim[0] = obj.anim[2];
                        }
                    }
                } else if (obj.anim[0] == 3) {
                    // The post-increment compares the old value, so the flash toggles when the old
                    // value is 16, once every 17 frames. The mode ends after anim[1] * 2 toggles;
                    // anim[1] = 3 gives 6 toggles, about 102 frames.
                    if (this.blinkTimer++ > 15) {
                        this.blinkTimer = 0;
                        this.flashing = !this.flashing;
                        ++this.spinTicks;
                        if (obj.anim[1] > 0 && this.spinTicks >= obj.anim[1] << 1) {
                            this.spinTicks = 0;
                            obj.anim[0] = obj.anim[2];
                        }
                    }
                } else {
                    // Any other mode stops the flash and, if the crystal was spinning, rebuilds
                    // its transform as a pure translation by crystalOffset.
                    this.flashing = false;
                    if (this.spinning) {
                        this.spinning = false;
                        Scene.crystalTransform.reset();
                        Scene.crystalTransform.translate(Scene.crystalOffset[0], Scene.crystalOffset[1], Scene.crystalOffset[2]);
                    }
                }
            // Launch arm
            } else if (obj.kind == -1754547419) {
                if (obj.anim[0] == 4) {
                    // The same old-value test toggles bobbing every 7 frames.
                    if (this.bobTimer++ > 5) {
                        this.bobTimer = 0;
                        this.bobbing = !this.bobbing;
                    }
                } else if (obj.anim[0] == 6) {
                    this.launching = true;
                    // Phase 0 saves the rig's camera mode, switches to mode 7 and pins the ball to
                    // armBallStart.
                    if (this.launchPhase == 0) {
                        this.savedCameraMode = this.camera.getMode();
                        this.canvas.menuController.setCameraMode((byte) 7);
                        ++this.launchPhase;
                        Scene.ballPosition[0] = Scene.armBallStart[0];
                        Scene.ballPosition[1] = Scene.armBallStart[1];
                        Scene.ballPosition[2] = Scene.armBallStart[2];
                    } else if (this.launchPhase == 1) {
                        // Phase 1 counts on bobTimer, which mode 4 also uses, so its length
                        // depends on that counter's value when the phase begins; from 0 it lasts
                        // 31 frames.
                        if (this.bobTimer++ >= 30) {
                            ++this.launchPhase;
                        }
                        Scene.ballPosition[0] = Scene.armBallStart[0];
                        Scene.ballPosition[1] = Scene.armBallStart[1];
                        Scene.ballPosition[2] = Scene.armBallStart[2];
                    } else if (this.launchPhase == 2) {
                        ++this.launchPhase;
                    } else if (this.launchPhase == 3) {
                        // Phase 3 holds the ball until the arm mesh update reports completion.
                        if (Scene.armMesh.update(false, false)) {
                            ++this.launchPhase;
                        }
                        Scene.ballPosition[0] = Scene.armBallStart[0];
                        Scene.ballPosition[1] = Scene.armBallStart[1];
                        Scene.ballPosition[2] = Scene.armBallStart[2];
                    } else if (this.launchPhase == 4) {
                        // Phase 4 turns the arm 6 degrees per frame. The ball is carried with it
                        // by taking its offset from the arm pivot, transforming it by armTransform
                        // and adding the pivot back.
                        this.armAngle += 6.0f;
                        Scene.armTransform.spinZ(-6.0f);
                        if (this.armAngle > 178.0f) {
                            this.armAngle = 0.0f;
                            ++this.launchPhase;
                        }
                        Scene.ballPosition[0] = Scene.armBallStart[0];
                        Scene.ballPosition[1] = Scene.armBallStart[1];
                        Scene.ballPosition[2] = Scene.armBallStart[2];
                        this.offsetVector.set(Scene.ballPosition[0] - Scene.armOffset[0], Scene.ballPosition[1] - Scene.armOffset[1], 0.0f);
                        this.offsetVector.transform(Scene.armTransform);
                        Scene.ballPosition[0] = this.offsetVector.getX() + Scene.armOffset[0];
                        Scene.ballPosition[1] = this.offsetVector.getY() + Scene.armOffset[1];
                    } else if (this.launchPhase == 5) {
                        // Phase 5 waits for the second arm mesh update to finish and then restores
                        // the arm to its plain pivot translation. Meanwhile the ball starts
                        // falling from armBallEnd at 30 units per frame, floored at 68.
                        if (Scene.armMesh.update(false, true)) {
                            Scene.armTransform.reset();
                            Scene.armTransform.translate(Scene.armOffset[0], Scene.armOffset[1], Scene.armOffset[2]);
                            ++this.launchPhase;
                        }
                        Scene.ballPosition[0] = Scene.armBallEnd[0];
                        Scene.ballPosition[1] = Scene.armBallEnd[1];
                        this.fallOffset += 30;
                        Scene.ballPosition[2] = Scene.armBallEnd[2] - this.fallOffset;
                        if (Scene.ballPosition[2] <= 68.0f) {
                            Scene.ballPosition[2] = 68.0f;
                        }
                    } else {
                        // The last phase finishes the fall. At 68 it clears the counters, restores
                        // the saved camera mode, shows the object and returns it to mode anim[2].
                        this.fallOffset += 30;
                        Scene.ballPosition[2] = Scene.armBallEnd[2] - this.fallOffset;
                        if (Scene.ballPosition[2] <= 68.0f) {
                            Scene.ballPosition[2] = 68.0f;
                            this.fallOffset = 0;
                            this.launchPhase = 0;
                            this.launching = false;
                            this.canvas.menuController.setCameraMode(this.savedCameraMode);
                            obj.visible = true;
                            obj.anim[0] = obj.anim[2];
                        }
                    }
                    // The sprite is updated again because ballPosition may have changed after the
                    // first update this frame.
                    Scene.ballSprite.update(Scene.ballIds[0], this.camera.getController(), Scene.ballHeight, Scene.ballHeight, Scene.ballPosition, null, null);
                } else {
                    this.bobbing = false;
                }
            }
        }
        g.setClip(0, 0, this.viewWidth, this.viewHeight);
        // When cameraMode is 2 or more and the rig is not in mode 2, the area above pivotY is
        // filled black. The backdrop image is then tiled across from five widths left of the
        // pivot, and the area below the image band is filled with a solid colour.
        if (cameraMode >= 2 && this.camera.getMode() != 2) {
            int width = Scene.universeImage.getWidth();
            int height = Scene.universeImage.getHeight();
            g.setColor(0);
            g.fillRect(0, 0, this.viewWidth, this.camera.getPivotY());
            for (int x = -width * 5; x < this.viewWidth; x += width) {
                g.drawImage(Scene.universeImage, x + this.camera.getPivotX(), this.camera.getPivotY(), 0);
            }
            g.setColor(12364662);
            g.fillRect(0, this.camera.getPivotY() + height, this.viewWidth, this.viewHeight - this.camera.getPivotY() - height);
        } else {
            g.setColor(0);
            g.fillRect(0, hudTop, this.viewWidth, this.viewHeight);
        }
        if (this.meshEnabled) {
            try {
                // The bind is paired with release in the finally block, so the Graphics is
                // released even if a render call throws.
                renderer.bindTarget(g);
                renderer.clearFrame();
                if (cameraMode >= 2) {
                    renderer.renderMeshWithOption(Scene.deskMesh, 0, Scene.bgTransform);
                }
                renderer.renderMeshWithOption(Scene.bgPrimitive, 0, Scene.bgTransform);
                EffectSlots.render(renderer, Scene.bgTransform);
                // The branches differ only in where drawBall sits relative to the table meshes.
                if (this.canvas.ballController.getBallHeight(0) > 0) {
                    renderer.renderMeshWithOption(Scene.tableMesh, 1, Scene.bgTransform);
                    renderer.renderMeshWithOption(Scene.tableMeshTwo, 1, Scene.bgTransform);
                    if (this.flashing) {
                        renderer.renderMeshWithOption(Scene.crystalMesh, 2, Scene.crystalTransform);
                    } else {
                        renderer.renderMeshWithOption(Scene.crystalMesh, 1, Scene.crystalTransform);
                    }
                    renderer.renderMeshWithOption(Scene.armMesh, 1, Scene.armTransform);
                    this.drawBall();
                } else {
                    this.drawBall();
                    // The ball is drawn before the table here and after it above, so it sits
                    // under the table when the track height at point 0 is zero or less and over it
                    // when the height is positive.
                    renderer.renderMeshWithOption(Scene.tableMesh, 1, Scene.bgTransform);
                    renderer.renderMeshWithOption(Scene.tableMeshTwo, 1, Scene.bgTransform);
                    if (this.flashing) {
                        renderer.renderMeshWithOption(Scene.crystalMesh, 2, Scene.crystalTransform);
                    } else {
                        renderer.renderMeshWithOption(Scene.crystalMesh, 1, Scene.crystalTransform);
                    }
                    renderer.renderMeshWithOption(Scene.armMesh, 1, Scene.armTransform);
                }
                // Index 1 of each transform pair is the raised pose and index 0 the resting pose;
                // the right input moves both the right flipper and the upper right flipper.
                if (InputState.isLeftFlipperUp()) {
                    renderer.renderMeshWithOption(Scene.flipperLeftMesh, 0, Scene.leftTransforms[1]);
                } else {
                    renderer.renderMeshWithOption(Scene.flipperLeftMesh, 0, Scene.leftTransforms[0]);
                }
                if (InputState.isRightFlipperUp()) {
                    renderer.renderMeshWithOption(Scene.flipperRightMesh, 0, Scene.rightTransforms[1]);
                    renderer.renderMeshWithOption(Scene.flipperRightMesh, 0, Scene.upperRightTransforms[1]);
                } else {
                    renderer.renderMeshWithOption(Scene.flipperRightMesh, 0, Scene.rightTransforms[0]);
                    renderer.renderMeshWithOption(Scene.flipperRightMesh, 0, Scene.upperRightTransforms[0]);
                }
                if (cameraMode >= 3) {
                    renderer.renderMesh(null, new Matrix4());
                }
                ShapePool.render(renderer, Scene.bgTransform);
                if (this.canvas.board.ballGrabbed) {
                    // Aim guide: a triangle from the ball towards the aim direction
                    int dx = FixedMath.round(this.canvas.launchVector.x) * 50;
                    int dy = -FixedMath.round(this.canvas.launchVector.y) * 50;
                    this.vertices[0] = (short)(int)(dx + Scene.ballPosition[0]);
                    this.vertices[1] = (short)(int)(dy + Scene.ballPosition[1]);
                    this.vertices[3] = (short)(int)(Scene.ballPosition[0] - dy / 10);
                    this.vertices[4] = (short)(int)(Scene.ballPosition[1] + dx / 10);
                    this.vertices[6] = (short)(int)(Scene.ballPosition[0] + dy / 10);
                    this.vertices[7] = (short)(int)(Scene.ballPosition[1] - dx / 10);
                    this.polyMesh.setAllPositions(this.vertices);
                    renderer.renderMesh(this.polyMesh, new Matrix4());
                }
            } finally {
                renderer.release();
            }
            // After the renderer is released, the clip is widened back to the full view for the 2D
            // overlays.
            g.setClip(0, 0, this.viewWidth, this.viewHeight);
            g.drawImage(Scene.bottomBgImage, this.viewWidth / 2, this.viewHeight, Graphics.HCENTER | Graphics.BOTTOM);
            int top;
            // The strip sits lower, at 71 instead of 40, when subState is 7.
            if (this.canvas.subState == 7) {
                top = 71;
            } else {
                top = 40;
            }
            // Tiles step by a third of rectImage's width and run while x is at most viewWidth, so
            // the last tile can extend past the right edge.
            int tileWidth = Scene.rectImage.getWidth() / 3;
            for (int x = 0; x <= this.viewWidth; x += tileWidth) {
                ImageDrawer.drawImageAnchored(g, Scene.rectImage, x, top, tileWidth, Scene.rectImage.getHeight() - 20, tileWidth, 20, 36);
            }
        } else {
            g.setClip(0, 0, 240, 320);
            this.canvas.ballController.draw(g, this.canvas.viewX, this.canvas.viewY);
        }
    }

    /**
     * Called from both table draw orders in render, so the visibility rule lives in one place.
     */
    private void drawBall() {
        // The ball is drawn only while it needs an update, while state is 1 or 8, or
        // during a launch.
        if (this.canvas.walker.finished || this.canvas.subScreen == 1 || this.canvas.subScreen == 8 || this.launching) {
            // The ball is skipped once it is below -2516 in world y.
            if (Scene.ballPosition[1] >= -2516.0f) {
                Scene.ballSprite.render(renderer);
            }
        }
    }

    private void initMesh() {
        // The aim guide is a single three-vertex mesh.
        this.polyMesh = ObjectFactory.createMesh(0, ObjectFactory.createAppearance(1, null, 0, 0, 0), 3);
        this.vertices = new short[9];
        for (int n = 0; n < 3; n++) {
            // Every z is preset to 68, the ball's resting height, and render never changes it.
            this.vertices[n * 3 + 2] = 68;
        }
        // Twelve bytes give four colour bytes to each of the three vertices.
        byte[] colorBytes = {-1, 0, 0, -1, -1, 0, 0, -1, -1, 0, 0, -1};
        this.polyMesh.append(this.vertices, null, colorBytes, null);
    }

    /**
     * Stores the current level index and loads the level held by the game state.
     */
    public final void advanceLevel() {
        // With a match count of 8 or more the level always loads; otherwise it loads only while
        // selectedLevel is below the last entry of levelLabels.
        if (this.canvas.board.matchCount >= 8) {
            // Both branches do the same work: re-select the current level, mark the walker
            // finished, leave pause if it is active, and load canvas.levelId.
            this.canvas.board.select(this.canvas.board.selectedLevel);
            this.canvas.walker.finished = true;
            if (InputState.isPaused()) {
                InputState.togglePause();
            }
            this.canvas.loadLevel(this.canvas.levelId);
        } else if (this.canvas.board.selectedLevel < KeyCodes.levelLabels.length - 1) {
            this.canvas.board.select(this.canvas.board.selectedLevel);
            this.canvas.walker.finished = true;
            if (InputState.isPaused()) {
                InputState.togglePause();
            }
            this.canvas.loadLevel(this.canvas.levelId);
        }
    }
}
