/*
 * Passes a finished command's raw bytes to the code that writes them.
 */
package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Sends a command built by a slot or sensor handler.
 */
public interface MTWriteOperateCallback {
    void onWrite(byte[] data);
}
