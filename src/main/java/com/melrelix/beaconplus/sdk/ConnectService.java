/*
 * Runs an Android bound service that drives one BLE connection to a beacon through a numbered
 * sequence of stages, tracked in connectState. Every stage has a timeout Runnable; when one runs
 * on mainHandler, it reports error 600001 to the listener and closes the link. Outgoing commands
 * are wrapped by Tools.getWriteData, AES-encrypted with the current peripheral's key, and written
 * to the communication characteristic through the BaseBleManager singleton. GATT events reach
 * ConnectServiceGattCallback, which is registered on that singleton in onCreate, so connect()
 * works only after the service has been created. Line-beacon ids, trigger bitmaps and the
 * time-zone step update the shared peripheral's connection handler and slot models.
 */
package com.melrelix.beaconplus.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Clients reach the instance through ConnectBinder. The connection it drives is held in the
 * peripheral and connectionListener fields, which connect() replaces.
 */
public class ConnectService extends Service {
    private final String TAG = "ConnectService";
    /**
     * Static, so the values are shared by every instance of the service; connect() resets both to
     * false.
     */
    public static boolean handshakeDone = false;
    public static boolean deviceReady = false;
    BaseBleManager bleManager;
    int slotCount;
    /**
     * Allocated by enableSlotNotifications with one row of four entries per slot.
     */
    byte[][][] slotData;
    boolean passwordRequired;
    boolean connectable;
    /**
     * A placeholder until connect() stores the caller's peripheral. The timeout tasks and
     * writeEncrypted read this field when they run, so they act on whichever peripheral is current
     * at that moment.
     */
    MTPeripheral peripheral = new MTPeripheral();
    /**
     * Timeouts and posted writes share this main-looper handler, so removeCallbacks with the same
     * Runnable instance cancels a pending timeout.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * 0 is idle, 1 to 13 are the stage constants below, and -1 and -2 are failure and disconnect.
     * disconnect() returns it to 0.
     */
    int connectState = 0;
    final Runnable connectTimeoutTask;
    final Runnable readingInfoTimeoutTask;
    final Runnable deviceValidateTimeoutTask;
    final Runnable syncTimeTimeoutTask;
    final Runnable readConnectableTimeoutTask;
    final Runnable readFeatureTimeoutTask;
    final Runnable readFramesTimeoutTask;
    private final Runnable lineBeaconTimeoutTask;
    final Runnable readTriggersTimeoutTask;
    final Runnable passwordTimeoutTask;
    final Runnable readSensorsTimeoutTask;
    final int connectingState = 1;
    final int connectedState = 2;
    final int readingInfoState = 3;
    final int deviceValidateState = 4;
    final int passwordValidateState = 5;
    final int syncTimeState = 6;
    final int readConnectableState = 7;
    final int readFeatureState = 8;
    final int readFramesState = 9;
    final int readTriggersState = 10;
    final int readSensorsState = 11;
    private final int readLineBeaconState = 12;
    final int completedState = 13;
    private final int connectFailedState = -1;
    private final int disconnectedState = -2;
    /**
     * Delays, in milliseconds, used with mainHandler.postDelayed for each stage's timeout task.
     */
    private final int connectTimeoutMs = 10000;
    final int readingInfoTimeoutMs = 5000;
    final int deviceValidateTimeoutMs = 10000;
    private final int lineBeaconTimeoutMs = 20000;
    private final int passwordTimeoutMs = 5000;
    final int syncTimeTimeoutMs = 5000;
    final int readConnectableTimeoutMs = 5000;
    private final int readFeatureTimeoutMs = 10000;
    private final int readFramesTimeoutMs = 5000;
    final int readTriggersTimeoutMs = 5000;
    /**
     * Keyed by normalizeMac form, so colon-separated and plain addresses find the same entry.
     */
    private final Map<String, MTPeripheral> connectedPeripherals = new HashMap<>();
    /**
     * Keyed by the raw MAC. The shown code only ever stores 1 here.
     */
    private final Map<String, Integer> connectAttempts = new HashMap<>();
    ConnectionStatueListener connectionListener;
    Integer pendingSlot;
    Version firmwareVersion = Version.UNDEFIND;
    boolean lineBeaconFound;
    boolean timeZoneNeeded = false;
    TeLinkOTAManager otaManager;
    private int retryCount;
    /**
     * Together with lotKeyReceived, this records which of the two line-beacon replies has arrived,
     * so the timeout clears only after both arrive, in either order.
     */
    private boolean hwidReceived;
    private boolean lotKeyReceived;
    StringBuilder logBuffer = new StringBuilder();
    /**
     * Built in the constructor so that it can hold this service. initBleManager registers it.
     */
    private final GattCallback bleCallback;

