/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 * A detected tag. Copies made from it share its NFC-F connection.
 */
package com.draratro.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcF;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.IOException;

public class NfcTag implements Parcelable {

	protected final Tag mTag;

	/** The tag's NFC-F technology, or null when the tag has none. */
	protected final NfcF mNfcF;

	protected NfcTag(Tag tag) {
		mTag = tag;
		mNfcF = NfcF.get(tag);
	}

	protected NfcTag(NfcTag tag) {
		mTag = tag.mTag;
		mNfcF = tag.mNfcF;
	}

	protected NfcTag(Parcel source) {
		this((Tag) source.readParcelable(Tag.class.getClassLoader()));
	}

	/**
	 * The tag's ID; for an NFC-F tag this is its IDm.
	 */
	public byte[] getId() {
		return mTag.getId();
	}

	/**
	 * Closes the shared connection when it is open.
	 */
	void close() {
		try {
			if (mNfcF != null && mNfcF.isConnected()) {
				mNfcF.close();
			}
		} catch (IOException e) {
			// already gone
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(mTag, flags);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<NfcTag> CREATOR = new Parcelable.Creator<NfcTag>() {
		@Override
		public NfcTag createFromParcel(Parcel source) {
			return new NfcTag(source);
		}

		@Override
		public NfcTag[] newArray(int size) {
			return new NfcTag[size];
		}
	};
}
