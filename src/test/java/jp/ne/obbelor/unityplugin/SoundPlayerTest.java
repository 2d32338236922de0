/*
 * Tests SoundPlayer's short sounds and its long music with Robolectric. Short sounds go through
 * the device shadow of SoundPool, whose streams and stopped records are read back. Music goes
 * through ShadowMediaPlayer. Both are reached by reading the private fields mSoundPool and
 * mMediaPlayer. Load completion is posted to the main looper, so tests idle it before a sound
 * counts as loaded and before music is expected to play.
 */
package jp.ne.obbelor.unityplugin;

import static jp.ne.obbelor.unityplugin.UnityGameExample.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import shadows.ShadowDeviceSoundPool;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
	private SoundPlayer player;

	@Before
	public void startUnity() {
		// Every source reports a 1000 ms duration and no preparation delay, so any asset can be
		// prepared and completes after one second of looper time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
		player = new SoundPlayer((UnityPlayerActivity) UnityPlayer.currentActivity);
		// The argument bounds how many streams are tracked: with 2, the third play stops stream 1.
		player.SoundInit(4);
	}

	private ShadowDeviceSoundPool pool() throws Exception {
		return Shadow.extract(field(player, "mSoundPool"));
	}

	private MediaPlayer music() throws Exception {
		return field(player, "mMediaPlayer");
	}

	/**
	 * Idling runs the posted load-complete callback, so the returned id is playable.
	 */
	private int loaded(String asset) {
		int id = player.loadSound(asset);
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	@Test
	public void soundIsPlayableOnlyFromLoadCompleteToUnload() throws Exception {
		int id = player.loadSound("effect.wav");
		assertNotEquals(0, id);
		player.playSound(id, 0);
		// The callback has not run yet, so the id is not loaded and the play starts no stream.
		assertTrue(pool().streams.isEmpty());

		shadowOf(Looper.getMainLooper()).idle();
		player.playSound(id, 0);
		assertEquals(1, pool().streams.size());

		player.unloadSound(id);
		player.playSound(id, 0);
		assertEquals(1, pool().streams.size());
	}

	@Test
	public void playsAtTheSetVolume() throws Exception {
		int id = loaded("effect.wav");
		player.setVolume(0.5f);
		player.playSound(id, 2);
		// The shadow numbers streams from 1, so the only play is key 1.
		ShadowDeviceSoundPool.Playback playback = pool().streams.get(1);
		assertEquals(id, playback.soundId);
		assertEquals(0.5f, playback.leftVolume, 0f);
		assertEquals(2, playback.loop);
	}

	@Test
	public void stopSoundStopsEveryStreamOfThatSoundOnly() throws Exception {
		int first = loaded("effect.wav");
		int second = loaded("music.wav");
		player.playSound(first, 0);
		player.playSound(second, 0);
		player.playSound(first, 0);
		player.stopSound(first);
		// Streams 1 and 3 belong to the first sound. Stream 2, of the second sound, is not
		// stopped.
		assertEquals(Arrays.asList(1, 3), pool().stopped);
	}

	@Test
	public void musicPlaysLoopingAtTheSetVolumeUntilStopped() throws Exception {
		player.setVolume(0.3f);
		player.playLongSound("music.wav", -1);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowMediaPlayer music = shadowOf(music());
		assertTrue(music().isPlaying());
		assertTrue(music().isLooping());
		assertEquals(0.3f, music.getLeftVolume(), 0f);

		player.stopLongSound();
		assertEquals(ShadowMediaPlayer.State.END, music.getState());
		assertNull(music());
	}

	@Test
	public void autoPauseAndResumeTheMusic() throws Exception {
		player.playLongSound("music.wav", -1);
		// ASSERT makes the shadow fail on any call MediaPlayer forbids in the current state, so
		// the resume, pause and resume must each be legal where they happen.
		shadowOf(music()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		player.autoResume();
		shadowOf(Looper.getMainLooper()).idle();
		player.autoPause();
		assertFalse(music().isPlaying());
		player.autoResume();
		assertTrue(music().isPlaying());
	}

	@Test
	public void releaseForgetsSoundsAndStopsMusic() throws Exception {
		int id = loaded("effect.wav");
		player.playSound(id, 0);
		player.playLongSound("music.wav", -1);
		player.releaseSound();
		player.playSound(id, 0);
		assertEquals(1, pool().streams.size());
		assertNull(music());
	}

	@Test
	public void refusesMissingAssetsAndIdsNotLoaded() throws Exception {
		assertEquals(0, player.loadSound("missing.wav"));
		player.playSound(0, 0);
		assertTrue(pool().streams.isEmpty());
		// Two entries are expected under this tag after the two refused calls.
		assertEquals(2, ShadowLog.getLogsForTag("SoundPluginUnity").size());
	}

	@Test
	public void oldestStreamIsStoppedWhenMaxStreamsAreTracked() throws Exception {
		player.SoundInit(2);
		int id = loaded("effect.wav");
		player.playSound(id, 0);
		player.playSound(id, 0);
		assertTrue(pool().stopped.isEmpty());
		player.playSound(id, 0);
		// Trace with a limit of 2: the first two plays get streams 1 and 2 and nothing is stopped,
		// then the third play stops stream 1, the oldest.
		assertEquals(Collections.singletonList(1), pool().stopped);
	}

	@Test
	public void laterTrackReplacesTheFirstAndPlaysOnce() throws Exception {
		player.playLongSound("music.wav", -1);
		MediaPlayer first = music();
		player.playLongSound("music.wav", 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The first player is released (END) when the second track starts. Loop 0 plays the new
		// track once.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(music().isPlaying());
		assertFalse(music().isLooping());
	}

	@Test
	public void musicIsReleasedWhenItCompletes() throws Exception {
		player.playLongSound("music.wav", 0);
		// Two seconds of looper time pass the 1000 ms duration, so completion fires and the field
		// becomes null.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(music());
	}
}
