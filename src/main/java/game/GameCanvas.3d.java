package game;

import unnamed.LightSink;
import unnamed.ScreenListener;

public final class GameCanvas extends ScreenListener implements LightSink, Runnable {

    /**
     * Set by GameScene whenever the 3D view changed; nothing reads it.
     */
    public boolean needsRedraw;

    /**
     * Passed to loadLevel by GameScene.advanceLevel; nothing writes it, so it stays 0.
     */
    public int levelId;

    /**
     * Ends the mode select of sub-state 4. The board already holds the chosen row and the table
     * stays loaded, so play goes on in sub-state 0; the level id is not read.
     */
    public final void loadLevel(int level) {
        setState((byte) 0);
    }
}
