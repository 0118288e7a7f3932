/*
 * Receives a password through GetPasswordListener and wraps its trimmed bytes in a write command
 * of type 19. It encrypts that command with the key given at construction and writes the result to
 * the communication characteristic of the connected device.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;

class PasswordWriteListener implements GetPasswordListener {
    final ConnectServiceGattCallback callback;
    final byte[] key;
    final BluetoothGatt gatt;

    PasswordWriteListener(ConnectServiceGattCallback callback, byte[] key, BluetoothGatt gatt) {
        this.callback = callback;
        this.key = key;
        this.gatt = gatt;
    }

    @Override
    public void getPassword(String password) {
        // trim() drops surrounding whitespace, and getBytes() encodes with the platform default
        // charset.
        byte[] write_command = Tools.getWriteData((byte)19, password.trim().getBytes());

        try {
            byte[] new_command = AESTools.encrypt(this.key, write_command);
            this.callback.connectService.bleManager.writeCharacteristic(this.gatt.getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, new_command);
        } catch (Exception e) {
            ;
        }

    }
}
