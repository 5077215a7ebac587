/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc;

import com.draratro.nfc.err.NfcTagException;

/**
 * Starts and stops tag detection; each detected tag goes through the detectors in order.
 */
public interface NfcTagManager {

	void startDetect(NfcTagDetector[] detectors, NfcTagListener listener) throws NfcTagException;

	void stopDetect() throws NfcTagException;
}
