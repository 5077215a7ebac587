/*
 * Covers the Settings screen opened from the home screen's settings button. It checks list and
 * text preference summaries and their effect on the report once the activity is destroyed. It also
 * covers the remarks editor, the choice of two QTc methods, resetting automatic patient IDs,
 * switching language and picking an export folder. setUp stores an FTP password before Settings
 * opens so its masked summary can be checked. The click and press helpers run the looper after
 * acting so that posted work completes.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private BluetoothChatHome home;
	private ActivityController<Settings> controller;
	private Settings settings;

	@Before
	public void setUp() {
		home = AppRun.startHome();
		Globals.sharedPref.edit().putString("ftp_password", "secret").commit();
		home.findViewById(R.id.btnSettings).performClick();
		controller = Robolectric.buildActivity(Settings.class, shadowOf(home).getNextStartedActivity()).setup();
		settings = controller.get();
	}

	private void click(String key) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
		AppRun.idle();
	}

	private AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		AppRun.idle();
	}

	@Test
	public void preferencesShowTheirValuesAndReachTheReport() {
		assertEquals("3 x 4 leads with rhythm strip", settings.findPreference("key_report_type").getSummary());
		// The password summary is masked rather than showing the stored value.
		assertEquals("******", settings.findPreference("ftp_password").getSummary());
		((ListPreference) settings.findPreference("key_report_type")).setValue("2");
		assertEquals("12 leads", settings.findPreference("key_report_type").getSummary());
		EditTextPreference clinic = (EditTextPreference) settings.findPreference("clinic_name_key");
		EditText typing = clinic.getEditText();
		// The clinic name field drops the # character, so typing N, #, C leaves NC.
		typing.append("N");
		typing.append("#");
		typing.append("C");
		assertEquals("NC", typing.getText().toString());
		clinic.setText("North Clinic");
		((ListPreference) settings.findPreference("key_electricity_filter")).setValue("60");
		assertEquals("North Clinic", clinic.getSummary());
		assertEquals("60 Hz", settings.findPreference("key_electricity_filter").getSummary());

		// Clinic name and filter are checked on the report after the activity is paused, stopped
		// and destroyed.
		controller.pause().stop().destroy();
		assertEquals("North Clinic", Globals.report.ClinicName);
		assertEquals("60", Globals.report._5060FilterEx);
		assertEquals("2", Globals.sharedPref.getString("key_report_type", ""));
	}

	@Test
	public void remarksAreAddedEditedAndDeleted() {
		click("key_editRemarks");
		AlertDialog editor = dialog();
		ListView remarks = (ListView) editor.findViewById(R.id.lstRemarks);
		// The editor starts with the 15 predefined remarks.
		assertEquals(15, remarks.getAdapter().getCount());

		editor.findViewById(R.id.btn_add_remarks_editor).performClick();
		// Confirming an empty remark is refused with a toast and adds nothing.
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("No Text, Please enter the remark", ShadowToast.getTextOfLatestToast());
		editor.findViewById(R.id.btn_add_remarks_editor).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("QT prolonged");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(16, remarks.getAdapter().getCount());
		assertTrue(Globals.dbHelper.getPhysicianRemarks().contains("QT prolonged"));

		remarks.setItemChecked(15, true);
		editor.findViewById(R.id.btn_edit_remarks_editor).performClick();
		((EditText) shadowOf(dialog()).getView()).setText("QT long ");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("QT long", ((RemarkItemData) remarks.getAdapter().getItem(15)).remark);

		// Deleting the checked row at index 1 removes the normal remark and brings the count back
		// to 15.
		remarks.setItemChecked(1, true);
		editor.findViewById(R.id.btn_delete_remarks_editor).performClick();
		assertEquals(15, remarks.getAdapter().getCount());
		assertFalse(Globals.dbHelper.getPhysicianRemarks().contains("normal"));
	}

	@Test
	public void qtcMethodsMustDiffer() {
		click("key_qtc_calc_method");
		AlertDialog methods = dialog();
		// Defaults are Bazett first and Fridericia second.
		assertTrue(((RadioButton) methods.findViewById(R.id.radio_first_bazett)).isChecked());
		assertTrue(((RadioButton) methods.findViewById(R.id.radio_second_fridericia)).isChecked());
		((RadioButton) methods.findViewById(R.id.radio_first_hodges)).setChecked(true);
		((RadioButton) methods.findViewById(R.id.radio_second_hodges)).setChecked(true);
		// The same method on both sides is rejected with a toast and the dialog stays open.
		press(methods, AlertDialog.BUTTON_POSITIVE);
		assertEquals("You can't select the same method twice.", ShadowToast.getTextOfLatestToast());
		assertTrue(methods.isShowing());
		((RadioButton) methods.findViewById(R.id.radio_second_framingham)).setChecked(true);
		press(methods, AlertDialog.BUTTON_POSITIVE);
		assertFalse(methods.isShowing());
		assertEquals("Hodges", Globals.sharedPref.getString("key_first_calc_method", ""));
		assertEquals("Framingham", Globals.sharedPref.getString("key_second_calc_method", ""));
	}

	@Test
	public void resetStartsANewGroupOfAutomaticIds() throws Exception {
		AppRun.storeTest("50001", "Lee", new java.util.Date(), 1);
		Globals.report.PatientID = "ID-001";
		// Puts every stored test in group 0 with serial 5 and patient ID ID-005, so a reset must
		// start a new group.
		Globals.db.execSQL("UPDATE Tests SET PatientID='ID-005', SID=5, SidGroup=0");
		click("key_resetGroup");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(Globals.resetAutoID);

		PatientDetails form = Robolectric.buildActivity(PatientDetails.class).setup().get();
		form.findViewById(R.id.btnStartTest).performClick();
		// After the reset, numbering restarts at ID-001 and the new test lands in group 1.
		assertEquals("ID-001", Globals.report.PatientID);
		assertEquals(1, Globals.dbHelper.getLastSidGroup());
	}

	@Test
	public void anotherLanguageReopensTheAppInIt() throws Exception {
		AppRun.storeTest("50002", "Lee", new java.util.Date(), 1);
		((ListPreference) settings.findPreference("key_language")).setValue("iw");
		// Changing the language finishes Settings and restarts the home screen; the test stored
		// first gives the files viewer a row to check.
		assertTrue(settings.isFinishing());
		Intent restart = shadowOf(settings).getNextStartedActivity();
		assertEquals(BluetoothChatHome.class.getName(), restart.getComponent().getClassName());

		BluetoothChatHome hebrew = Robolectric.buildActivity(BluetoothChatHome.class, restart).setup().get();
		View newTest = hebrew.findViewById(R.id.btnNewTest);
		// The home screen's first New Test label must show the Hebrew text, and file rows must be
		// laid out right to left.
		assertEquals("בדיקה חדשה", ((TextView) ((ViewGroup) newTest).getChildAt(0)).getText().toString());
		FilesViewer files = Robolectric.buildActivity(FilesViewer.class).setup().get();
		View row = ((ListView) files.findViewById(R.id.lstMain)).getChildAt(0);
		assertEquals(View.LAYOUT_DIRECTION_RTL, row.getLayoutDirection());
	}

	@Test
	public void exportFolderIsChosenFromExternalStorage() {
		// Creates a Reports folder with one subfolder under external storage for the picker to
		// browse.
		File reports = new File(Environment.getExternalStorageDirectory(), "Reports");
		new File(reports, "2026").mkdirs();
		click("key_edit_export_path");
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		DirectoryPicker picker = Robolectric.buildActivity(DirectoryPicker.class, pick).setup().get();
		ListView folders = (ListView) picker.findViewById(R.id.lstDirs);
		int index = 0;
		// Scans the listing for Reports; the loop relies on it being present.
		while (!"Reports".equals(folders.getAdapter().getItem(index))) {
			index++;
		}
		shadowOf(folders).performItemClick(index);
		// After entering Reports, the parent entry .. is listed first, then its subfolder.
		assertEquals("..", folders.getAdapter().getItem(0));
		assertEquals("2026", folders.getAdapter().getItem(1));
		picker.findViewById(R.id.btnChooseDir).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		// Returning the picker's result sets the export path summary to the chosen folder's
		// absolute path.
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Export Path : " + reports.getAbsolutePath(), settings.findPreference("key_edit_export_path").getSummary());
	}
}
