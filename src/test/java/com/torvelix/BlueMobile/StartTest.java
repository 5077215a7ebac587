/*
 * Robolectric tests of the home activity: what a fresh start leaves behind (labels, the
 * device-selection dialog, an emptied storage folder, seeded remarks and empty test tables), which
 * activity each home button opens, that the process is killed only when the activity really
 * finishes, and that the saved language preference is applied.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void homeScreenAfterPermissions() throws Exception {
		// A leftover file is planted in the storage folder before start, so the test can prove the
		// folder is emptied rather than just created.
		File storage = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "TorvelixMedical");
		File old = new File(storage, "old/left.pdf");
		old.getParentFile().mkdirs();
		old.createNewFile();

		BluetoothChatHome home = AppRun.startHome();

		assertEquals("Torvelix Mobile ECG", ((TextView) home.findViewById(R.id.lblAppName)).getText().toString());
		assertEquals("Ver : 1.0", ((TextView) home.findViewById(R.id.lblAppVer)).getText().toString());
		// getLatestAlertDialog gives the last dialog shown, so the device-selection dialog must be
		// the newest one open once start-up ends.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ECG device selection", shadowOf(dialog).getTitle().toString());
		// the storage folder is emptied and made again at each start
		assertTrue(storage.isDirectory());
		assertFalse(old.exists());
		// Ordered by id, position 1 is the second row; 15 rows are seeded while Tests and ecgData
		// stay empty.
		Cursor remarks = Globals.db.rawQuery("SELECT remark FROM remarks ORDER BY id", null);
		assertEquals(15, remarks.getCount());
		remarks.moveToPosition(1);
		assertEquals("normal", remarks.getString(0));
		assertEquals(0, Globals.db.rawQuery("SELECT * FROM Tests", null).getCount());
		assertEquals(0, Globals.db.rawQuery("SELECT * FROM ecgData", null).getCount());

		home.findViewById(R.id.btnNewTest).performClick();
		// getNextStartedActivity removes the intent it returns, so each check sees only the
		// activity started by the click just before it.
		assertEquals(PatientDetails.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.btnSettings).performClick();
		assertEquals(Settings.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.btnFilesViewer).performClick();
		assertEquals(FilesViewer.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void turningTheDeviceKeepsTheAppAndLeavingEndsIt() {
		// setup() runs the activity through create, start and resume before the configuration
		// change.
		ActivityController<BluetoothChatHome> controller = Robolectric.buildActivity(BluetoothChatHome.class).setup();
		Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		// Whether the activity is recreated or only told of the change, rotating it must not kill
		// the process.
		controller.configurationChange(turned);
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		// finish() comes before destroy so the activity is finishing; the kill is expected only in
		// that case.
		controller.get().finish();
		controller.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void homeScreenIsInTheSavedLanguage() {
		// commit() writes at once, so the language is saved before the activity reads it; "iw" is
		// Java's legacy code for Hebrew.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("key_language", "iw").commit();
		BluetoothChatHome home = AppRun.startHome();
		// The new-test button is a ViewGroup whose first child holds its label, expected in Hebrew
		// here.
		assertEquals("בדיקה חדשה", ((TextView) ((ViewGroup) home.findViewById(R.id.btnNewTest)).getChildAt(0)).getText().toString());
	}
}
