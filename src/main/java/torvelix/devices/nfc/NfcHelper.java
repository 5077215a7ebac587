/*
 * Reads health measurement devices over NFC and turns each reading into report fields and database
 * entries. The constructor loads the per-sensor enable flags and builds one combined detector
 * array. It then picks a tag manager, preferring the Android one in reader mode and otherwise the
 * MfcNfcTagManager, and starts detection. Tags arrive through the reader-mode callback or through
 * resolveIntent, and both hand them to a worker thread that reads while holding a lock on the
 * manager. Results come back through the shared NfcTagListener, whose dataRead calls dispatchTag,
 * which picks the device type and stores its first record through the append methods.
 */
package torvelix.devices.nfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.util.Log;
import android.widget.Toast;

import com.torvelix.BlueMobile.DBHelper;
import com.torvelix.BlueMobile.Globals;
import com.torvelix.BlueMobile.R;
import com.draratro.nfc.AndroidNfcTagManager;
import com.draratro.nfc.DeviceInfo;
import com.draratro.nfc.MfcNfcTagManager;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.NfcTagDetector;
import com.draratro.nfc.NfcTagDetectorUtil;
import com.draratro.nfc.NfcTagListener;
import com.draratro.nfc.NfcTagManager;
import com.draratro.nfc.bpmonitor.BloodPressureData;
import com.draratro.nfc.bpmonitor.BpMonitorEsH700D;
import com.draratro.nfc.bpmonitor.BpMonitorEsH700DData;
import com.draratro.nfc.bpmonitor.BpMonitorEsH700DDetector;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagIllegalModeException;
import com.draratro.nfc.glucosemeter.GlucoseData;
import com.draratro.nfc.glucosemeter.GlucoseMeterMsFr201;
import com.draratro.nfc.glucosemeter.GlucoseMeterMsFr201Data;
import com.draratro.nfc.glucosemeter.GlucoseMeterMsFr201Detector;
import com.draratro.nfc.pedometer.PedometerMtKt02Detector;
import com.draratro.nfc.pulseoximeter.PulseOximeterData;
import com.draratro.nfc.pulseoximeter.PulseOximeterZsNs05;
import com.draratro.nfc.pulseoximeter.PulseOximeterZsNs05Data;
import com.draratro.nfc.pulseoximeter.PulseOximeterZsNs05Detector;
import com.draratro.nfc.thermometer.ThermometerData;
import com.draratro.nfc.thermometer.ThermometerEtC215S;
import com.draratro.nfc.thermometer.ThermometerEtC215SData;
import com.draratro.nfc.thermometer.ThermometerEtC215SDetector;
import com.draratro.nfc.thermometer.ThermometerW520Detector;
import com.draratro.nfc.wscale.WScaleWtB100DzDetector;

import java.util.Calendar;

/**
 * The constructor reads Globals.sharedPref and writes Globals.report, and the append methods also
 * use Globals.dbHelper, so these must be set up before an instance is created.
 */
public class NfcHelper {

	private static final String TAG = "NfcHelper";

	Activity activity;
	NFCListener nfcListener;

	private String mMessageStr = "";
	/**
	 * mStart is set only when NFC was enabled at construction. mStartDetect records whether
	 * detection is running, so startDetect does not start it twice and stopDetect does nothing
	 * while it is idle.
	 */
	private boolean mStart = false, mStartDetect = false;
	/**
	 * Both timeouts are passed to each MfcNfcTagManager this class creates, both in the
	 * constructor and in the fallback inside startDetect.
	 */
	private int TYPE3_SELECT_TIMEOUT = 30, TYPE3_TIMEOUT = 200;

	private NfcTagDetector[] mTagDetectors;
	private NfcTagManager mNfcTagManager;

