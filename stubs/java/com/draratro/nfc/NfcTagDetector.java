/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc;

/**
 * Recognises one kind of tag. A manager hands each detected tag to its detectors in order and
 * takes the first result that is an instance of that detector's tag class.
 */
public abstract class NfcTagDetector {

	private NfcTagListener mListener;

	/**
	 * @return the tag as the detector's kind (or as a more general kind it passes on), or null
	 */
	protected abstract NfcTag detect(NfcTag tag);

	protected abstract Class getTagClass();

	/**
	 * Tells the listener that this detector recognised the tag, before its data is read.
	 */
	protected void callTagDetected(NfcTag tag) {
		if (mListener != null) {
			mListener.tagDetected(tag);
		}
	}

	void setListener(NfcTagListener listener) {
		mListener = listener;
	}
}
