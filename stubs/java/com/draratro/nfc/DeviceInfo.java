/*
 * Replacement for part of the vendored NFC SDK (com.draratro.nfc), whose source is not in this
 * tree; written from its callers.
 */
package com.draratro.nfc;

/**
 * Identity of a device tag.
 */
public interface DeviceInfo {

	String getDeviceId();

	String getDeviceName();
}
