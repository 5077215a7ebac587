/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.bpmonitor;

import java.util.Calendar;

/**
 * Container of blood pressure monitor ES-H700D data.
 */
public class BpMonitorEsH700DData extends BloodPressureData {

	protected BpMonitorEsH700DData(Calendar date, int systolic, int diastolic, int mean, int pulseRate) {
		super(date, systolic, diastolic, mean, pulseRate);
	}
}
