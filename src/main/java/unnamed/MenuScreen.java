/*
 * Draws and drives the menu screens of a pinball game on a 240 by 320 canvas: the loading bar, the
 * intro, the main menu, the help and credits pages, options, high scores, a yes/no dialog and the
 * in-game settings menu. Each panel screen has a start method that sets animFrame to 0 and its
 * phase on the GameCanvas to 0. Its draw method then runs once per frame through phase 0, where
 * the panel slides or grows in while animFrame climbs by 100 to 600. Phase 1 shows the static
 * content, and in phase 2 the panel leaves while animFrame falls back to 0 and transitionDone is
 * set. Most draw methods first render a 3D table behind the panel through drawBackground, using a
 * camera that loops along pathPoints. The options and settings update methods read KeyState and
 * only switch screen once the draw side reports transitionDone, so drawing must go on during the
 * exit.
 */
package unnamed;

import game.FontMetrics;
import game.GameCanvas;
import game.KeyCodes;
import game.Pinball;
import game.TextSprite;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Interactive menu screen system for the pinball game.
 */
public final class MenuScreen {
    /**
     * Shared state holder: this class reads and writes the per-screen phase bytes, the
     * transitionPending flag, the screen number and the saved settings through it, and the start,
     * draw and update methods depend on those values staying in step.
     */
    private GameCanvas canvas;
    /**
     * Highlighted main menu row, set from outside this class and counted over all of
     * KeyCodes.menuItemIds, including index 4 when that row is hidden; drawMainMenu compares it
     * with lastSelectedIndex.
     */
    public byte selectedIndex;
    /**
     * Row of the settings menu under the cursor, 0 to 3; updateSettings moves it past row 2, so it
     * rests on 0, 1 or 3 once the keys have moved it.
     */
    public byte cursor;
    /**
     * Row of the options screen under the cursor; updateOptions wraps it between 0 and
     * optionActions.length - 1.
     */
    public byte subCursor;
    /**
     * Loading bar percentage, kept between 0 and 100; resetLoading zeroes it and each drawLoading
     * frame outside phase 2 adds 10 while no action is pending.
     */
    public static int loadProgress;
    private int originX;
    private int originY;
    /**
     * Set to 240 and 320 in the constructor, but many calls below use the literals 240 and 320
     * directly, so changing these fields alone does not resize every drawing.
     */
    private int screenWidth;
    private int screenHeight;
    public Image backgroundImage;
    /**
     * Handshake with the update methods: a draw method sets it when its exit animation ends, and
     * updateOptions or updateSettings clear it together with canvas.transitionPending before
     * changing screen.
     */
    public boolean transitionDone = false;
    /**
     * Image currently drawn for the OK button; setOkPressed points it at the pressed or unpressed
     * copy, and setBackPressed does the same for backButtonImage.
     */
    private Image okButtonImage;
    private Image backButtonImage;
    private Image okPressedImage;
    private Image backPressedImage;
    private Image okUnpressedImage;
    private Image backUnpressedImage;
    private Image headerImage;
    public static BitmapFont defaultFont;
    /**
     * Animation counter in steps of 100: panels enter as it rises from 0 to 600 and leave as it
     * falls from 600 to 0, and 600 is the divisor in every slide and grow formula.
     */
    private int animFrame = 0;
    /**
     * Counter for the blinking scroll arrows; the post-increment test lets it run 0 to 7 and then
     * wrap to 0.
     */
    private int blinkTick = 0;
    /**
     * Number of main menu rows actually shown: menuItemIds.length, less one when moreGamesEnabled
     * is false.
     */
    private int itemCount;
    /**
     * The renderer and camera are taken once at construction, so drawBackground uses the renderer
     * that GameScene.renderer held at that moment.
     */
    private Renderer3D sceneRenderer = GameScene.renderer;
    private CameraRig2 camera = CameraRig2.getInstance();
    /**
     * Camera control points for the menu flythrough, all at height 600; there are 39 points, and
     * the last two repeat the first two so the path comes back to its start.
     */
    private final float[][] pathPoints = new float[][] {
        { -2.0F, -2136.0F, 600.0F },
        { 456.0F, -1979.0F, 600.0F },
        { 728.0F, -1775.0F, 600.0F },
        { 812.0F, -1528.0F, 600.0F },
        { 899.0F, -1293.0F, 600.0F },
        { 750.0F, -851.0F, 600.0F },
        { 531.0F, -667.0F, 600.0F },
        { 302.0F, -498.0F, 600.0F },
        { -297.0F, -627.0F, 600.0F },
        { -519.0F, -491.0F, 600.0F },
        { -746.0F, -356.0F, 600.0F },
        { -818.0F, -111.0F, 600.0F },
        { -819.0F, 137.0F, 600.0F },
        { -803.0F, 372.0F, 600.0F },
        { -553.0F, 713.0F, 600.0F },
        { -481.0F, 961.0F, 600.0F },
        { -403.0F, 1197.0F, 600.0F },
        { -488.0F, 1420.0F, 600.0F },
        { -375.0F, 1573.0F, 600.0F },
        { -255.0F, 1718.0F, 600.0F },
        { 46.0F, 1915.0F, 600.0F },
        { 227.0F, 1842.0F, 600.0F },
        { 411.0F, 1763.0F, 600.0F },
        { 760.0F, 1344.0F, 600.0F },
        { 708.0F, 1127.0F, 600.0F },
        { 640.0F, 904.0F, 600.0F },
        { 167.0F, 827.0F, 600.0F },
        { -44.0F, 544.0F, 600.0F },
        { -261.0F, 254.0F, 600.0F },
        { -447.0F, -254.0F, 600.0F },
        { -570.0F, -604.0F, 600.0F },
        { -698.0F, -972.0F, 600.0F },
        { -903.0F, -1380.0F, 600.0F },
        { -804.0F, -1633.0F, 600.0F },
        { -709.0F, -1880.0F, 600.0F },
        { -444.0F, -2054.0F, 600.0F },
        { -244.0F, -2154.0F, 600.0F },
        { -2.0F, -2136.0F, 600.0F },
        { 456.0F, -1979.0F, 600.0F }
    };
    /**
     * Selection seen on the previous main menu frame, used only to detect a change and reset
     * scrollOffset.
     */
    private int lastSelectedIndex = 0;
    /**
     * Labels of the options rows, parallel to optionActions, which holds the action code run when
     * a row is activated.
     */
    public String[] optionLabels;
    private byte[] optionActions;
    /**
     * Labels of the settings rows, parallel to menuActions; both arrays are rebuilt by
     * startSettings.
     */
    public String[] menuLabels;
    private byte[] menuActions;
    /**
     * Row indices that get an on/off or camera suffix when drawn; -1 means the screen has no such
     * row, which drawOptions and drawSettings test with >= 0.
     */
    private byte musicRow;
    private byte soundRow;
    private byte cameraRow;
    /**
     * Horizontal offset of over-wide labels in drawScrollingText; it is static, so every instance
     * shares it, and it is reset to 0 whenever a cursor moves.
     */
    private static int scrollOffset = 0;
    /**
     * True when the settings menu is closing toward the game; drawSettings then slides the logo
     * out with the panel instead of leaving it fixed.
     */
    private boolean fadingOut = false;

