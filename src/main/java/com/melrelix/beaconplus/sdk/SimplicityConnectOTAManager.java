/*
 * Runs a firmware update over Bluetooth LE across two connections. It reads a firmware file and
 * writes a start command to the control characteristic of the device already connected through the
 * connection handler. It then scans for a device named OTA-MBP and connects to it with its own
 * GATT callback. On that second connection it discovers the OTA service, requests a 247-byte MTU
 * and writes the start command again; once that write is acknowledged, it streams the file to the
 * data characteristic one packet per acknowledged write and ends with an end command. The scan
 * listener, GATT callback and main-thread handler all share the instance fields of one singleton,
 * and states and errors reach the listener through main-thread posts delayed 100 ms.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class SimplicityConnectOTAManager {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile SimplicityConnectOTAManager instance;
    private Context context;
    private MTConnectionHandler connectionHandler;
    private MtDfuListener listener;

    private byte[] firmwareData;

    private BluetoothGattService otaService;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;

    private String filePath;
    private boolean fullOta = false;
    private boolean reliableMode = true;
    private boolean doubleStepUpload = false;

    /**
     * Set from the connection handler's WriteOTAListener; scan results are ignored until it is
     * true.
     */
    private boolean otaReady = false;
    private boolean scanningDfu = false;
    private int retryCount = 0;
    /**
     * Gatt of the original connection, taken in findOtaCharacteristics and closed when the
     * Disconnecting state is reported.
     */
    private BluetoothGatt gatt;

    /**
     * True from onMtuChanged until the start command's ack; it lets onCharacteristicWrite tell
     * that ack apart, and it turns an unexpected ack in that window into 65014.
     */
    private boolean mtuReady = false;

    /**
     * Control opcodes; sendControlCommand picks its delay by comparing the command with these
     * arrays, and onCharacteristicWrite matches acks against them by content.
     */
    private static final byte[] startCommand = {0};
    private static final byte[] endCommand = {3};
    /**
     * Gatt of the OTA-MBP connection, which all data packets and the end command are written
     * through.
     */
    private BluetoothGatt otaGatt;
    private int packetSize = 0;
    /**
     * While set, each successful data-write ack sends the next packet, and any other ack reports
     * 65018.
     */
    private boolean sendingData = false;
    /**
     * Set by the end command's ack so that the Disconnecting state is followed by Completed.
     */
    private boolean completing = false;

    /**
     * Main-thread handler for every timeout and listener callback; the methods below recreate it
     * if it is null.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Index of the first firmware byte of the packet being sent; advanced by packetSize on each
     * ack.
     */
    private int dataOffset = 0;
    private long lastPacketTime = 0;


    /**
     * Creates the shared instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static SimplicityConnectOTAManager getInstance() {
        if (instance == null) {
            synchronized (SimplicityConnectOTAManager.class) {
                if (instance == null) {
                    instance = new SimplicityConnectOTAManager();
                }
            }
        }
        return instance;
    }

    /**
     * Armed for 60 s by startOtaScan and removed once a matching device is found or the scan
     * fails; if it fires, the update ends with 65005.
     */
    private Runnable scanTimeoutTask = () -> {
        connectionHandler.isOTA = false;
        otaReady = false;
        stopScanDfu();
        reportError(65005L, "Scan Ota Device Time Out ! ");
    };

    private ScanResultListener scanResultListener = new ScanResultListener() {
        @Override
        public void onScanResult(BluetoothDevice mtDevice, int rssi, byte[] bytes) {
            // Only a device named OTA-MBP counts, and only once otaReady is set, so earlier
            // advertisements leave the scan running.
            if (mtDevice != null && !TextUtils.isEmpty(mtDevice.getName())) {
                try {
                    if (!"OTA-MBP".equals(mtDevice.getName())) return;
                    if (!otaReady) return;

                    stopScanDfu();
                    completing = false;
                    otaReady = false;
                    if (context != null) {
                        // Waits 3 s on the callback's thread before connecting.
                        Thread.sleep(3000);
                        BaseBleManager.getInstance().connect(context, mtDevice.getAddress(), gattCallback);
                        // A fresh attempt, so the reconnect budget in onConnectionStateChange
                        // starts again from zero.
                        retryCount = 0;
                        if (handler != null) {
                            // Swaps the scan timeout for a 120 s connection timeout, which is
                            // removed by onServicesDiscovered or by the final connection failure.
                            handler.removeCallbacks(scanTimeoutTask);
                            handler.postDelayed(connectTimeoutTask, 120 * 1000);
                        }
                        reportState(OTAState.OTAStateEnablingDfuMode);

                    } else {
                        reportError(65009L, "Connect Ota Device Error");
                    }
                } catch (Exception e) {
                    reportError(65010L, "Error : " + e.getMessage());
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan failure ends the update: the flags are reset and the pending scan timeout is
            // cancelled after the error is queued.
            connectionHandler.isOTA = false;
            otaReady = false;
            scanningDfu = false;
            reportError(65006L, "Scan Ota Device Fail ! ");
            if (handler != null) {
                handler.removeCallbacks(scanTimeoutTask);
            }
        }
    };

    /**
     * Fires if services are not discovered within 120 s of the connect call.
     */
    private Runnable connectTimeoutTask = () -> {
        connectionHandler.isOTA = false;
        otaReady = false;
        scanningDfu = false;
        reportError(65009L, "Connect Ota Device Time Out ! ");
    };

    /**
     * Passed to BaseBleManager.connect for the OTA-MBP device and for each of its reconnects.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // A failing status, or a success status with a state other than connected, falls
            // through to a reconnect. retryCount goes 0 to 1, 2 and 3 over three reconnects, and
            // the fourth failure, seeing 3, cancels the connect timeout and reports 65011 or
            // 65012.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // Reset for each connection, so only the start command written from
                    // onMtuChanged can begin the upload.
                    mtuReady = false;
                    gatt.discoverServices();
                    return;
                } else {
                    if (retryCount >= 3) {
                        if (handler != null) {
                            handler.removeCallbacks(connectTimeoutTask);
                        }
                        reportError(65011L, "Connect Ota Device State Fail ! ");
                        return;
                    }
                }
            } else {
                if (retryCount >= 3) {
                    if (handler != null) {
                        handler.removeCallbacks(connectTimeoutTask);
                    }
                    reportError(65012L, "Connect Ota Device State Fail ! ");
                    return;
                }
            }
            retryCount++;
            reportState(OTAState.OTAStateReConnecting);
            BaseBleManager.getInstance().connect(context, gatt.getDevice().getAddress(), gattCallback);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Finding services means the connection succeeded, so the connect timeout is cancelled
            // whether or not the OTA service is present.
            if (handler != null) {
                handler.removeCallbacks(connectTimeoutTask);
            }
            // Replaces the characteristics found on the first connection, so later control and
            // data writes go to the OTA-MBP device.
            otaService = gatt.getService(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID);
            dataCharacteristic = null;
            controlCharacteristic = null;
            if (otaService != null) {
                dataCharacteristic = otaService.getCharacteristic(Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID);
                controlCharacteristic = otaService.getCharacteristic(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID);
            }
            if (dataCharacteristic != null && controlCharacteristic != null) {
                reportState(OTAState.OTAStateStarting);
                // The reply to this request arrives in onMtuChanged, which goes on to write the
                // start command.
                gatt.requestMtu(247);
                gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                otaGatt = gatt;
            } else {
                reportError(65013L, "Connect Ota Device Not Find Ota Service ! ");
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Runs whatever the status or granted MTU; the start command is written 300 ms later,
            // with no scan afterwards.
            mtuReady = true;
            sendControlCommand(otaGatt, startCommand, false);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Acks are matched by value. On the OTA connection, the start command's ack begins the
            // upload and the end command's ack moves to Disconnecting. Any other control ack, or a
            // non-control ack while mtuReady is set, reports 65014.
            if (characteristic != null && Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID.equals(characteristic.getUuid())) {
                if (mtuReady && Arrays.equals(startCommand, characteristic.getValue())) {
                    mtuReady = false;
                    startUpload();
                } else if (Arrays.equals(endCommand, characteristic.getValue())) {
                    LogUtils.e("simplicity", "SEND END COMMAND COMPLETE ! ");
                    sendingData = false;
                    completing = true;
                    reportState(OTAState.OTAStateDisconnecting);
                } else {
                    if (mtuReady) {
                        mtuReady = false;
                        reportError(65014L, "OTA Control Error");
                    }
                }
            } else {
                if (mtuReady) {
                    mtuReady = false;
                    reportError(65014L, "OTA Control Error");
                }
            }
            // sendingData must be cleared by the end-command branch above before this check runs.
            // Otherwise the end command's own ack would be reported as 65018, the code a failed
            // data write gets.
            if (sendingData && status == BluetoothGatt.GATT_SUCCESS && characteristic != null && Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID.equals(characteristic.getUuid())) {
                // The next packet is written only after this ack, so one data write is outstanding
                // at a time.
                sendNextPacket();
            } else {
                if (sendingData) {
                    sendingData = false;
                    reportError(65018L, "OTA Send Data Fail");
                }
            }
        }
    };

    /**
     * Sizes the buffer from available() and fills it with one read; on IOException it returns
     * false and firmwareData keeps its previous value.
     */
    private boolean readFirmware(String path) {
        try {
            InputStream is = new FileInputStream(path);
            byte[] firmwareBytes = new byte[is.available()];
            is.read(firmwareBytes);
            is.close();
            firmwareData = firmwareBytes;
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Runs 100 ms later on the main thread and only while a listener is set. Because the listener
     * is cleared after the first error, one failure gives one onError, and later errors and states
     * are dropped. It also clears isOTA and disconnects otaGatt.
     */
    private void reportError(long errorCode, String message) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        handler.postDelayed(() -> {
            if (listener != null) {
                listener.onError(new MTException(errorCode, message));
                listener = null;
                connectionHandler.isOTA = false;
                // a failed gatt close must not trigger another close attempt
                if (errorCode != 65019L) {
                    disConnectDevice(otaGatt);
                }
            }
        }, 100);
    }

    /**
     * Also runs 100 ms later on the main thread. Disconnecting closes both connections; when the
     * end command was acknowledged, Completed follows 2 s later and the listener is cleared.
     */
    private void reportState(OTAState state) {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        handler.postDelayed(() -> {
            if (listener != null) {
                listener.onOTAStateChanged(state);
                if (state == OTAState.OTAStateDisconnecting) {
                    connectionHandler.isOTA = false;
                    disConnectDevice(gatt);
                    disConnectDevice(otaGatt);
                    if (completing) {
                        completing = false;
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null) {
                                    listener.onOTAStateChanged(OTAState.OTAStateCompleted);
                                    listener = null;
                                }
                            }
                        }, 2000);
                    }
                }
            }
        }, 100);
    }

    /**
     * 查找Simplicity Connect OTA服务和特征
     */
    private boolean findOtaCharacteristics() {
        // Checks the device already connected through connectionHandler. Only the control
        // characteristic is required here, since data goes to the OTA-MBP device. The gatt found
        // is kept for closing later.
        if (connectionHandler != null && connectionHandler.getGatt() != null) {
            gatt = connectionHandler.getGatt();
            otaService = gatt.getService(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID);
            if (otaService != null) {
                controlCharacteristic = otaService.getCharacteristic(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID);
                if (controlCharacteristic != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The delay is 300 ms for the start command, 600 ms for the end command and none otherwise. A
     * null targetGatt reports 65020 before anything is posted, and a missing control
     * characteristic at run time reports 65004. With startScanAfter set, the scan starts right
     * after the write is queued, not after its ack.
     */
    private void sendControlCommand(BluetoothGatt targetGatt, byte[] command, boolean startScanAfter) {
        long delay = 0;
        if (Arrays.equals(command, startCommand)) {
            delay = 300;
        } else if (Arrays.equals(command, endCommand)) {
            delay = 600;
        }

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        if (targetGatt == null) {
            reportError(65020L, "Gatt is Null");
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (controlCharacteristic != null && targetGatt != null) {
                    controlCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    controlCharacteristic.setValue(command);
                    targetGatt.writeCharacteristic(controlCharacteristic);

                    if (startScanAfter) {
                        startOtaScan();
                    }
                } else {
                    reportError(65004L, "Error When Send Ctrl ! ");
                }
            }
        }, delay);
    }

    /**
     * The timeout is armed before the scan starts; the scan listener cancels it when it finds the
     * device or when the scan fails.
     */
    private void startOtaScan() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(scanTimeoutTask, 60 * 1000);
        startScanDfu();
    }

    /**
     * Both scan methods need the context stored by startOTA; without it they report 65007 or
     * 65008.
     */
    private void startScanDfu() {
        if (context == null) {
            reportError(65007L, "startScanOTA Error");
            return;
        }
        scanningDfu = true;
        MTCentralManager.getInstance(context).scanDfuDevice(scanResultListener);
    }

    private void stopScanDfu() {
        if (context == null) {
            reportError(65008L, "stopScanOTA Error");
            return;
        }
        scanningDfu = false;
        MTCentralManager.getInstance(context).stopScanDfuDevice();
    }

    /**
     * Called after each acknowledged data write. For a 1000-byte file and 244-byte packets,
     * offsets 0, 244, 488, 732 and 976 are sent; the next step gives 1220, past the last index
     * 999, so progress 100 is posted and the end command is written 600 ms later.
     */
    private void sendNextPacket() {
        if (reliableMode) {
            dataOffset += packetSize;

            if (dataOffset <= firmwareData.length - 1) {
                sendDataPacket();
            } else if (dataOffset > firmwareData.length - 1) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                handler.post(() -> {
                    if (listener != null) {
                        listener.onProgressChanged(100);
                    }
                });
                sendControlCommand(otaGatt, endCommand, false);
            }
        }
    }

    /**
     * The packet size is fixed before the worker thread starts. The thread waits 500 ms, sets
     * sendingData and sends the first packet, whose ack then drives the rest through
     * onCharacteristicWrite.
     */
    private void startUpload() {
        reportState(OTAState.OTAStateUploading);
        if (reliableMode) {
            computePacketSize();
        }
        dataOffset = 0;
        // An interrupted sleep or an exception in the first send reports 65015.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Wait before sending first data
                    Thread.sleep(500);
                    sendingData = true;

                    if (reliableMode) {
                        sendDataPacket();
                    } else {
                        onUploadFinished();
                    }
                } catch (Exception e) {
                    LogUtils.e("Error Send First Packet");
                    reportError(65015L, "Error Send First Packet");
                }
            }
        }).start();
    }

    /**
     * Counts down from 244 to the first multiple of 4; since 244 is one, the loop ends on its
     * first pass with packetSize 244.
     */
    private void computePacketSize() {
        int p = 0;
        do {
            packetSize = 244 - p;
            p++;
        } while (packetSize % 4 != 0);
    }

    /**
     * 核心发送数据包方法
     */
    private synchronized void sendDataPacket() {
        // Copies packetSize bytes from dataOffset, or for the last chunk the rest of the file
        // padded with 0xFF to a multiple of 4, and writes them to the data characteristic of
        // otaGatt. Because the method is synchronized, the first call from the upload thread and
        // later calls from the write callback never run at the same time.
        byte[] packetData;
        float progress;

        // Any packet that would reach the end of the file takes this branch, even an exact fit: a
        // 488-byte file at offset 244 gives 488 > 487, so remaining is 244 and no padding is
        // added.
        if (dataOffset + packetSize > firmwareData.length - 1) {
            int remaining = firmwareData.length - dataOffset;
            int dummyPads = 0;

            // Grows remaining by 1 until it is a multiple of 4. For example, 10 remaining bytes
            // go to 12, so 2 bytes of 0xFF follow the data.
            while (remaining % 4 != 0) {
                remaining++;
                dummyPads++;
            }

            packetData = new byte[remaining];

            int dataIndex = 0;
            for (int i = dataOffset; i < dataOffset + remaining; i++) {
                // Indexes past the end of the file are the padding bytes.
                if (firmwareData.length - 1 < i) {
                    packetData[dataIndex] = (byte) 0xFF;
                } else {
                    packetData[dataIndex] = firmwareData[i];
                }
                dataIndex++;
            }
            // Progress divides by the length minus 1, so a 1000-byte file ending at 1000 gives
            // 100.1, which the int cast reports as 100.
            progress = ((float) (dataOffset + remaining) / (float) (firmwareData.length - 1)) * 100.0f;
        } else {
            packetData = new byte[packetSize];

            int dataIndex = 0;
            for (int i = dataOffset; i < dataOffset + packetSize; i++) {
                packetData[dataIndex] = firmwareData[i];
                dataIndex++;
            }
            progress = ((float) (dataOffset + packetSize) / (float) (firmwareData.length - 1)) * 100.0f;
        }

        // Without the data characteristic, 65017 is reported and no write is made, so no ack
        // continues the stream.
        if (dataCharacteristic != null) {
            dataCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            dataCharacteristic.setValue(packetData);
            otaGatt.writeCharacteristic(dataCharacteristic);

            long now = System.currentTimeMillis();
            // Progress is posted for every packet after the first; the first packet only records
            // its send time.
            if (dataOffset > 0) {

                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onProgressChanged((int) progress);
                        }
                    }
                });
            } else {
                lastPacketTime = now;
            }
        } else {
            reportError(65017L, "Error otaDataCharacteristic is null");
        }
    }

    public void setBoolFullOTA(boolean isFullOta) {
        fullOta = isFullOta;
    }

    /**
     * With this off, startUpload skips packet sizing and sending and calls onUploadFinished
     * instead, and sendNextPacket does nothing.
     */
    public void setReliableMode(boolean isReliable) {
        reliableMode = isReliable;
    }

    public void setDoubleStepUpload(boolean isDoubleStep) {
        doubleStepUpload = isDoubleStep;
    }

    /**
     * 开始OTA
     */
    public void startOTA(final Context context, final String filePath, final MTConnectionHandler connectionHandler, final MtDfuListener listener) {
        // Runs on a new thread. A failed read (65000), an empty file (65016) or a missing service
        // on the current connection (65001) each stop the update before anything is written.
        // Otherwise it marks the handler as in OTA, requests the MTU and high priority, and writes
        // the start command 300 ms later, after which the scan for the OTA-MBP device begins.
        new Thread(() -> {
            try {
                this.context = context;
                this.filePath = filePath;
                this.connectionHandler = connectionHandler;
                this.listener = listener;
                if (TextUtils.isEmpty(filePath) || !readFirmware(filePath)) {
                    reportError(65000L, "File Select Error Or Can Not Read File ! ");
                    return;
                }
                if (firmwareData == null || firmwareData.length == 0) {
                    reportError(65016L, "File Can Not Read File ! ");
                    return;
                }

                if (!findOtaCharacteristics()) {
                    reportError(65001L, "Not Find OTA Service Or Characteristic ! ");
                    return;
                }
                completing = false;
                if (gatt != null) {
                    if (this.connectionHandler != null) {
                        // The handler's OTA write result sets otaReady, which gates the scan
                        // listener.
                        this.connectionHandler.setWriteOTAListener(new WriteOTAListener() {
                            @Override
                            public void onWriteOTA(boolean success) {
                                otaReady = success;
                                LogUtils.e("onWriteOTA  success " + success);
                            }
                        });
                    }
                    this.connectionHandler.isOTA = true;
                    gatt.requestMtu(247);
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
                    sendControlCommand(gatt, startCommand, true);
                } else {
                    reportError(65002L, "Error : Gatt ! ");
                }
            } catch (Exception e) {
                // Any other exception during setup reports 65003.
                reportError(65003L, "Error : " + e.getMessage() + " ! ");
            }
        }).start();
    }


    private void onUploadFinished() {

    }

    /**
     * A null gatt is ignored. Otherwise it disconnects, refreshes the device cache through Tools
     * and closes, and any exception reports 65019.
     */
    public void disConnectDevice(BluetoothGatt gatt) {
        if (gatt == null) return;
        try {
            gatt.disconnect();
            Tools.refreshDeviceCache(gatt);
            gatt.close();
        } catch (Exception e) {
            reportError(65019L, "Close Gatt Error");
        }
    }

}
