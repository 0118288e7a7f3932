/*
 * Handles the result of GATT service discovery using the status and gatt captured at construction,
 * and either fails the connection or moves it into the info-reading stage through the
 * ConnectService reached as callback.service. Each failure branch calls notifyConnectFailed first
 * and then asks bleManager to disconnect by the device address. On success it enables
 * notifications on the command characteristic, sets state to 3, reports READINGINFO, arms the
 * read-info timeout and queues one read for each characteristic of the system service.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.constants.ConnectConstants;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;

import java.util.List;

/**
 * Checks that both the system and command services exist. Then it enables command notifications
 * and starts reading system info.
 */
class ServicesDiscoveredTask implements Runnable {
    /**
     * Set once in the constructor and only read by run.
     */
    final GattCallback callback;
    final int status;
    final BluetoothGatt gatt;

    ServicesDiscoveredTask(GattCallback callback ,int status, BluetoothGatt gatt) {
        this.callback = callback;
        this.status = status;
        this.gatt = gatt;
    }

    @Override
    public void run() {
        // The connect timeout has already been cancelled, so a failed discovery is reported as a
        // failed connection here.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            List<BluetoothGattService> services = gatt.getServices();
            // A null service list is handled like a failed discovery: failure is reported and the
            // link is dropped.
            if (services == null) {
                callback.service.notifyConnectFailed();
                callback.service.bleManager.disconnect(gatt.getDevice().getAddress());
                return;
            }
            // Each service is checked against both UUIDs, so the count reaches 2 when the system
            // service and the command service are both found.
            int discoveredCount = 0;
            for (BluetoothGattService service : services) {
                if (service.getUuid().equals(ConnectConstants.systemServiceUuid)) {
                    discoveredCount++;
                }
                if (service.getUuid().equals(ConnectConstants.commandServiceUuid)) {
                    discoveredCount++;
                }
            }

            // Both the system service and the command service must be present. Otherwise the
            // connection fails.
            if (discoveredCount == 2) {
                // The loop above has already seen the command service UUID, so getService finds a
                // service here.
                BluetoothGattService atCommandService = gatt.getService(ConnectConstants.commandServiceUuid);
                BluetoothGattCharacteristic characteristic = atCommandService.getCharacteristic(ConnectConstants.commandCharacteristicUuid);
                if (characteristic == null) {
                    callback.service.notifyConnectFailed();
                    callback.service.bleManager.disconnect(gatt.getDevice().getAddress());
                    return;
                }
                // Enabling notification both locally and through the descriptor makes the opcode
                // replies arrive in onCharacteristicChanged.
                gatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor;
                descriptor = characteristic.getDescriptor(ConnectConstants.notifyDescriptorUuid);
                // When the descriptor is missing, only the local notification flag is set and no
                // descriptor write is queued.
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    // The write is queued through bleManager, addressed by device address plus
                    // service, characteristic and descriptor UUIDs, with the same enable value.
                    callback.service.bleManager.writeDescriptor(gatt.getDevice().getAddress(), ConnectConstants.commandServiceUuid, ConnectConstants.commandCharacteristicUuid, ConnectConstants.notifyDescriptorUuid, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                BluetoothGattService systemService = gatt.getService(ConnectConstants.systemServiceUuid);
                if (systemService != null) {
                    //开启读标志,倒计时
                    callback.service.state = 3;
                    if (callback.service.statusListener != null) {
                        callback.service.statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGINFO, null);
                    }
                    // The manufacturer reply cancels this timeout. The hardware version reply
                    // moves on to validation.
                    callback.service.handler.postDelayed(callback.service.readInfoTimeoutTask, ConnectService.readInfoTimeout);

                    // The timeout is posted before these reads are queued, so it covers all of
                    // them; each read is addressed by the device address and the characteristic's
                    // own UUID.
                    for (BluetoothGattCharacteristic character : systemService.getCharacteristics()) {
                        callback.service.bleManager.readCharacteristic(gatt.getDevice().getAddress(), ConnectConstants.systemServiceUuid, character.getUuid());
                    }
                } else {
                    // In this branch the state stays unchanged, no timeout is armed and no failure
                    // is reported; only a log line is written.
                    LogUtils.e("tag", "sysInfo null");
                }
            } else {
                callback.service.notifyConnectFailed();
                callback.service.bleManager.disconnect(gatt.getDevice().getAddress());
            }
        } else {
            callback.service.notifyConnectFailed();
            callback.service.bleManager.disconnect(gatt.getDevice().getAddress());
        }
    }
}
