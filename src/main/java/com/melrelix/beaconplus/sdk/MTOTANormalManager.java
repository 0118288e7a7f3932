/*
 * Runs a firmware upgrade through the Nordic DFU library after the device restarts into DFU mode.
 * startOTA stores the connection, listener and firmware file in singleton fields, asks the
 * connection handler to switch the device over, arms a 25 s timeout and starts a DFU scan. Each
 * FrameOTA advertisement goes to matchDfuDevice, which compares its service data with the reversed
 * MAC of the connected device; the first match stops the scan, cancels the timeout and launches
 * DfuService. The library's callbacks then reach progressListener, which turns them into OTAState
 * changes, progress and errors for the caller's listener. All state lives in one instance, so a
 * new startOTA overwrites the state of any upgrade still running.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.services.DfuService;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MTOTANormalManager {
    /**
     * volatile so that the double-checked getInstance publishes a fully built instance.
     */
    private static volatile MTOTANormalManager instance;
    private MTConnectionHandler connectionHandler;
    private Context context;
    private BluetoothGatt gatt;
    /**
     * True only between startDfuScan and stopDfuScan; matchDfuDevice checks it so that scan
     * results arriving after the first match do not start DFU a second time.
     */
    private boolean dfuScanning;
    /**
     * Only one of zipUri and zipPath is used: startDfu prefers zipPath, and the Uri overload of
     * startOTA sets it to null.
     */
    private Uri zipUri;
    private String zipPath;
    private MtDfuListener listener;
    /**
     * Bound to the main looper, so timeoutTask runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Removed only once a matching DFU advertisement is found. It stops the scan, clears isOTA and
     * reports code 63003, the same code used for DFU errors.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopDfuScan();
            connectionHandler.isOTA = false;
            listener.onError(new MTException(63003L, "enable dfu time out"));
        }
    };

    private MTOTANormalManager() {
        LogUtils.e("MTOTAManager_handler", Thread.currentThread().getName());
    }

    public static MTOTANormalManager getInstance() {
        if (instance == null) {
            synchronized (MTOTANormalManager.class) {
                if (instance == null) {
                    instance = new MTOTANormalManager();
                }
            }
        }
        return instance;
    }

    private void startDfuScan() {
        dfuScanning = true;
        MTCentralManager.getInstance(context).scanDfuDevice(scanListener);
    }

    private void stopDfuScan() {
        dfuScanning = false;
        MTCentralManager.getInstance(context).stopScanDfuDevice();
    }

    private void matchDfuDevice(BluetoothDevice device, byte[] rawData) {
        JSONObject dataDic = Tools.decodeAdvData(rawData);
        try {
            String serviceData = dataDic.getString("serviceData");
            // Address of the currently connected device with its colons removed, twelve hex chars.
            String macString = gatt.getDevice().getAddress().replaceAll(":", "");
            LogUtils.e("dana_ota", "macString=" + macString);
            StringBuilder sb = new StringBuilder();
            // Walks from the end two chars at a time, so byte pairs b1 b2 b3 b4 b5 b6 become b6 b5
            // b4 b3 b2 b1 for comparison with service data chars 8..20.
            for (int i = 0; i < macString.length(); i += 2) {
                //here we have to reverse mac
                sb.append(macString.substring(macString.length() - i - 2, macString.length() - i));
            }
            // The length check guards substring(8, 20), and the comparison ignores case, so hex in
            // either case matches.
            if (serviceData != null && serviceData.length() >= 20
                    && sb.toString().equalsIgnoreCase(serviceData.substring(8, 20))) {
                if (dfuScanning) {
                    stopDfuScan();
                    handler.removeCallbacks(timeoutTask);
                    LogUtils.e("dana_ota", "rowe_startota");
                    // DFU targets the address the DFU advertisement came from, since the match is
                    // made on service data rather than on that address.
                    startDfu(device.getAddress(), device.getName());
                }

            }
        } catch (JSONException e) {
        }
    }

    private void startDfu(String mac, String name) {
        LogUtils.e("dana_ota", "update mac=" + mac + ",name=" + name);
        // Registered before the service starts so that its first callbacks are not missed; each
        // end callback in progressListener unregisters it.
        DfuServiceListenerHelper.registerProgressListener(context, progressListener);
        DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                .setDeviceName(name)
                .setKeepBond(true)
                .setDisableNotification(true);

        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        // 300 ms delay the library applies before preparing each data object.
        starter.setPrepareDataObjectDelay(300L);
        LogUtils.e("dana_ota " + zipUri + " filePath " + zipPath);
        // A file path wins over a Uri when both are set.
        if (zipPath != null) starter.setZip(zipPath); else starter.setZip(zipUri);
        starter.start(context, DfuService.class);
        //android 8.0 and upper
        if (Build.VERSION.SDK_INT >= 26) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
    }

    /**
     * Start OTA
     */
    public void startOTA(final Context context, MTConnectionHandler handler, Uri zipUri, MtDfuListener listener) {
        connectionHandler = handler;
        this.listener = listener;
        this.zipUri = zipUri;
        this.zipPath = null;
        // EnablingDfuMode is reported before validation, so a caller can see this state followed
        // directly by error 63000 or 63001.
        listener.onOTAStateChanged(OTAState.OTAStateEnablingDfuMode);
        this.context = context;
        gatt = handler.getGatt();
        // A null Uri or empty path reports 63000 and a missing GATT connection reports 63001; in
        // both cases no scan or timeout is started.
        if (zipUri == null || "".equals(zipUri.getPath())) {
            listener.onError(new MTException(63000L, "filePath null"));
        } else if (gatt == null) {
            listener.onError(new MTException(63001L, "mac null"));
        } else {
            // Gives the device 25 000 ms to appear advertising DFU; matchDfuDevice removes this
            // task on a match, otherwise timeoutTask ends the attempt.
            this.handler.postDelayed(timeoutTask, 1000 * 25);
            // The write result is not used; progress depends only on the scan finding the device
            // before the timeout.
            connectionHandler.updateByOTA(context, new WriteOTAListener() {
                @Override
                public void onWriteOTA(boolean isSuccess) {
                }
            });
            // The scan starts right after the write request, without waiting for its callback.
            startDfuScan();
        }
    }

    /**
     * Start OTA
     */
    public void startOTA(final Context context, MTConnectionHandler handler, String zipPath, MtDfuListener listener) {
        connectionHandler = handler;
        this.listener = listener;
        // zipUri keeps the value an earlier call set, and startDfu ignores it while zipPath is
        // non-null.
        this.zipPath = zipPath;
        listener.onOTAStateChanged(OTAState.OTAStateEnablingDfuMode);
        this.context = context;
        gatt = handler.getGatt();
        if (TextUtils.isEmpty(zipPath)) {
            listener.onError(new MTException(63000L, "filePath null"));
        } else if (gatt == null) {
            listener.onError(new MTException(63001L, "mac null"));
        } else {
            this.handler.postDelayed(timeoutTask, 1000 * 25);
            connectionHandler.updateByOTA(context, new WriteOTAListener() {
                @Override
                public void onWriteOTA(boolean isSuccess) {
                    LogUtils.e("dana_ota", "ota_state onWriteOTA--" + isSuccess);
                }
            });
            startDfuScan();
        }
    }

    private final ScanResultListener scanListener = new ScanResultListener() {
        @Override
        public void onScanResult(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            FrameType type = FrameUtils.getFrameType(scanRecord);
            // Other advertisements seen during the DFU scan are ignored.
            if (type == FrameType.FrameOTA) {
                String OTAMac = device.getAddress();
                LogUtils.e("dana_ota", "deviceMac=" + OTAMac);
                String gattMac = gatt.getDevice().getAddress();
                LogUtils.e("dana_ota", "otaMac=" + gattMac);
                matchDfuDevice(device, scanRecord);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    /**
     * Maps Nordic DFU callbacks to OTAState updates. isOTA on the connection handler is cleared and
     * this listener unregistered on completion, abort or error.
     */
    private final DfuProgressListener progressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtils.e("dana_ota", "onDeviceConnecting");
            if (listener != null) {

            }
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtils.e("onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtils.e("dana_ota", "onDfuProcessStarting");
            if (listener != null) {
                // Starting and Started map to OTAStateStarting and OTAStateUploading.
                listener.onOTAStateChanged(OTAState.OTAStateStarting);
            }
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtils.e("dana_ota", "onDfuProcessStarted");
            if (listener != null) {
                listener.onOTAStateChanged(OTAState.OTAStateUploading);
            }
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtils.e("dana_ota", "onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtils.e("dana_ota", "onProgressChanged");
            if (listener != null) {
                // Only the percentage is forwarded; speed and part counts are dropped.
                listener.onProgressChanged(percent);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtils.e("dana_ota", "onFirmwareValidating");
            if (listener != null) {
                listener.onOTAStateChanged(OTAState.OTAStateValidating);
            }
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtils.e("dana_ota", "onDeviceDisconnecting");
            if (listener != null) {
                listener.onOTAStateChanged(OTAState.OTAStateDisconnecting);
            }
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtils.e("dana_ota", "onDeviceDisconnected");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // All three end callbacks clear isOTA and unregister this listener, but only
            // completion also drops the caller's listener, so later callbacks no longer reach it.
            connectionHandler.isOTA = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("dana_ota", "onDfuCompleted");
            if (listener != null) {
                listener.onOTAStateChanged(OTAState.OTAStateCompleted);
            }
            listener = null;
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            connectionHandler.isOTA = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("dana_ota", "onDfuAborted");
            if (listener != null) {
                listener.onOTAStateChanged(OTAState.OTAStateAborted);
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            connectionHandler.isOTA = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("dana_ota", "onError,message=" + message);
            if (listener != null) {
                // Every library error is reported as 63003 with a fixed message; the library's
                // error code and message reach only the log.
                listener.onError(new MTException(63003L, "Error"));
            }
        }
    };

}
