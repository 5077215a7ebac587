/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.thermometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The thermometer ET-C215S.
 * Read command 0x21: [1] mode (0 newest record, 1 all records, 2 records after the reference),
 * [2..3] reference sequence number, [4..5] reference temperature, [6..11] reference date (BCD).
 * Answer: [2..17] manufacturer, [18..23] clock (BCD), [24..39] patient ID, [40] record count,
 * then newest first 14 bytes a record: sequence number (2), temperature in centi degrees Celsius
 * (2), flags (4), date (BCD, 6). Multi-byte numbers are little-endian.
 */
public class ThermometerEtC215S extends NfcDynamicTag {

	protected static final byte[] IDM_MATCH = { 0x00, 0x15, 0x00, 0x00, 0x02, 0x15 };

	private String mManufacturer;
	private String mPatientId;
	private Calendar mClock;
	private ThermometerEtC215SData[] mData;

	protected ThermometerEtC215S(NfcDynamicTag tag) {
		super(tag);
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public String getPatientId() {
		return mPatientId;
	}

	public Calendar getClock() {
		return mClock;
	}

	public ThermometerData[] getThermometerData() {
		return mData;
	}

	/**
	 * Reads every record the thermometer holds.
	 */
	public ThermometerData[] readThermometerData() throws NfcTagException {
		return read(new byte[15], 1, true, true);
	}

	/**
	 * Reads the records after the reference record; zero values and a null date read the newest
	 * record only. Records taken just after a battery change or before the clock was set are left
	 * out unless asked for.
	 */
	public ThermometerData[] readThermometerData(int sequenceNum, int temperature, Calendar date,
			boolean withBatteryChange, boolean withClockNotAdjusted) throws NfcTagException {
		byte[] command = new byte[15];
		int mode = 0;
		if (date != null) {
			mode = 2;
			putLe(command, 2, 2, sequenceNum);
			putLe(command, 4, 2, temperature);
			putBcdDate(command, 6, date);
		}
		return read(command, mode, withBatteryChange, withClockNotAdjusted);
	}

	private ThermometerData[] read(byte[] command, int mode, boolean withBatteryChange,
			boolean withClockNotAdjusted) throws NfcTagException {
		command[0] = 0x21;
		command[1] = (byte) mode;
		byte[] answer = exchange(command);
		mManufacturer = getText(answer, 2, 16);
		mClock = getBcdDate(answer, 18);
		mPatientId = getText(answer, 24, 16);
		List<ThermometerEtC215SData> records = new ArrayList<ThermometerEtC215SData>();
		for (int i = 0; i < (answer[40] & 0xFF); i++) {
			int offset = 41 + i * 14;
			int flags = getLe(answer, offset + 4, 4);
			if ((flags & ThermometerEtC215SData.FLAG_JUST_AFTER_BATTERY_CHANGE) != 0 && !withBatteryChange
					|| (flags & ThermometerEtC215SData.FLAG_CLOCK_NOT_ADJUSTED) != 0 && !withClockNotAdjusted) {
				continue;
			}
			records.add(new ThermometerEtC215SData(getBcdDate(answer, offset + 8), getLe(answer, offset + 2, 2),
					getLe(answer, offset, 2), flags));
		}
		mData = records.toArray(new ThermometerEtC215SData[0]);
		return mData;
	}
}
