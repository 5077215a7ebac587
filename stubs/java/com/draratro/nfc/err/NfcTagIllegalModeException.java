/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.err;

/** The tag manager cannot work in the requested mode. */
public class NfcTagIllegalModeException extends NfcTagException {
	public NfcTagIllegalModeException() {
		super();
	}
}
