/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Container of pedometer data. Values a device does not report are -1.
 */
public class PedometerData implements Parcelable {

	private Calendar mDate;
	private int mStep;
	private int mDistance;
	private int mCalorie;
	private int mActiveTime;

	protected PedometerData(Calendar date, int step, int distance, int calorie, int activeTime) {
		mDate = date;
		mStep = step;
		mDistance = distance;
		mCalorie = calorie;
		mActiveTime = activeTime;
	}

	public Calendar getDate() {
		return mDate;
	}

	public int getStep() {
		return mStep;
	}

	public int getCalorie() {
		return mCalorie;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeSerializable(mDate);
		dest.writeInt(mStep);
		dest.writeInt(mDistance);
		dest.writeInt(mCalorie);
		dest.writeInt(mActiveTime);
	}

	protected PedometerData(Parcel source) {
		mDate = (Calendar) source.readSerializable();
		mStep = source.readInt();
		mDistance = source.readInt();
		mCalorie = source.readInt();
		mActiveTime = source.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
