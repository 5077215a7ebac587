/*
 * Tests sharing and FTP transfer of stored reports against an in-process FTP server on a free
 * loopback port. The server has one user whose home is a temporary folder holding a reports
 * directory. setUp points the app's FTP preferences at that server, and tearDown stops it. The
 * tests cover sharing report files to a chosen app through the file provider and uploading in PDF,
 * MFER and ZIP modes. They also cover failure with a wrong password or a stopped server, fetching
 * and parsing an analysis file in two layouts, and matching stored files by report name.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ShareUploadTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private FtpServer server;
	private File home;
	private int port;

	@Before
	public void setUp() throws Exception {
		AppRun.startHome();
		home = folder.newFolder("ftp");
		new File(home, "reports").mkdir();
		// Binds port 0 to learn a free port, then closes the socket so the FTP listener can take
		// that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		listener.setServerAddress("127.0.0.1");
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("clinic");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// Write permission lets uploads create files in the user's home.
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
		Globals.sharedPref.edit().putString("ftp_host", "127.0.0.1").putString("ftp_port", String.valueOf(port))
				.putString("ftp_user", "clinic").putString("ftp_password", "secret")
				.putString("ftp_remotedir", "reports").putString("clinic_name_key", "Clinic").commit();
		// Also set on the current report, whose clinic name appears in the share subject and in
		// uploaded file names.
		Globals.report.ClinicName = "Clinic";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Stores a one-page test under fileName, sets which files are attached and opens its report as
	 * if from FV.
	 */
	private ReportViewer openStoredReport(String fileName, String attached) {
		AppRun.storeTest(fileName, "Lee", new Date(), 1);
		Globals.sharedPref.edit().putString("attached_file_type", attached).commit();
		return Robolectric.buildActivity(ReportViewer.class, new Intent().putExtra("CALLER_SCREEN", "FV")).setup().get();
	}

	/**
	 * Opens the stored test's report (an upload renames the report files it sends), clicks Upload
	 * and waits for the background transfer and its toast.
	 */
	private String upload(String mode) throws Exception {
		Globals.sharedPref.edit().putString("key_ftpmode", mode).commit();
		// Fixes the test date so uploaded file names start with a known timestamp.
		Globals.report.TestDate = new java.text.SimpleDateFormat("yyyyMMddHHmmss").parse("20261217093000");
		ReportViewer viewer = Robolectric.buildActivity(ReportViewer.class, new Intent().putExtra("CALLER_SCREEN", "FV")).setup().get();
		ShadowToast.reset();
		viewer.findViewById(R.id.btnUpload).performClick();
		// Polls for up to 20 seconds, running the looper every 50 ms, until the upload's toast
		// appears.
		long end = System.currentTimeMillis() + 20000;
		while (ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			AppRun.idle();
		}
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void shareSendsTheReportFilesToTheChosenApp() throws Exception {
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		// Registers an app that accepts text/plain sends and has a launcher entry, so it shows up
		// in the share chooser.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
		send.addDataType("text/plain");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, send);
		IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
		launch.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, launch);

		Globals.sharedPref.edit().putString("email_to", "dr@example.com").commit();
		Globals.report.EmailTo = "dr@example.com";
		ReportViewer viewer = openStoredReport("30001", "PDFMFER");
		Globals.report.Remarks = "normal ECG";
		viewer.findViewById(R.id.btnShare).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		// Finds that app's row in the chooser by package name; the loop relies on it being listed.
		int item = 0;
		while (!mail.getPackageName().equals(((android.content.pm.ResolveInfo) chooser.getListView().getAdapter().getItem(item)).activityInfo.packageName)) {
			item++;
		}
		shadowOf(chooser).clickOnItem(item);

		Intent sent = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		assertEquals(mail, sent.getComponent());
		ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		List<String> names = new ArrayList<String>();
		// Each attachment must be a file provider URI that opens and yields at least one byte.
		for (Uri uri : files) {
			assertEquals("com.torvelix.BlueMobile.fileprovider", uri.getAuthority());
			names.add(uri.getLastPathSegment());
			try (InputStream in = viewer.getContentResolver().openInputStream(uri)) {
				assertTrue(in.read() >= 0);
			}
		}
		Collections.sort(names);
		// PDFMFER attaches the PDF and the .mwf file, both named from last name and file name.
		assertEquals("[_Lee_30001.mwf, _Lee_30001.pdf]", names.toString());
		assertEquals("Clinic: Clinic, Name :Ann Lee, ID: ID-30001", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = sent.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Clinic: Clinic\r\nName: Lee\r\nPatient ID: ID-30001\r\n"));
		assertTrue(body, body.endsWith("normal ECG\r\n"));
		assertArrayEquals(new String[] { "dr@example.com" }, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// the pick is remembered: with the chooser setting off, Share goes straight to it
		Globals.sharedPref.edit().putBoolean("enable_one_time_app_selection", false).commit();
		viewer = Robolectric.buildActivity(ReportViewer.class, new Intent().putExtra("CALLER_SCREEN", "FV")).setup().get();
		viewer.findViewById(R.id.btnShare).performClick();
		assertEquals(mail, shadowOf(viewer).getNextStartedActivity().getComponent());
	}

	@Test
	public void eachUploadModeLandsOnTheServer() throws Exception {
		AppRun.storeTest("30002", "Lee", new Date(), 1);
		Globals.sharedPref.edit().putString("attached_file_type", "PDFMFER").commit();
		// PDF and MFER uploads are named from the test timestamp, a Simulator part and the clinic
		// name, while ZIP mode names the archive after the file name and packs four files.
		assertEquals("The test was uploaded", upload("PDF"));
		assertTrue(new File(home, "reports/20261217093000_Simulator_Clinic.PDF").length() > 0);
		assertEquals("The test was uploaded", upload("MFER"));
		assertTrue(new File(home, "reports/20261217093000_Simulator_Clinic.mwf").length() > 0);
		assertEquals("The test was uploaded", upload("ZIP"));
		try (ZipFile zip = new ZipFile(new File(home, "reports/30002.zip"))) {
			assertEquals(4, zip.size());
			assertTrue(zip.getEntry("30002.xml") != null && zip.getEntry("30002.review") != null
					&& zip.getEntry("_Lee_30002.pdf") != null && zip.getEntry("_30002.bin") != null);
		}
	}

	@Test
	public void wrongPasswordOrClosedPortEndsInTheFailureMessage() throws Exception {
		AppRun.storeTest("30003", "Lee", new Date(), 1);
		Globals.sharedPref.edit().putString("ftp_password", "wrong").commit();
		// The first failure comes from the login; the second from the stopped server, with the
		// right password restored.
		assertTrue(upload("PDF").startsWith("The upload failed"));
		server.stop();
		Globals.sharedPref.edit().putString("ftp_password", "secret").commit();
		assertTrue(upload("PDF").startsWith("The upload failed"));
	}

	/**
	 * Writes a file whose first line is given, followed by lines L2, L3 and so on up to count,
	 * each ending in a newline.
	 */
	private static File lines(File file, String first, int count) throws Exception {
		StringBuilder text = new StringBuilder(first).append("\n");
		for (int line = 2; line <= count; line++) {
			text.append("L").append(line).append("\n");
		}
		Files.write(file.toPath(), text.toString().getBytes());
		return file;
	}

	@Test
	public void analysisFileIsFetchedFromTheServerAndParsed() throws Exception {
		ReportViewer viewer = openStoredReport("30004", "PDF");
		new File(home, "Measurements").mkdir();
		// Puts a 26-line analysis file headed Report under Measurements on the server, named after
		// the test's file name.
		lines(new File(home, "Measurements/30004.txt"), "Report", 26);
		viewer.findViewById(R.id.btnGetMeasurements).performClick();
		long end = System.currentTimeMillis() + 20000;
		// the remark dialog opens when the analysis is in
		while (ShadowDialog.getLatestDialog().findViewById(R.id.txtDocRemark) == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			AppRun.idle();
		}
		assertTrue(new File(Globals.StoragePath, "30004.txt").exists());
		assertEquals("L20\nL21\nL19\nL22\nL17\nL16\nL18\nL23\nL24\n", Globals.report.Measurements);
		assertEquals("L25L26", Globals.report.Diagnosis);
		ReportDetails stored = Globals.dbHelper.readEcgData("30004");
		// The parsed diagnosis is also saved in the database row for the test.
		assertEquals("L25L26", stored.Diagnosis);
	}

	@Test
	public void nv2612LayoutPutsTheChosenQtcMethodsFirst() throws Exception {
		// A first line of NV: 2612 selects another layout; with Hodges and Framingham chosen, L21
		// and L22 lead the measurements and the last two lines form the diagnosis.
		Globals.report.firstCalcMethod = Globals.CalcMethod.Hodges;
		Globals.report.secondCalcMethod = Globals.CalcMethod.Framingham;
		String[] parsed = new UploadTestToServer().ExtractDataFromMeasurementsFile(
				lines(folder.newFile(), "NV: 2612", 31).getPath());
		assertEquals("L21\nL22\nL20\nL23\nL27\nL26\nL18\nL17\nL19\nL28\nL29\n", parsed[0]);
		assertEquals("L30L31", parsed[1]);
	}

	@Test
	public void filesAreMatchedByTheReportNameAndByExtension() throws Exception {
		// Some of these files belong to the report name _Lee_5, either exactly or as a per-page
		// image; the others differ in last name, in a longer last name ending the same way, in
		// file number or in extension.
		for (String name : new String[] { "_Lee_5.pdf", "_Lee_5_0.jpg", "_Kim_5.pdf", "_BarLee_5.pdf", "_Lee_50.pdf", "_Ben Lee_5.mwf" }) {
			new File(Globals.StoragePath, name).createNewFile();
		}
		ReportViewer viewer = openStoredReport("30005", "PDF");
		// A .jpg query matches the per-page _0 image and a name with a space matches exactly,
		// while the other last names and the longer file number are not returned.
		List<String> found = viewer.isFilesExists(new String[] { "_Lee_5.pdf", "_Lee_5.jpg", "_Ben Lee_5.mwf" });
		Collections.sort(found);
		assertEquals("[" + Globals.StoragePath + "/_Ben Lee_5.mwf, " + Globals.StoragePath + "/_Lee_5.pdf, " + Globals.StoragePath
				+ "/_Lee_5_0.jpg]", found.toString());
		// A name without an extension matches nothing.
		assertTrue(viewer.isFilesExists(new String[] { "_Lee_5" }).isEmpty());
	}
}
