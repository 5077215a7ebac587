package com.draratro.nfc.pulseoximeter;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Container of pulse oximeter ZS-NS05 data.<br>
 */
public class PulseOximeterZsNs05Data extends PulseOximeterData implements Parcelable {

	/** Sequence num */
	private int mSequenceNum;

	/** Plethysmographic perfusion index(PIcompatible) [10^-2]  */
	private int mPi;

	/**
	 * Marking flag: Indicate data not stable.<br>
	 * (0:Data stable, 1:Data not stable)
	 */
	public static final int MARK_DATA_NOT_STABLE = 0x01;

	/**
	 * Marking flag: Indicate the internal clock hasn't been adjusted.<br>
	 * (0:Clock adjusted, 1:Clock not adjusted)
	 */
	public static final int MARK_CLOCK_NOT_ADJUSTED = 0x10;

	/** Marking info */
	private int mMarking;

	/**
	 * Constructs this object.
	 */
	protected PulseOximeterZsNs05Data(Calendar date, int spO2, int pulseRate, int sequenceNum,
			int pi, int marking) {
		super(date, spO2, pulseRate);
		mSequenceNum = sequenceNum;
		mPi = pi;
		mMarking = marking;
	}

	/**
	 * Get sequence num.
	 * @return Sequence num
	 */
	public int getSequenceNum() {
		return mSequenceNum;
	}

	/**
	 * Get Pi value.
	 * @return Pi [10^-2]
	 */
	public int getPi() {
		return mPi;
	}

	/**
	 * Get marking info.
	 * @return Marking info
	 */
	public int getMarking() {
		// This is a bit set. Test bits with (getMarking() & MARK_DATA_NOT_STABLE) != 0, and
		// likewise for MARK_CLOCK_NOT_ADJUSTED (0x10).
		return mMarking;
	}

	/**
	 * This hides the base CREATOR. A parcel written by this class must be read with this creator,
	 * or the three trailing ints stay unread.
	 */
	public static final Parcelable.Creator<PulseOximeterZsNs05Data> CREATOR
	  = new Parcelable.Creator<PulseOximeterZsNs05Data>() {
		@Override
		public PulseOximeterZsNs05Data createFromParcel(Parcel in) {
			return new PulseOximeterZsNs05Data(in);
		}

		@Override
		public PulseOximeterZsNs05Data[] newArray(int size) {
			return new PulseOximeterZsNs05Data[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Subclass fields follow the base fields in the parcel. The Parcel constructor reads them
		// in the same order after super(in), so both methods must change together.
		super.writeToParcel(dest, flags);
		dest.writeInt(mSequenceNum);
		dest.writeInt(mPi);
		dest.writeInt(mMarking);
	}

	protected PulseOximeterZsNs05Data(Parcel in) {
		super(in);
		mSequenceNum = in.readInt();
		mPi = in.readInt();
		mMarking = in.readInt();
	}
}
