/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Container of pedometer AM-500N data: the common values, five further item values and the METs
 * histogram. Values a read does not return are -1, and the histogram null.
 */
public class PedometerAm500NData extends PedometerData implements Parcelable {

	private int[] mItems;
	private int[] mMetsHistogram;

	protected PedometerAm500NData(Calendar date, int step, int distance, int calorie, int activeTime,
			int item1, int item2, int item3, int item4, int item5, int[] metsHistogram) {
		super(date, step, distance, calorie, activeTime);
		mItems = new int[] { item1, item2, item3, item4, item5 };
		mMetsHistogram = metsHistogram;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeIntArray(mItems);
		dest.writeIntArray(mMetsHistogram);
	}

	protected PedometerAm500NData(Parcel source) {
		super(source);
		mItems = source.createIntArray();
		mMetsHistogram = source.createIntArray();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<PedometerAm500NData> CREATOR = new Parcelable.Creator<PedometerAm500NData>() {
		@Override
		public PedometerAm500NData createFromParcel(Parcel source) {
			return new PedometerAm500NData(source);
		}

		@Override
		public PedometerAm500NData[] newArray(int size) {
			return new PedometerAm500NData[size];
		}
	};
}
