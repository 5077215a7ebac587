/*
 * Talks to an FS760 sleep monitor over an NFC dynamic tag by writing one 16-byte command block and
 * reading fixed-size responses, then decodes little-endian BCD fields into profile values, a
 * device clock and arrays of SleepMonitorFs760Data. Each read method builds a 15-byte command and
 * passes it to sendCommand, which adds a byte checksum. It then collects one or more 192-byte
 * responses through receiveResponse, checks them with verifyCheckSum and overwrites the shared
 * fields: device ID, weight, height, sex and age where present, clock and mStepData. The getters
 * only return what the most recent successful read left there, so they hold -1 or null until a
 * read has run. Parcel support writes and restores the same fields in a fixed order.
 */
package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.DeviceInfo;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.util.NfcLog;

import java.util.Calendar;

/**
 * Class representing SleepMonitor (FS760) tag.
 *
 */
public class SleepMonitorFs760 extends NfcDynamicTag implements Pedometer, DeviceInfo, Parcelable {
    private static final String TAG = "SleepMonitorFs760";

    /**
     * Six-byte pattern that SleepMonitorFs760Detector compares against the tag's IDm through
     * matchIdm; it is protected static so that class in the same package can read it.
     */
    protected static final byte[] IDM_MATCH = {
        (byte)0x00, (byte)0x10, (byte)0x01, (byte)0x10, (byte)0x01, (byte)0x21
    };

    // 歩数データ
    private SleepMonitorFs760Data[] mStepData;
    // 機器識別情報
    private byte[] mSleepMonitorId;
    // 本体側時刻
    private Calendar mClock;
    /**
     * Profile fields start at -1 and stay there until a read fills them; readStepData sets only
     * weight and height, while readLongDailyData and readTwoMinutesData also set sex and age.
     */
    private int mWeight = -1;
    private int mHeight = -1;
    private int mSex = -1;
    private int mAge = -1;