	/**
	 * The enable flags default to true when a key is missing. If NFC is off, only those flags are
	 * loaded and a toast is shown, and mStart stays false, so later startDetect calls return at
	 * once.
	 */
	public NfcHelper(Activity act) {
		Log.d(TAG, "onCreate");
		this.activity = act;

		// Get Enable from shared preferences
		Globals.report.sensor_blood_glucose_enabled = Globals.sharedPref.getBoolean(
				"enable_blood_glucose_key", true);
		Globals.report.sensor_blood_pressure_enabled = Globals.sharedPref.getBoolean(
				"enable_blood_pressure_key", true);
		Globals.report.sensor_body_temp_enabled = Globals.sharedPref.getBoolean(
				"enable_body_temp_key", true);
		Globals.report.sensor_spo2_enabled = Globals.sharedPref.getBoolean(
				"enable_spo2_key", true);

		// NFC
		if (isNfcEnabled()) {
			NfcTagDetector[] tagDetectors = {
					new BpMonitorEsH700DDetector(),
					new GlucoseMeterMsFr201Detector(),
					new PedometerMtKt02Detector(2, 3),
					new PulseOximeterZsNs05Detector(),
					new ThermometerEtC215SDetector(),
					new ThermometerW520Detector(),
					new WScaleWtB100DzDetector(1),
			};
			// The seven device detectors come first, then the library's regular detectors, and the
			// dynamic detector comes last. This one array is passed to every startDetect and
			// readTag call.
			mTagDetectors = NfcTagDetectorUtil.append(tagDetectors,
					NfcTagDetectorUtil.getRegularDetectors(),
					new NfcTagDetector[] { new NfcDynamicTagDetector() });

			// Cleared so the check below can tell whether the Android manager was created. If both
			// constructors throw, it stays null, and startDetect, stopDetect and tag handling all
			// return early.
			mNfcTagManager = null;

			try {
				AndroidNfcTagManager manager1 = new AndroidNfcTagManager(
						activity);
				// setReaderMode
				manager1.setReaderMode(mReaderCallback);

				mNfcTagManager = (NfcTagManager) manager1;

			} catch (NfcTagException exception) {
				Log.e(TAG, "Error: new AndroidNfcTagManager()");
			}

			// Reached only when the Android manager could not be created, so the MfcNfcTagManager
			// is used instead.
			if (mNfcTagManager == null) {
				try {
					// mfcNFC
					MfcNfcTagManager manager2 = new MfcNfcTagManager(activity,
							MyPermits.PERMITS, 3);
					manager2.setType3SelectTimeout(TYPE3_SELECT_TIMEOUT);
					manager2.setType3Timeout(TYPE3_TIMEOUT);

					mNfcTagManager = (NfcTagManager) manager2;
				} catch (NfcTagException exception) {
					Log.e(TAG, "Error: new mfcNfcTagManager()");
				}
			}

			// Set even when no manager could be made, because the null checks in startDetect and
			// elsewhere cover that case.
			mStart = true;

			startDetect();
		} else {
			Toast.makeText(
					this.activity,
					activity.getResources().getString(
							R.string.dialog_nfc_not_enabled), Toast.LENGTH_SHORT)
					.show();
		}

	}

	public void setCustomEventListener(NFCListener eventListener) {
		this.nfcListener = eventListener;
	}

	/**
	 * Runs for each tag seen in reader mode and moves the read to a new thread. Tags are dropped
	 * when the current manager is not an AndroidNfcTagManager, because MyReadTag casts to that
	 * type.
	 */
	AndroidNfcTagManager.ReaderCallback mReaderCallback = new AndroidNfcTagManager.ReaderCallback() {
		@Override
		public void onTagDiscovered(Tag tag) {
			Log.d(TAG, "onTagDiscovered()");

			Log.d(TAG, "ReaderMode: Detected.\n");

			if (tag == null) {
				return;
			}
			if ((mNfcTagManager == null)
					|| (!AndroidNfcTagManager.class
							.isAssignableFrom(mNfcTagManager.getClass()))) {
				return;
			}
			MyReadTag readTag = new MyReadTag(tag);
			readTag.start();
		}
	};

	/**
	 * Each tag gets its own thread. Locking on the manager object makes concurrent reads through
	 * the same manager wait for each other.
	 */
	private class MyReadTag extends Thread {
		private Tag mTag;

		public MyReadTag(Tag tag) {
			mTag = tag;
		}

		public void run() {
			Log.d(TAG, "run");
			try {
				synchronized (mNfcTagManager) {
					((AndroidNfcTagManager) mNfcTagManager).readTag(mTag,
							mTagDetectors, mListener);
				}
			} catch (NfcTagException exception) {
				// A failed read is only logged, and the tag is not retried.
				Log.e(TAG, "Error:" + exception);
			}
		}
	}

