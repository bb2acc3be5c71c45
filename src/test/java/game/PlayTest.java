package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.InputState;

/** Jobs 5 and 8 on /res/table.cdb, from the main menu's "start game" to the name entry. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /**
     * Shared by the tests, which run in name order: b_, c_ and d_ carry on the game started in a_.
     */
    static GameCanvas c;

    /**
     * From the start through "start game" to the first "fire to serve" (sub-screen 1). The board's
     * generator is fixed to pick outcome n of the random event (1: the ball is let go at once).
     */
    static GameCanvas startGame(int n) throws Exception {
        GameCanvas c = Emu.start();
        Emu.waitFor("sound prompt", 20000, () -> c.screen == 9);
        Emu.press(c, Emu.SOFT_RIGHT);
        Emu.waitFor("intro", 20000, () -> c.screen == 6 && c.introPhase == 1);
        Emu.press(c, Emu.FIRE);
        newGame(c, n);
        return c;
    }

    /** From the main menu's "start game" (row 0) through the table's loading to the serve. */
    static void newGame(GameCanvas c, int n) throws Exception {
        MenuTest.waitForMenu(c);
        toAttractView(c);
        // The generator is fixed before the serving fire, so the first random event already sees
        // n.
        pick(c, n);
        Emu.press(c, Emu.FIRE);
    }

    /** From the main menu's "start game" (row 0) through the table's loading to the attract view. */
    static void toAttractView(GameCanvas c) throws Exception {
        Emu.press(c, Emu.FIRE);
        Emu.waitFor("table loaded", 30000, () -> c.screen == 4 && c.loadingPhase == 2);
        Emu.press(c, Emu.FIRE);
        Emu.waitFor("attract view", 20000, () -> c.screen == 0 && c.subScreen == 9);
    }

    /** Serves each ball and leaves the mode select until the name entry (sub-screen 3) or the menu. */
    static void playToTheEnd(GameCanvas c) throws Exception {
        // Stops at the name entry (sub-screen 3) or the main menu (screen 2).
        while (c.subScreen != 3 && c.screen != 2) {
            // Sub-screen 1 waits for the serve and subState 4 is the mode select; fire leaves
            // both.
            if (c.subScreen == 1 || c.subState == 4)
                Emu.press(c, Emu.FIRE);
            // Waits on the loop's own conditions, so each pass presses fire at most once, with up
            // to 60 s per ball.
            Emu.waitFor("game over", 60000, () -> c.subScreen == 1 || c.subState == 4 || c.subScreen == 3 || c.screen == 2);
        }
    }

    /** Runs a private step of the canvas on the test's own input. */
    static Object call(String name, Object... args) throws Exception {
        // The first declared method with that name is used, so overloads are not told apart.
        for (Method m : GameCanvas.class.getDeclaredMethods())
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(c, args);
            }
        throw new NoSuchMethodException(name);
    }

    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(c);
    }

    static void pick(GameCanvas c, final int n) {
        // Only the no-argument nextInt is fixed; other Random methods still vary.
        c.board.rng = new Random() {
            public int nextInt() {
                return n;
            }
        };
    }

    static int ballY(GameCanvas c) {
        return c.ballController.getBallPosition(0).y;
    }

    /** Fire serves; a flipper key raises its flipper; the bumper scores; the drain loses the ball. */
    @Test
    public void a_serveFlipScoreAndDrain() throws Exception {
        c = startGame(1);
        Emu.waitFor("fire to serve", 5000, () -> c.subScreen == 1);
        int home = ballY(c);
        Emu.press(c, Emu.FIRE);
        // A smaller y means the ball has moved up the table.
        Emu.waitFor("the ball served", 5000, () -> c.subScreen == 0 && ballY(c) < home);
        // '4' drives the left flipper.
        c.keyPressed('4');
        Emu.waitFor("left flipper up", 2000, () -> InputState.isLeftFlipperUp());
        c.keyReleased('4');
        Emu.waitFor("left flipper down", 2000, () -> !InputState.isLeftFlipperUp());
        // 500000 is the score taken to show the bumper has been hit.
        Emu.waitFor("the bumper's points", 30000, () -> c.board.score >= 500000);
        Emu.waitFor("the ball lost", 30000, () -> c.subScreen == 5);
        Emu.waitFor("the next ball", 10000, () -> c.subScreen == 1 && c.board.ballNumber == 2);
    }

    /** After the last ball: a new high score, a 3-letter name, saved and read back by a new canvas. */
    @Test
    public void b_gameOverNameEntrySavedAndReadAfterRestart() throws Exception {
        playToTheEnd(c);
        assertEquals(3, c.subScreen);
        Thread.sleep(4000); // the score and the table are shown first
        // Down turns A into B, right moves to the second letter, two downs give C, and the third
        // letter stays A: "BCA".
        int[] keys = {Emu.DOWN, Emu.RIGHT, Emu.DOWN, Emu.DOWN, Emu.FIRE};
        for (int k : keys)
            Emu.press(c, k);
        int rank = java.util.Arrays.asList(c.highNames).indexOf("BCA");
        assertTrue(rank >= 0);
        assertEquals(c.board.score, c.highScores[rank]);
        Emu.waitFor("main menu", 30000, () -> c.screen == 2);
        // A fresh canvas has to load the scores from the record store, so matching values show
        // they were saved.
        GameCanvas restarted = new GameCanvas();
        assertEquals("BCA", restarted.highNames[rank]);
        assertEquals(c.highScores[rank], restarted.highScores[rank]);
    }

    /**
     * Script input at the next game's serve: a run-out timer ANDed with a false condition, an actor
     * kind no actor has before a score, a HUD entry that starts with a jump with no target.
     */
    @Test
    public void c_scripts() throws Exception {
        newGame(c, 1);
        Emu.waitFor("fire to serve", 10000, () -> c.subScreen == 1);
        // A new FrameTimer counts as already run out, so the false condition alone must make the
        // AND fail.
        c.board.timers[0] = new FrameTimer(c); // a timer that has run out
        assertFalse((Boolean) call("checkConditions", (Object) new Object[] {"11", new int[][] {{0, 0, -1}}, "1", new byte[][] {{99}}}));
        Vector scripts = (Vector) field("tickActions");
        // Kind 3 with id 12345 matches no actor; the "2" action adds 777 to the score.
        scripts.addElement(new Object[][] {{"3", new int[][] {{3, 12345, 0}}, "2", new int[][] {{777}}}});
        int moves = c.board.score;
        call("doEvent", scripts.size() - 1, (byte) 1, false, 0, 0);
        // Exactly 777 is added, so the action ran once.
        assertEquals(moves + 777, c.board.score);
        Vector hud = (Vector) field("commands");
        // Saved so the game's own script position can be restored after the test entry.
        byte entry = (Byte) field("scriptPos");
        // A jump to -1 has no target.
        hud.addElement(new Object[] {"28", new byte[][] {{-1}}});
        call("gotoScript", (byte) (hud.size() - 1)); // returns, with no endless restart
        // Restores the saved entry so d_ plays on normally.
        call("gotoScript", entry);
    }

    /** The same game, played on against a table it cannot beat, ends at the menu: no name entry. */
    @Test
    public void d_aLowerScoreOpensNoNameEntry() throws Exception {
        // No score can beat Integer.MAX_VALUE, so nothing ranks.
        Arrays.fill(c.highScores, Integer.MAX_VALUE);
        playToTheEnd(c);
        assertEquals(2, c.screen);
    }

    /** A table whose first way entry has no points still builds the rope of the next entry. */
    @Test
    public void e_aWayWithoutPointsKeepsTheRestOfTheTable() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream t = new DataOutputStream(bytes);
        t.writeInt(1); // size, one image
        t.writeShort(1);
        t.writeByte(0);
        t.writeUTF("x");
        t.write(new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}); // one actor with one shape:
        t.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 0, 0}); // id 0, the segment 0,0-10,0
        t.write(new byte[] {3, 1, 0, 0, 0, 0, 2}); // of flag 3 (one rope), no events; two way entries
        for (int way = 0; way < 2; way++) { // the first disabled with no points, the second with two
            // The way ids are 7 and 8.
            t.writeInt(7 + way);
            t.writeByte(0);
            t.writeByte(1 - way);
            for (int i = 0; i < 10; i++)
                t.writeUTF(i < 2 ? "1" : "-1");
            t.writeByte(0);
            t.writeShort(0);
            t.writeInt(2 * way);
            // The second entry writes the shorts 0, 0, 10, 10, its two points.
            for (int i = 0; i < 4 * way; i++)
                t.writeShort(10 * (i / 2));
        }
        // Written beside the compiled test classes, so /res/table.cdb resolves to this file
        // instead of the game's table.
        File table = new File(new File(PlayTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "res/table.cdb");
        table.getParentFile().mkdirs(); // test classes come first on the class path
        Files.write(table.toPath(), bytes.toByteArray());
        try {
            MenuTest.waitForMenu(c);
            Emu.press(c, Emu.FIRE);
            Emu.waitFor("table loaded", 30000, () -> c.screen == 4 && c.loadingPhase == 2);
        } finally {
            table.delete();
            table.getParentFile().delete();
        }
        // Slot 1 holds the rope of the second entry.
        assertNotNull(((Object[]) field("blocks"))[1]);
    }
}
