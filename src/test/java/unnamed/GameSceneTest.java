package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.app.Headless;

import game.GameCanvas;
import game.GameObject;

/** The launch arm's sequence on the table, in the MIDlet started headless. */
public class GameSceneTest {

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void fire(GameCanvas c, int key) throws InterruptedException {
        c.keyPressed(key);
        Thread.sleep(150);
        c.keyReleased(key);
    }

    /** Once the arm has dropped the ball, the launch is over (the shadow goes back to its states). */
    @Test
    public void launchEndsWhenTheBallHasDropped() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
            "--propertiesjad", "Pinball.jad", "game.Pinball"});
        waitFor("canvas", () -> GameCanvas.instance != null);
        final GameCanvas c = GameCanvas.instance;
        waitFor("sound prompt", () -> c.gameState2 == 9);
        fire(c, -7);
        waitFor("intro", () -> c.gameState2 == 6 && c.introPhase == 1);
        fire(c, -5);
        waitFor("main menu", () -> c.gameState2 == 2 && c.mainMenuPhase == 1);
        fire(c, -5);
        waitFor("table loaded", () -> c.gameState2 == 4 && c.gap == 2);
        fire(c, -5);
        waitFor("attract view", () -> c.gameState2 == 0 && c.energy == 9);
        GameObject arm = null;
        for (int i = 0; i < c.actors.length; i++)
            if (c.actors[i] != null && c.actors[i].kind == -1754547419)
                arm = c.actors[i];
        final GameObject launch = arm;
        launch.setBounds(6, 0, 0); // as the script's actor command starts it
        waitFor("the ball dropped", () -> launch.anim[0] != 6);
        Field launching = GameScene.class.getDeclaredField("launching");
        launching.setAccessible(true);
        assertFalse(launching.getBoolean(c.audio));
    }
}
