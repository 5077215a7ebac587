package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.DeviceInfo;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.err.NfcTagNotExistException;
import com.draratro.nfc.util.NfcLog;

import java.util.Arrays;
import java.util.Calendar;

/**
 * A class which enables to read or write FS720 NFC pedometer data via an NFC tag reader
 */
@SuppressWarnings("deprecation")
public class PedometerFs720 extends NfcDynamicTag implements Pedometer, DeviceInfo, Parcelable {

    private static final String TAG = "PedometerFs720";

    protected static final byte[] IDM_MATCH = { 0x00, 0x10, 0x01, 0x10, 0x01, 0x11 };

    private PedometerFs720Data mStepData[];
    private int mWeight = -1;
    private int mHeight = -1;
    private int mSex = -1;
    private int mAge = -1;
    private int mLowBatteryFlag = -1;
    private int mSoftwareVersion = -1;
    private byte[] mPedometerId;
    private byte[] mModeBytes;
    private Calendar mClock;

    protected PedometerFs720(NfcDynamicTag nfcDynamicTag) {
        super(nfcDynamicTag);
    }

    /**
     * get the data read from an NFC pedometer
     * @return the data read from an NFC pedometer
     */
    public PedometerData[] getStepData() {
        return mStepData;
    }

    /**
     * get the Pedometer ID
     * @return the Pedometer ID in hex string, or null if uninitialized
     */
    public String getDeviceId() {
        if (null != mPedometerId)
            return NfcLog.toHexString(mPedometerId);

        return null;
    }

    /**
     * get the current pedometer clock
     * @return the current pedometer clock
     */
    public Calendar getClock() {
        return mClock;
    }

    /**
     * Weight
     * @return weight
     */
    public int getWeight() {
        return mWeight;
    }

    /**
     * Height
     * @return height
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Sex
     * @return sex
     */
    public int getSex() {
        return mSex;
    }

    /**
     * Age
     * @return age
     */
    public int getAge() {
        return mAge;
    }

    /**
     * Low battery
     * @return low battery flag
     */
    public int getLowBatteryFlag() {
        return mLowBatteryFlag;
    }

    /**
     * Software version
     * @return software version
     */
    public int getSoftwareVersion() {
        return mSoftwareVersion;
    }

    /**
     * get step data after pedometer wear
     * @return the information after pedometer wear
     * @throws NfcTagException NFC Tag exception
     */
    public PedometerData[] readStepData() throws NfcTagException {
        NfcLog.d(TAG, "readStepData");
        // command code and parameters, followed by the current date
        byte[] cmd = new byte[15];
        cmd[0] = (byte)0xa0;
        cmd[3] = 1;
        cmd[4] = 0x30;
        cmd[5] = 0;
        cmd[6] = 0x60;
        cmd[7] = 0;
        cmd[8] = 0x70;
        cmd[9] = 1;
        // The date fills bytes 10 to 14 in minute, hour, day, month, two-digit-year order. Byte 15
        // is added by sendCommand.
        fillCurrentCalendarDateAsBcd(cmd, 10);
        sendCommand(cmd);
        byte[] response = receiveResponse();
        // Byte 15 must be zero before the rest of the response is trusted.
        if (response[15] != 0) {
            throw new NfcTagInvalidDataException();
        }
        if (!verifyCheckSum(response)) {
            throw new NfcTagInvalidDataException();
        }
        // The five ID bytes are stored in reverse, so the hex string starts with response[4].
        mPedometerId = new byte[5];
        mPedometerId[0] = response[4];
        mPedometerId[1] = response[3];
        mPedometerId[2] = response[2];
        mPedometerId[3] = response[1];
        mPedometerId[4] = response[0];
        // Multi-byte BCD values are stored low pair first, so bytes 0x34 0x12 give 34 + 100 * 12 =
        // 1234. That value is then scaled by 100 for weight and by 10 for height.
        mWeight = (parseBcd(response[5]) + 100 * parseBcd(response[6])) * 100;
        mHeight = (parseBcd(response[7]) + 100 * parseBcd(response[8])) * 10;
        mSoftwareVersion = parseBcd(response[188]) + 100 * parseBcd(response[189]);
        mLowBatteryFlag = response[190] & 0xff;
        Calendar trgdate = parseCalendarDateBcd(response, 9);
        // This is a copy because trgdate is moved back one day per record in the loop below.
        mClock = (Calendar)trgdate.clone(); // keep the current time.

        // Step data is saved from the past history.
        mStepData = new PedometerFs720Data[15];
        for (int i = 0; i < mStepData.length; i++) {
            // The 15 records of 11 bytes start at byte 16 and end at byte 181, before the version
            // and battery bytes at 188 to 190. Record 0 is the device's current day, and each
            // later record is one day earlier.
            int iData = 16 + i * 11;
            int stepNum = parseBcd(response[iData + 0])
                        + 100 * parseBcd(response[iData + 1])
                        + 10000 * parseBcd(response[iData + 2]);
            int distance = parseBcd(response[iData + 3])
                        + 100 * parseBcd(response[iData + 4])
                        + 10000 * parseBcd(response[iData + 5]);
            int calorie = (parseBcd(response[iData + 6])
                        + 100 * parseBcd(response[iData + 7])
                        + 10000 * parseBcd(response[iData + 8])) * 100;
            int activeMinutes = (parseBcd(response[iData + 9])
                        + 100 * parseBcd(response[iData + 10])) * 100;
            Calendar day = (Calendar)trgdate.clone();

            mStepData[i] = new PedometerFs720Data(day, stepNum, distance, calorie, activeMinutes, -1, -1, -1, -1);

            // Subtract one day from the date.
            trgdate.add(Calendar.DAY_OF_MONTH, -1);
        }

        return mStepData;
    }

