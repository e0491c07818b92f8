/*
 * Plays a whole check, request, answer and check round against the plug-in, driven by the
 * permissions, grant and rationale system properties, and prints every Unity message to standard
 * output. With the defaults it checks CAMERA with code 1, requests it with code 2, denies it
 * because grant is empty, and checks again with code 3. PermissionsTest reuses Callbacks and
 * answer(), so its assertions go through the same dialog reply.
 */
package com.telralio.kavapermissionprovider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part, which can't run here: starts an activity, calls the plug-in as Unity's C#
 * does, and answers the system's permission dialog as the person would.
 * Input: system properties permissions, grant and rationale, each a comma-separated list.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	/**
	 * Callback method names handed to the plug-in. The tests expect them to be used, in this
	 * order, for granted, denied and denied previously.
	 */
	static final String[] Callbacks = { "OnGranted", "OnDenied", "OnDeniedPreviously" };

	@Test
	public void run()
	{
		String[] permissions = property("permissions", "android.permission.CAMERA");
		List<String> grant = Arrays.asList(property("grant", ""));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// Routing ShadowLog to System.out makes the logged Unity messages visible when the test is
		// run by hand.
		ShadowLog.stream = System.out;
		for (String permission : property("rationale", ""))
		{
			shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
		}

		CheckPermissions.checkPermissions("PermissionReceiver", 1, permissions, Callbacks);
		RequestPermissions.requestPermissions("PermissionReceiver", 2, permissions, Callbacks);
		answer(activity, grant);

		CheckPermissions.checkPermissions("PermissionReceiver", 3, permissions, Callbacks);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answers the pending permission request as the system does, granting those in grant. */
	static void answer(Activity activity, List<String> grant)
	{
		// Idling runs anything posted to the main thread, so the permission request has been
		// started before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
		String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		int[] results = new int[names.length];
		for (int i = 0; i < names.length; i++)
		{
			// Each requested name is granted only if it is listed in grant; for example, names
			// [CAMERA, RECORD_AUDIO] with grant [CAMERA] give [GRANTED, DENIED].
			results[i] = grant.contains(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
		}
		// Recording the grants in the application as well makes later checks agree with this
		// answer.
		shadowOf(activity.getApplication()).grantPermissions(grant.toArray(new String[0]));
		Intent reply = new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, reply);
		// Idling again delivers anything posted while the result was handled, so it reaches the
		// log.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String[] property(String name, String fallback)
	{
		String value = System.getProperty(name, fallback);
		// "".split(",") yields one empty string, so an empty value maps to an empty array instead
		// of a blank permission name; "a,b" gives two entries.
		return value.isEmpty() ? new String[0] : value.split(",");
	}
}
