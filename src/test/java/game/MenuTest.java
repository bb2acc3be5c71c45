package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.MenuScreen;
import unnamed.Scene;

/** Jobs 1, 2, 11, 12: from startApp to the main menu with the title music; the rows by keys and by taps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Shared by the methods, which run in name order. Tests b and c expect the menu that test a
     * reached.
     */
    static GameCanvas c;

    /** Logo splash (5), notice (11), loading (4), sound prompt (9): YES; intro (6): fire; main menu (2). */
    static GameCanvas toMainMenu() throws Exception {
        GameCanvas c = Emu.start();
        // The logo splash is not waited for; polling starts at the notice screen.
        for (int screen : new int[] {11, 4, 9}) {
            Emu.waitFor("screen " + screen, 30000, () -> c.screen == screen);
        }
        // The left soft key answers YES to the sound prompt.
        Emu.press(c, Emu.SOFT_LEFT);
        Emu.waitFor("the intro", 10000, () -> c.screen == 6 && c.introPhase == 1);
        Emu.press(c, Emu.FIRE);
        waitForMenu(c);
        return c;
    }

    static void waitForMenu(GameCanvas c) throws InterruptedException {
        Emu.waitFor("the main menu", 30000, () -> c.screen == 2 && c.mainMenuPhase == 1);
    }

    static boolean playing(Music music) {
        // Counts as playing only once the player has reached STARTED.
        return music != null && music.player != null && music.player.getState() == Player.STARTED;
    }

    static void tap(GameCanvas c, int x, int y) throws InterruptedException {
        c.pointerPressed(x, y);
        Thread.sleep(150);
        c.pointerReleased(x, y);
        // The longer pause after the release lets the screen switch before the next tap.
        Thread.sleep(300);
    }

    @Test
    public void a_startReachesTheMainMenuWithTheTitleMusic() throws Exception {
        c = toMainMenu();
        // Built through the ad stand-in's hand-over; the loading screen read the 3D scene's files.
        assertTrue(VservManager.startMainApp);
        assertNotNull(Scene.armMesh);
        assertNotNull(MenuScreen.defaultFont);
        assertTrue(playing(c.currentMusic));
        assertNotSame(c.backMusic, c.currentMusic);
    }

    /** High scores (row 1), help text (2), credits (5, paged by down) and back; back on the menu asks to quit, back stays. */
    @Test
    public void b_rowsOpenTheirScreensAndBackReturns() throws Exception {
        // The downs are steps from the row left selected by the previous visit. With row 4 hidden
        // in Pinball.jad, 1, then 1 more to row 2, then 2 more reaches row 5.
        int[] downs = {1, 1, 2}, screens = {10, 7, 8};
        Emu.Condition[] open = {() -> c.scoresPhase == 1, () -> c.listViewPhase == 1, () -> c.creditsPhase == 1};
        for (int i = 0; i < 3; i++) {
            for (int n = 0; n < downs[i]; n++) {
                Emu.press(c, Emu.DOWN);
            }
            Emu.press(c, Emu.FIRE);
            int screen = screens[i];
            Emu.waitFor("screen " + screen, 5000, () -> c.screen == screen);
            Emu.waitFor("screen " + screen + " open", 5000, open[i]);
            if (screen == 8) {
                Emu.press(c, Emu.DOWN);
                assertEquals(1, c.creditsText.page);
            }
            // The right soft key is back.
            Emu.press(c, Emu.SOFT_RIGHT);
            waitForMenu(c);
        }
        Emu.press(c, Emu.SOFT_RIGHT);
        Emu.waitFor("the quit question", 5000, () -> c.screen == 3 && c.helpPhase == 1 && c.fgMode == 0);
        Emu.press(c, Emu.SOFT_RIGHT);
        waitForMenu(c);
    }

    /** Touch: a tap on a row selects and opens it, a tap on the camera row steps the view, the right corner is back. */
    @Test
    public void c_tapsOpenRowsAndTheCornerGoesBack() throws Exception {
        MenuScreen menu = c.menuController;
        // The tap lands 2 pixels inside the fourth row, counted from item 0, which opens the
        // options.
        tap(c, 120, menu.getItemY(0) + MenuScreen.getRowHeight() * 3 + 2);
        Emu.waitFor("the options", 5000, () -> c.screen == 12 && c.optionsPhase == 1);
        int view = c.cameraType;
        // The camera row sits 36 pixels below the option origin.
        tap(c, 120, menu.getOptionY() + 36 + 2);
        // The camera type cycles through five views, so 4 wraps to 0.
        assertEquals((view + 1) % 5, c.cameraType);
        // The lower right corner of the 240 by 320 screen acts as back.
        tap(c, 230, 300);
        waitForMenu(c);
    }
}
