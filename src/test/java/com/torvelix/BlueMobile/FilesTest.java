/*
 * Drives the stored-tests list through the app's own screens. Three tests are stored before each
 * test, and the list is opened from the home screen's button. The tests then check the list's
 * order, its columns, search, opening a report and deleting behind a password. shown() renders
 * every adapter row to read back the patient IDs in display order.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	private FilesViewer files;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Resets the shared report, the auto-ID flag and the chat service, so earlier tests leave
		// no rows or state behind.
		BluetoothChatHome home = AppRun.startHome();
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		// Each row holds file name, first name, last name, patient ID and test date.
		String[][] tests = { { "1", "Ann", "Lee", "ID-001", "2026-01-01" }, { "2", "Bob", "Kim", "12345", "2026-02-01" },
				{ "3", "Eve", "Lee", "ID-002", "2026-03-01" } };
		for (String[] test : tests) {
			AppRun.storeTest(test[0], test[2], day.parse("1980-05-07"), 1);
			// storeTest fixes the first name, ID and date, so these are overwritten and the row is
			// saved again.
			Globals.report.FirstName = test[1];
			Globals.report.PatientID = test[3];
			Globals.report.TestDate = day.parse(test[4]);
			Globals.dbHelper.saveEcgData(Globals.report);
		}
		home.findViewById(R.id.btnFilesViewer).performClick();
		// The FilesViewer is built from the intent the button click started, as the launcher
		// would.
		files = Robolectric.buildActivity(FilesViewer.class, shadowOf(home).getNextStartedActivity()).setup().get();
		list = (ListView) files.findViewById(R.id.lstMain);
	}

	private List<String> shown() {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			ids.add(((TextView) row.findViewById(R.id.txtPID)).getText().toString());
		}
		return ids;
	}

	private void search(String text) {
		((EditText) files.findViewById(R.id.txtSearch)).setText(text);
		// Idling lets the text-change handling refilter the list before it is read.
		AppRun.idle();
	}

	@Test
	public void storedTestsAreListedSearchedOpenedAndDeleted() throws Exception {
		// Newest test date first: 2026-03-01, then 02-01, then 01-01.
		assertEquals("[ID-002, 12345, ID-001]", shown().toString());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Eve Lee", ((TextView) row.findViewById(R.id.txtPName)).getText().toString());
		// The date is shown month/day/year without leading zeros.
		assertEquals("3/1/2026", ((TextView) row.findViewById(R.id.txtPTDate)).getText().toString());
		// The stored birth date 1980-05-07 is passed to getAge as 80, 4, 7.
		assertEquals(String.valueOf(Globals.getAge(80, 4, 7)), ((TextView) row.findViewById(R.id.txtAge)).getText().toString());

		search("Lee");
		assertEquals("[ID-002, ID-001]", shown().toString());
		// Clearing the search brings back all three rows, so index 1 is Bob Kim's test, file "2".
		search("");
		// Clicking a row loads that test into Globals.report and opens the report with caller
		// "FV".
		shadowOf(list).performItemClick(1);
		Intent report = shadowOf(files).getNextStartedActivity();
		assertEquals(ReportViewer.class.getName(), report.getComponent().getClassName());
		assertEquals("FV", report.getStringExtra("CALLER_SCREEN"));
		assertEquals("Bob", Globals.report.FirstName);
		assertEquals("2", Globals.report.FileName);

		files.findViewById(R.id.btnEditRecords).performClick();
		AppRun.idle();
		assertEquals(View.VISIBLE, files.findViewById(R.id.btnDeleteRecords).getVisibility());
		// getChildAt reads a laid-out child view, unlike getView, so the tick box is the one the
		// list actually shows.
		CheckBox tick = (CheckBox) list.getChildAt(1).findViewById(R.id.chkDelete);
		assertEquals(View.VISIBLE, tick.getVisibility());
		tick.setChecked(true);
		files.findViewById(R.id.btnDeleteRecords).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(password).getView()).setText("wrong");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertEquals("Wrong password. Nothing was deleted.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(3, list.getAdapter().getCount());

		files.findViewById(R.id.btnDeleteRecords).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		password = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(password).getView()).setText("PASSWORD_PLACEHOLDER");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertEquals("[ID-002, ID-001]", shown().toString());
		assertEquals(0, Globals.dbHelper.getRawDataArr("2").size());
	}

	@Test
	public void searchByIdDigitsNameOrEverything() {
		search("ID-00");
		assertEquals("[ID-002, ID-001]", shown().toString());
		// The digits match in the middle of the ID 12345.
		search("234");
		assertEquals("[12345]", shown().toString());
		// The first and last names match together, and the lower-case input still finds Bob Kim.
		search("bob k");
		assertEquals("[12345]", shown().toString());
		// Bob Kim stays listed even though neither his name nor his ID holds an e.
		search("e");
		assertEquals("[ID-002, 12345, ID-001]", shown().toString());
	}
}
