/*
 * Two-way traffic callback: incoming bytes, and whether an outgoing write succeeded.
 */
package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Data written to and received from the connected device.
 */
public interface MtConnectionHandlerListener {
    void onReceiveData(byte[] data);

    void onWriteData(boolean success);
}
