package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: startApp hands over through the ad stand-in, which builds the canvas and starts its loop. */
public class StartTest {
    @Test
    public void startAppBuildsTheCanvasAndItsLoopRuns() throws Exception {
        GameCanvas canvas = Emu.start();
        assertTrue(VservManager.startMainApp);
        assertTrue(canvas.running);
        // The logo splash (screen 5) is left only by frames that the loop paints.
        Emu.waitFor("the splash to end", 20000, () -> canvas.gameState2 != 5);
    }
}
