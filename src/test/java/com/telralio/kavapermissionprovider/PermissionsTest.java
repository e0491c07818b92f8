/*
 * Runs the permission plug-in under Robolectric and asserts which Unity callback each call
 * produces, reading the results from the log lines that UnityPlayer writes under the "Unity" tag.
 * Each test installs a fresh activity as UnityPlayer.currentActivity and calls checkPermissions or
 * requestPermissions. For requests, it answers the system dialog through UnityHostExample.answer.
 * received() must run after the calls under test, because it flushes the main looper and then
 * clears the log.
 */
package com.telralio.kavapermissionprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {

	private static final String Camera = Manifest.permission.CAMERA;
	private static final String Audio = Manifest.permission.RECORD_AUDIO;
	private static final int Granted = PackageManager.PERMISSION_GRANTED;

	private Activity activity;

	@Before
	public void setUp()
	{
		// setup() takes the activity through create, start and resume, so the plug-in can attach
		// fragments to it and start the permission dialog from it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	/** What Unity received, one "GameObject method requestCode" entry a message. */
	private List<String> received()
	{
		// Idling first runs anything posted to the main thread, so pending messages are logged
		// before the log is read, and clearing afterwards makes each call return only what arrived
		// since the previous one; "UnitySendMessage Receiver OnGranted 1" becomes "Receiver
		// OnGranted 1".
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
		{
			messages.add(item.msg.replace("UnitySendMessage ", ""));
		}
		ShadowLog.clear();
		return messages;
	}

	private void check(int requestCode, String... permissions)
	{
		CheckPermissions.checkPermissions("Receiver", requestCode, permissions, UnityHostExample.Callbacks);
	}

	@Test
	public void checkSendsGrantedDeniedOrDeniedPreviously()
	{
		// Camera is granted outright, so check 1 expects OnGranted. Check 2 expects OnDenied
		// because one of its two permissions, Audio, is not granted.
		shadowOf(activity.getApplication()).grantPermissions(Camera);
		check(1, Camera);
		check(2, Camera, Audio);
		// A rationale flag on a permission that is not granted makes check 3 expect
		// OnDeniedPreviously, even though Audio beside it carries no flag.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
		check(3, Audio, Manifest.permission.READ_CONTACTS);

		assertEquals(Arrays.asList("Receiver OnGranted 1", "Receiver OnDenied 2", "Receiver OnDeniedPreviously 3"), received());
	}

	@Test
	public void requestSendsTheSystemsAnswerAndPopsItself()
	{
		RequestPermissions.requestPermissions("Receiver", 7, new String[] { Camera, Audio }, UnityHostExample.Callbacks);
		UnityHostExample.answer(activity, Arrays.asList(Camera, Audio));

		assertEquals(Collections.singletonList("Receiver OnGranted 7"), received());
		// An empty back stack shows that the request fragment removed itself once the answer
		// arrived.
		assertEquals(0, activity.getFragmentManager().getBackStackEntryCount());

		RequestPermissions.requestPermissions("Receiver", 8, new String[] { Camera, Manifest.permission.READ_CONTACTS }, UnityHostExample.Callbacks);
		// Only Camera of the two requested permissions is granted, so the whole request expects
		// OnDenied.
		UnityHostExample.answer(activity, Collections.singletonList(Camera));

		assertEquals(Collections.singletonList("Receiver OnDenied 8"), received());

		// A cancelled dialog answers with empty arrays.
		RequestPermissions.requestPermissions("Receiver", 9, new String[] { Camera }, UnityHostExample.Callbacks);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).receiveResult(shadowOf(activity).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

		assertEquals(Collections.singletonList("Receiver OnDenied 9"), received());
	}

	@Test
	public void requestDeniesNullPermissionsAndIgnoresAnotherRequestCode()
	{
		// A null permission array expects OnDenied at once, with no dialog started.
		RequestPermissions.requestPermissions("Receiver", 10, null, UnityHostExample.Callbacks);

		assertEquals(Collections.singletonList("Receiver OnDenied 10"), received());
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());

		RequestPermissions.requestPermissions("Receiver", 7, new String[] { Camera }, UnityHostExample.Callbacks);
		shadowOf(Looper.getMainLooper()).idle();
		Fragment fragment = activity.getFragmentManager().findFragmentByTag(CheckPermissions.class.getCanonicalName());
		// The pending request has code 7, so an answer for code 9 expects no message, and the
		// fragment stays attached to wait for its own answer.
		fragment.onRequestPermissionsResult(9, new String[] { Camera }, new int[] { Granted });

		assertEquals(Collections.emptyList(), received());
		assertTrue(fragment.isAdded());
	}

	@Test
	public void belowApi23BothSendGrantedAtOnce()
	{
		int sdk = Build.VERSION.SDK_INT;
		// Level 22 is below the runtime-permission model introduced in API 23. The finally block
		// restores the real level so that later tests see it unchanged.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try
		{
			check(1, Camera);
			RequestPermissions.requestPermissions("Receiver", 2, new String[] { Camera }, UnityHostExample.Callbacks);
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}

		assertEquals(Arrays.asList("Receiver OnGranted 1", "Receiver OnGranted 2"), received());
		// No dialog was started, so the request was also answered without asking.
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}
}
