/*
 * Plays background music as a singleton, holding at most one MidiPlayer at a time. play records
 * the requested track; when the engine is enabled, it creates a player, or replaces the current
 * one if that plays a different track. Each new player gets the stored volume. The static
 * loadPlayer cuts one track out of a packed resource and wraps it in a platform Player. disable
 * mutes and releases the player, and the other calls do nothing while the engine is disabled.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Engine {
	private boolean enabled = false;
	private static Engine instance;
	private int volume = 60;
	private int track;
	private MidiPlayer player;

	private Engine() {
	}

	public void enable() {
		this.enabled = true;
	}

	/**
	 * Volume is zeroed before release, so the stored volume stays 0 and players created after a
	 * later enable start silent until setVolume is called again.
	 */
	public void disable() {
		this.enabled = false;
		this.setVolume(0);
		this.release();
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	public static Engine getInstance() {
		if (instance == null) {
			instance = new Engine();
		}
		return instance;
	}

	public void play(String resourcePath, int trackIndex) {
		// The track is recorded even while disabled, so getTrack always reports the last track
		// requested.
		this.track = trackIndex;
		if (!this.enabled) {
			return;
		}
		if (this.player == null) {
			this.player = new MidiPlayer(this, resourcePath, trackIndex);
			this.player.setVolume(volume);
		}
		// A request for the track already loaded keeps the current player untouched. A different
		// track releases the old player before building the new one, so two players never coexist.
		if (this.player != null && this.player.getTrack() != trackIndex) {
			this.player.release();
			this.player = new MidiPlayer(this, resourcePath, trackIndex);
			this.player.setVolume(volume);
		}
	}

	public int getTrack() {
		return this.track;
	}

	public void setTrack(int track) {
		this.track = track;
	}

	/**
	 * The resource starts with an int count, then count int offsets, then the track bytes. Each
	 * length is the difference of neighbouring offsets. With offsets {0, 100, 250} and trackIndex
	 * 1, 100 bytes are skipped and 150 are read.
	 */
	public static Player loadPlayer(String resourcePath, int trackIndex, String contentType) {
		DataInputStream inputStream = null;
		try {
			inputStream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
			int resourceCount = inputStream.readInt();
			int[] resourceOffsets = new int[resourceCount];
			int i = 0;
			while (i < resourceCount) {
				resourceOffsets[i] = inputStream.readInt();
				++i;
			}
			int j = 0;
			while (j < resourceCount) {
				int resourceLength = resourceOffsets[j + 1] - resourceOffsets[j];
				if (j < trackIndex) {
					inputStream.skipBytes(resourceLength);
				} else {
					byte[] resourceData = new byte[resourceLength];
					inputStream.readFully(resourceData);
					InputStream bais = new ByteArrayInputStream(resourceData);
					Player player = Manager.createPlayer(bais, contentType);
					bais.close();
					bais = null;
					resourceData = null;
					inputStream.close();
					inputStream = null;
					return player;
				}
				++j;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
		// Reached only when reading the stream or creating the player throws; the caller then gets
		// null.
		return null;
	}

	public void resume() {
		if (!this.enabled) {
			return;
		}
		if (this.player != null) {
			if (!this.player.isPlaying()) {
				this.player.start();
			}
		}
	}

	public void stop() {
		if (!this.enabled) {
			return;
		}
		if (this.player != null) {
			this.player.stop();
		}
	}

	public void release() {
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	public MidiPlayer getPlayer() {
		return this.player;
	}

	public int getVolume() {
		return this.volume;
	}

	/**
	 * The value is stored even with no player, so the next player that play creates picks it up.
	 */
	public void setVolume(int volume) {
		this.volume = volume;
		if (this.getPlayer() != null) {
			this.getPlayer().setVolume(volume);
		}
	}
}
