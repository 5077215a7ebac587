/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.err;

/** A parameter is out of the range the device accepts. */
public class NfcTagInvalidParamException extends NfcTagException {
	public NfcTagInvalidParamException() {
		super();
	}
}
