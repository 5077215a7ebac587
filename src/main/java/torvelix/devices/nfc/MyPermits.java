package torvelix.devices.nfc;

/**
 * Permit for the FeliCa middleware manager. This app holds none, so the middleware path stays
 * refused and reading goes through Android's reader mode.
 */
public class MyPermits {
	public static final String PERMITS = "";
}
