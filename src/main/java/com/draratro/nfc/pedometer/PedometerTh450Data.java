package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * <p>
 * The class that represents the pedometer TH-450 data.
 * 
 */
public class PedometerTh450Data extends PedometerData implements Parcelable {
  /** The status of the pedometer. */
  private int mStatus;

  /** The interval in seconds to measure steps. */
  private int mModintSec;

  /** The status flag that describes whether the pedometer device is held by the user. */
  public static final int STATUS_POSSESSION_FLAG_ENABLED = 0x01;

  /**
   * Constructs a new data of the pedometer TH-450.
   * 
   * @param date The recorded date and time of the data.
   * @param step The number of steps in specific time span.
   * @param modintSec The interval in seconds to measure steps.
   * @param status The status of the pedometer.
   */
  protected PedometerTh450Data(Calendar date, int step, int modintSec, int status) {
    // Only date and step come from the device record; the other three values are passed as -1.
    super(date, step, -1, -1, -1);
    mModintSec = modintSec;
    mStatus = status;
  }

  /**
   * Returns the interval in seconds to measure steps.
   * 
   * @return the interval in seconds to measure steps.
   */
  public int getModintSec() {
    return mModintSec;
  }

  /**
   * Returns the status of the pedometer.
   * 
   * @return the status of the pedometer.
   */
  public int getStatus() {
    return mStatus;
  }

  /** The Constant CREATOR. */
  public static final Parcelable.Creator<PedometerTh450Data> CREATOR = new Parcelable.Creator<PedometerTh450Data>() {
    @Override
    public PedometerTh450Data createFromParcel(Parcel source) {
      return new PedometerTh450Data(source);
    }

    @Override
    public PedometerTh450Data[] newArray(int size) {
      return new PedometerTh450Data[size];
    }
  };

  /*
   * (non-Javadoc)
   * @see com.draratro.nfc.pedometer.PedometerData#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(Parcel dest,
                            int flags) {
    // The base class fields go first, then mModintSec and mStatus, in the order the Parcel
    // constructor reads them back.
    super.writeToParcel(dest, flags);
    dest.writeInt(mModintSec);
    dest.writeInt(mStatus);
  }

  /**
   * Constructs the data from a Parcel.
   * 
   * @param source The Parcel
   */
  protected PedometerTh450Data(Parcel source) {
    // Must read in the same order as writeToParcel writes.
    super(source);
    mModintSec = source.readInt();
    mStatus = source.readInt();
  }

  /*
   * (non-Javadoc)
   * @see com.draratro.nfc.pedometer.PedometerData#describeContents()
   */
  @Override
  public int describeContents() {
    return 0;
  }
}
