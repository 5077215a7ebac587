package com.draratro.nfc.pulseoximeter;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * Pulse oximeter detector.
 * This detector instantiates PulseOximeterZsNs05 instance and reads pulse oximeter data
 * when a matching dynamic tag is detected.<br>
 *
 * This detector reads pulse oximeter data as below.<br>
 * - If {@link PulseOximeterZsNs05Detector#PulseOximeterZsNs05Detector(int)} is called with argument {@link #READ_DATA},
 * read all of pulse oximeter data after the latest date
 * when application read all of pulse oximeter data previously.<br>
 * - If {@link PulseOximeterZsNs05Detector#PulseOximeterZsNs05Detector(int)} is called with argument {@link #READ_NEWEST_DATA},
 * read only newest pulse oximeter data.<br>
 * - If {@link PulseOximeterZsNs05Detector#PulseOximeterZsNs05Detector(int)} is called with argument {@link #READ_NONE},
 * do not read pulse oximeter data.<br>
 * - If {@link PulseOximeterZsNs05Detector#PulseOximeterZsNs05Detector(int, int, int, Calendar)} is called with argument,
 * read pulse oximeter data after the specified date.<br>
 *
 * @see PulseOximeterZsNs05
 */
public class PulseOximeterZsNs05Detector extends NfcDynamicTagDetector {
	private static final String TAG = "PulseOximeterZsNs05Detector";

	public static final int READ_NONE = 0;

	public static final int READ_DATA = 1;

	public static final int READ_NEWEST_DATA = 2;

	private int mReadType = READ_DATA;

	private int mSequenceNum;

	private int mSpO2;

	private int mPulseRate;

	private Calendar mDate;

	/**
	 * Constructs this object. Reads pulse oximeter data of all.
	 */
	public PulseOximeterZsNs05Detector() {
		mReadType = READ_DATA;
		mSequenceNum = 0;
		mSpO2 = 0;
		mPulseRate = 0;
		mDate = null;
	}

	/**
	 * Constructs this object. Reads pulse oximeter data according to the read type.
	 *
	 * @param readType READ_DATA or READ_NEWEST_DATA or READ_NONE
	 */
	public PulseOximeterZsNs05Detector(int readType) {
		// readType is not checked. Any value other than READ_DATA or READ_NEWEST_DATA skips
		// reading, just like READ_NONE.
		mReadType = readType;
		mSequenceNum = 0;
		mSpO2 = 0;
		mPulseRate = 0;
		mDate = null;
	}

	/**
	 * Constructs this object. Reads pulse oximeter data after specified date.
	 *
	 * @param sequenceNum (0-65535)
	 * @param spO2 (in centi unit 0-1000). Please set zero if there's no reference value.
	 * @param pulseRate (in centi unit, 0 or larger value). Please set zero if there's no reference value.
	 * @param date date of latest data which has been read
	 */
	public PulseOximeterZsNs05Detector(int sequenceNum, int spO2, int pulseRate, Calendar date) throws IllegalArgumentException {

		// The sequence number must fit 16 bits (0 to 65535) and SpO2 must be 0 to 1000. Pulse rate
		// has no upper bound. A null date is rejected, so this constructor always leads to the
		// dated read in detect.
		if (sequenceNum < 0 || sequenceNum > 0xFFFF || spO2 < 0 || spO2 > 1000 || pulseRate < 0 || date == null) {
			throw new IllegalArgumentException();
		}

		mReadType = READ_DATA;
		mSequenceNum = sequenceNum;
		mSpO2 = spO2;
		mPulseRate = pulseRate;
		mDate = date;
	}

	@Override
	protected Class getTagClass() {
		return PulseOximeterZsNs05.class;
	}

	@Override
	protected NfcTag detect(NfcTag tag) {
		NfcLog.d(TAG, "detect");

		// A null result from the base detector is returned unchanged.
		NfcDynamicTag dtag = (NfcDynamicTag) super.detect(tag);
		if (dtag == null) {
			return null;
		}

		// Only a matching IDm yields a PulseOximeterZsNs05. Any other dynamic tag is returned as
		// is.
		if (matchIdm(dtag, PulseOximeterZsNs05.IDM_MATCH)) {
			PulseOximeterZsNs05 oximeter = new PulseOximeterZsNs05(dtag);
			// Listeners are told about the oximeter before any read, so they get it even when
			// reading is skipped or fails.
			callTagDetected(oximeter);

			// Read pulse oximeter
			if (mReadType == READ_DATA || mReadType == READ_NEWEST_DATA) {
				try {
					if (mReadType == READ_NEWEST_DATA) {
						// Zero reference values and a null date request only the newest record.
						oximeter.readPulseOximeterData(0, 0, 0, null, false, false);
					} else if (mDate != null) {
						// mDate is non-null only after the four-argument constructor, which also
						// set and range-checked the reference values. These values are never
						// updated after a read.
						oximeter.readPulseOximeterData(mSequenceNum, mSpO2, mPulseRate, mDate, false, false);
					} else {
						oximeter.readPulseOximeterData();
					}
				} catch (NfcTagException e) {
					// Read errors are only logged. The oximeter is still returned, so the return
					// value does not show whether data was read.
					NfcLog.d(TAG, "Error:" + e);
				}
			}

			return oximeter;
		}

		return dtag;
	}
}
