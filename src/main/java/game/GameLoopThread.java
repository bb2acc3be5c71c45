package game;

/**
 * Runs a single frame of the canvas on its own thread, using the canvas's current frameStep and a
 * fixed argument of 100.
 */
final class GameLoopThread extends Thread {
    private final GameCanvas canvas;

    GameLoopThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        this.canvas.runFrame(this.canvas.frameStep, 100);
    }
}
