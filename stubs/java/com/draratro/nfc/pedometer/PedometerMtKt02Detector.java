/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.pedometer;

import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;

/**
 * Pedometer MT-KT02 detector. The MT-KT02 device class is not part of this copy of the SDK, so
 * this detector recognises no tag and leaves each one to the detectors after it.
 */
public class PedometerMtKt02Detector extends NfcDynamicTagDetector {

	/**
	 * @param readType what to read from the pedometer
	 * @param days how many days to read
	 */
	public PedometerMtKt02Detector(int readType, int days) {
	}

	@Override
	protected NfcTag detect(NfcTag tag) {
		return null;
	}
}
