/*
 * Applies a GATT connection-state change to the shared ConnectService. Every callback cancels the
 * pending connect timeout. A successful connect advances the state to connected, notifies the
 * listener and starts service discovery. A disconnect, or any non-success status, goes to
 * onConnectException.
 */
package com.melrelix.beaconplus.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;

class StateChangeTask implements Runnable {
    final ConnectServiceGattCallback callback;
    final int status;
    final int newState;
    final BluetoothGatt gatt;

    StateChangeTask(ConnectServiceGattCallback callback, int status, int newState, BluetoothGatt gatt) {
        this.callback = callback;
        this.status = status;
        this.newState = newState;
        this.gatt = gatt;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        LogUtils.e("ConnectService", "onConnectStateChange status = " + this.status + ",newState=" + this.newState);
        // The lock serializes this update with any other block synchronized on
        // ConnectService.class.
        synchronized (ConnectService.class) {
            this.callback.connectService.mainHandler.removeCallbacks(this.callback.connectService.connectTimeoutTask);
            if (this.status == BluetoothGatt.GATT_SUCCESS) {
                switch(this.newState) {
                    // 2 is BluetoothProfile.STATE_CONNECTED; the state check means discovery is
                    // not restarted for a connection already past the connecting stage.
                    case 2:
                        if (this.callback.connectService.connectState <= this.callback.connectService.connectingState) {
                            this.callback.connectService.connectState = this.callback.connectService.connectedState;
                            if (this.callback.connectService.connectionListener != null) {
                                this.callback.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTED, null);
                            }

                            this.gatt.discoverServices();
                        }
                        break;
                    // 0 is BluetoothProfile.STATE_DISCONNECTED; any other state, such as
                    // connecting, matches no case and nothing is done.
                    case 0:
                        this.callback.connectService.onConnectException(this.gatt, false);
                }
            } else {
                this.callback.connectService.onConnectException(this.gatt, true);
            }

        }
    }
}
