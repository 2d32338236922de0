/*
 * Static helpers reached through UnityPlayer.currentActivity: the public DCIM and Pictures paths,
 * a media-scanner request for one saved file, a check that external-storage read permission is
 * granted, and a launch of the app-details settings screen for a package.
 */
package jp.ne.obbelor.unityplugin;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import com.unity3d.player.UnityPlayer;

public class PhotoManager{
	
	public static String GetDcimPath()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
	}

	public static String GetPicturesPath()
	{
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
	}
	
	public static void ScanFile(String filePath)
	{
		// The null MIME types and null callback mean the scan runs in the background and this
		// method returns at once.
		MediaScannerConnection.scanFile(UnityPlayer.currentActivity.getApplicationContext(),
			new String[] {filePath},
			null,
			null);
	}

	public static boolean CheckPermission()
	{
		int hasReadExternalStoragePermission = UnityPlayer.currentActivity.getApplicationContext()
				.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
		return hasReadExternalStoragePermission == PackageManager.PERMISSION_GRANTED;
	}

	public static void OpenSetting(String packageName)
	{
		Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + packageName));
		// This flag is required because startActivity is called on the application context rather
		// than on an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.getApplicationContext().startActivity(intent);
	}
}
