/*
 * Starts device validation on the service handler. It sets state 4, which the auth token write
 * callback checks, then reads the command characteristic, whose encrypted reply carries the MAC
 * and the session key.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.constants.ConnectConstants;

class AuthWriteTask implements Runnable {
    final GattCallback callback;
    final BluetoothGatt gatt;

    AuthWriteTask(GattCallback callback, BluetoothGatt gatt) {
        this.callback = callback;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        callback.service.state = 4;
        callback.service.bleManager.readCharacteristic(gatt.getDevice().getAddress(), ConnectConstants.commandServiceUuid, ConnectConstants.commandCharacteristicUuid);
    }
}
