package game;

public final class FrameTimer {
    long duration;
    GameCanvas gameCanvas;
    boolean started = false;
    long elapsed;

    public FrameTimer(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
    }

    /**
     * Zeroes the elapsed time and the canvas's last frame time together, so the next frame
     * measures from the start. started is set last.
     */
    public final void reset(long duration) {
        this.duration = duration;
        this.elapsed = 0L;
        this.gameCanvas.elapsedTime = 0L;
        this.started = true;
    }
}
