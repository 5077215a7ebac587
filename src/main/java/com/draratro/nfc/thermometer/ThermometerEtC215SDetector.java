package com.draratro.nfc.thermometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * Thermometer detector.
 * This detector instantiates ThermometerEtC215S instance and reads thermometer data
 * when a matching dynamic tag is detected.<br>
 *
 * This detector reads thermometer data as below.<br>
 * - If {@link ThermometerEtC215SDetector#ThermometerEtC215SDetector(int)} is called with argument {@link #READ_DATA},
 * read all of thermometer data after the latest date
 * when application read all of thermometer data previously.<br>
 * - If {@link ThermometerEtC215SDetector#ThermometerEtC215SDetector(int)} is called with argument {@link #READ_NEWEST_DATA},
 * read only newest thermometer data.<br>
 * - If {@link ThermometerEtC215SDetector#ThermometerEtC215SDetector(int)} is called with argument {@link #READ_NONE},
 * do not read thermometer data.<br>
 *
 * @see ThermometerEtC215S
 */
public class ThermometerEtC215SDetector extends NfcDynamicTagDetector {
	private static final String TAG = "ThermometerEtC215SDetector";

	public static final int READ_NONE = 0;

	public static final int READ_DATA = 1;

	public static final int READ_NEWEST_DATA = 2;

	private int mReadType = READ_DATA;

	/**
	 * Constructs this object. Reads thermometer data of all.
	 */
	public ThermometerEtC215SDetector() {
		mReadType = READ_DATA;
	}

	/**
	 * Constructs this object. Reads thermometer data according to the read type.
	 *
	 * @param readType READ_DATA or READ_NEWEST_DATA or READ_NONE
	 */
	public ThermometerEtC215SDetector(int readType) {
		// readType is not checked. Any value other than READ_DATA or READ_NEWEST_DATA skips
		// reading, just like READ_NONE.
		mReadType = readType;
	}

	@Override
	protected Class getTagClass() {
		return ThermometerEtC215S.class;
	}

	@Override
	protected NfcTag detect(NfcTag tag) {
		NfcLog.d(TAG, "detect");

		// A null result from the base detector is returned unchanged.
		NfcDynamicTag dtag = (NfcDynamicTag) super.detect(tag);
		if (dtag == null) {
			return null;
		}

		// Only a matching IDm yields a ThermometerEtC215S. Any other dynamic tag is returned as
		// is.
		if (matchIdm(dtag, ThermometerEtC215S.IDM_MATCH)) {
			ThermometerEtC215S thermometer = new ThermometerEtC215S(dtag);
			// Listeners are told about the thermometer before any read, so they get it even when
			// reading is skipped or fails.
			callTagDetected(thermometer);

			// Read thermometer
			if (mReadType == READ_DATA || mReadType == READ_NEWEST_DATA) {
				try {
					if (mReadType == READ_NEWEST_DATA) {
						// Zero values and a null date request only the newest record.
						thermometer.readThermometerData(0, 0, null, false, false);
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