	/**
	 * Accepts the three NFC discovery actions and ignores any other intent. It takes the same path
	 * as the reader-mode callback, so it also needs an AndroidNfcTagManager.
	 */
	public void resolveIntent(Intent intent) {
		Log.d(TAG, "resolveIntent()");

		String action = intent.getAction();
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
				|| NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {

			Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

			if (tag == null) {
				return;
			}
			if ((mNfcTagManager == null)
					|| (!AndroidNfcTagManager.class
							.isAssignableFrom(mNfcTagManager.getClass()))) {
				return;
			}
			MyReadTag readTag = new MyReadTag(tag);
			readTag.start();
		}
	}

	/**
	 * Returns false when the device has no adapter, when NFC is turned off, or when any exception
	 * is thrown during the lookup, such as when the NFC service is absent and the manager is null.
	 */
	public boolean isNfcEnabled() {
		boolean enabled = false;
		try {
			// NfcManager
			NfcManager manager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
			// default adapter
			NfcAdapter adapter = manager.getDefaultAdapter();

			if ((adapter != null) && (adapter.isEnabled())) {
				enabled = true;
			} else {
				enabled = false;
			}
		} catch (Exception exception) {
			enabled = false;
		}
		return enabled;
	}

	/**
	 * Does nothing when NFC was off at construction, while detection is already running, or when
	 * no manager exists. mStartDetect becomes true only after a start call returns without
	 * throwing.
	 */
	public void startDetect() {
		Log.d(TAG, "startDetect");

		if (!mStart) {
			return;
		}
		if (mStartDetect) {
			return;
		}
		if (mNfcTagManager == null) {
			return;
		}
		try {
			// startDetect
			mNfcTagManager.startDetect(mTagDetectors, mListener);

			mStartDetect = true;
		} catch (NfcTagIllegalModeException exception) {
			Log.e(TAG, "Error:" + exception);

			// If the Android manager rejects this mode, a new MfcNfcTagManager is built and
			// started. mNfcTagManager is swapped only after that start succeeds, so on failure the
			// Android manager stays in place and mStartDetect stays false.
			if (AndroidNfcTagManager.class
					.isAssignableFrom(mNfcTagManager.getClass())) {
				try {
					// mfcNFC
					MfcNfcTagManager manager1 = new MfcNfcTagManager(activity,
							MyPermits.PERMITS, 3);
					manager1.setType3SelectTimeout(TYPE3_SELECT_TIMEOUT);
					manager1.setType3Timeout(TYPE3_TIMEOUT);
					// startDetect
					manager1.startDetect(mTagDetectors, mListener);
					mNfcTagManager = (NfcTagManager) manager1;
					mStartDetect = true;
				} catch (NfcTagException exception1) {
					Log.e(TAG, "Error:" + exception1);
				}
			}
		} catch (NfcTagException exception) {
			Log.e(TAG, "Error:" + exception);
		}
	}

	/**
	 * Returns at once unless detection was started and a manager exists.
	 */
	public void stopDetect() {
		Log.d(TAG, "stopDetect");

		if (!mStartDetect) {
			return;
		}
		if (mNfcTagManager == null) {
			return;
		}
		try {
			// stopDetect
			mNfcTagManager.stopDetect();
		} catch (NfcTagException exception) {
			Log.e(TAG, "Error:" + exception);
		}
		// Cleared even when stopDetect throws, so the next startDetect tries to start again.
		mStartDetect = false;
	}

	/**
	 * Acts only when the current manager is an MfcNfcTagManager, and it uses that manager's
	 * three-argument startDetect. Unlike startDetect, it never sets mStartDetect, so its own guard
	 * still lets it or startDetect run again.
	 */
	private void detect() {
		Log.d(TAG, "detect");

		if (!mStart) {
			return;
		}
		if (mStartDetect) {
			return;
		}
		if (mNfcTagManager == null) {
			return;
		}

		if (MfcNfcTagManager.class.isAssignableFrom(mNfcTagManager.getClass())) {
			MfcNfcTagManager manager = (MfcNfcTagManager) mNfcTagManager;
			try {
				// startDetect
				manager.startDetect(mTagDetectors, mListener, true);
			} catch (NfcTagException exception) {
				Log.e(TAG, "Error:" + exception);
			}
		}
	}

