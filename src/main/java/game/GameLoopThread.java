package game;

/**
 * Starts the canvas's online score flow (startScoreSubmission) on its own thread, with the final
 * score in finalScore and a fixed argument of 100.
 */
final class GameLoopThread extends Thread {
    private final GameCanvas canvas;

    GameLoopThread(GameCanvas canvas) {
        this.canvas = canvas;
    }

    public final void run() {
        this.canvas.startScoreSubmission(this.canvas.finalScore, 100);
    }
}
