/*
 * Wraps the platform BLE scanner as a process-wide singleton. getInstance must run first because
 * it stores the application context that startScan and stopScan use to reach the adapter. The
 * constructor builds the filter list once, by platform level. startScan passes that list and a
 * low-latency settings object to the system scanner along with one shared callback. Each single or
 * batched result goes to the current ScanResultListener as device, RSSI and raw advertisement
 * bytes, and failures pass their error code on.
 */
package com.melrelix.beaconplus.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressLint("MissingPermission")
public class BleScanner {
    @SuppressLint("StaticFieldLeak")
    private static volatile BleScanner instance;
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;
    /**
     * An advertisement is reported if it matches any one entry in this list.
     */
    private List<ScanFilter> filters = new ArrayList<>();
    /**
     * Set by startScan and reused by stopScan; while it is null, stopScan does nothing.
     */
    private BluetoothLeScanner scanner;
    /**
     * Read on every callback without locking; when null, results and failures are dropped.
     */
    private ScanResultListener resultListener;
    /**
     * One shared instance, so stopScan can end exactly the scan that startScan began.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (null != resultListener)
                resultListener.onScanResult(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());

        }

        /**
         * Callback when batched results are delivered.
         * @param results List of scan results that are previously scanned.
         */
        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            LogUtils.d("onBatchScanResults");
            // Each entry in a batch is forwarded one by one, the same way onScanResult forwards a
            // single result.
            for (int i = 0; i < results.size(); i++) {

                ScanResult mscanResult = results.get(i);
                if (null != resultListener)
                    resultListener.onScanResult(mscanResult.getDevice(), mscanResult.getRssi(), mscanResult.getScanRecord().getBytes());
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            LogUtils.e("扫描失败 errorCode " + errorCode);
            if (null != resultListener)
                resultListener.onScanFailed(errorCode);
        }
    };


    public static BleScanner getInstance(Context context) {
        if (instance == null) {
            synchronized (BleScanner.class) {
                if (instance == null) {
                    // Only the first call's context is kept; later calls ignore their argument.
                    appContext = context.getApplicationContext();
                    instance = new BleScanner();
                }
            }
        }
        return instance;
    }


    private BleScanner() {
        // From level 28 nine filters are installed: six service UUIDs, two manufacturer IDs whose
        // empty data pattern accepts any payload, and one exact device name. At level 27 the list
        // is replaced by a single empty filter, and below 27 it stays empty.
        if (Build.VERSION.SDK_INT >= 28) {
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb")).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffe1-0000-1000-8000-00805f9b34fb")).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fe6f-0000-1000-8000-00805f9b34fb")).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000ffaa-0000-1000-8000-00805f9b34fb")).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff2-0000-1000-8000-00805f9b34fb")).build());
            filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString("0000fff1-0000-1000-8000-00805f9b34fb")).build());

            //过滤出Beacon
            filters.add(new ScanFilter.Builder().setManufacturerData(0x004c, new byte[]{}).build());

            filters.add(new ScanFilter.Builder().setManufacturerData(0x4D41, new byte[]{}).build());

            filters.add(new ScanFilter.Builder().setDeviceName("OTA-MBP").build());

        } else if (Build.VERSION.SDK_INT >= 27) {

            //不过滤
            filters = Collections.singletonList(new ScanFilter.Builder().build());

        }
    }


    /**
     * 开始扫描 低功耗蓝牙设备
     */
    public void startScan() {
        // The adapter is looked up again on every start rather than kept in a field.
        BluetoothManager mBluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        ScanSettings.Builder builder = new ScanSettings.Builder();
/*
      SCAN_MODE_LOW_POWER：低功耗的扫描模式，这是默认的扫描模式
      SCAN_MODE_BALANCED：平衡的扫描模式，将在功耗和扫描结果的立即交付之间而平衡的折中方案
      SCAN_MODE_LOW_LATENCY：以最高的占空比进行高扫描模式。如果应用程序在前台运行，则建议使用此功能。
  */
        boolean isSupport = bluetoothAdapter.isOffloadedScanBatchingSupported();

        //构造者设计模式   给属性赋值  再把这些赋值 给同一个Builder
        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);//扫描模式
        builder.setReportDelay(0L);//回调延迟时间,0的话每扫描到一个设备就立即回调,否则阶段性回调扫描到的设备列表(单位ms)

        // Match mode and callback type are only set from level 23, hence the guard.
        if (Build.VERSION.SDK_INT >= 23) {
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);// 不设置的话会默认使用此模式,此模式下设备更易匹配
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);// 设置不同匹配阶段的回调(扫描发现、失去),默认为第一次发现匹配回调
        }
        // The legacy and PHY options need level 26; with legacy off, extended advertisements are
        // reported too.
        if (Build.VERSION.SDK_INT >= 26) {
            builder.setLegacy(false); //设置扫描广播是否是Legancy，如果设置为True，ScanRecord 只会返回Legacy（ADV_IND, ADV_SCAN_IND, ADV_DIRECT_ID）广播
            builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);//  扫描PHY ，默认是1M
        }
        ScanSettings scanSettings = builder.build();//Contructs ScanSettings object with specified values

        //唯一的异步回调接口
        scanner = bluetoothAdapter.getBluetoothLeScanner();
        // The scanner is null while Bluetooth is off; then no scan starts and the listener is not
        // told.
        if (null != scanner)
            scanner.startScan(filters, scanSettings, scanCallback);
    }


    public void stopScan() {
        BluetoothManager mBluetoothManager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
        // Falls back to the default adapter when the manager returns none.
        if (null == bluetoothAdapter) bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // If no adapter is found, state stays STATE_ON and the stop is still attempted.
        int state = BluetoothAdapter.STATE_ON;
        if (bluetoothAdapter != null)
            state = bluetoothAdapter.getState();
        // Stopping is attempted only when startScan obtained a scanner and the adapter reports
        // STATE_ON.
        if (null != scanner && state == BluetoothAdapter.STATE_ON) {
            scanner.stopScan(scanCallback);
        }
    }

    public void setResultListener(ScanResultListener resultListener) {
        // A new listener takes effect on the next callback; null silences results but keeps the
        // scan running.
        this.resultListener = resultListener;
    }

}