    /**
     * {@inheritDoc}
     */
    @Override
    public PedometerData[] getStepData() {
        // Returns the array from the last read of any kind, so after readTwoMinutesData it holds
        // 720 two-minute records rather than daily totals; null before any read.
        return mStepData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeviceId() {
        // The five ID bytes are stored in the reverse of their response order, so the hex string
        // starts with response byte 4.
        if (mSleepMonitorId != null) {
            return NfcLog.toHexString(mSleepMonitorId);
        } else {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDeviceName() {
        // No name is decoded from the tag, so this always returns null.
        return null;

    }

    /**
     * 機器識別情報を取得します。
     */
    public byte[] getSleepMonitorId() {
        return mSleepMonitorId;
    }

    /**
     * {@inheritDoc}
     */
    public Calendar getClock() {
        return mClock;
    }

    /**
     * {@inheritDoc}
     */
    public int getWeight() {
        return mWeight;
    }

    /**
     * {@inheritDoc}
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * {@inheritDoc}
     */
    public int getSex() {
        return mSex;
    }

    /**
     * {@inheritDoc}
     */
    public int getAge() {
        return mAge;
    }

    /**
     * constructor
     */
    protected SleepMonitorFs760(NfcDynamicTag tag) {
        // Wraps an already detected dynamic tag; all fields keep their defaults until a read
        // method runs.
        super(tag);
    }

    /**
     * @return 直近15日分の歩数データを取得する。
     */
    @Override
    public PedometerData[] readStepData() throws NfcTagException {
        // Sends command 0xA0 with the host's current time and reads a single 192-byte response
        // holding the profile, the device clock and 15 daily records of 11 bytes each, newest
        // first.
        NfcLog.d(TAG, "readStepData");
        // 送信コマンド
        final byte[] cmd = new byte[15];
        // コマンドコード
        cmd[0] = (byte)0xA0;
        // アプリケーションID(3byte)-> 0x010030
        cmd[3] = (byte)0x01;
        cmd[4] = (byte)0x30;
        // リクエストアイテム(2byte)-> 0x0060
        cmd[5] = (byte)0x00;
        cmd[6] = (byte)0x60;
        // 読込ステップ数(2byte)-> 0x0070
        cmd[7] = (byte)0x00;
        cmd[8] = (byte)0x70;
        // 読込開始位置
        cmd[9] = (byte)0x01;
        // 現在時刻
        fillCurrentCalendarDateAsBcd(cmd, 10);

        // 送信
        sendCommand(cmd);

        // 受信
        byte[] response = receiveResponse();
        // Byte 15 of the response must be zero before anything is decoded; any other value raises
        // NfcTagInvalidDataException and leaves the stored fields unchanged.
        if (response[15] != 0x00) {
            // 不正なレスポンスが返却された
            throw new NfcTagInvalidDataException();
        }
        // データのチェックを行う
        if (!verifyCheckSum(response)) {
            // チェックサムが一致しない
            throw new NfcTagInvalidDataException();
        }

        // 機器識別情報
        mSleepMonitorId = new byte[5];
        // Response bytes 0 to 4 are copied in reverse, so the stored ID starts with response[4].
        mSleepMonitorId[0] = response[4];
        mSleepMonitorId[1] = response[3];
        mSleepMonitorId[2] = response[2];
        mSleepMonitorId[3] = response[1];
        mSleepMonitorId[4] = response[0];

        // 体重
        mWeight = (parseBcd(response[5]) + (parseBcd(response[6]) * 100)) * 100;
        // 身長
        mHeight = (parseBcd(response[7]) + (parseBcd(response[8]) * 100)) * 10;

        // 本体の現在時刻
        Calendar calendar = parseCalendarDateBcd(response, 9);
        // A clone keeps mClock unchanged while the loop below steps calendar back one day per
        // record.
        mClock = (Calendar)calendar.clone();

        // 歩数データ
        mStepData = new SleepMonitorFs760Data[15];
        for (int i = 0; i < mStepData.length; i++) {
            // Records start at byte 16 and are 11 bytes long, so the last one (i = 14) occupies
            // bytes 170 to 180 of the 192-byte response. Each multi-byte value is BCD with the low
            // pair first: step bytes 0x34, 0x12, 0x00 give 34 + 12*100 + 0 = 1234; calorie and
            // active time are then multiplied by 100.
            int offset = (i * 11) + 16;
            // 歩数(3byte)
            int steps = parseBcd(response[offset + 0]) + (parseBcd(response[offset + 1]) * 100) + (parseBcd(response[offset + 2]) * 10000);
            // 距離(3byte)
            int distance = parseBcd(response[offset + 3]) + (parseBcd(response[offset + 4]) * 100) + (parseBcd(response[offset + 5]) * 10000);
            // 消費カロリー(3byte)
            int calorie = (parseBcd(response[offset + 6]) + (parseBcd(response[offset + 7]) * 100) + (parseBcd(response[offset + 8]) * 10000)) * 100;
            // 活動時間(2byte)
            int activeTime = (parseBcd(response[offset + 9]) + (parseBcd(response[offset + 10]) * 100)) * 100;
            // 歩数1件データ
            Calendar c = (Calendar)calendar.clone();
            // Record 0 carries the device clock's date and record i is dated i days earlier; total
            // calorie, attitude and momentum are -1 because this response has no such fields.
            mStepData[i] = new SleepMonitorFs760Data(c, steps, distance, calorie, activeTime, -1, -1, -1);

            // 日付を1日ずらす
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return mStepData;
    }

    /**
     * 指定した日数分の歩数データを取得する。<BR>
     * sleepmonitor内部の時計を基準として、今日を含めた過去{@code days}分間の歩数データを取得します。<BR>
     * sleepmonitorのアプリケーション共有領域の歩数データから指定分を取得します。<BR>
     * 指定した期間内にデータがない場合、0で埋まったデータが取得されます。<BR>
     *
     * @param days 今日を含めた過去日数
     * @return 歩数データ
     * @throws NfcTagException IllegalIdmException タグが認証できない場合。<BR>
     *                         IllegalBlockException 存在しないブロックへのアクセスを試みた場合。<BR>
     *                         IllegalCommandException このタグでは利用できないコマンドコードが指定された場合。<BR>
     *                         IllegalServiceException 存在しないサービスコードが指定された場合。<BR>
     *                         IllegalWriteException 書き込み不可能データに対して書き込みを試みた場合。<BR>
     *                         NfcTagCommunicationException タグ通信エラー。<BR>
     *                         NfcTagInternalException NFC内部エラー。<BR>
     *                         NfcTagInvalidDataException 不正なデータを受信した場合。<BR>
     *                         NfcTagNoSpaceException 指定した領域が存在していない場合。<BR>
     *                         NfcTagOutOfRangeException 範囲外のアクセスを試みた場合。<BR>
     *                         NfcTagInvalidParamException 指定した日数が10から91の範囲外の場合。<BR>
     */
    public SleepMonitorFs760Data[] readLongDailyData(int days) throws NfcTagException {
        NfcLog.d(TAG, "readLongDailyData");
        // The accepted range is 10 to 91 inclusive; for example days = 30 is sent as getBcd(29) =
        // 0x29.
        if ((days < 10) || (days > 91)) {
            throw new NfcTagInvalidParamException();
        }

        // 送信コマンド
        final byte[] cmd = new byte[15];
        // コマンドコード
        cmd[0] = (byte)0xB0;
        // 読込日数(-1した値で指定する)
        cmd[1] = getBcd(days - 1);
        NfcLog.d(TAG, NfcLog.toHexString(cmd));

        // 送信回数
        // 1レスポンス(192byte)に16byteのデータが12件入るので、ヘッダ分を含めて12件単位で切り上げた回数分送信を行う
        int blockCount = (3 + days + 11) / 12;
        byte[] data = new byte[blockCount * 192];
        // The same command is sent before every block and each 192-byte reply is placed at i *
        // 192; System.arraycopy throws if a reply is shorter than 192 bytes.
        for (int i = 0; i < blockCount; i++) {
            // 送信
            sendCommand(cmd);
            // 受信
            byte[] block = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(block));
            // 結果をコピー
            System.arraycopy(block, 0, data, i * 192, 192);
        }

        // The checksum covers the whole concatenated buffer, so only the last byte of the final
        // block is compared, against the byte-wrapped sum of all earlier bytes.
        if (!verifyCheckSum(data)) {
            // チェックサムが一致しない
            throw new NfcTagInvalidDataException();
        }

        // 機器識別情報
        mSleepMonitorId = new byte[5];
        mSleepMonitorId[0] = data[4];
        mSleepMonitorId[1] = data[3];
        mSleepMonitorId[2] = data[2];
        mSleepMonitorId[3] = data[1];
        mSleepMonitorId[4] = data[0];
        NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mSleepMonitorId));

        // 性別
        mSex = (data[16] & 0xff);
        // 年齢
        mAge = (parseBcd((data[17])) + (parseBcd(data[18]) * 100));
        // 体重
        mWeight = (parseBcd(data[19]) + (parseBcd(data[20]) * 100)) * 100;
        // 身長
        mHeight = (parseBcd(data[21]) + (parseBcd(data[22]) * 100)) * 10;

        // 本体の現在時刻
        Calendar calendar = parseCalendarDateBcd(data, 23);
        // Cloned so each record's date is derived from an unchanged copy of the device clock.
        mClock = (Calendar)calendar.clone();

        // 歩数データ
        mStepData = new SleepMonitorFs760Data[days];
        for (int i = 0; i < mStepData.length; i++) {
            // Daily records are 16 bytes each from byte 32; with days = 91 the last one ends at
            // byte 32 + 91*16 - 1 = 1487, inside the 1536-byte buffer.
            int offset = (i * 16) + 32;
            // 日数(2byte)
            int day = parseBcd(data[offset + 0]) + (parseBcd(data[offset + 1]) * 100);
            // 歩数(3byte)
            int steps = parseBcd(data[offset + 2]) + (parseBcd(data[offset + 3]) * 100) + (parseBcd(data[offset + 4]) * 10000);
            // 距離(3byte)
            int distance = parseBcd(data[offset + 5]) + (parseBcd(data[offset + 6]) * 100) + (parseBcd(data[offset + 7]) * 10000);
            // 総消費カロリー(3byte)
            int totalCalorie = (parseBcd(data[offset + 8]) + (parseBcd(data[offset + 9]) * 100) + (parseBcd(data[offset + 10]) * 10000)) * 100;
            // レポート中消費カロリー(3byte)
            int reportCalorie = (parseBcd(data[offset + 11]) + (parseBcd(data[offset + 12]) * 100) + (parseBcd(data[offset + 13]) * 10000)) * 100;
            // 活動時間(2byte)
            int activeTime = (parseBcd(data[offset + 14]) + (parseBcd(data[offset + 15]) * 100)) * 100;
            // 歩数1件データ
            Calendar c = (Calendar)calendar.clone();
            // Each record carries its own day count, so its date is the device clock minus that
            // count rather than its array position; day bytes 0x03, 0x00 give 3 and date the
            // record three days before the clock.
            c.add(Calendar.DATE, -day);
            // The report calorie goes into the base calorie slot and the total calorie into the
            // extra slot; attitude and momentum stay -1.
            mStepData[i] = new SleepMonitorFs760Data(c, steps, distance,
                                                    reportCalorie,
                                                    activeTime,
                                                    totalCalorie,
                                                    -1, -1);
        }
        return mStepData;
    }

    /**
     * 指定年月日の0時0分から2分ごとの姿勢・運動量データを取得する。<BR>
     *
     * @param date 読出し開始年月日
     * @return 720件(2分ごと)の姿勢・運動量データ
     * @throws NfcTagException IllegalIdmException タグが認証できない場合。<BR>
     *                         IllegalBlockException 存在しないブロックへのアクセスを試みた場合。<BR>
     *                         IllegalCommandException このタグでは利用できないコマンドコードが指定された場合。<BR>
     *                         IllegalServiceException 存在しないサービスコードが指定された場合。<BR>
     *                         IllegalWriteException 書き込み不可能データに対して書き込みを試みた場合。<BR>
     *                         NfcTagCommunicationException タグ通信エラー。<BR>
     *                         NfcTagInternalException NFC内部エラー。<BR>
     *                         NfcTagInvalidDataException 不正なデータを受信した場合。<BR>
     *                         NfcTagNoSpaceException 指定した領域が存在していない場合。<BR>
     *                         NfcTagOutOfRangeException 範囲外のアクセスを試みた場合。<BR>
     */
    public SleepMonitorFs760Data[] readTwoMinutesData(Calendar date) throws NfcTagException {
        // Requests one day of two-minute posture and activity bytes starting at midnight of the
        // given date, using command 0xB3 and a fixed four response blocks.
        NfcLog.d(TAG, "readTwoMinutesData");
        // 送信コマンド
        final byte[] cmd = new byte[15];
        // 0時0分0秒に揃える
        Calendar c = (Calendar)date.clone();
        // Hour, minute and second are zeroed so the record times below start at 00:00;
        // milliseconds keep their value from date, and date itself is untouched because c is a
        // clone.
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);

        // コマンドコード
        cmd[0] = (byte)0xB3;
        // 読出し開始年月日
        fillCurrentCalendarDateYMDAsBcd(c, cmd, 1);
        NfcLog.d(TAG, NfcLog.toHexString(cmd));

        // 送信回数
        int blockCount = 4;
        // Four blocks give 768 bytes: a 32-byte header, 720 one-byte records at bytes 32 to 751,
        // and the checksum in the last byte.
        byte[] data = new byte[blockCount * 192];
        for (int i = 0; i < blockCount; i++) {
            // 送信
            sendCommand(cmd);
            // 受信
            byte[] block = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(block));
            // 結果をコピー
            System.arraycopy(block, 0, data, i * 192, 192);
        }