	/**
	 * Shared by every startDetect and readTag call. Only dataRead acts on the data, while the
	 * other callbacks only log.
	 */
	private final NfcTagListener mListener = new NfcTagListener() {
		public void errorOccurred(NfcTagException exception) {
			Log.d(TAG, String.format("Error:%s\n", exception.getClass()
					.getSimpleName()));
		}

		public void started() {
			Log.d(TAG, "Started\n");
		}

		public void stopped() {
			Log.d(TAG, "Stopped\n");
		}

		// The tag id bytes are logged as lowercase hex, two digits per byte, via toHexString.
		public void tagDetected(NfcTag tag) {
			Log.d(TAG, String.format("Detect:%s\n  %s\n", tag.getClass()
					.getSimpleName(), toHexString(tag.getId())));
		}

		public void dataRead(NfcTag tag) {
			dispatchTag(tag);
		}
	};

	/**
	 * Logs the device id and name for any DeviceInfo tag, then checks four device classes in order
	 * and handles only the first that matches. Other tag types get nothing beyond that log. Only
	 * records[0] is used, and it is stored only when the array is non-empty and the matching
	 * sensor flag is true.
	 */
	private void dispatchTag(NfcTag tag) {

		if (DeviceInfo.class.isAssignableFrom(tag.getClass())) {
			DeviceInfo info = (DeviceInfo) tag;
			String deviceId = info.getDeviceId();
			if (deviceId != null) {
				Log.e(TAG, "  DeviceID:" + deviceId + "\n");
			}
			String deviceName = info.getDeviceName();
			if (deviceName != null) {
				Log.e(TAG, "  DeviceName:" + deviceName + "\n");
			}
		}

		if (PulseOximeterZsNs05.class.isAssignableFrom(tag.getClass())) {
			PulseOximeterZsNs05 device = (PulseOximeterZsNs05) tag;
			PulseOximeterZsNs05Data[] records = (PulseOximeterZsNs05Data[]) device
					.getPulseOximeterData();

			Log.d(TAG, "Read:PulseOximeterZsNs05\n");
			StringBuilder buf = new StringBuilder();

			String manufacturer = device.getManufacturer();
			if (manufacturer != null) {
				buf.append("  Manufacturer:" + manufacturer + "\n");
			}

			Calendar cal = device.getClock();
			if (cal != null) {
				appendClock(buf, cal);
			}

			// A null or empty record array leaves the report unchanged, and the logged text then
			// holds only the header lines.
			if ((records != null) && (records.length > 0)) {
				if (Globals.report.sensor_spo2_enabled){
					appendPulseOximeterData(buf, 1, records[0]);
				}
			}
			Log.d(TAG, buf.toString());

		} else if (ThermometerEtC215S.class.isAssignableFrom(tag.getClass())) {
			ThermometerEtC215S device = (ThermometerEtC215S) tag;
			ThermometerEtC215SData[] records = (ThermometerEtC215SData[]) device
					.getThermometerData();

			Log.d(TAG, "Read:ThermometerEtC215S\n");

			StringBuilder buf = new StringBuilder();

			String manufacturer = device.getManufacturer();
			if (manufacturer != null) {
				buf.append("  Manufacturer:" + manufacturer + "\n");
			}

			String patientId = device.getPatientId();
			if (patientId != null) {
				buf.append("  PatientID:" + patientId + "\n");
			}

			Calendar cal = device.getClock();
			if (cal != null) {
				appendClock(buf, cal);
			}

			if ((records != null) && (records.length > 0)) {
				if (Globals.report.sensor_body_temp_enabled){
					appendThermometerData(buf, 1, records[0]);
				}
			}

			Log.d(TAG, buf.toString());

		} else if (BpMonitorEsH700D.class.isAssignableFrom(tag.getClass())) {
			BpMonitorEsH700D device = (BpMonitorEsH700D) tag;
			BpMonitorEsH700DData[] records = (BpMonitorEsH700DData[]) device
					.getBloodPressureData();

			Log.d(TAG, "Read:BpMonitorEsH700D\n");

			StringBuilder buf = new StringBuilder();

			String manufacturer = device.getManufacturer();
			if (manufacturer != null) {
				buf.append("  Manufacturer:" + manufacturer + "\n");
			}

			Calendar cal = device.getClock();
			if (cal != null) {
				appendClock(buf, cal);
			}

			if ((records != null) && (records.length > 0)) {
				if (Globals.report.sensor_blood_pressure_enabled){
					appendBpMonitorData(buf, 1, records[0]);
				}
			}

			Log.d(TAG, buf.toString());

		} else if (GlucoseMeterMsFr201.class.isAssignableFrom(tag.getClass())) {

			GlucoseMeterMsFr201 device = (GlucoseMeterMsFr201) tag;
			GlucoseMeterMsFr201Data[] records = (GlucoseMeterMsFr201Data[]) device
					.getGlucoseData();

			Log.d(TAG, "Read:GlucoseMeterMsFr201\n");

			StringBuilder buf = new StringBuilder();

			// Manufacturer:
			String manufacturer = device.getManufacturer();
			if (manufacturer != null) {
				buf.append("  Manufacturer:" + manufacturer + "\n");
			}
			if ((records != null) && (records.length > 0)) {
				if (Globals.report.sensor_blood_glucose_enabled){
					appendGlucoseData(buf, 1, records[0]);
				}
				// The sequence number is added whenever a record exists, even when blood glucose
				// is disabled and the value was not stored.
				buf.append(String.format("  SeqNum: %d\n",
						records[0].getSequenceNum()));
			}

			Log.d(TAG, buf.toString());

		}
	}

