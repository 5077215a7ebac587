/*
 * Picks out FS760 sleep monitors from tags found by the base dynamic-tag detector. A tag whose IDm
 * matches SleepMonitorFs760.IDM_MATCH is wrapped and reported through callTagDetected. When the
 * read type is READ_STEP_DATA, its 15-day step data is then read. A failed read is only logged, so
 * the wrapped tag is still returned, and other tags pass through unchanged.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * スリープモニターの検出タスククラス
 *
 */
public class SleepMonitorFs760Detector extends NfcDynamicTagDetector {

    private static final String TAG = "SleepMonitorFs760Detector";

    /**
     * 歩数データを読み込みません。
     */
    public static final int READ_NONE = 0;

    /**
     * 歩数データを読み込みます。
     */
    public static final int READ_STEP_DATA = 1;

    /**
     * Any value other than READ_STEP_DATA, not only READ_NONE, skips the step read.
     */
    private int mReadType = READ_STEP_DATA;

    /**
     * 読み込み種別を指定してインスタンスを構築します。
     * @param readType readType
     */
    public SleepMonitorFs760Detector(int readType) {
        mReadType = readType;
    }

    /**
     * SleepMonitorFs760Detector クラスのインスタンスを構築します。<br>
     * 自動的に歩数データを読み込みます。
     */
    public SleepMonitorFs760Detector() {
        this(READ_STEP_DATA);
    }

    @Override
    protected Class getTagClass() {
        return SleepMonitorFs760.class;
    }

    @Override
    protected NfcTag detect(NfcTag nfcTag) {
        NfcLog.d(TAG, "detect");
        NfcDynamicTag tag = (NfcDynamicTag)super.detect(nfcTag);
        // When the base detector returns null, no IDm check runs and null is returned.
        if (tag == null) {
            return null;
        }

        if (matchIdm(tag, SleepMonitorFs760.IDM_MATCH)) {
            SleepMonitorFs760 sleepMonitor = new SleepMonitorFs760(tag);
            // 一旦タグとして検出コールバックを行う
            callTagDetected(sleepMonitor);
            // The detection callback has already fired with the unread wrapper, so data read here
            // fills that same object after the callback.
            try {
                if (mReadType == READ_STEP_DATA) {
                    // 歩数情報を取得する
                    sleepMonitor.readStepData();
                }
            } catch (NfcTagException e) {
                // 取得に失敗しているが、タグ検出はしているのでエラーで終了させる必要は無い
                NfcLog.d(TAG, "Error:" + e);
            }
            return sleepMonitor;
        }
        return tag;
    }
}
