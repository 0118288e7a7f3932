/*
 * Runs the connection handshake with one beacon as a bound Android service. connect() opens the
 * link through the shared BLE manager, and GattCallback then moves the integer state through
 * validation, an optional password, time sync, connectable, feature, frames, triggers and sensors
 * until COMPLETED. Each step posts a timeout runnable on the service handler before it sends its
 * request, and the reply handler removes that runnable, so a missing reply reports an error and
 * drops the link. Commands after validation are encrypted with the session key set during
 * validation. Parsed slot, trigger, sensor and line beacon data are stored on the peripheral's
 * connection handler.
 */
package com.melrelix.beaconplus.sdk;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.base.BleGattCallback;
import com.melrelix.beaconplus.sdk.constants.ConnectConstants;
import com.melrelix.beaconplus.sdk.constants.SlotConstants;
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

public class ConnectService extends Service {
    /**
     * Shared manager, fetched in onCreate and given this service's GattCallback there; it is null
     * before onCreate runs.
     */
    BaseBleManager bleManager;
    /**
     * Peripheral of the connection in progress, replaced by each connect() call. Every timeout
     * task and reply handler reads it, and state is a single field, so progress is tracked for one
     * connection at a time.
     */
    MTPeripheral peripheral = new MTPeripheral();
    /**
     * Delayed starts, posted steps and step timeouts all run on this handler; cancelling a step
     * means removing its runnable here.
     */
    Handler handler = new Handler();
    ConnectionStatueListener statusListener;
    /**
     * Step code. cancelTimeout's case labels name steps 1 and 3 to 11, 12 marks a completed
     * connection, -1 a failure and -2 a disconnect; connect() skips while it is 1 or 2.
     */
    int state = 0;

    /**
     * Keyed by normalizeMac, so lookups and removals match whatever colons or letter case the
     * caller's MAC has.
     */
    private Map<String, MTPeripheral> peripherals = new HashMap<String, MTPeripheral>();
    /**
     * Set to 1 under the unnormalized MAC on each connect.
     */
    private Map<String, Integer> connectAttempts = new HashMap<String, Integer>();

    /**
     * Step timeouts in milliseconds, passed to handler.postDelayed when the step's request goes
     * out.
     */
    private static int connectTimeout = 10000;
    static int readInfoTimeout = 5000;
    static int validateTimeout = 10000;
    static int passwordTimeout = 20000;
    static int syncTimeTimeout = 5000;
    static int readConnectableTimeout = 5000;
    static int readFeatureTimeout = 5000;
    static int readFramesTimeout = 10000;
    static int readTriggersTimeout = 5000;
    static int readSensorsTimeout = 5000;
    /**
     * Outcome of the connectable reply (command 22); copied into the MTConnectionFeature built
     * when the feature characteristic is read.
     */
    boolean connectable;
    /**
     * Set from bit 0x10 of byte 15 of the decrypted validation reply; decides whether the password
     * step runs for versions other than VERSIONBASE.
     */
    boolean passwordRequired;

    /**
     * Raw slot reads indexed as [slot][column]: column 0 is the first param, 1 the second param, 2
     * the state and 3 the frame.
     */
    byte[][][] slotData;
    /**
     * Slot index echoed by the slot select write callback; the slot read handlers use it to pick
     * the slotData row, so each select write has to complete before that slot's reads arrive.
     */
    Integer currentSlot;
    /**
     * Slot count from the feature, refreshed on each frame read before the last-slot check.
     */
    int slotCount;
    /**
     * Picked from the hardware version string; it stays UNDEFIND until that read, and a token
     * write in that state fails the connection.
     */
    Version version = Version.UNDEFIND;
    /**
     * Each flag stays true until both line beacon replies have arrived, and both are then cleared
     * together.
     */
    private boolean hwidReceived;
    private boolean lotKeyReceived;
    /**
     * Set while frames are built when any slot is a line beacon frame, and cleared once the key
     * reads have been sent.
     */
    boolean lineBeaconFound;




