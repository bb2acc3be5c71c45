package game;

import static org.junit.Assert.assertTrue;

import org.microemu.app.Headless;

/**
 * Test support: starts the MIDlet in MicroEmulator's headless mode the way the README's run command
 * does (Pinball.startApp, the ad stand-in, constructorMainApp), and drives its canvas. Each test
 * class runs in its own JVM (see the pom), so one game serves the tests of a class in order.
 */
final class Emu {
    /**
     * These are the negative key codes that the canvas receives for these keys.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    interface Condition {
        boolean holds();
    }

    /** Boots the MIDlet with the given JAD and returns its canvas once built. */
    static GameCanvas start(String jad) throws Exception {
        // Memory RMS means each JVM starts with no saved records. The device is a 240 by 320
        // screen.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
            "--propertiesjad", jad, "game.Pinball"});
        waitFor("canvas built", 20000, () -> GameCanvas.instance != null);
        return GameCanvas.instance;
    }

    static GameCanvas start() throws Exception {
        return start("Pinball.jad");
    }

    /** Polls until the condition holds; fails the test after timeoutMs. */
    static void waitFor(String what, long timeoutMs, Condition c) throws InterruptedException {
        // The deadline is checked before each 20 ms sleep, so a failure can come up to one poll
        // late.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** A key pressed and released as a player does, held for a few frames. */
    static void press(GameCanvas canvas, int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        // 150 ms down and 150 ms up, so both edges are seen by the game loop.
        Thread.sleep(150);
        canvas.keyReleased(keyCode);
        Thread.sleep(150);
    }
}
