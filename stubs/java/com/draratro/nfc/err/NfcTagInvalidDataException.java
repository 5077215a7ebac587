/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.err;

/** A device answered with data that fails its checks. */
public class NfcTagInvalidDataException extends NfcTagException {
	public NfcTagInvalidDataException() {
		super();
	}
}
