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
 * <p>
 * The class that represents a pedometer TH-450.
 * 
 */
public class PedometerTh450 extends NfcDynamicTag implements Pedometer, DeviceInfo, Parcelable {
  // Debugging
  private static final String TAG = "PedometerTh450";

  /** The IDm to be matched with the tag. */
  protected static final byte[] IDM_MATCH = { 0x00, 0x15, 0x00, 0x00, 0x01, 0x24 };

  /** The maximum length of the step data. */
  private static int MAX_STEP_DATA_LEN = 61;

  /** The retrieved step data. */
  private PedometerTh450Data[] mStepData;

  /** The pedometer ID. */
  private byte[] mPedometerId;

  /** The system clock. */
  private Calendar mClock = null;

  /** The low battery flag. */
  private int mLowBatteryFlag = -1;

  /** The software version. */
  private int mSoftwareVersion = -1;

  /** The e2prom version. */
  private int mE2promVersion = -1;

  /** The possession graph Flag. */
  private int mPossessionFlag = -1;

  /**
   * Reads fields in exactly the order writeToParcel writes them. Any change to one method must be
   * mirrored in the other.
   */
  protected PedometerTh450(Parcel source) {
    super(source);

    mStepData = source.createTypedArray(PedometerTh450Data.CREATOR);
    mPedometerId = source.createByteArray();

    // The month comes back 0-based, as Calendar.MONTH was written, so no adjustment is needed
    // before set(). A leading 0 means mClock was null.
    if (source.readInt() != 0) {
      final int cYear = source.readInt();
      final int cMonth = source.readInt();
      final int cDate = source.readInt();
      final int cHourOfDay = source.readInt();
      final int cMinute = source.readInt();
      final int cSecond = source.readInt();
      mClock = Calendar.getInstance();
      // Clearing first leaves unlisted fields such as milliseconds at zero instead of the current
      // time.
      mClock.clear();
      mClock.set(cYear, cMonth, cDate, cHourOfDay, cMinute, cSecond);
    }

    mLowBatteryFlag = source.readInt();
    mSoftwareVersion = source.readInt();
    mE2promVersion = source.readInt();
    mPossessionFlag = source.readInt();
  }

  /**
   * Constructs a new tag with target NfcDynamicTag object.
   * 
   * @param tag the NfcDynamicTag instance.
   */
  protected PedometerTh450(NfcDynamicTag tag) {
    // Device fields stay null or -1 until readDeviceInfo or readStepData fills them.
    super(tag);
  }

