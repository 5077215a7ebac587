/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc.wscale;

import com.draratro.nfc.NfcDynamicTagDetector;
import com.draratro.nfc.NfcTag;

/**
 * Weight scale WT-B100DZ detector. The WT-B100DZ device class is not part of this copy of the SDK,
 * so this detector recognises no tag and leaves each one to the detectors after it.
 */
public class WScaleWtB100DzDetector extends NfcDynamicTagDetector {

	/**
	 * @param readType what to read from the scale
	 */
	public WScaleWtB100DzDetector(int readType) {
	}

	@Override
	protected NfcTag detect(NfcTag tag) {
		return null;
	}
}
