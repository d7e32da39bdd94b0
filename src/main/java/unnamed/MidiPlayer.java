/*
 * Wraps one MIDI player, loaded through Engine.loadPlayer from a resource path and track number,
 * readied in the constructor and set to loop without end. The control methods return false or do
 * nothing once the player is null, which happens when construction fails or after release.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class MidiPlayer 
{
    private Player player;
	private VolumeControl volumeControl;
	private int volume;
	private String resourcePath;
	private int track;
	private long startTime;
	private final Engine engine;

	/**
	 * realize and prefetch run up front so that start does not wait on loading. Any failure is
	 * printed and leaves the player or the volume control null.
	 */
	public MidiPlayer(Engine engine, String resourcePath, int track) {
		this.engine = engine;
		try {
			this.resourcePath = resourcePath;
			this.track = track;
			player = Engine.loadPlayer(this.resourcePath, this.track, "audio/midi");
			player.realize();
			this.player.prefetch();
			this.player.setLoopCount(-1);
			this.volumeControl = (VolumeControl) this.player
					.getControl("VolumeControl");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public boolean start() {
		try {
			if (this.player == null)
				return false;
			this.player.start();
			// getMediaTime is in microseconds, so dividing by 1000 gives ms; resuming at 3,000,000
			// µs sets startTime 3000 ms before now.
			this.startTime = (System.currentTimeMillis() - (this.player
					.getMediaTime() / 1000L));
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean stop() {
		try {
			if (this.player == null)
				return false;
			this.player.stop();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Stops, frees and closes the player, then nulls both references so later calls return false.
	 */
	public boolean release() {
		try {
			if (this.player == null)
				return false;
			this.player.stop();
			this.player.deallocate();
			this.player.close();
			this.player = null;
			this.volumeControl = null;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	public boolean isPlaying() {
		if ((this.player != null)
				&& (this.player.getState() == Player.STARTED))
			return true;
		return false;
	}

	/**
	 * A negative volume mutes and records 0; a value above 100 is ignored; 0 to 100 sets the level
	 * and unmutes.
	 */
	public void setVolume(int volume) {
		if (this.volumeControl == null)
			return;
		if (volume < 0) {
			this.volume = 0;
			if (!this.volumeControl.isMuted())
				this.volumeControl.setMute(true);
			return;
		}
		if (volume > 100)
			return;
		this.volume = volume;
		this.volumeControl.setLevel(this.volume);
		if (this.volumeControl.isMuted())
			this.volumeControl.setMute(false);
	}

	int getTrack() {
		return this.track;
	}

	public boolean setLoopCount(int loopCount) {
		if (this.player != null) {
			this.player.setLoopCount(loopCount);
			return true;
		}
		return false;
	}
}
