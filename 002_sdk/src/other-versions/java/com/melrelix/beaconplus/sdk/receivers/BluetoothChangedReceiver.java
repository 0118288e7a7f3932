/*
 * Turns system Bluetooth on/off broadcasts into BluetoothState callbacks. For each state-change
 * broadcast it reads the adapter's current enabled flag and passes PowerOn or PowerOff to the
 * listener held by the shared MTCentralManager instance, if one is set.
 */
package com.melrelix.beaconplus.sdk.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

/**
 * 用于监听手机蓝牙的状态改变
 */
public class BluetoothChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other broadcast action is ignored. The state is taken from the live adapter, not
        // from the intent extras.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // The application context is passed so the singleton lookup does not depend on the
                // receiver's short-lived context.
                MTCentralManager mtCentralManager = MTCentralManager.getInstance(context.getApplicationContext());
                OnBluetoothStateChangedListener onBluetoothStateChangedListener =
                        mtCentralManager.getOnBluetoothStateChangedListener();
                // A listener may never have been registered. In that case the event is dropped,
                // not queued.
                if (onBluetoothStateChangedListener != null) {
                    onBluetoothStateChangedListener.onStateChanged(BluetoothState.BluetoothStatePowerOn);
                }
            } else {
                MTCentralManager mtCentralManager = MTCentralManager.getInstance(context.getApplicationContext());
                OnBluetoothStateChangedListener onBluetoothStateChangedListener =
                        mtCentralManager.getOnBluetoothStateChangedListener();
                if (onBluetoothStateChangedListener != null) {
                    onBluetoothStateChangedListener.onStateChanged(BluetoothState.BluetoothStatePowerOff);
                }
            }
        }
    }
}