        if (!verifyCheckSum(data)) {
            // チェックサムが一致しない
            throw new NfcTagInvalidDataException();
        }

        // 機器識別情報
        mSleepMonitorId = new byte[5];
        mSleepMonitorId[0] = data[4];
        mSleepMonitorId[1] = data[3];
        mSleepMonitorId[2] = data[2];
        mSleepMonitorId[3] = data[1];
        mSleepMonitorId[4] = data[0];
        NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mSleepMonitorId));

        // 性別
        mSex = (data[16] & 0xff);
        // 年齢
        mAge = (parseBcd((data[17])) + (parseBcd(data[18]) * 100));
        // 体重
        mWeight = (parseBcd(data[19]) + (parseBcd(data[20]) * 100)) * 100;
        // 身長
        mHeight = (parseBcd(data[21]) + (parseBcd(data[22]) * 100)) * 10;

        // 本体の現在時刻
        Calendar calendar = parseCalendarDateBcd(data, 23);
        mClock = (Calendar)calendar.clone();

        // 2分ごとのデータ
        mStepData = new SleepMonitorFs760Data[720];
        for (int i = 0; i < mStepData.length; i++) {
            // One byte per record starting at byte 32. Byte 0xA3 (1010 0011) gives attitude 5 and
            // momentum 3; the shift sign-extends a negative byte, but the masks keep the results
            // in 0..7 and 0..31.
            int offset = i + 32;
            // 姿勢(上位3bit)
            int attitude = (data[offset] >> 5) & 0x7;
            // 運動量(下位5bit)
            int momentum = (data[offset] >> 0) & 0x1f;
            // Times come from the requested midnight c, not the device clock: record i is at 2*i
            // minutes, so record 719 is at 23:58.
            Calendar time = (Calendar)c.clone();
            time.add(Calendar.MINUTE, i * 2);
            // Step, distance, calorie, active time and total calorie are -1 because these records
            // carry only attitude and momentum.
            mStepData[i] = new SleepMonitorFs760Data(time, -1, -1, -1, -1, -1, attitude, momentum);
        }
        return mStepData;
    }

    /**
     * Sends command 0xCD with a recording flag in byte 2 and the interval in byte 3. Accepted
     * intervals are 0 and 10 to 200: since && binds tighter than ||, the check rejects any nonzero
     * value below 10 (including negatives) and any value above 200. The response is read to finish
     * the exchange, its content is not examined, and no stored fields change.
     */
    public void setMode(boolean recording, int interval) throws NfcTagException {
        NfcLog.d(TAG, "setMode");
        if ((interval != 0) && (interval < 10) || (interval > 200)) {
            // 不正なパラメータ
            throw new NfcTagInvalidParamException();
        }
        // 送信コマンド
        final byte[] cmd = new byte[15];
        // コマンドコード
        cmd[0] = (byte)0xCD;
        if (!recording) {
            cmd[2] = 0;
        } else {
            cmd[2] = 1;
        }
        // Values up to 200 fit one unsigned byte; 200 is sent as 0xC8.
        cmd[3] = (byte)interval;
        cmd[4] = 0;

        // 送信
        sendCommand(cmd);

        // 受信
        receiveResponse();
    }

    /**
     * Sends command 0xBA with type byte 0x71; the remaining 176 bytes of the reply are ignored,
     * and none of the stored fields are reset.
     */
    public void clearMemory() throws NfcTagException {
        NfcLog.d(TAG, "clearMemory");
        final byte[] cmd = new byte[15];
        // コマンドコード
        cmd[0] = (byte)0xBA;
        // Type
        cmd[1] = (byte)0x71;
        // 送信
        sendCommand(cmd);
        // 受信
        byte[] response = receiveResponse();

        byte[] data = new byte[16];
        // The first 16 reply bytes are checked, data[15] holding the checksum.
        System.arraycopy(response, 0, data, 0, 16);
        // A nonzero first byte is rejected before the checksum is computed.
        if (data[0] != 0x00) {
            // 不正なレスポンスが返却された
            throw new NfcTagInvalidDataException();
        }
        if (!verifyCheckSum(data)) {
            // チェックサムが一致しない
            throw new NfcTagInvalidDataException();
        }
    }

    /**
     * Pads the command to a whole number of 16-byte blocks and stores a one-byte checksum in the
     * final byte. With the 15-byte commands used here, cmdBlock = (15 + 16) / 16 = 1, giving a
     * 16-byte buffer whose byte 15 is the sum of cmd[0..14] wrapped to 8 bits, the same rule
     * verifyCheckSum applies to responses.
     */
    private void sendCommand(byte[] cmd) throws NfcTagException {
        // BlockSize 16byte
        int blockSize = 16;
        // Block数
        int cmdBlock = (cmd.length + blockSize) / blockSize;
        // 送信バッファ size(送信cmd + チェックサム)
        byte[] blockWriteCommand = new byte[cmdBlock * blockSize];
        // cmd
        System.arraycopy(cmd, 0, blockWriteCommand, 0, cmd.length);

        byte checksum = 0;
        // The loop reads from cmd and stops one byte short of the buffer's end, so the checksum
        // slot itself is not summed; adding into a byte wraps modulo 256, so bytes summing to
        // 0x1A3 leave a checksum of 0xA3.
        for (int i = 0; i < blockWriteCommand.length - 1; i++) {
            checksum += (cmd[i] & 0xff);
        }
        blockWriteCommand[blockWriteCommand.length - 1] = checksum;

        // 送信
        write(blockWriteCommand);
    }

    /**
     * Every command here reads 12 blocks, which callers treat as the fixed 192-byte reply (12 *
     * 16).
     */
    private byte[] receiveResponse() throws NfcTagException {
        // 1レスポンスでどの命令も固定の192バイトが帰ってくる。
        return read(12);
    }

    /**
     * Adds every byte except the last into a byte, so the total wraps modulo 256, and compares it
     * with the last byte; for bytes 0x80, 0x90, 0x10 the sum 0x120 wraps to 0x20, so a final byte
     * 0x20 passes. A one-byte array passes only if that byte is zero.
     */
    private static boolean verifyCheckSum(byte[] response) {
        byte sum = 0;
        for (int i = 0; i < response.length - 1; i++) {
            sum += response[i];
        }
        return sum == response[response.length - 1];
    }

    /**
     * Encodes 0 to 99 as two BCD digits: 45 becomes 4*16 + 5 = 0x45. Values outside that range do
     * not yield valid BCD.
     */
    private static byte getBcd(int value) {
        return (byte)((value / 10 * 16) + (value % 10));
    }

    /**
     * Decodes two BCD digits: 0x45 gives 4*10 + 5 = 45. Nibbles above 9 are not rejected, so 0x1F
     * gives 10 + 15 = 25.
     */
    private static int parseBcd(byte bcd) {
        return ((bcd & 0xf0) / 16 * 10) + (bcd & 0x0f);
    }

    /**
     * Writes the host's current local time as five BCD bytes, minute first and two-digit year
     * last, which is the layout parseCalendarDateBcd reads back; seconds are not sent.
     */
    private static void fillCurrentCalendarDateAsBcd(byte[] data, int offset) {
        // 現在時刻
        Calendar now = Calendar.getInstance();
        // 分     (1byte)-> 0-59
        data[offset + 0] = getBcd(now.get(Calendar.MINUTE));
        // 時     (1byte)-> 0-23
        data[offset + 1] = getBcd(now.get(Calendar.HOUR_OF_DAY));
        // 日     (1byte)-> 1-31
        data[offset + 2] = getBcd(now.get(Calendar.DATE));
        // 月     (1byte)-> 0-11の値に+1 した値
        data[offset + 3] = getBcd(now.get(Calendar.MONTH) + 1);
        // 年     (1byte)
        data[offset + 4] = getBcd(now.get(Calendar.YEAR) % 100);

    }

    /**
     * Writes only the day, month and two-digit year of the given calendar, in that order, as three
     * BCD bytes.
     */
    private static void fillCurrentCalendarDateYMDAsBcd(Calendar now, byte[] data, int offset) {
        // 日     (1byte)-> 1-31
        data[offset + 0] = getBcd(now.get(Calendar.DATE));
        // 月     (1byte)-> 0-11の値に+1 した値
        data[offset + 1] = getBcd(now.get(Calendar.MONTH) + 1);
        // 年     (1byte)
        data[offset + 2] = getBcd(now.get(Calendar.YEAR) % 100);

    }

    /**
     * Reads the five-byte BCD layout minute, hour, day, month, year. The year is 2000 plus its two
     * digits, and the month is reduced by one to Calendar's zero-based month. clear() leaves
     * seconds and milliseconds at zero, and the default time zone applies.
     */
    private static Calendar parseCalendarDateBcd(byte[] data, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // 年
        int y = parseBcd(data[offset + 4]) + 2000;
        // 月
        int m = parseBcd(data[offset + 3]) - 1;
        // 日
        int d = parseBcd(data[offset + 2]);
        // 時
        int hh = parseBcd(data[offset + 1]);
        // 分
        int mm = parseBcd(data[offset + 0]);
        calendar.set(y, m, d, hh, mm);
        return calendar;
    }

    /**
     * Reads a binary layout instead of BCD: byte 0 times 100 plus byte 1 give the year, followed
     * by month, day, hour, minute and second one byte each, all read as unsigned.
     */
    private static Calendar parseCalendarDateBin(byte[] data, int offset) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // 年(上位2桁)
        int y = (data[offset + 0] & 0xff) * 100;
        // 月
        int m = (data[offset + 2] & 0xff) - 1;
        // 日
        int d = data[offset + 3] & 0xff;
        // 時
        int hh = data[offset + 4] & 0xff;
        // 分
        int mm = data[offset + 5] & 0xff;
        // 秒
        int ss = data[offset + 6] & 0xff;
        // 年(下位2桁)
        y = y + (data[offset + 1] & 0xff);
        calendar.set(y, m, d, hh, mm, ss);
        return calendar;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly: base tag data, records, ID,
        // the four profile ints, then the clock.
        super.writeToParcel(dest, flags);
        dest.writeTypedArray(mStepData, flags);
        dest.writeByteArray(mSleepMonitorId);
        dest.writeInt(mWeight);
        dest.writeInt(mHeight);
        dest.writeInt(mSex);
        dest.writeInt(mAge);
        // The clock is written as a presence flag followed by six ints; time zone and milliseconds
        // are not written, so the restored clock uses the receiving process's default time zone.
        if (mClock != null) {
            dest.writeInt(1);
            dest.writeInt(mClock.get(Calendar.YEAR));
            dest.writeInt(mClock.get(Calendar.MONTH));
            dest.writeInt(mClock.get(Calendar.DAY_OF_MONTH));
            dest.writeInt(mClock.get(Calendar.HOUR_OF_DAY));
            dest.writeInt(mClock.get(Calendar.MINUTE));
            dest.writeInt(mClock.get(Calendar.SECOND));
        } else {
            dest.writeInt(0);
        }
    }

    /**
     * Parcelableを生成します。
     */
    protected SleepMonitorFs760(Parcel in) {
        super(in);
        // Reads back in the order writeToParcel wrote; records are rebuilt through
        // SleepMonitorFs760Data.CREATOR.
        mStepData = in.createTypedArray(SleepMonitorFs760Data.CREATOR);
        mSleepMonitorId = in.createByteArray();
        mWeight = in.readInt();
        mHeight = in.readInt();
        mSex = in.readInt();
        mAge = in.readInt();
        // A zero flag means no clock had been read before the object was parcelled.
        if (in.readInt() != 0) {
            int y = in.readInt();
            int m = in.readInt();
            int d = in.readInt();
            int hh = in.readInt();
            int mm = in.readInt();
            int ss = in.readInt();
            mClock = Calendar.getInstance();
            mClock.clear();
            mClock.set(y, m, d, hh, mm, ss);
        } else {
            mClock = null;
        }
    }

    /**
     * Android uses this to rebuild instances from a Parcel; it delegates to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<SleepMonitorFs760> CREATOR =
            new Parcelable.Creator<SleepMonitorFs760>() {
            public SleepMonitorFs760 createFromParcel(Parcel in) {
                return new SleepMonitorFs760(in);
            }

            public SleepMonitorFs760[] newArray(int size) {
                return new SleepMonitorFs760[size];
            }
            };

}
