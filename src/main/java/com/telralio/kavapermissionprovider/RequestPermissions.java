/*
 * Asks the user for Android runtime permissions on behalf of a Unity object and reports granted or
 * denied with the request code. The static entry moves to the UI thread; below API 23 it reports
 * granted at once, otherwise it packs the arguments into a Bundle and adds a view-less fragment of
 * this class. When the fragment creates its view it unpacks the Bundle into its fields and starts
 * the system request. onRequestPermissionsResult then reads those fields, sends the callback and
 * pops the fragment off the back stack.
 */
package com.telralio.kavapermissionprovider;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;

public class RequestPermissions extends Fragment {

	/**
	 * Bundle keys shared by runRequestPermissions, which writes them, and onCreateView, which
	 * reads them back.
	 */
	private static final String GameObject = "GameObject";
	private static final String RequestCode = "RequestCode";
	private static final String Permissions = "Permissions";
	private static final String Callbacks = "Callbacks";

	/**
	 * Filled in onCreateView and read in onRequestPermissionsResult, so the result handler relies
	 * on onCreateView having run first.
	 */
	private String m_GameObject;
	private int m_RequestCode;
	private String[] m_Callbacks;

	/**
	 * Ordinals index the callbacks array: 0 granted, 1 denied, so the array needs at least two
	 * entries.
	 */
	private enum OnRequestPermissionsCallbackIndex {
		OnRequestPermissionsGranted,			// callback for when all permissions were granted
		OnRequestPermissionsDenied,				// callback for when any of the permissions was denied
	}


	public static void requestPermissions(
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
				runRequestPermissions(unityActivity, gameObject, requestCode, permissions, callbacks);
			}
		});
	}

	private static void runRequestPermissions(
		final Activity unityActivity,
		final String gameObject,
		final int requestCode,
		final String[] permissions,
		final String[] callbacks)
	{
		// Before API 23 permissions come with the install, so no fragment or dialog is needed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
		{
			/* pre-Marshmallow */

			UnityPlayer.UnitySendMessage(
				gameObject,
				callbacks[OnRequestPermissionsCallbackIndex.OnRequestPermissionsGranted.ordinal()],
				String.valueOf(requestCode));
		}
		else
		{
			/* Marshmallow */

			Bundle fragmentBundle = new Bundle();
			// Arguments travel in a Bundle set on the fragment because the framework can recreate
			// a fragment through its no-arg constructor and keeps its arguments.
			fragmentBundle.putString(GameObject, gameObject);
			fragmentBundle.putInt(RequestCode, requestCode);
			fragmentBundle.putStringArray(Permissions, permissions);
			fragmentBundle.putStringArray(Callbacks, callbacks);

			RequestPermissions permissionsFragment = new RequestPermissions();
			permissionsFragment.setArguments(fragmentBundle);

			FragmentManager fragmentManager = unityActivity.getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Added with no container, so the fragment shows nothing; its tag is the canonical
			// name of CheckPermissions, not of this class.
			fragmentTransaction.add(permissionsFragment, CheckPermissions.class.getCanonicalName());
			// Putting the transaction on the back stack is what lets popBackStack in the result
			// handler remove this fragment.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		}
	}

	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		Bundle fragmentBundle = getArguments();
		if (fragmentBundle != null)
		{
			m_GameObject = fragmentBundle.getString(GameObject);
			m_RequestCode = fragmentBundle.getInt(RequestCode);
			String[] permissions = fragmentBundle.getStringArray(Permissions);
			m_Callbacks = fragmentBundle.getStringArray(Callbacks);

			if (permissions != null)
			{
				// Shows the system dialog; the answer comes back to this fragment's
				// onRequestPermissionsResult.
				requestPermissions(permissions, m_RequestCode);
			}
			else
			{
				// A missing permissions array is reported as denied at once and no request is
				// made.
				UnityPlayer.UnitySendMessage(
					m_GameObject,
					m_Callbacks[OnRequestPermissionsCallbackIndex.OnRequestPermissionsDenied.ordinal()],
					String.valueOf(m_RequestCode));
			}
		}

		// The base Fragment returns null here, leaving this fragment without a view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onRequestPermissionsResult(
		int requestCode,
		@NonNull String[] permissions,
		@NonNull int[] grantResults)
	{
		// Results for any other request code skip the callback and the pop but still reach the
		// base class.
		if (requestCode == m_RequestCode)
		{
			boolean permissionGranted = grantResults.length > 0;

			// One denial is enough to report denied; an empty results array (a cancelled request)
			// counts as denied.
			for (int grantResult : grantResults)
			{
				if (grantResult != PackageManager.PERMISSION_GRANTED)
				{
					permissionGranted = false;
					break;
				}
			}

			// For grantResults [GRANTED, DENIED] this picks index 1, the denied callback; for
			// [GRANTED] it picks index 0.
			String callback = (permissionGranted) ?
				m_Callbacks[OnRequestPermissionsCallbackIndex.OnRequestPermissionsGranted.ordinal()] :
				m_Callbacks[OnRequestPermissionsCallbackIndex.OnRequestPermissionsDenied.ordinal()];

			UnityPlayer.UnitySendMessage(m_GameObject, callback, String.valueOf(requestCode));

			// Popping the back stack undoes the add transaction, removing this fragment once it
			// has reported.
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			fragmentManager.popBackStack();
		}

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
