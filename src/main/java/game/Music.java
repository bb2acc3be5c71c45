/*
 * Wraps one MIDI player loaded from a resource and works with the canvas so that only one track
 * plays at a time. The constructor realizes and prefetches the player. play, stop and release then
 * act on it, and release nulls it so later play calls return at once.
 */
package game;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Music {

	Player player;
	private final GameCanvas canvas;

	public Music(GameCanvas canvas, String audioFile) {
		this.canvas = canvas;

		InputStream inputStream = null;
		try {
			// For audioFile "theme" the resource path is /res/theme.mid.
			final String filename = "/res/" + audioFile + ".mid"; //$NON-NLS-1$

			inputStream = getClass().getResourceAsStream(filename);
			// A missing resource leaves player null, and play and stop then do nothing instead of
			// failing.
			if (inputStream != null) {
				player = Manager.createPlayer(inputStream, "audio/midi"); //$NON-NLS-1$
				player.realize();
				player.prefetch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Plays only while canvas.isMusicOn() is true. Any started track in canvas.currentMusic is
	 * stopped first, so only one plays at a time.
	 */
	public final void play(int loop) {
		if (!canvas.isMusicOn() || player == null) {
			return;
		}
		if (canvas.currentMusic != null) {
			if (canvas.currentMusic.player.getState() == Player.STARTED) {
				canvas.currentMusic.stop();
			}
		}
		try {
			// Rewinding to zero makes each play start from the beginning, even if the track was
			// stopped partway; a loop of -1 repeats it indefinitely.
			player.setMediaTime(0);
			player.setLoopCount(loop);
			player.start();
			canvas.currentMusic = this;
		} catch (MediaException exception) {
			exception.printStackTrace();
			System.out.println("play error"); //$NON-NLS-1$
		}
	}

	public final void stop() {
		try {
			if (player != null && player.getState() == Player.STARTED) {
				player.stop();
			}
		} catch (MediaException exception) {
			exception.printStackTrace();
			System.out.println("stop error"); //$NON-NLS-1$
		}
	}

	public final void release() {
		if (player != null) {
			player.close();
			player = null;
		}
		System.gc();
		Thread.yield();
	}
}
