/*
 * Holds the table scene's assets and flipper poses in static fields shared with the rest of the
 * game. loadScene builds the meshes, texture, arm animation, ball sprite, images and fonts once,
 * raising MenuScreen.loadProgress from 5 to 100, and on later calls returns at once.
 * loadLoadingScreen sets orangeFont and the loading animation, which unloadLoadingScreen drops
 * again. setupLights must follow loadScene, because it resets the flipper matrices that loadScene
 * creates, and does its work only once.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import game.GameCanvas;

public final class Scene
{
    public static final float tableHeight = FixedMath.toFixed(415);
    /**
     * The halving applies to the converted value of 65, not to 65 itself.
     */
    public static final float halfHeight = FixedMath.toFixed(65) / 2;
    public static Selector bgTexture = null;
    public static SceneObject tableMesh = null;
    public static SceneObject tableMeshTwo = null;
    public static Matrix4 bgTransform = new Matrix4();
    public static SceneObject deskMesh = null;
    public static SceneObject crystalMesh = null;
    public static Matrix4 crystalTransform = new Matrix4();
    public static final float[] crystalOffset = new float[] { -12f,   1320f,  0f };
    public static SceneObject armMesh = null;
    public static Matrix4 armTransform = new Matrix4();

    /**
     * Loaded from arm_anim.xml in loadScene and attached to armMesh.
     */
    private static ActionBase armAnimation = null;
    public static final float[] armOffset = new float[] { -1115f,  -732f,   0f };

    public static final float[] armBallStart = new float[] { -1032f,  -324f,   528f };
    public static final float[] armBallEnd = new float[] { -1208f, -1146f,  528f };

    public static QuadBatch ballSprite = null;
    public static int[] ballIds;
    public static float[] ballPosition = new float[3];

    /**
     * 68 equals the half-width of the ball quad built in initBallBillboard.
     */
    public static short ballHeight = 17*4;
    public static short ballHeightStep = 3*2;
    public static Mesh2 bgPrimitive = null;
    public static SceneObject flipperLeftMesh = null;
    public static SceneObject flipperRightMesh = null;
    /**
     * Each array holds two pose matrices for one flipper, created in loadScene; setupLights reuses
     * the same objects through reset instead of allocating new ones.
     */
    public static Matrix4[] leftTransforms = new Matrix4[2];
    public static Matrix4[] rightTransforms = new Matrix4[2];
    public static Matrix4[] upperRightTransforms = new Matrix4[2];

    /**
     * Pivot offsets as x, y; both poses of a flipper use the same offset, so they differ only in Z
     * angle.
     */
    private static float[] leftOffsets = new float[] {-404.5f, -2128.0f};
    private static float[] rightOffsets = new float[] {401.5f, -2127.8f};
    private static float[] upperRightOffsets = new float[] {998.7f, 44.0f};

    public static Image universeImage;
    public static Image logoImage;
    public static Image bottomBgImage;
    public static Image rectImage;
    public static Image buttonImage;
    public static Image arrowImage;
    public static Image arrowImage2;

    private static Image loadingImage;
    public static SpriteAnimator loadingScreen;
    public static BitmapFont orangeFont;
    public static BitmapFont whiteFont;
    public static String[] stringTable;

    /**
     * Never cleared in this class, so setupLights configures lights at most once per run, even if
     * later called with another canvas.
     */
    private static boolean lightsApplied = false;
    private static boolean assetsLoaded = false;

    static {
        // Runs once when Scene is first initialized; the ResourceLoader instance is not kept.
        new ResourceLoader();
    }

    public static void loadScene()
    {
        // Collection is requested on every call, even when the early return follows.
        System.gc();
        // A repeat call only reports 100 percent and reloads nothing.
        if (assetsLoaded) {
            MenuScreen.loadProgress = 100;
            return;
        }
        // Created first because every setAppearance below and initBgPrimitive use it.
        bgTexture = ObjectFactory.createAppearance(1, "/res/res_3d/tex_bg.png", 0, 0, 0);
        MenuScreen.loadProgress = 5;
        tableMesh = ObjectFactory.createModel("/res/res_3d/table.mesh", "table1");
        tableMesh.setAppearance(bgTexture);
        // freeMemory uses integer division by 1000, so 1,234,567 free bytes logs as 1234.
        DebugLog.getInstance().addLine("table1:" + (Runtime.getRuntime().freeMemory()/1000L));
        MenuScreen.loadProgress = 20;
        // Every mesh comes from the same table.mesh file, chosen by the node name in the second
        // argument.
        tableMeshTwo = ObjectFactory.createModel("/res/res_3d/table.mesh", "table2");
        tableMeshTwo.setAppearance(bgTexture);
        DebugLog.getInstance().addLine("table2:" + (Runtime.getRuntime().freeMemory()/1000L));
        MenuScreen.loadProgress = 25;
        flipperLeftMesh = ObjectFactory.createModel("/res/res_3d/table.mesh", "flipper_left");
        flipperLeftMesh.setAppearance(bgTexture);
        DebugLog.getInstance().addLine("flipper_left:" + (Runtime.getRuntime().freeMemory()/1000L));
        flipperRightMesh = ObjectFactory.createModel("/res/res_3d/table.mesh", "flipper_right");
        flipperRightMesh.setAppearance(bgTexture);
        DebugLog.getInstance().addLine("flipper_right:" + (Runtime.getRuntime().freeMemory()/1000L));
        MenuScreen.loadProgress = 30;
        deskMesh = ObjectFactory.createModel("/res/res_3d/table.mesh", "desk");
        deskMesh.setAppearance(bgTexture);
        DebugLog.getInstance().addLine("deskMesh:" + (Runtime.getRuntime().freeMemory()/1000L));
        MenuScreen.loadProgress = 35;
        crystalMesh = ObjectFactory.createModel("/res/res_3d/table.mesh", "crystal");
        crystalMesh.setAppearance(bgTexture);
        MenuScreen.loadProgress = 40;
        armMesh = ObjectFactory.createModel("/res/res_3d/table.mesh", "arm");
        armMesh.setAppearance(bgTexture);
        MenuScreen.loadProgress = 45;
        // Builds a quad 2560 wide and 5120 high centred on the origin.
        initBgPrimitive((short)1280, (short)2560, 1, 1);
        DebugLog.getInstance().addLine("initBgPrim:" + (Runtime.getRuntime().freeMemory()/1000L));
        MenuScreen.loadProgress = 50;
        armAnimation = new ActionSet("/res/res_3d/arm_anim.xml");
        armMesh.attach(armAnimation);
        armMesh.playAnimation("arm_out", 0);
        MenuScreen.loadProgress = 55;
        // Default poses of the three flippers; setupLights later rebuilds them from the canvas
        // angles.
        leftTransforms[0] = new Matrix4();
        leftTransforms[0].rotateZ(-115.0f);
        leftTransforms[0].translate(leftOffsets[0], leftOffsets[1], 0f);
        leftTransforms[1] = new Matrix4();
        leftTransforms[1].rotateZ(-70.0f);
        leftTransforms[1].translate(leftOffsets[0], leftOffsets[1], 0f);
        rightTransforms[0] = new Matrix4();
        rightTransforms[0].rotateZ(115.0f);
        rightTransforms[0].translate(rightOffsets[0], rightOffsets[1], 0f);
        rightTransforms[1] = new Matrix4();
        rightTransforms[1].rotateZ(70.0f);
        rightTransforms[1].translate(rightOffsets[0], rightOffsets[1], 0f);
        upperRightTransforms[0] = new Matrix4();
        upperRightTransforms[0].rotateZ(160.0f);
        upperRightTransforms[0].translate(upperRightOffsets[0], upperRightOffsets[1], 0f);
        upperRightTransforms[1] = new Matrix4();
        upperRightTransforms[1].rotateZ( 115.0f);
        upperRightTransforms[1].translate(upperRightOffsets[0], upperRightOffsets[1], 0f);
        initBallBillboard();
        DebugLog.getInstance().addLine("initBallBillboard:" + (Runtime.getRuntime().freeMemory()/1000L));
        MenuScreen.loadProgress = 60;
        // An IOException is only printed: the remaining images in this block are skipped and stay
        // null, yet loading continues and assetsLoaded is still set.
        try
        {
            universeImage = Image.createImage("/res/res_3d/universe2.png");
            rectImage = Image.createImage("/res/res_3d/rect0.png");
            MenuScreen.loadProgress = 70;
            logoImage = Image.createImage("/res/res_3d/logo.png");
            Image.createImage("/res/res_3d/selector.png");
            MenuScreen.loadProgress = 80;
            bottomBgImage = Image.createImage("/res/res_3d/bg_bottom.png");
            arrowImage = Image.createImage("/res/res_3d/arrow.png");
            arrowImage2 = Image.createImage("/res/res_3d/arrow_2.png");
            MenuScreen.loadProgress = 90;
            buttonImage = Image.createImage("/res/res_3d/button.png");
            whiteFont = new BitmapFont( new DataInputStream(Scene.class.getResourceAsStream("/res/res_3d/font_white.ssf")) );
            // defaultFont takes whatever orangeFont holds, which is null unless loadLoadingScreen
            // ran first.
            MenuScreen.defaultFont = orangeFont;
            MenuScreen.loadProgress = 99;
        } catch(IOException e) {
            e.printStackTrace();
        }
        // Shares the labels array reference rather than copying it.
        stringTable = GameCanvas.labels;
        DebugLog.getInstance().addLine("bgImg:" + (Runtime.getRuntime().freeMemory()/1000L));
        // The crystal matrix is reset before translating, while the arm matrix is not; the
        // assetsLoaded guard keeps the arm translation from being applied twice.
        crystalTransform.reset();
        crystalTransform.translate(crystalOffset[0], crystalOffset[1], crystalOffset[2]);
        armTransform.translate(armOffset[0], armOffset[1], armOffset[2]);
        MenuScreen.loadProgress = 100;
        // Set only after all steps above, so an unchecked exception earlier leaves it false and
        // the next call starts over.
        assetsLoaded = true;
    }

    /**
     * orangeFont is loaded only on the first call, while the loading image and animation are
     * rebuilt each time.
     */
    public static void loadLoadingScreen() {
        try {
            if (orangeFont == null)
                orangeFont = new BitmapFont( new DataInputStream(Scene.class.getResourceAsStream("/res/res_3d/font_orange.ssf")) );
            loadingImage = Image.createImage("/res/res_3d/Loading.png");
        } catch(IOException e) {
            e.printStackTrace();
        }
        // If Loading.png fails, SpriteAnimator receives loadingImage as it stood, null on a first
        // call.
        loadingScreen = new SpriteAnimator("/res/res_3d/Loading.dat", loadingImage);
        loadingScreen.setSequence(0);
        loadingScreen.setLoops(-1);
    }

    /**
     * Only drops the loading references; orangeFont stays loaded.
     */
    public static void unloadLoadingScreen() {
        loadingImage = null;
        loadingScreen = null;
    }
    
    /**
     * Scans gameCanvas.actors twice: the first pass counts, the second configures, then the
     * flipper poses are rebuilt; all of it runs only while lightsApplied is false.
     */
    public static void setupLights(GameCanvas gameCanvas)
    {
        if (!lightsApplied) {
            byte type = 0;
            int colorLights = 0;
            int textureLights = 0;
            // count color lights (types 13..30) and texture lights (types 37..39)
            for (int actorIndex = 0; actorIndex < gameCanvas.actors.length; ++actorIndex) {
                // The category is stored in type inside the condition so the second test can reuse
                // it.
                if ((type = gameCanvas.actors[actorIndex].category) >= 13 && type <= 30) {
                    ++colorLights;
                    continue;
                }
                if (type < 37 || type > 39)
                    continue;
                ++textureLights;
            }
            // Both pools are sized from the first pass before any slot is set, so the second pass
            // must apply the same category tests to keep its indexes below these counts.
            EffectSlots.init(colorLights);
            ShapePool.init(textureLights);
            System.out.println("color light:" + colorLights);
            System.out.println("tex light:" + textureLights);
            // Counters restart so the second pass fills slots 0..colorLights-1 and
            // 0..textureLights-1 in element order.
            colorLights = textureLights = 0;
            for (int actorIndex = 0; actorIndex < gameCanvas.actors.length; ++actorIndex) {
                if ((type = gameCanvas.actors[actorIndex].category) >= 13 && type <= 30) {
                    int[] offset = EffectSlots.lookupOffset(gameCanvas.actors[actorIndex].kind);
                    // Slot type is category minus 13, so category 20 yields type 7; the two
                    // offsets come from lookupOffset on the actor's kind.
                    EffectSlots.configureSlot(colorLights, (byte)(type - 13), offset[0], offset[1], gameCanvas.actors[actorIndex].lastAction);
                    ++colorLights;
                    continue;
                }
                if (type < 37 || type > 39)
                    continue;
                // Texture type is category minus 37, giving 0 to 2; the actor's x and y are
                // converted to fixed point, mapped to world space and truncated to int.
                ShapePool.configure(textureLights, (byte)(type - 37), (int)GameScene.toWorldX(FixedMath.toFixed(gameCanvas.actors[actorIndex].x)), (int)GameScene.toWorldY(FixedMath.toFixed(gameCanvas.actors[actorIndex].y)));
                ++textureLights;
            }
            DebugLog.getInstance().addLine("lights:" + (Runtime.getRuntime().freeMemory()/1000L));
            // Each pose is rebuilt in place from flipperValues indices 3 and 4 for left, 8 and 9
            // for right and 13 and 14 for upper right, less 90, so a value of 25 gives
            // rotateZ(-65).
            leftTransforms[0].reset();
            leftTransforms[0].rotateZ(gameCanvas.flipperValues[3] - 90);
            leftTransforms[0].translate(leftOffsets[0], leftOffsets[1], 0f);
            leftTransforms[1].reset();
            leftTransforms[1].rotateZ(gameCanvas.flipperValues[4] - 90);
            leftTransforms[1].translate(leftOffsets[0], leftOffsets[1], 0f);
            rightTransforms[0].reset();
            rightTransforms[0].rotateZ(gameCanvas.flipperValues[8] - 90);
            rightTransforms[0].translate(rightOffsets[0], rightOffsets[1], 0f);
            rightTransforms[1].reset();
            rightTransforms[1].rotateZ(gameCanvas.flipperValues[9] - 90);
            rightTransforms[1].translate(rightOffsets[0], rightOffsets[1], 0f);
            upperRightTransforms[0].reset();
            upperRightTransforms[0].rotateZ(gameCanvas.flipperValues[13] - 90);
            upperRightTransforms[0].translate(upperRightOffsets[0], upperRightOffsets[1], 0f);
            upperRightTransforms[1].reset();
            upperRightTransforms[1].rotateZ(gameCanvas.flipperValues[14] - 90);
            upperRightTransforms[1].translate(upperRightOffsets[0], upperRightOffsets[1], 0f);
            lightsApplied = true;
        }
    }

    /**
     * Builds one 136x136 ball quad centred on the origin, in a batch with room for 12 vertices.
     */
    private static void initBallBillboard()
    {
        int capacity = 12;
        int blendIndex = 1;
        String imagePath = "/res/res_3d/ball.png";
        int kind = 0;
        ballSprite = new QuadBatch((byte) kind, imagePath, blendIndex, capacity);
        ballIds = new int[1];
        // Corners run low-left, low-right, high-left, high-right; the y=-68 corners take v 31 and
        // the y=68 corners take v 0, so texture row 0 lies on the y=68 edge.
        short[] positions = {
            -68, -68,  0, 
             68, -68,  0, 
            -68,  68,  0, 
             68,  68,  0, 
        };
        short[] coords = {
                 0, 31,
                31, 31,
                 0,  0,
                31,  0
        };
        // ballIds has one entry, so this adds a single quad and keeps the id addVertices returns.
        for (int i = 0; i < ballIds.length; i++)
            ballIds[i] = ballSprite.addVertices(positions, coords);
    }

    // builds the single textured background quad
    private static void initBgPrimitive(short width, short height, int xSegments, int zSegments)
    {
        // Corners sit at plus and minus each argument, so the quad spans twice width and twice
        // height; the values from loadScene fit in a short.
        int[] positions = 
                {
                        -width,    -height,         0,
                        width,    -height,         0,
                        -width,     height,         0,
                        width,     height,         0,
                };
        int[] coords = 
                {
                        128,            256,
                        256,            256,
                        128,            0,
                        256,            0,
                };
        short[]                 positions2          = new short[4 * 3];
        short[]                 uvs2                = new short[4 * 2];
        // Every iteration writes the same single quad into the same arrays, so any counts above
        // zero give one identical quad, and a zero count leaves both arrays all zero.
        for (int x = 0; x < xSegments; x++) {
            for (int z = 0; z < zSegments; z++) {
                for (int i = 0, vpos = 0; i < 4; i++, vpos += 3) {
                    positions2[vpos + 0] = (short) positions[vpos + 0];
                    positions2[vpos + 1] = (short) positions[vpos + 1];
                    positions2[vpos + 2] = (short) positions[vpos + 2];
                }
                for (int j = 0, vuvs = 0; j < 4; j++, vuvs += 2) {
                    // Subtracting one maps 128 to 127 and 256 to 255.
                    uvs2[vuvs + 0] = (short) (coords[vuvs] - 1);
                    uvs2[vuvs + 1] = (short) (coords[vuvs + 1] - 1);
                }
            }
        }
        // Uses bgTexture, so loadScene has to create that texture before calling this.
        bgPrimitive              = new MeshBuffer(positions2, null, null, uvs2, 1, Scene.bgTexture);
    }
}
