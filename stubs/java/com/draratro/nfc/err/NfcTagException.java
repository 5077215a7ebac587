/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers. The SDK's checked exception for tag errors.
 */
package com.draratro.nfc.err;

public class NfcTagException extends Exception {
	public NfcTagException() {
		super();
	}

	public NfcTagException(Throwable cause) {
		super(cause);
	}
}
