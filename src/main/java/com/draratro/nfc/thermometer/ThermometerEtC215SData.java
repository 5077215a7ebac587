/*
 * Extends a thermometer reading with a sequence number, the device's unadjusted timestamp and the
 * raw bytes read from the tag. Unit and type are fixed to Celsius and body. The parent's date
 * serves as the adjusted date. The Parcel layout is the parent's fields, then the sequence number,
 * then a 1 marker and six date ints (or a lone 0), then a length and the raw bytes. The Parcel
 * constructor consumes them in the same order. The flag constants sit in high bits, clear of
 * FLAG_PREDICTED.
 */
package com.draratro.nfc.thermometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Container of thermometer ET-C215S data.<br>
 */
public class ThermometerEtC215SData extends ThermometerData implements Parcelable {

	/** Sequence number */
	private int mSequenceNum;

	/** Date not adjusted */
	private Calendar mDateNotAdjusted;

	/** Raw bytes read from tag */
	private byte[] mRawBytes;

	/** Just after battery change */
	public static final int FLAG_JUST_AFTER_BATTERY_CHANGE = 0x400000;

	/** Clock not adjusted */
	public static final int FLAG_CLOCK_NOT_ADJUSTED = 0x800000;

	/** Time adjusted */
	public static final int FLAG_TIME_ADJUSTED = 0x1000000;

	/** Time not adjustable */
	public static final int FLAG_TIME_NOT_ADJUSTABLE = 0x2000000;

	/** @hide **/
	protected static final byte[] RAW_BYTES_READ_ALL = {
		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0x00, (byte) 0x00 };

	/** @hide **/
	protected static final byte[] RAW_BYTES_READ_NEWEST = {
		(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0x00, (byte) 0x00 };

	/**
	 * Constructs this object.
	 */
	protected ThermometerEtC215SData(Calendar date, int temperature, int seqNum, int flags) {
		// The short form passes the same Calendar object as both adjusted and unadjusted date and
		// tags the raw bytes with RAW_BYTES_READ_NEWEST.
		this(date, temperature, seqNum, flags, date, RAW_BYTES_READ_NEWEST);
	}

	protected ThermometerEtC215SData(Calendar date, int temperature, int sequenceNum, int flags,
			Calendar dateNotAdjusted, byte[] rawBytes) {
		// Unit and type are fixed here, so getUnit always returns UNIT_DEGC and getType returns
		// TYPE_BODY for this class.
		super(date, temperature, UNIT_DEGC, TYPE_BODY, flags);
		mSequenceNum = sequenceNum;
		mDateNotAdjusted = dateNotAdjusted;
		mRawBytes = rawBytes;
	}

	/**
	 * Get sequence number.
	 * @return Sequence number
	 */
	public int getSequenceNum() {
		return mSequenceNum;
	}

	/**
	 * Get adjusted date.
	 * @return Date adjusted
	 */
	public Calendar getDateAdjusted() {
		// Returns the same object as getDate, since the parent stores the adjusted date.
		return getDate();
	}

	/**
	 * Get not adjusted date.
	 * @return Date not adjusted
	 */
	public Calendar getDateNotAdjusted() {
		return mDateNotAdjusted;
	}

	/**
	 * @hide
	 */
	protected byte[] getRawBytes() {
		return mRawBytes;
	}

	public static final Parcelable.Creator<ThermometerEtC215SData> CREATOR
	  = new Parcelable.Creator<ThermometerEtC215SData>() {
		@Override
		public ThermometerEtC215SData createFromParcel(Parcel in) {
			return new ThermometerEtC215SData(in);
		}

		@Override
		public ThermometerEtC215SData[] newArray(int size) {
			return new ThermometerEtC215SData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The parent's fields go first because the Parcel constructor calls super(in) before
		// reading anything of its own.
		super.writeToParcel(dest, flags);
		dest.writeInt(mSequenceNum);

		// The marker lets a null date be parcelled: 1 is followed by six ints, 0 stands alone and
		// is read back as null.
		if (mDateNotAdjusted != null) {
			dest.writeInt(1);
			dest.writeInt(mDateNotAdjusted.get(Calendar.YEAR));
			dest.writeInt(mDateNotAdjusted.get(Calendar.MONTH));
			dest.writeInt(mDateNotAdjusted.get(Calendar.DAY_OF_MONTH));
			dest.writeInt(mDateNotAdjusted.get(Calendar.HOUR_OF_DAY));
			dest.writeInt(mDateNotAdjusted.get(Calendar.MINUTE));
			dest.writeInt(mDateNotAdjusted.get(Calendar.SECOND));
		} else {
			dest.writeInt(0);
		}

		if (mRawBytes != null) {
			// writeByteArray adds its own length prefix, and this extra int is what the reader
			// uses to size the array before readByteArray.
			dest.writeInt(mRawBytes.length);
			dest.writeByteArray(mRawBytes);
		} else {
			dest.writeInt(0);
		}
	}

	protected ThermometerEtC215SData(Parcel in) {
		super(in);
		mSequenceNum = in.readInt();

		if (in.readInt() != 0) {
			int year = in.readInt();
			int month = in.readInt();
			int day = in.readInt();
			int hourOfDay = in.readInt();
			int minute = in.readInt();
			int second = in.readInt();
			// Rebuilt like the parent's date: clear() then set(), so milliseconds are zero and the
			// default time zone applies.
			mDateNotAdjusted = Calendar.getInstance();
			mDateNotAdjusted.clear();
			mDateNotAdjusted.set(year, month, day, hourOfDay, minute, second);
		} else {
			mDateNotAdjusted = null;
		}

		int length = in.readInt();
		// A null array was written as a single 0, so a length of 0 is mapped back to null.
		if (length > 0) {
			mRawBytes = new byte[length];
			in.readByteArray(mRawBytes);
		} else {
			mRawBytes = null;
		}
	}
}
