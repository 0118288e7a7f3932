/*
 * Handles one connection state change on the service handler, posted by GattCallback 200 ms after
 * the event. Every outcome first removes the connect timeout. A successful connect moves state to
 * 2 and starts service discovery, while a disconnect or an error status goes to
 * handleConnectionResult.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;

class ConnectStateTask implements Runnable {
    final GattCallback callback;
    final int status;
    final int newState;
    final BluetoothGatt gatt;

    ConnectStateTask(GattCallback callback, int status, int newState, BluetoothGatt gatt) {
        this.callback = callback;
        this.status = status;
        this.newState = newState;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        // Holds the ConnectService class lock, so this handling never overlaps other code that
        // takes the same lock.
        synchronized (ConnectService.class) {
            callback.service.handler.removeCallbacks(callback.service.connectTimeoutTask);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {//连接状态
                    LogUtils.e("STATE_CONNECTED");
                    // Only a connected event while state is 1 or lower advances; this includes -1
                    // and -2 after an earlier attempt, and repeats after state 2 are ignored.
                    if (callback.service.state <= 1) {
                        callback.service.state = 2;
                        if (callback.service.statusListener != null) {
                            callback.service.statusListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTED, null);
                        }
                        gatt.discoverServices();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {//断开状态
                    LogUtils.e("STATE_DISCONNECTED");
                    callback.service.handleConnectionResult(gatt, false);
                }
            } else {
                LogUtils.e("STATE_CONNECTFAILED" + newState + status);
                callback.service.handleConnectionResult(gatt, true);
            }
        }
    }
}
