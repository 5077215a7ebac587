/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 * Detects tags with Android's NFC reader mode.
 */
package com.draratro.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.draratro.nfc.err.NfcTagException;
import com.draratro.nfc.err.NfcTagIllegalModeException;

public class AndroidNfcTagManager implements NfcTagManager {

	/**
	 * Receives each tag that reader mode discovers; the application reads it with readTag.
	 */
	public interface ReaderCallback {
		void onTagDiscovered(Tag tag);
	}

	private final Activity mActivity;
	private final NfcAdapter mAdapter;
	private ReaderCallback mReaderCallback;
	private NfcTagListener mListener;

	public AndroidNfcTagManager(Activity activity) throws NfcTagException {
		mActivity = activity;
		mAdapter = NfcAdapter.getDefaultAdapter(activity);
		if (mAdapter == null) {
			throw new NfcTagException();
		}
	}

	public void setReaderMode(ReaderCallback callback) {
		mReaderCallback = callback;
	}

	/**
	 * Turns reader mode on for NFC-F tags. Without a reader callback there is nothing to hand tags
	 * to, so the mode is refused.
	 */
	@Override
	public void startDetect(NfcTagDetector[] detectors, NfcTagListener listener) throws NfcTagException {
		final ReaderCallback callback = mReaderCallback;
		if (callback == null) {
			throw new NfcTagIllegalModeException();
		}
		mListener = listener;
		mAdapter.enableReaderMode(mActivity, new NfcAdapter.ReaderCallback() {
			@Override
			public void onTagDiscovered(Tag tag) {
				callback.onTagDiscovered(tag);
			}
		}, NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
		listener.started();
	}

	@Override
	public void stopDetect() throws NfcTagException {
		mAdapter.disableReaderMode(mActivity);
		if (mListener != null) {
			mListener.stopped();
		}
	}

	/**
	 * Hands the tag to the detectors in order; the first result that is an instance of its
	 * detector's tag class is passed to dataRead. The tag's connection is closed afterwards.
	 */
	public void readTag(Tag tag, NfcTagDetector[] detectors, NfcTagListener listener) throws NfcTagException {
		NfcTag nfcTag = new NfcTag(tag);
		try {
			for (NfcTagDetector detector : detectors) {
				detector.setListener(listener);
				NfcTag result = detector.detect(nfcTag);
				if (result != null && detector.getTagClass().isInstance(result)) {
					listener.dataRead(result);
					return;
				}
			}
		} finally {
			nfcTag.close();
		}
	}
}