    /**
     * Builds one timeout Runnable per stage. Each reports an MTException with the stage text if a
     * listener is set, stores a state value, and disconnects the MAC of the current peripheral.
     */
    public ConnectService() {
        connectTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "Connecting Timeout"));
                }
                // Only the connect timeout moves the state to connectFailedState. The other tasks
                // store the value of the stage that timed out.
                connectState = connectFailedState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        readingInfoTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "ReadingInfo Timeout"));
                }
                connectState = readingInfoState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        deviceValidateTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "DeviceValidate Timeout"));
                }
                connectState = deviceValidateState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        syncTimeTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "Synchronize Time Timeout"));
                }
                connectState = syncTimeState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        readConnectableTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "ReadConnectable Timeout"));
                }
                connectState = readConnectableState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        readFeatureTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "ReadFeature Timeout"));
                }
                connectState = readFeatureState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        readFramesTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "Read Frames Timeout"));
                }
                connectState = readFramesState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        lineBeaconTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "Read LineaBeaconFrames Timeout"));
                }
                connectState = readLineBeaconState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        readTriggersTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "Read Triggers Timeout"));
                }
                connectState = readTriggersState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        passwordTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "Password Validate Timeout"));
                }
                connectState = passwordValidateState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        readSensorsTimeoutTask = new Runnable() {
            public void run() {
                if (connectionListener != null) {
                    connectionListener.onError(new MTException(600001L, "Read Sensors Timeout"));
                }
                connectState = readSensorsState;
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
            }
        };
        // The callback takes this service so that GATT events can call back into the stage methods
        // here.
        bleCallback = new ConnectServiceGattCallback(this);
    }

    /**
     * Removes the pending timeout for the given stage, and the line-beacon timeout, which runs
     * beside the stages. Connected, line-beacon, completed and the negative states match no case.
     */
    private void cancelTimeout(int state) {
        // Removed on every call, whatever the state, because the line-beacon read can be pending
        // during any stage.
        mainHandler.removeCallbacks(lineBeaconTimeoutTask);
        switch (state) {
            case readingInfoState:
                mainHandler.removeCallbacks(readingInfoTimeoutTask);
                break;
            case deviceValidateState:
                mainHandler.removeCallbacks(deviceValidateTimeoutTask);
                break;
            case passwordValidateState:
                mainHandler.removeCallbacks(passwordTimeoutTask);
                break;
            case syncTimeState:
                mainHandler.removeCallbacks(syncTimeTimeoutTask);
                break;
            case readConnectableState:
                mainHandler.removeCallbacks(readConnectableTimeoutTask);
                break;
            case readFeatureState:
                mainHandler.removeCallbacks(readFeatureTimeoutTask);
                break;
            case readFramesState:
                mainHandler.removeCallbacks(readFramesTimeoutTask);
                break;
            case readTriggersState:
                mainHandler.removeCallbacks(readTriggersTimeoutTask);
                // The sensor read that follows the last trigger reply also runs in this state.
                mainHandler.removeCallbacks(readSensorsTimeoutTask);
                break;
            case readSensorsState:
                mainHandler.removeCallbacks(readSensorsTimeoutTask);
                break;
            case connectingState:
                mainHandler.removeCallbacks(connectTimeoutTask);
                break;
            default:
                break;
        }
    }

    /**
     * Called from onCreate. Until it runs, bleManager is null, and connect(), disconnect() and the
     * timeout tasks would fail on it.
     */
    private void initBleManager() {
        this.bleManager = BaseBleManager.getInstance();
        bleManager.setListener(bleCallback);
        centralManager = MTCentralManager.getInstance(this);
    }

    /**
     * Both request packets are written before the timeout is armed. The timeout is cleared once
     * both the hwid and lot-key responses have arrived, or when the link fails or is closed.
     */
    final void readLineBeaconSlots() {
        // FrameUtils supplies two request packets, and both go out encrypted with the current
        // session key.
        byte[][] data = FrameUtils.readlineBeaconSlotData();
        writeEncrypted(data[0]);
        writeEncrypted(data[1]);
        // A 20 s limit covers both replies. handleLineBeaconResponse removes it once the hwid and
        // the lot key have both arrived.
        mainHandler.postDelayed(lineBeaconTimeoutTask, lineBeaconTimeoutMs);
    }

    /**
     * When failed is true, listeners get a connect failure; otherwise they get a disconnect. In both
     * cases the link is then closed and the peripheral is removed from the map.
     */
    void onConnectException(BluetoothGatt gatt, boolean failed) {
        LogUtils.e("STATE_CONNECTED connectException");
        if (failed) {
            // The listener path is chosen by the flag, but the cleanup below is the same in both
            // cases.
            onConnectFailed(gatt.getDevice().getAddress());
        } else {
            onDisconnected(gatt.getDevice().getAddress());
        }
        LogUtils.e("connectException()");
        // Cleared so that the next session starts without the acceleration setting marked as
        // applied.
        peripheral.mMTConnectionHandler.haveAccSet = false;
        bleManager.disconnect(gatt.getDevice().getAddress());
        String normalizedMac = normalizeMac(gatt.getDevice().getAddress());
        // Uses the same normalized key as connect(), so the entry stored there is the one removed.
        connectedPeripherals.remove(normalizedMac);
    }

    private String normalizeMac(String mac) {
        // Example: "a1:b2:c3:d4:e5:f6" becomes "A1B2C3D4E5F6".
        return mac.replace(":", "").toUpperCase();
    }

    private MTCentralManager centralManager;

    /**
     * Reports COMPLETED and drops the sensor-read timeout, which the last stage may still have
     * pending. connectState moves to completedState only when a listener is set.
     */
    final void onConnectionCompleted() {
        if (connectionListener != null) {
            connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
            connectState = completedState;
        }
        mainHandler.removeCallbacks(readSensorsTimeoutTask);
    }

    /**
     * bArr[1] == 3 marks a reply to a line-beacon write; any other value is a read reply. bArr[3]
     * picks the item, and for write replies bArr[4] == 0 means success. A hwid reply needs at
     * least 13 bytes.
     */
    void handleLineBeaconResponse(byte[] bArr) {
        if (bArr[1] != 3) {
            if (bArr[3] == 1) {
                hwidReceived = true;
                // Hex-encodes the nine bytes at offsets 4..12. The first ten characters become the
                // hwid and the rest the vendor key.
                String hwidVendorKey = Tools.bytesToHexString(Arrays.copyOfRange(bArr, 4, 13));
                String hwid = hwidVendorKey.substring(0, 10);
                String vendorKey = hwidVendorKey.substring(10);
                LogUtils.e("hwid_verdor_data", " ,hwid: " + hwid);
                // The slot map is expected to hold a LineBeaconModel under FrameLineBeacon; the
                // cast and the setters depend on it.
                LineBeaconModel lineBeaconModel = (LineBeaconModel) peripheral.mMTConnectionHandler.getMtSlotHandler().getSlotFrameModelMap().get(FrameType.FrameLineBeacon);
                lineBeaconModel.setHwid(hwid);
                lineBeaconModel.setVendorKey(vendorKey);
            }
            if (bArr[3] == 3) {
                lotKeyReceived = true;
                // The lot key is the eight bytes at offsets 4..11, hex-encoded.
                String lotKey = Tools.bytesToHexString(Arrays.copyOfRange(bArr, 4, 12));
                LogUtils.e("hwid_verdor_data", ",lot_key received");
                ((LineBeaconModel) peripheral.mMTConnectionHandler.getMtSlotHandler().getSlotFrameModelMap().get(FrameType.FrameLineBeacon)).setLotKey(lotKey);
            }
            // Both flags reset, so a later readLineBeaconSlots call again waits for two fresh
            // replies.
            if (lotKeyReceived && hwidReceived) {
                mainHandler.removeCallbacks(lineBeaconTimeoutTask);
                hwidReceived = false;
                lotKeyReceived = false;
            }
        } else if (bArr[3] == 0) {
            if (bArr[4] == 0) {
                LogUtils.e("setLineBeacon", "hwid vendory_key__success");
            } else {
                LogUtils.e("setLineBeacon", "hwid vendory_key__fail");
            }
        } else if (bArr[3] == 2) {
            if (bArr[4] == 0) {
                LogUtils.e("setLineBeacon", "lot_key__success");
            } else {
                LogUtils.e("setLineBeacon", "lot_key__fail");
            }
        }
    }

    /**
     * Bits set in high map to trigger values 8 + bit, and bits set in low map to value = bit.
     * TEMPERATURE_RECOVER is never added. Bits are tested only below the byte's own value, read as
     * 0..255: for high = 0x05, bits 0..4 are checked and values 8 and 10 are added.
     */
    void addTriggerTypes(byte high, byte low) {
        LogUtils.e("ConnectService", "trigger type, start:" + low + " " + high);
        // (high & 0xff) reads the byte unsigned, so 0x80 gives a bound of 128, not -128.
        for (int i = 0; i < (high & 0xff); i++) {
            // For i == 7, (byte) (1 << 7) is -128, which tests the sign bit of high.
            if ((((byte) (1 << i)) & high) != 0) {
                // Every enum constant whose value equals the bit position plus 8 is added.
                for (TriggerType triggerType : TriggerType.values()) {
                    if (triggerType.getValue() == i + 8 && triggerType != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("value" + triggerType);
                        LogUtils.e("ConnectService", "add trigger type:" + triggerType.name() + " " + triggerType.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(triggerType);
                    }
                }
            }
        }
        // Same scan for the low byte, with no offset: bit i stands for trigger value i.
        for (int i2 = 0; i2 < (low & 0xff); i2++) {
            if ((((byte) (1 << i2)) & low) != 0) {
                for (TriggerType triggerType2 : TriggerType.values()) {
                    if (triggerType2.getValue() == i2 && triggerType2 != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("ConnectService", "add trigger type:" + triggerType2.name() + " " + triggerType2.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(triggerType2);
                    }
                }
            }
        }
    }

    /**
     * The three bytes are first widened to 0..255 and then used as loop bounds. Bits in high map
     * to value + 16, bits in middle to value + 8, and bits in low to the value itself. Example: low
     * = 0x03 adds values 0 and 1. Shifts past bit 7 cast to byte 0, so they never match.
     */
    final void addTriggerData(byte high, byte middle, byte low) {
        // Same as value & 0xff. Example: byte -1 becomes 255, and byte 0x10 stays 16.
        int highValue = high < 0 ? high + 256 : high;
        int middleValue = middle < 0 ? middle + 256 : middle;
        int lowValue = low < 0 ? low + 256 : low;
        LogUtils.e("ConnectService", "add trigger data:" + highValue + " " + middleValue + " " + lowValue);
        for (int i4 = 0; i4 < highValue; i4++) {
            // The test uses the original signed byte; only the loop bound uses the widened value.
            if ((((byte) (1 << i4)) & high) != 0) {
                for (TriggerType triggerType : TriggerType.values()) {
                    if (triggerType.getValue() == i4 + 16 && triggerType != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("ConnectService", "add trigger type: i=" + i4 + " " + triggerType.name() + " " + triggerType.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(triggerType);
                    }
                }
            }
        }
        for (int i5 = 0; i5 < middleValue; i5++) {
            if ((((byte) (1 << i5)) & middle) != 0) {
                for (TriggerType triggerType2 : TriggerType.values()) {
                    if (triggerType2.getValue() == i5 + 8 && triggerType2 != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("ConnectService", "add trigger type: i=" + i5 + " " + triggerType2.name() + " " + triggerType2.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(triggerType2);
                    }
                }
            }
        }
        // Low byte, no offset. Example: low = 0x05 sets lowValue to 5, and bits 0 and 2 add values
        // 0 and 2.
        for (int i6 = 0; i6 < lowValue; i6++) {
            if ((((byte) (1 << i6)) & low) != 0) {
                for (TriggerType triggerType3 : TriggerType.values()) {
                    if (triggerType3.getValue() == i6 && triggerType3 != TriggerType.TEMPERATURE_RECOVER) {
                        LogUtils.e("ConnectService", "add trigger type: i=" + i6 + " " + triggerType3.name() + " " + triggerType3.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(triggerType3);
                    }
                }
            }
        }
    }

    /**
     * Builds the first packet after connecting from the address bytes, then 8 fresh random bytes,
     * then 2 zero bytes, encrypted with the fixed key in Constants. The random bytes are also
     * stored on the connection handler as the key suffix for the session.
     */
    void sendHandshake(final BluetoothGatt bluetoothGatt) {
        byte[] mac = Tools.hexStringToByte(bluetoothGatt.getDevice().getAddress().replaceAll(":", ""));
        byte[] randomBytes = Tools.ranDomBytes(8);
        peripheral.mMTConnectionHandler.setKeySuffix(randomBytes);
        byte[] plaintext = Tools.byteMerger(Tools.byteMerger(mac, randomBytes), new byte[2]);
        // If encryption throws, this empty array is what gets written.
        byte[] encrypted = new byte[0];
        try {
            // The encryption runs inside the log argument; removing the log call would also remove
            // the assignment.
            LogUtils.e("tagencryptString", Tools.bytesToHexString((encrypted = AESTools.encrypt(Constants.sKeyDataBytes, plaintext))));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final byte[] handshake = encrypted;
        // The write is posted to the main looper instead of being made on the calling thread.
        mainHandler.post(new Runnable() {
            public void run() {
                bleManager.writeCharacteristic(bluetoothGatt.getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID,
                        Constants.COMMUI_CHARACTER_UUID, handshake);
            }
        });
    }

    void onConnectFailed(String mac) {
        // The current stage's timeout is removed before the state is overwritten; otherwise it
        // could still run and report a second error.
        cancelTimeout(connectState);
        connectState = connectFailedState;
        // During OTA, failure goes only to the OTA listener as onWriteOTA(true). The connection
        // state and status callbacks are left alone.
        if (peripheral.mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");
            WriteOTAListener onWriteOTAListener = peripheral.mMTConnectionHandler.getWriteOTAListener();
            if (onWriteOTAListener != null) {
                onWriteOTAListener.onWriteOTA(true);
            }
        } else {
            peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnectFailed);
            if (connectionListener != null) {
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTFAILED, null);
            }
        }
    }

    void onDisconnected(String mac) {
        // Same order as onConnectFailed: cancel the stage timeout, then record the disconnect.
        // Unlike a failure, this path does not set the handler's ConnectState.
        cancelTimeout(connectState);
        connectState = disconnectedState;
        if (peripheral.mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");
            WriteOTAListener onWriteOTAListener = peripheral.mMTConnectionHandler.getWriteOTAListener();
            if (onWriteOTAListener != null) {
                onWriteOTAListener.onWriteOTA(true);
            }
        } else {
            if (connectionListener != null) {
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.DISCONNECTED, null);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initBleManager();
    }

    @Override
    public void onDestroy() {
        LogUtils.e("ConnectService onDestroy()");
        // Pending stage timeouts and posted GATT events would act on a destroyed service.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind; every binder returns this same service.
        return new ConnectBinder();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public void enableSlotNotifications(final BluetoothGatt bluetoothGatt) {
        // This local shadows the slotCount field, which is left unchanged here.
        final int slotCount = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
        final String address = bluetoothGatt.getDevice().getAddress();
        // One row per slot, each with four slots for values; the reads below are issued with no
        // write into this array here.
        slotData = new byte[slotCount][4][];
        mainHandler.post(new Runnable() {
            public void run() {
                // Each pass writes the slot index, then requests four reads, all on the main
                // looper.
                for (int i = 0; i < slotCount; i++) {
                    // Select the slot, then read its characteristics
                    // The slot index is sent as a single byte.
                    byte[] command = new byte[] { (byte) i };
                    BaseBleManager.getInstance().writeCharacteristic(address, OtaUuids.serviceUuid, OtaUuids.writeUuid, command);

                    BaseBleManager.getInstance().readCharacteristic(address, OtaUuids.serviceUuid, OtaUuids.indicateUuid);
                    BaseBleManager.getInstance().readCharacteristic(address, OtaUuids.serviceUuid, OtaUuids.controlUuid);
                    BaseBleManager.getInstance().readCharacteristic(address, OtaUuids.serviceUuid, OtaUuids.notifyUuid);
                    BaseBleManager.getInstance().readCharacteristic(address, OtaUuids.serviceUuid, OtaUuids.extraUuid1);
                }
            }
        });
    }

    /**
     * The listener and peripheral are stored at once, but the link is opened 10 ms later on the
     * main looper. The listener must be non-null, because the posted code calls it without a
     * check.
     */
    public void connect(final MTPeripheral peripheral, ConnectionStatueListener connectionStatueListener) {
        this.connectionListener = connectionStatueListener;
        this.peripheral = peripheral;
        retryCount = 0;
        handshakeDone = false;
        deviceReady = false;
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                LogUtils.e("Connecting 1 " + peripheral.mMTFrameHandler.getMac() + " CONNECT_STATE: " + connectState);
                // Skips the attempt while already connecting or connected. Idle, stage, completed,
                // failed and disconnected states all pass.
                if (connectState != connectingState && connectState != connectedState) {
                    LogUtils.e("Connecting 2 " + peripheral.mMTFrameHandler.getMac() + " CONNECT_STATE: " + connectState);
                    // Registered before the link opens, so getPeripheral can resolve this MAC from
                    // GATT callbacks.
                    connectedPeripherals.put(normalizeMac(peripheral.mMTFrameHandler.getMac()), peripheral);
                    connectAttempts.put(peripheral.mMTFrameHandler.getMac(), 1);
                    connectionListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTING, null);
                    // Clears frames, system info and triggers cached from an earlier session
                    // before new ones are read.
                    peripheral.mMTConnectionHandler.allFrames.clear();
                    peripheral.mMTConnectionHandler.systeminfos.clear();
                    peripheral.mMTConnectionHandler.triggers.clear();
                    peripheral.mMTConnectionHandler.getMtSensorHandler().setOperate(false);
                    bleManager.connect(ConnectService.this, peripheral.mMTFrameHandler.getMac());
                    // The 10 s connect timeout is armed after the connect request.
                    // cancelTimeout(connectingState), or disconnect(), removes it.
                    mainHandler.postDelayed(connectTimeoutTask, connectTimeoutMs);
                    connectState = connectingState;
                    timeZoneNeeded = false;
                }
            }
        }, 10);
    }

    /**
     * Resetting to 0 lets a later connect() pass its guard. The timeout of the stage it was in is
     * removed first.
     */
    public void disconnect(MTPeripheral peripheral) {
        cancelTimeout(connectState);
        connectState = 0;
        bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        String normalizedMac = normalizeMac(peripheral.mMTFrameHandler.getMac());
        connectedPeripherals.remove(normalizedMac);
        // Removed whatever the state, so a connect timeout armed earlier cannot run after a manual
        // disconnect.
        mainHandler.removeCallbacks(connectTimeoutTask);
        peripheral.mMTConnectionHandler.haveAccSet = false;
    }

    MTPeripheral getPeripheral(String mac) {
        // Returns null if no peripheral was registered under this address.
        return connectedPeripherals.get(normalizeMac(mac));
    }

    public void writeData(byte[] data) {
        // Wraps the payload with command byte 10, then sends it through the session encryption.
        writeEncrypted(Tools.getWriteData((byte) 10, data));
    }

    public void sendResetCommand() {
        byte[] bArr = new byte[1];
        bArr[0] = 0;
        // Command byte 22 with a single zero payload byte.
        writeEncrypted(Tools.getWriteData((byte) 22, bArr));
    }

    public void disableSlotNotifications(BluetoothGatt bluetoothGatt) {
        String address = bluetoothGatt.getDevice().getAddress();
        // Requests one read of readUuid only; no write is made here.
        BaseBleManager.getInstance().readCharacteristic(address, OtaUuids.serviceUuid, OtaUuids.readUuid);
    }

    /**
     * Time zone is sent only when a supported slot is a PIR, photoresistance or vibration frame.
     * Otherwise the connection completes here.
     */
    public void sendTimeZone() {
        // Any one matching slot type is enough.
        for (FrameType frameType : peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots()) {
            switch (frameType) {
                case FramePIRSensor:
                case FramePhotoresistance:
                case FrameVibration:
                    // Only ever set to true here; connect() and the 0x3a reply reset it to false.
                    timeZoneNeeded = true;
                    break;
            }
        }
        // With no sensor slot, the pending sensor-read timeout is dropped and COMPLETED is
        // reported here. The state changes only if a listener is set.
        if (!timeZoneNeeded) {
            mainHandler.removeCallbacks(readSensorsTimeoutTask);
            if (connectionListener != null) {
                connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                connectState = completedState;
                return;
            }
            return;
        }
        // Otherwise only the time-zone packet is written here; nothing in this method reports
        // completion on this path.
        writeEncrypted(FrameUtils.setTimeZone());
    }

    public void requestSlotInfo() {
        // One packet per slot, command byte 24, payload being the slot index. Example: 3 slots
        // send indexes 0, 1 and 2.
        for (int i = 0; i < peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude(); i++) {
            byte[] bArr = new byte[1];
            bArr[0] = (byte) i;
            writeEncrypted(Tools.getWriteData((byte) 24, bArr));
        }
    }

    public void requestFeatureFlags() {
        byte[] bArr = new byte[1];
        bArr[0] = 0;
        // Command byte 66 with a single zero payload byte.
        writeEncrypted(Tools.getWriteData((byte) 66, bArr));
    }

    public void requestDeviceInfo() {
        byte[] bArr = new byte[1];
        bArr[0] = 0;
        // Command byte 28 with a single zero payload byte.
        writeEncrypted(Tools.getWriteData((byte) 28, bArr));
    }

    public void writeEncrypted(byte[] data) {
        try {
            // Uses the current peripheral's session key and GATT address. Any exception from
            // encryption or the write is printed and the packet is dropped, with no signal to the
            // caller.
            byte[] encrypt = AESTools.encrypt(peripheral.mMTConnectionHandler.getKey(), data);
            BaseBleManager.getInstance().writeCharacteristic(peripheral.mMTConnectionHandler.getGatt().getDevice().getAddress(), Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, encrypt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets a bound client reach this service through getService().
     */
    public class ConnectBinder extends Binder {
        final ConnectService service = ConnectService.this;

        public ConnectService getService() {
            return service;
        }
    }
}
