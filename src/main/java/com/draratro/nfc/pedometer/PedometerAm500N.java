package com.draratro.nfc.pedometer;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.nfc.DeviceInfo;
import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagInvalidDataException;
import com.draratro.nfc.err.NfcTagInvalidParamException;
import com.draratro.nfc.util.NfcLog;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;

public class PedometerAm500N extends NfcDynamicTag implements Pedometer, DeviceInfo, Parcelable {
	/**
	 * IDm of the tag, which is matched with PedometerAm500N.
	 */
	protected static final byte[] IDM_MATCH = { 0x00,0x10,0x01,0x10,0x01,0x05 };

	/**
	 * Pedometer data getter
	 * @return Array of {@link PedometerAm500NData}. Getting unsupported data fields returns -1.
	 */
	@Override
    public PedometerData[] getStepData() {
        return mStepData;
    }

	/**
	 * Get device ID value from device info
	 * @return ID value
	 */
	@Override
    public String getDeviceId() {
        return mDeviceId;
    }

	/**
	 * Get device name value from device info.
	 * @return Device name
	 */
	@Override
    public String getDeviceName() {
        return mDeviceName;
    }

    /**
     * Get device clock value
     * @return Device clock value. If the value is empty, null is returned.
     */
    public Calendar getClock() {
        // This returns the stored instance itself, so changes made by the caller show up later and
        // are also written by writeToParcel.
        return mClock;
    }

    /**
     * Get weight
     * @return Weight value. If weight value is unknown, -1 is returned.
     */
    public int getWeight() {
        return mWeight;
    }

	/**
	 * Get height value
	 * @return Height value. If height value is unknown, -1 is returned.
	 */
    public int getHeight() {
        return mHeight;
    }

    /**
     * Get sex value
     * @return Sex value as stored on the device. If sex value is unknown, -1 is returned.
     */
    public int getSex() {
        return mSex;
    }

    /**
     * Get age value
     * @return Age value. If age value is unknown, -1 is returned.
     */
    public int getAge() {
        return mAge;
    }

	/**
	 * Get built in battery low status
	 * @return built in battery low status, if low battery, non-zero value is set.
	 */
    public int getLowBatteryFlag() {
        return mLowBatteryFlag;
    }

