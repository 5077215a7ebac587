/*
 * Callback that WKDeviceInfo invokes after it stores each throttled measurement update.
 */
package com.torvelix.BlueMobile;

public interface WKListener {
        void onWKEvent();
    }
