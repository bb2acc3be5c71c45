package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import unnamed.CameraRig2;

/** Jobs 4, 13, 7, 3 in one game: options, the view driving the game camera, the pause menu, quit and the next start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsPauseQuitTest {
    /**
     * Shared by all four tests, which run in name order, so each one starts from the screen and
     * settings the previous one left.
     */
    static GameCanvas c;

    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            Emu.press(c, key);
        }
    }

    /** Options (row 3): fire on music turns it off and on again; fire twice on the camera row gives view 2. */
    @Test
    public void a_optionsToggleMusicAndStepTheView() throws Exception {
        c = MenuTest.toMainMenu();
        // Three downs move from row 0 to the options on row 3.
        press(Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        Emu.waitFor("the options", 5000, () -> c.screen == 12 && c.optionsPhase == 1);
        press(Emu.FIRE);
        assertFalse(c.isMusicOn() || MenuTest.playing(c.currentMusic));
        press(Emu.FIRE);
        assertTrue(MenuTest.playing(c.currentMusic));
        // The view chosen here is read back by the next start in d_.
        press(Emu.DOWN, Emu.FIRE, Emu.FIRE);
        assertEquals(2, c.cameraType);
        // The right soft key leaves options and returns to the menu with the cursor still on row
        // 3.
        press(Emu.SOFT_RIGHT);
        MenuTest.waitForMenu(c);
    }

    /** Start game (row 0): the table swings in the 3D view until the serve, then the camera takes view 2; the game track plays. */
    @Test
    public void b_theViewDrivesTheGameCamera() throws Exception {
        // Three ups take the cursor from row 3 back to "start game" on row 0.
        press(Emu.UP, Emu.UP, Emu.UP, Emu.FIRE);
        Emu.waitFor("the loading prompt", 30000, () -> c.screen == 4 && c.loadingPhase == 2);
        press(Emu.FIRE);
        Emu.waitFor("the table", 5000, () -> c.screen == 0 && c.subScreen == 9);
        // Mode 8 is the swinging attract view shown before the serve.
        assertEquals(8, CameraRig2.getInstance().getMode());
        assertTrue(MenuTest.playing(c.backMusic));
        press(Emu.FIRE);
        Emu.waitFor("the camera of view 2", 5000, () -> CameraRig2.getInstance().getMode() == 2);
    }

    /** Pause: right soft; music off and on; resume; the canvas hidden pauses and stops the music, shown resumes it; back to menu. */
    @Test
    public void c_pauseMenu() throws Exception {
        press(Emu.SOFT_RIGHT);
        Emu.waitFor("the pause menu", 5000, () -> c.screen == 1 && c.settingsPhase == 1 && c.paused);
        press(Emu.DOWN, Emu.FIRE);
        assertFalse(c.isMusicOn() || MenuTest.playing(c.backMusic));
        press(Emu.FIRE);
        assertTrue(MenuTest.playing(c.backMusic));
        press(Emu.UP, Emu.FIRE);
        Emu.waitFor("the game again", 5000, () -> c.screen == 0 && !c.paused);
        Display display = Display.getDisplay(Pinball.pinball);
        // Showing another screen hides the canvas, which is what pauses the game and stops the
        // music.
        display.setCurrent(new Form(""));
        Emu.waitFor("pause while hidden", 5000, () -> c.screen == 1 && c.paused && !MenuTest.playing(c.backMusic));
        display.setCurrent(c);
        Emu.waitFor("the music again", 5000, () -> MenuTest.playing(c.backMusic));
        // The music and the pause menu are waited for separately, as the pause menu can settle
        // after the music starts.
        Emu.waitFor("the pause menu", 5000, () -> c.settingsPhase == 1);
        press(Emu.DOWN, Emu.DOWN, Emu.FIRE);
        // fgMode 1 marks the back-to-menu question; the quit question in d_ has fgMode 0.
        Emu.waitFor("the back-to-menu question", 5000, () -> c.screen == 3 && c.helpPhase == 1 && c.fgMode == 1);
        press(Emu.SOFT_LEFT);
        MenuTest.waitForMenu(c);
        assertFalse(c.paused);
        assertTrue(MenuTest.playing(c.currentMusic));
    }

    /**
     * Quit: back, then yes: destroyApp, the end-ad stand-in, notifyDestroyed. The next start is the emulator's
     * restart of the MIDlet; a phone starts it in a fresh VM, so the two start flags are cleared as that VM has them.
     */
    @Test
    public void d_quitEndsTheMidletAndTheNextStartReadsTheView() throws Exception {
        // Kept because Pinball.pinball is replaced by the next start.
        Pinball first = Pinball.pinball;
        press(Emu.SOFT_RIGHT);
        Emu.waitFor("the quit question", 5000, () -> c.screen == 3 && c.helpPhase == 1 && c.fgMode == 0);
        press(Emu.SOFT_LEFT);
        Emu.waitFor("the MIDlet destroyed", 5000, () -> MIDletBridge.getMIDletContext(first) == null);
        assertFalse(c.running);
        // These statics outlive the MIDlet in this JVM, so they are reset by hand.
        VservManager.startMainApp = false;
        Pinball.isStartInstanceRunning = false;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // A new canvas instance shows that the restart has built its screens.
        Emu.waitFor("the next start's canvas", 20000, () -> GameCanvas.instance != c);
        // View 2 comes from the options in a_, so the setting survived the quit.
        assertEquals(2, GameCanvas.instance.cameraType);
    }
}
