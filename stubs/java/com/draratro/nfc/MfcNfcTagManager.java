/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 * The FeliCa-middleware tag manager. It needs a licence permit from the middleware, which this
 * copy cannot check, so it always refuses to start.
 */
package com.draratro.nfc;

import android.app.Activity;

import com.draratro.nfc.err.NfcTagException;

public class MfcNfcTagManager implements NfcTagManager {

	public MfcNfcTagManager(Activity activity, String permits, int retryCount) throws NfcTagException {
		throw new NfcTagException();
	}

	public void setType3SelectTimeout(int timeout) {
	}

	public void setType3Timeout(int timeout) {
	}

	@Override
	public void startDetect(NfcTagDetector[] detectors, NfcTagListener listener) throws NfcTagException {
		throw new NfcTagException();
	}

	public void startDetect(NfcTagDetector[] detectors, NfcTagListener listener, boolean once) throws NfcTagException {
		throw new NfcTagException();
	}

	@Override
	public void stopDetect() throws NfcTagException {
		throw new NfcTagException();
	}
}
