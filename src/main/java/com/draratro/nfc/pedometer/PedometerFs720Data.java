/*
 * Holds one FS720 pedometer record: the time, steps, distance, calorie and active-time values kept
 * by PedometerData, plus total calorie, activity amount, frequency and a seconds value.
 * PedometerFs720's read methods build these records and pass -1 for each value that a command
 * doesn't report.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public class PedometerFs720Data extends PedometerData implements Parcelable {
    private int mTotalCalorie;
    private int mActivityAmount;
    private int mFrequency;
    private int mModintSec;

    /**
     * Example: in two-minute data, a raw status of 0x0605 gives activityAmount 3 (0x0605 >> 9) and
     * frequency 5 (0x0605 & 0x1FF).
     */
    protected PedometerFs720Data(Calendar time, int step, int distance, int calorie,
            int activeTime, int totalCalorie, int activityAmount, int frequency, int modintSec) {
        super(time, step, distance, calorie, activeTime);

        mTotalCalorie = totalCalorie;
        mActivityAmount = activityAmount;
        mFrequency = frequency;
        mModintSec = modintSec;
    }

    /**
     * Returns the base calorie value. In long daily reads that is the second calorie group, while
     * the first group goes to total calorie.
     */
    public int getActiveCalorie() {
        return getCalorie();
    }

    public int getTotalCalorie() {
        return mTotalCalorie;
    }
    public int getActivityAmount() {
        return mActivityAmount;
    }
    public int getFrequency() {
        return mFrequency;
    }
    public int getModintSec() {
        return mModintSec;
    }

    /**
     * Writes pedometer's data to Parcel.
     * @param dest Parcel
     * @param flags additional flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The four ints follow the superclass fields in the order the Parcel constructor reads
        // them back, so changing either side alone misreads every later value.
        super.writeToParcel(dest, flags);
        dest.writeInt(mTotalCalorie);
        dest.writeInt(mActivityAmount);
        dest.writeInt(mFrequency);
        dest.writeInt(mModintSec);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see PedometerData
     */
    @SuppressWarnings("deprecation")
    protected PedometerFs720Data(Parcel parcel) {
        super(parcel);

        mTotalCalorie = parcel.readInt();
        mActivityAmount = parcel.readInt();
        mFrequency = parcel.readInt();
        mModintSec = parcel.readInt();
    }

    public static final Parcelable.Creator<PedometerFs720Data> CREATOR = new Parcelable.Creator<PedometerFs720Data>() {
            @Override
            public PedometerFs720Data createFromParcel(Parcel source) {
                return new PedometerFs720Data(source);
            }
            @Override
            public PedometerFs720Data[] newArray(int size) {
                return new PedometerFs720Data[size];
            }
        };
}