    /**
     * Get long term daily data
     * @param days The number of data required
     * @return the information after pedometer wear
     * @throws NfcTagException NFC Tag exception
     */
    public PedometerFs720Data[] readLongDailyData(int days) throws NfcTagException {
        NfcLog.d(TAG, "readLongDailyData");

        // Range is checked before any transfer. days - 1 (9 to 90) must fit in one BCD byte.
        if (days < 10
                || days > 91) {
            throw new NfcTagInvalidParamException();
        }

        byte[] cmd = new byte[15];
        cmd[0] = (byte) 0xB0;
        cmd[1] = getBcd(days - 1);
        NfcLog.d(TAG, NfcLog.toHexString(cmd));

        // number of 192-byte blocks to read
        int blockCount = (days + 2 + 1 + 11) / 12;
        byte[] ret = new byte[blockCount * 192];
        int i;
        for (i = 0; i < blockCount; i++) {
            // The same command is sent for every block, and each response fills the next 192 bytes
            // of ret. A response shorter than 192 bytes makes the copy throw.
            sendCommand(cmd);
            byte[] tmp = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(tmp));
            System.arraycopy(tmp, 0, ret, i * 192,
                    192);
        }
        // The checksum covers the whole concatenated buffer, not each block on its own.
        if (!verifyCheckSum(ret)) {
            throw new NfcTagInvalidDataException();
        }

