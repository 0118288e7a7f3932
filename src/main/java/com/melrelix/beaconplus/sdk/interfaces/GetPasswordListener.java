/*
 * Single-method callback through which the app hands a password back.
 */
package com.melrelix.beaconplus.sdk.interfaces;

/**
 * Receives the password the app supplies for the device.
 */
public interface GetPasswordListener {
    void getPassword(String password);
}
