/*
 * Calls repaint and serviceRepaints on the canvas about every 50 ms until
 * flagCanvas.repaintRunning is cleared. The constructor sets that flag, so the loop runs as soon
 * as the thread starts.
 */
package game;

final class RepaintThread extends Thread {
    private final GameCanvas canvas;
    private GameCanvas flagCanvas;

    public RepaintThread(GameCanvas canvas, GameCanvas flagCanvas) {
        this.canvas = canvas;
        this.flagCanvas = flagCanvas;
        flagCanvas.repaintRunning = true;
    }

    public final void run() {
        while(this.flagCanvas.repaintRunning) {
            try {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                sleep(50L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
