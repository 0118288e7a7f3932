/*
 * Drives a connected beacon over GATT. It builds command packets, encrypts them with a 16-byte AES
 * key and writes them to one command characteristic. Replies handed to the listener's
 * onReceiveData are decoded by the command code in byte 2. Slot frames are instead written
 * unencrypted to a group of characteristics under OtaUuids.serviceUuid, and each such write ends
 * with an updateConnectable command that reports the result. Command callbacks wait in FIFO
 * queues, so replies must come back in the order their requests were sent, and one shared
 * timeoutRunnable on the main-thread Handler fails the head of the queue when it expires. Sensor,
 * acceleration and sterilization queries instead keep a single current callback field with their
 * own timeout, so a newer query replaces the older one's callback.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.AccModel;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorAPModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;
import com.melrelix.beaconplus.sdk.model.SensorMAGModel;
import com.melrelix.beaconplus.sdk.model.SensorPIRModel;
import com.melrelix.beaconplus.sdk.model.SensorSixAxisModel;
import com.melrelix.beaconplus.sdk.model.SensorSterilizationModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.model.SensorTimeModel;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.VibrationSensorModel;
import com.melrelix.beaconplus.sdk.model.VibrationStatusModel;
import com.melrelix.beaconplus.sdk.model.paramemodel.AccParamsModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MTConnectionHandler {

    /**
     * Connected GATT. Its device address picks the target of every BaseBleManager write, so
     * setGatt must run before any command is sent.
     */
    private BluetoothGatt gatt;
    /**
     * AES key used by writeEncrypted. setKey and setKeySuffix fill it in place and never replace
     * the array, so callers of getKey see later changes.
     */
    private byte[] key = new byte[16];
    /**
     * writeEncrypted sends only while this is ConnectionStateConnected. It is set from outside
     * through setConnectState.
     */
    private ConnectState connectState;
    /**
     * Written by setPasswordState but not read back by getPasswordState.
     */
    private PasswordState passwordState;
    /**
     * Device info strings keyed by Constants names. powerOff reads the model number from here, and
     * a 0x4D reply stores the device name here.
     */
    public Map<String,String> systeminfos = new HashMap<>();
    /**
     * One frame per slot, indexed by slot number. writeSlotFrame replaces entries with List.set
     * and updateConnectable reads the first six positions, so the list must already hold an entry
     * for each slot.
     */
    public List<MinewFrame> allFrames = new ArrayList<>();

    /**
     * Public per-slot rate list. calculateBroadCastRate builds its own local list with the same
     * name and leaves this one untouched.
     */
    public List<Integer> allBroadcastRates = new ArrayList<>();
    public int broadCastRate;
    public boolean haveAccSet;
    public AccModel accModel;
    public SensorSterilizationModel sensorSterilizationModel;//高温灭菌

    public Map<String,MinewFrame> connFrames = new HashMap<>();
    /**
     * Trigger per slot, indexed like allFrames. setTriggerCondition replaces entries by slot and
     * updateConnectable reads them, so the list must be pre-filled.
     */
    public LinkedList<Trigger> triggers = new LinkedList<>();
    /**
     * FIFO of pending command callbacks. Each acknowledging reply removes the head, so replies are
     * matched only by their order, not by command code.
     */
    private LinkedList<MTCOperationCallback> operationCallbacks = new LinkedList<>();
    /**
     * Separate FIFO for the three-packet alarm-time write. setAlarmTime queues the same callback
     * three times, once per expected reply.
     */
    private LinkedList<MTCOperationCallback> alarmCallbacks = new LinkedList<>();
    /**
     * Capabilities of the connected device: version, slots, triggers and connectable state. It
     * must be set before buildTriggerData, updateConnectable, getPasswordState or a 0x0C reply
     * uses it.
     */
    public MTConnectionFeature mTConnectionFeature;
    /**
     * Holds the LineBeacon key callbacks that the 0x29 reply looks up by enum name. Its packets go
     * out through writeCallback.
     */
    private MTSlotHandler mtSlotHandler;
    private final MTSensorHandler mtSensorHandler;
    /**
     * Current callback for vibration, alarm-time, acc and PIR-style queries. Each inquire method
     * overwrites it, so only the latest query's caller hears the answer.
     */
    private MTSensorOperateCallback sensorCallback;
    /**
     * Current callback for sterilization commands. Only its timeout clears it.
     */
    private MTSensorOperateCallback sterilizationCallback;
    /**
     * When set, this flag and isResetting make pollCallback cancel the pending shared timeout.
     * timeoutRunnable and pollCallback clear both flags.
     */
    private boolean isModifyingPassword;
    private boolean isResetting;
    private boolean isBusy;
    private WriteOTAListener otaListener;
    private SetTriggerListener setTriggerListener;

    public MTConnectionHandler() {
        // writeCallback is a field initializer declared further down, but Java runs all field
        // initializers before the constructor body, so it is already set here. Both helpers
        // therefore send their packets through writeEncrypted.
        mtSensorHandler = new MTSensorHandler(writeCallback);
        mtSlotHandler = new MTSlotHandler(writeCallback);
    }

    /**
     * Main-looper Handler, so every timeout and the delayed 0x46 and 0x4C results run on the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Shared timeout for queued commands. It clears the busy flags and fails only the head of
     * operationCallbacks with code 62008, while later queued callbacks keep waiting. Many methods
     * post this single Runnable instance, so one removeCallbacks call cancels all of its pending
     * posts at once.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            isModifyingPassword = false;
            isResetting = false;
            isBusy = false;
            MTCOperationCallback firstCallback = operationCallbacks.removeFirst();
            MTException exception = new MTException(62008L, "Timeout");
            if (firstCallback != null) firstCallback.onOperation(false, exception);
        }
    };

    /**
     * Reports a failed MTSensorModel to the current sensorCallback. It leaves the field set, so a
     * late reply can still reach the same callback.
     */
    private final Runnable sensorTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if (sensorCallback != null){
                MTSensorModel mtSensorModel = new MTSensorModel();
                mtSensorModel.setSuccess(false);
                sensorCallback.onResult(mtSensorModel);
            }
        }
    };

    /**
     * Fails the alarm-time write once. It takes the head entry and drops the two other copies
     * queued by setAlarmTime.
     */
    private Runnable alarmTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            MTCOperationCallback firstCallback = alarmCallbacks.removeFirst();
            alarmCallbacks.clear();
            MTException exception = new MTException(62008L, "Timeout");

            if (firstCallback != null) firstCallback.onOperation(false, exception);
        }
    };
    /**
     * Follows the same pattern as sensorTimeoutRunnable but reports an AccModel, so callers of
     * inquireAccValue get the model type the 0x44 reply would give.
     */
    private Runnable accTimeoutRunnable = new Runnable(){
        @Override
        public void run() {
            if (sensorCallback != null){
                AccModel accModel = new AccModel();
                accModel.setSuccess(false);
                sensorCallback.onResult(accModel);
            }
        }
    };
    /**
     * Tag -2 marks a timeout, which keeps it apart from the -1 that 0x48 and 0x4B device failures
     * use. The callback is then cleared, so a late reply is dropped.
     */
    private Runnable sterilizationTimeoutRunnable = new Runnable(){
        @Override
        public void run() {
            if (sterilizationCallback != null){
                SensorSterilizationModel sterilizationModel = new SensorSterilizationModel();
                sterilizationModel.setSuccess(false);
                sterilizationModel.setTag(-2);
                sterilizationCallback.onResult(sterilizationModel);
                sterilizationCallback = null;
            }
        }
    };
    /**
     * Posted by queryDeviceName and cancelled by the 0x4D reply. Its body is empty, so expiry has
     * no effect.
     */
    private Runnable queryNameTimeoutRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };

    /**
     * Bridge handed to the slot and sensor helpers, so their packets are encrypted and written the
     * same way as this class's own.
     */
    MTWriteOperateCallback writeCallback = new MTWriteOperateCallback() {
        @Override
        public void onWrite(byte[] bytes) {
             writeEncrypted(bytes);
        }
    };

    /**
     * Set by updateByOTA and cleared by its 25 s timeout.
     */
    public boolean isOTA;

    /**
     * Writes three per-frame settings as separate unencrypted writes on the OtaUuids service:
     * radio tx power as one byte, advertised tx power as one byte, and the advertising interval as
     * two bytes. Every caller first writes the slot number to writeUuid.
     */
    private void writeFrameParams(MinewFrame frame) {
        int txPower = frame.getRadiotxPower();
        // The (byte) cast keeps only the low 8 bits, so a negative value such as -4 goes out as
        // 0xFC.
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.indicateUuid,new byte[]{(byte) txPower});
        int advtxPower = frame.getAdvtxPower();
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.controlUuid,new byte[]{(byte) advtxPower});
        int advInterval = frame.getAdvInterval();
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.notifyUuid, Tools.toTwoByteArray(advInterval));
    }

    /**
     * Queues the callback before writing, so a reply finds it at the head. It always uses command
     * 0x13, the same code modifyPassword sends, and posts no timeout itself.
     */
    private void enqueueCommand(byte[] params, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        byte[] dataPack = Tools.getWriteData((byte) 0x13, params);
        writeEncrypted(dataPack);
    }

    /**
     * Packs a trigger as [slot, type code] followed by the condition bytes. For firmware version
     * above 4 it appends four more bytes: interval low byte, interval high byte, radio tx power,
     * and 0x00 when always advertising or 0x01 otherwise. Example: slot 2 with
     * TEMPERATURE_ABOVE_ALARM starts 02 01, and interval 1000 (0x03E8) adds E8 03.
     */
    private byte[] buildTriggerData(Trigger trigger) {
        int index = trigger.getCurSlot();
        TriggerType type = trigger.getTriggerType();
        int conditonValue = trigger.getCondition();
        byte[] packetbyte = new byte[2];
        packetbyte[0] = (byte) index;
        switch (type) {
            case MOTION_DETECT:
                packetbyte[1] = (byte) 0;
                break;
            case TEMPERATURE_ABOVE_ALARM:
                packetbyte[1] = (byte) 1;
                break;
            case TEMPERATURE_BELOW_ALARM:
                packetbyte[1] = (byte) 2;
                break;
            case HUMIDITY_ABOVE_ALRM:
                packetbyte[1] = (byte) 3;
                break;
            case HUMIDITY_BELOW_ALRM:
                packetbyte[1] = (byte) 4;
                break;
            case LIGHT_ABOVE_ALRM:
                packetbyte[1] = (byte) 5;
                break;
            case BTN_PUSH_EVT:
                packetbyte[1] = (byte) 6;
                break;
            case BTN_RELEASE_EVT:
                packetbyte[1] = (byte) 7;
                break;
            case BTN_STAP_EVT:
                packetbyte[1] = (byte) 8;
                break;
            case BTN_DTAP_EVT:
                packetbyte[1] = (byte) 9;
                break;
            case BTN_TTAP_EVT:
                packetbyte[1] = (byte) 10;
                break;
            case LIGHT_BELOW_ALARM:
                packetbyte[1] = (byte) 11;
                break;
            case FORCE_ABOVE_ALRM:
                packetbyte[1] = (byte) 12;
                break;
            case FORCE_BELOW_ALRM:
                packetbyte[1] = (byte) 13;
                break;
            case PIR_DETECT:
                packetbyte[1] = (byte) 14;
                break;
            case TVOC_ABOVE_ALARM:
                packetbyte[1] = (byte) 15;
                break;
            case TVOC_BELOW_ALARM:
                packetbyte[1] = (byte) 16;
                break;
            case VIBRATION_DETECT:
                packetbyte[1] = (byte) 17;
                break;
            case LEAKAGE_ALARM:
                packetbyte[1] = (byte) 18;
                break;
            case TRIGGER_SRC_NONE:
                packetbyte[1] = (byte) 0xFF;
                break;
            // A type not listed here leaves the code byte at 0, which is the same code as
            // MOTION_DETECT.
            default:
                break;
        }
        byte[] conditionByte = Tools.intToBytes(conditonValue);
        byte[] notNoneTriggerParam = new byte[0];
        if (mTConnectionFeature.getVersion().getValue() > 4) {
            notNoneTriggerParam = new byte[4];
            int timeParam = trigger.getAdvInterval();
            // The interval goes out little-endian, so 1000 gives 0xE8 then 0x03. Values above
            // 65535 lose their high bits.
            notNoneTriggerParam[0] = (byte) (timeParam & 0xff);
            notNoneTriggerParam[1] = (byte) (timeParam >> 8 & 0xff);
            notNoneTriggerParam[2] = (byte) trigger.getRadioTxpower();
            notNoneTriggerParam[3] = (byte) (trigger.isAlwaysAdvertising() ? 0x00 : 0x01);
        }

        return
                mTConnectionFeature.getVersion().getValue() > 4 ? Tools.byteMerger(Tools.byteMerger(packetbyte, conditionByte), notNoneTriggerParam) : Tools.byteMerger(packetbyte, conditionByte);
    }

    /**
     * Encrypts the whole packet with key and writes it to the command characteristic. When the
     * link is not connected, or when encryption or the write throws, it only reports
     * onWriteData(false) to connectionListener, whose implementation here is empty. The queued
     * callback is then resolved only by a timeout, if one was posted.
     */
    private void writeEncrypted(byte[] dataPack){
        if (gatt != null && connectState == ConnectState.ConnectionStateConnected) {

            try {
                byte[] realDataPack = AESTools.encrypt(key, dataPack);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),Constants.COMMUI_SERVICE_UUID,Constants.COMMUI_CHARACTER_UUID,realDataPack);
            } catch (Exception e) {
                e.printStackTrace();
                if (connectionListener != null) {
                    connectionListener.onWriteData(false);
                }

            }

        } else if (connectionListener != null) {
            connectionListener.onWriteData(false);
        }


    }

    public MTSlotHandler getMtSlotHandler() {
        return mtSlotHandler;
    }

    public MTSensorHandler getMtSensorHandler() {
        return mtSensorHandler;
    }

    /**
     * Derived from mTConnectionFeature.isPasswordRequired() rather than from the passwordState
     * field.
     */
    public PasswordState getPasswordState() {
        if (mTConnectionFeature.isPasswordRequired()) {
            return PasswordState.PASSWORD_REQUIRE;
        }
        return PasswordState.PASSWORD_NO;
    }

    /**
     * Keeps mTConnectionFeature in step, so getPasswordState reflects the change. Any other enum
     * value leaves the feature untouched but is still stored.
     */
    public void setPasswordState(PasswordState passwordState) {
        switch (passwordState) {
            case PASSWORD_REQUIRE:
                mTConnectionFeature.setPasswordRequired(true);
                break;
            case PASSWORD_NO:
                mTConnectionFeature.setPasswordRequired(false);
                break;
            default:
                break;
        }
        this.passwordState = passwordState;
    }

    /**
     * Receives replies and routes them by the command code in byte 2, often narrowed by byte 1.
     * Replies that acknowledge queued commands pop operationCallbacks, while query replies go to
     * the current sensor, sterilization or trigger callback.
     */
    private MtConnectionHandlerListener connectionListener = new MtConnectionHandlerListener() {
        @Override
        public void onWriteData(boolean isSuccess) {
        }

        @Override
        public void onReceiveData(byte[] bytes) {
            // Replies shorter than 16 bytes are dropped. No branch below reads past byte 14.
            if (bytes.length<16)return;
            byte[] responseData = bytes;
            LogUtils.e("onReceiveData ", "bytes " + Arrays.toString(bytes));

            if (bytes[0] == (byte) 0x01 && bytes[1] == (byte) 0x02 && bytes[2] == (byte) 0x01) { // ACCELEROMETER
                // SENSOR

            }
            else if (bytes[0] == (byte) 0x01 && bytes[1] == (byte) 0x02 && bytes[2] == (byte) 0x15) { // RESET
                // The head is removed before the status is read, so a status other than 0 or 1
                // consumes the callback without calling it.
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                switch (bytes[3]) {
                    case 0:
                        if (callback != null) callback.onOperation(true, null);
                        break;
                    case 0x01:
                        if (callback != null) {
                            callback.onOperation(false,
                                    new MTException(62009L, "Failed"));
                        }
                        break;
                    default:
                        break;
                }
            } else if (bytes[1] == (byte) 0x02 && bytes[2] == (byte) 0x14) { // PASSWORD
                // Unlike the reset branch, byte 0 is not checked here, and any nonzero status
                // reports failure.
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                if (bytes[3] == 0) callback.onOperation(true, null);
                else{
                    callback.onOperation(false,
                            new MTException(62009L, "Failed"));
                }
            } else if (bytes[2] == (byte) 0x0C) {
                // 0x0C carries stored temperature and humidity records. When byte 1 is 0x02, a
                // null result is passed on and the sensor handler's operate flag is cleared. When
                // byte 1 is 0x09, the reply carries one record.
                if (bytes[1] == (byte) 0x02) {
                    mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                    mtSensorHandler.setOperate(false);
                } else if (bytes[1] == (byte) 0x09) {
                    // Record layout: bytes 3-6 hold the timestamp; byte 7 holds signed whole
                    // degrees and byte 8 adds 1/256 steps; bytes 9-10 hold humidity in the same
                    // form. Example: 0x19 0x80 gives 25 + 128/256 = 25.5, and 0xFD 0x40 gives -3 +
                    // 0.25 = -2.75.
                    int currentTime = Tools.bytesToInt(Arrays.copyOfRange(responseData, 3,7));
                    float tempe = responseData[7] + (((responseData[8] & 0xFF) / 256f));
                    float hum = responseData[9] + (((responseData[10] & 0xFF) / 256f));

                    // Formatting to two decimals and parsing back rounds the 1/256 steps, so 25.5
                    // stays 25.5 while 1/256 = 0.0039 becomes 0.0. Locale.US keeps a dot as the
                    // decimal mark, so parseFloat accepts the text.
                    String tempText = String.format(Locale.US, "%.2f", tempe);
                    String humText = String.format(Locale.US, "%.2f", hum);

                    // An all-zero record is skipped silently.
                    if(currentTime == 0 && tempe==0 && hum == 0){
                        return;
                    }
                    // The pair 0x80 0x00 in either reading marks an invalid record, which is
                    // skipped without any callback.
                    if (responseData[7] == -128 && responseData[8] == 0) {
                        return;
                    }
                    if (responseData[9] == -128 && responseData[10] == 0) {
                        return;
                    }
                    // The model type follows whichever HT or temperature slot type comes first in
                    // supportedSlots, because the loop stops at either. If neither type is
                    // present, the record is dropped.
                    List<FrameType> supportedSlots = mTConnectionFeature.getSupportedSlots();
                    boolean isSupportedHH = false;
                    boolean isSupportedT = false;
                    for (FrameType slotType : supportedSlots) {
                        if (slotType == FrameType.FrameHTSensor){
                            isSupportedHH = true;
                            break;
                        }else if (slotType == FrameType.FrameTempSensor){
                            isSupportedT = true;
                            break;
                        }
                    }
                    if (isSupportedHH){
                        SensorHTModel sensorHumidtyModel = new SensorHTModel();
                        sensorHumidtyModel.setDate(currentTime);
                        sensorHumidtyModel.setTemperature(Float.parseFloat(tempText));
                        sensorHumidtyModel.setHumidity(Float.parseFloat(humText));
                        mtSensorHandler.getOnSensorOperateCallback().onResult(sensorHumidtyModel);
                    }else if (isSupportedT){
                        //温度
                        SensorTempModel tempModel = new SensorTempModel();
                        tempModel.setDate(currentTime);
                        tempModel.setTemperature(Float.parseFloat(tempText));
                        mtSensorHandler.getOnSensorOperateCallback().onResult(tempModel);
                    }
                }
            } else if (bytes[2] == (byte) 0x33) {
                // 0x33 carries temperature-only records. When byte 1 is 0x07, bytes 3-6 hold the
                // timestamp and bytes 7-8 hold whole degrees plus a 1/256 fraction, with no
                // invalid-value check.
                if (bytes[1] == (byte) 0x02) {
                    mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                    mtSensorHandler.setOperate(false);
                } else if (bytes[1] == (byte) 0x07) {
                    int timestamp = Tools.bytesToInt(Arrays.copyOfRange(responseData, 3,7));
                    float tempe = responseData[7] + (((responseData[8] & 0xFF) / 256f));
                    String tempText = String.format(Locale.US, "%.2f", tempe);
                    SensorTempModel tempModel = new SensorTempModel();
                    tempModel.setDate(timestamp);
                    tempModel.setTemperature(Float.parseFloat(tempText));
                    mtSensorHandler.getOnSensorOperateCallback().onResult(tempModel);
                }
            } else if (bytes[2] == (byte) 0x2A) { // SIX_AXIS
                LogUtils.e("onReceiveData ", "SIX_AXIS " + Arrays.toString(bytes));
                // Byte 3 selects the reading kind (0xAC, 0xDE or 0xD2), and the timestamp sits at
                // bytes 4-7, one byte later than in the other records. An unknown kind still
                // reports a model with only the date set.
                if (bytes[1] == (byte) 0x02) {
                    mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                    mtSensorHandler.setOperate(false);
                } else if (bytes[1] == (byte) 0x0C) {
                    SensorSixAxisModel sixAxisModel = new SensorSixAxisModel();
                    int timestamp = Tools.bytesToInt(Arrays.copyOfRange(responseData, 4, 8));
                    if (bytes[3] == (byte) 0xAC) {
                        // Each axis is a signed whole part plus a 1/256 fraction, taken from bytes
                        // 8-13 in pairs.
                        double x = responseData[8] + (responseData[9] & 0xFF) / 256f;
                        double y = responseData[10] + (responseData[11] & 0xFF) / 256f;
                        double z = responseData[12] + (responseData[13] & 0xFF) / 256f;
                        // -128 on all axes marks an invalid reading
                        if ((int) x == -128 && (int) y == -128 && (int) z == -128) {
                            // The (int) cast truncates toward zero, so only a whole part of -128
                            // with a zero fraction byte matches; -128 + 0.5 = -127.5 truncates to
                            // -127. Double.MIN_VALUE is the smallest positive double, not a
                            // negative number.
                            x = Double.MIN_VALUE;
                            y = Double.MIN_VALUE;
                            z = Double.MIN_VALUE;
                        }
                        sixAxisModel.setA_XAxis(x);
                        sixAxisModel.setA_YAxis(y);
                        sixAxisModel.setA_ZAxis(z);
                    } else if (bytes[3] == (byte) 0xDE) {
                        double x = responseData[8] + (responseData[9] & 0xFF) / 256f;
                        double y = responseData[10] + (responseData[11] & 0xFF) / 256f;
                        double z = responseData[12] + (responseData[13] & 0xFF) / 256f;
                        if ((int) x == -128 && (int) y == -128 && (int) z == -128) {
                            x = Double.MIN_VALUE;
                            y = Double.MIN_VALUE;
                            z = Double.MIN_VALUE;
                        }
                        // These readings are divided by 57.3 before they are stored, so a raw
                        // 114.6 is stored as 2.0.
                        sixAxisModel.setD_XAxis(x / 57.3);
                        sixAxisModel.setD_YAxis(y / 57.3);
                        sixAxisModel.setD_ZAxis(z / 57.3);
                    } else if (bytes[3] == (byte) 0xD2) {
                        // Here each axis is a two-byte integer in hundredths, so 1234 becomes
                        // 12.34 before the same division by 57.3.
                        double x = Tools.twoBytesToInt2ForSixAxis(new byte[]{responseData[8], responseData[9]}) / 100.0;
                        double y = Tools.twoBytesToInt2ForSixAxis(new byte[]{responseData[10], responseData[11]}) / 100.0;
                        double z = Tools.twoBytesToInt2ForSixAxis(new byte[]{responseData[12], responseData[13]}) / 100.0;
                        if ((int) x == -128 && (int) y == -128 && (int) z == -128) {
                            x = Double.MIN_VALUE;
                            y = Double.MIN_VALUE;
                            z = Double.MIN_VALUE;
                        }
                        sixAxisModel.setD_XAxis(x / 57.3);
                        sixAxisModel.setD_YAxis(y / 57.3);
                        sixAxisModel.setD_ZAxis(z / 57.3);
                    }
                    sixAxisModel.setDate(timestamp);
                    mtSensorHandler.getOnSensorOperateCallback().onResult(sixAxisModel);
                }
            } else if (bytes[2] == (byte) 0x2D) { // MAG
                if (bytes[1] == (byte) 0x02) {
                    mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                    mtSensorHandler.setOperate(false);
                } else if (bytes[1] == (byte) 0x0B) {
                    // The layout matches the 0x0C record: bytes 3-6 hold the timestamp, followed
                    // by three axes of whole part plus 1/256 fraction. Results are scaled by 10,
                    // so 1.5 is stored as 15.0.
                    int timestamp = Tools.bytesToInt(Arrays.copyOfRange(responseData, 3, 7));
                    SensorMAGModel magModel = new SensorMAGModel();
                    double x = responseData[7] + (responseData[8] & 0xFF) / 256f;
                    double y = responseData[9] + (responseData[10] & 0xFF) / 256f;
                    double z = responseData[11] + (responseData[12] & 0xFF) / 256f;
                    if ((int) x == -128 && (int) y == -128 && (int) z == -128) {
                        x = Double.MIN_VALUE;
                        y = Double.MIN_VALUE;
                        z = Double.MIN_VALUE;
                    }
                    magModel.setDate(timestamp);
                    magModel.setXAxis(x * 10.0);
                    magModel.setYAxis(y * 10.0);
                    magModel.setZAxis(z * 10.0);
                    mtSensorHandler.getOnSensorOperateCallback().onResult(magModel);
                }
            } else if (bytes[2] == (byte) 0x30) { // AP
                if (bytes[1] == (byte) 0x02) {
                    mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                    mtSensorHandler.setOperate(false);
                } else if (bytes[1] == (byte) 0x09) {
                    SensorAPModel apModel = null;
                    // Pressure is the unsigned big-endian integer in bytes 7-8 plus bytes 9-10
                    // taken as a fraction of 65536. Example: 0x03F5 and 0x8000 give 1013 + 0.5 =
                    // 1013.5. Parsing the hex text treats both halves as unsigned.
                    int currentTime = Tools.bytesToInt(Arrays.copyOfRange(responseData, 3,7));
                    String hIntStr = Tools.bytesToHexString(Arrays.copyOfRange(responseData, 7,9));
                    String hFloatStr=Tools.bytesToHexString(Arrays.copyOfRange(responseData, 9,11));
                    int hFloat = Integer.parseInt(hFloatStr, 16);
                    int hInt = Integer.parseInt(hIntStr, 16);
                    double hFloatDecimal = (double) hFloat / 65536;
                    double ap = hInt + hFloatDecimal;
                    apModel = new SensorAPModel();
                    apModel.setPressure(ap);
                    apModel.setDate(currentTime);
                    mtSensorHandler.getOnSensorOperateCallback().onResult(apModel);
                }
            }
            else if (bytes[2] == (byte) 0x19 ) {
                // This branch and the four that follow (0x49, 0x2B, 0x2E, 0x31) only log a
                // big-endian count from bytes 3-4, so 0x01 0x2C gives 300. Nothing is dispatched.
                int    count = (bytes[3] &0xff) <<8 | bytes[4] & 0xFF;
                LogUtils.e("count",Tools.bytesToHexString(bytes));
                LogUtils.e("count",count+"");
            } else if (bytes[2] == (byte) 0x49 ) {
                int    count = (bytes[3] &0xff) <<8 | bytes[4] & 0xFF;

                LogUtils.e("count",Tools.bytesToHexString(bytes));
                LogUtils.e("count",count+"");
            }  else if (bytes[2] == (byte) 0x2B ) {
                int    count = (bytes[3] &0xff) <<8 | bytes[4] & 0xFF;

                LogUtils.e("count",Tools.bytesToHexString(bytes));
                LogUtils.e("count",count+"");
            } else if (bytes[2] == (byte) 0x2E ) {
                int    count = (bytes[3] &0xff) <<8 | bytes[4] & 0xFF;

                LogUtils.e("count",Tools.bytesToHexString(bytes));
                LogUtils.e("count",count+"");
            } else if (bytes[2] == (byte) 0x31 ) {
                int    count = (bytes[3] &0xff) <<8 | bytes[4] & 0xFF;

                LogUtils.e("count",Tools.bytesToHexString(bytes));
                LogUtils.e("count",count+"");
            } else if (bytes[2] == (byte) 0x1B) { // SHUTDOWN
                // Status 0 refreshes the device cache before success is reported. A status other
                // than 0 or 1 pops the callback without calling it.
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                if (bytes[3] == 0) {
                    LogUtils.e("关机成功");
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true, null);
                } else if (bytes[3] == 1) {
                    LogUtils.e("关机失败");
                    callback.onOperation(false,
                            new MTException(62009L, "Failed"));
                }
            } else if (bytes[2] == (byte)0x17) {
                //接收到Trg 修改成功
                if (bytes[3] == 0){
                    // Trigger replies go to the listener saved by setTriggerCondition. No timeout
                    // guards this path, and the queue is not touched.
                    setTriggerListener.onSetTrigger(true,null);
                }else{
                    setTriggerListener.onSetTrigger(false,new MTException(62009L,"Failed"));
                }
            }else if(bytes[2] == (byte)0x29){
                // 0x29 with byte 1 equal to 0x03 answers a LineBeacon key write. Byte 3 picks the
                // key (0 for HWID and vendor, 2 for lot), and byte 4 gives the result: 0 for
                // success, 1 for failure with no exception. The callbacks are looked up by enum
                // name in the slot handler's map and stay there afterward.
                if (bytes[1] == (byte)0x03) {
                    // slot_id_and_vendor
                    if(bytes[3] == 0){
                        MTCOperationCallback callback = mtSlotHandler.getCallbacks().get(LineBeaconEnum.HWIDAndVendorKey.name());
                        if (bytes[4] == 0){
                            callback.onOperation(true, null);
                            // 修改成功
                        }else if (bytes[4] == (byte)1){
                            callback.onOperation(false, null);
                            // 修改失败
                        }
                    }else if(bytes[3] == 2){
                        MTCOperationCallback callback = mtSlotHandler.getCallbacks().get(LineBeaconEnum.LotKey.name());
                        if (bytes[4] == 0){
                            callback.onOperation(true, null);
                            // 修改成功
                        }else if (bytes[4] == (byte)1){
                            callback.onOperation(false, null);
                            // 修改失败
                        }
                    }

                }
            }else  if (bytes[2] == (byte)0x37){ //vibration data
                // Vibration replies pass byte 3 unchanged to the current sensorCallback. The
                // sensor timeout is cancelled only after that callback returns.
                VibrationSensorModel vibrationSensorModel = new VibrationSensorModel();
                vibrationSensorModel.setVibrationState(bytes[3]);
                vibrationSensorModel.setSuccess(true);
                sensorCallback.onResult(vibrationSensorModel);
                handler.removeCallbacks(sensorTimeoutRunnable);
            }else  if (bytes[2] == (byte)0x39){ //vibration Status
                VibrationStatusModel vibrationStatusModel = new VibrationStatusModel();
                vibrationStatusModel.setVibrationStatus(bytes[3]);
                vibrationStatusModel.setSuccess(true);
                sensorCallback.onResult(vibrationStatusModel);
                handler.removeCallbacks(sensorTimeoutRunnable);
            } else if (bytes[2] == (byte) 0x22) {//hotpir读
                // PIR settings: byte 3 equal to 1 means repeat triggering, and bytes 4-5 hold the
                // delay time.
                int nDelaySec =Tools. bytesToInt2(Arrays.copyOfRange(responseData, 4,6));
                boolean repeatTrigger =false;
                if (responseData[3] == 0x01) repeatTrigger = true;

                SensorPIRModel sensorPIRModel = new SensorPIRModel();
                sensorPIRModel.setTime(nDelaySec);
                sensorPIRModel.setRepeatTrigger(repeatTrigger);
                mtSensorHandler.getOnSensorOperateCallback().onResult(sensorPIRModel);
                mtSensorHandler.setOperate(false);
            } else if (bytes[2] == (byte) 0x21) {
                // 0x21 acknowledges a PIR write with a bare success model.
                MTSensorModel sensorPIRModel = new MTSensorModel();
                sensorPIRModel.setSuccess(true);
                mtSensorHandler.getOnSensorOperateCallback().onResult(sensorPIRModel);
                mtSensorHandler.setOperate(false);
            }else if (bytes[2] == (byte)0x3c){ // 查询 时间1
                // The three alarm windows come back as 0x3C, 0x3E and 0x40, and each produces its
                // own SensorTimeModel tagged 1, 2 or 3. Bytes 4-7 and 8-11 are the start and stop
                // times in seconds. Example: 30600 gives 30600 / 3600 = 8 hours and 1800 / 60 = 30
                // minutes, so 08:30; leftover seconds are dropped.
                SensorTimeModel sensorTime;

                sensorTime = new SensorTimeModel();
                sensorTime.setSuccess(true);
                byte timeSwitch = bytes[3];
                int startSeconds = Tools.bytesToInt(Arrays.copyOfRange(responseData,4,8));
                int stopSeconds = Tools.bytesToInt(Arrays.copyOfRange(responseData,8,12));
                int startHour = startSeconds / 3600;
                int startMinute = startSeconds % 3600 / 60;
                int stopHour = stopSeconds / 3600;
                int stopMinute = stopSeconds % 3600 / 60;
                sensorTime.setStartTime(startHour,startMinute);
                sensorTime.setEndTime(stopHour,stopMinute);
                sensorTime.setTimeSwitch(timeSwitch);
                sensorTime.setTimeInterval(1);
                LogUtils.e("debug","查询的时间1 " + Arrays.toString(bytes));
                if (sensorCallback == null) return;
                sensorCallback.onResult(sensorTime);
            }
            else if (bytes[2] == (byte)0x3e){ // 查询 时间2
                SensorTimeModel sensorTime;

                sensorTime = new SensorTimeModel();
                sensorTime.setSuccess(true);
                byte timeSwitch = bytes[3];
                int startSeconds = Tools.bytesToInt(Arrays.copyOfRange(responseData,4,8));
                int stopSeconds = Tools.bytesToInt(Arrays.copyOfRange(responseData,8,12));
                int startHour = startSeconds / 3600;
                int startMinute = startSeconds % 3600 / 60;
                int stopHour = stopSeconds / 3600;
                int stopMinute = stopSeconds % 3600 / 60;
                sensorTime.setStartTime(startHour,startMinute);
                sensorTime.setEndTime(stopHour,stopMinute);
                sensorTime.setTimeSwitch(timeSwitch);
                sensorTime.setTimeInterval(2);
                LogUtils.e("debug","查询的时间2 " + Arrays.toString(bytes));
                if (sensorCallback == null) return;
                sensorCallback.onResult(sensorTime);
            }
            else if (bytes[2] == (byte)0x40){ // 查询 时间3
                SensorTimeModel sensorTime;

                // Only the third window's reply cancels the 6 s timeout from inquireAlarmTime. If
                // the third reply is missing, a failure report follows the first two results.
                handler.removeCallbacks(sensorTimeoutRunnable);
                sensorTime = new SensorTimeModel();
                sensorTime.setSuccess(true);
                byte timeSwitch = bytes[3];
                int startSeconds = Tools.bytesToInt(Arrays.copyOfRange(responseData,4,8));
                int stopSeconds = Tools.bytesToInt(Arrays.copyOfRange(responseData,8,12));
                int startHour = startSeconds / 3600;
                int startMinute = startSeconds % 3600 / 60;
                int stopHour = stopSeconds / 3600;
                int stopMinute = stopSeconds % 3600 / 60;
                sensorTime.setStartTime(startHour,startMinute);
                sensorTime.setEndTime(stopHour,stopMinute);
                sensorTime.setTimeSwitch(timeSwitch);
                sensorTime.setTimeInterval(3);
                LogUtils.e("debug","查询的时间3 " + Arrays.toString(bytes));
                if (sensorCallback == null) return;
                sensorCallback.onResult(sensorTime);
            }
            else if (bytes[2] == (byte)0x38){//set  vibration sensor status
                // Both vibration setters pop the shared queue and refresh the device cache on
                // success.
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                if (bytes[3] == 0){
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true,null);
                }else if (bytes[3] == 1){
                    callback.onOperation(false,new MTException(62009L,"Failed"));
                }
            }
            else if (bytes[2] == (byte)0x36){ //set  vibration Sensitivity
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                if (bytes[3] == 0){
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true,null);
                }else if (bytes[3] == 1){
                    callback.onOperation(false,new MTException(62009L,"Failed"));
                }
            }
            else if (bytes[2] == (byte)0x3a){ //设置 时间 返回
                // This branch alone returns early when no command is pending.
                if (operationCallbacks.size() == 0) return;
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                LogUtils.e("debug","SET_SENSOR_TIME " + Arrays.toString(bytes));
                if (bytes[3] == 0){
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true,null);
                }else if (bytes[3] == 1){
                    callback.onOperation(false,new MTException(62009L,"Failed"));
                }
            }
            else if (bytes[2] == (byte)0x3b){ //设置 时间1 返回
                // Replies for the first two alarm windows only drop a queued copy. The caller
                // hears once, either from the third reply or from the alarm timeout.
                alarmCallbacks.removeFirst();
                LogUtils.e("debug","SET_ALARM_TIME 1 " + Arrays.toString(bytes));
                if (bytes[3] == 0){
                    Tools.refreshDeviceCache(gatt);
                }
            }
            else if (bytes[2] == (byte)0x3d){ //设置 时间2 返回
                alarmCallbacks.removeFirst();
                LogUtils.e("debug","SET_ALARM_TIME 2 " + Arrays.toString(bytes));
                if (bytes[3] == 0){
                    Tools.refreshDeviceCache(gatt);
                }
            }else if (bytes[2] == (byte) 0x3f){ //设置 时间3 返回
                // The third reply's status decides the whole setAlarmTime result, and a failure in
                // the first two windows is not reported.
                MTCOperationCallback callback = alarmCallbacks.removeFirst();
                handler.removeCallbacks(alarmTimeoutRunnable);
                LogUtils.e("debug","SET_ALARM_TIME 3 " + Arrays.toString(bytes));
                if (bytes[3] == 0){
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true,null);
                }else if (bytes[3] == 1){
                    callback.onOperation(false,new MTException(62009L,"Failed"));
                }
            }
            else if (bytes[2] == (byte) 0x41 ){ // broadcast rate
                // setBroadcastRate posts no timeout, so this branch has none to cancel.
                MTCOperationCallback callback = operationCallbacks.removeFirst();

                if (bytes[3] == 0){
                    Tools.refreshDeviceCache(gatt);
                    callback.onOperation(true,null);
                }else if (bytes[3] == 1){
                    callback.onOperation(false,new MTException(62009L,"Failed"));
                }
            }else if (bytes[2]==(byte)0x43){ //设置acc数据
                // The head is removed even when it is null, so later callbacks stay matched to
                // their replies.
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                if (callback != null){
                    if (bytes[3] == 0){
                        callback.onOperation(true,null);
                    }else{
                        callback.onOperation(false,new MTException(62009L,"Failed"));
                    }
                }
            }else if (bytes[2] == (byte)0x44){ //读取acc数据
                // A 0x44 reply with byte 1 equal to 0x02 is ignored and leaves the acc timeout
                // running. Otherwise byte 3 is the ODR, bytes 4-5 the wake-up threshold and bytes
                // 6-9 the wake-up duration, the same order setAccValue writes.
                if (bytes[1] == 0x02)return;
                handler.removeCallbacks(accTimeoutRunnable);
                int threshold = Tools.bytesToInt2(Arrays.copyOfRange(responseData, 4,6));
                int duration = Tools.bytesToInt(Arrays.copyOfRange(responseData,6,10));
                LogUtils.e("debug","查询Acc的值 1 odr " + Arrays.toString(bytes) + " 阈值 "+threshold + " duration "+ duration);
                if (sensorCallback == null) return;
                AccModel accModel = new AccModel();
                accModel.setSuccess(true);
                accModel.setOdr(responseData[3]);
                accModel.setWakeupThreshold(threshold);
                accModel.setWakeupDuration(duration);
                sensorCallback.onResult(accModel);
            }
            else if (bytes[2] == (byte)0x46){
                // The result is delivered 500 ms later on the main thread. The inner class reads
                // bytes[3] from the captured reply array when it runs.
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null){
                            if (bytes[3] == 0x00){
                                callback.onOperation(true,null);
                            }else{
                                MTException e1 = new MTException(62009L,"Failed");
                                callback.onOperation(false, e1);
                            }
                        }
                    }
                };
                handler.postDelayed(runnable,500);
            }
            else if (bytes[2] == (byte)0x47){
                // Start and end temperatures are two-byte fields at bytes 3-4 and 5-6, each
                // reversed in place before Tools.byteArrayToShort reads it. sterilizationCallback
                // stays set, so later sterilization replies also reach it.
                handler.removeCallbacks(sterilizationTimeoutRunnable);
                byte[] startBytes = Arrays.copyOfRange(responseData,3,5);
                byte[] endBytes = Arrays.copyOfRange(responseData,5,7);
                Tools.reverse(startBytes);
                short start = Tools.byteArrayToShort(startBytes);
                Tools.reverse(endBytes);
                short end = Tools.byteArrayToShort(endBytes);
                if (sterilizationCallback != null){
                    SensorSterilizationModel sterilizationModel = new SensorSterilizationModel();
                    sterilizationModel.setSuccess(true);
                    sterilizationModel.setStartTemp(start);
                    sterilizationModel.setEndTemp(end);
                    sterilizationCallback.onResult(sterilizationModel);
                }
            }
            else if (bytes[2] == (byte)0x4d && bytes[14] == (byte)0x00){
                //查询
                handler.removeCallbacks(queryNameTimeoutRunnable);
                // Only replies whose byte 14 is 0 are taken. Bytes 3-13 hold up to 11 name bytes,
                // which are converted through hex text back to a string and trimmed before being
                // stored under Constants.deviceName.
                byte[] nameBytes = Arrays.copyOfRange(responseData, 3, 14);
                String name = Tools.bytesToHexString(nameBytes);
                systeminfos.put(Constants.deviceName, Tools.hexStrToStr(name).trim());
            }
            else if (bytes[2] == (byte)0x4c){
                // As with 0x46, the rename result is posted 500 ms after the reply arrives.
                MTCOperationCallback callback = operationCallbacks.removeFirst();
                handler.removeCallbacks(timeoutRunnable);
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null){
                            if (bytes[3] == 0x00){
                                callback.onOperation(true,null);
                            }else{
                                MTException e1 = new MTException(62009L,"Failed");
                                callback.onOperation(false, e1);
                            }
                        }
                    }
                };
                handler.postDelayed(runnable,500);
            }
            else if (bytes[2] == (byte)0x48){
                // A reply with byte 1 equal to 0x02 and byte 3 equal to 0x01 reports failure with
                // tag -1. Anything else is read as a history record: bytes 3-6 hold the time,
                // followed by the temperature and the count as two-byte fields, each reversed
                // before conversion. Each record is delivered separately.
                handler.removeCallbacks(sterilizationTimeoutRunnable);
                SensorSterilizationModel sterilizationModel = new SensorSterilizationModel();
                if (bytes[1] == 0x02 && bytes[3] == 0x01) {
                    sterilizationModel.setSuccess(false);
                    sterilizationModel.setTag(-1);
                }else{
                    sterilizationModel.setSuccess(true);
                    long historyTime = Tools.bytesToLong(Arrays.copyOfRange(responseData,3,7));
                    byte[] bTemperBytes = Arrays.copyOfRange(responseData, 7, 9);
                    Tools.reverse(bTemperBytes);
                    int high_temperature = Tools.bytesToInt2(bTemperBytes);

                    byte[] sterilizationCountBytes = Arrays.copyOfRange(responseData, 9, 11);
                    Tools.reverse(sterilizationCountBytes);
                    int sterilizationCount = Tools.bytesToInt2(sterilizationCountBytes);

                    sterilizationModel.setTime(historyTime);
                    sterilizationModel.setSterilizationTemp(high_temperature);
                    sterilizationModel.setSterilizationCount(sterilizationCount);
                }
                if (sterilizationCallback != null) sterilizationCallback.onResult(sterilizationModel);

            }
            else if (bytes[2] == (byte)0x4b){
                // The timeout is cancelled before reporting, so the -2 timeout tag cannot follow a
                // reply.
                handler.removeCallbacks(sterilizationTimeoutRunnable);
                SensorSterilizationModel sterilizationModel = new SensorSterilizationModel();
                if (bytes[3] == 0x00){
                    sterilizationModel.setSuccess(true);
                }else{
                    sterilizationModel.setTag(-1);
                    sterilizationModel.setSuccess(false);
                }
                if (sterilizationCallback != null) sterilizationCallback.onResult(sterilizationModel);
            }
        }
    };

    /**
     * Sends command 0x14 with a single 0 byte and waits 5 s for the 0x14 reply that pops this
     * callback.
     */
    public void removePassword(MTCOperationCallback callback) {
        operationCallbacks.add (callback);
        handler.postDelayed(timeoutRunnable,5000);
        byte[] dataPack = Tools.getWriteData((byte) 0x14, new byte[]{0x00});

        writeEncrypted(dataPack);

    }

    /**
     * The password bytes come from String.getBytes, which uses the platform default charset (UTF-8
     * on Android). isModifyingPassword lets pollCallback cancel the 5 s timeout when the command
     * is answered through that path.
     */
    public void modifyPassword(String password, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        isModifyingPassword = true;
        handler.postDelayed(timeoutRunnable, 5000);
        byte[] dataPack = Tools.getWriteData((byte) 0x13, password.getBytes());
        writeEncrypted(dataPack);
    }

    public void powerOff(MTCOperationCallback callback) {
        // For the one model number checked here, this throws before anything is queued, so no
        // callback is left waiting. No timeout is posted; only the 0x1B reply resolves the
        // callback.
        String versionCode = systeminfos.get(Constants.modlenumber);
        if (!TextUtils.isEmpty(versionCode) && "Beacon Plus-BL".equals(versionCode)) {
            throw new UnsupportedOperationException("Beacon Plus-BL does not support shutdown operation!");
        }
        operationCallbacks.add(callback);
        byte[] dataPack = Tools.getWriteData((byte) 0x1b, new byte[]{0x00});
        writeEncrypted(dataPack);
    }
    /**
     * The sensitivity bytes are sent unchanged under 0x36, and the 0x36 reply pops the callback.
     */
    public void setVibrationSensitivity(byte[] sensitivity, MTCOperationCallback callback){
        operationCallbacks.add(callback);
        handler.postDelayed(timeoutRunnable,5000);
        byte[] dataPack = Tools.getWriteData((byte) 0x36, sensitivity);
        writeEncrypted(dataPack);
    }
    /**
     * Replaces sensorCallback, so an earlier sensor query still waiting loses its caller. The
     * answer arrives as 0x37.
     */
    public void inquireVibrationSensitivity(MTSensorOperateCallback callback){
       this.sensorCallback = callback;
        handler.postDelayed(sensorTimeoutRunnable,5000);
        byte[] dataPack = Tools.getWriteData((byte) 0x37, new byte[]{0x00});
        writeEncrypted(dataPack);
    }
    public void setVibrationsensorStatus(byte[] status,MTCOperationCallback callback){
        operationCallbacks.add(callback);
        handler.postDelayed(timeoutRunnable,5000);
        byte[] dataPack = Tools.getWriteData((byte) 0x38, status);
        writeEncrypted(dataPack);
    }
    public void inquireVibrationsensorStatus(MTSensorOperateCallback callback){
        this.sensorCallback = callback;
        handler.postDelayed(sensorTimeoutRunnable,5000);
        byte[] dataPack = Tools.getWriteData((byte) 0x39, new byte[]{0x00});
        writeEncrypted(dataPack);
    }

    /**
     * The packet is the temperature from intToBytes2 followed by the duration from intToBytes. The
     * reply comes back as 0x46 and is delivered 500 ms after it arrives.
     */
    public void setHighTemperatureSterilization(MTCOperationCallback callback,int temperature,int durationTime){
        byte[] temperatureBytes = Tools.intToBytes2(temperature);
        byte[] duration = Tools.intToBytes(durationTime);
        byte[] sterilizationParams = Tools.byteMerger(temperatureBytes, duration);
        operationCallbacks.add(callback);
        handler.postDelayed(timeoutRunnable, 5000);
        //0x46 开启高温灭菌 阈值、保温时长
        writeEncrypted(Tools.getWriteData((byte) 0x46, sterilizationParams));

    }
    /**
     * Writes three window packets back to back and queues the callback once per expected reply
     * (0x3B, 0x3D, 0x3F), under an 8 s timeout of its own.
     */
    public void setAlarmTime(String startTime1,String endTime1,int status,String startTime2,String endTime2,int status2,String startTime3,String endTime3,int status3,MTCOperationCallback callback){
        alarmCallbacks.add(callback);
        alarmCallbacks.add(callback);
        alarmCallbacks.add(callback);
        handler.postDelayed(alarmTimeoutRunnable,8000);
        byte[] setVibrationTime = FrameUtils.setVibrationTime1(startTime1,endTime1,status);
        byte[] setVibrationTime2 = FrameUtils.setVibrationTime2(startTime2,endTime2,status2);
        byte[] setVibrationTime3 = FrameUtils.setVibrationTime3(startTime3,endTime3,status3);
        writeEncrypted(setVibrationTime);
        writeEncrypted(setVibrationTime2);
        writeEncrypted(setVibrationTime3);
    }
    public void inquireAlarmTime(MTSensorOperateCallback callback){
        // One shared 6 s timeout covers all three queries, and sensorCallback receives up to three
        // results.
        this.sensorCallback = callback;
        handler.postDelayed(sensorTimeoutRunnable,6000);
        byte[] timeSetByte1 = Tools.getWriteData((byte) 0x3c, new byte[]{0x00});
        byte[] timeSetByte2 = Tools.getWriteData((byte) 0x3e, new byte[]{0x00});
        byte[] timeSetByte3  = Tools.getWriteData((byte) 0x40, new byte[]{0x00});
        writeEncrypted(timeSetByte1);
        writeEncrypted(timeSetByte2);
        writeEncrypted(timeSetByte3);
    }
    public void cleanHighTempSterilizationHistory(MTSensorOperateCallback<SensorSterilizationModel> callback){

        // The 0x4B reply reports success, or tag -1 on failure.
        sterilizationCallback = callback;

        writeEncrypted(Tools.getWriteData((byte) 0x4b, new byte[]{0x00}));

        handler.postDelayed(sterilizationTimeoutRunnable,5000);
    }

    /**
     * Sends 0x4A, blocks the calling thread for 100 ms with Thread.sleep, then sends 0x48 with the
     * caller's params. History records come back as 0x48 replies.
     */
    public void readHighTempSterilizationHistory(byte[] params, MTSensorOperateCallback<SensorSterilizationModel> callback){
        sterilizationCallback = callback;
        writeEncrypted(Tools.getWriteData((byte) 0x4a, new byte[]{0x00}));
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            LogUtils.e(e.getMessage());
        }
        writeEncrypted(Tools.getWriteData((byte) 0x48, params));
        handler.postDelayed(sterilizationTimeoutRunnable,5000);
    }

    /**
     * Lists the nine ODR choices, each paired with its position 0-8. The wake-up threshold range
     * is 0-2000 mg, and the duration range equals 127 sample periods at that rate: 1 Hz gives
     * 127000 ms, 25 Hz gives 127 x 40 = 5080 ms, and 400 Hz gives 317 (317.5 truncated).
     */
    public List<AccParamsModel> getSetAccParamsValue(){
        List<AccParamsModel> models = new ArrayList<>();
        int[] rates = new int[] {1,10,25,50,100,200,400,1600,5376};
        for (int i = 0;i<rates.length;i++){
            AccParamsModel accParamsModel = new AccParamsModel();
            accParamsModel.setOrdsValues(Pair.create(rates[i] + "Hz",i));
            accParamsModel.setWakeupTimeValues(new int[]{0, 2000});
            accParamsModel.setWakeupTimeValuesUnit("mg");
            switch (rates[i]){
                case 1:
                    accParamsModel.setWakeupDurationValues(new int[]{0,127000});
                    break;
                case 10:
                    accParamsModel.setWakeupDurationValues(new int[]{0,12700});
                    break;
                case 25:
                    accParamsModel.setWakeupDurationValues(new int[]{0,5080});
                    break;
                case 50:
                    accParamsModel.setWakeupDurationValues(new int[]{0,2540});
                    break;
                case 100:
                    accParamsModel.setWakeupDurationValues(new int[]{0,1270});
                    break;
                case 200:
                    accParamsModel.setWakeupDurationValues(new int[]{0,635});
                    break;
                case 400:
                    accParamsModel.setWakeupDurationValues(new int[]{0,317});
                    break;
                case 1600:
                    accParamsModel.setWakeupDurationValues(new int[]{0,79});
                    break;
                case 5376 :
                    accParamsModel.setWakeupDurationValues(new int[]{0,23});
                default:
                    break;
            }
            accParamsModel.setWakeupDurationValuesUnit("ms");
            models.add(accParamsModel);
        }
        return models;
    }

    /**
     * Packs one ODR byte, then the threshold from intToBytes2, then the duration from intToBytes,
     * the same order the 0x44 reply is parsed in. odr is truncated to one byte.
     */
    public  void setAccValue(MTCOperationCallback callback,int odr,int threshold,int duration){
        byte[] odrValues = new byte[1];
        odrValues[0] = (byte)odr;
        byte[] thresholdValues = Tools.intToBytes2(threshold);
        byte[] durationValues = Tools.intToBytes(duration);
        byte[] odrThresholdDuration = Tools.byteMerger(Tools.byteMerger(odrValues, thresholdValues), durationValues);
        operationCallbacks.add(callback);
        handler.postDelayed(timeoutRunnable,5000);
        writeEncrypted(Tools.getWriteData((byte) 0x43, odrThresholdDuration));
    }

    /**
     * Uses its own 4 s acc timeout, which the 0x44 reply cancels.
     */
    public void inquireAccValue(MTSensorOperateCallback callback){
        sensorCallback = callback;
        handler.postDelayed(accTimeoutRunnable, 4000);
        byte[] dataPack = Tools.getWriteData((byte) 0x44,  new byte[]{0x00});
        writeEncrypted(dataPack);
    }

    /**
     * The 0x47 reply carries the start and end temperatures.
     */
    public void inquireSterilizationValue(MTSensorOperateCallback callback){
        sterilizationCallback = callback;
        handler.postDelayed(sterilizationTimeoutRunnable,4000);
        byte[] dataPack = Tools.getWriteData((byte) 0x47,new byte[]{0x00});
        writeEncrypted(dataPack);
    }
    /**
     * Blocks the calling thread for 100 ms before sending 0x4D. The name is not returned; it is
     * written into systeminfos when the reply arrives.
     */
    public void queryDeviceName(){
        try {
            Thread.sleep(100);
            handler.postDelayed(queryNameTimeoutRunnable, 4000);
            byte[] dataPack = Tools.getWriteData((byte) 0x4d, new byte[]{0x00});
            writeEncrypted(dataPack);
            LogUtils.e("查询设备名称 ");
        } catch (InterruptedException e) {
            LogUtils.e(e.getMessage());
        }
    }
    /**
     * The name bytes are sent as given, and the 0x4C reply resolves the callback 500 ms later.
     */
    public void modifyDeviceName(byte[] deviceName, MTCOperationCallback callback){
        operationCallbacks.add(callback);
        handler.postDelayed(timeoutRunnable,5000);

        byte[] dataPack = Tools.getWriteData((byte) 0x4c, deviceName);
        writeEncrypted(dataPack);
    }
    /**
     * Queues two callbacks: first an internal one for the 0x13 command sent through
     * enqueueCommand, then the caller's. If the internal one fails, it cancels the timeout and
     * fails the caller's callback, which is then at the head. On success it writes 11 to
     * extraUuid2 and leaves the caller's callback queued for the next reply.
     */
    public void resetFactorySetting(MTCOperationCallback callback) {

        // Set before sending, so pollCallback cancels the timeout when the reset is answered that
        // way.
        isResetting = true;
        enqueueCommand(Constants.RESETPASSWORD, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean isSuccess, MTException e) {
                if (isSuccess)
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.extraUuid2, new byte[]{11});
                else {
                    isResetting = false;
                    handler.removeCallbacks(timeoutRunnable);
                    MTCOperationCallback firstCallback = operationCallbacks.removeFirst();
                    firstCallback.onOperation(false, new MTException(62009L, "Failed"));
                }
            }
        });

        // Added after enqueueCommand, so it sits behind the internal callback. The 5 s timeout is
        // posted only at this point.
        operationCallbacks.add(callback);
        handler.postDelayed(timeoutRunnable, 5000);
    }

    protected WriteOTAListener getWriteOTAListener() {
        return otaListener;
    }

    public void setWriteOTAListener(WriteOTAListener listener) {
        otaListener = listener;
    }

    /**
     * After 25 s this reports failure and clears isOTA, unless the listener has been called
     * before (the beacon dropped the link to restart in DFU mode), which cancels it.
     */
    public void updateByOTA(Context context, final WriteOTAListener listener) {
        // On expiry this calls otaListener, which by then is the wrapper set below, so the
        // caller's listener receives false.
        final Runnable timeoutTask = new Runnable() {
            @Override
            public void run() {
                isOTA = false;
                otaListener.onWriteOTA(false);
            }
        };
        // The wrapper replaces otaListener, so getWriteOTAListener hands out this wrapper. Any
        // call to it cancels the timeout before forwarding.
        otaListener = new WriteOTAListener() {
            @Override
            public void onWriteOTA(boolean success) {
                handler.removeCallbacks(timeoutTask);
                listener.onWriteOTA(success);
            }
        };
        isOTA = true;
        handler.postDelayed(timeoutTask, 25000);
        byte[] randomBytes = Tools.ranDomBytes(12);
        // The OTA command is Constants.OTA followed by 12 random bytes, then encrypted.
        writeEncrypted(Tools.byteMerger(Constants.OTA, randomBytes));
    }

    /**
     * LinkedList.set needs an existing entry at the trigger's slot, so triggers must be
     * pre-filled. The stored trigger also feeds updateConnectable's choice of fastest slot.
     */
    public void setTriggerCondition(Trigger trigger, SetTriggerListener callback){
        setTriggerListener = callback;
        triggers.set(trigger.getCurSlot(),trigger);
        byte[] triggerData = buildTriggerData(trigger);
        byte[] dataPack = Tools.getWriteData((byte) 0x17, triggerData);
        writeEncrypted(dataPack);
    }

    /**
     * Writes a frame into a slot with unencrypted characteristic writes: the slot number to
     * writeUuid, the per-frame params, the frame bytes to extraUuid1, then updateConnectable,
     * whose callback cancels the timeouts and reports to userCallback. The local frame list is
     * updated before any check, so a rejected frame still replaces the slot's entry. Frame types
     * not handled below do nothing and never call userCallback.
     */
    public void writeSlotFrame(final MinewFrame frame, int slot, final MTCOperationCallback userCallback) {

        frame.setCurSlot(slot);
        allFrames.set(slot,frame);

        switch (frame.getFrameType()) {
            case FrameiBeacon: {
                IBeaconFrame iBeaconFrame = (IBeaconFrame) frame;
                // If checkWriteData fails, error 62009 is reported at once and nothing is written.
                if (iBeaconFrame.checkWriteData()) {
                    // iBeacon data comes as two packets, written in order to the same
                    // characteristic.
                    byte[][] dataArray = FrameUtils.buildNewiBeaconSlotData(iBeaconFrame.getUuid(), iBeaconFrame.getMajor(),
                            iBeaconFrame.getMinor(), iBeaconFrame.getAdvtxPower());
                    LogUtils.e("tag",Tools.bytesToHexString(dataArray[0]));
                    LogUtils.e("tag",Tools.bytesToHexString(dataArray[1]));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),OtaUuids.serviceUuid, OtaUuids.writeUuid,new byte[]{(byte) slot});
                    this.writeFrameParams(iBeaconFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),OtaUuids.serviceUuid,OtaUuids.extraUuid1,dataArray[0]);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(),OtaUuids.serviceUuid,OtaUuids.extraUuid1,dataArray[1]);
                    // Re-sends the current connectable state, and its callback is the only path
                    // that reports success to userCallback.
                    this.updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (userCallback != null) {
                                if (isSuccess) userCallback.onOperation(true, null);
                                else userCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                        }
                    });
                    // This second timeout is 5000 * 3 * 10000 = 150,000,000 ms, about 41.7 hours,
                    // on top of the 3 s one that updateConnectable posts. The callback's single
                    // removeCallbacks clears both.
                    handler.postDelayed(timeoutRunnable, 5000 * 3 * 10000);
                } else {
                    MTException exception = new MTException(62009L, "Failed");
                    userCallback.onOperation(false, exception);
                }
            }
            break;
            case FrameAltBeacon: {
                AltBeaconFrame altBeaconFrame = (AltBeaconFrame) frame;
                if (altBeaconFrame.checkWriteData()) {
                    byte[][] dataArray = FrameUtils.buildNewAltBeaconSlotData(altBeaconFrame.getUuid(), altBeaconFrame.getMajor(),
                            altBeaconFrame.getMinor(), altBeaconFrame.getAdvtxPower());
                    LogUtils.e("tag",Tools.bytesToHexString(dataArray[0]));
                    LogUtils.e("tag",Tools.bytesToHexString(dataArray[1]));

                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.writeUuid, new byte[]{(byte) slot});
                    this.writeFrameParams(altBeaconFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.extraUuid1, dataArray[0]);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.extraUuid1, dataArray[1]);
                    this.updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (userCallback != null) {
                                if (isSuccess) userCallback.onOperation(true, null);
                                else userCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                        }
                    });
                    handler.postDelayed(timeoutRunnable, 5000 * 3 * 10000);
                } else {
                    MTException exception = new MTException(62009L, "Failed");
                    userCallback.onOperation(false, exception);
                }
            }
            break;
            case FrameAP:
            case FrameTLM:
            case FrameAccSensor:
            case FramePIRSensor:
            case FrameTempSensor:
            case FrameHTSensor:
            case FrameSixAxis:
            case FrameMAG:
            case FramePhotoresistance:
            case FrameTamperProof:
            case FrameTVOCSensor:
            case FrameVibration:
            case FrameForceSensor:
            case FrameLightSensor:
            case FrameLeakage:
            case FrameGInfo:
            case FrameAutoclaveCycles:
            {

                // A sensor type may occupy only one slot, so any other slot already holding the
                // same type fails the write. The entry at this slot was just replaced, so it never
                // counts.
                boolean isExists = false;
                for (MinewFrame minewFrame : allFrames) {
                    if (minewFrame.getFrameType() == frame.getFrameType() && minewFrame.getCurSlot() != slot) {
                        isExists = true;
                    }
                }
                if (isExists) {
                    MTException exception = new MTException(62009L, "Failed");
                    userCallback.onOperation(false, exception);
                } else {
                    byte[] pureData = FrameUtils.buildNewDynamicSlotData(frame.getFrameType());
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.writeUuid,new byte[]{(byte)slot});
                    this.writeFrameParams(frame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.extraUuid1,pureData);
                    this.updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (userCallback != null) {
                                if (isSuccess) userCallback.onOperation(true, null);
                                else userCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                        }
                    });
                    // Sensor slots get only a 5 s timeout here, in addition to the 3 s one from
                    // updateConnectable.
                    handler.postDelayed(timeoutRunnable, 5000);
                }
            }
            break;
            case FrameDeviceInfo: {

                boolean isExists = false;
                for (MinewFrame minewFrame : allFrames) {
                    if (minewFrame.getFrameType() == FrameType.FrameDeviceInfo && minewFrame.getCurSlot() != slot) {
                        isExists = true;
                    }
                }
                if (isExists) {
                    MTException exception = new MTException(62009L, "Failed");
                    userCallback.onOperation(false, exception);
                } else {
                    DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) frame;
                    // Device info data takes no fields from the frame; only the params are
                    // frame-specific.
                    byte[] dataArray = FrameUtils.buildNewDeviceInfoSlotData();
                    LogUtils.e("tag",Tools.bytesToHexString(dataArray));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.writeUuid, new byte[]{(byte) slot});
                    this.writeFrameParams(deviceInfoFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.extraUuid1, dataArray);
                    this.updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (userCallback != null) {
                                if (isSuccess) userCallback.onOperation(true, null);
                                else userCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                        }
                    });
                    handler.postDelayed(timeoutRunnable, 5000);

                }
            }
            break;
            case FrameLineBeacon: {

                // LineBeacon frames skip both checkWriteData and the duplicate check.
                LineBeaconFrame lineBeaconFrame = (LineBeaconFrame) frame;
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.writeUuid, new byte[]{(byte) slot});
                this.writeFrameParams(lineBeaconFrame);
                byte[] pureData = FrameUtils.buildNewDynamicSlotData(lineBeaconFrame.getFrameType());
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.extraUuid1, pureData);
                this.updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean isSuccess, MTException e) {
                        handler.removeCallbacks(timeoutRunnable);
                        if (userCallback != null) {
                            if (isSuccess) userCallback.onOperation(true, null);
                            else userCallback.onOperation(false, new MTException(62009L, "Failed"));
                        }
                    }
                });
                handler.postDelayed(timeoutRunnable, 5000);
            }
            break;
            case FrameUID: {

                UidFrame uidFrame = (UidFrame) frame;
                if (uidFrame.checkWriteData()) {
                    byte[] dataArray = FrameUtils.buildNewUidSlotData(uidFrame.getNamespaceId(), uidFrame.getInstanceId());
                    LogUtils.e("tag",Tools.bytesToHexString(dataArray));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.writeUuid, new byte[]{(byte) slot});
                    this.writeFrameParams(uidFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.extraUuid1, dataArray);
                    this.updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (userCallback != null) {
                                if (isSuccess) userCallback.onOperation(true, null);
                                else userCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }

                        }
                    });
                    handler.postDelayed(timeoutRunnable, 5000);

                } else {
                    MTException exception = new MTException(62009L, "Failed");
                    userCallback.onOperation(false, exception);
                }
            }
            break;
            case FrameURL: {

                // Repeats the set already done at the top of the method.
                allFrames.set(slot,frame);
                UrlFrame urlFrame = (UrlFrame) frame;
                if (urlFrame.checkWriteData()) {
                    byte[] originData = FrameUtils.buildNewUrlSlotData(urlFrame.getUrlString());
                    // The URL data is split into packets by buildMultiPackageSlotData, and each
                    // packet is written in order.
                    byte[][] dataArray = FrameUtils.buildMultiPackageSlotData(originData, (byte)0x10,(byte)0xFF);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.writeUuid, new byte[]{(byte) slot});
                    this.writeFrameParams(urlFrame);
                    for (int i=0;i<dataArray.length;i++){
                        LogUtils.e("tag",Tools.bytesToHexString(dataArray[i]));
                        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.extraUuid1, dataArray[i]);
                    }
                    this.updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (userCallback != null) {
                                if (isSuccess) userCallback.onOperation(true, null);
                                else userCallback.onOperation(false, new MTException(62009L, "Failed"));
                            }
                        }
                    });
                    handler.postDelayed(timeoutRunnable, 5000);

                } else {
                    MTException exception = new MTException(62009L, "Failed");
                    userCallback.onOperation(false, exception);
                }
            }
            break;
            case FrameNone: {
                // An empty slot writes no per-frame params. It sends a fixed 4-byte body and a
                // two-byte zero interval, while the local frame's interval is set to 100.
                frame.setAdvInterval(100);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.writeUuid,new byte[]{(byte) slot});
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.extraUuid1,new byte[]{0, 0, (byte) 0xFF, (byte) 0xFF});
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), OtaUuids.serviceUuid, OtaUuids.notifyUuid,new byte[]{0, 0});
                this.updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean isSuccess, MTException e) {
                        handler.removeCallbacks(timeoutRunnable);
                        if (userCallback != null) {
                            if (isSuccess) userCallback.onOperation(true, null);
                            else userCallback.onOperation(false, new MTException(62009L, "Failed"));
                        }
                    }
                });
                handler.postDelayed(timeoutRunnable, 5000 * 3 * 10000);

            }
            break;
            default:
                break;
        }
    }

    /**
     * Sends SET_CONNECTABLE followed by 13 random bytes, then overwrites positions 3-14 with six
     * (slot, mode) pairs for slots 0-5, so allFrames needs at least six entries. The callback
     * waits in the shared queue under a 3 s timeout.
     */
    public void updateConnectable(Connectable connectable, MTCOperationCallback callback) {
        operationCallbacks.add(callback);
        handler.postDelayed(timeoutRunnable, 3 * 1000);
        byte[] dataArray = Tools.byteMerger(Constants.SET_CONNECTABLE, Tools.ranDomBytes(13));
        int count = 0;
        int fastestAdvIntervalIndex = -1;

        Version version = mTConnectionFeature.getVersion();

        // Start value for the smallest-interval search, so an interval of 50000 or more is never
        // chosen.
        int advInterval = 50000;
        switch (connectable) {
            case CONNECTABLE_YES:
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);
                // With version 4 or later and trigger support, only slots that are untriggered or
                // always advertising can be the fastest slot. Otherwise every non-empty frame
                // counts.
                if (version.getValue() >= 4 && mTConnectionFeature.supportTriggers.size() > 0) {
                    for (int i = 0; i < mTConnectionFeature.getSlotAtitude(); i++) {
                        MinewFrame frame = allFrames.get(i);
                        if (frame.getFrameType() != FrameType.FrameNone) {
                            Trigger trigger = triggers.get(i);
                            if (trigger.getTriggerType() == TriggerType.TRIGGER_SRC_NONE || trigger.isAlwaysAdvertising()) {
                                int timerInterval = frame.getAdvInterval();
                                if (timerInterval != 0) {
                                    if (timerInterval < advInterval) {
                                        advInterval = timerInterval;
                                        // This slot number from the frame is later compared with
                                        // the list position count, so the two must agree.
                                        fastestAdvIntervalIndex = frame.getCurSlot();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (MinewFrame minewFrame : allFrames) {
                        int timerInterval = minewFrame.getAdvInterval();
                        if ((timerInterval != 0) && (timerInterval < advInterval)) {
                            if (minewFrame.getFrameType() != FrameType.FrameNone) {
                                advInterval = timerInterval;
                                fastestAdvIntervalIndex = minewFrame.getCurSlot();
                            }

                        }
                    }
                }


                // The loop writes the slot at i-1 and the mode at i, for i = 4, 6 ... 14. Example:
                // intervals 1000 and 500 and an empty frame for slots 0-2 make slot 1 the fastest.
                // With broadcast rate 0 everywhere, slot 1 gets 0x00 and the others 0x03; with
                // rate 1 they get 0x06 and 0x0A.
                for (int i = 4; i < 15; i += 2) {
                    dataArray[i - 1] = (byte) count;
                    if (fastestAdvIntervalIndex == -1) {
                        //All frames are FrameNone
                        dataArray[i] = (byte) 0x00;
                    } else {
                        int broadCastRate = allFrames.get(count).getBroadcastRate();
                        if (count == fastestAdvIntervalIndex) {
                            if (broadCastRate == 1) {
                                dataArray[i] = (byte) 0x06;
                            } else {
                                dataArray[i] = (byte) 0x00;
                            }
                        } else {
                            if (broadCastRate == 1) {
                                dataArray[i] = (byte) 0x0a;
                            } else {
                                dataArray[i] = (byte) 0x03;
                            }
                        }
                    }
                    count++;
                }

                // Sent encrypted through the command characteristic, unlike the slot data written
                // before it.
                writeEncrypted(dataArray);
                break;
            case CONNECTABLE_NO:
                // Non-connectable mode has no fastest slot: each slot gets 0x0A with broadcast
                // rate 1 and 0x03 otherwise.
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);
                for (int i = 4; i < 15; i += 2) {
                    dataArray[i - 1] = (byte) count;
                    int broadCastRate = allFrames.get(count).getBroadcastRate();
                    if (broadCastRate == 1) {
                        dataArray[i] = (byte) 0x0A;
                    } else {
                        dataArray[i] = (byte) 0x03;
                    }
                    count++;
                }
                writeEncrypted(dataArray);
                break;
            default:
                break;
        }
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    protected void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Exposes the listener whose onReceiveData decodes every reply described above.
     */
    protected MtConnectionHandlerListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * Pops the head callback for replies handled outside onReceiveData. When a password change or
     * reset is pending, it first clears both flags and cancels the shared timeout.
     */
    protected MTCOperationCallback pollCallback() {
        if (isModifyingPassword || isResetting) {
            isModifyingPassword = false;
            isResetting = false;
            handler.removeCallbacks(timeoutRunnable);
        }
        return operationCallbacks.removeFirst();
    }

    protected byte[] getKey() {
        return key;
    }

    /**
     * Copies into the existing 16-byte array, so a longer key throws
     * ArrayIndexOutOfBoundsException and a shorter one leaves the tail bytes unchanged.
     */
    protected void setKey(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            this.key[i] = key[i];
        }
    }

    /**
     * Overwrites bytes 8-15 with keySuffix[0..7], so keySuffix needs at least eight bytes.
     */
    protected void setKeySuffix(byte[] keySuffix) {
        for (int i = 8; i < key.length; i++) {
            key[i] = keySuffix[i - 8];
        }
    }

    protected void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    /**
     * Builds a slot bitmask: each slot with a nonzero rate adds 2^slot, and curSlot counts only
     * when isOpen is nonzero. Example: with slots 1 and 3 active and curSlot 0 opened, the result
     * is 1 + 2 + 8 = 11.
     */
    public int calculateBroadCastRate(int curSlot,int isOpen){
        List<Integer> allBroadcastRates = new ArrayList<>();
        for (MinewFrame minewFrame : allFrames) {
            int index = minewFrame.getCurSlot();
            int broadcastRate = minewFrame.getBroadcastRate();
            if (index == curSlot){
                allBroadcastRates.add((int)(isOpen == 0 ?0:Math.pow(2,curSlot)));
            }else {
                allBroadcastRates.add((int)(broadcastRate == 0 ?0:Math.pow(2,index)));
            }
        }
        int sum = 0 ;
        for (int allBroadcastRate : allBroadcastRates) {
            sum +=allBroadcastRate;
        }
        return sum;
    }


    public void setBroadcastRate(int broadcastRate,MTCOperationCallback callback){
        // No timeout is posted here; the 0x41 reply pops this callback.
        operationCallbacks.add(callback);
        // toHexString followed by a base-16 parse gives back the same number, so 18 becomes "12"
        // and then 18 again. Values above 127, and negative values, make Byte.valueOf throw
        // NumberFormatException.
        int broadCastRate = Byte.valueOf(Integer.toHexString(broadcastRate), 16);
        writeEncrypted(Tools.getWriteData((byte) 0x41, new byte[]{(byte) broadCastRate}));
    }
}
