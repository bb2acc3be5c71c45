package game;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.InputState;

/** Job 10: keys 1,3,3,1 turn cheat mode on; '#' grabs the ball and lets it go again. */
public class CheatTest {
    @Test
    public void grabMoveAndSingleStepTheBall() throws Exception {
        GameCanvas c = PlayTest.startGame(1);
        Emu.waitFor("fire to serve", 5000, () -> c.subScreen == 1);
        Emu.press(c, Emu.FIRE);
        // The ball counts as in free play once points have been scored and no walker is moving it.
        Emu.waitFor("the ball back in play", 30000, () -> c.board.score > 0 && !c.walker.moving);
        for (char k : "1331#".toCharArray())
            Emu.press(c, k);
        // The key sequence also pauses the physics, so the ball stays where it was grabbed.
        assertTrue(c.board.cheatMode && c.board.ballGrabbed && InputState.isPaused());
        int y = PlayTest.ballY(c);
        Emu.press(c, Emu.UP); // moves the grabbed ball up
        assertTrue(PlayTest.ballY(c) < y);
        // Only pressed here; the release comes after the single-step check.
        c.keyPressed(Emu.FIRE); // with fire held the ball is not pushed back each frame
        Thread.sleep(200);
        y = PlayTest.ballY(c);
        Thread.sleep(200);
        // Two reads 200 ms apart must match while the ball is held.
        assertTrue(PlayTest.ballY(c) == y);
        Emu.press(c, '1'); // one physics step: gravity moves it
        assertTrue(PlayTest.ballY(c) > y);
        c.keyReleased(Emu.FIRE);
        Emu.press(c, '#');
        // '#' releases the grab and unpauses the physics.
        assertTrue(!c.board.ballGrabbed && !InputState.isPaused());
    }
}
