package torvelix.devices.nfc;

/**
 * Told by NfcHelper when a meter's reading has been stored in the report.
 */
public interface NFCListener {
	public void onNfcEvent();
}
