package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One background track on MMAPI. The constructor prepares the player without starting it. When
 * the resource or the sound device cannot be had, the player stays null and every method does
 * nothing.
 */
public final class MusicPlayer {
	private String path;
	private String contentType;
	private int loopCount;
	private Player player;

	public MusicPlayer(String path, String contentType, int loopCount) {
		this.path = path;
		this.contentType = contentType;
		this.loopCount = loopCount;
		prepare();
	}

	private void prepare() {
		try {
			InputStream in = getClass().getResourceAsStream(this.path);
			if (in == null) {
				return;
			}
			this.player = Manager.createPlayer(in, this.contentType);
			if (this.player != null) {
				// The player must be realized before setLoopCount. setLoopCount must come before
				// start because MMAPI refuses it on a started player. In MMAPI a count of -1 loops
				// forever.
				this.player.realize();
				this.player.setLoopCount(this.loopCount);
				this.player.prefetch();
			}
		} catch (Throwable t) {
			this.player = null;
		}
	}

	/**
	 * Starts the track from its beginning.
	 */
	public final void play() {
		if (this.player != null && this.player.getState() == Player.STARTED) {
			// stop frees the player, so the resume below prepares a fresh one that starts at the
			// beginning.
			stop();
		}
		resume();
	}

	/**
	 * Starts the track, or goes on with it if it is already playing. A stopped track starts
	 * again from the beginning, because stop frees the player.
	 */
	public final void resume() {
		if (this.player == null) {
			prepare();
		}
		if (this.player == null) {
			return;
		}
		try {
			if (this.player.getState() != Player.STARTED) {
				this.player.start();
			}
		} catch (Throwable t) {
		}
	}

	/**
	 * Stops the track and frees the player (so dropped players hold no MIDI device). Never
	 * throws.
	 */
	public final void stop() {
		if (this.player == null) {
			return;
		}
		try {
			this.player.stop();
		} catch (Throwable t) {
		}
		try {
			this.player.close();
		} catch (Throwable t) {
		}
		// With the player null, the next resume prepares a new one.
		this.player = null;
	}
}
