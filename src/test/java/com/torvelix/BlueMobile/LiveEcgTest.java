/*
 * Runs the simulator-backed live screen and checks what a recording leaves behind: the next
 * screen, the shown heart rate, the drawn trace, the stored test row and its raw page. record()
 * steps the main looper until the live screen starts another activity. Two tests feed the
 * heart-rate counter and the filter directly with built signals, so their outputs can be worked
 * out by hand.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.torvelix.host.ShadowSurfaceFrames;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import LorreLor.EncoderTester;

@RunWith(RobolectricTestRunner.class)
public class LiveEcgTest {

	/** Runs the live screen until it opens the next screen, as a user waits for it. */
	static Intent record(BluetoothChat live) throws InterruptedException {
		// Waits at most 30 seconds, then returns null instead of hanging.
		long end = System.currentTimeMillis() + 30000;
		Intent next = null;
		while (next == null && System.currentTimeMillis() < end) {
			Thread.sleep(100);
			AppRun.idle();
			next = shadowOf(live).getNextStartedActivity();
		}
		return next;
	}

	@Test
	public void simulatorRecordsTenSecondsAndOpensReport() throws Exception {
		AppRun.startHome();
		// The simulator stands in for a recorder, so the recording runs without Bluetooth.
		Globals.sharedPref.edit().putBoolean("enable_simulator_key", true).commit();
		PatientDetails form = Robolectric.buildActivity(PatientDetails.class).setup().get();
		form.findViewById(R.id.btnStartTest).performClick();
		BluetoothChat live = Robolectric.buildActivity(BluetoothChat.class, shadowOf(form).getNextStartedActivity()).setup().get();
		live.findViewById(R.id.btnVitalSigns).performClick();
		AlertDialog vitals = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) vitals.findViewById(R.id.txtManuallBPH)).setText("120");
		((EditText) vitals.findViewById(R.id.txtManuallBPL)).setText("80");
		vitals.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// The entered pressure reaches the screen as soon as the dialog's OK is handled.
		assertTrue(((TextView) live.findViewById(R.id.txtVitalSigns)).getText().toString().startsWith("BP: 120/80"));

		Intent report = record(live);
		assertEquals(ReportViewer.class.getName(), report.getComponent().getClassName());
		assertEquals("BTC", report.getStringExtra("CALLER_SCREEN"));
		assertTrue(live.isFinishing());
		assertEquals("HR 75", ((TextView) live.findViewById(R.id.txtHeartRate)).getText().toString());
		// The custom shadow keeps the last frame drawn on the plot surface; more than 1000 black
		// pixels show a trace was drawn.
		Bitmap frame = ((ShadowSurfaceFrames) Shadow.extract(live.findViewById(R.id.plotEcg))).getFrame();
		int trace = 0;
		for (int x = 0; x < frame.getWidth(); x++) {
			for (int y = 0; y < frame.getHeight(); y++) {
				trace += frame.getPixel(x, y) == Color.BLACK ? 1 : 0;
			}
		}
		assertTrue(trace > 1000);

		ReportDetails stored = Globals.dbHelper.readEcgData(Globals.report.FileName);
		assertEquals(75, stored.HeartRate);
		assertEquals(500, stored.SampleRate);
		assertEquals("Simulator", stored.ECG_DEVICE);
		assertEquals("1.0", stored.APP_VERSION);
		assertEquals("50", stored._5060FilterEx);
		assertEquals("35", stored._EMGFilterEx);
		assertTrue(stored._50HzFilter && stored._BLFilter && stored._EMGFilter);
		assertEquals(25f, Globals.report.HorizontalScale, 0);
		assertEquals(10f, Globals.report.VerticalScale, 0);

		// one 10-second page, oldest sample first: the simulator file through each lead's filter
		List<EcgDataInfo> pages = Globals.dbHelper.getRawDataArr(Globals.report.FileName);
		assertEquals(1, pages.size());
		short[][] file = EncoderTester.readBinFileForAndroid(BinaryFile.readEcgWaves("simulator.bin"));
		for (int lead = 0; lead < 12; lead++) {
			// A fresh Filter for each lead, since its output depends on every sample fed to it
			// before.
			Filter filter = new Filter(500);
			float[] expected = new float[5000];
			for (int i = 0; i < 5000; i++) {
				expected[i] = filter.Update(file[lead][i], true, true, true);
			}
			// The delta of 0 asks for exact equality, so any change in filter order or settings
			// fails here.
			assertArrayEquals(expected, pages.get(0).rawdata[lead], 0);
		}
	}

	@Test
	public void vitalSignsOfANewTestLeaveTheEarlierReport() throws Exception {
		AppRun.startHome();
		Globals.sharedPref.edit().putBoolean("enable_simulator_key", true).commit();
		AppRun.storeTest("30001", "Shalev", new Date(0), 1);
		// Opening the report for the stored test writes _Shalev_30001.pdf, named from the last
		// name and file name.
		Robolectric.buildActivity(ReportViewer.class, new Intent().putExtra("CALLER_SCREEN", "FV")).setup();
		File earlier = new File(Globals.StoragePath, "_Shalev_30001.pdf");
		byte[] before = Files.readAllBytes(earlier.toPath());

		PatientDetails form = Robolectric.buildActivity(PatientDetails.class).setup().get();
		form.findViewById(R.id.btnStartTest).performClick();
		BluetoothChat live = Robolectric.buildActivity(BluetoothChat.class, shadowOf(form).getNextStartedActivity()).setup().get();
		live.findViewById(R.id.btnVitalSigns).performClick();
		AlertDialog vitals = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) vitals.findViewById(R.id.txtManuallBPH)).setText("110");
		((EditText) vitals.findViewById(R.id.txtManuallBPL)).setText("70");
		vitals.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.idle();
		// Entering vitals for the new test must leave the earlier report's file byte for byte
		// unchanged.
		assertArrayEquals(before, Files.readAllBytes(earlier.toPath()));
		// The recording runs to its end, so that nothing is left running.
		record(live);
	}

	@Test
	public void heartRateFollowsTheLastFourBeats() {
		BluetoothChat.HeartRate counter = new BluetoothChat.HeartRate(500);
		int beats = 0;
		// R waves of 1000 units every 400 samples (75 /min), then every 250 (120 /min); a
		// 600-unit wave 100 samples after a beat is within 250 ms and does not count
		for (int i = 0; i < 10000; i++) {
			// At 500 samples/s, 400 samples is 0.8 s (75 /min) and 250 samples is 0.5 s (120
			// /min).
			int sinceStart = i < 4000 ? i % 400 : (i - 4000) % 250;
			// Each beat is 5 samples of 1000; in the first 4000 samples a 600 wave follows 100
			// samples (200 ms) after each beat.
			float value = sinceStart < 5 ? 1000 : (i < 4000 && sinceStart >= 100 && sinceStart < 105 ? 600 : 0);
			if (counter.add(value)) {
				beats++;
			}
			if (i == 3999) {
				// 60 × 500 / 400 = 75 once the 75 /min beats have filled the count.
				assertEquals(75, counter.rate);
			}
		}
		// 60 × 500 / 250 = 120 once the last four beats are 250 samples apart.
		assertEquals(120, counter.rate);
		// The first 1000 samples hold beats at 0, 400 and 800; 1200 to 3600 gives 7, and 6000 /
		// 250 gives 24.
		assertEquals(7 + 24, beats); // none in the first two seconds, which set the threshold
	}

	@Test
	public void emgFilterSettingNeverSavedFiltersAt40Hz() {
		AppRun.startHome();
		// This output is taken before any key_emg_filter value is stored.
		short[] unsaved = squareWaveThroughEmgFilter();
		Globals.sharedPref.edit().putString("key_emg_filter", "40").commit();
		// Storing "40" gives the same samples, so the unsaved setting filters as 40 does.
		assertArrayEquals(squareWaveThroughEmgFilter(), unsaved);
	}

	private static short[] squareWaveThroughEmgFilter() {
		// Each call makes its own Filter, so both runs start from the same state.
		Filter filter = new Filter(500);
		short[] out = new short[200];
		for (int i = 0; i < out.length; i++) {
			// Five samples high and five low give a period of 10 samples, which is 50 Hz at 500
			// samples/s; only the first switch is on.
			out[i] = filter.Update((short) (i % 10 < 5 ? 1000 : -1000), true, false, false);
		}
		return out;
	}
}
