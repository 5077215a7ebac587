/*
 * Declares a single no-argument finish callback for implementers.
 */
package com.torvelix.BlueMobile;

public interface ICallback {
	public void finish();
}