  /**
   * Returns the device name.
   * 
   * @return the device name.
   */
  @Override
  public String getDeviceName() {
    return "TH-450";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.draratro.nfc.pedometer.Pedometer#getStepData()
   */
  @Override
  public PedometerData[] getStepData() {
    return mStepData;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.draratro.nfc.DeviceInfo#getDeviceId()
   */
  @Override
  public String getDeviceId() {
    // Null until readDeviceInfo has parsed the ID.
    return mPedometerId != null ? NfcLog.toHexString(mPedometerId) : null;
  }

  /**
   * Returns the system clock.
   * 
   * @return the system clock.
   */
  public Calendar getClock() {
    return mClock;
  }

  /**
   * Returns the low battery flag.
   * 
   * @return the low battery flag.
   */
  public int getLowBatteryFlag() {
    return mLowBatteryFlag;
  }

  /**
   * Returns the version of the software.
   * 
   * @return the software version.
   */
  public int getSoftwareVersion() {
    return mSoftwareVersion;
  }

  /**
   * Returns the version of the E2PROM.
   * 
   * @return the E2PROM version.
   */
  public int getE2promVersion() {
    return mE2promVersion;
  }

  /**
   * Returns the possession graph flag.
   * 
   * @return the possession graph flag.
   */
  public int getPossessionFlag() {
    return mPossessionFlag;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.draratro.nfc.pedometer.Pedometer#readStepData()
   */
  @Override
  public PedometerData[] readStepData() throws NfcTagException {
    NfcLog.d(TAG, "readStepData");

    //
    // Read the step data
    //

    final int unitLength = 6;
    // 6 bytes per record times 61 records gives 366 bytes.
    final byte[] responseBuf = new byte[unitLength * MAX_STEP_DATA_LEN];

    int offset = 0;
    byte[] respData;
    respData = readLogDataCommand(0);
    System.arraycopy(respData, 0, responseBuf, offset, respData.length);
    offset += respData.length;
    respData = readLogDataCommand(1);
    System.arraycopy(respData, 0, responseBuf, offset, respData.length);
    offset += respData.length;

    // Block 0 gives 31 records (186 bytes) and block 1 gives 30 (180 bytes), which must total 366.
    if (offset != responseBuf.length) {
      throw new NfcTagInvalidDataException();
    }

    // Read the device information to calculate the date of each
    // PedometerTh450Data.

    readDeviceInfo();
    // readDeviceInfo above refreshes mClock, so record dates follow the device clock, not the
    // phone's.
    Calendar c = getClock();
    Calendar startCal = Calendar.getInstance();
    // Clearing before setting only the date puts startCal at midnight of the device's current day.
    startCal.clear();
    startCal.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

    PedometerTh450Data[] data = new PedometerTh450Data[MAX_STEP_DATA_LEN];
    for (int i = 0; i < MAX_STEP_DATA_LEN; i++) {
      // Record i is dated i days before the device's day, so data[0] is that day and data[60] is
      // 60 days earlier.
      data[i] = parseStepData(responseBuf, i * unitLength, startCal, -i);
    }
    // Assigned only after every record parses, so an exception above leaves the previous mStepData
    // in place.
    mStepData = data;

    return data;
  }

  /**
   * Reads the device information from the tag.
   * 
   * @return this tag.
   * @throws NfcTagException a communication error with the tag may occur.
   */
  public PedometerTh450 readDeviceInfo() throws NfcTagException {
    NfcLog.d(TAG, "readDeviceInfo");

    //
    // Send the command
    //
    byte[] cmdBuf = new byte[15];
    // Command 0x10 with byte 1 (flags) at zero: nothing is applied, and the response carries the
    // device information.
    cmdBuf[0] = (byte) 0x10;
    cmdBuf[1] = (byte) 0x00;
    cmdBuf[2] = (byte) 0x00;
    cmdBuf[3] = (byte) 0x00;
    cmdBuf[4] = (byte) 0x00;
    cmdBuf[5] = (byte) 0x00;
    cmdBuf[6] = (byte) 0x01;
    cmdBuf[7] = (byte) 0x01;
    cmdBuf[8] = (byte) 0x14;
    cmdBuf[9] = (byte) 0x00;

    sendCommand(cmdBuf);

    //
    // Receive the response
    //

    cmdBuf = receiveResponse(2);
    NfcLog.d(TAG, NfcLog.toHexString(cmdBuf));
    // Byte 0 must echo the command and byte 1 must be zero, so the payload starts at offset 2.
    if (cmdBuf[0] != 0x10 || cmdBuf[1] != 0) {
      throw new NfcTagInvalidDataException();
    }
    // The checksum covers every byte of the response except the last.
    if (!verifyCheckSum(cmdBuf)) {
      throw new NfcTagInvalidDataException();
    }

    // Parse the data
    parseDeviceInfo(cmdBuf, 2);

    return this;
  }

  /**
   * Sets the clock and the pedometer data setting of the device.
   * 
   * @param clock the clock to set, or null to leave it unchanged.
   * @param pedoData 0 or 1, or -1 to leave it unchanged.
   * @throws NfcTagException a communication error with the tag may occur.
   */
  public void setDeviceInfo(Calendar clock,
                            int pedoData) throws NfcTagException {
    NfcLog.d(TAG, "setDeviceInfo");

    //
    // Constraint check
    //
    if (pedoData != 0
        && pedoData != 1 && pedoData != -1) {
      // -1 means leave unchanged; only 0 and 1 may be written.
      throw new NfcTagInvalidParamException();
    }

    //
    // Send the command
    //
    byte[] cmdBuf = new byte[15];
    cmdBuf[0] = (byte) 0x10;
    cmdBuf[1] = (byte) 0x00;
    if (clock != null) {
      // Bit 0x01 of byte 1 tells the device to apply the clock fields in bytes 3 to 8.
      cmdBuf[1] = (byte) (cmdBuf[1] | 0x01);
    }
    if (pedoData != -1) {
      // Bit 0x02 tells the device to apply the setting in byte 9.
      cmdBuf[1] = (byte) (cmdBuf[1] | 0x02);
    }
    cmdBuf[2] = (byte) 0x00;
    if (clock != null) {
      // Clock bytes are packed BCD in the order second, minute, hour, day, month, year.
      cmdBuf[3] = getBcd(clock.get(Calendar.SECOND));
      cmdBuf[4] = getBcd(clock.get(Calendar.MINUTE));
      cmdBuf[5] = getBcd(clock.get(Calendar.HOUR_OF_DAY));
      cmdBuf[6] = getBcd(clock.get(Calendar.DAY_OF_MONTH));
      // Calendar.MONTH is 0-based but the device wants 1 to 12, and the year is stored as two
      // digits.
      cmdBuf[7] = getBcd(clock.get(Calendar.MONTH) + 1);
      cmdBuf[8] = getBcd(clock.get(Calendar.YEAR) % 100);
    } else {
      // With bit 0x01 clear, these are the same fixed bytes that readDeviceInfo sends.
      cmdBuf[3] = (byte) 0x00;
      cmdBuf[4] = (byte) 0x00;
      cmdBuf[5] = (byte) 0x00;
      cmdBuf[6] = (byte) 0x01;
      cmdBuf[7] = (byte) 0x01;
      cmdBuf[8] = (byte) 0x14;
    }
    if (pedoData != -1) {
      cmdBuf[9] = (byte) (pedoData & 0xFF);
    } else {
      cmdBuf[9] = (byte) 0x00;
    }

    sendCommand(cmdBuf);

    //
    // Receive the response
    //

    cmdBuf = receiveResponse(2);
    NfcLog.d(TAG, NfcLog.toHexString(cmdBuf));
    if (cmdBuf[0] != 0x10 || cmdBuf[1] != 0) {
      throw new NfcTagInvalidDataException();
    }
    if (!verifyCheckSum(cmdBuf)) {
      throw new NfcTagInvalidDataException();
    }
  }

  /**
   * Sends the reset command to the device.
   * 
   * @param bCtrlFlag the control flag of the reset command.
   * @throws NfcTagException a communication error with the tag may occur.
   */
  public void reset(boolean bCtrlFlag)
      throws NfcTagException {
    NfcLog.d(TAG, "reset");

    //
    // Send the command
    //
    byte[] cmdBuf = new byte[15];
    // Command 0x14; byte 1 carries bCtrlFlag as 0 or 1.
    cmdBuf[0] = (byte) 0x14;
    if (bCtrlFlag) {
      cmdBuf[1] = (byte) 0x01;
    } else {
      cmdBuf[1] = (byte) 0x00;
    }
    cmdBuf[2] = (byte) 0x32;

    sendCommand(cmdBuf);

    //
    // Receive the response
    //

    cmdBuf = receiveResponse(1);
    NfcLog.d(TAG, NfcLog.toHexString(cmdBuf));
    if (cmdBuf[0] != 0x14 || cmdBuf[1] != 0) {
      throw new NfcTagInvalidDataException();
    }
    if (!verifyCheckSum(cmdBuf)) {
      throw new NfcTagInvalidDataException();
    }
  }

	/*
	 * ----------------------------------------------------------------
	 * Private methods
	 * ----------------------------------------------------------------
	 */

  /**
   * Reads a block of the step data.
   * 
   * @param mode If the value is 0, reads the 31 most recent data. If the
   *          value is 1, reads the following 30 data.
   * @return the step data part of the response from the tag.
   * @throws NfcTagException a communication error with the tag may occur
   */
  private byte[] readLogDataCommand(int mode) throws NfcTagException {
    NfcLog.d(TAG, "readLogDataCommand");

    //
    // Send the command
    //
    byte[] cmdBuf = new byte[15];
    cmdBuf[0] = (byte) 0x11;
    // Mode 0 asks for the 31 most recent records and mode 1 for the next 30.
    cmdBuf[1] = (byte) (mode & 0xFF);

    sendCommand(cmdBuf);

    //
    // Receive the response
    //
    cmdBuf = receiveResponse(12);
    NfcLog.d(TAG, NfcLog.toHexString(cmdBuf));
    // The response must echo the command, report status 0 and echo the requested mode in byte 2.
    if (cmdBuf[0] != 0x11 || cmdBuf[1] != 0 || cmdBuf[2] != mode) {
      throw new NfcTagInvalidDataException();
    }
    if (!verifyCheckSum(cmdBuf)) {
      throw new NfcTagInvalidDataException();
    }

    // Get the step data only

    int dataLen;
    // This check runs after the exchange, so any mode other than 0 or 1 is still sent to the
    // device before it throws.
    if (mode == 0) {
      dataLen = 31;
    } else if (mode == 1) {
      dataLen = 30;
    } else {
      throw new NfcTagInvalidDataException();
    }

    byte[] data = new byte[6 * dataLen];
    // Records start after the 3 header bytes, so the response must hold at least 3 + 186 = 189
    // bytes.
    System.arraycopy(cmdBuf, 3, data, 0, data.length);

    return data;
  }

  /**
   * Parses the device information.
   * 
   * @param bufData
   * @param offset
   */
  private void parseDeviceInfo(byte[] bufData,
                               int offset) {
    NfcLog.d(TAG, "parseDeviceInfo");

    mPedometerId = new byte[5];
    // The ID is stored in reverse order on the device, so payload byte 4 becomes mPedometerId[0].
    mPedometerId[0] = bufData[offset + 4];
    mPedometerId[1] = bufData[offset + 3];
    mPedometerId[2] = bufData[offset + 2];
    mPedometerId[3] = bufData[offset + 1];
    mPedometerId[4] = bufData[offset + 0];

    // Payload bytes 5 to 10 hold the BCD clock.
    mClock = parseCalendarDateBcd(bufData, offset + 5);

    mLowBatteryFlag = bufData[offset + 11] & 0xFF;
    // Little-endian: bytes 0x34, 0x12 give 0x1234.
    mSoftwareVersion = ((bufData[offset + 12] & 0xFF) << 0)
        | ((bufData[offset + 13] & 0xFF) << 8);
    mE2promVersion = bufData[offset + 14] & 0xFF;
    mPossessionFlag = bufData[offset + 15] & 0xFF;
  }

  /**
   * Parses the step data.
   * 
   * @param bufData
   * @param offset
   * @param startCal
   * @param day
   * @return
   */
  private static PedometerTh450Data parseStepData(byte[] bufData,
                                                  int offset,
                                                  Calendar startCal,
                                                  int day) {
    Calendar date = (Calendar) startCal.clone();
    date.add(Calendar.DAY_OF_MONTH, day);

    // Little-endian 24-bit count, at most 16,777,215.
    int stepCount = ((bufData[offset + 0] & 0xFF) << 0)
        | ((bufData[offset + 1] & 0xFF) << 8)
        | ((bufData[offset + 2] & 0xFF) << 16);
    // The stored 16-bit value is in units of 5: raw 0x0C, 0x00 (12) becomes 60.
    int modintSec = ((bufData[offset + 3] & 0xFF) << 0) | ((bufData[offset + 4] & 0xFF) << 8);
    modintSec = modintSec * 5; // Multiply by 5

    int status = bufData[offset + 5] & 0xFF;

    return new PedometerTh450Data(date, stepCount, modintSec, status);
  }

  /**
   * Send the command to the tag.
   * 
   * @param payload command data to be sent to the tag.
   * @throws NfcTagException a communication error with the tag may occur.
   */
  private void sendCommand(byte[] payload) throws NfcTagException {
    // Calculate the byte length for sending the command
    int sendLen = payload.length + 16 - (payload.length % 16);
    // Rounds up to the next multiple of 16, and always adds a full block when already aligned: 15
    // becomes 16, 16 becomes 32.
    byte[] sendPayload = new byte[sendLen];

    // Copy the target bytes
    System.arraycopy(payload, 0, sendPayload, 0, payload.length);

    // Calculate the check sum
    int checksum = 0;
    // Sums the payload bytes that fall before the last padded byte. For readDeviceInfo that is
    // 0x10 + 0x01 + 0x01 + 0x14 = 0x26.
    for (int i = 0; i < sendPayload.length - 1; i++) {
      checksum = checksum + (payload[i] & 0xFF);
    }
    // Keeps only the low 8 bits of the sum, so 0x126 is sent as 0x26.
    sendPayload[sendPayload.length - 1] = (byte) checksum;

    // Write the command data
    NfcLog.d(TAG, NfcLog.toHexString(sendPayload));
    write(sendPayload);
  }

  /**
   * Receives the response from the tag.
   * 
   * @param responseLength
   * @return the response from the tag.
   * @throws NfcTagException a communication error with the tag may occur.
   */
  private byte[] receiveResponse(int responseLength) throws NfcTagException {
    return read(responseLength);
  }

  /**
   * Verify whether the check sum of the response data is correct or not. The given byte array must contain the
   * check sum data.
   * 
   * @param bufData the response data.
   * @return the result of the verification.
   */
  private static boolean verifyCheckSum(byte[] bufData) {
    return verifyCheckSum(bufData, 0, bufData.length);
  }

  /**
   * Verify whether the check sum of the data is correct or not.
   * 
   * @param bufData the data in which the check sum is included.
   * @param offset The offset from the start position of the payload.
   * @param length The length of check sum target bytes.
   * @return the result of the verification.
   */
  private static boolean verifyCheckSum(byte[] bufData,
                                        int offset,
                                        int length) {
    byte sum = 0;

    // The byte sum wraps, so the comparison is modulo 256, matching the truncation in sendCommand.
    for (int i = 0; i < length - 1; i++) {
      sum += bufData[offset + i];
    }

    return sum == bufData[offset + length - 1];
  }

  /*
   * ----------------------------------------------------------------
   * Utility methods for BCD
   * ----------------------------------------------------------------
   */

  /**
   * Converts the given decimal integer to a packed BCD value.
   * 
   * @param dec decimal integer.
   * @return the BCD value.
   */
  private static byte getBcd(int dec) {
    // Packs two decimal digits into one byte: 45 becomes 4 * 16 + 5 = 0x45. Only 0 to 99 give
    // valid BCD.
    return (byte) (dec / 10 * 16 + dec % 10);
  }

  /**
   * Parses the given BCD value to decimal integer.
   * 
   * @param bcd BCD value.
   * @return decimal integer.
   */
  private static int parseBcd(byte bcd) {
    // Unpacks one BCD byte: 0x59 becomes 5 * 10 + 9 = 59.
    return ((bcd & 0xF0) / 16) * 10 + (bcd & 0x0F);
  }

  /**
   * Converts the given BCD format date and time data to Calendar object.
   * 
   * @param buf byte array in which the BCD format date and time is included.
   * @param offset The offset from the start position of the byte array.
   * @return the date and time object.
   */
  private static Calendar parseCalendarDateBcd(byte[] buf,
                                               int offset) {
    Calendar date = Calendar.getInstance();
    date.clear();
    // The device stores two year digits, which are counted from 2000.
    int sec, min, hour, day, month, year = 2000;
    sec = parseBcd(buf[offset + 0]);
    min = parseBcd(buf[offset + 1]);
    hour = parseBcd(buf[offset + 2]);
    day = parseBcd(buf[offset + 3]);
    month = parseBcd(buf[offset + 4]);
    year += parseBcd(buf[offset + 5]);

    // The device month is 1 to 12, while Calendar.MONTH is 0-based.
    date.set(year, month - 1, day, hour, min, sec);
    return date;
  }

  /*
   * ----------------------------------------------------------------
   * Implementation for Parcelable
   * ----------------------------------------------------------------
   */

  /*
   * (non-Javadoc)
   * @see com.draratro.nfc.NfcDynamicTag#writeToParcel(android.os.Parcel, int)
   */
  @Override
  public void writeToParcel(Parcel dest,
                            int flags) {
    // The order must match the Parcel constructor. A leading 1 or 0 tells whether clock fields
    // follow, as mClock stays null until readDeviceInfo or readStepData sets it.
    super.writeToParcel(dest, flags);
    dest.writeTypedArray(mStepData, flags);
    dest.writeByteArray(mPedometerId);
    dest.writeInt(mClock != null ? 1 : 0);
    if (mClock != null) {
      dest.writeInt(mClock.get(Calendar.YEAR));
      dest.writeInt(mClock.get(Calendar.MONTH));
      dest.writeInt(mClock.get(Calendar.DAY_OF_MONTH));
      dest.writeInt(mClock.get(Calendar.HOUR_OF_DAY));
      dest.writeInt(mClock.get(Calendar.MINUTE));
      dest.writeInt(mClock.get(Calendar.SECOND));
    }
    dest.writeInt(mLowBatteryFlag);
    dest.writeInt(mSoftwareVersion);
    dest.writeInt(mE2promVersion);
    dest.writeInt(mPossessionFlag);
  }

  /*
   * (non-Javadoc)
   * @see android.os.Parcelable#describeContents()
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /** The Constant CREATOR. */
  public static final Parcelable.Creator<PedometerTh450> CREATOR = new Parcelable.Creator<PedometerTh450>() {
    @Override
    public PedometerTh450 createFromParcel(Parcel source) {
      return new PedometerTh450(source);
    }

    @Override
    public PedometerTh450[] newArray(int size) {
      return new PedometerTh450[size];
    }
  };

}
