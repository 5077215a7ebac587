/*
 * Tests the patient form, which saves a Tests row and opens the live screen. Cases cover a filled
 * form, blank-ID tests numbered by the app, filling the form from a stored ID, the birth-date
 * format setting, and starting from intent extras. Each test starts from a fresh home screen, with
 * personal info shown so the gender panel is on the form. Tests that start several recordings wait
 * over a second between them.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;

@RunWith(RobolectricTestRunner.class)
public class PatientDetailsTest {

	private BluetoothChatHome home;

	@Before
	public void setUp() {
		home = AppRun.startHome();
		Globals.sharedPref.edit().putBoolean("show_personalinfo_key", true).commit();
	}

	private PatientDetails open(Intent intent) {
		return Robolectric.buildActivity(PatientDetails.class, intent).setup().get();
	}

	private static String text(PatientDetails form, int id) {
		return ((TextView) form.findViewById(id)).getText().toString();
	}

	/** Starts a blank-ID test and records data for it, as the live screen would. */
	private String startBlankTest() throws Exception {
		Thread.sleep(1100); // file names are to the second
		PatientDetails form = open(null);
		form.findViewById(R.id.btnStartTest).performClick();
		// A page of raw data is stored under the new file name.
		Globals.dbHelper.saveRawData(new float[12][50], 0, Globals.report.FileName);
		return Globals.report.PatientID;
	}

	@Test
	public void ecgPlusTestStartsAfterTheRecorderHasGone() {
		// the recorder worked in ECG plus mode and has disconnected, which ends the chat service
		Globals.deviceWorkingMode = DeviceInfo.DeviceModeType.EcgPlus;
		// With no chat service and ECG plus mode, Start must still open the live screen.
		Globals.mChatService = null;
		PatientDetails form = open(null);
		form.findViewById(R.id.btnStartTest).performClick();
		assertEquals(BluetoothChat.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void startTestSavesRowAndOpensLiveScreen() throws Exception {
		home.findViewById(R.id.btnNewTest).performClick();
		PatientDetails form = open(shadowOf(home).getNextStartedActivity());
		// The gender panel shows because setUp switched on show_personalinfo_key.
		assertEquals(View.VISIBLE, form.findViewById(R.id.pnl_gender).getVisibility());
		((EditText) form.findViewById(R.id.txtFirstName)).setText("Ann");
		((EditText) form.findViewById(R.id.txtLastName)).setText("Lee");
		((EditText) form.findViewById(R.id.txtID)).setText("4711");
		((RadioButton) form.findViewById(R.id.radioButton2)).setChecked(true);
		form.findViewById(R.id.btnStartTest).performClick();

		Intent live = shadowOf(form).getNextStartedActivity();
		assertEquals(BluetoothChat.class.getName(), live.getComponent().getClassName());
		// The row is found by the file name the start gave Globals.report.
		Cursor row = Globals.db.rawQuery("SELECT PatientID, FirstName, LastName, Sex, BirthDate FROM Tests WHERE FileName=?",
				new String[] { Globals.report.FileName });
		row.moveToFirst();
		assertEquals("4711", row.getString(0));
		assertEquals("Ann", row.getString(1));
		assertEquals("Lee", row.getString(2));
		assertEquals("Female", row.getString(3));
		// With no date picked, the birth date is stored as 1970-12-31, the same date the form
		// shows by default.
		assertEquals("1970-12-31 00:00:00", row.getString(4));
	}

	@Test
	public void automaticIdsCountUpAndStartNewGroups() throws Exception {
		// Blank IDs count up from ID-001.
		assertEquals("ID-001", startBlankTest());
		assertEquals("ID-002", startBlankTest());
		// Once the newest ID-002 row has SID 999, the next two blank tests get ID-001 and ID-002
		// again in a new group.
		Globals.db.execSQL("UPDATE Tests SET SID=999 WHERE PatientID='ID-002'");
		assertEquals("ID-001", startBlankTest());
		assertEquals("ID-002", startBlankTest());
		// Setting resetAutoID restarts the count at ID-001 and opens group 2; startHome clears it
		// again for the next test.
		Globals.resetAutoID = true;
		assertEquals("ID-001", startBlankTest());
		Cursor groups = Globals.db.rawQuery("SELECT SidGroup FROM Tests ORDER BY TestDate", null);
		// In start order the five tests fall in groups 0, 0, 1, 1, 2.
		int[] expected = { 0, 0, 1, 1, 2 };
		for (int group : expected) {
			groups.moveToNext();
			assertEquals(group, groups.getInt(0));
		}
	}

	@Test
	public void enterOnIdFillsFormFromNewestStoredTest() throws Exception {
		Globals.report.FirstName = "Old";
		Globals.report.LastName = "Name";
		Globals.report.Sex = "Male";
		Globals.report.PatientID = "55";
		Globals.report.FileName = "old";
		Globals.report.TestDate = new SimpleDateFormat("yyyy-MM-dd").parse("2020-01-01");
		Globals.report.BirthDate = new SimpleDateFormat("yyyy-MM-dd").parse("1980-05-07");
		Globals.dbHelper.saveEcgData(Globals.report);
		Globals.report.FirstName = "Bob";
		Globals.report.FileName = "new";
		Globals.report.TestDate = new SimpleDateFormat("yyyy-MM-dd").parse("2021-01-01");
		Globals.dbHelper.saveEcgData(Globals.report);

		PatientDetails form = open(null);
		EditText id = (EditText) form.findViewById(R.id.txtID);
		id.setText("56");
		// Enter on an unknown ID leaves the name blank and the birth date at its default.
		id.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("", text(form, R.id.txtFirstName));
		assertEquals("12/31/1970", text(form, R.id.txtDOB));

		id.setText("55");
		id.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// Of the two tests stored under 55, the 2021 one wins, so the name is Bob, not Old.
		assertEquals("Bob", text(form, R.id.txtFirstName));
		assertEquals("Name", text(form, R.id.txtLastName));
		// Male from the stored test selects radioButton1.
		assertEquals(true, ((RadioButton) form.findViewById(R.id.radioButton1)).isChecked());
		assertEquals("5/7/1980", text(form, R.id.txtDOB));
	}

	@Test
	public void birthDateFollowsTheDateFormatSetting() throws Exception {
		// Format settings "0", "1" and "2" show month/day/year, day/month/year and year/month/day.
		String[] placeholders = { "12/31/1970", "31/12/1970", "1970/12/31" };
		String[] picked = { "5/17/1980", "17/5/1980", "1980/5/17" };
		for (int format = 0; format < 3; format++) {
			Globals.sharedPref.edit().putString("key_dateformat", String.valueOf(format)).commit();
			PatientDetails form = open(null);
			assertEquals(placeholders[format], text(form, R.id.txtDOB));
			form.findViewById(R.id.txtDOB).performClick();
			AppRun.idle();
			DatePickerFragment picker = (DatePickerFragment) form.getFragmentManager().findFragmentByTag("datePicker");
			// The month passed here starts at 0, so 4 is May.
			picker.onDateSet(null, 1980, 4, 17);
			assertEquals(picked[format], text(form, R.id.txtDOB));
			form.findViewById(R.id.btnStartTest).performClick();
			// Whatever the shown format, the stored birth date is 1980-05-17.
			assertEquals("1980-05-17", new SimpleDateFormat("yyyy-MM-dd").format(Globals.report.BirthDate));
		}
	}

	@Test
	public void openingWithExtrasStartsOneTest() throws Exception {
		// StartECG set to "Yes" makes the form start the test as soon as it opens; the birth date
		// arrives as MM/dd/yyyy.
		Intent back = new Intent().putExtra("StartECG", "Yes").putExtra("FirstName", "Ann")
				.putExtra("PatientID", "77").putExtra("Gender", "Female").putExtra("BirthDate", "05/17/1980");
		PatientDetails form = open(back);
		assertEquals(BluetoothChat.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		// Only one live screen is started, and only one Tests row is saved.
		assertNull(shadowOf(form).getNextStartedActivity());
		assertEquals("Ann", Globals.report.FirstName);
		assertEquals("Female", Globals.report.Sex);
		assertEquals(1, Globals.db.rawQuery("SELECT * FROM Tests", null).getCount());

		// The second test needs a file name at a different second.
		Thread.sleep(1100);
		// The JSON path gives the birth date as year/month/day.
		Intent remote = new Intent().putExtra("PATIENT_INFO_JSON",
				"{\"PID\":\"88\",\"FName\":\"Eve\",\"LName\":\"Park\",\"DOB\":\"1990/02/03\",\"Sex\":\"Female\"}");
		form = open(remote);
		assertEquals(BluetoothChat.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertEquals("88", Globals.report.PatientID);
		assertEquals("1990-02-03", new SimpleDateFormat("yyyy-MM-dd").format(Globals.report.BirthDate));
		assertEquals(1, Globals.db.rawQuery("SELECT * FROM Tests WHERE PatientID='88'", null).getCount());
	}
}
