/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.glucosemeter;

import java.util.Calendar;

/**
 * Container of glucose meter MS-FR201 data.
 */
public class GlucoseMeterMsFr201Data extends GlucoseData {

	private final int mSequenceNum;

	protected GlucoseMeterMsFr201Data(Calendar date, int bloodGlucose, int unit, int flags, int sequenceNum) {
		super(date, bloodGlucose, unit, flags);
		mSequenceNum = sequenceNum;
	}

	public int getSequenceNum() {
		return mSequenceNum;
	}
}
