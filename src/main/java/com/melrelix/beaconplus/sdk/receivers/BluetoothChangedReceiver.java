/*
 * Turns system Bluetooth adapter state broadcasts into power-on or power-off callbacks on the
 * listener held by the MTCentralManager singleton. Each broadcast reads the adapter's current
 * enabled flag instead of the state extra in the intent. Intermediate states such as turning on or
 * turning off therefore arrive as power-off, and only a fully enabled adapter reports power-on.
 */
package com.melrelix.beaconplus.sdk.receivers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;

public class BluetoothChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any broadcast other than an adapter state change is ignored.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();
            if (btAdapter.isEnabled()) {
                // The listener is looked up again on each broadcast, so a listener set or cleared
                // later takes effect at once. When no listener is set, the event is dropped.
                OnBluetoothStateChangedListener onBluetoothStateChangedListener = MTCentralManager.getInstance(context.getApplicationContext()).getOnBluetoothStateChangedListener();
                if (onBluetoothStateChangedListener != null)
                    onBluetoothStateChangedListener.onStateChanged(BluetoothState.BluetoothStatePowerOn);
            } else {
                OnBluetoothStateChangedListener onBluetoothStateChangedListener = MTCentralManager.getInstance(context.getApplicationContext()).getOnBluetoothStateChangedListener();
                if (onBluetoothStateChangedListener != null)
                    onBluetoothStateChangedListener.onStateChanged(BluetoothState.BluetoothStatePowerOff);
            }

        }
    }
}
