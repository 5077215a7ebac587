/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.bpmonitor;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;

import java.util.Calendar;

/**
 * The blood pressure monitor ES-H700D.
 * Read command 0x21: [1] mode (0 newest record, 1 all records). Answer: [2..17] manufacturer,
 * [18..23] clock (BCD), [24] record count, then newest first 14 bytes a record: systolic (2),
 * diastolic (2), mean (2, 0xFFFF when none), pulse rate (2), date (BCD, 6). Pressures are in mmHg,
 * multi-byte numbers little-endian.
 */
public class BpMonitorEsH700D extends NfcDynamicTag {

	protected static final byte[] IDM_MATCH = { 0x00, 0x15, 0x00, 0x00, 0x07, 0x00 };

	private String mManufacturer;
	private Calendar mClock;
	private BpMonitorEsH700DData[] mData;

	protected BpMonitorEsH700D(NfcDynamicTag tag) {
		super(tag);
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public Calendar getClock() {
		return mClock;
	}

	public BloodPressureData[] getBloodPressureData() {
		return mData;
	}

	/**
	 * Reads every record the monitor holds, or the newest one only.
	 */
	public BloodPressureData[] readBloodPressureData(boolean newestOnly) throws NfcTagException {
		byte[] command = new byte[15];
		command[0] = 0x21;
		command[1] = (byte) (newestOnly ? 0 : 1);
		byte[] answer = exchange(command);
		mManufacturer = getText(answer, 2, 16);
		mClock = getBcdDate(answer, 18);
		BpMonitorEsH700DData[] records = new BpMonitorEsH700DData[answer[24] & 0xFF];
		for (int i = 0; i < records.length; i++) {
			int offset = 25 + i * 14;
			int mean = getLe(answer, offset + 4, 2);
			records[i] = new BpMonitorEsH700DData(getBcdDate(answer, offset + 8), getLe(answer, offset, 2),
					getLe(answer, offset + 2, 2), mean == 0xFFFF ? -1 : mean, getLe(answer, offset + 6, 2));
		}
		mData = records;
		return mData;
	}
}
