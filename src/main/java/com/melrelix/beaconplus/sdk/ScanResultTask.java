/*
 * Holds one scan result until the main-looper handler runs it, then passes it to the manager's
 * handleScanResult.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;

class ScanResultTask implements Runnable {

    final ScanResultDispatcher dispatcher;
    final BluetoothDevice device;
    final int rssi;
    final byte[] scanRecord;

    ScanResultTask(ScanResultDispatcher dispatcher, BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.dispatcher = dispatcher;
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    @Override
    public void run() {
        // handleScanResult posts again to the same handler, so its work runs on a later turn.
        dispatcher.manager.handleScanResult(device, rssi, scanRecord);
    }
}
