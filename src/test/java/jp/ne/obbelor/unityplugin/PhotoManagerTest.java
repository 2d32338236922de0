/*
 * Tests PhotoManager's static calls through Robolectric's shadows, with no device: the public
 * photo folder paths, a media scan request, the read-storage permission check and the intent that
 * opens an app's settings page. Before each test the stub Unity activity is built and created, so
 * UnityPlayer.currentActivity is set before any call.
 */
package jp.ne.obbelor.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PhotoManagerTest {
	@Before
	public void startUnity() {
		Robolectric.buildActivity(UnityPlayerActivity.class).setup();
	}

	@Test
	public void givesPublicPhotoFolders() {
		assertTrue(PhotoManager.GetDcimPath().endsWith("/DCIM"));
		assertTrue(PhotoManager.GetPicturesPath().endsWith("/Pictures"));
	}

	@Test
	public void scansTheSavedFile() {
		PhotoManager.ScanFile("/sdcard/DCIM/shot.png");
		// Robolectric's scanner shadow records the requested paths instead of scanning, so the set
		// holds exactly this one path.
		assertEquals(Collections.singleton("/sdcard/DCIM/shot.png"), ShadowMediaScannerConnection.getSavedPaths());
	}

	@Test
	public void permissionIsTrueOnlyOnceReadIsGranted() {
		// Under Robolectric the app holds no runtime permissions until one is granted, so the
		// check must be false before the grant below.
		assertFalse(PhotoManager.CheckPermission());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		assertTrue(PhotoManager.CheckPermission());
	}

	@Test
	public void opensTheAppsSettingsInANewTask() {
		PhotoManager.OpenSetting("jp.ne.obbelor.nyankatsu");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.getAction());
		assertEquals("package:jp.ne.obbelor.nyankatsu", intent.getDataString());
		// The flag is tested as one bit, since other flags may also be set on the intent.
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}
}
