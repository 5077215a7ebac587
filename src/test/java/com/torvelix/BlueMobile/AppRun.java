package com.torvelix.BlueMobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.Date;

import LorreLor.EncoderTester;

/**
 * Drives the app as a user does: starts it from the launcher and allows its permissions.
 */
class AppRun {

	static BluetoothChatHome startHome() {
		return startHome(null);
	}

	static BluetoothChatHome startHome(Intent intent) {
		// a new process: the app's shared state starts over
		Globals.report = new ReportDetails();
		Globals.resetAutoID = false;
		Globals.mChatService = null;
		Globals.deviceWorkingMode = DeviceInfo.DeviceModeType.Ecg;
		BluetoothChat.simulatorEnabled = false;
		BluetoothChatHome home = Robolectric.buildActivity(BluetoothChatHome.class, intent).setup().get();
		allowPermissions(home);
		while (shadowOf(home).getNextStartedActivity() != null) {
			// only what the user does next is looked at
		}
		return home;
	}

	/**
	 * Stores a test of the given patient with pages of 10 seconds from the simulator file, as a
	 * recording stores it, and leaves it in Globals.report.
	 */
	static void storeTest(String fileName, String lastName, Date birthDate, int pages) {
		Globals.report.FileName = fileName;
		Globals.report.FirstName = "Ann";
		Globals.report.LastName = lastName;
		Globals.report.PatientID = "ID-" + fileName;
		Globals.report.Sex = "Female";
		Globals.report.BirthDate = birthDate;
		Globals.report.TestDate = new Date();
		Globals.report.SampleRate = 500;
		Globals.report.HorizontalScale = 25;
		Globals.report.VerticalScale = 10;
		Globals.report.ECG_DEVICE = "Simulator";
		Globals.report.APP_VERSION = "1.0";
		Globals.dbHelper.saveEcgData(Globals.report);
		short[][] file = EncoderTester.readBinFileForAndroid(BinaryFile.readEcgWaves("simulator.bin"));
		float[][] page = new float[12][5000];
		for (int lead = 0; lead < 12; lead++) {
			for (int i = 0; i < 5000; i++) {
				page[lead][i] = file[lead][i];
			}
		}
		for (int i = 0; i < pages; i++) {
			Globals.dbHelper.saveRawData(page, 0, fileName);
		}
	}

	/** Answers the app's permission request as a user tapping Allow. */
	static void allowPermissions(BluetoothChatHome home) {
		ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] granted = new int[request.requestedPermissions.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
