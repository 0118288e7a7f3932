/*
 * Takes scan results from a scanner and queues each one on the manager's main-looper handler,
 * wrapped in a task, so peripheral bookkeeping runs on the main thread.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;

import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

class ScanResultDispatcher implements ScanResultListener {

    final MTCentralManager manager;

    ScanResultDispatcher(MTCentralManager manager) {
        this.manager = manager;
    }

    @Override
    public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        manager.handler.post(new ScanResultTask(this, device, rssi, scanRecord));
    }

    @Override
    public void onScanFailed(int errorCode) {

    }
}
