/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc;

/**
 * Recognises any FeliCa (NFC-F) tag as an NfcDynamicTag. Device detectors extend it and match the
 * IDm of their device.
 */
public class NfcDynamicTagDetector extends NfcTagDetector {

	@Override
	protected NfcTag detect(NfcTag tag) {
		if (tag.mNfcF == null) {
			return null;
		}
		if (tag instanceof NfcDynamicTag) {
			return tag;
		}
		return new NfcDynamicTag(tag);
	}

	@Override
	protected Class getTagClass() {
		return NfcDynamicTag.class;
	}

	/**
	 * True when the tag's IDm starts with idmMatch.
	 */
	protected boolean matchIdm(NfcDynamicTag tag, byte[] idmMatch) {
		byte[] idm = tag.getId();
		if (idm == null || idm.length < idmMatch.length) {
			return false;
		}
		for (int i = 0; i < idmMatch.length; i++) {
			if (idm[i] != idmMatch[i]) {
				return false;
			}
		}
		return true;
	}
}
