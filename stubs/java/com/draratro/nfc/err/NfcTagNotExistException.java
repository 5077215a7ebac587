/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.err;

/** The requested data does not exist on the device. */
public class NfcTagNotExistException extends NfcTagException {
	public NfcTagNotExistException() {
		super();
	}
}
