/*
 * Handed to the status listener with PASSWORDVALIDATING so the app can supply the password.
 * getPassword trims it, wraps it as command 19, encrypts it with the session key captured at
 * construction and writes it to the command characteristic; the answer arrives as a command 19
 * notification.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.ConnectConstants;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;

class PasswordProvider implements GetPasswordListener {
    final GattCallback callback;
    final byte[] authKey;
    final BluetoothGatt gatt;

    PasswordProvider(GattCallback callback, byte[] authKey, BluetoothGatt gatt) {
        this.callback = callback;
        this.authKey = authKey;
        this.gatt = gatt;
    }

    @Override
    public void getPassword(String passward) {
        passward = passward.trim();
        byte[] writeData = Tools.getWriteData((byte) 19, passward.getBytes());
        // A failure here sends nothing and reports nothing, leaving the password timeout to end
        // the attempt.
        try {
            byte[] password = AESTools.encrypt(authKey, writeData);
            callback.service.bleManager.writeCharacteristic(gatt.getDevice().getAddress(), ConnectConstants.commandServiceUuid, ConnectConstants.commandCharacteristicUuid, password);
        } catch (Exception e) {

        }
    }
}
