package com.melrelix.beaconplus.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCentralManagerListener;
import com.melrelix.beaconplus.sdk.interfaces.OnBluetoothStateChangedListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.receivers.BluetoothChangedReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * Use this class to detect peripheral device.
 *
 * Provide some methods to start/stop scan, top level management of active peripheral, and classes for representing discovered peripherals.
 */
public class MTCentralManager extends Observable {

    /**
     * The singleton keeps the Context from its first getInstance call for the life of the process.
     * Contexts passed to later calls are ignored.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile MTCentralManager instance;
    /**
     * Holds only peripherals whose first scan record parsed. This list is handed to the listener
     * on every callback.
     */
    private final List<MTPeripheral> peripherals = new ArrayList<>();
    /**
     * Keyed by lowercase MAC without colons. Every recognised first sighting is stored here, even
     * when its parse failed and it never entered the list.
     */
    private final Map<String, MTPeripheral> peripheralMap = new HashMap<>();
    /**
     * Scan results are applied on the main looper, so the map and list are only touched from that
     * one thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    private Context context;
    private OnBluetoothStateChangedListener bluetoothStateListener;
    private MTCentralManagerListener listener;
    private boolean scanning;
    private BluetoothChangedReceiver bluetoothChangedReceiver;

    private MTCentralManager(Context context) {
        this.context = context;
    }

    /**
     * Can be called from any thread, because the work is re-posted to the main looper.
     */
    final void handleScanResult(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Normalises the key, e.g. "AA:BB:CC:DD:EE:FF" becomes "aabbccddeeff". setMac
                // still stores the raw address.
                String mac = device.getAddress().replace(":", "").toLowerCase().trim();
                if (!peripheralMap.containsKey(mac)) {
                    FrameType frameType = FrameUtils.getFrameType(scanRecord);
                    MTPeripheral peripheral;
                    // Only the frame types listed below create a peripheral. Any other type
                    // returns without a map entry, so the next record from that MAC is treated as
                    // new again.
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
                        case FrameSixAxis:
                        case FrameMAG:
                        case FrameAP:
                        case FrameVibration:
                        case FramePhotoresistance:
                        case FrameTamperProof:
                        case FrameInfo:
                        case FrameAltBeacon:
                        case FrameLeakage:
                        case FrameGInfo:
                        case FrameAutoclaveCycles:
                            peripheral = new MTPeripheral();
                            peripheral.mMTFrameHandler.setRssi(rssi);
                            peripheral.mMTFrameHandler.setMac(device.getAddress());
                            long now = System.currentTimeMillis();
                            peripheral.mMTFrameHandler.setLastUpdate(now);
                            // A first sighting has no earlier timestamp, so a fixed interval is
                            // stored instead of a measured one.
                            peripheral.mMTFrameHandler.setScanInterval(10001);
                            // An info frame marks the device as not connectable and a config
                            // frame as connectable. Other first frames leave the handler's default
                            // in place.
                            if (frameType == FrameType.FrameInfo) {
                                peripheral.mMTFrameHandler.setConnectable(false);
                            } else if (frameType == FrameType.FrameConfig) {
                                peripheral.mMTFrameHandler.setConnectable(true);
                            }
                            // A record that fails to parse keeps the peripheral out of the list.
                            // It is still put in the map, so later records update it but never add
                            // it.
                            if (peripheral.mMTFrameHandler.handleAdvData(scanRecord)) {
                                peripherals.add(peripheral);
                            }
                            peripheralMap.put(mac, peripheral);
                            // The callback is skipped when no listener is set or after stopScan.
                            // State is updated either way.
                            if (listener == null || !scanning) return;
                            break;
                        default:
                            return;
                    }
                } else {
                    MTPeripheral peripheral = peripheralMap.get(mac);
                    if (peripheral == null) return;

                    FrameType frameType = FrameUtils.getFrameType(scanRecord);
                    // Config frames mark the device connectable and info frames mark it not
                    // connectable. Unknown frames are dropped before any field changes, and every
                    // other type just updates the fields.
                    switch (frameType) {
                        case FrameConfig:
                            peripheral.mMTFrameHandler.setConnectable(true);

                            break;
                        case FrameInfo:
                            peripheral.mMTFrameHandler.setConnectable(false);
                            break;
                        case FrameUnknown:
                            return;
                    }
                    peripheral.mMTFrameHandler.setRssi(rssi);
                    peripheral.mMTFrameHandler.setMac(device.getAddress());
                    long now = System.currentTimeMillis();
                    long last = peripheral.mMTFrameHandler.getLastUpdate();
                    // Time since the previous sighting in milliseconds. For example, last = 1000
                    // and now = 3500 gives 2500.
                    int intervalTime = (int) (now - last);
                    peripheral.mMTFrameHandler.setScanInterval(intervalTime);
                    peripheral.mMTFrameHandler.setLastUpdate(now);
                    // On updates the parse result is ignored, so the peripheral stays in or out of
                    // the list as decided on first sighting.
                    peripheral.mMTFrameHandler.handleAdvData(scanRecord);
                    if (listener == null || !scanning) return;
                }
                // Passes the live list itself, so the listener sees later additions made on the
                // main thread.
                listener.onScanedPeripheral(peripherals);
            }
        });
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(device, rssi, scanRecord);
        }
    };

    /**
     * Scanner results go through this dispatcher, which posts them back into handleScanResult.
     */
    private final ScanResultListener scanResultListener = new ScanResultDispatcher(this);

    /**
     * Get the shared instance of MTCentralManager.
     *
     * @param context the Context of application.
     * @return MTCentralManager instance.
     */
    public static MTCentralManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MTCentralManager.class) {
                if (instance == null) {
                    instance = new MTCentralManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Check if is scanning bluetooth devices.
     *
     * @return {@code true} represent is scanning. {@code false} represent not.
     */
    public boolean isScanning() {
        return scanning;
    }

    /**
     * Check bluetooth status specify by the context.
     *
     * @param context the Context to check bluetooth.
     * @return the status of bluetooth. @see {@link com.melrelix.beaconplus.sdk.enums.BluetoothState} enum for more info.
     */
    public BluetoothState getBluetoothState(Context context) {
        // Devices without the BLE feature are reported before any adapter lookup.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return BluetoothState.BluetoothStateNotSupported;
        }

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        // A missing adapter is reported as powered off, not as unsupported.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return BluetoothState.BluetoothStatePowerOff;
        } else {
            return BluetoothState.BluetoothStatePowerOn;
        }
    }

    /**
     * Set listener to listening bluetooth changed event.
     *
     * @param listener the listener to set.
     */
    public void setBluetoothChangedListener(OnBluetoothStateChangedListener listener) {
        this.bluetoothStateListener = listener;
    }

    /**
     * Get {@link OnBluetoothStateChangedListener} associated with this object.
     *
     * @return listener assiciated.
     */
    public OnBluetoothStateChangedListener getOnBluetoothStateChangedListener() {
        return bluetoothStateListener;
    }

    /**
     * Set listener to listening peripheral changed event.
     *
     * @param listener the listener to set.
     * @see MTCentralManagerListener
     */
    public void setMTCentralManagerListener(MTCentralManagerListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a bluetooth scan. Results will be delivered through {@link MTCentralManagerListener}
     * specified.
     */
    public void startScan() {
        // A second start while scanning only logs, so the scanner is never started twice through
        // this path.
        if (scanning) {
            Log.e("MTCentralManager", context.getString(R.string.tips_start_scan));
            return;
        }
        scanning = true;
        // Below API 21 the legacy scanner is used; otherwise BleScanner is used. stopScan must
        // pick the same one by the same test.
        if (Build.VERSION.SDK_INT < 21) {
            LegacyBleScanner legacyBleScanner = LegacyBleScanner.getInstance(context);
            legacyBleScanner.setResultListener(scanResultListener);
            legacyBleScanner.startScan();
        } else {
            BleScanner bleScanner = BleScanner.getInstance(context);
            bleScanner.setResultListener(scanResultListener);
            bleScanner.startScan();
        }
    }

    /**
     * Stops an ongoing bluetooth device scan.
     */
    public void stopScan() {
        if (!scanning) {
            Log.e("MTCentralManager", context.getString(R.string.tips_stop_scan));
            return;
        }
        scanning = false;
        if (Build.VERSION.SDK_INT < 21) {
            LegacyBleScanner.getInstance(context).stopScan();
        } else {
            BleScanner.getInstance(context).stopScan();
        }
    }

    /**
     * Start connect service for BLE communication.
     *
     * @return {@code true} if connect service start success.
     */
    public boolean startService() {
        // Binding is asynchronous. connectService stays null until onServiceConnected runs, and
        // connect calls made before then do nothing.
        Intent serviceIntent = new Intent(context, ConnectService.class);
        return bound = context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stop connect service when no BLE communication work or need to be done.
     */
    public void stopService() {
        // Unbinds once for each successful startService, delivered or not; connect calls after
        // this do nothing.
        if (bound) {
            bound = false;
            context.unbindService(serviceConnection);
            connectService = null;
        }
    }

    /**
     * Register a bluetooth change broadcast to listening the status of bluetooth changed.
     */
    public void registerBleChangeBroadcast() {
        // Registers at most once, on the application context. The unregister call must use that
        // same context.
        if (bluetoothChangedReceiver == null) {
            bluetoothChangedReceiver = new BluetoothChangedReceiver();
            IntentFilter fiter = new IntentFilter();
            fiter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            context.getApplicationContext().registerReceiver(bluetoothChangedReceiver, fiter);
        }
    }

    /**
     * Unregister the bluetooth changed broadcast. Need to be called when broadcast is no longer necessary.
     */
    public void unRegisterBleChangeBroadcast() {
        if (bluetoothChangedReceiver != null) {
            context.getApplicationContext().unregisterReceiver(bluetoothChangedReceiver);
            // Cleared so a later register call creates and registers a fresh receiver.
            bluetoothChangedReceiver = null;
        }
    }


    private ConnectService connectService;
    private boolean bound;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ConnectService.ConnectBinder connectBinder = (ConnectService.ConnectBinder) service;
            // This is the only place connectService is set; stopService clears it.
            connectService = connectBinder.getService(); // Get connectService instance
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Connect peripheral with callback.
     *
     * @param peripheral the peripheral to connect.
     * @param listener   the connection listener to get connection callback of the connection.
     * @see ConnectionStatueListener
     */
    public void connect(MTPeripheral peripheral, ConnectionStatueListener listener) {
        // Without a bound service the request is dropped and the listener is never called.
        LogUtils.e("mService == null " + (connectService == null));
        if (connectService != null) {
            connectService.connect(peripheral, listener);
        }
    }

    /**
     * Disconnect peripheral.
     *
     * @param peripheral the peripheral to disconnect.
     */
    public void disconnect(MTPeripheral peripheral) {
        if (connectService != null) {
            connectService.disconnect(peripheral);
        }
    }

    /**
     * Get the peripheral associated with mac address. null if no peripheral associated with mac found.
     *
     * @param mac the mac address to find peripheral.
     * @return {@link MTPeripheral} object or {@code null}, indicate peripheral found and null if no peripheral associated with mac found.
     */
    public MTPeripheral getConnectedMTPeripheral(String mac) {
        // A null MAC returns null without querying the service.
        if (mac == null) return null;
        if (connectService != null) {
            return connectService.getPeripheral(mac);
        }
        return null;
    }

    @SuppressLint("ObsoleteSdkInt")
    public void scanDfuDevice(ScanResultListener listener) {
        // Points the shared scanner at the caller's listener instead of the manager's dispatcher.
        // The scanning flag is not changed, so startScan and stopScan still use their own state.
        if (Build.VERSION.SDK_INT < 21) {
            LegacyBleScanner legacyBleScanner = LegacyBleScanner.getInstance(context);
            legacyBleScanner.setResultListener(listener);
            legacyBleScanner.startScan();
        } else {
            BleScanner bleScanner = BleScanner.getInstance(context);
            bleScanner.setResultListener(listener);
            bleScanner.startScan();
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public void stopScanDfuDevice() {
        if (Build.VERSION.SDK_INT < 21) {
            LegacyBleScanner.getInstance(context).stopScan();
        } else {
            BleScanner.getInstance(context).stopScan();
        }
    }

    /**
     * Clear peripherals is being found.
     */
    public void clear() {
        // Refused while scanning, so the list and map are only emptied together after stopScan.
        if (scanning) {
            Log.e("MTCentralManager", context.getString(R.string.tips_clear));
            return;
        }
        peripherals.clear();
        peripheralMap.clear();
    }
}
