/*
 * Exercises the app's external interface in two ways. In the first test, a broadcast with patient
 * JSON and blood-pressure extras opens the patient form, and a simulated recording runs. The
 * report then comes back as a broadcast carrying JSON details, a PDF path and the same PDF bytes.
 * In the second, plain-text sharing into the home screen opens the form for a patient message and
 * finishes the activity for a shutdown message.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemoteAppTest {

	/**
	 * Patient message in the JSON shape the app parses; its slash-separated DOB is expected back
	 * in the report as eight digits with no separators.
	 */
	private static final String PATIENT = "{\"MessageType\":\"PatientData\",\"PID\":\"R-7\",\"FName\":\"Dan\","
			+ "\"LName\":\"Roe\",\"DOB\":\"1961/04/30\",\"Sex\":\"Male\"}";

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void broadcastStartsTestAndReportIsBroadcastBack() throws Exception {
		// Written through the default preferences before the home screen starts, so the app comes
		// up in API mode.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("key_api_mode", true).commit();
		AppRun.startHome();
		// Simulator mode lets the recording run without any Bluetooth device.
		Globals.sharedPref.edit().putBoolean("enable_simulator_key", true).commit();
		app.sendBroadcast(new Intent("com.example.mobileecgapitester.GetPatientDetails")
				.putExtra(Intent.EXTRA_TEXT, PATIENT).putExtra("EXM-BP-HIGH", "130").putExtra("EXM-BP-LOW", "85"));
		AppRun.idle();
		// The form start is read from the application shadow because the receiver starts it
		// outside any activity.
		Intent form = shadowOf(app).getNextStartedActivity();
		assertEquals(PatientDetails.class.getName(), form.getComponent().getClassName());
		PatientDetails details = Robolectric.buildActivity(PatientDetails.class, form).setup().get();
		assertEquals("Roe", Globals.report.LastName);
		assertEquals("130", Globals.report.Bp_high);

		BluetoothChat live = Robolectric.buildActivity(BluetoothChat.class, shadowOf(details).getNextStartedActivity()).setup().get();
		ReportViewer viewer = Robolectric.buildActivity(ReportViewer.class, LiveEcgTest.record(live)).setup().get();

		// The report broadcast is taken as the last one sent, after any others the flow emits.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent report = sent.get(sent.size() - 1);
		assertEquals("com.example.mobileecgapitester.SendReport", report.getAction());
		assertEquals("com.example.mobileecgapitester", report.getPackage());
		JSONObject json = new JSONObject(report.getStringExtra("com.example.mobileecgapitester.SendReportDetails"));
		assertEquals("Report", json.getString("MessageType"));
		assertEquals("Roe", json.getString("LastName"));
		assertEquals("19610430", json.getString("BirthDate"));
		assertEquals("130/85", json.getString("BloodPressure"));
		assertTrue(json.getString("Interpretation").startsWith("MEANS: heart rate 75 bpm"));
		File pdf = new File(json.getString("PdfFileLocation"));
		// The bytes extra must equal the file at PdfFileLocation byte for byte.
		assertTrue(java.util.Arrays.equals(Files.readAllBytes(pdf.toPath()), report.getByteArrayExtra("Base64PDF")));
		// After sending the report, the viewer goes back home with EXIT set so the app closes.
		Intent home = shadowOf(viewer).getNextStartedActivity();
		assertEquals(BluetoothChatHome.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("EXIT", false));
	}

	@Test
	public void sharedTextOpensThePatientFormOrClosesTheApp() {
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, PATIENT);
		BluetoothChatHome home = Robolectric.buildActivity(BluetoothChatHome.class, share).setup().get();
		AppRun.allowPermissions(home);
		Intent form = shadowOf(home).getNextStartedActivity();
		assertEquals(PatientDetails.class.getName(), form.getComponent().getClassName());
		assertEquals(PATIENT, form.getStringExtra("PATIENT_INFO_JSON"));

		// The same share intent is reused with only its text replaced by a shutdown message.
		share.putExtra(Intent.EXTRA_TEXT, "{\"MessageType\":\"Shutdown\"}");
		home = Robolectric.buildActivity(BluetoothChatHome.class, share).setup().get();
		AppRun.allowPermissions(home);
		assertTrue(home.isFinishing());
	}
}
