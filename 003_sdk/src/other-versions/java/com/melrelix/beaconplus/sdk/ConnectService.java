/*
 * Drives the staged setup of a BLE connection to one peripheral, then relays its traffic, and
 * gives same-process clients the service through a local Binder. connect() asks BaseBleManager to
 * open the link. The GattEventListener callbacks then move an integer connectState through these
 * stages, reporting each one to the ConnectionStatueListener: service discovery, system info
 * reads, device validation, optional password entry, time sync, the connectable query, the feature
 * read, per-slot frame reads and trigger reads. Each stage arms a Handler timeout Runnable that
 * the next expected reply removes; a timeout reports error 600001 and drops the link, and failures
 * or drops cancel all stage timeouts. Results are stored on the current MTPeripheral's connection
 * handler (keys, system infos, feature, frames, triggers). After setup, write results and
 * decrypted notifications go to that handler's listeners.
 */
package com.melrelix.beaconplus.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.Characteristic;
import com.melrelix.beaconplus.sdk.constants.Command;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.base.GattEventListener;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConnectService extends Service {

    /**
     * Replaced by each connect() call; every callback below reads and writes the peripheral passed
     * most recently.
     */
    private MTPeripheral peripheral = new MTPeripheral();

    /**
     * Created on the thread that constructs the service, which for an Android Service is the main
     * thread, so every posted Runnable and timeout below runs on the main looper.
     */
    public Handler handler = new Handler();
    private BaseBleManager bleManager;

    private MTCentralManager centralManager;

    private ConnectionStatueListener statusListener;
    /**
     * Current setup stage, compared against the stage fields below; 0 means idle and is set by
     * disconnect().
     */
    private int connectState = 0;
    /**
     * Stage values follow setup order, from 1 for connecting to 11 for completed, with -1 for a
     * failed link and -2 for a dropped one.
     */
    private int stateConnecting = 1;
    private int stateConnected = 2;
    private int stateReadingInfo = 3;
    private int stateDeviceValidating = 4;
    private int statePasswordValidating = 5;
    private int stateSyncingTime = 6;
    private int stateReadingConnectable = 7;
    private int stateReadingFeature = 8;
    private int stateReadingFrames = 9;
    private int stateReadingTriggers = 10;
    private int stateCompleted = 11;
    private int stateConnectFailed = -1;
    private int stateDisconnected = -2;
    /**
     * Per-stage timeouts in milliseconds, each paired with the Runnable of the same name below;
     * for example, device validation gets 10 s from the firmware version read until the validation
     * write is acknowledged.
     */
    private static int connectTimeout = 10000;
    private static int readInfoTimeout = 5000;
    private static int deviceValidateTimeout = 10000;
    /**
     * The longest timeout, because it is armed before the status listener is asked for a password
     * and so covers however long the answer takes.
     */
    private static int passwordValidateTimeout = 20000;
    private static int syncTimeTimeout = 5000;
    private static int readConnectableTimeout = 5000;
    private static int readFeatureTimeout = 5000;
    private static int readFramesTimeout = 10000;
    private static int readTriggersTimeout = 5000;

    /**
     * bonded comes from the device validation reply and decides whether a password is asked for;
     * connectable comes from the reply to command 0x16. Both are copied into MTConnectionFeature
     * when the feature characteristic is read.
     */
    private boolean bonded, connectable;
    /**
     * Set from the firmware version string before validation; if it is still UNDEFIND when the
     * validation write is acknowledged, the connection fails. It is not reset between connections.
     */
    private Version version = Version.UNDEFIND;

    /**
     * slotData holds four raw values per slot, in this order: advertising interval, radio TX
     * power, advertised TX power and slot data. slotIndex is the slot last selected by a
     * successful write to the active slot characteristic, and it decides where each read lands.
     */
    private int slotCount;
    private byte[][][] slotData;
    private Integer slotIndex;

    @Override
    public void onCreate() {
        // init runs here so the GATT listener is registered with the BaseBleManager singleton
        // before any connect() call.
        super.onCreate();
        init();
    }

    private void init() {
        bleManager = BaseBleManager.getInstance();
        // gattListener is the anonymous listener defined below; its callbacks are what move
        // connectState forward.
        bleManager.setGattEventListener(gattListener);
        centralManager = MTCentralManager.getInstance(ConnectService.this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns a new ConnectBinder per bind; callers reach the service object itself through
        // getService(), which works only for clients in the same process.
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

    /**
     * Local binder that hands a direct reference to this service to clients in the same process.
     */
    public class ConnectBinder extends Binder {

        public ConnectService getService() {

            return ConnectService.this;
        }
    }

    /**
     * Sizes slotData from the slot count in the feature just read; a negative count gives an empty
     * array. Then, on the handler, it writes each slot's index to the active slot characteristic
     * and follows each index write with four reads. onCharacteristicWrite records the selected
     * index in slotIndex, and onCharacteristicRead stores each value under that index. Example: a
     * count of 3 issues three index writes and twelve reads, and the frames are built when the
     * slot data for slot 2 arrives.
     */
    public void readSlots(BluetoothGatt gatt) {
        final int count = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
        final String address = gatt.getDevice().getAddress();
        slotData = new byte[Math.max(count, 0)][4][];
        handler.post(new Runnable() {
            @Override
            public void run() {
                // select each slot, then read its four data characteristics
                for (int i = 0; i < count; i++) {
                    BaseBleManager.getInstance().writeCharacteristic(address, Characteristic.slotService, Characteristic.activeSlotCharacteristic, new byte[]{(byte) i});
                    BaseBleManager.getInstance().readCharacteristic(address, Characteristic.slotService, Characteristic.advIntervalCharacteristic);
                    BaseBleManager.getInstance().readCharacteristic(address, Characteristic.slotService, Characteristic.radioTxPowerCharacteristic);
                    BaseBleManager.getInstance().readCharacteristic(address, Characteristic.slotService, Characteristic.advTxPowerCharacteristic);
                    BaseBleManager.getInstance().readCharacteristic(address, Characteristic.slotService, Characteristic.advSlotDataCharacteristic);
                }
            }
        });
    }

    /**
     * True only once a slot has been selected and its index fits slotData; reads that come before
     * the first selection or past the array are ignored by the read callback.
     */
    private boolean isSlotIndexInRange() {
        return slotData != null && slotIndex != null && slotIndex >= 0 && slotIndex < slotData.length;
    }

    /**
     * Stores the listener and peripheral at once, then on the handler opens a link only if no
     * attempt or live link is recorded, arming the 10 s connect timeout. The listener must not be
     * null, because CONNECTING is reported without a check.
     */
    public void connect(final MTPeripheral peripheral, ConnectionStatueListener listener) {
        statusListener = listener;
        this.peripheral = peripheral;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (connectState != stateConnecting && connectState != stateConnected) {
                    LogUtils.e("正在连接" + peripheral.mMTFrameHandler.getMac() + connectState);
                    statusListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTING, null);
                    bleManager.connect(ConnectService.this, peripheral.mMTFrameHandler.getMac());
                    handler.postDelayed(connectTimeoutTask, connectTimeout);
                }

                // Set after the check, so the test above sees the stage from before this call.
                connectState = stateConnecting;
            }
        });
    }

    public void disconnect(MTPeripheral peripheral) {
        // The stage goes back to idle first, so a later connect() is not blocked. All pending
        // timeouts are removed, so none reports an error for a link closed on purpose.
        connectState = 0;
        bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        handler.removeCallbacks(connectTimeoutTask);
        cancelStageTimeouts();
    }

    /**
     * Removes every setup stage timeout, so none of them fires after the link is closed, fails or
     * drops.
     */
    private void cancelStageTimeouts() {
        handler.removeCallbacks(readInfoTimeoutTask);
        handler.removeCallbacks(deviceValidateTimeoutTask);
        handler.removeCallbacks(passwordValidateTimeoutTask);
        handler.removeCallbacks(syncTimeTimeoutTask);
        handler.removeCallbacks(readConnectableTimeoutTask);
        handler.removeCallbacks(readFeatureTimeoutTask);
        handler.removeCallbacks(readFramesTimeoutTask);
        handler.removeCallbacks(readTriggersTimeoutTask);
    }

    public void syncTime(byte[] data) {
        // Command 0x0a carries the time bytes, encrypted with the session token; the notification
        // with code 10 ends this stage. Callers pass the current Unix time in seconds, converted
        // by Tools.intToBytes.
        writeEncrypted(Tools.getWriteData((byte) 0x0a, data));
    }

    public void readConnectable() {
        // Command 0x16 with a single zero byte; the reply with code 22 sets connectable and,
        // during setup, moves on to the feature read.
        writeEncrypted(Tools.getWriteData((byte) 0x16, new byte[]{(byte) 0}));
    }

    public void readFeature(BluetoothGatt gatt) {
        // A plain read, not an encrypted command; the value arrives in onCharacteristicRead, which
        // builds MTConnectionFeature from it.
        BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), Characteristic.slotService, Characteristic.featureCharacteristic);
    }

    /**
     * Sends one command 0x18 per slot, each carrying its slot index. Each reply adds one Trigger,
     * and the reply for the last index completes setup. With 4 slots, indices 0 to 3 are
     * requested.
     */
    public void readTriggers() {
        for (int i = 0; i < peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude(); i++) {
            writeEncrypted(Tools.getWriteData((byte) 0x18, new byte[]{(byte) i}));
        }
    }

    public void readSupportedTriggers() {
        // The reply with code 0x1c is decoded by parseSupportedTriggers into the feature's
        // supportTriggers.
        writeEncrypted(Tools.getWriteData((byte) 0x1c, new byte[]{(byte) 0}));
    }

    /**
     * Encrypts with the token from the connection handler and writes to the connection
     * characteristic of the gatt stored on that handler; setGatt runs when the device validation
     * write is acknowledged. Any failure, including a missing gatt or token, is printed and
     * dropped, so the caller gets no signal and only a stage timeout can report it.
     */
    public void writeEncrypted(byte[] data) {
        try {
            byte[] encrypted = AESTools.encrypt(peripheral.mMTConnectionHandler.getToken(), data);
            BaseBleManager.getInstance().writeCharacteristic(peripheral.mMTConnectionHandler.getGatt().getDevice().getAddress(),
                    Command.connectionService, Command.connectionCharacteristic, encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the first mask holds trigger types from 8 upwards, the second those below 8
    private void parseSupportedTriggers(byte high, byte low) {
        // Each mask is read as 0..255. Looping up to that value covers every set bit, since bit j
        // set means the value is at least 2^j, which is greater than j. Example: a first mask of
        // 0x05 adds trigger values 8 and 10, and a second mask of 0x41 adds values 0 and 6.
        for (int j = 0; j < (high & 0xff); j++) {
            // For j of 8 or more, (byte) (1 << j) is 0, so only bits 0 to 7 can match. For bit 7
            // the cast gives -128, and the test still holds because both operands are
            // sign-extended alike.
            if ((high & (byte) (1 << (j)))
                    != 0) {
                TriggerType[] values = TriggerType.values();
                for (TriggerType value : values) {
                    // Each set bit is matched against all TriggerType values by getValue, so a bit
                    // with no matching type adds nothing.
                    if (value.getValue() == j + 8) {
                        LogUtils.e("value" + value);
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(value);
                    }
                }
            }
        }

        for (int j = 0; j < (low & 0xff); j++) {
            if ((low & (byte) (1 << (j)))
                    != 0) {
                TriggerType[] values = TriggerType.values();
                for (TriggerType value : values) {
                    if (value.getValue() == j) {
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(value);
                    }
                }
            }
        }
    }

    /**
     * Fires if no connection state change arrives within connectTimeout. connectState is not
     * changed here; onConnectionStateChange resets it when a disconnect is reported.
     */
    private Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null) {
                statusListener.onError(new MTException(600001, "Connecting Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Armed when the system info reads start and removed only when the manufacturer value is read,
     * so a peripheral that never returns that value times out in this stage.
     */
    private Runnable readInfoTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null) {
                statusListener.onError(new MTException(600001, "ReadingInfo Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Armed when the firmware version is read; removed when the encrypted validation write is
     * acknowledged.
     */
    private Runnable deviceValidateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null) {
                statusListener.onError(new MTException(600001, "DeviceValidate Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Armed before each time sync command; removed by the notification with code 10.
     */
    private Runnable syncTimeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null) {
                statusListener.onError(new MTException(600001, "Synchronize Time Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Armed when the connectable query is sent; removed by the notification with code 22.
     */
    private Runnable readConnectableTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null) {
                statusListener.onError(new MTException(600001, "ReadConnectable Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Armed when the feature read is issued; removed when the feature characteristic value
     * arrives.
     */
    private Runnable readFeatureTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null) {
                statusListener.onError(new MTException(600001, "ReadFeature Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Armed when slot reads begin; removed when the last slot's data completes the frame list.
     */
    private Runnable readFramesTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null) {
                statusListener.onError(new MTException(600001, "Read Frames Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Removed by any notification with code 0x18, not only the one for the last slot.
     */
    private Runnable readTriggersTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null) {
                statusListener.onError(new MTException(600001, "Read Triggers Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Removed by the notification with code 0x13, whether or not the password was accepted.
     */
    private Runnable passwordValidateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null) {
                statusListener.onError(new MTException(600001, "Password Validate Timeout"));
            }
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    // sends the MAC and a random app key, encrypted, to validate the device
    private void validateDevice(BluetoothGatt gatt) {
        // Strips the colons from the address and turns the 12 hex digits into 6 bytes.
        byte[] mac = Tools.hexStringToByte(gatt.getDevice().getAddress().replaceAll(":", ""));
        byte[] appKey = Tools.ranDomBytes(8);
        // A new random 8-byte app key for each validation, stored on the connection handler before
        // the write is sent.
        peripheral.mMTConnectionHandler.setAppkey(appKey);
        // The payload is 6 MAC bytes, the 8-byte app key and 2 zero bytes, 16 bytes in all, which
        // is one AES block.
        byte[] data = Tools.byteMerger(Tools.byteMerger(mac, appKey), new byte[2]);
        byte[] encrypted = new byte[0];
        try {
            // Command.aesKey was chosen from the firmware version just before this stage.
            encrypted = AESTools.encrypt(Command.aesKey, data);
            LogUtils.e("tagencryptString", Tools.bytesToHexString(encrypted));
        } catch (Exception e) {
            e.printStackTrace();
        }

        final byte[] encryptedPayload = encrypted;
        handler.post(new Runnable() {
            @Override
            public void run() {
                bleManager.writeCharacteristic(gatt.getDevice().getAddress(), Command.connectionService,
                        Command.connectionCharacteristic, encryptedPayload);
            }
        });
    }

    /**
     * Stops all stage timeouts and marks the stage failed. During an OTA session, the
     * WriteOTAListener gets onWriteOTA(true) and the status listener hears nothing. Otherwise the
     * handler's state and the status listener get the failure. The link itself is not closed here;
     * each caller follows with bleManager.disconnect.
     */
    private void onConnectFailed(final String address) {
        cancelStageTimeouts();
        connectState = stateConnectFailed;
        if (peripheral.mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");
            WriteOTAListener writeOTAListener = peripheral.mMTConnectionHandler.getWriteOTAListener();
            if (writeOTAListener != null) {
                writeOTAListener.onWriteOTA(true);
            }
        } else {
            peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnectFailed);
            if (statusListener != null) {
                statusListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTFAILED, null);
            }
        }
    }

    /**
     * Splits cases like onConnectFailed, for a dropped link: OTA sessions get onWriteOTA(true),
     * and others get DISCONNECTED with the handler's state set to disconnected.
     */
    private void onDisconnected(String address) {
        cancelStageTimeouts();
        connectState = stateDisconnected;
        if (peripheral.mMTConnectionHandler.isOTA) {
            LogUtils.e("scanotadevice");
            WriteOTAListener writeOTAListener = peripheral.mMTConnectionHandler.getWriteOTAListener();
            if (writeOTAListener != null) {
                writeOTAListener.onWriteOTA(true);
            }

        } else {
            if (statusListener != null) {
                statusListener.onUpdateConnectionStatus(ConnectionStatus.DISCONNECTED, null);
            }
            peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateDisconnected);
        }
    }

    /**
     * Receives GATT events from BaseBleManager. Connection and discovery work is moved onto the
     * handler, while the read, write and change callbacks act directly where they are delivered.
     */
    private GattEventListener gattListener = new GattEventListener() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Handled 200 ms later on the handler, under a lock on the class object.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    synchronized (ConnectService.class) {

                        // The connect timeout is removed for every outcome, so a failed status
                        // does not also report a timeout.
                        handler.removeCallbacks(connectTimeoutTask);

                        // Only a successful status starts discovery or reports a drop; any other
                        // status counts as a failed connection and closes the link.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                connectState = stateConnected;
                                if (statusListener != null) {
                                    statusListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTED, null);
                                }
                                LogUtils.e("STATE_CONNECTED");
                                gatt.discoverServices();
                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                LogUtils.e("STATE_DISCONNECTED");
                                onDisconnected(gatt.getDevice().getAddress());
                                // Tools.refreshDeviceCache runs on the closed gatt after the drop
                                // has been reported.
                                Tools.refreshDeviceCache(gatt);
                            }
                        } else {
                            LogUtils.e("STATE_CONNECTFAILED");
                            onConnectFailed(gatt.getDevice().getAddress());
                            bleManager.disconnect(gatt.getDevice().getAddress());
                        }
                    }
                }
            }, 200);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            // Requires both the system info service and the connection service. Notifications are
            // enabled on the connection characteristic, because every command reply below arrives
            // there. Then all system info characteristics are read under the readInfo timeout.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        List<BluetoothGattService> services = gatt.getServices();
                        if (services != null) {
                            // Counts matches of the two required UUIDs; anything other than 2
                            // fails the connection. Example: a peripheral offering only the
                            // connection service gives 1.
                            int count = 0;
                            for (BluetoothGattService service : services) {
                                if (service.getUuid().equals(Command.systemInfoService)) {
                                    count += 1;
                                }

                                if (service.getUuid().equals(Command.connectionService)) {
                                    count += 1;
                                }
                            }

                            if (count == 2) {
                                BluetoothGattCharacteristic notifyCharacteristic = gatt.getService(Command.connectionService)
                                        .getCharacteristic(Command.connectionCharacteristic);

                                if (notifyCharacteristic != null) {
                                    // Enabling locally routes notifications to
                                    // onCharacteristicChanged; the descriptor write through
                                    // bleManager asks the peripheral to send them.
                                    gatt.setCharacteristicNotification(notifyCharacteristic, true);
                                    BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(Command.notifyDescriptor);
                                    if (descriptor != null) {
                                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                        bleManager.writeDescriptor(gatt.getDevice().getAddress(),
                                                Command.connectionService, Command.connectionCharacteristic,
                                                Command.notifyDescriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    }

                                    BluetoothGattService sysInfo = gatt.getService(Command.systemInfoService);
                                    if (sysInfo != null) {
                                        connectState = stateReadingInfo;
                                        if (statusListener != null) {
                                            statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGINFO, null);
                                        }
                                        // Armed before the reads are issued; the manufacturer read
                                        // removes it.
                                        handler.postDelayed(readInfoTimeoutTask, readInfoTimeout);
                                        List<BluetoothGattCharacteristic> characteristics = sysInfo.getCharacteristics();
                                        // Every characteristic in the service is read, not only
                                        // the known ones; the firmware version read is what moves
                                        // setup on to device validation.
                                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                                            bleManager.readCharacteristic(gatt.getDevice().getAddress(),
                                                    Command.systemInfoService, characteristic.getUuid());
                                        }
                                    } else {
                                        LogUtils.e("tag", "sysInfo null");
                                    }
                                } else {
                                    onConnectFailed(gatt.getDevice().getAddress());
                                    bleManager.disconnect(gatt.getDevice().getAddress());
                                }
                            } else {
                                onConnectFailed(gatt.getDevice().getAddress());
                                bleManager.disconnect(gatt.getDevice().getAddress());
                            }
                        } else {
                            onConnectFailed(gatt.getDevice().getAddress());
                            bleManager.disconnect(gatt.getDevice().getAddress());
                        }
                    }
                }
            });
        }

        // Handles write acknowledgements. A successful write to the connection characteristic
        // during device validation picks the next stage from version. At other times that write is
        // reported to the handler listener as onWriteData(true). Failed writes are reported only
        // after setup has completed.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
            LogUtils.e("CharacteristicWrite");
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (characteristic.getUuid().equals(Command.connectionCharacteristic)) {
                    if (connectState == stateDeviceValidating) {
                        handler.removeCallbacks(deviceValidateTimeoutTask);
                        // writeEncrypted reads the gatt from the handler, and it is stored here.
                        peripheral.mMTConnectionHandler.setGatt(gatt);
                        // The token is fetched once and captured by the password callback below.
                        final byte[] token = peripheral.mMTConnectionHandler.getToken();
                        LogUtils.e("token", Tools.bytesToHexString(token));

                        peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnected);

                        // Current Unix time in seconds, narrowed to int for the time sync payload.
                        int current = (int) (System.currentTimeMillis() / 1000);

                        // VERSIONBASE goes straight to time sync. Newer versions ask for a
                        // password only when the validation reply marked the device bonded.
                        // UNDEFIND fails the connection.
                        switch (version) {
                            case UNDEFIND:
                                onConnectFailed(gatt.getDevice().getAddress());
                                bleManager.disconnect(gatt.getDevice().getAddress());
                                break;
                            case VERSIONBASE:
                                if (statusListener != null) {
                                    statusListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                }
                                connectState = stateSyncingTime;
                                handler.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
                                syncTime(Tools.intToBytes(current));
                                break;
                            case VERSION0_9_8:
                            case VERSION0_9_9:
                            case VERSION2_0_0:
                            case VERSION2_2_60:
                            case VERSIONMAX:
                                if (bonded) {
                                    // The timeout starts before the listener is asked, so it
                                    // covers the wait for the password.
                                    handler.postDelayed(passwordValidateTimeoutTask, passwordValidateTimeout);
                                    if (statusListener != null) {

                                        connectState = statePasswordValidating;
                                        // The listener is given a callback; calling getPassword
                                        // sends the trimmed password as command 0x13, encrypted
                                        // with the token captured above. The password bytes come
                                        // from getBytes() with the platform default charset. The
                                        // notification with code 0x13 then decides the next step.
                                        statusListener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, new GetPasswordListener() {
                                            @Override
                                            public void getPassword(String password) {
                                                byte[] data = Tools.getWriteData((byte) 0x13, password.trim().getBytes());
                                                byte[] encryptedData = null;
                                                try {
                                                    encryptedData = AESTools.encrypt(token, data);
                                                    bleManager.writeCharacteristic(gatt.getDevice().getAddress(), Command.connectionService, Command.connectionCharacteristic, encryptedData);
                                                } catch (Exception e) {

                                                }
                                            }
                                        });
                                    }
                                } else {
                                    if (statusListener != null) {
                                        statusListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                    }
                                    connectState = stateSyncingTime;
                                    handler.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
                                    syncTime(Tools.intToBytes(current));

                                }
                                break;
                            default:
                                break;
                        }
                    } else {
                        MtConnectionHandlerListener mtConnectionHandlerListener = peripheral.mMTConnectionHandler.getMtConnectionHandlerListener();
                        if (mtConnectionHandlerListener != null) {
                            mtConnectionHandlerListener.onWriteData(true);
                        }
                    }
                } else if (characteristic.getUuid().equals(Characteristic.activeSlotCharacteristic)) {
                    // Records which slot the following reads belong to, from the value readSlots
                    // wrote. Example: after slot 2 is selected, the next advertising interval read
                    // lands in slotData[2][0].
                    slotIndex = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                } else if (characteristic.getUuid().equals(Characteristic.advSlotDataCharacteristic)
                        || characteristic.getUuid().equals(Characteristic.advTxPowerCharacteristic)) {

                } else if (characteristic.getUuid().equals(Characteristic.operationCharacteristic)) {
                    // A successful write to the operation characteristic goes to the handler's
                    // operation callback as success.
                    MTCOperationCallback mtcOperationCallback = peripheral.mMTConnectionHandler.getMTCOperationCallback();
                    if (mtcOperationCallback != null) {
                        mtcOperationCallback.onOperation(true, null);
                    }
                }
            } else {
                // Write failures during setup are not reported here; the stage timeouts cover
                // them.
                if (connectState == stateCompleted) {
                    if (characteristic.getUuid().equals(Command.connectionCharacteristic)) {
                        MtConnectionHandlerListener mtConnectionHandlerListener = peripheral.mMTConnectionHandler.getMtConnectionHandlerListener();
                        if (mtConnectionHandlerListener != null) {
                            mtConnectionHandlerListener.onWriteData(false);
                        }
                    } else if (characteristic.getUuid().equals(Characteristic.operationCharacteristic)) {
                        MTCOperationCallback mtcOperationCallback = peripheral.mMTConnectionHandler.getMTCOperationCallback();
                        if (mtcOperationCallback != null) {
                            mtcOperationCallback.onOperation(false, new MTException(62009, "Failed"));
                        }
                    }
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        // Dispatches on the characteristic UUID. The connection characteristic carries the device
        // validation reply. The system info reads fill systeminfos, and the firmware version read
        // starts validation. The feature read starts frame reading, and the four slot
        // characteristics fill slotData.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            LogUtils.e("tag", "CharacteristicRead");
            final byte[] dataBytes = characteristic.getValue();
            if (dataBytes != null && dataBytes.length > 0) {
                LogUtils.e(characteristic.getUuid().toString(), Tools.bytesToHexString(dataBytes));
            }

            if (characteristic.getUuid().equals(Command.connectionCharacteristic)) {
                try {
                    byte[] encrypted = characteristic.getValue();
                    // Decrypted with the version-selected Command.aesKey. The first 6 bytes must
                    // match the link's MAC, and bytes 6 to 13 are the device key; a mismatch, a
                    // short reply or an exception fails the connection.
                    byte[] decrypted = AESTools.decrypt(Command.aesKey, encrypted);
                    if (decrypted.length >= 14) {
                        byte[] deviceKey = Arrays.copyOfRange(decrypted, 6, 14);
                        String tmpStr = Tools.bytesToHexString(decrypted);
                        LogUtils.e(tmpStr);
                        // Compares 12 lowercase hex digits: the address without colons against the
                        // first 6 decrypted bytes in hex.
                        if (gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "").equals(tmpStr.substring(0, 12).toLowerCase())) {
                            peripheral.mMTConnectionHandler.setDeviceKey(deviceKey);
                            // When byte 14 is 0, bit 0x10 of byte 15 marks a bonded device, which
                            // will be asked for a password; otherwise bonded keeps its earlier
                            // value. Example: 0x13 in byte 15 gives true, and 0x03 gives false.
                            if (decrypted[14] == 0) {
                                if ((decrypted[15] & 0x10) != 0) {
                                    bonded = true;
                                } else {
                                    bonded = false;
                                }
                            }

                            if (statusListener != null) {
                                statusListener.onUpdateConnectionStatus(ConnectionStatus.DEVICEVALIDATING, null);
                            }
                            // Sends the MAC and a new app key back; the acknowledgement of that
                            // write in onCharacteristicWrite is the next step.
                            validateDevice(gatt);
                        } else {
                            onConnectFailed(gatt.getDevice().getAddress());
                            bleManager.disconnect(gatt.getDevice().getAddress());
                        }
                    } else {
                        onConnectFailed(gatt.getDevice().getAddress());
                        bleManager.disconnect(gatt.getDevice().getAddress());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onConnectFailed(gatt.getDevice().getAddress());
                    bleManager.disconnect(gatt.getDevice().getAddress());
                }
            } else if (characteristic.getUuid().equals(Command.manufacturerCharacteristic)) {
                // Only this read removes the readInfo timeout.
                handler.removeCallbacks(readInfoTimeoutTask);
                peripheral.mMTConnectionHandler.systeminfos
                        .put(Command.manufacturerKey, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(Command.modelCharacteristic)) {
                peripheral.mMTConnectionHandler.systeminfos
                        .put(Command.modelKey, characteristic.getStringValue(0));
            } else if (characteristic.getUuid().equals(Command.serialNumberCharacteristic)) {
                String tmpString = characteristic.getStringValue(0);
                // Drops the last character of the serial number, so a 9-character value keeps 8.
                peripheral.mMTConnectionHandler.systeminfos.put(Command.serialNumberKey, tmpString
                        .substring(0, tmpString.length() - 1));
            } else if (characteristic.getUuid().equals(Command.hardwareVersionCharacteristic)) {
                peripheral.mMTConnectionHandler.systeminfos.put(Command.hardwareVersionKey, characteristic
                        .getStringValue(0));
            } else if (characteristic.getUuid().equals(Command.firmwareVersionCharacteristic)) {
                String data = characteristic.getStringValue(0);
                peripheral.mMTConnectionHandler.systeminfos.put(Command.firmwareVersionKey, data);
                // the firmware version decides the protocol version and the key used for validation
                Pattern p = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
                Matcher m = p.matcher(data);
                if (m.find()) {
                    data = m.group(0);
                    LogUtils.e("data", data);
                    String[] split = data.split("\\.");
                    // The parts are compared as an ordered version. Examples: "0.8.9" and "0.9.7"
                    // give VERSIONBASE, "0.9.8" gives VERSION0_9_8, "1.4.0" gives VERSION0_9_9,
                    // "2.1.60" and "2.2.59" give VERSION2_0_0 and "2.2.60" gives VERSION2_2_60.
                    if (Integer.parseInt(split[0]) == 0 && (Integer.parseInt(split[1]) < 9 ||
                            Integer.parseInt(split[1]) == 9 && Integer.parseInt(split[2]) <= 7)) {
                        version = Version.VERSIONBASE;
                        // Command.aesKey is static, so the key chosen here is used by every later
                        // encrypt or decrypt that reads it, including the validation reply read
                        // just after.
                        Command.aesKey = Command.legacyAesKey;
                    } else if (Integer.parseInt(split[0]) == 0 && Integer.parseInt(split[1]) == 9 && Integer.parseInt(split[2]) == 8) {
                        version = Version.VERSION0_9_8;
                        Command.aesKey = Command.standardAesKey;
                    } else if (Integer.parseInt(split[0]) < 2) {
                        version = Version.VERSION0_9_9;
                        Command.aesKey = Command.standardAesKey;
                    } else if (Integer.parseInt(split[0]) == 2 && (Integer.parseInt(split[1]) < 2 || Integer.parseInt(split[1]) == 2 && Integer.parseInt(split[2]) < 60)) {
                        version = Version.VERSION2_0_0;
                        Command.aesKey = Command.standardAesKey;
                    } else {
                        version = Version.VERSION2_2_60;
                        Command.aesKey = Command.standardAesKey;
                    }

                } else {
                    // A version string with no x.y.z part is treated as VERSIONBASE with the
                    // legacy key.
                    version = Version.VERSIONBASE;
                    Command.aesKey = Command.legacyAesKey;
                }

                // The validate timeout is armed now, and the stage is switched on the handler just
                // before the connection characteristic is read, so the reply is handled as the
                // validation read.
                handler.postDelayed(deviceValidateTimeoutTask, deviceValidateTimeout);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectState = stateDeviceValidating;
                        bleManager.readCharacteristic(gatt.getDevice().getAddress(),
                                Command.connectionService, Command.connectionCharacteristic);
                    }
                });
            } else if (characteristic.getUuid().equals(Command.softwareVersionCharacteristic)) {
                peripheral.mMTConnectionHandler.systeminfos.put(Command.softwareVersionKey, characteristic
                        .getStringValue(0));
            } else if (characteristic.getUuid().equals(Characteristic.featureCharacteristic)) {
                handler.removeCallbacks(readFeatureTimeoutTask);

                // Builds a new feature from the raw value plus the bonded, connectable and version
                // values gathered earlier, and replaces any previous one on the handler.
                MTConnectionFeature mtConnectionFeature = new MTConnectionFeature();
                mtConnectionFeature.setBonded(bonded);
                mtConnectionFeature.setConnectable(connectable ? Connectable.CONNECTABLE_YES : Connectable.CONNECTABLE_NO);
                mtConnectionFeature.setVersion(version);
                mtConnectionFeature.updateValue(characteristic.getValue());
                peripheral.mMTConnectionHandler.mTConnectionFeature = mtConnectionFeature;

                // The supported-triggers query goes out before the slot reads; its reply fills
                // supportTriggers, which is checked once the frames are complete.
                readSupportedTriggers();

                if (statusListener != null) {
                    statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES, null);
                }
                connectState = stateReadingFrames;
                handler.postDelayed(readFramesTimeoutTask, readFramesTimeout);
                // Slot reads begin, and the frame timeout covers all of them.
                readSlots(gatt);
            } else if (characteristic.getUuid().equals(Characteristic.advIntervalCharacteristic)
                    && isSlotIndexInRange()) {
                // Each slot read is stored only while slotIndex is valid; otherwise it matches
                // none of these branches and is ignored.
                slotData[slotIndex][0] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(Characteristic.radioTxPowerCharacteristic)
                    && isSlotIndexInRange()) {
                slotData[slotIndex][1] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(Characteristic.advTxPowerCharacteristic)
                    && isSlotIndexInRange()) {
                slotData[slotIndex][2] = characteristic.getValue();
            } else if (characteristic.getUuid().equals(Characteristic.advSlotDataCharacteristic)
                    && isSlotIndexInRange()) {
                slotData[slotIndex][3] = characteristic.getValue();
                // slotCount is capped at the array length, so the loop below stays within
                // slotData.
                slotCount = Math.min(peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude(), slotData.length);
                // Frames are built once, when the data for the last slot arrives during the frame
                // stage. Example: with 4 slots, the slot data read for slot 3 starts it, and a
                // later read for slot 3 after setup does not.
                if (slotIndex == slotCount - 1 && connectState == stateReadingFrames) {
                    handler.removeCallbacks(readFramesTimeoutTask);
                    ArrayList<MinewFrame> allFrames = new ArrayList<>();
                    for (int i = 0; i < slotCount; i++) {
                        byte[][] curFrameData = slotData[i];
                        // The slot data value decides the frame type. A type missing from the
                        // feature's supported slots becomes an empty MinewFrame with FrameNone, so
                        // a slot with unsupported content still gets an entry.
                        FrameType connectedFrameType = FrameUtils.getConnectedFrameType(curFrameData[3]);
                        if (!peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots().contains(connectedFrameType)) {
                            connectedFrameType = FrameType.FrameUnknown;
                        }
                        switch (connectedFrameType) {
                            case FrameUnknown:
                                MinewFrame unknownFrame = new MinewFrame();
                                unknownFrame.setCurSlot(i);
                                unknownFrame.setFrameType(FrameType.FrameNone);
                                allFrames.add(unknownFrame);
                                break;
                            case FrameAccSensor:
                                AccFrame accSensorFrame = new AccFrame();
                                accSensorFrame.setCurSlot(i);
                                // Each frame gets its slot index and the four raw values for that
                                // slot.
                                accSensorFrame.updateConnectionValue(curFrameData);
                                allFrames.add(accSensorFrame);
                                break;
                            case FrameDeviceInfo:
                                DeviceInfoFrame deviceInfoFrame = new DeviceInfoFrame();
                                deviceInfoFrame.setCurSlot(i);
                                deviceInfoFrame.updateConnectionValue(curFrameData);
                                allFrames.add(deviceInfoFrame);
                                break;
                            case FrameHTSensor:
                                HTFrame htSensorFrame = new HTFrame();
                                htSensorFrame.setCurSlot(i);
                                htSensorFrame.updateConnectionValue(curFrameData);
                                allFrames.add(htSensorFrame);
                                break;
                            case FrameLightSensor:
                                LightFrame lightSensorFrame = new LightFrame();
                                lightSensorFrame.setCurSlot(i);
                                lightSensorFrame.updateConnectionValue(curFrameData);
                                allFrames.add(lightSensorFrame);
                                break;
                            case FrameTLM:
                                TlmFrame tlmFrame = new TlmFrame();
                                tlmFrame.setCurSlot(i);
                                tlmFrame.updateConnectionValue(curFrameData);
                                allFrames.add(tlmFrame);
                                break;
                            case FrameUID:
                                UidFrame uidFrame = new UidFrame();
                                uidFrame.setCurSlot(i);
                                uidFrame.updateConnectionValue(curFrameData);
                                allFrames.add(uidFrame);
                                break;
                            case FrameURL:
                                UrlFrame urlFrame = new UrlFrame();
                                urlFrame.setCurSlot(i);
                                urlFrame.updateConnectionValue(curFrameData);
                                allFrames.add(urlFrame);
                                break;
                            case FrameiBeacon:
                                IBeaconFrame iBeaconFrame = new IBeaconFrame();
                                iBeaconFrame.setCurSlot(i);
                                iBeaconFrame.updateConnectionValue(curFrameData);
                                allFrames.add(iBeaconFrame);
                                break;

                            default:
                                break;
                        }
                    }

                    // Replaces the handler's frame list as a whole.
                    peripheral.mMTConnectionHandler.allFrames = allFrames;

                    // Setup ends here when the version's getValue is below 4 or no supported
                    // triggers were parsed; otherwise one trigger query per slot follows. If the
                    // 0x1c reply has not been parsed by now, the collection is empty and triggers
                    // are not read.
                    if (version.getValue() < 4 || peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.size() <= 0) {
                        if (statusListener != null) {
                            statusListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                        }
                        connectState = stateCompleted;
                    } else {
                        if (statusListener != null) {
                            statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGTRIGGERS, null);
                        }
                        connectState = stateReadingTriggers;
                        handler.postDelayed(readTriggersTimeoutTask, readTriggersTimeout);
                        readTriggers();
                    }
                }
            }
        }

        // Decrypts each notification with the handler's token. Byte 2 holds the command code,
        // matching the codes this class sends: 10 for time sync, 22 for connectable, 0x13 for
        // password, 0x1c for supported triggers and 0x18 for triggers. After the switch, the
        // decrypted bytes go to the handler listener. A decrypt or index error is printed, and
        // nothing is forwarded.
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            LogUtils.e("tag", "CharacteristicChanged");
            final byte[] encryptData = characteristic.getValue();
            byte[] token = peripheral.mMTConnectionHandler.getToken();
            try {
                byte[] decryptData = AESTools.decrypt(token, encryptData);
                switch (decryptData[2]) {
                    case 22:
                        handler.removeCallbacks(readConnectableTimeoutTask);

                        // Scans entries from byte 4 in steps of 2 and sets connectable if any of
                        // them is 0. Example: a 9-byte reply checks bytes 4 and 6, since j must
                        // stay below 8, and a 0 at byte 6 gives true.
                        boolean result = false;
                        int j = 4;
                        while (j < decryptData.length - 1) {
                            if (decryptData[j] == 0) {
                                result = true;
                                break;
                            }
                            j += 2;
                        }

                        connectable = result;

                        // The feature read starts only during setup; a reply to a later
                        // connectable query just updates connectable.
                        if (connectState == stateReadingConnectable) {
                            connectState = stateReadingFeature;
                            if (statusListener != null) {
                                statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);
                            }
                            handler.postDelayed(readFeatureTimeoutTask, readFeatureTimeout);
                            readFeature(gatt);
                        }
                        break;
                    case 10:
                        // Any code 10 reply moves setup on to the connectable query.
                        handler.removeCallbacks(syncTimeTimeoutTask);
                        if (decryptData[3] == 0) {
                        }

                        if (statusListener != null) {
                            statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGCONNECTABLE, null);
                        }
                        connectState = stateReadingConnectable;
                        handler.postDelayed(readConnectableTimeoutTask, readConnectableTimeout);
                        readConnectable();
                        break;
                    case 0x13:
                        // Byte 3 is the result, where 0 means accepted. During setup, acceptance
                        // moves on to time sync and refusal reports error 62003. Outside setup,
                        // the result goes to the operation callback.
                        handler.removeCallbacks(passwordValidateTimeoutTask);

                        if (decryptData[3] == 0) {
                            if (connectState == statePasswordValidating) {
                                if (statusListener != null) {
                                    statusListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                }
                                connectState = stateSyncingTime;
                                handler.postDelayed(syncTimeTimeoutTask, syncTimeTimeout);
                                int current = (int) (System.currentTimeMillis() / 1000);
                                syncTime(Tools.intToBytes(current));
                            } else {
                                MTCOperationCallback mtcOperationCallback = peripheral.mMTConnectionHandler.getMTCOperationCallback();
                                if (mtcOperationCallback != null) {
                                    mtcOperationCallback.onOperation(true, null);
                                }
                            }
                        } else {
                            if (connectState == statePasswordValidating) {
                                if (statusListener != null) {
                                    statusListener.onError(new MTException(62003, "Failed"));
                                }
                            } else {
                                MTCOperationCallback mtcOperationCallback = peripheral.mMTConnectionHandler.getMTCOperationCallback();
                                if (mtcOperationCallback != null) {
                                    mtcOperationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                            }
                        }
                        break;
                    case 0x1c:
                        // Byte 3 is the mask for types from 8 upwards, and byte 4 is the mask for
                        // types below 8.
                        parseSupportedTriggers(decryptData[3], decryptData[4]);
                        break;
                    // Reply layout: byte 3 is the slot, byte 4 the trigger source (0xff for none)
                    // and bytes 5 to 8 the condition. For versions above 4, bytes 9 and 10 hold
                    // the advertising interval, byte 11 the radio TX power and byte 12 an
                    // always-advertising flag.
                    case 0x18:
                        handler.removeCallbacks(readTriggersTimeoutTask);
                        Trigger trigger = new Trigger();
                        trigger.setCurSlot(decryptData[3]);

                        // A source byte outside the listed cases leaves the trigger type unset.
                        switch (decryptData[4]) {
                            case (byte) 0xff:
                                trigger.setTriggerType(TriggerType.TRIGGER_SRC_NONE);
                                break;
                            case 0:
                                trigger.setTriggerType(TriggerType.MOTION_DETECT);
                                break;
                            case 1:
                                trigger.setTriggerType(TriggerType.TEMPERATURE_ABOVE_ALARM);
                                break;
                            case 2:
                                trigger.setTriggerType(TriggerType.TEMPERATURE_BELOW_ALARM);
                                break;
                            case 3:
                                trigger.setTriggerType(TriggerType.HUMIDITY_ABOVE_ALRM);
                                break;
                            case 4:
                                trigger.setTriggerType(TriggerType.HUMIDITY_BELOW_ALRM);
                                break;
                            case 5:
                                trigger.setTriggerType(TriggerType.LIGHT_ABOVE_ALRM);
                                break;
                            case 6:
                                trigger.setTriggerType(TriggerType.BTN_PUSH_EVT);
                                break;
                            case 7:
                                trigger.setTriggerType(TriggerType.BTN_RELEASE_EVT);
                                break;
                            case 8:
                                trigger.setTriggerType(TriggerType.BTN_STAP_EVT);
                                break;
                            case 9:
                                trigger.setTriggerType(TriggerType.BTN_DTAP_EVT);
                                break;
                            case 10:
                                trigger.setTriggerType(TriggerType.BTN_TTAP_EVT);
                                break;
                            default:
                                break;
                        }

                        trigger.setCondition(Tools.bytesToInt(Arrays.copyOfRange(decryptData, 5, 9)));
                        if (peripheral.mMTConnectionHandler.mTConnectionFeature.getVersion().getValue() > 4) {
                            // Little-endian 16-bit interval: bytes 0xA0 and 0x0F give 0x0FA0,
                            // which is 4000; the cast to short makes values above 32767 negative.
                            trigger.setAdvInterval((short) ((decryptData[9] & 0xff) | (decryptData[10] & 0xff) << 8));
                            trigger.setRadioTxpower(decryptData[11]);
                            // 0 means always advertising; any other value means not.
                            if (decryptData[12] == 0)
                                trigger.setAlwaysAdvertising(true);
                            else
                                trigger.setAlwaysAdvertising(false);
                        }

                        // Appended to the handler's trigger list.
                        peripheral.mMTConnectionHandler.triggers.add(trigger);
                        // The reply for the last slot ends setup; with 3 slots, that is the reply
                        // for slot 2.
                        if (decryptData[3] + 1 == peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude()) {
                            if (statusListener != null) {
                                statusListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                            }
                            connectState = stateCompleted;
                        }
                        break;
                }

                // Every decrypted notification is forwarded when a listener is set, including the
                // setup replies handled above.
                MtConnectionHandlerListener mtConnectionHandlerListener = peripheral.mMTConnectionHandler.getMtConnectionHandlerListener();
                if (mtConnectionHandlerListener != null) {
                    LogUtils.e(Tools.bytesToHexString(decryptData));
                    mtConnectionHandlerListener.onReceiveData(decryptData);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        // Ignored, so setup does not wait for the notification descriptor write and goes straight
        // on to reading system info.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

        }
    };

}
