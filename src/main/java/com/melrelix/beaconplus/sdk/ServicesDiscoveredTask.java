/*
 * Handles the result of GATT service discovery and either drops the link or starts reading device
 * info. On success it checks that the device exposes both the system-info and the communication
 * services. If the list is null, either service is missing or the communication characteristic is
 * absent, it reports a disconnect and closes the link. Otherwise it enables notifications on the
 * communication characteristic, moves the shared state to reading-info, arms a timeout and reads
 * every characteristic of the system-info service.
 */
package com.melrelix.beaconplus.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;

import java.util.List;

class ServicesDiscoveredTask implements  Runnable {
    final ConnectServiceGattCallback callback;
    final int status;
    final BluetoothGatt gatt;

    ServicesDiscoveredTask(ConnectServiceGattCallback callback, int status, BluetoothGatt gatt) {
        this.callback = callback;
        this.status = status;
        this.gatt = gatt;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void run() {
        // Status 0 is BluetoothGatt.GATT_SUCCESS; any other value skips all handling, with no
        // disconnect.
        if (this.status == 0) {
            List<BluetoothGattService> mBluetoothGattServices = this.gatt.getServices();
            if (mBluetoothGattServices == null) {
                // Listeners hear of the disconnect before the link itself is closed; the same pair
                // of calls ends each failure branch below.
                this.callback.connectService.onDisconnected(this.gatt.getDevice().getAddress());
                this.callback.connectService.bleManager.disconnect(this.gatt.getDevice().getAddress());
            } else {
                this.callback.connectService.otaManager = TeLinkOTAManager.getInstance();
                // Counts list entries that match either UUID, so a device listing each service
                // once gives 2.
                int accord = 0;

                for (BluetoothGattService beaconService : mBluetoothGattServices) {
                    if (beaconService.getUuid().equals(Constants.SYSINFO_SERVICE_UUID)) {
                        ++accord;
                    }

                    if (beaconService.getUuid().equals(Constants.COMMUI_SERVICE_UUID)) {
                        ++accord;
                    }
                }

                // both the system info and the communication service must be present
                if (accord == 2) {
                    BluetoothGattService commService = this.gatt.getService(Constants.COMMUI_SERVICE_UUID);
                    BluetoothGattCharacteristic characteristicUI = commService.getCharacteristic(Constants.COMMUI_CHARACTER_UUID);
                    if (characteristicUI == null) {
                        this.callback.connectService.onDisconnected(this.gatt.getDevice().getAddress());
                        this.callback.connectService.bleManager.disconnect(this.gatt.getDevice().getAddress());
                    } else {
                        LogUtils.e("ConnectService", "STATE_CONNECTED 5 setCharacteristicNotification");
                        // setCharacteristicNotification only enables delivery on the phone side;
                        // the CCCD write below asks the device itself to send notifications.
                        this.gatt.setCharacteristicNotification(characteristicUI, true);
                        BluetoothGattDescriptor descriptorUI = characteristicUI.getDescriptor(Constants.CCCD);
                        // Without a CCCD descriptor the write is skipped, but the flow still goes
                        // on to the info reads.
                        if (descriptorUI != null) {
                            descriptorUI.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            this.callback.connectService.bleManager.writeDescriptor(this.gatt.getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, Constants.CCCD, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }

                        BluetoothGattService sysInfoService = this.gatt.getService(Constants.SYSINFO_SERVICE_UUID);
                        if (sysInfoService != null) {
                            // The shared state changes before the reads go out, so their results
                            // arrive under the reading-info state.
                            this.callback.connectService.connectState = this.callback.connectService.readingInfoState;
                            if (this.callback.connectService.connectionListener != null) {
                                this.callback.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGINFO, null);
                            }

                            // The timeout is armed before any read, so a device that answers none
                            // of them still triggers readingInfoTimeoutTask after
                            // readingInfoTimeoutMs.
                            this.callback.connectService.mainHandler.postDelayed(this.callback.connectService.readingInfoTimeoutTask, this.callback.connectService.readingInfoTimeoutMs);

                            // One read per characteristic: with three characteristics, three reads
                            // are queued through bleManager for this address.
                            for (BluetoothGattCharacteristic characteristic : sysInfoService.getCharacteristics()) {
                                this.callback.connectService.bleManager.readCharacteristic(this.gatt.getDevice().getAddress(), Constants.SYSINFO_SERVICE_UUID, characteristic.getUuid());
                            }
                        } else {
                            // In this case the state, listener and timeout are all left untouched.
                            LogUtils.e("tag", "sysInfo null");
                        }
                    }
                } else {
                    this.callback.connectService.onDisconnected(this.gatt.getDevice().getAddress());
                    this.callback.connectService.bleManager.disconnect(this.gatt.getDevice().getAddress());
                }
            }

        }
    }
}
