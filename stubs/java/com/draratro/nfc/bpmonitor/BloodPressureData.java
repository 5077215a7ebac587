/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.bpmonitor;

import java.util.Calendar;

/**
 * Container of blood pressure data.
 */
public class BloodPressureData {

	private final Calendar mDate;
	private final int mSystolic;
	private final int mDiastolic;
	private final int mMean;
	private final int mPulseRate;

	protected BloodPressureData(Calendar date, int systolic, int diastolic, int mean, int pulseRate) {
		mDate = date;
		mSystolic = systolic;
		mDiastolic = diastolic;
		mMean = mean;
		mPulseRate = pulseRate;
	}

	public Calendar getDate() {
		return mDate;
	}

	/**
	 * @return Systolic pressure [mmHg]
	 */
	public int getSystolicPressure() {
		return mSystolic;
	}

	/**
	 * @return Diastolic pressure [mmHg]
	 */
	public int getDiastolicPressure() {
		return mDiastolic;
	}

	/**
	 * @return Mean arterial pressure [mmHg], or -1 when the reading has none
	 */
	public int getMeanArterialPressure() {
		return mMean;
	}

	/**
	 * @return Pulse rate [BPM]
	 */
	public int getPulseRate() {
		return mPulseRate;
	}
}
