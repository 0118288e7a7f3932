/*
 * Declares GATT event callbacks that mirror Android's BluetoothGattCallback methods of the same
 * names, so one implementer can receive connection, discovery, read, write, notification, MTU and
 * RSSI events.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface GattCallback {
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    /**
     * Carries no status argument; the new value is read from the characteristic.
     */
    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onMtuChanged(BluetoothGatt gatt, int mtu, int status);

    /**
     * Unlike the platform callback, this takes no status argument.
     */
    void  onReadRemoteRssi(BluetoothGatt gatt,int rssi);

    void onReliableWriteCompleted(BluetoothGatt gatt, int status);
}
