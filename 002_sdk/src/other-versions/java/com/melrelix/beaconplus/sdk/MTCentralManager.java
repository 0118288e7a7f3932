package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.scanner.LegacyScanner;
import com.melrelix.beaconplus.sdk.scanner.LollipopScanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ExecutorService;

/**
 * Central Manager for bluetooth devices, including scanning, connecting.
 */
public class MTCentralManager extends Observable {
    private List<MTPeripheral> peripherals = new ArrayList<>();
    private Map<String, MTPeripheral> peripheralsByAddress = new HashMap<>();
    private ScanResultListener scanResultListener = new ScanResultForwarder(this);

    private static Context appContext;

    Handler handler = new Handler();

    private volatile boolean scanning;

    private MTCentralManagerListener mtCentralManagerListener;
    private OnBluetoothStateChangedListener bluetoothChangedListener;

    private ConnectService connectService;
    private boolean serviceBound;

    private static volatile MTCentralManager instance;

    /**
     * Only the first call's application context is kept in the static appContext, and every
     * scanner and bindService call uses it. Later calls ignore their argument. The Handler field is
     * also created here, so the first caller's thread must have a Looper.
     */
    public static MTCentralManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MTCentralManager.class) {
                if (instance == null) {
                    appContext = context.getApplicationContext();
                    instance = new MTCentralManager();
                }
            }
        }
        return instance;
    }

    /**
     * Specific bluetooth state, such as power off or not support
     *
     * @param context The Context
     * @return {@link BluetoothState}
     */
    public BluetoothState getBluetoothState(Context context) {
        PackageManager pm = context.getPackageManager();
        // device does not support bluetooth low energy
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Checked before the adapter is touched. A device without BLE never reaches the
            // BluetoothManager lookup.
            return BluetoothState.BluetoothStateNotSupported;
        }

        BluetoothAdapter mBluetoothApapter = ((BluetoothManager) context.getSystemService(Context
                .BLUETOOTH_SERVICE)).getAdapter();

        // A null adapter is reported as powered off, not as unsupported.
        if (mBluetoothApapter != null && mBluetoothApapter.isEnabled()) {
            return BluetoothState.BluetoothStatePowerOn;
        }
        return BluetoothState.BluetoothStatePowerOff;
    }

    /**
     * set the listener of bluetooth state changes
     *
     * @param l the listener of bluetooth changed
     */
    public void setBluetoothChangedListener(OnBluetoothStateChangedListener l) {
        bluetoothChangedListener = l;
    }

    /**
     * get the listener of bluetooth state changes
     *
     * @return {@link OnBluetoothStateChangedListener}
     */

    public OnBluetoothStateChangedListener getOnBluetoothStateChangedListener() {
        return bluetoothChangedListener;
    }

    /**
     * set central manager listener, listen the new scaned device.
     *
     * @param l The listener of central manager
     */
    public void setMTCentralManagerListener(MTCentralManagerListener l) {
        mtCentralManagerListener = l;
    }

    /**
     * start scanning bluetooth devices.
     */
    public void startScan() {
        // The flag is set before the scanner starts, so the earliest results already reach the
        // listener.
        scanning = true;
        if (Build.VERSION.SDK_INT < 21) {
            LegacyScanner instance = LegacyScanner.getInstance(appContext);
            instance.prepare();
            instance.startScan(scanResultListener);
        } else {
            LollipopScanner instance = LollipopScanner.getInstance(appContext);
            instance.prepare();
            instance.startScan(scanResultListener);
        }
    }

    /**
     * stop scanning bluetooth devices.
     */
    public void stopScan() {
        // Clearing the flag first also silences results that are already queued but not yet
        // processed.
        scanning = false;
        if (Build.VERSION.SDK_INT < 21) {
            LegacyScanner instance = LegacyScanner.getInstance(appContext);
            instance.stopScan();
        } else {
            LollipopScanner instance = LollipopScanner.getInstance(appContext);
            instance.stopScan();
        }
    }

    /**
     * start the connect service which can connect bluetooth devices and communicate with them.
     * You can stop it by call stopService in MTCentralManager.
     *
     * @return Return true if the connection is being established.
     */
    public boolean startService() {
        Intent serviceIntent = new Intent(appContext, ConnectService.class);
        serviceBound = appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        return serviceBound;
    }

    /**
     * after using the {@link ConnectService}, call it to stop the service
     */
    public void stopService() {
        // Unbinds whatever startService bound, also a bind whose onServiceConnected has not run
        // yet. Connect and disconnect do nothing again until the next startService.
        if (serviceBound) {
            appContext.unbindService(serviceConnection);
            serviceBound = false;
            connectService = null;
        }
    }

    /**
     * connect to the mtPeripheral
     *
     * @param mtPeripheral     The object of bluetooth device.
     * @param connectListener The listener of connecting.
     */

    public void connect(MTPeripheral mtPeripheral, ConnectionStatueListener connectListener) {
        if (connectService != null) {
            connectService.connect(mtPeripheral, connectListener);
        }
    }

    /**
     * disconnect the mtPeripheral
     *
     * @param mtPeripheral The object of bluetooth device.
     */
    public void disconnect(MTPeripheral mtPeripheral) {
        if (connectService != null) {
            connectService.disconnect(mtPeripheral);
        }
    }


    public MTPeripheral getConnectedMTPeripheral(String address) {
        if (address != null && connectService != null) {
            return connectService.getPeripheral(address);
        }
        return null;
    }

    /**
     * start scan device using specified scan result listener.
     *
     * @param listener the scan result listener
     */
    protected void startScanInternal(ScanResultListener listener) {
        if (Build.VERSION.SDK_INT < 21) {
            LegacyScanner instance = LegacyScanner.getInstance(appContext);
            instance.prepare();
            instance.startScan(listener);
        } else {
            LollipopScanner instance = LollipopScanner.getInstance(appContext);
            instance.prepare();
            instance.startScan(listener);
        }
    }

    /**
     * stop scanning using specified scan result listener.
     */
    protected void stopScanInternal() {
        if (Build.VERSION.SDK_INT < 21) {
            LegacyScanner instance = LegacyScanner.getInstance(appContext);
            instance.stopScan();
        } else {
            LollipopScanner instance = LollipopScanner.getInstance(appContext);
            instance.stopScan();
        }
    }

    /**
     * Runs on an executor thread, reached through ScanDispatchTask and ScanListenerNotifier. A
     * device enters the list only after its first recognised frame. Once it is known, FrameUnknown
     * packets are dropped without refreshing its RSSI or timestamp.
     */
    final synchronized void handleScanResult(final BluetoothDevice device, int rssi, byte[] advData) {
        String address = device.getAddress();

        if (peripheralsByAddress.containsKey(address)) {
            MTPeripheral peripheral = peripheralsByAddress.get(address);
            FrameType frameType = FrameUtils.getFrameType(advData);
            switch (frameType) {
                case FrameConfig:
                    // Records that a config frame was seen, then falls through to the normal
                    // update so RSSI and time are still refreshed.
                    peripheral.mMTFrameHandler.setConfigFrameReceived(true);
                    break;

                case FrameUnknown:
                    return;
            }
            updatePeripheral(peripheral, frameType, address, rssi, advData);
            return;
        }

        FrameType frameType = FrameUtils.getFrameType(advData);
        switch (frameType) {
            case FrameUID:
            case FrameURL:
            case FrameiBeacon:
            case FrameTLM:
            case FrameHTSensor:
            case FrameAccSensor:
            case FrameLightSensor:
            case FrameDeviceInfo:
            case FrameConfig:
            case FramePIRSensor:
            case FrameTVOCSensor:
            case FrameTempSensor:
            case FrameForceSensor:
            case FrameLineBeacon:
                MTPeripheral newMTPeripheral = new MTPeripheral();
                updatePeripheral(newMTPeripheral, frameType, address, rssi, advData);
                peripherals.add(newMTPeripheral);
                peripheralsByAddress.put(address, newMTPeripheral);
                break;
            case FrameUnknown:
                break;
        }
    }

    private void updatePeripheral(MTPeripheral mtPeripheral, FrameType frameType, String address, int rssi,
                                  byte[] advData) {
        mtPeripheral.mMTFrameHandler.setRssi(rssi);
        mtPeripheral.mMTFrameHandler.setMac(address);
        mtPeripheral.mMTFrameHandler.setLastUpdate(System.currentTimeMillis());
        mtPeripheral.mMTFrameHandler.handleFrame(advData, frameType);

        // The listener is gated by the scanning flag, but the peripheral itself is always updated.
        // After stopScan, queued results still change the data without notifying anyone. A copy
        // of the whole list, taken under the lock that guards it, is passed, not just the changed
        // device.
        if (mtCentralManagerListener != null && scanning) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    List<MTPeripheral> list;
                    synchronized (MTCentralManager.this) {
                        list = new ArrayList<>(peripherals);
                    }
                    mtCentralManagerListener.onScanedPeripheral(list);
                }
            });
        }
    }

    /**
     * Clear currently discovered devices which stored in the manager
     */
    public synchronized void clear() {
        peripherals.clear();
        peripheralsByAddress.clear();
    }

    /**
     * onServiceConnected runs asynchronously after bindService. Until then, connect and disconnect
     * do nothing and getConnectedMTPeripheral returns null. The cast to LocalBinder only holds
     * when the service runs in this process.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectService.LocalBinder binder = (ConnectService.LocalBinder) service;
            connectService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * A static nested class holds the manager in an explicit field instead of an implicit outer
     * reference.
     */
    private static class ScanResultForwarder implements ScanResultListener {
        final MTCentralManager centralManager;

        ScanResultForwarder(MTCentralManager centralManager) {
            this.centralManager = centralManager;
        }

        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] advData) {
            // Each result goes first to the handler's thread and then to the shared executor. The
            // listener callback in updatePeripheral is posted back to the handler's thread.
            centralManager.handler.post(new ScanDispatchTask(this, device, rssi, advData));
        }

        static class ScanDispatchTask implements Runnable {
            final ScanResultForwarder forwarder;

            final BluetoothDevice device;
            final int rssi;
            final byte[] advData;

            ScanDispatchTask(ScanResultForwarder forwarder, BluetoothDevice device, int rssi, byte[] advData) {
                this.forwarder = forwarder;
                this.device = device;
                this.rssi = rssi;
                this.advData = advData;
            }

            @Override
            public void run() {
                TaskExecutor taskExecutor = TaskExecutor.getInstance();
                ExecutorService executorService = taskExecutor.getExecutorService();
                executorService.execute(new ScanListenerNotifier(this));
            }

            static class ScanListenerNotifier implements Runnable {
                final ScanDispatchTask task;

                ScanListenerNotifier(ScanDispatchTask task) {
                    this.task = task;
                }

                @Override
                public void run() {
                    task.forwarder.centralManager.handleScanResult(task.device, task.rssi, task.advData);
                }
            }
        }
    };
}
