/*
 * Records calls instead of playing audio, unlike Android's SoundPool; tests read streams and
 * stopped.
 */
package shadows;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.FileDescriptor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device behind SoundPool, not a sound engine: loads from a file descriptor get
 * new sound ids and report completion later on the main looper, each play gets a new stream id,
 * stops are noted and unload is true only for a loaded id.
 */
@Implements(SoundPool.class)
public class ShadowDeviceSoundPool extends ShadowSoundPool {
	@RealObject private SoundPool pool;
	private SoundPool.OnLoadCompleteListener loadListener;
	private final Set<Integer> loaded = new HashSet<>();
	private int lastSoundId;
	/** Started streams by stream id, in start order. */
	public final Map<Integer, Playback> streams = new LinkedHashMap<>();
	public final List<Integer> stopped = new ArrayList<>();

	@Implementation
	protected void setOnLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
		loadListener = listener;
	}

	@Implementation
	protected int _load(FileDescriptor fd, long offset, long length, int priority) {
		// Ignores the descriptor and its range, so any descriptor loads, unlike Android's
		// SoundPool.
		final int soundId = ++lastSoundId;
		loaded.add(soundId);
		new Handler(Looper.getMainLooper()).post(() -> {
			if (loadListener != null) {
				loadListener.onLoadComplete(pool, soundId, 0);
			}
		});
		return soundId;
	}

	@Implementation
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerIId) {
		int streamId = streams.size() + 1;
		streams.put(streamId, new Playback(soundId, left, right, priority, loop, rate));
		return streamId;
	}

	@Implementation
	protected void stop(int streamId) {
		stopped.add(streamId);
	}

	@Implementation
	protected boolean unload(int soundId) {
		return loaded.remove(soundId);
	}
}