	/**
	 * Writes the value into Globals.report and the database under the current report file name,
	 * then plays a sound and notifies the listener. nfcListener is not null-checked, so
	 * setCustomEventListener must be called before any reading arrives. The same holds for the
	 * other append methods.
	 */
	private void appendGlucoseData(StringBuilder buf, int i, GlucoseData record) {
		appendDate(buf, i, record.getDate());

		// 0 = mg/dL, 1 = mmol/L
		String unit = "?";
		int substanceUnit = record.getUnit();
		// Any other unit code leaves the unit shown as "?".
		if (substanceUnit == 0) {
			unit = "mg/dL";
		} else if (substanceUnit == 1) {
			unit = "mmol/L";
		}
		int glucose = record.getBloodGlucose();

		// The reading is in thousandths, so 105250 is stored as "105" and 95000 as "95".
		Globals.report.Glu = String.format("%d", glucose / 1000);
		Globals.dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.GLU,
				Globals.report.FileName, Globals.report.Glu);

		// The printed value keeps the fraction, so 105250 prints as "105.250" with three
		// zero-padded decimals, while the report keeps only the whole part.
		buf.append(String.format("   Gluco: %3d.%03d %s\n",
				glucose / 1000, glucose % 1000, unit));
		// The flags print as lowercase hex, right-aligned in eight columns.
		buf.append(String.format("    Flag:  %8x\n", record.getFlags()));