        mPedometerId = new byte[5];
        mPedometerId[0] = ret[4];
        mPedometerId[1] = ret[3];
        mPedometerId[2] = ret[2];
        mPedometerId[3] = ret[1];
        mPedometerId[4] = ret[0];
        NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mPedometerId));

        // Bytes 5 to 12 are kept as they are. The two-minute read keeps 11 bytes (5 to 15)
        // instead.
        mModeBytes = new byte[8];
        System.arraycopy(ret,
                         5,
                         mModeBytes,
                         0,
                         8);

        mSex = ret[16] & 0xff;
        mAge = parseBcd(ret[17]) + 100 * parseBcd(ret[18]);
        mWeight = (parseBcd(ret[19]) + 100 * parseBcd(ret[20])) * 100;
        mHeight = (parseBcd(ret[21]) + 100 * parseBcd(ret[22])) * 10;
        mLowBatteryFlag = ret[29] & 0xff;
        mSoftwareVersion = parseBcd(ret[30]) + 100 * parseBcd(ret[31]);

        Calendar trgdate = parseCalendarDateBcd(ret, 23);
        mClock = (Calendar)trgdate.clone(); // keep the current time.

        // Step data is saved from the past history.
        mStepData = new PedometerFs720Data[days];
        for (i = 0; i < mStepData.length; i++) {
            int iData = 32 + i * 16;
            // Each record carries its own day offset back from the device clock, so record dates
            // come from the offset rather than from the record's position. For example, offset
            // bytes 0x05 0x00 mean 5 days before.
            int offset = parseBcd(ret[iData + 0]) + 100 * parseBcd(ret[iData + 1]);
            int stepNum = parseBcd(ret[iData + 2])
                        + 100  * parseBcd(ret[iData + 3])
                        + 10000 * parseBcd(ret[iData + 4]);
            int distance = parseBcd(ret[iData + 5])
                         + 100  * parseBcd(ret[iData + 6])
                         + 10000 * parseBcd(ret[iData + 7]);
            int dailyCalorie = (parseBcd(ret[iData + 8])
                             + 100   * parseBcd(ret[iData + 9])
                             + 10000 * parseBcd(ret[iData + 10])) * 100;
            int calorie = (parseBcd(ret[iData + 11])
                         + 100   * parseBcd(ret[iData + 12])
                         + 10000 * parseBcd(ret[iData + 13])) * 100;
            int activeMinutes = (parseBcd(ret[iData + 14])
                               + 100 * parseBcd(ret[iData + 15])) * 100;

            // Cloned because add mutates the calendar, and trgdate must stay the clock date for
            // every record.
            Calendar day = (Calendar)trgdate.clone();
            day.add(Calendar.DAY_OF_MONTH, -offset);
            mStepData[i] = new PedometerFs720Data(day, stepNum, distance, calorie, activeMinutes, dailyCalorie, -1, -1, -1);
        }

        return mStepData;
    }

    /**
     * Get 2nd long term daily data
     * @param days The number of data required
     * @return the information after pedometer wear
     * @throws NfcTagException NFC Tag exception
     */
    public PedometerFs720Data[] readLongDailyData2(int days) throws NfcTagException {
        NfcLog.d(TAG, "readLongDailyData2");

        if (days < 10 || days > 91) {
            throw new NfcTagInvalidParamException();
        }

        byte[] cmd = new byte[15];

        cmd[0] = (byte) 0xC0;
        cmd[1] = getBcd(days - 1);
        NfcLog.d(TAG, NfcLog.toHexString(cmd));

        // number of 192-byte blocks to read
        int blockCount = (days + 2 + 1 + 11) / 12;
        byte[] ret = new byte[blockCount * 192];
        int i;
        for (i = 0; i < blockCount; i++) {
            sendCommand(cmd);
            byte[] tmp = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(tmp));
            System.arraycopy(tmp, 0, ret, i * 192, 192);
        }
        if (!verifyCheckSum(ret)) {
            throw new NfcTagInvalidDataException();
        }

        mPedometerId = new byte[5];
        mPedometerId[0] = ret[4];
        mPedometerId[1] = ret[3];
        mPedometerId[2] = ret[2];
        mPedometerId[3] = ret[1];
        mPedometerId[4] = ret[0];
        NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mPedometerId));

        mModeBytes = new byte[8];

        System.arraycopy(ret, 5, mModeBytes, 0, 8);

        mSex = ret[16] & 0xff;
        mAge = parseBcd(ret[17]) + 100 * parseBcd(ret[18]);
        mWeight = (parseBcd(ret[19]) + 100 * parseBcd(ret[20])) * 100;
        mHeight = (parseBcd(ret[21]) + 100 * parseBcd(ret[22])) * 10;
        mLowBatteryFlag = ret[29] & 0xff;
        mSoftwareVersion = parseBcd(ret[30]) + 100 * parseBcd(ret[31]);

        Calendar trgdate = parseCalendarDateBcd(ret, 23);
        mClock = (Calendar)trgdate.clone(); // keep the current time.

        // Step data is saved from the past history.
        mStepData = new PedometerFs720Data[days];
        for (i = 0; i < mStepData.length; i++) {
            int iData = 32 + i * 16;
            int offset = parseBcd(ret[iData + 0]) + 100 * parseBcd(ret[iData + 1]);
            int stepNum = parseBcd(ret[iData + 2]) + 100 * parseBcd(ret[iData + 3]) + 10000 * parseBcd(ret[iData + 4]);
            int distance = parseBcd(ret[iData + 5]) + 100 * parseBcd(ret[iData + 6]) + 10000 * parseBcd(ret[iData + 7]);
            int dailyCalorie = (parseBcd(ret[iData + 8]) + 100 * parseBcd(ret[iData + 9]) + 10000 * parseBcd(ret[iData + 10])) * 100;
            int calorie = (parseBcd(ret[iData + 11]) + 100 * parseBcd(ret[iData + 12]) + 10000 * parseBcd(ret[iData + 13])) * 100;
            // This field is scaled by 10, where the matching field in readLongDailyData is scaled
            // by 100.
            int modintSec = (parseBcd(ret[iData + 14]) + 100 * parseBcd(ret[iData + 15])) * 10;

            Calendar day = (Calendar)trgdate.clone();
            day.add(Calendar.DAY_OF_MONTH, -offset);
            mStepData[i] = new PedometerFs720Data(day, stepNum, distance, calorie, -1, dailyCalorie, -1, -1, modintSec);
        }

        return mStepData;
    }

    /**
     * Get two-minute activity data
     * @param day The date to be started
     * @return the information after pedometer wear
     * @throws NfcTagException NFC Tag exception
     */
    public PedometerFs720Data[] readTwoMinutesData(Calendar day) throws NfcTagException {
        NfcLog.d(TAG, "readTwoMinutesData");
        byte[] cmd = new byte[15];
        // The argument is cloned so the caller's calendar is not modified.
        Calendar cal = (Calendar) day.clone();
        // The slot times are counted from this midnight, so the hour, minute and second of the
        // argument are dropped.
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cmd[0] = (byte)0xB3;
        fillCalendarDateYMDAsBcd(cal, cmd, 1);
        NfcLog.d(TAG, NfcLog.toHexString(cmd));

        byte[] ret = new byte[192 * 8];
        int i;
        for (i = 0; i < 8; i++) {
            sendCommand(cmd);
            byte[] tmp = receiveResponse();
            NfcLog.d(TAG, NfcLog.toHexString(tmp));
            System.arraycopy(tmp, 0, ret, i * 192, 192);
        }

        // a header of this form means that there's no measured data.
        byte[] header = Arrays.copyOf(ret, 16);
        byte[] noDataHeader = new byte[] {
            (byte) 0xB3, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0,    (byte) 0,    (byte) 0,    (byte) 0,
            (byte) 0,    (byte) 0,    (byte) 0,    (byte) 0,
            (byte) 0,    (byte) 0,    (byte) 0,    (byte) 255
        };
        if(Arrays.equals(header, noDataHeader)){
            throw new NfcTagNotExistException();
        }
        if (!verifyCheckSum(ret)) {
            throw new NfcTagInvalidDataException();
        }

        mPedometerId = new byte[5];
        mPedometerId[0] = ret[4];
        mPedometerId[1] = ret[3];
        mPedometerId[2] = ret[2];
        mPedometerId[3] = ret[1];
        mPedometerId[4] = ret[0];
        NfcLog.d(TAG, "ID:" + NfcLog.toHexString(mPedometerId));

        mModeBytes = new byte[11];
        System.arraycopy(ret, 5, mModeBytes, 0, 11);


        mSex = ret[16] & 0xff;
        mAge = parseBcd(ret[17]) + 100 * parseBcd(ret[18]);
        mWeight = (parseBcd(ret[19]) + 100 * parseBcd(ret[20])) * 100;
        mHeight = (parseBcd(ret[21]) + 100 * parseBcd(ret[22])) * 10;
        mLowBatteryFlag = ret[29] & 0xff;
        mSoftwareVersion = parseBcd(ret[30]) + 100 * parseBcd(ret[31]);
        mClock = parseCalendarDateBcd(ret, 23);

        // Step data is saved from oldest to newest.
        mStepData = new PedometerFs720Data[720];
        for (i = 0; i < mStepData.length; i++) {
            int iData = 32 + i * 2;
            // Each slot is a little-endian 16-bit word. The top 7 bits become the activity amount
            // and the low 9 bits (0 to 511) become the frequency. For example, bytes 0x05 0x06
            // give 0x0605, which splits into 3 and 5.
            int status = (ret[iData + 0] & 0xFF) + ((ret[iData + 1] & 0xFF) << 8);
            Calendar time = (Calendar)cal.clone();
            time.add(Calendar.MINUTE, i * 2);
            mStepData[i] = new PedometerFs720Data(time, -1, -1, -1, -1, -1, status >> 9, status & 0x01FF, -1);
        }

        return mStepData;
    }

    /**
     * Set the mode value
     * @param target 0, or a value from 10 to 200
     * @throws NfcTagException NFC Tag exception
     */
    public void setMode(int target) throws NfcTagException {
        NfcLog.d(TAG, "setMode");

        // Accepted values are 0 or 10 to 200. 200 still fits the unsigned byte sent, even though
        // the signed byte cast reads it as -56.
        if (target != 0 && (target < 10 || target > 200)) {
            throw new NfcTagInvalidParamException();
        }

        byte[] cmd = new byte[15];
        cmd[0] = (byte)0xCD;
        cmd[3] = (byte)target;
        sendCommand(cmd);
        byte[] response = receiveResponse();
        byte[] exp = new byte[16];
        byte[] act = Arrays.copyOf(response, exp.length);

        // The acknowledgement is a response whose first 16 bytes are all zero.
        if (!Arrays.equals(act, exp)) {
            throw new NfcTagInvalidDataException();
        }
    }

    /**
     * clear pedometer memory
     * @throws NfcTagException NFC Tag exception
     */
    public void clearMemory() throws NfcTagException {
        NfcLog.d(TAG, "clearMemory");
        byte[] cmd = new byte[15];
        cmd[0] = (byte)0xBA;
        cmd[1] = (byte)0x71;
        sendCommand(cmd);
        byte[] response = receiveResponse();
        // A nonzero first byte is rejected before the checksum. The checksum then covers only the
        // first 16 bytes, with byte 15 holding the sum.
        if (response[0] != 0) {
            throw new NfcTagInvalidDataException();
        }
        response = Arrays.copyOf(response, 16);
        if (!verifyCheckSum(response)) {
            throw new NfcTagInvalidDataException();
        }
    }

    /**
     * Send Command to an NFC pedometer
     * @param request Command to be sent to an NFC pedometer
     * @throws NfcTagException NFC Tag exception
     */
    private void sendCommand(byte[] request) throws NfcTagException {
        // Commands here are 15 bytes, so this pads to 16 and leaves the last byte free for the
        // checksum, e.g. (15 + 16) / 16 * 16 = 16.
        int adjustedSize = ((request.length + 16) / 16) * 16;
        byte[] newRequest = new byte[adjustedSize];
        System.arraycopy(request, 0, newRequest, 0, request.length);

        byte chs = 0x00;
        // The checksum is the 8-bit wrapping sum of bytes 0 to 14, stored in byte 15. The loop
        // reads from request, which only stays in range while request has fewer bytes than the
        // padded frame.
        for (int i = 0; i < newRequest.length - 1; i++) {
            chs = (byte) (chs + request[i]);
        }
        newRequest[newRequest.length - 1] = chs;
        write(newRequest);
    }

    /**
     * Receive response from the pedometer
     * @return The response from the pedometer
     * @throws NfcTagException NFC Tag exception
     */
    private byte[] receiveResponse() throws NfcTagException {

        return read(0x0C);
    }

    /**
     * Verify the checksum of the pedometer data
     * @param data The data of response
     * @return true if the last byte matches the sum of the other bytes
     */
    private static boolean verifyCheckSum(byte[] data) {
        // The sum wraps modulo 256 through the byte cast, and the last byte is excluded because it
        // holds the expected sum. The array must hold at least one byte, because an empty array
        // fails on the last-byte index.
        byte chs = 0x00;
        for (int i = 0; i < data.length - 1; i++) {
            chs = (byte) (chs + data[i]);
        }
        return chs == data[data.length - 1];
    }

    /**
     * Convert Decimal to BCD
     * @param value the decimal value
     * @return the value as BCD byte
     */
    private static byte getBcd(int value) {
        // This is valid for 0 to 99, where 45 gives 0x45. Larger values overflow the high nibble.
        return (byte) (((value / 10) << 4) + (value % 10));
    }

    /**
     * Convert BCD to Decimal
     * @param bcd BCD values
     * @return Result of BCD conversion
     */
    private static int parseBcd(byte bcd) {
        // For example, 0x42 gives 42. Nibbles above 9 are not rejected.
        return 10 * ((bcd & 0xF0) / 0x10) + (bcd & 0x0F);
    }

    /**
     * Fill the current date as BCD
     * @param data Data set
     * @param offset Offset of data set
     */
    private static void fillCurrentCalendarDateAsBcd(byte[] data, int offset) {
        Calendar time = Calendar.getInstance();
        data[offset + 0] = getBcd(time.get(Calendar.MINUTE));
        data[offset + 1] = getBcd(time.get(Calendar.HOUR_OF_DAY));
        data[offset + 2] = getBcd(time.get(Calendar.DAY_OF_MONTH));
        // The device stores only the last two digits of the year.
        data[offset + 3] = getBcd(time.get(Calendar.MONTH) + 1); // 0 to 11, So plus 1
        data[offset + 4] = getBcd(time.get(Calendar.YEAR) % 100);
    }

    /**
     * Fill day, month and year of a calendar as BCD
     * @param cal the calendar to take the date from
     * @param data Data set
     * @param offset Offset of data set
     */
    private static void fillCalendarDateYMDAsBcd(Calendar cal, byte[] data, int offset) {
        data[offset + 0] = getBcd(cal.get(Calendar.DAY_OF_MONTH));
        data[offset + 1] = getBcd(cal.get(Calendar.MONTH) + 1); // 0 to 11, So plus 1
        data[offset + 2] = getBcd(cal.get(Calendar.YEAR) % 100);
    }

    /**
     * Parse calendar date BCD
     * @param data Data set
     * @param offset Offset of data
     * @return Instance of Calendar
     */
    private static Calendar parseCalendarDateBcd(byte[] data, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.clear(); // clear the date.

        // The layout is minute, hour, day, month and two-digit year, the reverse of the send
        // order. Seconds stay zero after clear(). Years are taken as 2000 plus the BCD value.
        cal.set(parseBcd(data[offset + 4]) + 2000, // +2000 -> 20XX
                parseBcd(data[offset + 3]) - 1, // 0 to 11, So minus 1
                parseBcd(data[offset + 2]),
                parseBcd(data[offset + 1]),
                parseBcd(data[offset + 0]));
        return cal;
    }

    /**
     * Parse calendar date BIN
     * @param data Data set
     * @param offset Offset of data set
     * @return Instance of Calendar
     */
    private static Calendar parseCalendarDateBin(byte[] data, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.clear(); // clear the date.

        cal.set((data[offset + 0] & 0xFF) * 100 + (data[offset + 1] & 0xFF),
                (data[offset + 2] & 0xFF) - 1, // 0 to 11, So minus 1
                data[offset + 3] & 0xFF,
                data[offset + 4] & 0xFF,
                data[offset + 5] & 0xFF,
                data[offset + 6] & 0xFF);
        return cal;
    }

    /**
     * Writes this pedometer's fields to Parcel.
     * @param dest Parcel
     * @param flags additional flags
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        // The write order must match the Parcel constructor exactly, or every later field is read
        // shifted.
        dest.writeTypedArray(mStepData, flags);
        dest.writeByteArray(mPedometerId);
        dest.writeInt(mWeight);
        dest.writeInt(mHeight);
        dest.writeInt(mSex);
        dest.writeInt(mAge);
        dest.writeInt(mLowBatteryFlag);
        dest.writeInt(mSoftwareVersion);
        dest.writeByteArray(mModeBytes);
        // The leading 1 or 0 tells the reader whether clock fields follow. Only fields down to the
        // second are written, and the time zone is not.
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
     * @see NfcDynamicTag
     */
    protected PedometerFs720(Parcel parcel) {
        super(parcel);

        mStepData = parcel.createTypedArray(PedometerFs720Data.CREATOR);
        mPedometerId = parcel.createByteArray();
        mWeight = parcel.readInt();
        mHeight = parcel.readInt();
        mSex = parcel.readInt();
        mAge = parcel.readInt();
        mLowBatteryFlag = parcel.readInt();
        mSoftwareVersion = parcel.readInt();
        mModeBytes = parcel.createByteArray();
        if (parcel.readInt() != 0) {
            int year = parcel.readInt();
            int month = parcel.readInt();
            int day = parcel.readInt();
            int hour = parcel.readInt();
            int minute = parcel.readInt();
            int second = parcel.readInt();
            mClock = Calendar.getInstance();
            mClock.clear();
            // The calendar is rebuilt in the receiving side's default time zone, and milliseconds
            // are zero after clear().
            mClock.set(year, month, day, hour, minute, second);
        } else {
            mClock = null;
        }

    }
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getDeviceName() {
        return null;
    }

    public static final Parcelable.Creator<PedometerFs720> CREATOR = new Parcelable.Creator<PedometerFs720>() {
            @Override
            public PedometerFs720 createFromParcel(Parcel source) {
                return new PedometerFs720(source);
            }
            @Override
            public PedometerFs720[] newArray(int size) {
                return new PedometerFs720[size];
            }
        };
}