    /**
     * Get software version
     * @return Software version. If the version is unknown, -1 is returned.
     * The minor version is set to the value in units of 1.
     * The major version is set to the value in units of 100.
     * For example, if software version is 3.11, 311 is returned.
     * Minor versions are set from 00 to 99.
     */
    public int getSoftwareVersion() {
        return mSoftwareVersion;
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
    public PedometerData[] readStepData() throws NfcTagException {
        NfcLog.d(TAG, "readStepData");
        byte[] sndBuf;
        byte[] rcvBuf;
        byte[] buf = null;
        //Build send data
        sndBuf = new byte[15];					// command code
        // The command fills bytes 0 to 9, and the BCD clock then fills bytes 10 to 14, the last
        // byte of the 15-byte frame. sendCommand adds the checksum as byte 16 of the 16-byte
        // frame.
        sndBuf[0] = (byte) 0xa0;
        sndBuf[3] = 0x01;
        sndBuf[4] = 0x30;
        sndBuf[5] = 0x00;
        sndBuf[6] = 0x60;
        sndBuf[7] = 0x00;
        sndBuf[8] = 0x70;
        sndBuf[9] = 0x01;
        // Send clock data to the tag
        fillCurrentCalendarDateAsBcd(sndBuf, 10);
        NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
        sendCommand(sndBuf);
        // Receive response data from the tag
        rcvBuf = receiveResponse();
        NfcLog.d(TAG, NfcLog.toHexString(rcvBuf));
        // Process data
        byte resCode = rcvBuf[15];
        // Byte 15 of the response must be 0, and the whole response must carry a valid trailing
        // checksum.
        if (resCode != 0) {				// Check response code
            throw new NfcTagInvalidDataException();
        }
        if (!verifyCheckSum(rcvBuf)) {
            throw new NfcTagInvalidDataException();
        }
        // Extract device ID from response data
        buf = new byte[5];
        // device ID is reverse order
        buf[0] = rcvBuf[4];
        // The ID bytes are stored in reverse order, so byte 4 is printed first.
        buf[1] = rcvBuf[3];
        buf[2] = rcvBuf[2];
        buf[3] = rcvBuf[1];
        buf[4] = rcvBuf[0];
        mDeviceId = NfcLog.toHexString(buf);
        NfcLog.d(TAG, "ID:" + mDeviceId);
        // Extract weight data from response data
        mWeight = (parseBcd(rcvBuf[6]) * 100 + parseBcd(rcvBuf[5])) * 100;
        // Extract height data from response data
        mHeight = (parseBcd(rcvBuf[8]) * 100 + parseBcd(rcvBuf[7])) * 10;
        // Extract low battery flag
        mLowBatteryFlag = (rcvBuf[181] & 0x000000ff);
        // Extract software version
        mSoftwareVersion = parseBcd(rcvBuf[183]) * 100 + parseBcd(rcvBuf[182]);
        // Extract latest clock data
        Calendar clock = parseCalendarDateBcd(rcvBuf, 9);
        // clock is moved back one day per record below, so mClock must be a separate copy.
        mClock = (Calendar) clock.clone();
        // Build step data list from latest to older
        mStepData = new PedometerAm500NData[15];
        // Records are 11 bytes from byte 16: 15 records end at byte 180. The battery byte (181)
        // and version bytes (182 and 183) follow them. Multi-byte values are BCD with the low pair
        // first: 0x56 0x34 0x12 gives 123456 steps. Weight bytes 0x65 0x00 give 6500, and version
        // bytes 0x11 0x03 give 311.
        for (int i = 0; i < mStepData.length; i++) {
            // Calculate offset
            int ofs = 16 + i * 11;
            // Extract step count
            int step = (parseBcd(rcvBuf[ofs + 2]) * 10000 + parseBcd(rcvBuf[ofs + 1]) * 100 + parseBcd(rcvBuf[ofs + 0]));
            // Extract distance
            int dist = (parseBcd(rcvBuf[ofs + 5]) * 10000 + parseBcd(rcvBuf[ofs + 4]) * 100 + parseBcd(rcvBuf[ofs + 3]));
            // Extract calorie
            int cal = (parseBcd(rcvBuf[ofs + 8]) * 10000 + parseBcd(rcvBuf[ofs + 7]) * 100 + parseBcd(rcvBuf[ofs + 6])) * 100;
            // Extract activity hour
            int actHour = (parseBcd(rcvBuf[ofs + 10]) * 100 + parseBcd(rcvBuf[ofs + 9])) * 100;
            // Record 0 carries the full device clock; each older record is one day earlier at the
            // same time of day.
            mStepData[i] = new PedometerAm500NData(
                    (Calendar) clock.clone(),
                    step,
                    dist,
                    cal,
                    actHour,
                    -1,
                    -1,
                    -1,
                    -1,
                    -1,
                    null);
            // Step back one day for the next (older) record
            clock.add(Calendar.DATE, -1);
        }
        return mStepData;
    }

	/**
	 * Read daily data for recent 15 days.
	 * @return Array of {@link PedometerAm500NData}. Getting unavailable data fields are returned -1.
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public PedometerAm500NData[] readDailyData() throws NfcTagException {
	    NfcLog.d(TAG, "readDailyData");
		byte[] sndBuf;
		byte[] rcvBuf;
		byte[] buf = null;
        //Build send data
        sndBuf = new byte[15];					// read daily log
        // The BCD date is not used here. fillCurrentCalendarDateAsBin writes 7 binary bytes into
        // bytes 8 to 14.
        sndBuf[0] = (byte) 0x00;
        sndBuf[2] = (byte) 0xff;
        sndBuf[3] = (byte) 0xff;
        sndBuf[4] = 0x17;
        sndBuf[5] = 0x70;
        sndBuf[6] = 0x00;
        sndBuf[7] = (byte) 0xaa;
        // Send clock data to the tag
        fillCurrentCalendarDateAsBin(sndBuf, 8);
        // Total response is made of three receive frames
        rcvBuf = new byte[192 * 3];
        // Transmit command frame to the tag and receive response frame
        for(int i = 0; i < 3; i++){
	        NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
	        sendCommand(sndBuf);
	        buf = receiveResponse();
	        NfcLog.d(TAG, NfcLog.toHexString(buf));
	        // Join received frames to a total response frame
	        if (buf[0] == (byte) 0x80) {		// Check response code
	            throw new NfcTagInvalidDataException();
	        }
	        // Three 192-byte frames make 576 bytes. A frame shorter than 192 bytes makes
	        // System.arraycopy throw IndexOutOfBoundsException instead of NfcTagException.
	        System.arraycopy(buf, 0, rcvBuf, 192 * i, 192);
        }
        // Processing data
        if (rcvBuf[560] != (byte) 0x7f) {		// Check footer
            // Byte 560 lies after the 15 records, which end at byte 511, and must hold the footer
            // 0x7f.
            throw new NfcTagInvalidDataException();
        }
        if (!verifyCheckSum(rcvBuf)) {
            throw new NfcTagInvalidDataException();
        }
        // Extract device ID from response data
        mDeviceId = trimString(byteArrayToString(rcvBuf, 0, 16));
        NfcLog.d(TAG, "ID:" + mDeviceId);
        // Extract product (device name) data from response data
        mDeviceName = trimString(byteArrayToString(rcvBuf, 16, 16));
        NfcLog.d(TAG, "Product:" + mDeviceName);
        mStepData = new PedometerAm500NData[15];
        // Records are 32 bytes from byte 32. The binary clock takes bytes 1 to 7. The values are
        // big-endian binary, unlike the little-endian BCD of the other reads.
        for (int i = 0; i < mStepData.length; i++) {
            // Calculate offset
            int ofs = 32 + i * 32;
            // Extract clock data
            Calendar clock = parseCalendarDateBin(rcvBuf, ofs + 1);
            // Extract step count
            int step = (rcvBuf[ofs + 8] & 0x000000ff) << 16 | (rcvBuf[ofs + 9] & 0x000000ff) << 8 | (rcvBuf[ofs + 10] & 0x000000ff);
            // Extract distance
            int dist = (rcvBuf[ofs + 11] & 0x000000ff) << 16 | (rcvBuf[ofs + 12] & 0x000000ff) << 8 | (rcvBuf[ofs + 13] & 0x000000ff);
            // Extract calorie
            int cal = ((rcvBuf[ofs + 14] & 0x000000ff) << 8 | (rcvBuf[ofs + 15] & 0x000000ff)) * 100;
            // Extract active hour
            int actHour = ((rcvBuf[ofs + 19] & 0x000000ff) << 16 | (rcvBuf[ofs + 20] & 0x000000ff) << 8 | (rcvBuf[ofs + 21] & 0x000000ff)) * 100;
            // Extract total calorie
            int totCal = ((rcvBuf[ofs + 22] & 0x000000ff) << 16 | (rcvBuf[ofs + 23] & 0x000000ff) << 8 | (rcvBuf[ofs + 24] & 0x000000ff)) * 100;
            // Extract moving interval
            int modint = (rcvBuf[ofs + 25] & 0x000000ff) << 8 | (rcvBuf[ofs + 26] & 0x000000ff);
            // Weight, height, age, sex and the device clock are not updated by this read.
            mStepData[i] = new PedometerAm500NData(
                    clock,
                    step,
                    dist,
                    totCal,
                    cal,
                    actHour,
                    modint,
                    -1,
                    -1,
                    -1,
                    null);
        }
        return mStepData;
    }

	/**
	 * Read daily data for a specified number of days.
	 * @param days numbers of days. Values between 10 and 91 are available.
	 * @return Array of {@link PedometerAm500NData}. Getting unavailable data fields are returned -1.
	 * @exception NfcTagInvalidParamException If days is out of range
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public PedometerAm500NData[] readLongDailyData(int days) throws NfcTagException {
	    NfcLog.d(TAG, "readLongDailyData");
		byte[] sndBuf;
		byte[] rcvBuf;
		byte[] buf = null;
		// A frame holds 12 slots of 16 bytes. The buffer must hold the 32-byte header (two slots),
		// one more slot and the records, rounded up to whole frames. For 10 days that is (10 + 14)
		// / 12 = 2 frames; for 91 days it is 8 frames (1536 bytes), with the records ending at
		// byte 1487.
		if (days < 10 || days > 91) {
		    throw new NfcTagInvalidParamException();
		}
		// Number of days requested -> number of response frames
        int frames = (days + 2 + 1 + 11) / 12;
        // 192 Bytes / 1 Frame
        rcvBuf = new byte[192 * frames];
        //Build send data frame
        sndBuf = new byte[15];					// read the specified period log
        sndBuf[0] = (byte) 0xb0;
        // days - 1 is at most 90, so it fits in two BCD digits: 91 days are sent as 0x90.
        sndBuf[1] = getBcd(days - 1);
        NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
        // The same frame is sent for every segment; it carries no segment number, unlike the 0xc1
        // to 0xc3 commands.
        for(int i = 0; i < frames; i++){
	        // Transmit command frame to the tag
	        NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
	        sendCommand(sndBuf);
	        // Receive response frame
	        buf = receiveResponse();
	        NfcLog.d(TAG, NfcLog.toHexString(buf));
	        // Join received frames to a total response frame
	        System.arraycopy(buf, 0, rcvBuf, 192 * i, 192);
        }
		// Processing data
		if (!verifyCheckSum(rcvBuf)) {
		    throw new NfcTagInvalidDataException();
		}
		// Extract device ID from response data
		buf = new byte[5];
		// device ID is reverse order
		buf[0] = rcvBuf[4];
		buf[1] = rcvBuf[3];
		buf[2] = rcvBuf[2];
		buf[3] = rcvBuf[1];
		buf[4] = rcvBuf[0];
		mDeviceId = NfcLog.toHexString(buf);
		NfcLog.d(TAG, "ID:" + mDeviceId);
		// Extract step mode data and save it
		mModeBytes = new byte[8];
		// The header holds: ID reversed (bytes 0 to 4), mode (5 to 12), sex (16), age (17 and 18),
		// weight (19 and 20), height (21 and 22), clock (23 to 27), battery (29), version (30 and
		// 31).
		System.arraycopy(rcvBuf, 5, mModeBytes, 0, mModeBytes.length);
		NfcLog.d(TAG,"Mode:" + NfcLog.toHexString(mModeBytes));
		// Extract sex data from response data
		mSex = (rcvBuf[16] & 0x000000ff);
		// Extract age data from response data
		mAge = parseBcd(rcvBuf[18]) * 100 + parseBcd(rcvBuf[17]);
		// Extract weight data from response data
		mWeight = (parseBcd(rcvBuf[20]) * 100 + parseBcd(rcvBuf[19])) * 100;
		// Extract height data from response data
		mHeight = (parseBcd(rcvBuf[22]) * 100 + parseBcd(rcvBuf[21])) * 10;
		// Extract low battery flag
		mLowBatteryFlag = (rcvBuf[29] & 0x000000ff);
		// Extract software version
		mSoftwareVersion = parseBcd(rcvBuf[31]) * 100 + parseBcd(rcvBuf[30]);
        // Extract latest clock data
        Calendar clock = parseCalendarDateBcd(rcvBuf, 23);
        mClock = (Calendar) clock.clone();
        // Build step data list from latest to older
        mStepData = new PedometerAm500NData[days];
        // Each 16-byte record holds, as little-endian BCD: day offset (bytes 0 and 1), steps (2 to
        // 4), distance (5 to 7), moving interval (8 to 10), calorie (11 to 13) and active hour (14
        // and 15).
        for (int i = 0; i < mStepData.length; i++) {
            // Calculate offset
            int ofs = 32 + i * 16;
            // Extract step count
            int step = (parseBcd(rcvBuf[ofs + 4]) * 10000 + parseBcd(rcvBuf[ofs + 3]) * 100 + parseBcd(rcvBuf[ofs + 2]));
            // Extract day offset
            int dayOffset = parseBcd(rcvBuf[ofs + 1]) * 100 + parseBcd(rcvBuf[ofs + 0]);
            // Extract distance
            int dist = (parseBcd(rcvBuf[ofs + 7]) * 10000 + parseBcd(rcvBuf[ofs + 6]) * 100 + parseBcd(rcvBuf[ofs + 5]));
            // Extract calorie
            int cal = (parseBcd(rcvBuf[ofs + 13]) * 10000 + parseBcd(rcvBuf[ofs + 12]) * 100 + parseBcd(rcvBuf[ofs + 11])) * 100;
            // Extract active hour
            int actHour = (parseBcd(rcvBuf[ofs + 15]) * 100 + parseBcd(rcvBuf[ofs + 14])) * 100;
            // Extract moving interval
            int movint = (parseBcd(rcvBuf[ofs + 10]) * 10000 + parseBcd(rcvBuf[ofs + 9]) * 100 + parseBcd(rcvBuf[ofs + 8])) * 100;
            // Create access data
            Calendar offsetClock = (Calendar) clock.clone();
            // The date is taken from the record's own day offset counted back from the device
            // clock, not from the array index. It keeps the device's time of day.
            offsetClock.add(Calendar.DAY_OF_MONTH, -dayOffset);
            mStepData[i] = new PedometerAm500NData(
                    offsetClock,
                    step,
                    dist,
                    cal,
                    actHour,
                    movint,
                    -1,
                    -1,
                    -1,
                    -1,
                    null);
        }
        return mStepData;
    }

	/**
	 * Read hourly data for a specified number of days.
	 * @param days numbers of days. Values between 1 and 8 are available.
	 * @return Array of {@link PedometerAm500NData}. Getting unavailable data fields are returned -1.
	 * @exception NfcTagInvalidParamException If days is out of range
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public PedometerAm500NData[] readHourlyData(int days) throws NfcTagException {
	    NfcLog.d(TAG, "readHourlyData");
		byte[] sndBuf;
		byte[] rcvBuf;
		byte[] buf = null;
		if (days < 1 || days > 8) {
		    throw new NfcTagInvalidParamException();
		}
		//Build send data frame
		sndBuf = new byte[15];					// read the specified days log per hour
		sndBuf[0] = (byte) 0xb1;
		sndBuf[1] = getBcd(days - 1);
		NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
		// Number of days requested -> number of response frames (24 records per day)
        int frames = (days * 24 + 2 + 1 + 11) / 12;
        // 192 Bytes / 1 Frame
        rcvBuf = new byte[192 * frames];
        // For 8 days, (192 + 14) / 12 = 17 frames (3264 bytes). The records end at byte 3103.
        for (int i = 0; i < frames; i++) {
            // Transmit command frame to the tag
	        NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
	        sendCommand(sndBuf);
	        // Receive response frame
	        buf = receiveResponse();
	        NfcLog.d(TAG, NfcLog.toHexString(buf));
	        // Join received frames to a total response frame
	        System.arraycopy(buf, 0, rcvBuf, 192 * i, 192);
        }
		// Processing data
		if (!verifyCheckSum(rcvBuf)) {
		    throw new NfcTagInvalidDataException();
		}
		// Extract device ID from response data
		buf = new byte[5];
		// device ID is reverse order
		buf[0] = rcvBuf[4];
		buf[1] = rcvBuf[3];
		buf[2] = rcvBuf[2];
		buf[3] = rcvBuf[1];
		buf[4] = rcvBuf[0];
		mDeviceId = NfcLog.toHexString(buf);
		NfcLog.d(TAG, "ID:" + mDeviceId);
		// Extract step mode data and save it
		mModeBytes = new byte[8];
		System.arraycopy(rcvBuf, 5, mModeBytes, 0, mModeBytes.length);
		NfcLog.d(TAG, "Mode:" + NfcLog.toHexString(mModeBytes));
		// Extract sex data from response data
		mSex = (rcvBuf[16] & 0x000000ff);
		// Extract age data from response data
		mAge = parseBcd(rcvBuf[18]) * 100 + parseBcd(rcvBuf[17]);
		// Extract weight data from response data
		mWeight = (parseBcd(rcvBuf[20]) * 100 + parseBcd(rcvBuf[19])) * 100;
		// Extract height data from response data
		mHeight = (parseBcd(rcvBuf[22]) * 100 + parseBcd(rcvBuf[21])) * 10;
		// Extract low battery flag
		mLowBatteryFlag = (rcvBuf[29] & 0x000000ff);
		// Extract software version
		mSoftwareVersion = parseBcd(rcvBuf[31]) * 100 + parseBcd(rcvBuf[30]);
        // Extract latest clock data
        Calendar clock = parseCalendarDateBcd(rcvBuf, 23);
        // Keep the full device clock; records are based on the start of that day
        mClock = (Calendar) clock.clone();
        // baseClock is midnight of the device's date; clear() drops the time fields before the
        // date is set.
        Calendar baseClock = Calendar.getInstance();
        int year = clock.get(Calendar.YEAR);
        int month = clock.get(Calendar.MONTH);
        int day = clock.get(Calendar.DATE);
        baseClock.clear();
        baseClock.set(year, month, day);
        // Build step data list from latest to older
        mStepData = new PedometerAm500NData[days * 24];
        for (int i = 0; i < mStepData.length; i++) {
            // Calculate offset
            int ofs = 32 + i * 16;
            // Extract step count
            int step = (parseBcd(rcvBuf[ofs + 4]) * 10000 + parseBcd(rcvBuf[ofs + 3]) * 100 + parseBcd(rcvBuf[ofs + 2]));
            // Extract day offset
            int dayOffset = parseBcd(rcvBuf[ofs + 0]);
            // Extract hour offset
            int hourOffset = parseBcd(rcvBuf[ofs + 1]);
            // Extract distance
            int dist = (parseBcd(rcvBuf[ofs + 7]) * 10000 + parseBcd(rcvBuf[ofs + 6]) * 100 + parseBcd(rcvBuf[ofs + 5]));
            // Extract calorie
            int cal = (parseBcd(rcvBuf[ofs + 13]) * 10000 + parseBcd(rcvBuf[ofs + 12]) * 100 + parseBcd(rcvBuf[ofs + 11])) * 100;
            // Extract active hour
            int actHour = (parseBcd(rcvBuf[ofs + 15]) * 100 + parseBcd(rcvBuf[ofs + 14])) * 100;
            // Extract MODINT value
            int modint = (parseBcd(rcvBuf[ofs + 10]) * 10000 + parseBcd(rcvBuf[ofs + 9]) * 100 + parseBcd(rcvBuf[ofs + 8])) * 100;
            // Create access data
            Calendar offsetClock = (Calendar) baseClock.clone();
            // With dayOffset 1 and hourOffset 13, the record is 13:00 on the day before the device
            // date.
            offsetClock.add(Calendar.DAY_OF_MONTH, -dayOffset);
            offsetClock.add(Calendar.HOUR_OF_DAY, hourOffset);
            mStepData[i] = new PedometerAm500NData(
                    offsetClock,
                    step,
                    dist,
                    cal,
                    actHour,
                    modint,
                    -1,
                    -1,
                    -1,
                    -1,
                    null);
        }
        return mStepData;
    }

	/**
	 * Read a specified number of days of daily data for the selected data items.
	 * Records are dated from today backwards.
	 * If no corresponding data was acquired, -1 is returned.
	 * @param days numbers of days. Values between 1 and 91 are available.
	 * @param bitMap bit or collection of data items to be acquired. One to five items can be selected.
	 * If the corresponding data is not acquired, it returns -1.
	 * A bit defined by ITEM_XXX indicates the data item id.
	 * <ul>
	 * <li>ITEM_STEP(0x01)
	 * <li>ITEM_DISTANCE(0x02)
	 * <li>ITEM_ACTIVE_STEP(0x04)
	 * <li>ITEM_MODINT_SEC(0x08)
	 * <li>ITEM_EX(0x10)
	 * <li>ITEM_TOTAL_CALORIE(0x20)
	 * <li>ITEM_CALORIE(0x40)
	 * <li>ITEM_ACTIVITY_SEC(0x80)
	 * </ul>
	 * @return Array of {@link PedometerAm500NData}.
	 * @exception NfcTagInvalidParamException If days or bitmap is out of range
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public PedometerAm500NData[] readLongDailySpecifiedData(int days, int bitMap) throws NfcTagException {
	    NfcLog.d(TAG, "readLongDailySpecifiedData");
		byte[] sndBuf;
		byte[] buf = null;
		if (days < 1 || days > 91) {
		    throw new NfcTagInvalidParamException();
		}
		// Only the low 8 bits may be set; each bit selects one ITEM_ value.
		if ((bitMap & 0xffffff00) != 0) {
		    throw new NfcTagInvalidParamException();
		}
		bitMap = bitMap & 0x000000ff;
		// 1 to 5 items may be selected; the wire format of each frame depends on this count.
		int records = Integer.bitCount(bitMap);
		if (records < 1 || records > 5) {
		    throw new NfcTagInvalidParamException();
		}
		// Maximum number of data records that can be received in one frame (3 bytes per item)
		int units = 180 / (records * 3);
		// Number of days requested -> number of response frames
        int frames = (days + units -1) / units;
        // Received item values
        int[] values = new int[records * days];
        // Number of data records received so far
        int received = 0;
		//Build send data frame
		sndBuf = new byte[15];					// read the specified period log
		// days goes out in plain binary here, while readLongDailyData sends it as BCD.
		sndBuf[0] = (byte) 0xc1;
		sndBuf[1] = (byte) days;
		sndBuf[2] = (byte) bitMap;
		for(int i = 0; i < frames; i++){
		    // Segment number of the frame
			sndBuf[4] = (byte) i;
	        // Transmit command frame to the tag
	        NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
	        // One request is sent per segment. Each frame holds at most units = 180 / (records *
	        // 3) days: 60 days for one item, 12 days for five, so 91 days of two items need 4
	        // frames.
	        sendCommand(sndBuf);
	        // Receive response frame
	        buf = receiveResponse();
	        NfcLog.d(TAG, NfcLog.toHexString(buf));
	        // Number of data records of the frame
			int maxUnit = buf[2] & 0x000000ff;
			// Number of data records exceeded
			if (maxUnit > units) {
				// maxUnit is bounded here, before it sizes the checksum range, so the range can
				// never exceed 12 + 3 * units * records, which is at most 192 bytes.
				throw new NfcTagInvalidDataException();
			}
	        // Check sum error
	        if (!verifyCheckSum(buf, 3 * maxUnit * records + 12, 11)) {
	            // The payload starts at byte 12, and byte 11 holds the checksum. It is compared to
	            // the sum of bytes 0 to the end of the payload, with byte 11 skipped. With 2 items
	            // and 30 records the sum runs over bytes 0 to 191.
	            throw new NfcTagInvalidDataException();
	        }
			// Error response data
			if (buf[1] != 0 || buf[5] != (byte) i)
			{
				// Byte 1 must be 0, and byte 5 must echo the segment number sent in sndBuf[4], so
				// frames that are lost or repeated are rejected.
				throw new NfcTagInvalidDataException();
			}
			// Number of data records exceeded
			if (received + maxUnit > days) {
				// This keeps every write into values inside its records * days slots, even if the
				// tag reports more records than were requested.
				throw new NfcTagInvalidDataException();
			}
			// Collect the item values of the frame
			for (int j = 0; j < maxUnit; j++) {
				for (int k = 0; k < records; k++) {
					int ofs = 12 + 3 * (j * records + k);
					// Each value is 3 bytes of plain binary with the lowest byte first, not BCD:
					// 0x10 0x27 0x00 gives 10000.
					int data = (buf[ofs] & 0x000000ff) | (buf[ofs + 1] & 0x000000ff) << 8 | (buf[ofs + 2] & 0x000000ff) << 16;
					// Values are stored record-major, and within a record in ascending bit order
					// of bitMap.
					values[received * records + k] = data;
				}
				received++;
			}
	    }
		// Receiving records do not match the requested records
        if (received != days)
        {
			throw new NfcTagInvalidDataException();
        }
        // Keep only year, month and day of today
        Calendar baseClock = Calendar.getInstance();
        int year = baseClock.get(Calendar.YEAR);
        int month = baseClock.get(Calendar.MONTH);
        int day = baseClock.get(Calendar.DATE);
        baseClock.clear();
        baseClock.set(year, month, day);
        // newest -> old order data structure
        mStepData = new PedometerAm500NData[received];
        // ofs advances only for set bits, in ascending bit order, which matches the wire order.
        // Keep these tests in this order. ITEM_TOTAL_CALORIE (0x20) therefore comes before
        // ITEM_CALORIE (0x40).
        for (int i = 0; i < mStepData.length; i++) {
			int data[] = new int[8];
			// -1 marks the items that were not requested.
			Arrays.fill(data, -1);
			// offset
			int ofs = i * records;
			// Get the data
			if ((bitMap & ITEM_STEP) != 0) { data[0] = values[ofs++]; }
			if ((bitMap & ITEM_DISTANCE) != 0) { data[1] = values[ofs++] * 10; }
			if ((bitMap & ITEM_ACTIVE_STEP) != 0) { data[2] = values[ofs++]; }
			if ((bitMap & ITEM_MODINT_SEC) != 0) { data[3] = values[ofs++] * 10; }
			if ((bitMap & ITEM_EX) != 0) { data[4] = values[ofs++] * 100; }
			if ((bitMap & ITEM_TOTAL_CALORIE) != 0) { data[5] = values[ofs++] * 100; }
			if ((bitMap & ITEM_CALORIE) != 0) { data[6] = values[ofs++] * 100; }
			if ((bitMap & ITEM_ACTIVITY_SEC) != 0) { data[7] = values[ofs++] * 10; }
			// Make a clone
            Calendar offsetClock = (Calendar) baseClock.clone();
            // Dates come from the phone's clock at midnight, not from the device: record i is
            // today minus i days.
            offsetClock.add(Calendar.DAY_OF_MONTH, -i);
            mStepData[i] = new PedometerAm500NData(
                    offsetClock,
                    data[0],
                    data[2],
                    data[6],
                    data[4],
                    data[5],
                    -1,
                    data[1],
                    data[7],
                    data[3],
                    null);
		}
        return mStepData;
    }

	/**
	 * Read hourly data of a specified number of days for the selected data items.
	 * Records are dated from today backwards.
	 * If no corresponding data was acquired, -1 is returned.
	 * @param days numbers of days. Values between 1 and 31 are available.
	 * @param bitMap bit or collection of data items to be acquired. One to five items can be selected.
	 * If the corresponding data is not acquired, it returns -1.
	 * A bit defined by ITEM_XXX indicates the data item id.
	 * <ul>
	 * <li>ITEM_STEP(0x01)
	 * <li>ITEM_DISTANCE(0x02)
	 * <li>ITEM_ACTIVE_STEP(0x04)
	 * <li>ITEM_MODINT_SEC(0x08)
	 * <li>ITEM_EX(0x10)
	 * <li>ITEM_TOTAL_CALORIE(0x20)
	 * <li>ITEM_CALORIE(0x40)
	 * <li>ITEM_ACTIVITY_SEC(0x80)
	 * </ul>
	 * @return Array of {@link PedometerAm500NData}.
	 * @exception NfcTagInvalidParamException If days or bitmap is out of range
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public PedometerAm500NData[] readLongHourlySpecifiedData(int days, int bitMap) throws NfcTagException {
	    NfcLog.d(TAG, "readLongHourlySpecifiedData");
		byte[] sndBuf;
		byte[] buf = null;
		if (days < 1 || days > 31) {
		    throw new NfcTagInvalidParamException();
		}
		if ((bitMap & 0xffffff00) != 0) {
		    throw new NfcTagInvalidParamException();
		}
		bitMap = bitMap & 0x000000ff;
		int records = Integer.bitCount(bitMap);
		if (records < 1 || records > 5) {
		    throw new NfcTagInvalidParamException();
		}
		// Maximum number of data records that can be received in one frame (2 bytes per item)
		int units = 180 / (records * 2);
		// Number of hourly records requested
		int total = days * 24;
		// Number of response frames
		int frames = (total + units - 1) / units;
        // Received item values
        int[] values = new int[days * records * 24];
        // Number of data records received so far
        int received = 0;
		//Build send data frame
		sndBuf = new byte[15];					// read the specified days log per hour
		sndBuf[0] = (byte) 0xc2;
		sndBuf[1] = (byte) days;
		sndBuf[2] = (byte) bitMap;
		// Two bytes per value gives units = 180 / (records * 2): 90 hours for one item, 18 for
		// five. So 31 days (744 hours) of five items need 42 frames.
		for (int i = 0; i < frames; i++) {  
		    // Segment number of the frame
			sndBuf[4] = (byte)i;
	        // Transmit command frame to the tag
	        NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
	        sendCommand(sndBuf);
	        // Receive response frame
	        buf = receiveResponse();
	        NfcLog.d(TAG, NfcLog.toHexString(buf));
	        // Number of data records of the frame
			int frameUnit = buf[2] & 0x000000ff;
			// Number of data records exceeded
			if (frameUnit > units) {
				// The bound is checked before frameUnit sizes the checksum range; a full frame
				// ends at byte 191.
				throw new NfcTagInvalidDataException();
			}
	        // Check sum error
	        if (!verifyCheckSum(buf, 2 * frameUnit * records + 12, 11)) {
	            // The checksum is byte 11, over bytes 0 to the end of the payload.
	            throw new NfcTagInvalidDataException();
	        }
			// Error response data
			if (buf[1] != 0 || buf[5] != (byte) i) {
				throw new NfcTagInvalidDataException();
			}
			// Number of data records exceeded
			if (received + frameUnit > total) {
				// This keeps writes inside the days * 24 * records slots of values.
				throw new NfcTagInvalidDataException();
			}
			for (int j = 0; j < frameUnit; j++) {
				for (int k = 0; k < records; k++) {
					int ofs = 12 + 2 * (j * records + k);
					// Each value is 2 bytes of binary with the lowest byte first.
					int data = (buf[ofs] & 0x000000ff) | (buf[ofs + 1] & 0x000000ff) << 8;
					values[received * records + k] = data;
				}
				received++;
			}
	    }
		// Receiving records do not match the requested records
        if (received != total) {
			throw new NfcTagInvalidDataException();
        }
        // Keep only year, month and day of today
        Calendar baseClock = Calendar.getInstance();
        int year = baseClock.get(Calendar.YEAR);
        int month = baseClock.get(Calendar.MONTH);
        int day = baseClock.get(Calendar.DATE);
        baseClock.clear();
        baseClock.set(year, month, day);
        // newest -> old order data structure
        mStepData = new PedometerAm500NData[received];
        for (int i = 0; i < mStepData.length; i++) {
			int data[] = new int[8];
			Arrays.fill(data, -1);
			// offset
			int ofs = i * records;
			// Get the data
			if ((bitMap & ITEM_STEP) != 0) { data[0] = values[ofs++]; }
			if ((bitMap & ITEM_DISTANCE) != 0) { data[1] = values[ofs++] * 10; }
			if ((bitMap & ITEM_ACTIVE_STEP) != 0) { data[2] = values[ofs++]; }
			if ((bitMap & ITEM_MODINT_SEC) != 0) { data[3] = values[ofs++] * 10; }
			if ((bitMap & ITEM_EX) != 0) { data[4] = values[ofs++] * 100; }
			// The scale factors here differ from readLongDailySpecifiedData for total calorie
			// (x200 here, x100 there) and activity (x1 here, x10 there).
			if ((bitMap & ITEM_TOTAL_CALORIE) != 0) { data[5] = values[ofs++] * 100 * 2; }
			if ((bitMap & ITEM_CALORIE) != 0) { data[6] = values[ofs++] * 100; }
			if ((bitMap & ITEM_ACTIVITY_SEC) != 0) { data[7] = values[ofs++] * 1; }
			// Create access data
            Calendar offsetClock = (Calendar) baseClock.clone();
            // Record i lies i / 24 days back at hour i % 24 from today's midnight, so record 25 is
            // 01:00 yesterday.
            offsetClock.add(Calendar.DAY_OF_MONTH, -(i / 24));
            offsetClock.add(Calendar.HOUR_OF_DAY, i % 24);
            mStepData[i] = new PedometerAm500NData(
                    offsetClock,
                    data[0],
                    data[2],
                    data[6],
                    data[4],
                    data[5],
                    -1,
                    data[1],
                    data[7],
                    data[3],
                    null);
		}
        return mStepData;
    }

	/**
	 * Read the METs histograms (19 values per day) for a specified number of days.
	 * Records are dated from today backwards; all other data items are -1.
	 * @param days numbers of days. Values between 1 and 91 are available.
	 * @return Array of {@link PedometerAm500NData}.
	 * @exception NfcTagInvalidParamException If days is out of range
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public PedometerAm500NData[] readMetsHistogram(int days) throws NfcTagException {
	    NfcLog.d(TAG, "readMetsHistogram");
		byte[] sndBuf;
		byte[] buf = null;
		if (days < 1 || days > 91) {
		    throw new NfcTagInvalidParamException();
		}
		// Maximum number of data records that can be received in one frame
		int units = 4;
		// Number of days requested -> number of response frames
		int frames = (days + units - 1) / units;
        // 19 histogram values per day
        int[] values = new int[days * 19];
        // Number of data records received so far
        int received = 0;
		//Build send data frame
		sndBuf = new byte[15];					// read the METs histogram
		sndBuf[0] = (byte) 0xc3;
		sndBuf[1] = (byte) days;
		// Four days per frame, each day 19 values of 2 bytes: 152 payload bytes after the 12-byte
		// header. So 91 days take 23 frames.
		for (int i = 0; i < frames; i++) {  
		    // Segment number of the frame
			sndBuf[4] = (byte) i;
	        // Transmit command frame to the tag
	        NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
	        sendCommand(sndBuf);
	        // Receive response frame
	        buf = receiveResponse();
	        NfcLog.d(TAG, NfcLog.toHexString(buf));
	        // Number of data records of the frame
			int frameUnit = buf[2] & 0x000000ff;
			// Number of data records exceeded
			if (frameUnit > units) {
				throw new NfcTagInvalidDataException();
			}
	        // Check sum error
	        if (!verifyCheckSum(buf, 38 * frameUnit + 12, 11)) {
	            // Each day's histogram is 38 bytes; the checksum is byte 11, over bytes 0 to the
	            // end of the payload.
	            throw new NfcTagInvalidDataException();
	        }
			// Error response data
			if (buf[1] != 0 || buf[5] != (byte) i) {
				throw new NfcTagInvalidDataException();
			}
			// Number of data records exceeded
			if (received + frameUnit > days) {
				// This keeps writes inside the days * 19 slots of values.
				throw new NfcTagInvalidDataException();
			}
			for (int j = 0; j < frameUnit; j++) {
				for (int k = 0; k < 19; k++) {
					int ofs = 12 + 2 * (j * 19 + k);
					int data = (buf[ofs] & 0x000000ff) | (buf[ofs + 1] & 0x000000ff) << 8;
					values[received * 19 + k] = data;
				}
				received++;
			}
	    }
		// Receiving records do not match the requested records
        if (received != days) {
			throw new NfcTagInvalidDataException();
        }
        // Keep only year, month and day of today
        Calendar baseClock = Calendar.getInstance();
        int year = baseClock.get(Calendar.YEAR);
        int month = baseClock.get(Calendar.MONTH);
        int day = baseClock.get(Calendar.DATE);
        baseClock.clear();
        baseClock.set(year, month, day);
        // newest -> old order data structure
        mStepData = new PedometerAm500NData[received];
        for (int i = 0; i < mStepData.length; i++) {
			int met[] = new int[19];
			// offset
			int ofs = i * 19;
			// MET Histgram
			for (int j = 0; j < 19; j++) {
				met[j] = values[ofs++];
			}
			// Make a clone
            Calendar offsetClock = (Calendar) baseClock.clone();
            offsetClock.add(Calendar.DAY_OF_MONTH, -i);
            // Only the histogram is filled in; every other field is -1. Dates count back from the
            // phone's midnight today.
            mStepData[i] = new PedometerAm500NData(
                    offsetClock,
                    -1,
                    -1,
                    -1,
        			-1,
        			-1,
        			-1,
        			-1,
        			-1,
        			-1,
                    met);
		}
        return mStepData;
    }

	/**
	 * Change step mode.
	 * @param mode 0 or 10-200 available.
	 * @exception NfcTagInvalidParamException If mode is out of range
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public void setMode(int mode) throws NfcTagException {
	    NfcLog.d(TAG, "setMode");
		byte[] sndBuf;
		byte[] buf = null;
		// Valid modes are 0 or 10 to 200; the mode is sent as one byte.
		if (mode != 0 && (mode < 10 || mode > 200))
		{
		    throw new NfcTagInvalidParamException();
		}
		// Build send data
		sndBuf = new byte[15];					// set step mode
		sndBuf[0] = (byte) 0xcd;
		sndBuf[3] = (byte) mode;
		// Send data to the tag
		NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
		sendCommand(sndBuf);

        // Receive data from the tag
        buf = receiveResponse();
        // The command is accepted only if the first 16 bytes of the response are all zero.
        NfcLog.d(TAG, NfcLog.toHexString(buf));
        // Check response data: the first 16 bytes must be zero
        if (!Arrays.equals(Arrays.copyOf(buf, 16), new byte[16])) {
            throw new NfcTagInvalidDataException();
        }
    }

	/**
	 * Determine data item for display
	 * @param datatype The view numbers defined by VIEW_XXXX in the order to display.
	 * <ul>
	 * <li>VIEW_STEP(0)
	 * <li>VIEW_ACTIVE_STEP_AND_MODINT_TIME(1)
	 * <li>VIEW_TOTAL_CALORIE(2)
	 * <li>VIEW_CALORIE(3)
	 * <li>VIEW_DISTANCE(4)
	 * <li>VIEW_EX(5)
	 * <li>VIEW_BURNING(6)
	 * </ul>
	 * The order is specified from the top. At least one item is required and no item may appear twice.
	 * @exception NfcTagInvalidParamException If datatype is invalid
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public void setDisplayOrder(int datatype[]) throws NfcTagException {
	    NfcLog.d(TAG, "setDisplayOrder");
		byte[] sndBuf;
		byte[] buf = null;
		if (datatype == null) {
		    throw new NfcTagInvalidParamException();
		}
		// One to seven views, one per display slot.
		if (datatype.length < 1 || 7 < datatype.length) {
		    throw new NfcTagInvalidParamException();
		}
		byte views[] = new byte[7];
		boolean used[] = new boolean[7];
		// Unused slots are sent as 0xff.
		Arrays.fill(views, (byte) 0xff);
		for (int i = 0; i < datatype.length; i++) {
			if (datatype[i] < VIEW_STEP || VIEW_BURNING < datatype[i]) {
			    throw new NfcTagInvalidParamException();
			}
			// A view number may appear only once.
			if (used[datatype[i]]) {
			    throw new NfcTagInvalidParamException();
			}
			views[i] = (byte) datatype[i];
			used[datatype[i]] = true;
		}
		// Build send data
		sndBuf = new byte[15];					// set display setting
		sndBuf[0] = (byte) 0xd4;
		sndBuf[1] = 0x02;
		// The view numbers go into bytes 4 to 10.
		System.arraycopy(views, 0, sndBuf, 4, views.length);
		// Send data to the tag
		NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
		sendCommand(sndBuf);
		// Receive response data from the tag
		buf = receiveResponse();
		// The response checksum is byte 15, over bytes 0 to 14. The tag must also echo bytes 4 to
		// 9 of the command.
		NfcLog.d(TAG,NfcLog.toHexString(buf));
		// Check response data
		if (!verifyCheckSum(buf, 16, 15)) {
		    throw new NfcTagInvalidDataException();
		}
		// Check command data
		if (!Arrays.equals(Arrays.copyOfRange(buf, 4, 10), Arrays.copyOfRange(sndBuf, 4, 10))) {
		    throw new NfcTagInvalidDataException();
		}
	}

	/**
	 * Set the setting mode of the pedometer.
	 * @param parameter 0-2 available. The following list contains each parameter.
	 * <ul>
	 * <li>SETTING_MODE_ALL(0)
	 * <li>SETTING_MODE_WEIGHT_AND_HEIGHT(1)
	 * <li>SETTING_MODE_DISABLE(2)
	 * </ul>
	 * @exception NfcTagInvalidParamException If parameter is out of range
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public void setSettingMode(int parameter) throws NfcTagException {
	    NfcLog.d(TAG, "setSettingMode");
		byte[] sndBuf;
		byte[] buf = null;
		if (parameter < SETTING_MODE_ALL || SETTING_MODE_DISABLE < parameter) {
			throw new NfcTagInvalidParamException();
		}
		// Build send data
		sndBuf = new byte[15];					// set setting mode
		sndBuf[0] = (byte) 0xd4;
		sndBuf[1] = 0x01;
		sndBuf[3] = (byte) parameter;
		// Send command frame to the tag
		NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
		sendCommand(sndBuf);
		// Receive response frame from the tag
		buf = receiveResponse();
		// The response checksum is byte 15, over bytes 0 to 14, and byte 3 must echo the parameter
		// sent.
		NfcLog.d(TAG, NfcLog.toHexString(buf));
		// Check response data
		if (!verifyCheckSum(buf, 16, 15)) {
		    throw new NfcTagInvalidDataException();
		}
		// Check command data
		if (buf[3] != sndBuf[3]) {
		    throw new NfcTagInvalidDataException();
		}
	}

	/**
	 * Write the communication parameter.
	 * @param parameter 8-40 available.
	 * @exception NfcTagInvalidParamException If parameter is out of range
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	public void setCommunicationParameter(int parameter) throws NfcTagException {
	    NfcLog.d(TAG, "setCommunicationParameter");
		byte[] sndBuf;
		byte[] buf = null;
		if (parameter < 8 || parameter > 40) {
		    throw new NfcTagInvalidParamException();
		}
		// Build send data
		sndBuf = new byte[15];
		sndBuf[0] = (byte) 0xd5;
		sndBuf[1] = 0x01;
		sndBuf[2] = 0;
		sndBuf[3] = (byte) parameter;
		// Send command frame to the tag
		NfcLog.d(TAG, NfcLog.toHexString(sndBuf));
		sendCommand(sndBuf);
		// Receive response frame from the tag
		buf = receiveResponse();
		// The response checksum is byte 15, over bytes 0 to 14, and byte 3 must echo the parameter
		// sent.
		NfcLog.d(TAG, NfcLog.toHexString(buf));
		// Check response data
		if (!verifyCheckSum(buf, 16, 15)) {
		    throw new NfcTagInvalidDataException();
		}
		// Check command data
		if (buf[3] != sndBuf[3]) {
		    throw new NfcTagInvalidDataException();
		}
	}

	private static final String TAG = "PedometerAm500N";
	private String mDeviceId = null;
	private Calendar mClock;
	/**
	 * Every read replaces this array, so getStepData returns the result of the last read, or null
	 * before any read.
	 */
	private PedometerAm500NData mStepData[];
	
	private String mDeviceName = null;
	
	private byte[] mModeBytes;
	/**
	 * -1 means not set yet. Only some reads fill these fields: readDailyData sets none of them,
	 * and readStepData leaves sex and age alone.
	 */
	private int mWeight = -1;
	private int mHeight = -1;
	private int mSex = -1;
	private int mAge = -1;

	private int mLowBatteryFlag = -1;
	private int mSoftwareVersion = -1;

	protected PedometerAm500N(NfcDynamicTag tag) {
		super(tag);
	}
	
	/**
	 * Convert a byte array to a string in a specified range.
	 * Converts a byte array of which all byte values are 32 (0x20) to 127 (0x7f) to a string.
	 * Otherwise, the conversion stops at the position where byte array value is out of range.
	 * <ul>
	 * <li>byte arrangement
	 * <li>{ (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36, (byte) 0x37, (byte) 0x38, (byte) 0x39, (byte) 0x30 }
	 * <li>-&gt; string("1234567890")
	 * <li>{ (byte) 0x31, (byte) 0x32, (byte) 0x33, (byte) 0x34, (byte) 0x35, (byte) 0x36, (byte) 0x1f, (byte) 0x38, (byte) 0x39, (byte) 0x30 }
	 * <li>-&gt; string("123456") (conversion stops at the position where value is (byte) 0x1f.)
	 * </ul>
	 * @param value A byte array used to convert the string
	 * @param offset The starting position in the byte array
	 * @param length The length of byte array
	 * @return The string converted from the byte array; null is returned if the conversion fails
	 */
	private static String byteArrayToString(byte[] value, int offset, int length) {
		// Counts the leading bytes from 0x20 to 0x7f. If the first byte is out of range, the
		// result is an empty string.
		int val = 0;
		for (int i = 0; i < length; i++) {
			if ((value[offset + i] & 0xff) >= 0x20 && (value[offset + i] & 0xff) <= 0x7f) {
				val++;
			} else {
				break;
			}
		}
		try {
			return new String(value, offset, val, "US-ASCII");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Convert hexadecimal string to byte array.
	 * <ul>
	 * <li>Hexadecimal string
	 * <li>"0A1B2F39EAFF"
	 * <li>-&gt; { (byte) 0x0a, (byte) 0x1b, (byte) 0x2f, (byte) 0x39, (byte) 0xea, (byte) 0xff }
	 * </ul>
	 * @param hex A hexadecimal string used to generate the byte array
	 * @return The byte array generated from the hexadecimal string; null is returned if the conversion fails
	 * @see com.draratro.nfc.util.NfcLog#toHexString(byte[])
	 */
	private static byte[] hexStringToByteArray(String hex) {
	    // Odd-length input and non-hex pairs both return null.
	    if (hex.length() % 2 != 0) {
	        return null;
	    }
	    try {
    		byte[] buf = new byte[hex.length() / 2];
    		for (int i = 0; i < buf.length; i++) {
    			int d = i * 2;
    			buf[i] = (byte) Integer.parseInt(hex.substring(d, d + 2), 16);
    		}
    		return buf;
	    } catch (NumberFormatException e) {
	        return null;
	    }
	}

	/**
	 * Trim terminate space.
	 * <ul>
	 * <li>Termination space
	 * <li>source = "b a c d e _ _ _"
	 * <li>-&gt; return "b a c d e"
	 * <li>Middle space
	 * <li>source = "a b c _ _ d e f"
	 * <li>-&gt; return "a b c _ _ d e f"
	 * </ul>
	 * @param source A string that needs to be conveted
	 * @return The trimmed string; null is returned if source is null
	 */
	private static String trimString(String source) {
        if (source == null) {
            return null;
        }
        // Only trailing ' ' characters are removed. A string of spaces only becomes empty, and
        // inner spaces are kept.
        int trailingSpaces = 0;
        for (int i = source.length() - 1; i >= 0; i--) {
            if (source.charAt(i) == ' ') {
                trailingSpaces++;
            } else {
                break;
            }
        }
        return source.substring(0, source.length() - trailingSpaces);
    }

	/**
	 * <p>Pad the command frame with zeros to a multiple of 16 bytes, put the checksum into the last byte
	 * and send this command frame to the pedometer.
	 * 
	 * @param sndBuf A buffer where the command frame is preserved
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	private void sendCommand(final byte[] sndBuf) throws NfcTagException {
	    // Round up number of bytes to multiple of 16 (16 adjust)
	    byte[] comBuf = new byte[((sndBuf.length + 16) / 16) * 16];
	    // Copy send data to communication data
		System.arraycopy(sndBuf, 0, comBuf, 0, sndBuf.length);
		// Add sum of send data to last byte of data is the check sum
		int sum = 0;
		// The sum covers bytes 0 to comBuf.length - 2 and goes into the last byte, truncated to 8
		// bits. For the 15-byte frames built here, comBuf is 16 bytes, so bytes 0 to 14 are summed
		// and the checksum lands in byte 15. Because the size formula always adds at least one
		// byte, the checksum slot never overwrites command data.
		for (int i = 0; i < comBuf.length - 1; i++) {
			sum += sndBuf[i] & 0xff;
		}
		comBuf[comBuf.length - 1] = (byte) sum;
		write(comBuf);
	}
	
	/**
	 * Receive the response frame from the pedometer
	 * @return The response frame
	 * @exception NfcTagException The operation could not be completed successfully
	 */
	private byte[] receiveResponse() throws NfcTagException {
		return read(12);
	}
	
    /**
     * Verify the check sum stored in the last byte of the data.
     * @param data A frame to be verified
     * @return true if the verification succeeds; false if it fails
     */
    private static boolean verifyCheckSum(byte[] data) {
        // The checksum is the last byte, and it is checked against the sum of every byte before
        // it.
        return verifyCheckSum(data, data.length-1);
    }
    
	/**
	 * Verify the check sum stored at the given index over the whole data.
	 * @param data A frame to be verified
	 * @param index Position of the check sum, which is excluded from the sum.
	 * @return true if the verification succeeds; false if it fails
	 */
	private static boolean verifyCheckSum(byte[] data, int index) {
		return verifyCheckSum(data, data.length, index);
	}
	
	/**
	 * <p>Compare the 8-bit sum of the first size bytes of the frame (overflow is ignored, the byte at index excluded)
	 * to the byte at index.
	 * 
	 * @param data A frame to be verified
	 * @param size Size of data to be verified
	 * @param index Position of the check sum, which is excluded from the sum.
	 * @return true if the verification succeeds; false if it fails
	 */
	private static boolean verifyCheckSum(byte[] data, int size, int index) {
		// The sum is kept in a byte, so it wraps modulo 256: 0xF0 + 0x20 gives 0x10. Both sides
		// are signed bytes, so the comparison is exact. The byte at index is skipped only when
		// index < size; otherwise it is summed as well.
		byte sum = 0;
		for (int i = 0; i < size; i++) {
			if (i != index) {
				sum += data[i];
			}
		}
		return (sum == data[index]);
	}

	/**
	 * Convert value to BCD format.
	 * <p>Bit 	76543210 -&gt; Bit 	76543210
	 * <p>Value 	0-9 -&gt; Value 	0000-1001
	 *          	10-99 -&gt; Value 	00000000-10011001
	 * 
	 * @param value A value that needs to be converted to BCD format
	 * @return the value in BCD format.
	 */
	private static byte getBcd(int value) {
		// This is valid for 0 to 99 only: 42 gives 0x42.
		return (byte) ((value / 10) * 16 + value % 10);
	}

	/**
	 * Convert BCD format value in a frame to an integer value.
	 * 
	 * @param value BCD format value in a frame
	 * @return The integer value
	 */
	private static int parseBcd(byte value) {
		// Nibbles above 9 are not rejected: 0x1A gives 20.
		return ((value & 0x000000f0) / 0x10) * 10 + (value & 0x0000000f);
	}

	/**
	 * <p>Fill the current date (BCD format) into the array specified in the sndBuf parameter.
	 * 
	 * @param sndBuf An array for recording date
	 * @param index Index of date start position
	 */
	private static void fillCurrentCalendarDateAsBcd(byte[] sndBuf, int index) {
		// Set current time
		Calendar clock = Calendar.getInstance();
		// The byte order is minute, hour, day, month, two-digit year, matching
		// parseCalendarDateBcd. Calendar.MONTH is zero-based, hence the + 1.
		sndBuf[index + 0] = getBcd(clock.get(Calendar.MINUTE));
		sndBuf[index + 1] = getBcd(clock.get(Calendar.HOUR_OF_DAY));
		sndBuf[index + 2] = getBcd(clock.get(Calendar.DATE));
		sndBuf[index + 3] = getBcd(clock.get(Calendar.MONTH) + 1);
		sndBuf[index + 4] = getBcd(clock.get(Calendar.YEAR) % 100);
	}

	/**
	 * <p>Fill the current date (BIN format) into the array specified in the sndBuf parameter.
	 * 
	 * @param sndBuf An array for recording date
	 * @param index Index of date start position
	 */
	private static void fillCurrentCalendarDateAsBin(byte[] sndBuf, int index) {
		// Set current time
		Calendar clock = Calendar.getInstance();
		// Seven bytes in the order century, year, month, day, hour, minute, second, matching
		// parseCalendarDateBin.
		sndBuf[index + 0] = (byte)(clock.get(Calendar.YEAR) / 100);
		sndBuf[index + 1] = (byte)(clock.get(Calendar.YEAR) % 100);
		sndBuf[index + 2] = (byte)(clock.get(Calendar.MONTH) + 1);
		sndBuf[index + 3] = (byte)clock.get(Calendar.DATE);
		sndBuf[index + 4] = (byte)clock.get(Calendar.HOUR_OF_DAY);
		sndBuf[index + 5] = (byte)clock.get(Calendar.MINUTE);
		sndBuf[index + 6] = (byte)clock.get(Calendar.SECOND);
	}

	/**
	 * <p>Read the value (BCD format) in the array specified in the rcvBuf parameter.
	 * 
	 * @param rcvBuf An array for recording date
	 * @param index Index of date start position
	 */
	private static Calendar parseCalendarDateBcd(byte[] rcvBuf, int index) {
		Calendar clock = Calendar.getInstance();
		clock.clear();
		// The year is taken as 2000 plus the two BCD digits, and the seconds stay 0 after clear().
		// Calendar is lenient by default, so a month byte of 0x00 rolls back to December of the
		// previous year.
		clock.set(parseBcd(rcvBuf[index + 4]) + 2000, parseBcd(rcvBuf[index + 3]) - 1, parseBcd(rcvBuf[index + 2]), parseBcd(rcvBuf[index + 1]), parseBcd(rcvBuf[index + 0]));
		return clock;
	}

	/**
	 * <p>Read the value (BIN format) in the array specified in the rcvBuf parameter.
	 * 
	 * @param rcvBuf An array for recording date
	 * @param index Index of date start position
	 */
	private static Calendar parseCalendarDateBin(byte[] rcvBuf, int index) {
		Calendar clock = Calendar.getInstance();
		clock.clear();
		// The year is rebuilt as century * 100 + year, and the month is converted back to
		// zero-based.
		clock.set((rcvBuf[index + 0] & 0x000000ff) * 100 + (rcvBuf[index + 1] & 0x000000ff), (rcvBuf[index + 2] & 0x000000ff) - 1, rcvBuf[index + 3] & 0x000000ff, rcvBuf[index + 4] & 0x000000ff, rcvBuf[index + 5] & 0x000000ff, rcvBuf[index + 6] & 0x000000ff);
		return clock;
	}
	
	// Bit masks of the data items
	public static final int ITEM_STEP = 0x00000001;
	public static final int ITEM_DISTANCE = 0x00000002;
	public static final int ITEM_ACTIVE_STEP = 0x00000004;
	public static final int ITEM_MODINT_SEC = 0x00000008;
	public static final int ITEM_EX = 0x00000010;
	/**
	 * On the wire, items are ordered by bit value, not by the order declared here.
	 */
	public static final int ITEM_CALORIE = 0x00000040;
	public static final int ITEM_TOTAL_CALORIE = 0x00000020;
	public static final int ITEM_ACTIVITY_SEC = 0x00000080;
		
	/** Display number of steps (0) or active steps and moving time (1)*/
	public static final int VIEW_STEP = 0;
	public static final int VIEW_ACTIVE_STEP_AND_MODINT_TIME = 1;
	/** Calorie*/
	public static final int VIEW_TOTAL_CALORIE = 2;
	public static final int VIEW_CALORIE = 3;
	public static final int VIEW_DISTANCE = 4;
	public static final int VIEW_EX = 5;

	public static final int VIEW_BURNING = 6;	

	/** Setting modes*/
	public static final int SETTING_MODE_ALL = 0;
	public static final int SETTING_MODE_WEIGHT_AND_HEIGHT = 1;
	public static final int SETTING_MODE_DISABLE = 2;
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
	    // The write order here must match the read order in PedometerAm500N(Parcel).
	    super.writeToParcel(dest, flags);
		dest.writeTypedArray(mStepData, flags);
		dest.writeString(mDeviceId);
		dest.writeString(mDeviceName);
		dest.writeInt(mWeight);
		dest.writeInt(mHeight);
		dest.writeInt(mSex);
		dest.writeInt(mAge);
		dest.writeInt(mLowBatteryFlag);
		dest.writeInt(mSoftwareVersion);
		dest.writeByteArray(mModeBytes);
		// Only the clock fields from year to second are written, after a 1/0 presence flag. The
		// time zone and milliseconds are not carried over.
		if (mClock != null) {
			dest.writeInt(1);
			dest.writeInt(mClock.get(Calendar.YEAR));
			dest.writeInt(mClock.get(Calendar.MONTH));
			dest.writeInt(mClock.get(Calendar.DATE));
			dest.writeInt(mClock.get(Calendar.HOUR_OF_DAY));
			dest.writeInt(mClock.get(Calendar.MINUTE));
			dest.writeInt(mClock.get(Calendar.SECOND));
		} else {
			dest.writeInt(0);
		}
	}

	protected PedometerAm500N(Parcel source) {
		super(source);
		mStepData = source.createTypedArray(PedometerAm500NData.CREATOR);
		mDeviceId = source.readString();
		mDeviceName = source.readString();
		mWeight = source.readInt();
		mHeight = source.readInt();
		mSex = source.readInt();
		mAge = source.readInt();
		mLowBatteryFlag = source.readInt();
		mSoftwareVersion = source.readInt();
		mModeBytes = source.createByteArray();
		if (source.readInt() != 0) {
			int y = source.readInt();
			int m = source.readInt();
			int d = source.readInt();
			int hh = source.readInt();
			int mm = source.readInt();
			int ss = source.readInt();
			// The clock is rebuilt in the receiving side's default time zone, with milliseconds
			// cleared.
			mClock = Calendar.getInstance();
			mClock.clear();
			mClock.set(y, m, d, hh, mm, ss);
		} else {
			mClock = null;
		}
	}
	
	public static final Parcelable.Creator<PedometerAm500N> CREATOR =
			new Parcelable.Creator<PedometerAm500N>() {
		public PedometerAm500N createFromParcel(Parcel source) {
			return new PedometerAm500N(source);
		}

		public PedometerAm500N[] newArray(int size) {
			return new PedometerAm500N[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

}
