package com.torvelix.BlueMobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/**
 * Drives the app as a user does: starts it from the launcher and allows its permissions.
 */
class AppRun {

	static BluetoothChatHome startHome() {
		BluetoothChatHome home = Robolectric.buildActivity(BluetoothChatHome.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		idle();
		while (shadowOf(home).getNextStartedActivity() != null) {
			// only what the user does next is looked at
		}
		return home;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
