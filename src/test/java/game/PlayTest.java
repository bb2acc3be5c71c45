package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.InputState;

/** Jobs 5 and 8 on /res/table.cdb, from the main menu's "start game" to the name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static GameCanvas c;

    /**
     * From the start through "start game" to the first "fire to serve" (sub-screen 1). The board's
     * generator is fixed to pick outcome n of the random event (1: the ball is let go at once).
     */
    static GameCanvas startGame(int n) throws Exception {
        GameCanvas c = Emu.start();
        Emu.waitFor("sound prompt", 20000, () -> c.gameState2 == 9);
        Emu.press(c, Emu.SOFT_RIGHT);
        Emu.waitFor("intro", 20000, () -> c.gameState2 == 6 && c.introPhase == 1);
        Emu.press(c, Emu.FIRE);
        Emu.waitFor("main menu", 20000, () -> c.gameState2 == 2 && c.mainMenuPhase == 1);
        Emu.press(c, Emu.FIRE);
        Emu.waitFor("table loaded", 30000, () -> c.gameState2 == 4 && c.gap == 2);
        Emu.press(c, Emu.FIRE);
        Emu.waitFor("attract view", 20000, () -> c.gameState2 == 0 && c.energy == 9);
        pick(c, n);
        Emu.press(c, Emu.FIRE);
        return c;
    }

    static void pick(GameCanvas c, final int n) {
        c.board.rng = new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    static int ballY(GameCanvas c) {
        return c.ballController.getBallVelocity(0).y;
    }

    /** Fire serves; a flipper key raises its flipper; the bumper scores; the drain loses the ball. */
    @Test
    public void a_serveFlipScoreAndDrain() throws Exception {
        c = startGame(1);
        Emu.waitFor("fire to serve", 5000, () -> c.energy == 1);
        int home = ballY(c);
        Emu.press(c, Emu.FIRE);
        Emu.waitFor("the ball served", 5000, () -> c.energy == 0 && ballY(c) < home);
        c.keyPressed('4');
        Emu.waitFor("left flipper up", 2000, () -> InputState.isLeftFlipperUp());
        c.keyReleased('4');
        Emu.waitFor("left flipper down", 2000, () -> !InputState.isLeftFlipperUp());
        Emu.waitFor("the bumper's points", 30000, () -> c.board.moves >= 500000);
        Emu.waitFor("the ball lost", 30000, () -> c.energy == 5);
        Emu.waitFor("the next ball", 10000, () -> c.energy == 1 && c.board.level == 2);
    }

    /** After the last ball: a new high score, a 3-letter name, saved and read back by a new canvas. */
    @Test
    public void b_gameOverNameEntrySavedAndReadAfterRestart() throws Exception {
        while (c.energy != 3) {
            if (c.energy == 1 || c.language == 4) // serve; leave the mode select
                Emu.press(c, Emu.FIRE);
            Emu.waitFor("game over", 60000, () -> c.energy == 1 || c.language == 4 || c.energy == 3);
        }
        Thread.sleep(4000); // the score and the table are shown first
        int[] keys = {Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.FIRE};
        for (int k : keys)
            Emu.press(c, k);
        int rank = java.util.Arrays.asList(c.highNames).indexOf("BCA");
        assertTrue(rank >= 0);
        assertEquals(c.board.moves, c.highScores[rank]);
        Emu.waitFor("main menu", 30000, () -> c.gameState2 == 2);
        GameCanvas restarted = new GameCanvas();
        assertEquals("BCA", restarted.highNames[rank]);
        assertEquals(c.highScores[rank], restarted.highScores[rank]);
    }
}
