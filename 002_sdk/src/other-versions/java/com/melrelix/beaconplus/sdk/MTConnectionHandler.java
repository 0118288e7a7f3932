/*
 * Drives one connected BLE beacon. It writes slot frames, tx settings, connectable masks,
 * passwords, triggers, factory reset and power-off commands, and turns the device's response
 * packets back into caller callbacks. Command packets go through writeEncrypted, which
 * AES-encrypts them with aesKey and writes only while a BluetoothGatt is set and connectState is
 * Connected. Plain slot settings are written unencrypted, straight to single characteristics. Most
 * operations append a callback to a FIFO list; connectionListener, pollCallback or the shared
 * timeoutRunnable later removes the head, so responses must return in the order the commands were
 * sent. allFrames, triggers, mTConnectionFeature and the gatt must be filled in before the slot,
 * connectable and trigger methods run.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.constants.CharacteristicUuids;
import com.melrelix.beaconplus.sdk.constants.ConfigCommands;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 连接Beacon Plus的句柄，可以用来对BeaconPlus进行操作
 */

public class MTConnectionHandler {

    //用于存储多帧的存储器
    private SlotModelStore mtSlotHandler;
    /**
     * Built once with writeCallback, so sensor commands share this handler's key and
     * connected-state check; connectionListener delivers sensor responses to its
     * getOnSensorOperateCallback.
     */
    private final MTSensorHandler mtSensorHandler;


    /**
     * writeEncrypted sends nothing unless this equals ConnectionStateConnected, so it must be set
     * through setConnectState before any command.
     */
    private ConnectState connectState;
    //用于存储当前的BluetoothGatt
    private BluetoothGatt bluetoothGatt;

    /**
     * Set by startOta. Cleared by its 25 s Runnable, or by MTOTAManager when the DFU ends.
     */
    protected boolean otaInProgress;
    //存储当前的AesKey
    private byte[] aesKey = new byte[16];

    /**
     * Read by powerOff under the ConfigCommands.DEVICE_MODEL key; this class never fills it.
     */
    public Map<String, String> systeminfos = new HashMap<>();

    //用于存储所有的帧
    public List<MinewFrame> allFrames = new ArrayList<>();

    public Map<String, MinewFrame> connFrames = new HashMap<>();

    //用于存储每个slot的触发器
    public LinkedList<Trigger> triggers = new LinkedList<>();

    /**
     * Bound to the main looper, so every timeoutRunnable post runs on the main thread, and
     * removeCallbacks on this handler cancels all pending posts of that runnable at once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    //用于存储当前操作的回调
    private LinkedList<MTCOperationCallback> callbacks = new LinkedList<>();

    /**
     * Dereferenced without a null check by the password, connectable, slot and trigger methods and
     * by the 0x0C response branch, so it must be assigned before any of them is called.
     */
    public MTConnectionFeature mTConnectionFeature;

    /**
     * Set by resetFactorySetting; pollCallback or timeoutRunnable clears it, and while it is set
     * pollCallback also cancels the pending timeout.
     */
    private boolean isResetting;

    //存储当前是否需要判断修改密码成功的回调
    private boolean isModifyingPassword;

    /**
     * Assigned by startOta and told of failure by the 25 s OTA runnable.
     */
    private WriteOTAListener otaListener;

    protected WriteOTAListener getOtaListener() {
        return otaListener;
    }

    /**
     * Holds only the most recent listener passed to setTriggerCondition; the 0x17 response is
     * always reported to it and not through the callback queue.
     */
    private SetTriggerListener setTriggerListener;

    /**
     * Lets MTSensorHandler and SlotModelStore send commands through writeEncrypted without holding
     * the key, the gatt or the connection state themselves.
     */
    MTWriteOperateCallback writeCallback = new MTWriteOperateCallback() {
        @Override
        public void onWrite(byte[] data) {
            writeEncrypted(data);
        }
    };

    /**
     * Both helpers are given the same writeCallback, so their writes reach the device through this
     * handler's encryption path.
     */
    public MTConnectionHandler() {
        mtSensorHandler = new MTSensorHandler(writeCallback);
        mtSlotHandler = new SlotModelStore(writeCallback);
    }

    /**
     * 获取多帧操作句柄
     */
    public SlotModelStore getMtSlotHandler() {
        return mtSlotHandler;
    }

    /**
     * 获取存储传感器帧句柄
     */
    public MTSensorHandler getMtSensorHandler() {
        return mtSensorHandler;
    }


    /**
     * 获取链接的密码是否开启
     */
    public PasswordState getPasswordState() {
        // Reports only the local mTConnectionFeature flag; nothing is read from the device here.
        if (mTConnectionFeature.isFlag()) {
            return PasswordState.PASSWORD_REQUIRE;
        } else {
            return PasswordState.PASSWORD_NO;
        }
    }

