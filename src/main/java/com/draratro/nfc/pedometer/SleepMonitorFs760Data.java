/*
 * Holds one record from a SleepMonitorFs760 read: the base PedometerData values plus total
 * calorie, attitude and momentum. SleepMonitorFs760 passes -1 for each value a given command does
 * not report, so daily records carry -1 attitude and momentum and two-minute records carry -1 for
 * the rest. Parcelling writes the base fields first and then these three ints, and the Parcel
 * constructor reads them back in that order.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

/**
 * SleepMonitorFs760の歩数データ1件
 */
public class SleepMonitorFs760Data extends PedometerData implements Parcelable {

    // 総消費カロリー
    private int mTotalCalorie;
    // 2分間ログの直立状態モード
    private int mAttitude;
    // 2分間ログの運動量レベル
    private int mMomentum;

    /**
     * Base values go to PedometerData; the three extra values are stored as given, with no range
     * checks.
     */
    protected SleepMonitorFs760Data(
            Calendar calendar,
            int step,
            int travel,
            int calorie,
            int activeTime,
            int totalCalorie,
            int attitude,
            int momentum) {
        super(calendar, step, travel, calorie, activeTime);
        mTotalCalorie = totalCalorie;
        mAttitude = attitude;
        mMomentum = momentum;
    }

    /**
     * 総消費カロリーを取得します。
     */
    public int getTotalCalorie() {
        return mTotalCalorie;
    }

    /**
     * 2分間ログの直立状態モードを取得します。
     */
    public int getAttitude() {
        return mAttitude;
    }

    /**
     * 2分間ログの運動量レベルを取得します。
     */
    public int getMomentum() {
        return mMomentum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The super call must stay first so the Parcel constructor's super(in) reads the base
        // fields before these three.
        super.writeToParcel(dest, flags);
        dest.writeInt(mTotalCalorie);
        dest.writeInt(mAttitude);
        dest.writeInt(mMomentum);
    }

    /**
     * Parcelableを生成します。
     */
    protected SleepMonitorFs760Data(Parcel in) {
        super(in);
        mTotalCalorie = in.readInt();
        mAttitude = in.readInt();
        mMomentum = in.readInt();
    }

    /**
     * SleepMonitorFs760's Parcel constructor uses this through createTypedArray to rebuild its
     * record array.
     */
    public static final Parcelable.Creator<SleepMonitorFs760Data> CREATOR =
            new Parcelable.Creator<SleepMonitorFs760Data>() {
                public SleepMonitorFs760Data createFromParcel(Parcel in) {
                    return new SleepMonitorFs760Data(in);
                }

                public SleepMonitorFs760Data[] newArray(int size) {
                    return new SleepMonitorFs760Data[size];
                }
    };
}
