/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.glucosemeter;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * Glucose meter detector. It instantiates GlucoseMeterMsFr201 and reads its newest record
 * when a matching dynamic tag is detected.
 */
public class GlucoseMeterMsFr201Detector extends NfcDynamicTagDetector {
	private static final String TAG = "GlucoseMeterMsFr201Detector";

	@Override
	protected Class getTagClass() {
		return GlucoseMeterMsFr201.class;
	}

	@Override
	protected NfcTag detect(NfcTag tag) {
		NfcLog.d(TAG, "detect");
		NfcDynamicTag dtag = (NfcDynamicTag) super.detect(tag);
		if (dtag == null) {
			return null;
		}
		if (matchIdm(dtag, GlucoseMeterMsFr201.IDM_MATCH)) {
			GlucoseMeterMsFr201 meter = new GlucoseMeterMsFr201(dtag);
			callTagDetected(meter);
			try {
				meter.readGlucoseData(true);
			} catch (NfcTagException e) {
				NfcLog.d(TAG, "Error:" + e);
			}
			return meter;
		}
		return dtag;
	}
}
