/*
 * Runs each PhotoManager and SoundPlayer call once, in the order a game would use them, and prints
 * the results. The sound pool and music player are read out of SoundPlayer's private fields
 * through the reflective field helper, which SoundPlayerTest also imports. Pending loads and music
 * are let through by idling the main looper before their results are read.
 */
package jp.ne.obbelor.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.lang.reflect.Field;

import shadows.ShadowDeviceSoundPool;

/**
 * The Unity game's part, to try the plug-in: it starts Unity's activity (the stand-in) and calls
 * each job as the game's C# does, printing what each gives back. Not part of the test run:
 * mvn test -Dtest=UnityGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {
	@Test
	public void run() throws Exception {
		// Sends Robolectric's log output to the console next to the printed results.
		ShadowLog.stream = System.out;
		// A 60-second track, so the music is still playing through the pause and resume below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Robolectric.setupActivity(UnityPlayerActivity.class);
		ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());

		System.out.println("GetDcimPath: " + PhotoManager.GetDcimPath());
		System.out.println("GetPicturesPath: " + PhotoManager.GetPicturesPath());
		PhotoManager.ScanFile(PhotoManager.GetDcimPath() + "/shot.png");
		System.out.println("ScanFile asked to scan: " + ShadowMediaScannerConnection.getSavedPaths());
		System.out.println("CheckPermission: " + PhotoManager.CheckPermission());
		PhotoManager.OpenSetting("jp.ne.obbelor.nyankatsu");
		System.out.println("OpenSetting started: "
				+ shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().toUri(0));

		SoundPlayer sound = new SoundPlayer((UnityPlayerActivity) UnityPlayer.currentActivity);
		sound.SoundInit(4);
		int effect = sound.loadSound("effect.wav");
		System.out.println("loadSound(effect.wav): " + effect);
		// Prints 0, the value loadSound gives for an asset it can't open, as SoundPlayerTest also
		// checks.
		System.out.println("loadSound(missing.wav): " + sound.loadSound("missing.wav"));
		// Runs the posted load callbacks. A playSound before this would start nothing.
		mainLooper.idle();
		ShadowDeviceSoundPool pool = Shadow.extract(field(sound, "mSoundPool"));
		sound.setVolume(0.8f);
		sound.playSound(effect, 0);
		System.out.println("playSound started streams: " + pool.streams);

		sound.playLongSound("music.wav", -1);
		mainLooper.idle();
		MediaPlayer music = field(sound, "mMediaPlayer");
		System.out.println("playLongSound plays: " + music.isPlaying() + ", loops: " + music.isLooping());
		sound.autoPause();
		System.out.println("autoPause, music plays: " + music.isPlaying());
		sound.autoResume();
		System.out.println("autoResume, music plays: " + music.isPlaying());

		sound.stopSound(effect);
		System.out.println("stopSound stopped streams: " + pool.stopped);
		sound.unloadSound(effect);
		sound.playSound(effect, 0);
		// Still 1: the earlier play is the only stream, since the unloaded id is refused.
		System.out.println("unloadSound, then playSound started streams: " + pool.streams.size());
		sound.releaseSound();
		System.out.println("releaseSound, music released: " + (field(sound, "mMediaPlayer") == null));
	}

	/**
	 * Looks the field up on the owner's own class only, because getDeclaredField skips
	 * superclasses. The unchecked cast takes whatever type the caller assigns, so a wrong type
	 * fails at that assignment with a ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	static <T> T field(Object owner, String name) throws ReflectiveOperationException {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(owner);
	}
}
