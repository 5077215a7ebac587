/*
 * Holds one pulse oximeter reading (a timestamp, SpO2 and pulse rate) and lets Android carry it
 * between components through a Parcel. writeToParcel flattens the Calendar into six ints (year,
 * month, day, hour, minute, second) followed by the two values. The Parcel constructor reads them
 * back in exactly that order, and subclasses append their own fields after these eight ints.
 */
package com.draratro.nfc.pulseoximeter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Container of pulse oximeter data.<br>
 */
public class PulseOximeterData implements Parcelable {

	/** Date */
	private Calendar mDate;

	/** SpO2 [%] */
	private int mSpO2;

	/** Pulse rate[BPM] */
	private int mPulseRate;

	/**
	 * Constructs this object.
	 */
	protected PulseOximeterData(Calendar date, int spO2, int pulseRate) {
		mDate = date;
		mSpO2 = spO2;
		mPulseRate = pulseRate;
	}

	/**
	 * Get date.
	 * @return Date
	 */
	public Calendar getDate() {
		return mDate;
	}

	/**
	 * Get SpO2 value.
	 * @return SpO2 [%]
	 */
	public int getSpO2() {
		return mSpO2;
	}

	/**
	 * Get pulse rate value.
	 * @return Pulse rate [BPM]
	 */
	public int getPulseRate() {
		return mPulseRate;
	}

	public static final Parcelable.Creator<PulseOximeterData> CREATOR
	  = new Parcelable.Creator<PulseOximeterData>() {
		@Override
		public PulseOximeterData createFromParcel(Parcel in) {
			return new PulseOximeterData(in);
		}

		@Override
		public PulseOximeterData[] newArray(int size) {
			return new PulseOximeterData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only these six Calendar fields are written, so milliseconds and the time zone of the
		// original date do not survive the round trip.
		dest.writeInt(mDate.get(Calendar.YEAR));
		// MONTH is Calendar's zero-based month and is passed back to set() unchanged, so no
		// conversion is needed on either side.
		dest.writeInt(mDate.get(Calendar.MONTH));
		dest.writeInt(mDate.get(Calendar.DAY_OF_MONTH));
		dest.writeInt(mDate.get(Calendar.HOUR_OF_DAY));
		dest.writeInt(mDate.get(Calendar.MINUTE));
		dest.writeInt(mDate.get(Calendar.SECOND));
		dest.writeInt(mSpO2);
		dest.writeInt(mPulseRate);
	}

	/**
	 * Reads in the same order writeToParcel wrote; a subclass's Parcel constructor must call this
	 * first so its own fields follow.
	 */
	protected PulseOximeterData(Parcel in) {
		int year = in.readInt();
		int month = in.readInt();
		int day = in.readInt();
		int hourOfDay = in.readInt();
		int minute = in.readInt();
		int second = in.readInt();
		// clear() resets every field, including milliseconds, so the rebuilt date holds only the
		// six parcelled fields in the default time zone.
		mDate = Calendar.getInstance();
		mDate.clear();
		mDate.set(year, month, day, hourOfDay, minute, second);
		mSpO2 = in.readInt();
		mPulseRate = in.readInt();
	}

}
