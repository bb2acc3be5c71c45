package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.InputState;

/**
 * Job 6: the hole in the launch lane holds the ball for the random event (ops 17, 10) on balls 1
 * and 3 and for the mode select (op 31) on ball 2. The board's generator is fixed to pick the
 * outcome: 0 gives the slots (and three of a kind), 2 the roulette.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MiniGameTest {
    /**
     * Shared across the ordered tests. Each test serves the next ball of the same game: balls 1,
     * 2, then 3.
     */
    static GameCanvas c;

    /**
     * n fixes the board's generator pick, then the ball is served with fire.
     */
    static void serve(int n) throws Exception {
        PlayTest.pick(c, n);
        Emu.waitFor("fire to serve", 60000, () -> c.subScreen == 1);
        Emu.press(c, Emu.FIRE);
    }

    static void waitForRelease() throws Exception {
        // The release is complete when the sub-state is back to 0, no walker is moving and physics
        // runs.
        Emu.waitFor("the ball released", 60000, () -> c.subState == 0 && !c.walker.moving && !InputState.isPaused());
    }

    @Test
    public void a_randomEventStartsTheSlots() throws Exception {
        c = PlayTest.startGame(0);
        serve(0);
        Emu.waitFor("random event", 5000, () -> c.subState == 5 && c.walker.moving);
        Emu.waitFor("slots", 10000, () -> c.subState == 6);
        waitForRelease();
        // The slots round with three of a kind adds at least 1000000.
        assertTrue(c.board.score >= 1000000);
    }

    @Test
    public void b_modeSelectAdvancesTheLevel() throws Exception {
        serve(0);
        Emu.waitFor("mode select", 20000, () -> c.subState == 4);
        // Right then fire selects the mode that moves the level to row 1.
        Emu.press(c, Emu.RIGHT);
        Emu.press(c, Emu.FIRE);
        waitForRelease();
        assertEquals(1, c.board.currentRow);
    }

    @Test
    public void c_randomEventStartsTheRoulette() throws Exception {
        serve(2);
        Emu.waitFor("roulette", 20000, () -> c.subState == 7);
        waitForRelease();
    }
}
