package com.melrelix.beaconplus.sdk.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * An implementation of check scanned beacons.
 */
public interface ScanResultListener {

    /**
     * your need to implement this method,to process the scanned beacons
     *
     * @param bluetoothDevice device
     * @param rssi            rssi
     * @param scanRecord      scanRecord
     */
    void onScanResult(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

    /**
     * Reports a failed scan; implementations receive only an integer code, with no device or
     * record.
     */
    void onScanFailed(int errorCode);
}
