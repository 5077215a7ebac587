/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc;

import com.draratro.nfc.pedometer.PedometerTh450Detector;
import com.draratro.nfc.pedometer.SleepMonitorFs760Detector;

public class NfcTagDetectorUtil {

	/**
	 * Joins the arrays in the order given.
	 */
	public static NfcTagDetector[] append(NfcTagDetector[]... lists) {
		int count = 0;
		for (NfcTagDetector[] list : lists) {
			count += list.length;
		}
		NfcTagDetector[] result = new NfcTagDetector[count];
		int index = 0;
		for (NfcTagDetector[] list : lists) {
			System.arraycopy(list, 0, result, index, list.length);
			index += list.length;
		}
		return result;
	}

	/**
	 * The detectors of this SDK's devices that an application does not list itself.
	 */
	public static NfcTagDetector[] getRegularDetectors() {
		return new NfcTagDetector[] { new PedometerTh450Detector(), new SleepMonitorFs760Detector() };
	}
}
