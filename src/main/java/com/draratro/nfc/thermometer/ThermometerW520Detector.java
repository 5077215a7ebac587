package com.draratro.nfc.thermometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * Thermometer detector.
 * This detector instantiates ThermometerW520 instance and reads thermometer data
 * when a matching dynamic tag is detected.<br>
 *
 * This detector reads thermometer data as below.<br>
 * - If {@link ThermometerW520Detector#ThermometerW520Detector(int)} is called with argument {@link #READ_DATA},
 * read all of thermometer data after the latest date
 * when application read all of thermometer data previously.<br>
 * - If {@link ThermometerW520Detector#ThermometerW520Detector(int)} is called with argument {@link #READ_NEWEST_DATA},
 * read only newest thermometer data.<br>
 * - If {@link ThermometerW520Detector#ThermometerW520Detector(int)} is called with argument {@link #READ_NONE},
 * do not read thermometer data.<br>
 * - If {@link ThermometerW520Detector#ThermometerW520Detector(Calendar)} is called with argument,
 * read thermometer data after the specified date.<br>
 *
 * @see ThermometerW520
 */
public class ThermometerW520Detector extends NfcDynamicTagDetector {
	private static final String TAG = "ThermometerW520Detector";

	public static final int READ_NONE = 0;

	public static final int READ_DATA = 1;

	public static final int READ_NEWEST_DATA = 2;

	private int mReadType = READ_DATA;

	private Calendar mDateAfter = null;

	/**
	 * Constructs this object. Reads thermometer data of all.
	 */
	public ThermometerW520Detector() {
		mReadType = READ_DATA;
		mDateAfter = null;
	}

	/**
	 * Constructs this object. Reads thermometer data according to the read type.
	 *
	 * @param readType READ_DATA or READ_NEWEST_DATA or READ_NONE
	 */
	public ThermometerW520Detector(int readType) {
		// readType is not checked. Any value other than READ_DATA or READ_NEWEST_DATA skips
		// reading, just like READ_NONE.
		mReadType = readType;
		mDateAfter = null;
	}

	/**
	 * Constructs this object. Reads thermometer data after the specified date.
	 *
	 * @param dateAfter date of latest data which has been read
	 */
	public ThermometerW520Detector(Calendar dateAfter) {
		mReadType = READ_DATA;
		// A null dateAfter behaves like the no-argument constructor. The caller's Calendar is kept
		// by reference, so later changes to it affect later detections.
		mDateAfter = dateAfter;
	}

	@Override
	protected Class getTagClass() {
		return ThermometerW520.class;
	}

	@Override
	protected NfcTag detect(NfcTag tag) {
		NfcLog.d(TAG, "detect");

		// A null result from the base detector is returned unchanged.
		NfcDynamicTag dtag = (NfcDynamicTag) super.detect(tag);
		if (dtag == null) {
			return null;
		}

		// Only a matching IDm yields a ThermometerW520. Any other dynamic tag is returned as is.
		if (matchIdm(dtag, ThermometerW520.IDM_MATCH)) {
			ThermometerW520 thermometer = new ThermometerW520(dtag);
			// Listeners are told about the thermometer before any read, so they get it even when
			// reading is skipped or fails.
			callTagDetected(thermometer);

			// Read thermometer
			if (mReadType == READ_DATA || mReadType == READ_NEWEST_DATA) {
				try {
					if (mReadType == READ_NEWEST_DATA) {
						// A null date requests only the newest record.
						thermometer.readThermometerData(null);
					} else if (mDateAfter != null) {
						// mDateAfter is never updated here, so every detection reads after the
						// same date.
						thermometer.readThermometerData(mDateAfter);
					} else {
						thermometer.readThermometerData();
					}
				} catch (NfcTagException e) {
					// Read errors are only logged. The thermometer is still returned whether or
					// not data was read.
					NfcLog.d(TAG, "Error:" + e);
				}
			}

			return thermometer;
		}

		return dtag;
	}
}
