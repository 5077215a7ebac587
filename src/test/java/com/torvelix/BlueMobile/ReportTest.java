/*
 * Checks report output for stored and recorded tests. It covers PDF page counts and page sizes for
 * each report type, the JPG and MFER side files, and remark wrapping. It also covers adult versus
 * paediatric interpretation and the remark, vital-sign, print, new-test, back-to-ECG and quit
 * actions. Each test starts from the home screen, then stores or records a test so Globals.report
 * points at it. It then opens ReportViewer with a caller screen, and the helpers derive file
 * names, birth dates and stored column values from that current report.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.torvelix.host.ShadowPrintManager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

	@Before
	public void setUp() {
		AppRun.startHome();
	}

	/**
	 * CALLER_SCREEN is the only extra the viewer gets here; these tests pass FV or BTC.
	 */
	private static ReportViewer openReport(String caller) {
		return Robolectric.buildActivity(ReportViewer.class, new Intent().putExtra("CALLER_SCREEN", caller)).setup().get();
	}

	/**
	 * Report files sit in the storage path as underscore, last name, underscore, file name, then
	 * the suffix; FileName 20001 with a last name L gives _L_20001.pdf, and page 1's image
	 * _L_20001_1.jpg.
	 */
	private static File reportFile(String extension) {
		return new File(Globals.StoragePath, "_" + Globals.report.LastName + "_" + Globals.report.FileName + extension);
	}

	/**
	 * Moves today back by whole years, then forward by plusDays: yearsAgo(17, 2) is two days short
	 * of a seventeenth birthday, and yearsAgo(17, -1) is one day past it.
	 */
	private static Date yearsAgo(int years, int plusDays) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.YEAR, -years);
		date.add(Calendar.DAY_OF_MONTH, plusDays);
		return date.getTime();
	}

	/**
	 * Reads the given column of the first Tests row for the current report's file name; the column
	 * is spliced into the query text while the file name is a bound argument.
	 */
	private static String stored(String column) {
		Cursor row = Globals.db.rawQuery("SELECT " + column + " FROM Tests WHERE FileName=?", new String[] { Globals.report.FileName });
		row.moveToFirst();
		return row.getString(0);
	}

	@Test
	public void recordedTestGivesPdfWithInterpretation() throws Exception {
		Globals.sharedPref.edit().putBoolean("enable_simulator_key", true).commit();
		PatientDetails form = Robolectric.buildActivity(PatientDetails.class).setup().get();
		form.findViewById(R.id.btnStartTest).performClick();
		BluetoothChat live = Robolectric.buildActivity(BluetoothChat.class, shadowOf(form).getNextStartedActivity()).setup().get();
		Robolectric.buildActivity(ReportViewer.class, LiveEcgTest.record(live)).setup();

		try (PDDocument pdf = Loader.loadPDF(reportFile(".pdf"))) {
			assertEquals(1, pdf.getNumberOfPages());
		}
		// An R-R of 800 ms matches the 75 bpm in the analysis: 60000 / 800 = 75.
		assertTrue(stored("Measurements").contains("R-R(ms) = 800"));
		assertTrue(stored("Analysis").startsWith("MEANS: heart rate 75 bpm"));
		// The analysis text is also copied into the report's remarks.
		assertEquals(stored("Analysis"), Globals.report.Remarks);
	}

	@Test
	public void eachReportTypeHasOnePagePerStoredPageOnItsPaper() throws Exception {
		// Two stored pages, so every report type must produce a two-page PDF.
		AppRun.storeTest("20001", "Lee", yearsAgo(40, 0), 2);
		Globals.sharedPref.edit().putString("attached_file_type", "JPG").commit();
		// Expected page height in points for report types 0 to 3; types 0 to 2 share one height,
		// type 3 is much shorter, and all pages are 842 wide.
		int[] heights = { 595, 595, 595, 144 };
		for (int type = 0; type < 4; type++) {
			Globals.sharedPref.edit().putString("key_report_type", String.valueOf(type)).commit();
			openReport("FV");
			try (PDDocument pdf = Loader.loadPDF(reportFile(".pdf"))) {
				assertEquals(2, pdf.getNumberOfPages());
				assertEquals(842, pdf.getPage(1).getMediaBox().getWidth(), 0.5);
				assertEquals(heights[type], pdf.getPage(1).getMediaBox().getHeight(), 0.5);
			}
			// the JPG pages keep the page's proportions
			assertEquals(1024 * heights[type] / 595, BitmapFactory.decodeFile(reportFile("_1.jpg").getPath()).getHeight());
		}
	}

	@Test
	public void longRemarksAreDrawnInWholeWordsOnEachA4Report() {
		AppRun.storeTest("20007", "Lee", yearsAgo(40, 0), 1);
		// Builds forty words, q00 to q39, joined by spaces, except that q20 is preceded by CRLF
		// instead of a space.
		StringBuilder words = new StringBuilder("q00");
		for (int i = 1; i < 40; i++) {
			words.append(i == 20 ? "\r\n" : " ").append(String.format("q%02d", i));
		}
		EcgDataInfo page = Globals.dbHelper.getRawDataArr(Globals.report.FileName).get(0);
		// Types 0 to 2 are the report views drawn on A4, each fed the same stored page.
		for (int type = 0; type < 3; type++) {
			Globals.report.Remarks = words.toString();
			Context context = RuntimeEnvironment.getApplication();
			View view = type == 0 ? new ReportViewTest(context, null, page)
					: type == 1 ? new ReportViewTwoOnSixTest(context, null, page) : new ReportView12LeadsTest(context, null, page);
			final List<String> lines = new ArrayList<String>();
			// Canvas that keeps only drawn text starting with q and two digits, so the remark
			// lines can be collected without real rendering.
			view.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
				@Override
				public void drawText(String text, float x, float y, Paint paint) {
					if (text.matches("q\\d\\d.*")) {
						lines.add(text);
					}
				}
			});
			// The remark must come out as exactly two lines that, rejoined with one space, equal
			// the input with its CRLF turned into a space, so no word is split across lines.
			assertEquals(2, lines.size());
			assertEquals(words.toString().replace("\r\n", " "), lines.get(0) + " " + lines.get(1));
		}
	}

	@Test
	public void jpgAndMferFilesAreWrittenBesideThePdf() throws Exception {
		AppRun.storeTest("20002", "Lee", yearsAgo(40, 0), 2);
		Globals.sharedPref.edit().putString("attached_file_type", "JPGMFER").commit();
		openReport("FV");

		// In JPGMFER mode both page images are 1394 pixels wide.
		for (int page = 0; page < 2; page++) {
			Bitmap jpg = BitmapFactory.decodeFile(reportFile("_" + page + ".jpg").getPath());
			assertEquals(1394, jpg.getWidth());
		}
		ByteBuffer mfer = ByteBuffer.wrap(Files.readAllBytes(reportFile(".mwf").toPath()));
		String name = null;
		ByteBuffer birth = null;
		int blockLength = 0, channels = 0;
		// Skips the first 34 bytes, then walks tag-length-value entries until tag 30, whose value
		// must fill the rest of the file.
		mfer.position(34);
		while (true) {
			int tag = mfer.get() & 0xFF;
			// Tag 63 has one extra byte after the tag, skipped before the length.
			if (tag == 63) {
				mfer.get();
			}
			int length = mfer.get() & 0xFF;
			// A length byte of 0x84 means the real length follows as a four-byte int, read in
			// ByteBuffer's default big-endian order.
			if (length == 0x84) {
				length = mfer.getInt();
			}
			if (tag == 30) {
				// 12 channels times a 10000 block length times 2 bytes each gives 240000, which
				// must be exactly what is left in the file.
				assertEquals(12 * 10000 * 2, length);
				assertEquals(length, mfer.remaining());
				break;
			}
			byte[] value = new byte[length];
			mfer.get(value);
			if (tag == 129) name = new String(value, "UTF-8");
			// Values inside entries are read little-endian, unlike the extended length field.
			if (tag == 131) birth = ByteBuffer.wrap(value).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			if (tag == 4) blockLength = ByteBuffer.wrap(value).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
			if (tag == 5) channels = ByteBuffer.wrap(value).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt();
		}
		assertEquals("Ann^Lee", name);
		// the stored patient's birth date: age, two zero bytes, year, month, day
		Calendar born = Calendar.getInstance();
		born.setTime(Globals.dbHelper.readEcgData("20002").BirthDate);
		assertEquals(40, birth.get(0));
		assertEquals(born.get(Calendar.YEAR), birth.getShort(3));
		// Calendar.MONTH is zero-based, so one is added to match the stored month.
		assertEquals(born.get(Calendar.MONTH) + 1, birth.get(5));
		assertEquals(born.get(Calendar.DAY_OF_MONTH), birth.get(6));
		assertEquals(10000, blockLength);
		assertEquals(12, channels);
	}

	@Test
	public void meansIsPaediatricUntilTheSeventeenthBirthday() throws Exception {
		// Born two days short of seventeen years ago, the patient is still 16, so the report opens
		// with the paediatric interpretation.
		AppRun.storeTest("20003", "Kid", yearsAgo(17, 2), 1);
		ReportViewer viewer = openReport("BTC");
		assertTrue(Globals.report.Diagnosis, Globals.report.Diagnosis.startsWith("PedMEANS:"));
		// Moving the birth date one day past the seventeenth birthday and recalculating gives the
		// adult interpretation, which is also saved to the Analysis column.
		Globals.report.BirthDate = yearsAgo(17, -1);
		viewer.findViewById(R.id.btnRecalcMeans).performClick();
		assertTrue(Globals.report.Diagnosis, Globals.report.Diagnosis.startsWith("MEANS:"));
		assertTrue(stored("Analysis").startsWith("MEANS:"));
	}

	@Test
	public void remarkAndVitalSignsAreStoredForTheTest() throws Exception {
		AppRun.storeTest("20004", "Lee", yearsAgo(40, 0), 1);
		ReportViewer viewer = openReport("FV");

		viewer.findViewById(R.id.btnRemark).performClick();
		AlertDialog remark = (AlertDialog) ShadowDialog.getLatestDialog();
		AppRun.idle();
		Spinner remarks = (Spinner) remark.findViewById(R.id.comboBoxRemarks);
		// The spinner lists 15 predefined remarks; selecting index 2 fills the text box with that
		// remark's text.
		assertEquals(15, remarks.getCount());
		remarks.setSelection(2);
		AppRun.idle();
		EditText text = (EditText) remark.findViewById(R.id.txtDocRemark);
		assertTrue(text.getText().toString().startsWith(" abnormal,"));
		remark.findViewById(R.id.btnClearText).performClick();
		assertEquals("", text.getText().toString());
		text.setText("ST elevation");
		remark.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertEquals("ST elevation", stored("Remarks"));

		viewer.findViewById(R.id.btnSetManualMeasurements).performClick();
		AlertDialog vitals = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText high = (EditText) vitals.findViewById(R.id.txtManuallBPH);
		// An entry of 301 is refused and leaves the box empty, while 150 is accepted.
		high.setText("301");
		assertEquals("", high.getText().toString());
		high.setText("150");
		// typed over the selected value
		high.getText().replace(0, 3, "120");
		((EditText) vitals.findViewById(R.id.txtManuallBPL)).setText("80");
		((EditText) vitals.findViewById(R.id.txtManuallSPO2)).setText("100");
		((EditText) vitals.findViewById(R.id.txtManuallTemp)).setText("37.2");
		// Deleting the temperature stores TEMP as null even though a value was typed.
		vitals.findViewById(R.id.btnDeleteTemp).performClick();
		vitals.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		assertArrayEquals(new String[] { "120", "80", "100", null },
				new String[] { stored("BP_HIGH"), stored("BP_LOW"), stored("SPO2"), stored("TEMP") });
	}

	@Test
	public void printNewTestBackToEcgAndExit() throws Exception {
		AppRun.storeTest("20005", "Lee", yearsAgo(40, 0), 1);
		ReportViewer viewer = openReport("BTC");

		viewer.findViewById(R.id.btnPrint).performClick();
		// Print must hand the report's PDF bytes unchanged to the print manager shadow.
		assertArrayEquals(Files.readAllBytes(reportFile(".pdf").toPath()), ShadowPrintManager.getPrinted());

		viewer.findViewById(R.id.btnNewTest).performClick();
		assertEquals(PatientDetails.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());

		viewer = openReport("BTC");
		viewer.findViewById(R.id.btnBackoECG).performClick();
		Intent back = shadowOf(viewer).getNextStartedActivity();
		// Pops the start that follows the ECG intent, so the read after quitting gets the home
		// intent.
		shadowOf(viewer).getNextStartedActivity();
		assertEquals("Yes", back.getStringExtra("StartECG"));
		// storeTest gives file 20005 the patient ID ID-20005, which is passed back to the ECG
		// screen.
		assertEquals("ID-20005", back.getStringExtra("PatientID"));
		assertEquals(new java.text.SimpleDateFormat("MM/dd/yyyy").format(yearsAgo(40, 0)), back.getStringExtra("BirthDate"));

		// Quit asks for confirmation; its positive button sends home with EXIT set.
		viewer.findViewById(R.id.btnQuitApp).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		Intent exit = shadowOf(viewer).getNextStartedActivity();
		assertEquals(BluetoothChatHome.class.getName(), exit.getComponent().getClassName());
		assertTrue(exit.getBooleanExtra("EXIT", false));
	}
}
