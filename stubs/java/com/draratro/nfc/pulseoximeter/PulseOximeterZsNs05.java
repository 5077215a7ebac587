/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.pulseoximeter;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The pulse oximeter ZS-NS05.
 * Read command 0x21: [1] mode (0 newest record, 1 all records, 2 records after the reference),
 * [2..3] reference sequence number, [4..5] reference SpO2, [6..7] reference pulse rate,
 * [8..13] reference date (BCD). Answer: [2..17] manufacturer, [18..23] clock (BCD), [24] record
 * count, then newest first 15 bytes a record: sequence number (2), SpO2 in % (2), pulse rate in
 * BPM (2), Pi (2), marking (1), date (BCD, 6). Multi-byte numbers are little-endian.
 */
public class PulseOximeterZsNs05 extends NfcDynamicTag {

	protected static final byte[] IDM_MATCH = { 0x00, 0x15, 0x00, 0x00, 0x05, 0x05 };

	private String mManufacturer;
	private Calendar mClock;
	private PulseOximeterZsNs05Data[] mData;

	protected PulseOximeterZsNs05(NfcDynamicTag tag) {
		super(tag);
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public Calendar getClock() {
		return mClock;
	}

	public PulseOximeterData[] getPulseOximeterData() {
		return mData;
	}

	/**
	 * Reads every record the oximeter holds.
	 */
	public PulseOximeterData[] readPulseOximeterData() throws NfcTagException {
		return read(new byte[15], 1, true, true);
	}

	/**
	 * Reads the records after the reference record; zero values and a null date read the newest
	 * record only. Records marked not stable or taken before the clock was set are left out unless
	 * asked for.
	 */
	public PulseOximeterData[] readPulseOximeterData(int sequenceNum, int spO2, int pulseRate, Calendar date,
			boolean withNotStable, boolean withClockNotAdjusted) throws NfcTagException {
		byte[] command = new byte[15];
		int mode = 0;
		if (date != null) {
			mode = 2;
			putLe(command, 2, 2, sequenceNum);
			putLe(command, 4, 2, spO2);
			putLe(command, 6, 2, pulseRate);
			putBcdDate(command, 8, date);
		}
		return read(command, mode, withNotStable, withClockNotAdjusted);
	}

	private PulseOximeterData[] read(byte[] command, int mode, boolean withNotStable,
			boolean withClockNotAdjusted) throws NfcTagException {
		command[0] = 0x21;
		command[1] = (byte) mode;
		byte[] answer = exchange(command);
		mManufacturer = getText(answer, 2, 16);
		mClock = getBcdDate(answer, 18);
		List<PulseOximeterZsNs05Data> records = new ArrayList<PulseOximeterZsNs05Data>();
		for (int i = 0; i < (answer[24] & 0xFF); i++) {
			int offset = 25 + i * 15;
			int marking = answer[offset + 8] & 0xFF;
			if ((marking & PulseOximeterZsNs05Data.MARK_DATA_NOT_STABLE) != 0 && !withNotStable
					|| (marking & PulseOximeterZsNs05Data.MARK_CLOCK_NOT_ADJUSTED) != 0 && !withClockNotAdjusted) {
				continue;
			}
			records.add(new PulseOximeterZsNs05Data(getBcdDate(answer, offset + 9), getLe(answer, offset + 2, 2),
					getLe(answer, offset + 4, 2), getLe(answer, offset, 2), getLe(answer, offset + 6, 2), marking));
		}
		mData = records.toArray(new PulseOximeterZsNs05Data[0]);
		return mData;
	}
}