    /**
     * Each timeout task reports error 600001 with its step's name to the listener, if one is set,
     * and disconnects the current peripheral's MAC.
     */
    Runnable connectTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "Connecting Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    Runnable readInfoTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "ReadingInfo Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    Runnable validateTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "DeviceValidate Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    Runnable syncTimeTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "Synchronize Time Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    Runnable readConnectableTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "ReadConnectable Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    Runnable readFeatureTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "ReadFeature Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    Runnable readFramesTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "Read Frames Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Posted by readLineBeaconSlots and not tied to a state code, so cancelTimeout never removes
     * it; disconnect and both notify methods remove it directly.
     */
    private Runnable lineBeaconTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "Read LineaBeaconFrames Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    Runnable readTriggersTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "Read Triggers Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * The longest wait, because it covers the listener obtaining the password and calling
     * PasswordProvider before the device can answer.
     */
    Runnable passwordTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "Password Validate Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Posted when the last trigger reply arrives, while state is still 10; readSensors removes it
     * at once when no PIR slot is supported.
     */
    Runnable readSensorsTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (statusListener != null)
                statusListener.onError(new MTException(600001L, "Read Sensors Timeout"));
            bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        }
    };

    /**
     * Built with this service, so the callback and the tasks it posts reach state, handler and
     * listener through callback.service.
     */
    private BleGattCallback gattCallback = new GattCallback(this);

    /**
     * Callers pass the current state before they overwrite it, because the step's runnable can
     * only be picked by its code. Codes without a case, such as 0, 2, 12 or negative values,
     * remove nothing.
     */
    private void cancelTimeout(int state) {
        switch (state) {
            case 1://connect

                handler.removeCallbacks(connectTimeoutTask);
                break;
            case 3://readInfo
                handler.removeCallbacks(readInfoTimeoutTask);
                break;
            case 4://deviceValidate
                handler.removeCallbacks(validateTimeoutTask);
                break;
            case 5://password
                handler.removeCallbacks(passwordTimeoutTask);
                break;
            case 6://time
                handler.removeCallbacks(syncTimeTimeoutTask);
                break;
            case 7://connectable
                handler.removeCallbacks(readConnectableTimeoutTask);
                break;
            case 8://feature
                handler.removeCallbacks(readFeatureTimeoutTask);
                break;
            case 9://frames
                handler.removeCallbacks(readFramesTimeoutTask);
                break;
            case 10://trigger
                handler.removeCallbacks(readTriggersTimeoutTask);
                // The sensor read that follows the last trigger reply also runs in state 10.
                handler.removeCallbacks(readSensorsTimeoutTask);
                break;
            case 11://sensor
                handler.removeCallbacks(readSensorsTimeoutTask);
                break;
            default:
                break;
        }
    }

    /**
     * Registers GattCallback with the shared manager so its GATT events reach this service, and
     * initialises MTCentralManager with this context.
     */
    private void initBleManager() {
        bleManager = BaseBleManager.getInstance();
        bleManager.setCallback(gattCallback);
        MTCentralManager.getInstance(this);
    }

    /**
     * Returned from onBind, so a client in the same process calls getService() and uses this
     * instance directly.
     */
    public class LocalBinder extends Binder {
        public ConnectService getService() {
            return ConnectService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initBleManager();
    }

    @Override
    public void onDestroy() {
        // Pending steps and timeouts would otherwise still run against the destroyed service.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {

        return new LocalBinder();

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
     * Starts step 9's slot reads, sized by the feature's slot count taken from the peripheral's
     * connection handler.
     */
    public void readSlotData(BluetoothGatt gatt) {
        final int count = peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
        final String address = gatt.getDevice().getAddress();
        // Allocated fresh for each read, so no values from an earlier connection remain; the rows
        // stay empty until the reads arrive.
        slotData = new byte[count][4][];
        // The requests are issued from a posted runnable, after the current read callback has
        // returned. For each slot, writing its index to slot select comes before the four reads,
        // because GattCallback files each read under currentSlot, which that write sets.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < count; ++i) {
                    BaseBleManager.getInstance().writeCharacteristic(address, SlotConstants.slotServiceUuid, SlotConstants.slotSelectUuid, new byte[]{(byte) i});
                    BaseBleManager.getInstance().readCharacteristic(address, SlotConstants.slotServiceUuid, SlotConstants.slotFirstParamUuid);
                    BaseBleManager.getInstance().readCharacteristic(address, SlotConstants.slotServiceUuid, SlotConstants.slotSecondParamUuid);
                    BaseBleManager.getInstance().readCharacteristic(address, SlotConstants.slotServiceUuid, SlotConstants.slotStateUuid);
                    BaseBleManager.getInstance().readCharacteristic(address, SlotConstants.slotServiceUuid, SlotConstants.slotFrameUuid);
                }
            }
        });


    }

    /**
     * The listener and peripheral fields are replaced at once, but the work starts 200 ms later
     * and is dropped if a connection is then still at state 1 or 2.
     */
    public void connect(final MTPeripheral peripheral, ConnectionStatueListener listener) {
        statusListener = listener;
        this.peripheral = peripheral;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (state == 1 || state == 2) {

                    return;
                }
                LogUtils.e("Connecting " + peripheral.mMTFrameHandler.getMac() + state);

                // Registered under the normalized MAC, so getPeripheral and the removal in
                // handleConnectionResult find it from any MAC spelling.
                peripherals.put(normalizeMac(peripheral.mMTFrameHandler.getMac()), peripheral);
                connectAttempts.put(peripheral.mMTFrameHandler.getMac(), 1);

                statusListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTING, null);
                // Clears frames, system info and triggers from any earlier session so the handler
                // holds only this connection's results.
                peripheral.mMTConnectionHandler.allFrames.clear();
                peripheral.mMTConnectionHandler.systeminfos.clear();
                peripheral.mMTConnectionHandler.triggers.clear();
                peripheral.mMTConnectionHandler.getMtSensorHandler().setOperate(false);
                bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
                bleManager.connect(ConnectService.this, peripheral.mMTFrameHandler.getMac());

                // ConnectStateTask removes this timeout on any connection callback; if none
                // arrives within 10 s, the task reports an error and disconnects.
                handler.postDelayed(connectTimeoutTask, connectTimeout);
                state = 1;
            }
        }, 200);
    }

    /**
     * Resetting state to 0 keeps the next connect() from being skipped. The timeout of the current
     * step is cancelled before state is reset, and the line beacon timeout with it.
     */
    public void disconnect(MTPeripheral peripheral) {
        cancelTimeout(state);
        handler.removeCallbacks(lineBeaconTimeoutTask);
        state = 0;
        bleManager.disconnect(peripheral.mMTFrameHandler.getMac());
        peripherals.remove(normalizeMac(peripheral.mMTFrameHandler.getMac()));
        handler.removeCallbacks(connectTimeoutTask);
    }

    /**
     * Returns null for an address never connected or already removed.
     */
    MTPeripheral getPeripheral(String mac) {
        return peripherals.get(normalizeMac(mac));
    }

    /**
     * Wraps the payload as command 10. The connect flow sends the time sync this way, and its
     * reply arrives as command 10 in onCharacteristicChanged.
     */
    public void sendCommand(final byte[] command) {
        byte[] writeData = Tools.getWriteData((byte) 10, command);
        sendEncrypted(writeData);
    }

    /**
     * Command 22; the reply sets connectable and, during connect, moves on to the feature read.
     */
    public void requestConnectable() {
        byte[] writeData = Tools.getWriteData((byte) 22, new byte[]{0x00});
        sendEncrypted(writeData);
    }

    /**
     * A plain characteristic read, sent without encryption. Its result builds the
     * MTConnectionFeature and starts the frame read.
     */
    public void readFeature(BluetoothGatt gatt) {
        BaseBleManager.getInstance().readCharacteristic(gatt.getDevice().getAddress(), SlotConstants.slotServiceUuid, SlotConstants.featureUuid);
    }

    /**
     * Sends the two line beacon read requests. The timeout is cancelled once both the hwid/vendor
     * key reply and the lot key reply have arrived, or when the link is closed or lost.
     */
    final void readLineBeaconSlots() {
        byte[][] lineBeaconSlotDatas = FrameUtils.readlineBeaconSlotData();
        sendEncrypted(lineBeaconSlotDatas[0]);
        sendEncrypted(lineBeaconSlotDatas[1]);
        handler.postDelayed(lineBeaconTimeoutTask,readFramesTimeout);
    }

    /**
     * Sends one PIR read (command 34) for each FramePIRSensor entry in the supported slots; that
     * reply completes the connection. With no such entry the connection completes here instead, at
     * state 12.
     */
    public void readSensors() {
        boolean hasPIR = false;
        for (FrameType type : peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots()) {
            if (type == FrameType.FramePIRSensor) {
                hasPIR = true;
                byte[] writeData = Tools.getWriteData((byte) 34, new byte[]{0x00});
                sendEncrypted(writeData);
            }
        }

        if (!hasPIR) {
            handler.removeCallbacks(readSensorsTimeoutTask);
            if (statusListener != null) {
                statusListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
            }
            state = 12;
        }
    }

    /**
     * Requests each slot's trigger as command 24, for indices 0 to the slot count minus 1; with 4
     * slots, indices 0 to 3 go out. The reply for the last index starts the sensor read.
     */
    public void readTriggers() {
        for (int i = 0; i < peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude(); i++) {
            byte[] writeData = Tools.getWriteData((byte) 24, new byte[]{(byte) i});
            sendEncrypted(writeData);
        }
    }


    /**
     * Command 28; its replies go to parseTriggerTypes or parseTriggerData, which fill
     * supportTriggers, and the last slot read checks that set.
     */
    public void readFrameInfo() {
        byte[] writeData = Tools.getWriteData((byte) 28, new byte[]{0x00});
        sendEncrypted(writeData);
    }



    /**
     * Shared end of a connection by loss or error: listeners are told first, then the GATT cache
     * is refreshed, the address is disconnected and the peripheral is dropped from the map.
     */
    void handleConnectionResult(BluetoothGatt gatt, boolean isFailed) {
        if (isFailed) {
            notifyConnectFailed();
        } else {
            notifyDisconnected();
        }
        Tools.refreshDeviceCache(gatt);
        bleManager.disconnect(gatt.getDevice().getAddress());
        peripherals.remove(normalizeMac(gatt.getDevice().getAddress()));
    }

    /**
     * Strips colons and uppercases, e.g. "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
     */
    private String normalizeMac(String mac) {
        return mac.replace(":", "").toUpperCase();
    }

    /**
     * Handles command 41 notifications. Reads store the hwid, vendor key and lot key on the
     * LineBeaconModel of the slot handler, and write results are only logged.
     */
    void handleLineBeaconKeys(byte[] encrypted) {
        // A byte 1 other than 0x03 marks a read reply; 0x03 marks the result of a write.
        if (encrypted[1] != 0x03) {
            if (encrypted[3] == 0x01) {
                hwidReceived = true;
                // Bytes 4 to 12 give 18 hex characters. The first 10 (5 bytes) are the hwid and
                // the remaining 8 (4 bytes) the vendor key.
                final String hwid_vendory_key = Tools.bytesToHexString(Arrays.copyOfRange(encrypted, 4, 13));
                String  hwid = hwid_vendory_key.substring(0,10);
                String vendor_key = hwid_vendory_key.substring(10);
                LogUtils.e("hwid_verdor_data", " ,hwid: " + hwid);
                // Expects a LineBeaconModel under FrameLineBeacon in the slot models; a missing
                // model throws here.
                LineBeaconModel model = (LineBeaconModel) peripheral.mMTConnectionHandler.getMtSlotHandler().getSlotModels().get(FrameType.FrameLineBeacon);
                model.setHwid(hwid);
                model.setVendorKey(vendor_key);
            }

            if (encrypted[3] == 0x03) {
                lotKeyReceived = true;
                // Bytes 4 to 11 give a 16-character lot key.
                String lot_key = Tools.bytesToHexString(Arrays.copyOfRange(encrypted, 4, 12));
                ((LineBeaconModel) peripheral.mMTConnectionHandler.getMtSlotHandler().getSlotModels().get(FrameType.FrameLineBeacon)).setLotKey(lot_key);

            }

            // The replies may arrive in either order; the timeout is removed only once both have
            // been seen, and the flags are then cleared for the next read.
            if (lotKeyReceived && hwidReceived) {
                handler.removeCallbacks(lineBeaconTimeoutTask);
                hwidReceived=false;
                lotKeyReceived=false;
            }
        } else {
            // Byte 3 names the value that was written (0x00 hwid and vendor key, 0x02 lot key),
            // and byte 4 equal to 0 means success.
            if (encrypted[3] == 0x00) {
                if (encrypted[4] == 0x00) {
                    LogUtils.e("setLineBeacon","hwid vendory_key__success");
                } else {
                    LogUtils.e("setLineBeacon","hwid vendory_key__fail");
                }
            } else if (encrypted[3] == 0x02) {
                if (encrypted[4] == 0x00) {
                    LogUtils.e("setLineBeacon","lot_key__success");
                } else {
                    LogUtils.e("setLineBeacon","lot_key__fail");
                }
            }

        }
    }

    /**
     * Bit i of low adds the trigger types whose value is i, and bit i of high those whose value is
     * i + 8. With low 0x05 and high 0x01, values 0, 2 and 8 are added.
     */
    void parseTriggerTypes(byte high, byte low) {
        LogUtils.e("ConnectService", "trigger type, start:" + low + " " + high);
        byte b = 1;
        for (int i = 0; i < 8; i++) {
            if ((high & (b << i)) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i + 8) {
                        LogUtils.e("ConnectService", "add trigger type:" + type.name() + " " + type.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }

        for (int i = 0; i < 8; i++) {
            if ((low & (b << i)) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i ) {
                        LogUtils.e("ConnectService", "add trigger type:" + type.name() + " " + type.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }
    }

    /**
     * Bit i of z adds trigger value i + 16; y and x are then handled by parseTriggerTypes as its
     * high and low masks. With z 0x01, y 0 and x 0x02, values 16 and 1 are added.
     */
    final void parseTriggerData(byte z, byte y, byte x) {
        if (z < 0) {
            z += 256;
        }

        if (y < 0) {
            y += 256;
        }

        if (x < 0) {
            x += 256;
        }

        LogUtils.e("ConnectService", "add trigger data:" + z + " " + y + " " + x);
        byte b = 1;
        for (int i = 0; i < 8; i++) {
            if ((z & (b << i)) != 0) {
                for (TriggerType type : TriggerType.values()) {
                    if (type.getValue() == i + 16) {
                        LogUtils.e("ConnectService", "add trigger type:" + type.name() + " " + type.getValue());
                        peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.add(type);
                    }
                }
            }
        }

        parseTriggerTypes(y, x);
    }

    /**
     * Builds the auth token that the device checks to finish validation, and writes it to the
     * command characteristic.
     */
    void sendAuthToken(final BluetoothGatt gatt) {
        // The MAC's 6 bytes, 8 fresh random bytes and 2 zero bytes make a 16-byte block. It is
        // encrypted with currentKey, chosen from the hardware version, and the random tail is kept
        // on the connection handler.
        byte[] mac = Tools.hexStringToByte(gatt.getDevice().getAddress().replaceAll(":", ""));
        byte[] tail = Tools.ranDomBytes(8);
        peripheral.mMTConnectionHandler.setAesKeyTail(tail);
        byte[] b = Tools.byteMerger(Tools.byteMerger(mac, tail), new byte[2]);
        byte[] tagencryptString = new byte[]{};
        // If encryption throws, the empty array is written instead, and no validation reply can
        // follow.
        try {
            tagencryptString = AESTools.encrypt(ConnectConstants.currentKey, b);
            LogUtils.e("tagencryptString", Tools.bytesToHexString(tagencryptString));
        } catch (Exception e) {
            e.printStackTrace();
        }
        final byte[] finalTagencryptString = tagencryptString;
        // Posted, so the write is issued on the handler after the read callback that called this
        // has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                bleManager.writeCharacteristic(gatt.getDevice().getAddress(), ConnectConstants.commandServiceUuid, ConnectConstants.commandCharacteristicUuid, finalTagencryptString);
            }
        });

    }

    /**
     * Ends a connection attempt as failed and moves state to -1.
     */
    final void notifyConnectFailed() {
        // The current step's timeout is cancelled before state changes, because cancelTimeout
        // picks the runnable by state.
        cancelTimeout(this.state);
        handler.removeCallbacks(lineBeaconTimeoutTask);
        state = -1;

        // During an OTA write, the link drop is reported as onWriteOTA(true), and neither the
        // connect state nor the status listener is updated.
        if (peripheral.mMTConnectionHandler.otaInProgress) {
            LogUtils.e("scanotadevice");
            WriteOTAListener listener = peripheral.mMTConnectionHandler.getOtaListener();
            if (listener != null) {
                listener.onWriteOTA(true);
            }

            return;
        }
        peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnectFailed);
        if (statusListener != null) {
            statusListener.onUpdateConnectionStatus(ConnectionStatus.CONNECTFAILED, null);
        }

    }

    /**
     * Same order as notifyConnectFailed but ends at -2, and it leaves the handler's connect state
     * unchanged before it reports DISCONNECTED.
     */
    private void notifyDisconnected() {
        cancelTimeout(this.state);
        handler.removeCallbacks(lineBeaconTimeoutTask);
        state = -2;

        if (peripheral.mMTConnectionHandler.otaInProgress) {
            LogUtils.e("scanotadevice");
            WriteOTAListener listener = peripheral.mMTConnectionHandler.getOtaListener();
            if (listener != null) {
                listener.onWriteOTA(true);
            }

            return;
        }

        if (statusListener != null) {
            statusListener.onUpdateConnectionStatus(ConnectionStatus.DISCONNECTED, null);
        }
    }

    /**
     * Encrypts with the session AES key from validation and writes to the command characteristic
     * of the gatt stored once the token write succeeded. Any exception, including a missing key or
     * gatt, is printed and nothing is written.
     */
    public void sendEncrypted(byte[] data){
        try {
            byte[] writeData = AESTools.encrypt(peripheral.mMTConnectionHandler.getAesKey(), data);
            BaseBleManager.getInstance().writeCharacteristic(peripheral.mMTConnectionHandler.getBluetoothGatt().getDevice().getAddress(), ConnectConstants.commandServiceUuid, ConnectConstants.commandCharacteristicUuid,writeData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
