/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.glucosemeter;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.err.NfcTagException;

/**
 * The glucose meter MS-FR201.
 * Read command 0x21: [1] mode (0 newest record, 1 all records). Answer: [2..17] manufacturer,
 * [18..23] clock (BCD), [24] record count, then newest first 17 bytes a record: sequence number
 * (2), blood glucose in milli units (4), unit (1), flags (4), date (BCD, 6). Multi-byte numbers
 * are little-endian.
 */
public class GlucoseMeterMsFr201 extends NfcDynamicTag {

	protected static final byte[] IDM_MATCH = { 0x00, 0x15, 0x00, 0x00, 0x02, 0x01 };

	private String mManufacturer;
	private GlucoseMeterMsFr201Data[] mData;

	protected GlucoseMeterMsFr201(NfcDynamicTag tag) {
		super(tag);
	}

	public String getManufacturer() {
		return mManufacturer;
	}

	public GlucoseData[] getGlucoseData() {
		return mData;
	}

	/**
	 * Reads every record the meter holds, or the newest one only.
	 */
	public GlucoseData[] readGlucoseData(boolean newestOnly) throws NfcTagException {
		byte[] command = new byte[15];
		command[0] = 0x21;
		command[1] = (byte) (newestOnly ? 0 : 1);
		byte[] answer = exchange(command);
		mManufacturer = getText(answer, 2, 16);
		GlucoseMeterMsFr201Data[] records = new GlucoseMeterMsFr201Data[answer[24] & 0xFF];
		for (int i = 0; i < records.length; i++) {
			int offset = 25 + i * 17;
			records[i] = new GlucoseMeterMsFr201Data(getBcdDate(answer, offset + 11), getLe(answer, offset + 2, 4),
					answer[offset + 6] & 0xFF, getLe(answer, offset + 7, 4), getLe(answer, offset, 2));
		}
		mData = records;
		return mData;
	}
}
