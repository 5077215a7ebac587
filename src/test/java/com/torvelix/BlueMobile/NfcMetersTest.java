/*
 * Taps simulated NFC meters against a live recording and checks what reaches the screen and the
 * stored test. Each test sets the NFC adapter state, starts the live screen through the patient
 * form, and dispatches meter tags through the shadow adapter. The last test calls the tag manager
 * directly, to see which detector claims each device. After each test, finishRecording lets the
 * recording end. Every test calls startLiveTest, so live is set before that runs.
 */
package com.torvelix.BlueMobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Parcel;
import android.widget.TextView;

import com.draratro.nfc.AndroidNfcTagManager;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.NfcTagDetector;
import com.draratro.nfc.NfcTagDetectorUtil;
import com.draratro.nfc.NfcTagListener;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.pedometer.Pedometer;
import com.draratro.nfc.pedometer.PedometerTh450;
import com.draratro.nfc.pedometer.SleepMonitorFs760;
import com.draratro.nfc.thermometer.ThermometerEtC215S;
import com.draratro.nfc.thermometer.ThermometerEtC215SDetector;
import com.torvelix.host.NfcMeter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NfcMetersTest {

	private BluetoothChat live;

	@Before
	public void setUp() {
		AppRun.startHome();
		// The simulator lets the live screen record without a Bluetooth recorder.
		Globals.sharedPref.edit().putBoolean("enable_simulator_key", true).commit();
	}

	/** The recording runs on to its end, so that it leaves nothing running for the next test. */
	@After
	public void finishRecording() throws Exception {
		long end = System.currentTimeMillis() + 30000;
		// Polls every 20 ms for up to 30 seconds and gives up silently after that.
		while (!live.isFinishing() && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			AppRun.idle();
		}
	}

	private void startLiveTest(boolean nfcOn) {
		// The NFC state is set before the live screen is built; the NFC-off toast is already there
		// once setup returns.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(Globals.myContext.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(Globals.myContext)).setEnabled(nfcOn);
		PatientDetails form = Robolectric.buildActivity(PatientDetails.class).setup().get();
		form.findViewById(R.id.btnStartTest).performClick();
		live = Robolectric.buildActivity(BluetoothChat.class, shadowOf(form).getNextStartedActivity()).setup().get();
	}

	/** Taps the meter and waits until the live screen shows the expected text, when there is one. */
	private String tap(NfcMeter meter, String expected) throws Exception {
		// The tag is dispatched first; the loop then only waits for the screen to update.
		shadowOf(NfcAdapter.getDefaultAdapter(Globals.myContext)).dispatchTagDiscovered(meter.tag());
		TextView vitals = (TextView) live.findViewById(R.id.txtVitalSigns);
		long end = System.currentTimeMillis() + 5000;
		// With a null expected text no waiting happens, and the text is returned as it stands.
		while (expected != null && !vitals.getText().toString().contains(expected) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			AppRun.idle();
		}
		return vitals.getText().toString();
	}

	@Test
	public void tappedMetersReachTheScreenAndTheTest() throws Exception {
		startLiveTest(true);
		// The thermometer's 3650 shows as 36.5.
		assertTrue(tap(new NfcMeter.Thermometer(3650), "T: 36.5").contains("T: 36.5"));
		assertTrue(tap(new NfcMeter.Oximeter(97, 64), "SpO2: 97").contains("SpO2: 97"));
		assertTrue(tap(new NfcMeter.BloodPressure(120, 80, 64), "BP: 120/80").contains("BP: 120/80"));
		assertTrue(tap(new NfcMeter.Glucose(105), "GLU: 105").contains("GLU: 105"));

		// Clearing Temp and reloading by file name shows that the readings were stored with the
		// test, not only shown.
		Globals.report.Temp = null;
		Globals.dbHelper.GetExternalMeasurements(Globals.report.FileName);
		assertEquals("36.5", Globals.report.Temp);
		assertEquals("97", Globals.report.Spo2);
		assertEquals("80", Globals.report.Bp_low);
		assertEquals("105", Globals.report.Glu);
	}

	@Test
	public void switchedOffSensorOrBadAnswerChangesNothing() throws Exception {
		Globals.sharedPref.edit().putBoolean("enable_body_temp_key", false).commit();
		startLiveTest(true);
		// taps are read one after the other, so the next reading shows the earlier one is done
		tap(new NfcMeter.Thermometer(3650), null);
		// Body temperature is switched off in setUp, so the thermometer's tap leaves the
		// temperature at "-".
		assertTrue(tap(new NfcMeter.Oximeter(95, 70), "SpO2: 95").contains("T: -"));

		NfcMeter garbled = new NfcMeter.Oximeter(91, 70) {
			@Override
			protected byte[] answer(byte[] command) {
				byte[] answer = super.answer(command);
				// Changing one byte of the answer makes the reading fail, so 91 never replaces 95.
				answer[191]++;
				return answer;
			}
		};
		tap(garbled, null);
		// The glucose reading appearing shows the garbled tap has been handled, and SpO2 still
		// reads 95.
		assertTrue(tap(new NfcMeter.Glucose(99), "GLU: 99").contains("SpO2: 95"));
	}

	@Test
	public void withNfcOffTheScreenSaysSoAndRecords() throws Exception {
		startLiveTest(false);
		assertEquals("NFC is not enabled", ShadowToast.getTextOfLatestToast());
		// With NFC off the recording still runs to the report.
		assertEquals(ReportViewer.class.getName(), LiveEcgTest.record(live).getComponent().getClassName());
	}

	@Test
	public void detectorsTakeDevicesInOrderAndPedometersReadTheirDevices() throws Exception {
		startLiveTest(true);
		final List<NfcTag> read = new ArrayList<NfcTag>();
		final List<PedometerTh450> passedOn = new ArrayList<PedometerTh450>();
		final List<NfcTag> cleared = new ArrayList<NfcTag>();
		NfcTagListener listener = new NfcTagListener() {
			public void errorOccurred(NfcTagException exception) {
			}

			public void started() {
			}

			public void stopped() {
			}

			public void tagDetected(NfcTag tag) {
				// the tag is handed on before anything has been read from it
				if (tag instanceof PedometerTh450) {
					Parcel parcel = Parcel.obtain();
					((PedometerTh450) tag).writeToParcel(parcel, 0);
					// The parcel is rewound so CREATOR reads from the start of what was just
					// written.
					parcel.setDataPosition(0);
					passedOn.add(PedometerTh450.CREATOR.createFromParcel(parcel));
				}
			}

			public void dataRead(NfcTag tag) {
				read.add(tag);
				if (tag instanceof SleepMonitorFs760) {
					try {
						((SleepMonitorFs760) tag).clearMemory();
						cleared.add(tag);
					} catch (NfcTagException e) {
					}
				}
			}
		};
		NfcMeter sleepMonitor = new NfcMeter.Pedometer(0x21, new int[] { 4321 }) {
			@Override
			protected byte[] answer(byte[] command) {
				// clearing the memory is answered with status 0, one byte and the checksum
				byte[] done = new byte[16];
				done[1] = 7;
				// Any other command is answered as the plain pedometer answers it.
				return command[0] == (byte) 0xBA ? sealed(done) : super.answer(command);
			}
		};
		// The thermometer detector comes first and the generic dynamic detector last, so it takes
		// only devices no earlier detector claims.
		NfcTagDetector[] detectors = NfcTagDetectorUtil.append(new NfcTagDetector[] { new ThermometerEtC215SDetector() },
				NfcTagDetectorUtil.getRegularDetectors(), new NfcTagDetector[] { new NfcDynamicTagDetector() });
		AndroidNfcTagManager manager = new AndroidNfcTagManager(live);
		// The asserts below follow these calls directly, so each read must reach the listener
		// before readTag returns.
		manager.readTag(new NfcMeter.Thermometer(3710).tag(), detectors, listener);
		manager.readTag(new NfcMeter.PedometerTh450(new int[] { 1234, 5678 }).tag(), detectors, listener);
		manager.readTag(sleepMonitor.tag(), detectors, listener);
		manager.readTag(new NfcMeter.Glucose(90).tag(), detectors, listener);

		// The temperature stays in its raw units, 3710.
		assertEquals(3710, ((ThermometerEtC215S) read.get(0)).getThermometerData()[0].getTemperature());
		assertEquals(1234, ((PedometerTh450) read.get(1)).getStepData()[0].getStep());
		assertEquals(5678, ((Pedometer) read.get(1)).getStepData()[1].getStep());
		// The copy was made in tagDetected, before the data was read, so it has no clock.
		assertEquals(null, passedOn.get(0).getClock());
		assertEquals(4321, ((SleepMonitorFs760) read.get(2)).getStepData()[0].getStep());
		// cleared only gets the tag when clearMemory throws nothing, so get(0) fails if the clear
		// command was refused.
		assertEquals(read.get(2), cleared.get(0));
		// no detector of this list knows the glucose meter, so the generic one takes it
		assertEquals(NfcDynamicTag.class, read.get(3).getClass());
	}
}
