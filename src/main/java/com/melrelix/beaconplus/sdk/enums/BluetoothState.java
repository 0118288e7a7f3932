/*
 * Adapter availability reported to OnBluetoothStateChangedListener, ranging from no support to
 * powered on.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum BluetoothState {
    BluetoothStateNotSupported,
    BluetoothStatePowerOff,
    BluetoothStatePowerOn
}
