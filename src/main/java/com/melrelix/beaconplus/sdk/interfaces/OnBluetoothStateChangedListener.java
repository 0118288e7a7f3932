/*
 * Single callback for adapter power changes, carrying the new BluetoothState.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.BluetoothState;

/**
 * Bluetooth adapter turned on or off.
 */
public interface OnBluetoothStateChangedListener {
    void onStateChanged(BluetoothState state);
}
