/*
 * Reports to a Unity object whether a set of Android runtime permissions is already held, without
 * ever prompting the user. The public entry moves onto the activity's UI thread and hands off to a
 * private worker. The worker picks one of three callback names from the caller's array by enum
 * ordinal and sends the request code back through UnitySendMessage.
 */
package com.telralio.kavapermissionprovider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class CheckPermissions {

	/**
	 * Ordinals give positions in the callbacks array: 0 granted, 1 denied, 2 denied previously, so
	 * reordering these constants changes which Unity method is called.
	 */
	private enum OnCheckPermissionsCallbackIndex {
		OnCheckPermissionsGranted,				// callback for when the permission was granted
		OnCheckPermissionsDenied,				// callback for when the permission was denied
		OnCheckPermissionsDeniedPreviously,		// callback for when the permission was denied previously
	}

	public static void checkPermissions(
		final String gameObject,
		final int requestCode,
		final String[] permissions,
		final String[] callbacks)
	{
		final Activity unityActivity = UnityPlayer.currentActivity;

		unityActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				runCheckPermissions(unityActivity, gameObject, requestCode, permissions, callbacks);
			}
		});
	}


	@SuppressLint("NewApi")
	private static void runCheckPermissions(
		final Activity unityActivity,
		final String gameObject,
		final int requestCode,
		final String[] permissions,
		final String[] callbacks)
	{
		// The callbacks array needs at least three entries or this throws
		// ArrayIndexOutOfBoundsException, even on older devices that only use the first.
		String onCheckPermissionsGrantedCallback = callbacks[OnCheckPermissionsCallbackIndex.OnCheckPermissionsGranted.ordinal()];
		String onCheckPermissionsDeniedCallback = callbacks[OnCheckPermissionsCallbackIndex.OnCheckPermissionsDenied.ordinal()];
		String onCheckPermissionsDeniedPreviouslyCallback = callbacks[OnCheckPermissionsCallbackIndex.OnCheckPermissionsDeniedPreviously.ordinal()];

		// Below API 23 permissions are granted at install time, so the granted callback fires
		// without any check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			/* pre-Marshmallow */

			UnityPlayer.UnitySendMessage(gameObject, onCheckPermissionsGrantedCallback, String.valueOf(requestCode));

			return;
		}
		else
		{
			/* Marshmallow */

			boolean permissionGranted = true;
			boolean userRequestedPermissionBefore = false;
			// An empty permissions array leaves permissionGranted true and reports granted. For [A
			// missing without rationale, B missing with rationale] the loop ends with granted
			// false and previously true.
			for (String permission : permissions)
			{
				if (unityActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
				{
					permissionGranted = false;

					// A rationale is normally wanted after the user has refused this permission
					// before, which is what marks the denied-previously case and ends the scan
					// early.
					if (unityActivity.shouldShowRequestPermissionRationale(permission))
					{
						userRequestedPermissionBefore = true;
						break;
					}
				}
			}

			if (permissionGranted)
			{
				UnityPlayer.UnitySendMessage(gameObject, onCheckPermissionsGrantedCallback, String.valueOf(requestCode));
			}
			else if (userRequestedPermissionBefore == false)
			{
				// Reached when something is missing but no missing permission wants a rationale,
				// such as one never requested yet.
				UnityPlayer.UnitySendMessage(gameObject, onCheckPermissionsDeniedCallback, String.valueOf(requestCode));
			}
			else
			{
				// denied previously

				UnityPlayer.UnitySendMessage(gameObject, onCheckPermissionsDeniedPreviouslyCallback, String.valueOf(requestCode));
			}
		}
	}
}
