/*
 * Host stand-in for the NFC-F tag transport (android.nfc.tech.NfcF), which Robolectric does not
 * have: transceive hands each FeliCa frame to the stand-in meter with the tag's IDm.
 */
package com.torvelix.host;

import android.nfc.TagLostException;
import android.nfc.tech.NfcF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcF.class)
public class ShadowNfcF extends ShadowBasicTagTechnology {

	@RealObject
	private NfcF realNfcF;

	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		NfcMeter meter = NfcMeter.at(realNfcF.getTag().getId());
		if (meter == null) {
			throw new TagLostException();
		}
		return meter.transceive(data);
	}
}