		Globals.playSound(R.raw.success);
		nfcListener.onNfcEvent();
	}

	/**
	 * Stores systolic into Bp_high and diastolic into Bp_low, setting both report fields before
	 * the two database writes. For example, readings of 128 and 82 store "128" and "82".
	 */
	private void appendBpMonitorData(StringBuilder buf, int idx,
			BloodPressureData record) {
		appendDate(buf, idx, record.getDate());

		Globals.report.Bp_high = String.format("%d", record.getSystolicPressure()).trim();
		Globals.report.Bp_low = String.format("%d", record.getDiastolicPressure()).trim();

		Globals.dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.BP_HIGH,
				Globals.report.FileName, Globals.report.Bp_high);
		Globals.dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.BP_LOW,
				Globals.report.FileName, Globals.report.Bp_low);

		buf.append(String.format("     Sys: %3d mmHg\n",
				record.getSystolicPressure()));
		buf.append(String.format("     Dia: %3d mmHg\n",
				record.getDiastolicPressure()));
		// The mean and pulse go only into the logged text and are never stored. A mean of -1 from
		// the record shows as N/A.
		buf.append("    Mean: ");
		int mean = record.getMeanArterialPressure();
		if (mean != -1) {
			buf.append(String.format("%3d mmHg\n", mean));
		} else {
			buf.append("N/A\n");
		}
		buf.append(String.format("   Pulse: %3d /min\n",
				record.getPulseRate()));

		Globals.playSound(R.raw.success);
		nfcListener.onNfcEvent();
	}

	/**
	 * Only the date line goes into buf here, so the temperature is stored but does not appear in
	 * the logged text.
	 */
	private void appendThermometerData(StringBuilder buf, int idx,
			ThermometerData record) {
		appendDate(buf, idx, record.getDate());
		double temperature = record.getTemperature();
		// The temperature is in centi degrees, so 3650 gives "36.5". String.format uses the default
		// locale, so the decimal separator follows it.
		Globals.report.Temp = String.format("%1$.1f", temperature/100);
		Globals.dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.TEMP,
				Globals.report.FileName, Globals.report.Temp);

		Globals.playSound(R.raw.success);
		nfcListener.onNfcEvent();
	}

	private void appendPulseOximeterData(StringBuilder buf, int idx,
			PulseOximeterData record) {
		appendDate(buf, idx, record.getDate());

		// SpO2 arrives in whole percent, so 97 is stored as "97".
		Globals.report.Spo2 = String.format("%d", record.getSpO2()).trim();
		Globals.dbHelper.updateExternalMeasurements(DBHelper.externalMeasurementField.SPO2,
				Globals.report.FileName, Globals.report.Spo2);

		// The doubled percent sign prints one literal "%", so 97 shows as " 97 %".
		buf.append(String.format("    SpO2: %3d %%\n", record.getSpO2()));
		buf.append(String.format("   Pulse: %3d /min\n",
				record.getPulseRate()));

		Globals.playSound(R.raw.success);
		nfcListener.onNfcEvent();
	}

	/**
	 * Calendar months count from zero, so one is added before printing. idx is padded to two
	 * columns, so 1 prints as " 1:", and every caller passes 1.
	 */
	private void appendDate(StringBuilder buf, int idx, Calendar date) {
		buf.append(String.format(
				"%2d: %04d-%02d-%02d %02d:%02d:%02d\n"
				, idx
				, date.get(Calendar.YEAR)
				, date.get(Calendar.MONTH) + 1
				, date.get(Calendar.DATE)
				, date.get(Calendar.HOUR_OF_DAY)
				, date.get(Calendar.MINUTE)
				, date.get(Calendar.SECOND)));
	}

	/**
	 * Uses the same layout as appendDate but without the index, and it prints the device's own
	 * clock.
	 */
	private static void appendClock(StringBuilder buf, Calendar cal) {
		buf.append(String.format(
				"  %04d-%02d-%02d %02d:%02d:%02d\n"
				, cal.get(Calendar.YEAR)
				, cal.get(Calendar.MONTH) + 1
				, cal.get(Calendar.DATE)
				, cal.get(Calendar.HOUR_OF_DAY)
				, cal.get(Calendar.MINUTE)
				, cal.get(Calendar.SECOND)));
	}

	/**
	 * Returns exactly two lowercase hex digits for any byte value. Masking with 0xff maps a
	 * negative byte such as -1 to "ff", and values 0 to 15 get a leading zero, so 10 gives "0a".
	 * Negative byte values never need padding because the mask leaves them at 0x80 or above.
	 */
	public static String toHex2String(int value) {
		String result = Integer.toHexString(value & 0xff);
		if ((0 <= value) && (value < 0x10)) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Pads with leading zeros up to size digits and never shortens, so (0xab, 4) gives "00ab",
	 * while a negative value already comes back with eight digits.
	 */
	public static String toHexNString(int value, int size) {
		String result = Integer.toHexString(value);
		while (result.length() < size) {
			result = "0" + result;
		}
		return result;
	}

	/**
	 * Joins the two-digit form of each byte in order, so the bytes {0x04, -1} give "04ff".
	 */
	public static String toHexString(byte[] data) {
		String result = "";
		for (int i = 0; i < data.length; i++) {
			result += toHex2String(data[i]);
		}
		return result;
	}

}
