package game;

import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

import unnamed.GameScene;

/** Job 13: the launch arm's sequence on the table (the M3G stand-in draws nothing, so its flag is read). */
public class GameSceneTest {

    /** Once the arm has dropped the ball, the launch is over (the shadow goes back to its states). */
    @Test
    public void launchEndsWhenTheBallHasDropped() throws Exception {
        GameCanvas c = MenuTest.toMainMenu();
        PlayTest.toAttractView(c);
        GameObject arm = null;
        for (int i = 0; i < c.actors.length; i++)
            if (c.actors[i] != null && c.actors[i].kind == -1754547419)
                arm = c.actors[i];
        final GameObject launch = arm;
        // Animation 6 is the launch sequence that is started here by hand.
        launch.setAnim(6, 0, 0); // as the script's actor command starts it
        // Leaving animation 6 marks the drop.
        Emu.waitFor("the ball dropped", 30000, () -> launch.anim[0] != 6);
        // The flag is private, so it is read through reflection.
        Field launching = GameScene.class.getDeclaredField("launching");
        launching.setAccessible(true);
        assertFalse(launching.getBoolean(c.scene));
    }
}
