/*
 * Runnable that moves the shared connection state to the device-validation state, then asks
 * bleManager to read the communication characteristic of the device behind the given GATT.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.constants.Constants;

class ReadCommandTask implements Runnable {
    final ConnectServiceGattCallback callback;
    final BluetoothGatt gatt;

    ReadCommandTask(ConnectServiceGattCallback callback, BluetoothGatt gatt) {
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        // The state changes first, so it already holds when the read is issued.
        this.callback.connectService.connectState = this.callback.connectService.deviceValidateState;
        this.callback.connectService.bleManager.readCharacteristic(this.gatt.getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID);
    }
}
