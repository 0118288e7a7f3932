/*
 * Single-method callback that receives the OTA command's outcome as one boolean flag.
 */
package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Outcome of the OTA command: true when the device then drops the link to restart in OTA mode,
 * false when it has not done so in time.
 */
public interface WriteOTAListener {
    void onWriteOTA(boolean success);
}
