/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers. Debug logging and hex dumps.
 */
package com.draratro.nfc.util;

import android.util.Log;

public class NfcLog {

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	/**
	 * Two uppercase hex digits per byte, no separators: {0x0A, 0xFF} gives "0AFF".
	 */
	public static String toHexString(byte[] data) {
		StringBuilder result = new StringBuilder();
		for (byte b : data) {
			result.append(String.format("%02X", b & 0xFF));
		}
		return result.toString();
	}
}
