/*
 * Runs a firmware update for a beacon that is already connected. startOTA stores the context,
 * connection, firmware file and listener in the singleton. It then asks the connection handler to
 * switch the device to DFU mode, arms a 25 s timeout and starts scanning. An OTA advertisement
 * whose service data carries the connected device's MAC stops the scan and starts the Nordic DFU
 * service on the advertising device. DFU progress callbacks are then mapped to OTAState changes
 * and percent values for the caller's MtDfuListener. Every later step reads the fields startOTA
 * sets, so startOTA must come first.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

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

public class MTOTAManager {

    private MTConnectionHandler connectionHandler;

    /**
     * Created lazily by getInstance with double-checked locking; volatile makes the fully built
     * object visible to other threads.
     */
    private static volatile MTOTAManager instance;

    private Context context;

    private boolean otaRunning;

    /**
     * The no-argument Handler binds to the Looper of the thread that first calls getInstance, so
     * the timeout runs on that thread, which must have a Looper.
     */
    private Handler handler = new Handler();

    private MtDfuListener dfuListener;

    private BluetoothGatt gatt;

    private Uri firmwareUri;

    private MTOTAManager() {
    }

    public static MTOTAManager getInstance() {
        if (instance == null) {
            synchronized (MTOTAManager.class) {
                if (instance == null) {
                    instance = new MTOTAManager();
                }
            }
        }
        return instance;
    }

    /**
     * Fires error 63003 if no matching OTA advertisement arrives within 25 s of startOTA, and stops
     * the scan so that a later advertisement starts no DFU. It is cancelled once a match is found.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            stopScan();
            dfuListener.onError(new MTException(63003, "enable dfu time out"));
        }
    };

    private void startScan() {
        // Set before the scan begins so that the earliest scan result can already match.
        otaRunning = true;
        MTCentralManager.getInstance(context).startScanInternal(scanListener);
    }

    private void stopScan() {
        otaRunning = false;
        MTCentralManager.getInstance(context).stopScanInternal();
    }

    private ScanResultListener scanListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Every frame type except FrameOTA is ignored.
            FrameType type = FrameUtils.getFrameType(scanRecord);
            switch (type) {
                case FrameOTA:
                    onOtaAdvertisement(device, scanRecord);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The match compares against the address of the device behind the stored gatt, not the device
     * that sent the advertisement; DFU is then started on the sender's address and name.
     */
    private void onOtaAdvertisement(BluetoothDevice device, byte[] scanRecord) {
        JSONObject json = Tools.decodeAdvData(scanRecord);
        try {
            // getString throws JSONException when the key is missing; the exception is caught
            // below and the advertisement ignored. Data shorter than 20 characters is dropped
            // because substring(8, 20) needs those characters.
            String serviceData = json.getString("serviceData");
            if (serviceData == null || serviceData.length() < 20) {
                return;
            }
            String mac = gatt.getDevice().getAddress();
            mac = mac.replaceAll(":", "").toString();
            StringBuilder macNew = new StringBuilder();
            // Reverses the byte order of the MAC by taking two-character pairs from the end. For
            // example, "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" and then "FFEEDDCCBBAA". The
            // result is compared, ignoring case, with service data characters 8 to 19.
            for (int i = 0; i < mac.length(); i += 2) { // 小端字符串需要交换内容
                macNew.append(mac.substring(mac.length() - i - 2, mac.length() - i));
            }
            if (macNew.toString().equalsIgnoreCase(serviceData.substring(8, 20))) {
                // Only a match while the scan still runs starts DFU. A match that was already
                // queued when the scan stopped, by an earlier match or the timeout, is dropped.
                if (otaRunning) {
                    stopScan();
                    // Cancelling the timeout here keeps it from reporting 63003 after DFU has
                    // begun.
                    handler.removeCallbacks(timeoutTask);
                    LogUtils.e("startota");
                    startDfu(device.getAddress(), device.getName());
                }
            }
        } catch (JSONException e) {

        }
    }

    /**
     * The progress listener is registered before the service starts so that early events are not
     * missed. It is unregistered when the DFU completes, aborts or fails.
     */
    private void startDfu(String mac, String name) {


        DfuServiceListenerHelper.registerProgressListener(context, dfuProgressListener);
        // Keeps the bond, shows no DFU notification, and takes the firmware as a zip URI.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                .setDeviceName(name)
                .setKeepBond(true)
                .setDisableNotification(true);
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(firmwareUri);
        starter.start(context, DfuService.class);
        // The notification channel is created only on Android 8.0 and later, the versions that
        // have notification channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
    }

    /**
     * Reports the enabling-DFU state before any check, so a failing call gives that state followed
     * by an error. A null firmware URI or empty path gives 63000, and a missing GATT gives 63001.
     * Both return before the timeout, the mode switch or the scan starts.
     */
    public void startOTA(final Context context, MTConnectionHandler connectionHandler, Uri firmwarePath, MtDfuListener listener) {
        this.connectionHandler = connectionHandler;
        this.dfuListener = listener;
        this.firmwareUri = firmwarePath;
        listener.onOTAStateChanged(OTAState.OTAStateEnablingDfuMode);
        this.context = context;
        this.gatt = connectionHandler.getBluetoothGatt();
        if (firmwarePath == null || "".equals(firmwarePath.getPath())) {
            listener.onError(new MTException(63000, "filePath null"));
            return;
        }

        if (gatt == null) {
            listener.onError(new MTException(63001, "mac null"));
            return;
        }

        // The timeout is armed before the mode-switch write and the scan, so it covers the whole
        // wait for the OTA advertisement.
        handler.postDelayed(timeoutTask, 25000);
        connectionHandler.startOta(context, new WriteOTAListener() {
            @Override
            public void onWriteOTA(boolean success) {
            }
        });
        startScan();

    }

    /**
     * Maps Nordic DFU events onto the caller's listener. Starting, uploading, validating and
     * disconnecting become OTAState changes, and progress passes only the percent. The connecting,
     * connected, enabling and disconnected events are only logged.
     */
    private DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            LogUtils.e("onDeviceConnecting");
            if (dfuListener != null) {

            }
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            LogUtils.e("onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            LogUtils.e("onDfuProcessStarting");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateStarting);
            }
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            LogUtils.e("onDfuProcessStarted");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateUploading);
            }

        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            LogUtils.e("onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            LogUtils.e("onProgressChanged");
            if (dfuListener != null) {
                dfuListener.onProgressChanged(percent);
            }
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            LogUtils.e("onFirmwareValidating");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateValidating);
            }
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            LogUtils.e("onDeviceDisconnecting");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateDisconnecting);
            }
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            LogUtils.e("onDeviceDisconnected");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            // otaInProgress is reset and this listener unregistered on completion, abort and error
            // alike.
            connectionHandler.otaInProgress = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("onDfuCompleted");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateCompleted);
            }

            // Only completion clears dfuListener; after abort or error it stays set until the next
            // startOTA replaces it.
            dfuListener = null;
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            connectionHandler.otaInProgress = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("onDfuAborted");
            if (dfuListener != null) {
                dfuListener.onOTAStateChanged(OTAState.OTAStateAborted);
            }
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            connectionHandler.otaInProgress = false;
            DfuServiceListenerHelper.unregisterProgressListener(context, this);
            LogUtils.e("onError");
            if (dfuListener != null) {
                // Every DFU error reaches the caller as 63003, the same code the timeout uses;
                // error, errorType and message are not forwarded.
                dfuListener.onError(new MTException(63003, "Error"));
            }
        }
    };
}