    /**
     * 设置是否开启链接密码
     */
    public void setPasswordState(PasswordState passwordState) {
        // Changes only the local flag and writes nothing to the beacon; PASSWORD_NO falls into the
        // empty default, which has no effect.
        switch (passwordState) {
            case PASSWORD_REQUIRE:
                mTConnectionFeature.setFlag(true);
                break;
            case PASSWORD_NO:
                mTConnectionFeature.setFlag(false);
            default:
                break;
        }
    }

    /**
     * 恢复出厂设置
     *
     * @param operationCallback 回调
     */
    public void resetFactorySetting(final MTCOperationCallback operationCallback) {
        // Queue order is the internal callback first (added by sendCommand), then
        // operationCallback. The internal one is removed by whichever path resolves the first
        // response. On success it writes the 0x0B byte to the RESET characteristic and leaves
        // operationCallback queued for a later removal or the 5 s timeout. On failure it removes
        // operationCallback itself and reports 62009.
        isResetting = true;
        sendCommand(ConfigCommands.FACTORY_RESET, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean isSuccess, MTException e) {

                if (isSuccess) {
                    //物理复位
                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.RESET, new byte[]{(byte) 0x0B});

                } else {

                    isResetting = false;
                    handler.removeCallbacks(timeoutRunnable);
                    // At this point the internal callback has already been taken off, so the head
                    // is the caller's operationCallback added below.
                    MTCOperationCallback callback = callbacks.removeFirst();

                    callback.onOperation(false, new MTException(62009, "Failed"));
                }
            }
        });

        callbacks.add(operationCallback);
        // The 5 s timeout fires only if no path cancels it; pollCallback cancels it because
        // isResetting is true.
        handler.postDelayed(timeoutRunnable, 5000);

    }

    /**
     * The callback is queued before the write, so a response that arrives quickly still finds it
     * at the head; command id 19 is also used by modifyPassword, and only the payload differs.
     */
    private void sendCommand(byte[] config, final MTCOperationCallback callback) {

        callbacks.add(callback);
        writeEncrypted(Tools.getWriteData((byte) 19, config));
    }

    /**
     * Sends OTA_HEADER followed by 12 random bytes; no callback is queued, and the outcome reaches
     * writeOTAListener either from the 25 s runnable or from outside this class.
     */
    protected void startOta(Context context, WriteOTAListener writeOTAListener) {

        otaListener = writeOTAListener;
        otaInProgress = true;
        // This Runnable is not kept in a field, so removeCallbacks(timeoutRunnable) never cancels
        // it. After 25 s it clears otaInProgress and reports failure to otaListener, unless the
        // OTA has already ended and cleared otaInProgress.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!otaInProgress) return;
                otaInProgress = false;
                otaListener.onWriteOTA(false);
            }
        }, 25000);

        byte[] randomBytes = Tools.ranDomBytes(12);

        writeEncrypted(Tools.byteMerger(ConfigCommands.OTA_HEADER, randomBytes));

    }

    /**
     * Called from outside this class to take the head callback for a response handled there. A
     * pending password change or reset also cancels its timeout, and both flags are cleared. The
     * queue must not be empty, because LinkedList.removeFirst throws NoSuchElementException.
     */
    protected MTCOperationCallback pollCallback() {
        if (isModifyingPassword || isResetting) {
            isModifyingPassword = false;
            isResetting = false;

            handler.removeCallbacks(timeoutRunnable);
        }
        MTCOperationCallback callback = callbacks.removeFirst();

        return callback;
    }

    /**
     * One shared instance serves every operation. When it fires, it fails whatever callback is at
     * the head with 62008, so a late timeout can fail an operation other than the one that posted
     * it. The null check only covers a null callback that a caller queued; an empty queue still
     * throws from removeFirst.
     */
    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            isModifyingPassword = false;
            isResetting = false;

            MTCOperationCallback callback = callbacks.removeFirst();
            if (callback != null) {
                callback.onOperation(false, new MTException(62008, "Timeout"));
            }
        }
    };


    /**
     * 写数据给指定slot
     */
    public void writeSlotFrame(final MinewFrame minewFrame, final int slot, final MTCOperationCallback operationCallback) {
        // The frame is stored before any check, so allFrames holds it even when a branch below
        // rejects it; slot must be below allFrames.size() or List.set throws
        // IndexOutOfBoundsException.
        minewFrame.setCurSlot(slot);
        allFrames.set(slot, minewFrame);

        // Each accepted branch writes in the same order: select the slot through ACTIVE_SLOT,
        // write the tx settings, write the payload to ADV_SLOT_DATA, then resend the connectable
        // mask through updateConnectable, because that mask depends on each slot's interval.
        switch (minewFrame.getFrameType()) {
            // The interval is forced to 0 so updateConnectable no longer treats this slot as an
            // advertising candidate; fixed bytes are written to the slot's payload and interval
            // characteristics.
            case FrameNone:
                minewFrame.setAdvInterval(0);
                BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ADV_SLOT_DATA, new byte[]{0x00, 0x00, (byte) 0xFF, (byte) 0xFF});
                BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ADV_INTERVAL, new byte[]{0x00, 0x00});
                // updateConnectable queues this wrapper and posts its own 3000 ms timeout; the
                // wrapper cancels every pending timeoutRunnable post before it reports to
                // operationCallback, which may be null.
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean isSuccess, MTException e) {
                        handler.removeCallbacks(timeoutRunnable);
                        if (operationCallback != null) {
                            if (isSuccess) {
                                operationCallback.onOperation(true, null);
                            } else {
                                operationCallback.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }
                    }
                });
                // This second post of the shared runnable sits alongside the 3000 ms one, and the
                // wrapper's removeCallbacks cancels both.
                handler.postDelayed(timeoutRunnable, 150000000);
                break;
            case FrameiBeacon:
                IBeaconFrame iBeaconFrame = (IBeaconFrame) minewFrame;
                // A frame that fails its own checkWriteData gets 62009 right away and nothing is
                // written to the device.
                if (iBeaconFrame.checkWriteData()) {

                    String uuid = iBeaconFrame.getUuid();

                    int major = iBeaconFrame.getMajor();
                    int minor = iBeaconFrame.getMinor();
                    int powerat1m = iBeaconFrame.getAdvtxPower();
                    // The builder returns two packets, and both are written to ADV_SLOT_DATA in
                    // index order after the slot is selected.
                    byte[][] datas = FrameUtils.buildNewiBeaconSlotData(uuid, major, minor, powerat1m);
                    LogUtils.e("tag", Tools.bytesToHexString(datas[0]));
                    LogUtils.e("tag", Tools.bytesToHexString(datas[1]));


                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                    applyFrameTxSettings(iBeaconFrame);
                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ADV_SLOT_DATA, datas[0]);
                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ADV_SLOT_DATA, datas[1]);

                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (operationCallback != null) {
                                if (isSuccess) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                            }
                        }
                    });
                    handler.postDelayed(timeoutRunnable, 150000000);

                } else {
                    if (operationCallback != null)
                        operationCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;

            // Unlike the other typed branches, no checkWriteData gate applies here, and the
            // payload is built from the frame type alone.
            case FrameLineBeacon:
                LineBeaconFrame lineBeaconFrame = (LineBeaconFrame) minewFrame;

                BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                applyFrameTxSettings(lineBeaconFrame);

                // Only the frame type goes into the payload, so fields specific to LineBeaconFrame
                // are not part of this write.
                byte[] lineBeaconData = FrameUtils.buildNewDynamicSlotData(lineBeaconFrame.getFrameType());
                BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ADV_SLOT_DATA, lineBeaconData);
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean isSuccess, MTException e) {
                        handler.removeCallbacks(timeoutRunnable);
                        if (operationCallback != null) {
                            if (isSuccess) {
                                operationCallback.onOperation(true, null);
                            } else {
                                operationCallback.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }
                    }
                });
                handler.postDelayed(timeoutRunnable, 5000);
                break;

            case FrameURL:
                allFrames.set(slot, minewFrame);

                UrlFrame urlFrame = (UrlFrame) minewFrame;
                if (urlFrame.checkWriteData()) {

                    // The encoded URL is split into packets by buildMultiPackageSlotData using the
                    // marker bytes 0x10 and 0xFF; the loop below writes them in index order.
                    byte[] frameDatas = FrameUtils.buildNewUrlSlotData(urlFrame.getUrlString());
                    byte[][] urlDatas = FrameUtils.buildMultiPackageSlotData(frameDatas, (byte) 0x10, (byte) 0xFF);


                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ACTIVE_SLOT, new byte[]{(byte) slot});

                    applyFrameTxSettings(urlFrame);
                    for (int i = 0; i < urlDatas.length; i++) {
                        LogUtils.e("tag", Tools.bytesToHexString(urlDatas[i]));
                        BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ADV_SLOT_DATA, urlDatas[i]);
                    }
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (operationCallback != null) {
                                if (isSuccess) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                            }
                        }
                    });

                    handler.postDelayed(timeoutRunnable, 5000);


                } else {
                    if (operationCallback != null)
                        operationCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            case FrameUID:
                UidFrame uidFrame = (UidFrame) minewFrame;
                if (uidFrame.checkWriteData()) {

                    String namespaceId = uidFrame.getNamespaceId();
                    String instanceId = uidFrame.getInstanceId();
                    // Namespace and instance strings are encoded into one packet; checkWriteData
                    // above must pass first.
                    byte[] uidData = FrameUtils.buildNewUidSlotData(namespaceId, instanceId);
                    LogUtils.e("tag", Tools.bytesToHexString(uidData));

                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                    applyFrameTxSettings(uidFrame);

                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ADV_SLOT_DATA, uidData);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (operationCallback != null) {
                                if (isSuccess) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                            }
                        }
                    });
                    handler.postDelayed(timeoutRunnable, 5000);
                } else {
                    if (operationCallback != null)
                        operationCallback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            // FrameTLM has no body of its own and falls through to the sensor cases, so it obeys
            // the same one-slot-per-type rule.
            case FrameTLM:

            case FrameTVOCSensor:
            case FramePIRSensor:
            case FrameForceSensor:
            case FrameHTSensor:
            case FrameTempSensor:
            case FrameLightSensor:
            case FrameAccSensor:
                // Rejects a type that another slot already holds. Example: TLM already in slot 2;
                // writing TLM to slot 4 fails, while rewriting slot 2 passes, because the entry
                // stored above at this slot carries the same curSlot and is skipped.
                boolean isExisted = false;
                for (MinewFrame oneFarme : allFrames) {
                    if (oneFarme.getFrameType() == minewFrame.getFrameType() && oneFarme.getCurSlot() != slot) {
                        isExisted = true;
                    }
                }
                if (isExisted) {
                    if (operationCallback != null)
                        operationCallback.onOperation(false, new MTException(62009, "Failed"));

                } else {
                    // Sensor payloads come only from the frame type; the frame itself contributes
                    // only its tx power and interval through applyFrameTxSettings.
                    byte[] datas = FrameUtils.buildNewDynamicSlotData(minewFrame.getFrameType());
                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                    applyFrameTxSettings(minewFrame);

                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ADV_SLOT_DATA, datas);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (operationCallback != null) {
                                if (isSuccess) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                            }
                        }
                    });
                    handler.postDelayed(timeoutRunnable, 5000);

                }
                break;
            case FrameDeviceInfo:
                // Same single-slot rule as the sensor types: a DeviceInfo frame may live in one
                // slot only, and a rewrite of that same slot is allowed.
                boolean isRepeat = false;
                for (MinewFrame oneFarme : allFrames) {
                    if (oneFarme.getFrameType() == FrameType.FrameDeviceInfo && oneFarme.getCurSlot() != slot) {
                        isRepeat = true;
                    }
                }
                if (isRepeat) {
                    new MTException(60018, "can not config two DeviceInfo Slot");
                    if (operationCallback != null)
                        operationCallback.onOperation(false, new MTException(62009, "Failed"));
                } else {
                    DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) minewFrame;

                    // The DeviceInfo payload takes no input from the frame; the cast above is
                    // needed only to pass the frame to applyFrameTxSettings.
                    byte[] datas = FrameUtils.buildNewDeviceInfoSlotData();
                    LogUtils.e("tag", Tools.bytesToHexString(datas));

                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ACTIVE_SLOT, new byte[]{(byte) slot});
                    applyFrameTxSettings(deviceInfoFrame);

                    BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), CharacteristicUuids.SERVICE, CharacteristicUuids.ADV_SLOT_DATA, datas);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException e) {
                            handler.removeCallbacks(timeoutRunnable);
                            if (operationCallback != null) {
                                if (isSuccess) {
                                    operationCallback.onOperation(true, null);
                                } else {
                                    operationCallback.onOperation(false, new MTException(62009, "Failed"));
                                }
                            }
                        }
                    });
                    handler.postDelayed(timeoutRunnable, 5000);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Writes three characteristics for the slot that ACTIVE_SLOT selected just before. Each tx
     * power is cast to a single byte, keeping its low 8 bits, so -4 goes out as 0xFC. The interval
     * goes out as the two bytes Tools.toTwoByteArray makes.
     */
    private void applyFrameTxSettings(MinewFrame minewFrame) {

        int rawRadiotxPower = minewFrame.getRadiotxPower();
        BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(),
                CharacteristicUuids.SERVICE,
                CharacteristicUuids.RADIO_TX_POWER,
                new byte[]{(byte) rawRadiotxPower});


        int rawAdvtxPower = minewFrame.getAdvtxPower();
        BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(),
                CharacteristicUuids.SERVICE,
                CharacteristicUuids.ADV_TX_POWER,
                new byte[]{(byte) rawAdvtxPower});

        int rawAdvDelay = minewFrame.getAdvInterval();
        BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(),
                CharacteristicUuids.SERVICE,
                CharacteristicUuids.ADV_INTERVAL,
                Tools.toTwoByteArray(rawAdvDelay));
    }

    public void writeLinebeacon() {

    }

    /**
     * 更新当前连接的可连接类型
     */
    public void updateConnectable(final Connectable connectable, final MTCOperationCallback operationCallback) {
        // The callback and its 3000 ms timeout are queued before the packet is built. The packet
        // is CONNECTABLE_HEADER plus 13 random bytes, and positions 3 to 14 are then overwritten
        // with six (slot, flag) pairs for slots 0 to 5.
        callbacks.add(operationCallback);
        handler.postDelayed(timeoutRunnable, 3000);

        byte[] ranDomBytes = Tools.ranDomBytes(13);
        byte[] connectableData = Tools.byteMerger(ConfigCommands.CONNECTABLE_HEADER, ranDomBytes);

        switch (connectable) {
            //更新可响应连接
            case CONNECTABLE_YES:

                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);

                // 50000 is the starting ceiling, so only slots whose nonzero interval is below it
                // can become limitSlot; the strict comparison keeps the first slot of any tie.
                int advDelay = 50000;

                int limitSlot = -1;

                // With version 4 or above and some trigger support, only slots whose trigger is
                // none or always advertising count. Example: intervals 1000, 100 and 500 in slots
                // 0 to 2, with slot 1 on a motion trigger that is not always advertising, give
                // limitSlot 2. The else path would pick slot 1. allFrames and triggers need at
                // least getSlotAtitude() entries.
                if (mTConnectionFeature.getVersion().getValue() >= 4 && mTConnectionFeature.supportTriggers.size() > 0) {

                    for (int i = 0; i < mTConnectionFeature.getSlotAtitude(); i++) {
                        if (allFrames.get(i).getFrameType() != FrameType.FrameNone) {
                            Trigger trigger = triggers.get(i);
                            if (trigger.getTriggerType() == TriggerType.TRIGGER_SRC_NONE || trigger.isAlwaysAdvertising()) {
                                if (allFrames.get(i).getAdvInterval() != 0 && allFrames.get(i).getAdvInterval() < advDelay) {
                                    limitSlot = allFrames.get(i).getCurSlot();
                                    advDelay = allFrames.get(i).getAdvInterval();
                                }
                            }
                        }
                    }
                } else {
                    for (MinewFrame frame : allFrames) {
                        if (frame.getAdvInterval() != 0 && frame.getAdvInterval() < advDelay && frame.getFrameType() != FrameType.FrameNone) {
                            limitSlot = frame.getCurSlot();
                            advDelay = frame.getAdvInterval();
                        }
                    }
                }

                // The chosen slot gets flag 0 and every other slot gets 3; with no candidate, all
                // six flags are 0. Example: limitSlot 2 gives bytes 0,3,1,3,2,0,3,3,4,3,5,3 at
                // positions 3 to 14.
                int slot = 0;
                for (int i = 3; i < 15; i = i + 2) {
                    connectableData[i] = (byte) slot;
                    if (limitSlot == -1) {
                        connectableData[i + 1] = 0;
                    } else {
                        if (slot == limitSlot) {
                            connectableData[i + 1] = 0;
                        } else {
                            connectableData[i + 1] = 3;
                        }

                    }
                    slot++;
                }

                writeEncrypted(connectableData);
                break;
            case CONNECTABLE_NO:

                // Every one of the six slots gets flag 3, so no slot keeps flag 0.
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);

                int newSlot = 0;
                for (int i = 3; i < 15; i = i + 2) {
                    connectableData[i] = (byte) newSlot;
                    connectableData[i + 1] = 3;
                    newSlot++;
                }
                writeEncrypted(connectableData);
                break;
        }

    }

    /**
     * 删除当前设置的密码
     */
    public void removePassword(final MTCOperationCallback operationCallback) {
        // Sends command 20 with a single zero byte; the response with bytes 0x02 0x14 at positions
        // 1 and 2 removes the head callback and cancels the 5 s timeout.
        callbacks.add(operationCallback);
        handler.postDelayed(timeoutRunnable, 5000);
        byte[] writeData = new byte[1];
        writeData[0] = 0x00;
        writeEncrypted(Tools.getWriteData((byte) 20, writeData));
    }

    /**
     * 修改链接密码
     */
    public void modifyPassword(String password, final MTCOperationCallback operationCallback) {
        // Sends command 19 with the password in the platform default charset. isModifyingPassword
        // makes pollCallback clear the flag and cancel this 5 s timeout when the response is taken
        // from outside.
        callbacks.add(operationCallback);
        isModifyingPassword = true;
        handler.postDelayed(timeoutRunnable, 5000);
        writeEncrypted(Tools.getWriteData((byte) 19, password.getBytes()));
    }

    /**
     * 设备关机
     */
    public void powerOff(final MTCOperationCallback operationCallback) {
        // For that model it throws before queuing, so the callback is never added. No timeout is
        // posted here, so the queued callback waits only for the 0x1B response.
        String model = systeminfos.get(ConfigCommands.DEVICE_MODEL);
        if (!TextUtils.isEmpty(model) && "Beacon Plus-BL".equals(model)) {
            throw new UnsupportedOperationException("Beacon Plus-BL does not support shutdown operation!");
        }
        callbacks.add(operationCallback);
        byte[] data = new byte[1];
        data[0] = 0;
        writeEncrypted(Tools.getWriteData((byte) 27, data));
    }

    /**
     * 设置触发条件
     */
    public void setTriggerCondition(Trigger trigger, SetTriggerListener setTriggerListener) {
        // The trigger is stored at its own slot before sending, so updateConnectable already sees
        // it; triggers must have an entry at that slot or LinkedList.set throws.
        this.setTriggerListener = setTriggerListener;

        triggers.set(trigger.getCurSlot(), trigger);
        writeEncrypted(Tools.getWriteData((byte) 23, buildTriggerBytes(trigger)));
    }

    /**
     * Layout is slot, type code, then the bytes from Tools.intToBytes(condition). Firmware
     * versions above 4 add the interval low byte, interval high byte, radio tx power byte, and
     * 0x00 for always advertising or 0x01 otherwise. Example: interval 1000 (0x03E8) adds E8 03.
     * Version 4 and below send no extra bytes.
     */
    private byte[] buildTriggerBytes(Trigger trigger) {
        int slot = trigger.getCurSlot();
        TriggerType triggerType = trigger.getTriggerType();
        int validTime = trigger.getCondition();

        byte[] slotData = new byte[2];
        slotData[0] = (byte) slot;
        switch (triggerType) {
            case FORCE_ABOVE_ALRM:
                slotData[1] = 0x0C;
                break;
            case FORCE_BELOW_ALRM:
                slotData[1] = 0x0D;
                break;
            case HUMIDITY_ABOVE_ALRM:
                slotData[1] = 0x03;
                break;
            case HUMIDITY_BELOW_ALRM:
                slotData[1] = 0x04;
                break;
            case LIGHT_ABOVE_ALRM:
                slotData[1] = 0x05;
                break;
            case LIGHT_BELOW_ALARM:
                slotData[1] = 0x0B;
                break;
            case TEMPERATURE_ABOVE_ALARM:
                slotData[1] = 0x01;
                break;
            case TEMPERATURE_BELOW_ALARM:
                slotData[1] = 0x02;
                break;
            case TRIGGER_SRC_NONE:
                slotData[1] = (byte) 0xFF;
                break;
            case MOTION_DETECT:
                slotData[1] = 0x00;
                break;
            case BTN_PUSH_EVT:
                slotData[1] = 0x06;
                break;
            case BTN_RELEASE_EVT:
                slotData[1] = 0x07;
                break;
            case BTN_STAP_EVT:
                slotData[1] = 0x08;
                break;
            case BTN_DTAP_EVT:
                slotData[1] = 0x09;
                break;
            case BTN_TTAP_EVT:
                slotData[1] = 0x0A;
                break;
            case PIR_DETECT:
                slotData[1] = 0x0E;
                break;
            case TVOC_ABOVE_ALARM:
                slotData[1] = 0x0F;
                break;
            case TVOC_BELOW_ALARM:
                slotData[1] = 0x10;
                break;
        }

        // The trigger condition is sent exactly as Tools.intToBytes encodes it, with no scaling
        // applied here.
        byte[] condition4Byte = Tools.intToBytes(validTime);

        byte[] addBytes = {};
        if (mTConnectionFeature.getVersion().getValue() > 4) {
            addBytes = new byte[4];
            int trigAdvDelay = trigger.getAdvInterval();
            addBytes[0] = (byte) (trigAdvDelay & 0xFF);
            addBytes[1] = (byte) ((trigAdvDelay >> 8) & 0xFF);
            addBytes[2] = (byte) trigger.getRadioTxpower();
            addBytes[3] = (byte) (trigger.isAlwaysAdvertising() ? 0x00 : 0x01);
        }

        return mTConnectionFeature.getVersion().getValue() > 4 ?
                Tools.byteMerger(Tools.byteMerger(slotData, condition4Byte), addBytes) :
                Tools.byteMerger(slotData, condition4Byte);
    }

    /**
     * Every encrypted command passes through here. On a missing gatt, a state other than
     * Connected, or an encryption or write exception, it only reports onWriteData(false) to
     * connectionListener, whose onWriteData is empty. Any callback already queued then waits for
     * its timeout, or indefinitely where none was posted.
     */
    private void writeEncrypted(byte[] rawData) {
        byte[] encrypted;


        if (bluetoothGatt != null && connectState == ConnectState.ConnectionStateConnected) {
            try {
                encrypted = AESTools.encrypt(aesKey, rawData);
                BaseBleManager.getInstance().writeCharacteristic(bluetoothGatt.getDevice().getAddress(), ConfigCommands.SERVICE, ConfigCommands.WRITE_CHARACTERISTIC, encrypted);
            } catch (Exception e) {
                e.printStackTrace();
                if (connectionListener != null) {
                    connectionListener.onWriteData(false);
                }
            }

        } else {
            if (connectionListener != null) {
                connectionListener.onWriteData(false);
            }
        }
    }


    /**
     * Parses response packets for the open connection. Packets shorter than 16 bytes are dropped.
     * The rest are matched in order on bytes 1 to 3, and the first branch that matches returns.
     */
    private MtConnectionHandlerListener connectionListener = new MtConnectionHandlerListener() {

        /**
         * 连接中接收到设备数据时回调，用来处理设备的响应
         */
        @Override
        public void onReceiveData(byte[] data) {

            if (data.length < 16) {
                return;
            } else {
                // This header is ignored entirely and resolves no callback.
                if (data[0] == 0x01 && data[1] == 0x02 && data[2] == 0x01) {
                    return;
                }
                // Status byte 0x00 succeeds and 0x01 fails; any other status still removes the
                // head callback and cancels the timeout but reports nothing.
                if (data[0] == 0x01 && data[1] == 0x02 && data[2] == 0x15) {
                    MTCOperationCallback callback = callbacks.removeFirst();
                    handler.removeCallbacks(timeoutRunnable);

                    if (data[3] == 0x00) {
                        if (callback != null) {
                            callback.onOperation(true, null);
                        }
                    } else if (data[3] == 0x01) {

                        if (callback != null)
                            callback.onOperation(false, new MTException(62009, "Failed"));
                    }
                    return;
                }


                //删除密码指令的响应
                if (data[1] == 0x02 && data[2] == 0x14) {
                    // Matched on bytes 1 and 2 only. Any nonzero status counts as failure, and a
                    // null head callback would throw here.
                    MTCOperationCallback callback = callbacks.removeFirst();
                    handler.removeCallbacks(timeoutRunnable);

                    if (data[3] == 0x00) {
                        callback.onOperation(true, null);
                    } else {
                        callback.onOperation(false, new MTException(62009, "Failed"));
                    }
                    return;
                }


                // Sensor data: byte 1 picks the sub-command. 0x09 carries one history record, and
                // 0x02 ends the read.
                if (data[2] == 0x0C) {
                    int headerType = data[1];// cmd_ID low byte  :  先判断是哪个cmd
                    switch (headerType) {
                        case 0x09:
                            // Bytes 3 to 6 form the record's time value passed to setDate, decoded
                            // by Tools.bytesToInt.
                            int x = Tools.bytesToInt(Arrays.copyOfRange(data, 3, 7));

                            // Signed whole part plus the unsigned fraction byte divided by 256.
                            // Example: 0x19, 0x80 gives 25 + 128/256 = 25.5; -3, 0x40 gives -2.75.
                            // The value is then rounded to two decimals through the Locale.US
                            // format and parseFloat.
                            float temperature = data[7] + (data[8] & 0xff) / 256.0f;  //有一个字节是 sign bit
                            float humidity = data[9] + (data[10] & 0xff) / 256.0f;

                            String temperatureText = String.format(Locale.US, "%.2f", temperature);
                            String humidityText = String.format(Locale.US, "%.2f", humidity);

                            // A record is dropped when it is all zeros, or when the temperature or
                            // humidity bytes are -128 followed by 0.
                            if (x == 0 && temperature == 0.0F && humidity == 0.0F) {
                                return;
                            }
                            if (data[7] == -128 && data[8] == 0) {
                                return;
                            }
                            if (data[9] == -128 && data[10] == 0) {
                                return;
                            }
                            boolean containHT = false;
                            boolean containTemp = false;
                            // The first HT or Temp entry in the supported slot list decides the
                            // model type, because the loop breaks on whichever it meets first. If
                            // the list has neither, the record is dropped.
                            List<FrameType> frameTypes = mTConnectionFeature.getSupportedSlots();
                            for (FrameType frameType : frameTypes) {
                                if (frameType == FrameType.FrameHTSensor) {
                                    containHT = true;
                                    break;
                                }
                                if (frameType == FrameType.FrameTempSensor) {
                                    containTemp = true;
                                    break;
                                }
                            }

                            if (containHT) {
                                SensorHTModel model = new SensorHTModel();
                                model.setDate(x);
                                model.setTemperature(Float.parseFloat(temperatureText));
                                model.setHumidity(Float.parseFloat(humidityText));
                                mtSensorHandler.getOnSensorOperateCallback().onResult(model);
                            } else if (containTemp) {
                                SensorTempModel model = new SensorTempModel();
                                model.setDate(x);
                                model.setTemperature(Float.parseFloat(temperatureText));
                                mtSensorHandler.getOnSensorOperateCallback().onResult(model);
                            }
                            break;
                        // Ends a sensor read: onResult(null) marks completion, and
                        // setOperate(false) frees the sensor handler for its next operation.
                        case 0x02:
                            mtSensorHandler.getOnSensorOperateCallback().onResult(null);
                            mtSensorHandler.setOperate(false);
                            break;
                    }
                    return;
                }
                if (data[2] == 0x19) {
                    // Big-endian count from bytes 3 and 4, for example 0x01 0x2C giving 300; it is
                    // only logged.
                    int count = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
                    LogUtils.e("count", Tools.bytesToHexString(data));
                    LogUtils.e("count", count + "");
                    return;
                }


                // Power-off response: on success the gatt cache is refreshed before the callback
                // runs. Other status values remove the callback without reporting.
                if (data[2] == 0x1B) {
                    MTCOperationCallback callback = callbacks.removeFirst();
                    handler.removeCallbacks(timeoutRunnable);

                    switch (data[3]) {
                        case 0x00:
                            Tools.refreshDeviceCache(bluetoothGatt);

                            callback.onOperation(true, null);
                            break;
                        case 0x01:
                            callback.onOperation(false, new MTException(62009, "Failed"));
                            break;
                    }
                    return;
                }

                // Trigger result goes to the last setTriggerListener and not to the callback
                // queue; setTriggerCondition must have run first, or the listener is null.
                if (data[2] == 0x17) {
                    if (data[3] == 0x00) {
                        setTriggerListener.onSetTrigger(true, null);
                    } else {
                        setTriggerListener.onSetTrigger(false, new MTException(62009, "Failed"));
                    }
                    return;
                }

                // Marks a sensor operation as successful and frees the sensor handler, with no
                // check of the status byte.
                if (data[2] == 0x21) {
                    MTSensorModel model = new MTSensorModel();
                    model.setSuccess(true);
                    mtSensorHandler.getOnSensorOperateCallback().onResult(model);
                    mtSensorHandler.setOperate(false);
                    return;
                }

                // Status byte 3 picks the LineBeacon key operation (0x00 HWID and vendor key, 0x02
                // lot key), and byte 4 is its result; the callback is looked up in
                // SlotModelStore's map and not in the queue.
                if (data[2] == 0x29) {
                    if (data[1] == 0x03) {
                        MTCOperationCallback mtcOperationCallback = null;

                        switch (data[3]) {
                            case 0x00:
                                mtcOperationCallback = mtSlotHandler.getOperationCallbacks().get(LineBeaconEnum.HWIDAndVendorKey);
                                switch (data[4]) {
                                    case 0x00:
                                        mtcOperationCallback.onOperation(true, null);
                                        break;
                                    case 0x01:
                                        mtcOperationCallback.onOperation(false, null);
                                        break;
                                }
                                break;
                            case 0x02:
                                mtcOperationCallback = mtSlotHandler.getOperationCallbacks().get(LineBeaconEnum.LotKey);
                                switch (data[4]) {
                                    case 0x00:
                                        mtcOperationCallback.onOperation(true, null);
                                        break;
                                    case 0x01:
                                        mtcOperationCallback.onOperation(false, null);
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        return;
                    }

                }

            }

        }

        // Empty, so a failure that writeEncrypted reports here has no visible effect.
        @Override
        public void onWriteData(boolean isSuccess) {
        }
    };

    protected MtConnectionHandlerListener getConnectionListener() {
        return connectionListener;
    }

    /**
     * Copies into the existing 16-byte array, so getAesKey keeps the same reference; input longer
     * than 16 bytes throws, and shorter input leaves the remaining bytes as they were.
     */
    protected void setAesKey(byte[] aesKey) {
        for (int i = 0; i < aesKey.length; i++) {
            this.aesKey[i] = aesKey[i];
        }
    }

    /**
     * 更新AES key的后八位
     */
    protected void setAesKeyTail(byte[] keyTail) {
        // Replaces key bytes 8 to 15 with keyTail[0] to keyTail[7]; keyTail needs at least 8
        // bytes, and the first eight key bytes stay unchanged.
        for (int i = 8; i < aesKey.length; i++) {
            aesKey[i] = keyTail[i - 8];
        }
    }

    protected void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }


    protected BluetoothGatt getBluetoothGatt() {
        return bluetoothGatt;
    }

    protected void setBluetoothGatt(BluetoothGatt bluetoothGatt) {
        this.bluetoothGatt = bluetoothGatt;
    }

    /**
     * Returns the internal array itself, so a caller that changes it changes the key used by the
     * next writeEncrypted.
     */
    protected byte[] getAesKey() {
        return aesKey;
    }

}
