/*
 * Drives one end-to-end recording from a simulated paired recorder. The recorder is picked in
 * Settings through the device list, and a test is started from the patient form. The live screen
 * is held at connect so its waiting frame can be checked, then released, and blood pressure is
 * sent before the recording is finished into a stored report. Every stage reads state the previous
 * one left in Globals (preferences, the current report and the database helper), so the steps only
 * work in this order.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import com.torvelix.host.NrRecorder;
import com.torvelix.host.ShadowSurfaceFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.UUID;

import LorreLor.EncoderTester;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {

	@Test
	public void recordsFromPairedRecorderChosenInSettings() throws Exception {
		AppRun.startHome();
		short[][] file = EncoderTester.readBinFileForAndroid(BinaryFile.readEcgWaves("simulator.bin"));
		// The recorder is fed eight channel rows picked by index from the decoded simulator file,
		// in the order given here.
		NrRecorder recorder = new NrRecorder(new short[][] { file[1], file[2], file[6], file[7], file[8], file[9], file[10], file[11] });
		recorder.pair();

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findPreference("key_bt_device_address").performClick(settings.getPreferenceScreen());
		Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		// Also pops the same start from the plain started-activity list, so later reads of started
		// activities on settings do not see it again.
		shadowOf(settings).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, pick).setup().get();
		ListView devices = (ListView) list.findViewById(R.id.lstDevices);
		// Picks the first listed device; its result intent carries the address back to Settings,
		// which stores it and puts the device name in the summary.
		shadowOf(devices).performItemClick(0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(settings).receiveResult(pick, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		assertEquals(NrRecorder.ADDRESS, Globals.sharedPref.getString("bt_device_address", ""));
		assertEquals("ECG Device Name : " + NrRecorder.NAME, settings.findPreference("key_bt_device_address").getSummary().toString());

		PatientDetails form = Robolectric.buildActivity(PatientDetails.class).setup().get();
		form.findViewById(R.id.btnStartTest).performClick();
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(NrRecorder.ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Holding connect keeps the live screen in its waiting state, so the plot frame can be
		// sampled before any ECG data arrives.
		shadowOf(socket).blockConnect();
		BluetoothChat live = Robolectric.buildActivity(BluetoothChat.class, shadowOf(form).getNextStartedActivity()).setup().get();
		assertTrue(Globals.flgWaitForConnection);
		Bitmap waiting = ((ShadowSurfaceFrames) Shadow.extract(live.findViewById(R.id.plotEcg))).getFrame();
		// Counts blue pixels over the whole frame; more than 100 is taken as the waiting message
		// having been drawn.
		int message = 0;
		for (int x = 0; x < waiting.getWidth(); x++) {
			for (int y = 0; y < waiting.getHeight(); y++) {
				message += waiting.getPixel(x, y) == Color.BLUE ? 1 : 0;
			}
		}
		assertTrue(message > 100);
		shadowOf(socket).unblockConnect();
		// Runs the main looper for three seconds after release, so the connection completes and
		// samples flow before the readings are sent.
		long bp = System.currentTimeMillis() + 3000;
		while (System.currentTimeMillis() < bp) {
			Thread.sleep(50);
			AppRun.idle();
		}
		// a diastolic pressure above 127 fills the whole byte
		recorder.sendBloodPressure(178, 131, 97, 71);
		Intent report = LiveEcgTest.record(live);

		assertEquals(ReportViewer.class.getName(), report.getComponent().getClassName());
		assertEquals("NR1207", Globals.report.ECG_DEVICE);
		assertEquals(75, Globals.report.HeartRate);
		assertEquals("178", Globals.report.Bp_high);
		assertTrue(((TextView) live.findViewById(R.id.txtVitalSigns)).getText().toString().startsWith("BP: 178/131   SpO2: 97"));
		Globals.dbHelper.GetExternalMeasurements(Globals.report.FileName);
		// Bp_low is only asserted after GetExternalMeasurements has reloaded the measurements
		// stored for the report's file name.
		assertEquals("131", Globals.report.Bp_low);
		// Exactly one raw data page is stored for this recording.
		assertEquals(1, Globals.dbHelper.getRawDataArr(Globals.report.FileName).size());
	}
}
