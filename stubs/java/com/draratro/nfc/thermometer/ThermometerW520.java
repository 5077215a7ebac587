/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.thermometer;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;

import java.util.Calendar;

/**
 * The thermometer W520.
 * Read command 0x21: [1] mode (0 newest record, 1 all records, 2 records after the date),
 * [2..7] date (BCD). Answer: [2] record count, then newest first 8 bytes a record: temperature in
 * centi degrees Celsius (2, little-endian), date (BCD, 6).
 */
public class ThermometerW520 extends NfcDynamicTag {

	protected static final byte[] IDM_MATCH = { 0x00, 0x15, 0x00, 0x00, 0x05, 0x20 };

	private ThermometerData[] mData;

	protected ThermometerW520(NfcDynamicTag tag) {
		super(tag);
	}

	public ThermometerData[] getThermometerData() {
		return mData;
	}

	/**
	 * Reads every record the thermometer holds.
	 */
	public ThermometerData[] readThermometerData() throws NfcTagException {
		return read(1, null);
	}

	/**
	 * Reads the records after dateAfter, or the newest record when it is null.
	 */
	public ThermometerData[] readThermometerData(Calendar dateAfter) throws NfcTagException {
		return read(dateAfter == null ? 0 : 2, dateAfter);
	}

	private ThermometerData[] read(int mode, Calendar dateAfter) throws NfcTagException {
		byte[] command = new byte[15];
		command[0] = 0x21;
		command[1] = (byte) mode;
		if (dateAfter != null) {
			putBcdDate(command, 2, dateAfter);
		}
		byte[] answer = exchange(command);
		ThermometerData[] records = new ThermometerData[answer[2] & 0xFF];
		for (int i = 0; i < records.length; i++) {
			int offset = 3 + i * 8;
			records[i] = new ThermometerData(getBcdDate(answer, offset + 2), getLe(answer, offset, 2),
					ThermometerData.UNIT_DEGC, ThermometerData.TYPE_BODY, 0);
		}
		mData = records;
		return mData;
	}
}
