/*
 * Plays short effects through a SoundPool and one streamed long sound through a MediaPlayer, both
 * read from the app's assets. SoundInit must run before loading or playing, because it creates the
 * pool whose load-complete callback records ready ids. Started streams are tracked oldest first
 * and capped at the SoundInit count by stopping the oldest. playSound and stopSound post to the UI
 * thread, while autoPause and autoResume handle both kinds of playback together.
 */
package jp.ne.obbelor.unityplugin;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.util.Pair;

import com.unity3d.player.UnityPlayerActivity;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.ListIterator;

public class SoundPlayer {
	private final UnityPlayerActivity mActivity;
	private SoundPool mSoundPool;
	private MediaPlayer mMediaPlayer;
	/**
	 * This is set only when autoPause paused a long sound that was playing, so autoResume restarts
	 * only in that case.
	 */
	private boolean mLongSoundPaused;

	/**
	 * Holds the sample ids whose load has completed; it is filled by the SoundPool listener, not
	 * by loadSound, and play and stop ignore ids missing from it.
	 */
	private final HashSet<Integer> mSoundsSet;
	private final LinkedList<Pair<Integer, Integer>> mStreamIdBySoundIdList;
	private int mMaxStreamCount;

	private float mLeftVolume = 1.f;
	private float mRightVolume = 1.f;

	public SoundPlayer(UnityPlayerActivity activity) {
		mActivity = activity;
		mSoundsSet = new HashSet<>();
		mStreamIdBySoundIdList = new LinkedList<>();
	}

	public void SoundInit(int maxStreamCount) {
		mMaxStreamCount = maxStreamCount;

		AudioAttributes audioAttributes = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();

		mSoundPool = new SoundPool.Builder()
				.setAudioAttributes(audioAttributes)
				.setMaxStreams(maxStreamCount)
				.build();

		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				mSoundsSet.add(sampleId);
			}
		});
	}

	public void setVolume(float volume) {
		mLeftVolume = mRightVolume = volume;
	}

	/**
	 * loop is passed straight to SoundPool, where 0 plays once and -1 repeats forever; priority
	 * and rate are fixed at 1.
	 */
	public void play(int soundId, final int loop) {
		if (!mSoundsSet.contains(soundId)) {
			return;
		}

		int streamId = mSoundPool.play(soundId,
				mLeftVolume, mRightVolume, 1, loop, 1f);

		// SoundPool returns 0 when it could not start a stream, so nothing is recorded.
		if (streamId == 0) {
			return;
		}

		// With a stream count of 2 and two pairs listed, a third successful play stops the first
		// pair's stream before its own pair is appended.
		if (mMaxStreamCount <= mStreamIdBySoundIdList.size()) {
			Pair<Integer, Integer> pair = mStreamIdBySoundIdList.pollFirst();
			if (pair != null) {
				mSoundPool.stop(pair.second);
			}
		}

		mStreamIdBySoundIdList.addLast(Pair.create(soundId, streamId));
	}

	public void playSound(final int sKey, final int loop) {
		// Key 0 is what loadSound returns for a missing file, so it is refused here as well.
		if (!mSoundsSet.contains(sKey) || sKey == 0) {
			Log.e("SoundPluginUnity", "File has not been loaded!" + "  soundKey:" + sKey);
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				play(sKey, loop);
			}
		});
	}

	/**
	 * Any current long sound is replaced; loops of -1 repeats forever and any other value plays
	 * once.
	 */
	public void playLongSound(final String fileName, final int loops) {
		stopLongSound();
		try{
			AssetFileDescriptor fileDescriptor = mActivity.getAssets().openFd(fileName);
			mMediaPlayer = new MediaPlayer();
			mMediaPlayer.setDataSource(fileDescriptor.getFileDescriptor(),
					fileDescriptor.getStartOffset(), fileDescriptor.getLength());
			mMediaPlayer.setVolume(mLeftVolume, mRightVolume);
			mMediaPlayer.setLooping(loops == -1);
			mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					stopLongSound();
				}
			});
			mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Playback begins in onPrepared once async preparation ends; on completion the player
			// releases itself through stopLongSound.
			mMediaPlayer.prepareAsync();
		}catch (IllegalArgumentException iae) {
			Log.e("SoundPluginUnity", "MediaPlayer setDataSource if it is called in an invalid state Error:" + fileName);
		} catch (IllegalStateException e) {
			Log.e("SoundPluginUnity","MediaPlayer setDataSource if fd is not a valid FileDescriptor Error:" + fileName);
		} catch (IOException e) {
			Log.e("SoundPluginUnity", "MediaPlayer setDataSource if fd can not be read Error:" + fileName);
		}
	}

	public void stop(int soundId) {
		if (!mSoundsSet.contains(soundId)) {
			return;
		}

		ListIterator<Pair<Integer, Integer>> iterator = mStreamIdBySoundIdList.listIterator();
		while (iterator.hasNext()) {
			Pair<Integer, Integer> pair = iterator.next();
			// pair.first is a boxed Integer, so comparing it with the int unboxes it and compares
			// values.
			if (pair.first != soundId) {
				continue;
			}

			mSoundPool.stop(pair.second);
			iterator.remove();
		}
	}

	public void stopSound (final int sKey) {
		if (!mSoundsSet.contains(sKey) || sKey == 0) {
			Log.e("SoundPluginUnity", "File has not been loaded!" + "  soundKey:" + sKey);
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				stop(sKey);
			}
		});
	}

	public void stopLongSound() {
		if (mMediaPlayer != null) {
			if(mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.release();
			mMediaPlayer = null;
			mLongSoundPaused = false;
		}
	}

	public int loadSound(String soundName) {
		AssetFileDescriptor fileDescriptor;
		try {
			fileDescriptor = mActivity.getAssets().openFd(soundName);
		} catch (IOException e) {
			Log.e("SoundPluginUnity", "File does not exist!" + "  soundName:" + soundName);
			return 0;
		}

		// The returned id is not playable until the load-complete callback adds it to mSoundsSet,
		// so an immediate play is ignored.
		int soundKey = mSoundPool.load(fileDescriptor, 1);
		if (mSoundsSet.contains(soundKey)) {
			Log.e("SoundPluginUnity", "File has been already loaded!" + "  soundName:" + soundName);
		}
		return soundKey;
	}

	public void unloadSound(int soundId) {
		if (mSoundPool.unload(soundId)) {
			mSoundsSet.remove(soundId);
		} else {
			Log.e("SoundPluginUnity", "File has not been loaded!" + "  soundId:" + soundId);
		}
	}

	/**
	 * The pool is released but the field is kept, so SoundInit must run again before more sounds
	 * are loaded.
	 */
	public void releaseSound() {
		if (mSoundPool != null) {
			mSoundPool.release();
		}

		if (!mSoundsSet.isEmpty()) {
			mSoundsSet.clear();
		}

		mStreamIdBySoundIdList.clear();
		stopLongSound();
	}

	public void autoPause() {
		if (mSoundPool != null) {
			mSoundPool.autoPause();
		}
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			mLongSoundPaused = true;
		}
	}

	public void autoResume() {
		if (mSoundPool != null) {
			mSoundPool.autoResume();
		}
		// mMediaPlayer is non-null whenever this flag is set, since stopLongSound clears both
		// together.
		if (mLongSoundPaused) {
			mMediaPlayer.start();
			mLongSoundPaused = false;
		}
	}
}
