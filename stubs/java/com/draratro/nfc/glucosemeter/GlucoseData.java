/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.glucosemeter;

import java.util.Calendar;

/**
 * Container of blood glucose data.
 */
public class GlucoseData {

	/** Unit: mg/dL */
	public static final int UNIT_MG_DL = 0;

	/** Unit: mmol/L */
	public static final int UNIT_MMOL_L = 1;

	private final Calendar mDate;
	private final int mBloodGlucose;
	private final int mUnit;
	private final int mFlags;

	protected GlucoseData(Calendar date, int bloodGlucose, int unit, int flags) {
		mDate = date;
		mBloodGlucose = bloodGlucose;
		mUnit = unit;
		mFlags = flags;
	}

	public Calendar getDate() {
		return mDate;
	}

	/**
	 * @return Blood glucose (in milli unit of getUnit(): 105000 with UNIT_MG_DL is 105 mg/dL)
	 */
	public int getBloodGlucose() {
		return mBloodGlucose;
	}

	/**
	 * @return UNIT_MG_DL or UNIT_MMOL_L
	 */
	public int getUnit() {
		return mUnit;
	}

	public int getFlags() {
		return mFlags;
	}
}
