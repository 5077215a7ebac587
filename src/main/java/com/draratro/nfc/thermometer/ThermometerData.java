package com.draratro.nfc.thermometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * Container of thermometer data.<br>
 */
public class ThermometerData implements Parcelable {

	/** Date */
	private Calendar mDate;

	/** Temperature */
	private int mTemperature;

	/**
	 * Unit : Degrees Celsius
	 */
	public static final int UNIT_DEGC = 0;

	/**
	 * Unit : Fahrenheit
	 */
	public static final int UNIT_FAHR = 1;

	/** Unit [0:DegC, 1:Fahr] */
	private int mUnit;

	/**
	 * Type : Body
	 */
	public static final int TYPE_BODY = 0;

	/**
	 * Type : Tympanum
	 */
	public static final int TYPE_TYMP = 1;

	/**
	 * Type : Rectal
	 */
	public static final int TYPE_RECT = 2;

	/**
	 * Type : Oral
	 */
	public static final int TYPE_ORAL = 3;

	/**
	 * Type : Ear
	 */
	public static final int TYPE_EAR = 4;

	/**
	 * Type : Finger
	 */
	public static final int TYPE_FINGER = 5;

	/**
	 * Type : Toe
	 */
	public static final int TYPE_TOE = 6;

	/**
	 * Type : Axilla
	 */
	public static final int TYPE_AXILLA = 7;

	/**
	 * Type : Gastro-intestinal tract
	 */
	public static final int TYPE_GIT = 8;

	/** Type [0:Body, 1:Tymp, 2:Rect, 3:Oral, 4:Ear, 5:Finger, 6:Toe, 7:Axilla, 8:Git] */
	private int mType;

	/**
	 * Flag: Predicted<br>
	 * Indicate predicted measurement data.
	 */
	public static final int FLAG_PREDICTED = 0x01;

	/** Flags */
	private int mFlags;

	/**
	 * Constructs this object.
	 */
	protected ThermometerData(Calendar date, int temperature, int unit, int type, int flags) {
		// Unit and type are stored without checking them against the UNIT_ and TYPE_ constants.
		// Temperature is in centi units of the unit: 3650 with UNIT_DEGC is 36.50 degrees Celsius.
		mDate = date;
		mTemperature = temperature;
		mUnit = unit;
		mType = type;
		mFlags = flags;
	}

	/**
	 * Get date.
	 * @return Date
	 */
	public Calendar getDate() {
		return mDate;
	}

	/**
	 * Get temperature.
	 * @return Temperature value (in centi unit)
	 */
	public int getTemperature() {
		return mTemperature;
	}

	/**
	 * Get unit.
	 * @return UNIT_DEGC or UNIT_FAHR
	 */
	public int getUnit() {
		return mUnit;
	}

	/**
	 * Get type.
	 * @return TYPE_BODY or TYPE_TYMP or ...
	 */
	public int getType() {
		return mType;
	}

	/**
	 * Get flags.
	 * @return Flags
	 */
	public int getFlags() {
		// This is a bit set. FLAG_PREDICTED is bit 0x01, and subclasses define higher bits.
		return mFlags;
	}

	public static final Parcelable.Creator<ThermometerData> CREATOR
	  = new Parcelable.Creator<ThermometerData>() {
		@Override
		public ThermometerData createFromParcel(Parcel in) {
			return new ThermometerData(in);
		}

		@Override
		public ThermometerData[] newArray(int size) {
			return new ThermometerData[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The leading int marks presence: 1 followed by six date ints, or a lone 0 for a null
		// date. The reader treats any nonzero value as present.
		if (mDate != null) {
			dest.writeInt(1);
			dest.writeInt(mDate.get(Calendar.YEAR));
			dest.writeInt(mDate.get(Calendar.MONTH));
			dest.writeInt(mDate.get(Calendar.DAY_OF_MONTH));
			dest.writeInt(mDate.get(Calendar.HOUR_OF_DAY));
			dest.writeInt(mDate.get(Calendar.MINUTE));
			dest.writeInt(mDate.get(Calendar.SECOND));
		} else {
			dest.writeInt(0);
		}
		// These four ints follow the date block in fixed order. Subclasses append their fields
		// after mFlags.
		dest.writeInt(mTemperature);
		dest.writeInt(mUnit);
		dest.writeInt(mType);
		dest.writeInt(mFlags);
	}

	protected ThermometerData(Parcel in) {
		if (in.readInt() != 0) {
			int year = in.readInt();
			int month = in.readInt();
			int day = in.readInt();
			int hourOfDay = in.readInt();
			int minute = in.readInt();
			int second = in.readInt();
			// Milliseconds and time zone are not carried. The wall-clock fields are restored in
			// this process's default zone.
			mDate = Calendar.getInstance();
			mDate.clear();
			mDate.set(year, month, day, hourOfDay, minute, second);
		} else {
			mDate = null;
		}
		mTemperature = in.readInt();
		mUnit = in.readInt();
		mType = in.readInt();
		mFlags = in.readInt();
	}

}
