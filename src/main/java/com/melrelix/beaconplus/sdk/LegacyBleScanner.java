/*
 * Runs the older adapter-level LE scan as a singleton and passes each found device, its RSSI and
 * raw advertisement bytes to the current ScanResultListener. getInstance must run first to store
 * the application context. startScan and stopScan both get the adapter from that context and pass
 * the same callback object, which lets stopScan end the scan startScan began. No filters are
 * applied, so every advertisement is reported.
 */
package com.melrelix.beaconplus.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

@SuppressLint("MissingPermission")
public class LegacyBleScanner {

    private static volatile LegacyBleScanner instance;
    private static Context appContext;
    private ScanResultListener resultListener;

    public static LegacyBleScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (LegacyBleScanner.class) {
                if (instance == null) {
                    // Only the first caller's context is kept; later arguments are ignored.
                    appContext = context.getApplicationContext();
                    instance = new LegacyBleScanner();
                }
            }
        }
        return instance;
    }


    /**
     * 开始扫描 低功耗蓝牙设备
     */
    public void startScan() {
        BluetoothManager mBluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        // With no adapter, nothing starts and the listener is never told.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * 停止扫描 低功耗蓝牙设备
     */
    public void stopScan() {
        BluetoothManager mBluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter != null && leScanCallback != null) {
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }
    }


    /**
     * Created once with the instance, so start and stop use the same object; results are dropped
     * while resultListener is null.
     */
    public BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (resultListener != null) {
                resultListener.onScanResult(device, rssi, scanRecord);
            }
        }
    };

    public void setResultListener(ScanResultListener resultListener) {
        this.resultListener = resultListener;
    }
}