    /**
     * Builds the screen with a 240 by 320 area and loads the menu and button images; the scene
     * images, fonts and meshes used by the draw methods come from Scene and must be loaded
     * separately.
     */
    public MenuScreen(GameCanvas canvas) {
        try {
            this.originX = 0;
            this.originY = 0;
            this.screenWidth = 240;
            this.screenHeight = 320;
            this.canvas = canvas;
            // If any load throws, the catch only prints the trace, so every image after the
            // failing one stays null and the setOkPressed and setBackPressed calls are skipped.
            this.backgroundImage = Image.createImage("/res/menuBack.png");
            this.okPressedImage = Image.createImage("/ok_pressed.png");
            this.backPressedImage = Image.createImage("/back_pressed.png");
            this.okUnpressedImage = Image.createImage("/ok_unpressed.png");
            this.backUnpressedImage = Image.createImage("/back_unpressed.png");
            // Selecting the unpressed images here gives drawButtons an image to draw before any
            // key has been pressed.
            this.setOkPressed(false);
            this.setBackPressed(false);
            // loaded but not kept
            Image.createImage("/sk_bg.png");
            DebugLog.getInstance().setup(0, 0, this.screenWidth, 7);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads the header used by drawHighScoreTable and then the scene data; an IOException from
     * either is printed and the header may stay null, which drawHighScoreTable checks.
     */
    public final void loadHighScoreImage() {
        try {
            this.headerImage = Image.createImage("/res/hs.png");
            Scene.loadScene();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the VM for a collection and then yields, giving the collector thread a chance to run
     * before loading continues.
     */
    public static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    public static void loadLoadingScreen() {
        Scene.loadLoadingScreen();
    }

    public static void unloadLoadingScreen() {
        Scene.unloadLoadingScreen();
    }

    /**
     * Restarts the loading bar at 0 and puts the canvas into loading phase 1, where drawLoading
     * shows the bar.
     */
    public final void resetLoading() {
        loadProgress = 0;
        this.canvas.setLoadingPhase((byte) 1);
    }

    /**
     * Phase 2 shows the controls text and a continue prompt on black; any other phase draws the
     * loading icon, a bar and a label, advancing the bar on every call.
     */
    public final void drawLoading(Graphics graphics) {
        TextSprite text;
        int y;
        if (this.canvas.loadingPhase == 2) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            // Text is wrapped to the screen width less the canvas margin on both sides.
            text = new TextSprite(GameCanvas.labels[KeyCodes.controlsLabel], 240 - (this.canvas.margin << 1), FontMetrics.fontHeight, 10, FontMetrics.systemFont, true, Scene.orangeFont);
            text.setAlignment((byte) 3, 0, 16777215, 0);
            // Centres the controls text in the space left above two lines reserved at the bottom;
            // with a 12 pixel font and 5 lines, (320 - 24 - 60) / 2 gives y = 118.
            y = (320 - (FontMetrics.fontHeight << 1) - text.lines.length * FontMetrics.fontHeight) / 2;
            text.draw(graphics, this.canvas.margin, y);
            text = new TextSprite(GameCanvas.labels[KeyCodes.pressToContinueLabel], 240 - (this.canvas.margin << 1), FontMetrics.fontHeight, 10, FontMetrics.systemFont, true, Scene.orangeFont);
            text.setAlignment((byte) 3, 0, 16777215, 0);
            y = 320 - text.lines.length * FontMetrics.fontHeight;
            text.draw(graphics, this.canvas.margin, y);
        } else {
            // The bar only advances while no canvas action is pending, so its speed depends on how
            // often drawLoading is called, not on real load work.
            if (this.canvas.pendingAction == 0) {
                loadProgress += 10;
                if (loadProgress > 100) {
                    loadProgress = 100;
                }
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
            // With the 240 by 320 screen these give an icon at (113, 156) and a 61 pixel bar
            // starting at x = 89, y = 160, framed by a rectangle 2 pixels larger on each side.
            int iconX = this.screenWidth / 2 - 7;
            int iconY = this.screenHeight / 2 - 4;
            int barX = (this.screenWidth - 61) / 2;
            int barY = this.screenHeight / 2;
            Scene.loadingScreen.drawFrame(graphics, iconX, iconY);
            graphics.setColor(255, 85, 0);
            graphics.drawRect(barX - 2, barY - 2, 64, 5);
            graphics.setColor(255, 85, 0);
            // Filled width scales with progress using integer division, for example 61 * 50 / 100
            // = 30 pixels at 50 percent.
            graphics.fillRect(barX, barY, 61 * loadProgress / 100, 2);
            Scene.orangeFont.drawString(graphics, GameCanvas.labels[KeyCodes.loadingLabel], this.screenWidth / 2, barY + 6, Graphics.TOP | Graphics.HCENTER);
        }

    }

    /**
     * Must run before drawIntro: it zeroes animFrame, enters intro phase 0 and starts the looping
     * menu camera.
     */
    public final void startIntro() {
        this.animFrame = 0;
        this.canvas.setIntroPhase((byte) 0);
        this.setupCamera();
    }

    /**
     * Phase 0 slides the logo down and the bottom strip up; phase 1 holds them and blinks the
     * continue prompt. animFrame grows by 100 after every call in both phases.
     */
    public final void drawIntro(Graphics graphics) {
        this.drawBackground(graphics);
        if (this.canvas.introPhase == 0) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            // The logo top moves from -height at animFrame 0 to 0 at 600, and the bottom strip
            // rises from the screen edge to its full height over the same range.
            graphics.drawImage(Scene.logoImage, this.screenWidth / 2, -Scene.logoImage.getHeight() + Scene.logoImage.getHeight() * this.animFrame / 600, Graphics.TOP | Graphics.HCENTER);
            graphics.drawImage(Scene.bottomBgImage, this.screenWidth / 2, this.screenHeight - Scene.bottomBgImage.getHeight() * this.animFrame / 600, Graphics.TOP | Graphics.HCENTER);
            // When animFrame reaches 600 the phase changes and animFrame is zeroed, so after the
            // shared += 100 below phase 1 starts at 100.
            if (this.animFrame >= 600) {
                this.animFrame = 0;
                this.canvas.setIntroPhase((byte) 1);
            }
        } else if (this.canvas.introPhase == 1) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            int currentY = this.screenHeight - 6;
            graphics.drawImage(Scene.bottomBgImage, this.screenWidth / 2, this.screenHeight - Scene.bottomBgImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
            currentY -= Scene.bottomBgImage.getHeight();
            // Prompt blink: it is drawn while animFrame is 100 to 500 and hidden from 600 to 1300;
            // at 1300 animFrame returns to 0 and becomes 100 again, so five visible frames
            // alternate with eight hidden ones.
            if (this.animFrame < 600) {
                Scene.orangeFont.drawWrapped(graphics, Scene.stringTable[KeyCodes.pressToContinueLabel], 4, currentY, this.screenWidth - 8, 100, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (this.animFrame > 1200) {
                this.animFrame = 0;
            }

            // transitionDone is set on every phase 1 frame, so whoever reads it can leave the
            // intro as soon as the logo is in place.
            this.transitionDone = true;
            this.drawButtons(graphics, null, Scene.stringTable[KeyCodes.exitLabel]);
        }

        this.animFrame += 100;
    }

    /**
     * Prepares the main menu: resets the grow animation, counts the visible rows and starts the
     * menu camera if it is not already running.
     */
    public final void startMenu() {
        this.animFrame = 0;
        this.canvas.setMainMenuPhase((byte) 0);
        this.itemCount = KeyCodes.menuItemIds.length;
        // Hiding this row must match drawMainMenu, which skips index 4 when moreGamesEnabled is
        // false; itemCount sets the vertical centring there.
        if (!this.canvas.moreGamesEnabled) {
            --this.itemCount;
        }

        this.setupCamera();
    }

    /**
     * Sets the full-screen viewport and hands the camera controller to the renderer.
     */
    private void setupCamera() {
        Viewport.setViewport(0, 0, this.screenWidth, this.screenHeight);
        this.camera.setViewport(2560.0F, 4426.6665F);
        // The control points are loaded and the camera started only when it is not already in mode
        // 6, so moving between menu screens continues the flythrough instead of restarting it.
        if (this.camera.getMode() != 6) {
            this.camera.setMode((byte) 6);
            this.camera.setControlPoints(this.pathPoints, true);
            this.camera.start(0, 0.01F, -45.0F);
        }

        this.sceneRenderer.setCamera(this.camera.getController());
    }

    /**
     * Draws the backdrop and then the 3D table; the camera is advanced first so the backdrop and
     * the meshes use the same frame.
     */
    private void drawBackground(Graphics graphics) {
        this.camera.update(null);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // With cameraMode 2 or more, a tiled sky strip follows the camera pivot and a flat colour
        // fills the area below it; lower modes only clear to black.
        if (GameScene.cameraMode >= 2) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, 200);
            int imgWidth = Scene.universeImage.getWidth();
            int imgHeight = Scene.universeImage.getHeight();

            // Tiles start five image widths left of 0 and stop once a start reaches the screen
            // width; with a 60 pixel image that is nine draws from -300 to 180, each shifted by
            // the pivot X.
            for(int sx = -imgWidth * 5; sx < this.screenWidth; sx += imgWidth) {
                graphics.drawImage(Scene.universeImage, sx + this.camera.getPivotX(), this.camera.getPivotY(), 0);
            }

            graphics.setColor(12364662);
            graphics.fillRect(0, this.camera.getPivotY() + imgHeight, this.screenWidth, this.screenHeight - this.camera.getPivotY() - imgHeight);
        } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);

        // release runs in finally so the renderer is unbound from the Graphics even if a mesh
        // render throws.
        try {
            this.sceneRenderer.bindTarget(graphics);
            this.sceneRenderer.clearFrame();
            // The desk mesh is drawn only with the sky backdrop; the remaining meshes are drawn in
            // every mode.
            if (GameScene.cameraMode >= 2) {
                this.sceneRenderer.renderMeshWithOption(Scene.deskMesh, 0, Scene.bgTransform);
            }

            this.sceneRenderer.renderMeshWithOption(Scene.bgPrimitive, 0, Scene.bgTransform);
            this.sceneRenderer.renderMeshWithOption(Scene.tableMesh, 1, Scene.bgTransform);
            this.sceneRenderer.renderMeshWithOption(Scene.tableMeshTwo, 1, Scene.bgTransform);
            this.sceneRenderer.renderMeshWithOption(Scene.crystalMesh, 1, Scene.crystalTransform);
            this.sceneRenderer.renderMeshWithOption(Scene.flipperLeftMesh, 0, Scene.leftTransforms[0]);

            this.sceneRenderer.renderMeshWithOption(Scene.flipperRightMesh, 0, Scene.rightTransforms[0]);
        } finally {
            this.sceneRenderer.release();
        }

    }

    /**
     * The result is the same for every index: it is the top of the first row, using the centring
     * formula of drawMainMenu, so callers need to add index times getRowHeight themselves.
     */
    public final int getItemY(int index) {
        int itemHeight = getRowHeight();
        // Centres itemCount rows in a 123 pixel band starting at y = 91; with ascent 10 and
        // descent 2 the row height is 22, and five rows give 91 + (123 - 110 + 2) / 2 = 98.
        int startY = 91 + (123 - this.itemCount * itemHeight + Scene.orangeFont.getDescent()) / 2;
        return startY;
    }

    /**
     * Row pitch for the main menu: the font's full height plus 10 pixels of spacing.
     */
    public static int getRowHeight() {
        return Scene.orangeFont.getAscent() + Scene.orangeFont.getDescent() + 10;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    /**
     * Phase 0 grows the 220 by 175 panel from its centre, phase 1 lists the items with the
     * selected one in the white font, and phase 2 shrinks the panel and then sets transitionDone.
     */
    public final void drawMainMenu(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.drawImage(Scene.bottomBgImage, this.screenWidth / 2, this.screenHeight - Scene.bottomBgImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        if (this.canvas.mainMenuPhase == 0) {
            // animFrame is increased after drawing, so the grow draws at steps 0 to 500 and phase
            // 1 takes over once it reaches 600.
            drawNineSlice(graphics, Scene.rectImage, (this.screenWidth - 220) / 2, 65, 220, 175, 1, this.animFrame, 600);
            this.animFrame += 100;
            if (this.animFrame >= 600) {
                this.animFrame = 600;
                this.canvas.setMainMenuPhase((byte) 1);
            }
        } else if (this.canvas.mainMenuPhase == 1) {
            drawNineSlice(graphics, Scene.rectImage, (this.screenWidth - 220) / 2, 65, 220, 175, 0, 0, 0);
            int rowHeight = getRowHeight();
            int totalMenuHeight = this.itemCount * rowHeight;
            int startY = 91 + (123 - totalMenuHeight + Scene.orangeFont.getDescent()) / 2;
            // A new selection restarts the label scroll position so an over-wide label starts from
            // its left edge.
            if (this.selectedIndex != this.lastSelectedIndex) {
                scrollOffset = 0;
            }

            this.lastSelectedIndex = this.selectedIndex;
            int currentY = startY;

            // The loop runs over every menu id so KeyCodes.menuItemIds[i] stays aligned with
            // selectedIndex, while currentY only advances for rows that are drawn.
            for(int i = 0; i < KeyCodes.menuItemIds.length; ++i) {
                if (this.canvas.moreGamesEnabled || i != 4) {
                    if (this.selectedIndex == i) {
                        drawScrollingText(false, graphics, Scene.whiteFont, Scene.stringTable[KeyCodes.menuItemIds[i]], 184, 54, currentY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        drawScrollingText(false, graphics, Scene.orangeFont, Scene.stringTable[KeyCodes.menuItemIds[i]], 184, 54, currentY, Graphics.TOP | Graphics.LEFT);
                    }

                    currentY += rowHeight;
                }
            }

            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            this.drawButtons(graphics, Scene.stringTable[KeyCodes.okLabel], Scene.stringTable[KeyCodes.exitLabel]);
        } else if (this.canvas.mainMenuPhase == 2) {
            // The shrink reuses grow mode with a falling step: it draws at 600 down to 100, and at
            // 0 it flags transitionDone without another draw.
            drawNineSlice(graphics, Scene.rectImage, (this.screenWidth - 220) / 2, 65, 220, 175, 1, this.animFrame, 600);
            this.animFrame -= 100;
            if (this.animFrame <= 0) {
                this.animFrame = 0;
                this.transitionDone = true;
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The logo is drawn last in every phase so the panel never covers it.
        graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Builds the help text sprite before drawListView runs, 176 pixels wide, with as many lines
     * per page as fit in 118 pixels of orange font.
     */
    public final void startListView() {
        this.animFrame = 0;
        this.canvas.setListViewPhase((byte) 0);
        // With ascent 10 and descent 2 that is 118 / 12 = 9 lines per page.
        this.canvas.infoText = new TextSprite(GameCanvas.labels[KeyCodes.helpTextLabel], this.screenWidth - 64, FontMetrics.fontHeight, 118 / (Scene.orangeFont.getAscent() + Scene.orangeFont.getDescent()), FontMetrics.systemFont, true, Scene.orangeFont);
    }

    /**
     * Phase 0 slides a full-width 170 pixel panel down, phase 1 shows a page of help text with
     * blinking page arrows, and phase 2 slides it back up before setting transitionDone.
     */
    public final void drawListView(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.bottomBgImage, this.screenWidth / 2, this.screenHeight - Scene.bottomBgImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        if (this.canvas.listViewPhase == 0) {
            // Panel top moves from -170 at animFrame 0 to 65 at 600; at 300 it is -170 + 70500 /
            // 600 = -53.
            drawNineSlice(graphics, Scene.rectImage, 0, -170 + 235 * this.animFrame / 600, this.screenWidth, 170, 0, 0, 0);
            this.animFrame += 100;
            if (this.animFrame >= 600) {
                this.animFrame = 600;
                this.canvas.setListViewPhase((byte) 1);
            }
        } else if (this.canvas.listViewPhase == 1) {
            drawNineSlice(graphics, Scene.rectImage, 0, 65, this.screenWidth, 170, 0, 0, 0);
            this.drawButtons(graphics, null, Scene.stringTable[KeyCodes.backLabel]);
            // Over the eight blinkTick values 0 to 7, ticks 3, 4 and 5 give an offset of 1, so the
            // arrows move apart by one pixel for three frames in eight.
            int blinkOffset = this.blinkTick % 6 > 2 ? 1 : 0;
            // The up arrow, frame 2 of the icon strip, appears only past the first page; the down
            // arrow, frame 3, only before the last.
            if (this.canvas.infoText.page > 0) {
                drawArrowIcon(graphics, this.screenWidth - 14, 140 - blinkOffset, 2);
            }

            if (this.canvas.infoText.page < this.canvas.infoText.pageCount - 1) {
                drawArrowIcon(graphics, this.screenWidth - 14, 152 + blinkOffset, 3);
            }

            if (this.blinkTick++ > 6) {
                this.blinkTick = 0;
            }

            graphics.drawImage(Scene.arrowImage2, this.screenWidth, 150, Graphics.VCENTER | Graphics.RIGHT);
            // Text starts at x = 32 and 31 pixels below the panel top of 65.
            this.canvas.infoText.draw(graphics, 32, 65 + 31);
        } else if (this.canvas.listViewPhase == 2) {
            drawNineSlice(graphics, Scene.rectImage, 0, -170 + 235 * this.animFrame / 600, this.screenWidth, 170, 0, 0, 0);
            this.animFrame -= 100;
            if (this.animFrame <= 0) {
                this.animFrame = 0;
                this.transitionDone = true;
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Builds the credits sprite; the third credits string gets the MIDlet-Version property
     * appended, and a missing property is appended as the text null.
     */
    public final void startCredits() {
        this.animFrame = 0;
        this.canvas.setCreditsPhase((byte) 0);
        String[] creditStrings = GameCanvas.resolveStrings(KeyCodes.creditLabels);
        creditStrings[2] = creditStrings[2] + " " + Pinball.pinball.getAppProperty("MIDlet-Version");
        this.canvas.creditsText = new TextSprite(creditStrings, this.screenWidth - 60, FontMetrics.fontHeight, 118 / (Scene.orangeFont.getAscent() + Scene.orangeFont.getDescent()), FontMetrics.systemFont, true, Scene.orangeFont);
    }

    /**
     * Same three-phase slide and paging as drawListView, but over the credits text sprite.
     */
    public final void drawCredits(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.bottomBgImage, this.screenWidth / 2, this.screenHeight - Scene.bottomBgImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        if (this.canvas.creditsPhase == 0) {
            drawNineSlice(graphics, Scene.rectImage, 0, -170 + 235 * this.animFrame / 600, this.screenWidth, 170, 0, 0, 0);
            this.animFrame += 100;
            if (this.animFrame >= 600) {
                this.animFrame = 600;
                this.canvas.setCreditsPhase((byte) 1);
            }
        } else if (this.canvas.creditsPhase == 1) {
            drawNineSlice(graphics, Scene.rectImage, 0, 65, this.screenWidth, 170, 0, 0, 0);
            this.drawButtons(graphics, null, Scene.stringTable[KeyCodes.backLabel]);
            int blinkOffset = this.blinkTick % 6 > 2 ? 1 : 0;
            if (this.canvas.creditsText.page > 0) {
                drawArrowIcon(graphics, this.screenWidth - 14, 140 - blinkOffset, 2);
            }

            if (this.canvas.creditsText.page < this.canvas.creditsText.pageCount - 1) {
                drawArrowIcon(graphics, this.screenWidth - 14, 152 + blinkOffset, 3);
            }

            if (this.blinkTick++ > 6) {
                this.blinkTick = 0;
            }

            graphics.drawImage(Scene.arrowImage2, this.screenWidth, 150, Graphics.VCENTER | Graphics.RIGHT);
            this.canvas.creditsText.draw(graphics, 32, 65 + 31);
        } else if (this.canvas.creditsPhase == 2) {
            drawNineSlice(graphics, Scene.rectImage, 0, -170 + 235 * this.animFrame / 600, this.screenWidth, 170, 0, 0, 0);
            this.animFrame -= 100;
            if (this.animFrame <= 0) {
                this.animFrame = 0;
                this.transitionDone = true;
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Builds the two options rows: music with action 0 and camera with action 2; soundRow is -1
     * because no sound row is shown.
     */
    public final void startOptions() {
        this.animFrame = 0;
        this.canvas.setOptionsPhase((byte) 0);
        this.optionLabels = new String[2];
        this.optionLabels[0] = Scene.stringTable[KeyCodes.musicLabel];
        this.optionLabels[1] = Scene.stringTable[KeyCodes.cameraLabel];
        this.optionActions = new byte[2];
        this.optionActions[0] = 0;
        this.optionActions[1] = 2;
        this.musicRow = 0;
        this.soundRow = -1;
        this.cameraRow = 1;
    }

    /**
     * Moves the cursor, runs the row's action or starts the exit, then switches to screen 2 once
     * drawOptions has finished the slide-out.
     */
    public final void updateOptions() {
        // This test stands apart from the chain below, so in a frame where key 2 and another key
        // are both reported, the cursor moves and the chain is still checked.
        if (KeyState.isKeyPressed(2)) {
            scrollOffset = 0;
            ++this.subCursor;
            if (this.subCursor > this.optionActions.length - 1) {
                this.subCursor = 0;
            }
        }

        if (KeyState.isKeyPressed(1)) {
            scrollOffset = 0;
            --this.subCursor;
            if (this.subCursor < 0) {
                this.subCursor = (byte)(this.optionActions.length - 1);
            }
        } else if (KeyState.isKeyPressed(1048576)) {
            // Action 2 only steps and saves the camera type; unlike the settings menu it does not
            // call setCameraMode.
            switch (this.optionActions[this.subCursor]) {
                case 0:
                    this.canvas.toggleMusic();
                    break;
                case 1:
                    this.canvas.soundOn = !this.canvas.soundOn;
                    break;
                case 2:
                    this.cycleCameraType();
            }
        } else if (KeyState.isKeyPressed(131072)) {
            // Starts the exit: phase 2 makes drawOptions slide the panel away, and
            // transitionPending marks that a screen change is waiting.
            this.canvas.transitionPending = true;
            this.canvas.setOptionsPhase((byte) 2);
        }

        // Both flags are needed: the update sets transitionPending and the draw sets
        // transitionDone, so the screen changes only after the slide-out has finished.
        if (this.canvas.transitionPending && this.transitionDone) {
            this.transitionDone = false;
            this.canvas.transitionPending = false;
            this.canvas.setScreen((byte) 2);
        }

    }

    /**
     * Top of the first options row with a fixed 36 pixel pitch; for two rows and descent 2 it is
     * 91 + (58 - 72 + 2) / 2 = 85.
     */
    public final int getOptionY() {
        int rowHeight = 36;
        int contentH = this.optionLabels.length * rowHeight;
        int startY = 91 + (58 - contentH + Scene.orangeFont.getDescent()) / 2;
        return startY;
    }

    /**
     * Phase 0 slides a 110 pixel panel down, phase 1 shows the option rows with their current
     * values, and phase 2 slides it up and sets transitionDone.
     */
    public final void drawOptions(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.bottomBgImage, this.screenWidth / 2, this.screenHeight - Scene.bottomBgImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        if (this.canvas.optionsPhase == 0) {
            // Panel top moves from -110 at animFrame 0 to 65 at 600.
            drawNineSlice(graphics, Scene.rectImage, 0, -110 + 175 * this.animFrame / 600, this.screenWidth, 110, 0, 0, 0);
            this.animFrame += 100;
            if (this.animFrame >= 600) {
                this.animFrame = 600;
                this.canvas.setOptionsPhase((byte) 1);
            }
        } else if (this.canvas.optionsPhase == 1) {
            drawNineSlice(graphics, Scene.rectImage, 0, 65, this.screenWidth, 110, 0, 0, 0);
            this.drawButtons(graphics, null, Scene.stringTable[KeyCodes.backLabel]);
            int rowHeight = 36;
            int optContentH = this.optionLabels.length * rowHeight;
            int optStartY = 91 + (58 - optContentH + Scene.orangeFont.getDescent()) / 2;
            // Suffixes are added to a copy so optionLabels keeps the bare labels for the next
            // frame.
            String[] displayLabels = new String[this.optionLabels.length];

            for(int i = 0; i < this.optionLabels.length; ++i) {
                displayLabels[i] = this.optionLabels[i];
            }

            if (this.musicRow >= 0) {
                if (this.canvas.isMusicOn()) {
                    displayLabels[this.musicRow] = this.optionLabels[this.musicRow] + ": " + Scene.stringTable[KeyCodes.onLabel];
                } else {
                    displayLabels[this.musicRow] = this.optionLabels[this.musicRow] + ": " + Scene.stringTable[KeyCodes.offLabel];
                }
            }

            if (this.soundRow >= 0) {
                if (this.canvas.soundOn) {
                    displayLabels[this.soundRow] = this.optionLabels[this.soundRow] + ": " + Scene.stringTable[KeyCodes.onLabel];
                } else {
                    displayLabels[this.soundRow] = this.optionLabels[this.soundRow] + ": " + Scene.stringTable[KeyCodes.offLabel];
                }
            }

            byte cameraType;
            // Types 0 to 2 show one label numbered 1 to 3. Types 3 and 4 show another label
            // numbered 1 and 2, so type 4 reads as the second label followed by 2.
            if ((cameraType = this.canvas.cameraType) >= 0 && cameraType < 3) {
                displayLabels[this.cameraRow] = this.optionLabels[this.cameraRow] + ": " + Scene.stringTable[KeyCodes.viewLabel] + " " + (cameraType + 1);
            } else {
                displayLabels[this.cameraRow] = this.optionLabels[this.cameraRow] + ": " + Scene.stringTable[KeyCodes.topViewLabel] + " " + (cameraType - 3 + 1);
            }

            int currentY = optStartY;

            for(int i = 0; i < displayLabels.length; ++i) {
                if (this.subCursor == i) {
                    // Rows are centred on the screen and may be up to 204 pixels wide before
                    // drawScrollingText clips them.
                    drawScrollingText(false, graphics, Scene.whiteFont, displayLabels[i], this.screenWidth - 36, this.screenWidth / 2, currentY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    drawScrollingText(false, graphics, Scene.orangeFont, displayLabels[i], this.screenWidth - 36, this.screenWidth / 2, currentY, Graphics.TOP | Graphics.HCENTER);
                }

                currentY += rowHeight;
            }
        } else if (this.canvas.optionsPhase == 2) {
            drawNineSlice(graphics, Scene.rectImage, 0, -110 + 175 * this.animFrame / 600, this.screenWidth, 110, 0, 0, 0);
            this.animFrame -= 100;
            if (this.animFrame <= 0) {
                this.animFrame = 0;
                this.transitionDone = true;
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Shows the table from its first entry: scrollTop is reset before the slide-in starts.
     */
    public final void startScores() {
        this.animFrame = 0;
        this.canvas.scrollTop = 0;
        this.canvas.setScoresPhase((byte) 0);
    }

    /**
     * Phase 0 slides the panel in, phase 1 lists up to eight names and scores from
     * canvas.scrollTop with arrows, and phase 2 slides out and sets transitionDone.
     */
    public final void drawScores(Graphics graphics) {
        this.drawBackground(graphics);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.bottomBgImage, this.screenWidth / 2, this.screenHeight - Scene.bottomBgImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        if (this.canvas.scoresPhase == 0) {
            drawNineSlice(graphics, Scene.rectImage, 0, -170 + 235 * this.animFrame / 600, this.screenWidth, 170, 0, 0, 0);
            this.animFrame += 100;
            if (this.animFrame >= 600) {
                this.animFrame = 600;
                this.canvas.setScoresPhase((byte) 1);
            }
        } else if (this.canvas.scoresPhase == 1) {
            drawNineSlice(graphics, Scene.rectImage, 0, 65, this.screenWidth, 170, 0, 0, 0);
            this.drawButtons(graphics, null, Scene.stringTable[KeyCodes.backLabel]);
            // Rows that fit in 118 pixels; the value is stored on the canvas for the code that
            // scrolls the table.
            int visibleRows = 118 / (Scene.orangeFont.getAscent() + Scene.orangeFont.getDescent());
            this.canvas.visibleRows = visibleRows;
            String names = "";
            String scores = "";

            int blinkOffset;
            // blinkOffset serves as the row index here and is reassigned below. At most eight rows
            // are built, so highNames and highScores must hold at least scrollTop plus that many
            // entries or the lookup throws.
            for(blinkOffset = 0; blinkOffset < this.canvas.visibleRows && blinkOffset < 8; ++blinkOffset) {
                names = names + "" + (blinkOffset + this.canvas.scrollTop + 1) + "." + this.canvas.highNames[blinkOffset + this.canvas.scrollTop] + "\n";
                String scoreStr = "" + this.canvas.highScores[blinkOffset + this.canvas.scrollTop];
                String formatted = "";
                // A comma follows digit j + 1 when it lies k, k + 3, k + 6 and so on digits in,
                // but never after the last digit, where k is the value from chunkSize; with k = 1,
                // 1234567 becomes 1,234,567.
                int digitsBeforeFirstComma = GameCanvas.chunkSize(scoreStr);

                // insert thousands separators
                for(int j = 0; j < scoreStr.length(); ++j) {
                    formatted = formatted + scoreStr.substring(j, j + 1);
                    if (j + 1 >= digitsBeforeFirstComma && (j + 1 - digitsBeforeFirstComma) % 3 == 0 && j + 1 < scoreStr.length()) {
                        formatted = formatted + ",";
                    }
                }

                scores = scores + formatted + "\n";
            }

            // Names and scores are drawn into the same box, left-aligned and right-aligned, so
            // each score lines up with its name on the same text line.
            Scene.orangeFont.drawWrapped(graphics, names, 30, 65 + 26, this.screenWidth - 60, 118, Graphics.TOP | Graphics.LEFT);
            Scene.orangeFont.drawWrapped(graphics, scores, 30, 65 + 26, this.screenWidth - 60, 118, Graphics.TOP | Graphics.RIGHT);
            blinkOffset = this.blinkTick % 6 > 2 ? 1 : 0;
            // The down arrow is shown while rows below the window remain out of the eight entries;
            // the up arrow is shown once scrollTop is above 0.
            if (this.canvas.visibleRows + this.canvas.scrollTop < 8) {
                drawArrowIcon(graphics, this.screenWidth - 14, 152 + blinkOffset, 3);
            }

            if (this.canvas.scrollTop > 0) {
                drawArrowIcon(graphics, this.screenWidth - 14, 140 - blinkOffset, 2);
            }

            if (this.blinkTick++ > 6) {
                this.blinkTick = 0;
            }

            graphics.drawImage(Scene.arrowImage2, this.screenWidth, 150, Graphics.VCENTER | Graphics.RIGHT);
        } else if (this.canvas.scoresPhase == 2) {
            drawNineSlice(graphics, Scene.rectImage, 0, -170 + 235 * this.animFrame / 600, this.screenWidth, 170, 0, 0, 0);
            this.animFrame -= 100;
            if (this.animFrame <= 0) {
                this.animFrame = 0;
                this.transitionDone = true;
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Resets the dialog slide-in; the dialog keeps its phase in the canvas help phase.
     */
    public final void startConfirmDialog() {
        this.animFrame = 0;
        this.canvas.setHelpPhase((byte) 0);
    }

    /**
     * messageIndex 0 or 1 picks the question, and any other value shows an empty box. On screen 1
     * the game scene is drawn behind instead of the menu camera.
     */
    public final void drawConfirmDialog(Graphics graphics, int messageIndex) {
        if (this.canvas.previousScreen != 1) {
            this.drawBackground(graphics);
        } else {
            this.canvas.scene.render(graphics);
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.bottomBgImage, this.screenWidth / 2, this.screenHeight - Scene.bottomBgImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
        if (this.canvas.helpPhase == 0) {
            // Panel top moves from -122 at animFrame 0 to 65 at 600, in steps of about 31 pixels.
            drawNineSlice(graphics, Scene.rectImage, 0, -122 + 187 * this.animFrame / 600, this.screenWidth, 122, 0, 0, 0);
            this.animFrame += 100;
            if (this.animFrame >= 600) {
                this.animFrame = 600;
                this.canvas.setHelpPhase((byte) 1);
            }
        } else if (this.canvas.helpPhase == 1) {
            drawNineSlice(graphics, Scene.rectImage, 0, 65, this.screenWidth, 122, 0, 0, 0);
            this.drawButtons(graphics, Scene.stringTable[KeyCodes.okLabel], Scene.stringTable[KeyCodes.backLabel]);
            String msg = "";
            switch (messageIndex) {
                case 0:
                    msg = GameCanvas.labels[KeyCodes.quitGamePromptLabel];
                    break;
                case 1:
                    msg = GameCanvas.labels[KeyCodes.mainMenuPromptLabel];
            }

            // The question is wrapped into a 180 by 70 box at (30, 91) and centred in it.
            Scene.orangeFont.drawWrapped(graphics, msg, 30, 65 + 26, this.screenWidth - 60, 70, Graphics.VCENTER | Graphics.HCENTER);
        } else if (this.canvas.helpPhase == 2) {
            drawNineSlice(graphics, Scene.rectImage, 0, -122 + 187 * this.animFrame / 600, this.screenWidth, 122, 0, 0, 0);
            this.animFrame -= 100;
            if (this.animFrame <= 0) {
                this.animFrame = 0;
                this.transitionDone = true;
            }
        }

        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Resets the panel growth and puts the cursor on row 0 before the rows are built.
     */
    public final void startSettings() {
        this.animFrame = 0;
        this.canvas.setSettingsPhase((byte) 0);
        this.cursor = 0;
        // This builds four rows with actions 0, 1, 3 and 4. Row 2 is the camera row and is
        // never drawn, and row 1 shows the music toggle.
        String[] settingsLabels = GameCanvas.resolveStrings(KeyCodes.pauseMenuIds);
        byte itemCount = 4;
        this.menuActions = new byte[itemCount];
        this.menuActions[0] = 0;
        this.menuActions[1] = 1;
        this.menuActions[2] = 3;
        this.menuActions[3] = 4;
        this.menuLabels = new String[this.menuActions.length];
        this.menuLabels[0] = settingsLabels[0];
        this.menuLabels[1] = settingsLabels[1];
        this.menuLabels[2] = Scene.stringTable[KeyCodes.cameraLabel];
        this.menuLabels[3] = settingsLabels[3];
        this.musicRow = 1;
        this.soundRow = -1;
        this.cameraRow = 2;
    }

    /**
     * In phase 1 it handles keys; in any phase, once drawSettings has finished the exit animation,
     * it applies the action of the row under the cursor.
     */
    public final void updateSettings() {
        // Keys are ignored while the panel is growing or shrinking, so the cursor and action
        // cannot change mid-animation.
        if (this.canvas.settingsPhase == 1) {
            if (KeyState.isKeyPressed(131072)) {
                this.fadingOut = true;
                this.canvas.transitionPending = true;
                this.canvas.setSettingsPhase((byte) 2);
                // The current row's action is overwritten with 0 so that the completion step below
                // takes the resume path; the table keeps that 0 until startSettings rebuilds it.
                this.menuActions[this.cursor] = 0;
                return;
            }

            // Moving up wraps from the first row to the last. It then skips row 2, the camera
            // row, which drawSettings never draws.
            if (KeyState.isKeyPressed(1)) {
                scrollOffset = 0;
                --this.cursor;
                if (this.cursor < 0) {
                    this.cursor = (byte)(this.menuActions.length - 1);
                }

                if (this.cursor == 2) {
                    --this.cursor;
                }
            } else if (KeyState.isKeyPressed(2)) {
                scrollOffset = 0;
                ++this.cursor;
                if (this.cursor >= this.menuActions.length) {
                    this.cursor = 0;
                }

                if (this.cursor == 2) {
                    ++this.cursor;
                }
            } else if (KeyState.isKeyPressed(1048576) || KeyState.isKeyPressed(65536)) {
                switch (this.menuActions[this.cursor]) {
                    case 0:
                        this.fadingOut = true;
                        this.canvas.transitionPending = true;
                        this.canvas.setSettingsPhase((byte) 2);
                        break;
                    case 1:
                        this.canvas.toggleMusic();
                        break;
                    case 2:
                        this.canvas.soundOn = !this.canvas.soundOn;
                        break;
                    // The camera type is cycled, then set again through setCameraMode, so the
                    // camera mode follows the new type.
                    case 3:
                        this.cycleCameraType();
                        this.setCameraMode(this.canvas.cameraType);
                        break;
                    case 4:
                    // These start the exit without setting fadingOut, so drawSettings keeps the
                    // logo in place while the panel shrinks.
                    case 5:
                        this.canvas.transitionPending = true;
                        this.canvas.setSettingsPhase((byte) 2);
                        break;
                    default:
                        break;
                }
            }
        }

        // Runs once after the exit animation: transitionDone comes from drawSettings phase 2, and
        // both flags are cleared so the switch happens only once.
        if (this.canvas.transitionPending && this.transitionDone) {
            this.transitionDone = false;
            this.canvas.transitionPending = false;
            this.fadingOut = false;
            switch (this.menuActions[this.cursor]) {
                case 0:
                    this.canvas.paused = false;
                    this.canvas.setScreen((byte) 0);
                    // Music restarts only if, after setScreen(0), the canvas is on screen 0 or 1
                    // with subScreen 9, music is on and backMusic is not null.
                    if ((this.canvas.screen != 0 || this.canvas.subScreen != 9) && (this.canvas.screen != 1 || this.canvas.subScreen != 9) || !this.canvas.isMusicOn() || this.canvas.backMusic == null) {
                        return;
                    }

                    this.canvas.backMusic.play(-1);
                    return;
                case 1:
                case 2:
                case 3:
                default:
                    this.canvas.paused = false;
                    this.canvas.setScreen((byte) 0);
                    return;
                // Both go to screen 3 and differ only in fgMode: 1 for action 4 and 0 for action
                // 5.
                case 4:
                    this.canvas.setScreen((byte) 3);
                    this.canvas.fgMode = 1;
                    return;
                case 5:
                    this.canvas.setScreen((byte) 3);
                    this.canvas.fgMode = 0;
                    return;
            }
        }
    }

    /**
     * With row height 22, four actions and descent 2: 91 + (123 - 66 + 2) / 2 - 10 = 110.
     */
    public final int getSettingsY() {
        int rowHeight = getSettingsRowHeight();
        int contentH = (this.menuActions.length - 1) * rowHeight;
        // This centres one row fewer than menuActions holds, because the camera row is hidden,
        // and then lifts the block by 10 pixels.
        int startY = 91 + (123 - contentH + Scene.orangeFont.getDescent()) / 2 - 10;
        return startY;
    }

    public static int getSettingsRowHeight() {
        return Scene.orangeFont.getAscent() + Scene.orangeFont.getDescent() + 10;
    }

    /**
     * Draws over whatever is already on screen, with no background of its own. Phase 0 grows the
     * panel, phase 1 lists the rows and phase 2 shrinks it.
     */
    public final void drawSettings(Graphics graphics) {
        graphics.drawImage(Scene.bottomBgImage, this.screenWidth / 2, this.screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        if (this.canvas.settingsPhase == 0) {
            // Coming from screen 3 the logo is already in place, so it is drawn fixed; otherwise
            // it slides down with the panel.
            if (this.canvas.previousScreen == 3) {
                graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawImage(Scene.logoImage, this.screenWidth / 2, -Scene.logoImage.getHeight() + Scene.logoImage.getHeight() * this.animFrame / 600, Graphics.TOP | Graphics.HCENTER);
            }

            drawNineSlice(graphics, Scene.rectImage, (this.screenWidth - 220) / 2, 65, 220, 175, 1, this.animFrame, 600);
            this.animFrame += 100;
            if (this.animFrame >= 600) {
                this.animFrame = 600;
                this.canvas.setSettingsPhase((byte) 1);
            }
        } else {
            if (this.canvas.settingsPhase == 1) {
                graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                drawNineSlice(graphics, Scene.rectImage, (this.screenWidth - 220) / 2, 65, 220, 175, 0, 0, 0);
                this.drawButtons(graphics, Scene.stringTable[KeyCodes.okLabel], Scene.stringTable[KeyCodes.backLabel]);
                int rowHeight = getSettingsRowHeight();
                int startY = getSettingsY();
                String[] displayLabels = new String[this.menuLabels.length];

                for(int i = 0; i < this.menuLabels.length; ++i) {
                    displayLabels[i] = this.menuLabels[i];
                }

                if (this.musicRow >= 0) {
                    if (this.canvas.isMusicOn()) {
                        displayLabels[this.musicRow] = this.menuLabels[this.musicRow] + ": " + Scene.stringTable[KeyCodes.onLabel];
                    } else {
                        displayLabels[this.musicRow] = this.menuLabels[this.musicRow] + ": " + Scene.stringTable[KeyCodes.offLabel];
                    }
                }

                if (this.soundRow >= 0) {
                    if (this.canvas.soundOn) {
                        displayLabels[this.soundRow] = this.menuLabels[this.soundRow] + ": " + Scene.stringTable[KeyCodes.onLabel];
                    } else {
                        displayLabels[this.soundRow] = this.menuLabels[this.soundRow] + ": " + Scene.stringTable[KeyCodes.offLabel];
                    }
                }

                byte cameraType;
                if ((cameraType = this.canvas.cameraType) >= 0 && cameraType < 3) {
                    displayLabels[this.cameraRow] = this.menuLabels[this.cameraRow] + ": " + Scene.stringTable[KeyCodes.viewLabel] + " " + (cameraType + 1);
                } else {
                    displayLabels[this.cameraRow] = this.menuLabels[this.cameraRow] + ": " + Scene.stringTable[KeyCodes.topViewLabel] + " " + (cameraType - 3 + 1);
                }

                int currentY = startY;

                for(int i = 0; i < displayLabels.length; ++i) {
                    // The camera row (cameraRow) is left out and takes no vertical space. This
                    // is why getSettingsY centres length - 1 rows.
                    if (i != this.cameraRow) {
                        if (this.cursor == i) {
                            drawScrollingText(false, graphics, Scene.whiteFont, displayLabels[i], this.screenWidth - 36, 54, currentY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            // Only the unselected rows reset the clip before drawing; the selected
                            // row is drawn with the clip left by the code above.
                            graphics.setClip(0, 0, 240, 320);
                            drawScrollingText(false, graphics, Scene.orangeFont, displayLabels[i], this.screenWidth - 36, 54, currentY, Graphics.TOP | Graphics.LEFT);
                        }

                        currentY += rowHeight;
                    }
                }

                return;
            }

            if (this.canvas.settingsPhase == 2) {
                if (!this.fadingOut) {
                    graphics.drawImage(Scene.logoImage, this.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.drawImage(Scene.logoImage, this.screenWidth / 2, -Scene.logoImage.getHeight() + Scene.logoImage.getHeight() * this.animFrame / 600, Graphics.TOP | Graphics.HCENTER);
                }

                drawNineSlice(graphics, Scene.rectImage, (this.screenWidth - 220) / 2, 65, 220, 175, 1, this.animFrame, 600);
                this.animFrame -= 100;
                // The test is strict, so the shrink also draws a frame at 0 and sets
                // transitionDone when animFrame reaches -100; that is seven frames from 600, one
                // more than the main menu.
                if (this.animFrame < 0) {
                    this.animFrame = 0;
                    this.transitionDone = true;
                }
            }
        }

    }

    /**
     * Draws one 9 by 9 frame of the arrow strip by clipping to the target cell and shifting the
     * strip left by frame * 9; frame 2 is drawn for up and frame 3 for down. The clip is then
     * restored to the full screen.
     */
    public static void drawArrowIcon(Graphics graphics, int x, int y, int frame) {
        // the icon strip holds 9x9 frames side by side
        graphics.setClip(x, y, 9, 9);
        graphics.drawImage(Scene.arrowImage, x - frame * 9, y, 0);
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Chooses the OK image that drawButtons draws next, pressed or unpressed; setBackPressed does
     * the same for the back button.
     */
    public final void setOkPressed(boolean pressed) {
        this.okButtonImage = pressed ? this.okPressedImage : this.okUnpressedImage;
    }

    public final void setBackPressed(boolean pressed) {
        this.backButtonImage = pressed ? this.backPressedImage : this.backUnpressedImage;
    }

    /**
     * Draws the OK image at the bottom left and the back image at the bottom right of the screen.
     */
    public final void drawButtons(Graphics graphics, String okLabel, String backLabel) {
        Scene.buttonImage.getWidth();
        Scene.buttonImage.getHeight();
        // Only whether a label is null matters; the label text itself is not drawn, so an empty
        // string still shows the button.
        if (okLabel != null) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.okButtonImage, 0, this.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        if (backLabel != null) {
            graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphics.drawImage(this.backButtonImage, this.screenWidth, this.screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
        }

    }

    /**
     * Draws a panel from an image cut into a 3 by 3 grid: centre tiles fill the inside, edge tiles
     * the borders and corner tiles the corners. Mode 1 grows the box from its centre by step /
     * steps, mode 2 shrinks it, and any other mode draws the rectangle as given.
     */
    private static boolean drawNineSlice(Graphics graphics, Image image, int x, int y, int width, int height, int mode, int step, int steps) {
        boolean finished = false;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        // Tile size is a third of the image, rounded down, so any leftover pixels at the right or
        // bottom of the image are never used.
        int tileWidth = imageWidth / 3;
        int tileHeight = imageHeight / 3;
        switch (mode) {
            case 1: {
                // grow from the center
                if (step >= steps) {
                    step = steps;
                    finished = true;
                }

                int centerX = x + width / 2;
                int centerY = y + height / 2;
                // Half-size goes from one tile at step 0 to half the target at step = steps; with
                // width 220, a 10 pixel tile and step 300 of 600 it is 10 + 100 * 300 / 600 = 60,
                // a 120 pixel box.
                int halfWidth = tileWidth + (width / 2 - tileWidth) * step / steps;
                int halfHeight = tileHeight + (height / 2 - tileHeight) * step / steps;
                x = centerX - halfWidth;
                y = centerY - halfHeight;
                // Sizes are rebuilt as twice the half-size, so odd targets lose a pixel: a
                // full-grown 175 pixel height is drawn 174 high, still starting at y = 65.
                width = halfWidth << 1;
                height = halfHeight << 1;
                break;
            }
            case 2: {
                // shrink towards the center
                if (step >= steps) {
                    step = steps;
                    finished = true;
                }

                int centerX = x + width / 2;
                int centerY = y + height / 2;
                int halfWidth = tileWidth + (width / 2 - tileWidth) * (steps - step) / steps;
                int halfHeight = tileHeight + (height / 2 - tileHeight) * (steps - step) / steps;
                x = centerX - halfWidth;
                y = centerY - halfHeight;
                width = halfWidth << 1;
                height = halfHeight << 1;
                break;
            }
            default:
                break;
        }

        int left = x;
        int top = y;
        int right = x + width;
        int bottom = y + height;

        // Inner tiles step by the tile size, and the last column and row are cut to fit. With
        // width 220 and a 16 pixel tile, dx runs 16 to 192, and the tile at 192 is cut to 204 -
        // 192 = 12 pixels.
        for(int dx = tileWidth; dx < width - tileWidth; dx += tileWidth) {
            for(int dy = tileHeight; dy < height - tileHeight; dy += tileHeight) {
                // The two arguments after the position select the middle tile of the image, at
                // (tileWidth, tileHeight); the edge loops below select the matching border tiles
                // in the same way.
                ImageDrawer.drawImageAnchored(graphics, image, left + dx, top + dy, tileWidth, tileHeight,
                        dx + tileWidth > width - tileWidth ? width - tileWidth - dx : tileWidth,
                        dy + tileHeight > height - tileHeight ? height - tileHeight - dy : tileHeight, Graphics.TOP | Graphics.LEFT);
            }
        }

        for(int dy = tileHeight; dy < height - tileHeight; dy += tileHeight) {
            ImageDrawer.drawImageAnchored(graphics, image, left, top + dy, 0, tileHeight, tileWidth,
                    dy + tileHeight > height - tileHeight ? height - tileHeight - dy : tileHeight, Graphics.TOP | Graphics.LEFT);
        }

        for(int dx = tileWidth; dx < width - tileWidth; dx += tileWidth) {
            ImageDrawer.drawImageAnchored(graphics, image, left + dx, top, tileWidth, 0,
                    dx + tileWidth > width - tileWidth ? width - tileWidth - dx : tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT);
        }

        // This is the right edge, anchored TOP|RIGHT (24) at the right border, taken from the last
        // column of the grid.
        for(int dy = tileHeight; dy < height - tileHeight; dy += tileHeight) {
            ImageDrawer.drawImageAnchored(graphics, image, right, top + dy, imageWidth - tileWidth, tileHeight, tileWidth,
                    dy + tileHeight > height - tileHeight ? height - tileHeight - dy : tileHeight, Graphics.TOP | Graphics.RIGHT);
        }

        for(int dx = tileWidth; dx < width - tileWidth; dx += tileWidth) {
            ImageDrawer.drawImageAnchored(graphics, image, left + dx, bottom, tileWidth, imageHeight - tileHeight,
                    dx + tileWidth > width - tileWidth ? width - tileWidth - dx : tileWidth, tileHeight, Graphics.BOTTOM | Graphics.LEFT);
        }

        // Corners are drawn last, over the ends of the edge strips, at the four corners of the
        // final box.
        ImageDrawer.drawImageAnchored(graphics, image, left, top, 0, 0, tileWidth, tileHeight, Graphics.TOP | Graphics.LEFT);
        ImageDrawer.drawImageAnchored(graphics, image, right, top, imageWidth - tileWidth, 0, tileWidth, tileHeight, Graphics.TOP | Graphics.RIGHT);
        ImageDrawer.drawImageAnchored(graphics, image, left, bottom, 0, imageHeight - tileHeight, tileWidth, tileHeight, Graphics.BOTTOM | Graphics.LEFT);
        ImageDrawer.drawImageAnchored(graphics, image, right, bottom, imageWidth - tileWidth, imageHeight - tileHeight, tileWidth, tileHeight, Graphics.BOTTOM | Graphics.RIGHT);
        // True only in modes 1 and 2 when step has reached steps; the callers here ignore it.
        return finished;
    }

    /**
     * Draws text at its anchor when it fits in maxWidth. A wider text is clipped to a maxWidth
     * area and drawn twice, and the method returns true only in that case. The scroll argument is
     * not read.
     */
    private static boolean drawScrollingText(boolean scroll, Graphics graphics, BitmapFont font,
                                             String text, int maxWidth, int x, int y, int anchor) {
        try {
            int textW = font.measure(text.toCharArray());
            // For centred anchors the clip area is shifted left by half its width so it is centred
            // on x like the text.
            if (textW > maxWidth) {
                int areaX = x;
                if ((anchor & Graphics.HCENTER) != 0) {
                    areaX -= maxWidth / 2;
                }

                font.setClip(true, areaX, 0, maxWidth, 320);
                // The second copy starts one text width plus twice the font ascent after the
                // first, leaving a gap between the end of the text and its repeat.
                int separator = font.getAscent() << 1;
                font.drawString(graphics, text, areaX + scrollOffset, y, Graphics.TOP | Graphics.LEFT);
                font.drawString(graphics, text, areaX + scrollOffset + textW + separator, y, Graphics.TOP | Graphics.LEFT);
                return true;
            }

            // Text that fits is drawn with the caller's anchor; wide text is always drawn TOP|LEFT
            // from the clip area's left edge.
            font.drawString(graphics, text, x, y, anchor);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Modes outside 0..4 leave the stored camera type unchanged, but the camera mode is still set
     * to the given mode.
     */
    public final void setCameraMode(byte mode) {
        if (mode >= 0 && mode <= 4) {
            this.canvas.cameraType = mode;
        }

        this.camera.setMode(mode);
    }

    public final byte getCameraType() {
        return this.canvas.cameraType;
    }

    /**
     * This steps the camera type through 0..4 and wraps 4 back to 0. The game state then applies
     * it.
     */
    private void cycleCameraType() {
        ++this.canvas.cameraType;
        if (this.canvas.cameraType > 4) {
            this.canvas.cameraType = 0;
        }

        this.canvas.saveCameraType();
    }

    /**
     * Draws a full-screen table of name and score pairs under an optional header image; each
     * entries row holds a name at [0] and a score at [1]. Without entries only the backdrop and
     * header are drawn, and transitionDone is left unchanged.
     */
    public final void drawHighScoreTable(Graphics g, String[][] entries) {
        g.setClip(0, 0, 240, 320);
        int headerHeight = 0;
        int padding = FontMetrics.fontHeight;
        if (this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, 0, 0, 0);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }

        if (this.headerImage != null) {
            headerHeight = this.headerImage.getHeight();
            g.drawImage(this.headerImage, 5, 5, 0);
        }

        if (entries != null) {
            // Rows start below the header with a 5 pixel margin and one line of space. With a 40
            // pixel header and a 12 pixel font: tableTop = 57, availableHeight = 238 and
            // visibleRows = 238 / 18 = 13.
            int tableTop = headerHeight + 5 + FontMetrics.fontHeight;
            int availableHeight = 320 - tableTop - 20 - 5;
            int textWidth = 240 - (this.canvas.margin << 1);
            this.canvas.visibleRows = availableHeight / (padding + padding / 2);
            // This table never scrolls; scrollTop may still hold the local scores cursor.
            this.canvas.scrollTop = 0;

            for(int i = 0; i < this.canvas.visibleRows; ++i) {
                // Loop stops drawing at the end of entries, so a short list leaves the remaining
                // rows empty.
                if (i < entries.length) {
                    // Rank and name go on one line and the formatted score on the same line with a
                    // different layout byte, both inside the margin inset by 24 pixels.
                    GameCanvas.drawStringLayout(g, "" + (i + this.canvas.scrollTop + 1) + "." + entries[i + this.canvas.scrollTop][0] + " ", this.canvas.margin + 24, tableTop, 0, textWidth - 48, 10, FontMetrics.systemFont, (byte)0, true, GameCanvas.font);
                    String formatted = "";
                    String scoreStr = "" + entries[i + this.canvas.scrollTop][1];
                    int digitsBeforeFirstComma = GameCanvas.chunkSize(scoreStr);

                    // insert thousands separators
                    for(int j = 0; j < scoreStr.length(); ++j) {
                        formatted = formatted + scoreStr.substring(j, j + 1);
                        if (j + 1 >= digitsBeforeFirstComma && (j + 1 - digitsBeforeFirstComma) % 3 == 0 && j + 1 < scoreStr.length()) {
                            formatted = formatted + ",";
                        }
                    }

                    GameCanvas.drawStringLayout(g, "" + formatted, this.canvas.margin + 24, tableTop, 0, textWidth - 48, 10, FontMetrics.systemFont, (byte)1, true, GameCanvas.font);
                    // Each row is one and a half font heights tall, matching the divisor used for
                    // visibleRows.
                    tableTop += FontMetrics.fontHeight + FontMetrics.fontHeight / 2;
                }
            }

            // A down arrow near the bottom shows that more entries exist than fit on screen.
            if (this.canvas.visibleRows + this.canvas.scrollTop < entries.length) {
                drawArrowIcon(g, 115, 291, 3);
            }

            if (this.canvas.scrollTop > 0) {
                drawArrowIcon(g, 115, headerHeight + 5 + FontMetrics.fontHeight - 12, 2);
            }

            // An empty label is not null, so the back button is drawn; transitionDone is then set
            // so the caller can leave this screen.
            this.drawButtons(g, null, "");
            this.transitionDone = true;
        }

    }
}
