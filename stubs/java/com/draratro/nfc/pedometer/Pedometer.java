/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.err.NfcTagException;

/**
 * A pedometer tag and its step data.
 */
public interface Pedometer {

	PedometerData[] getStepData();

	PedometerData[] readStepData() throws NfcTagException;
}
