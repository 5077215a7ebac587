/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc;

import com.draratro.nfc.err.NfcTagException;

/**
 * Callbacks of a tag manager: detection started and stopped, a tag recognised by a detector, its
 * data read, and errors.
 */
public interface NfcTagListener {

	void errorOccurred(NfcTagException exception);

	void started();

	void stopped();

	void tagDetected(NfcTag tag);

	void dataRead(NfcTag tag);
}
