/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.bpmonitor;

import com.draratro.nfc.NfcDynamicTag;
import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;
import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.util.NfcLog;

/**
 * Blood pressure monitor detector. It instantiates BpMonitorEsH700D and reads its newest record
 * when a matching dynamic tag is detected.
 */
public class BpMonitorEsH700DDetector extends NfcDynamicTagDetector {
	private static final String TAG = "BpMonitorEsH700DDetector";

	@Override
	protected Class getTagClass() {
		return BpMonitorEsH700D.class;
	}

	@Override
	protected NfcTag detect(NfcTag tag) {
		NfcLog.d(TAG, "detect");
		NfcDynamicTag dtag = (NfcDynamicTag) super.detect(tag);
		if (dtag == null) {
			return null;
		}
		if (matchIdm(dtag, BpMonitorEsH700D.IDM_MATCH)) {
			BpMonitorEsH700D monitor = new BpMonitorEsH700D(dtag);
			callTagDetected(monitor);
			try {
				monitor.readBloodPressureData(true);
			} catch (NfcTagException e) {
				NfcLog.d(TAG, "Error:" + e);
			}
			return monitor;
		}
		return dtag;
	}
}
