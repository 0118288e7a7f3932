/*
 * Holds one beacon's GATT session and turns SDK calls into device writes. Most commands are
 * AES-encrypted with the 16-byte token and sent to the command characteristic, while slot settings
 * go straight to configuration characteristics. Each operation that waits for a reply puts its
 * callback on a FIFO queue and posts the shared timeout runnable on one Handler. The listener
 * decodes incoming notifications: status replies complete the oldest queued callback, and history
 * records and trigger results go to their own listeners. The gatt, connect state and key must be
 * set before sending, because writeData drops commands otherwise, and the slot lists must already
 * hold one entry per slot.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.protocol.Characteristic;
import com.melrelix.beaconplus.sdk.protocol.Command;
import com.melrelix.beaconplus.sdk.base.BaseBleManager;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.interfaces.ReadHistoricalDataListener;
import com.melrelix.beaconplus.sdk.interfaces.SetTriggerListener;
import com.melrelix.beaconplus.sdk.interfaces.WriteOTAListener;
import com.melrelix.beaconplus.sdk.model.SensorModel;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The connect handler to handles the events callback from system and do mapping to external
 * interfaces, also handles business logic relevant data format.
 */

public class MTConnectionHandler {
    /**
     * gatt服务
     */
    private BluetoothGatt gatt;
    /**
     * 连接状态
     */
    private ConnectState connectState;

    /**
     * AES key for writeData. setDeviceKey fills it from index 0 and setAppkey overwrites bytes 8
     * to 15, so when the two overlap, the last call wins.
     */
    private byte[] token = new byte[16];

    /**
     * Stored only by updateByOTA.
     */
    private Context mContext;

    /**
     * Set by readSensorHistory and called for every history reply, so a history reply that arrives
     * before any read has set it throws a NullPointerException.
     */
    private ReadHistoricalDataListener mReadHistoricalDataListener;

    /**
     * Set by setTriggerCondition and called on a trigger reply, which is not queued and has no
     * timeout.
     */
    private SetTriggerListener mSetTriggerListener;

    /**
     * Written by setPasswordState, but getPasswordState ignores it and reads the bonded flag
     * instead.
     */
    private PasswordState passwordState;

    public HashMap<String, String> systeminfos = new HashMap<>();

    /**
     * 所有的frame
     */
    public ArrayList<MinewFrame> allFrames = new ArrayList<>();

    /**
     * One trigger per slot, indexed by slot number; updateConnectable reads it by index, so it
     * must hold at least getSlotAtitude() entries.
     */
    public LinkedList<Trigger> triggers = new LinkedList<>();

    /**
     * Supplies the bonded flag, connectable setting, firmware version, supported triggers and slot
     * count that the command builders depend on.
     */
    public MTConnectionFeature mTConnectionFeature;

    /**
     * Callbacks waiting for a device reply, in send order. Replies, the timeout runnable and
     * getMTCOperationCallback all take from the head, so one reply that is lost or extra shifts
     * every later pairing.
     */
    private LinkedList<MTCOperationCallback> mQueue = new LinkedList<>();

    /**
     * Created with the no-argument constructor, so it uses the Looper of the thread that builds
     * this object, and every timeout runs on that thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Set by the public modifyPassword so that getMTCOperationCallback knows to cancel the
     * timeout; cleared there or by the timeout.
     */
    private boolean isWritePassword;

    /**
     * Notified with false by the 25-second timer in updateByOTA when the update has not finished.
     */
    private WriteOTAListener mWriteOTAListener;

    private ConnectionStatus status;

    /**
     * Set by updateByOTA; code outside this class can clear it, which stops the 25-second timer
     * from reporting failure.
     */
    protected boolean isOTA;

    /**
     * Marks a pending factory reset so that getMTCOperationCallback cancels the timeout and the
     * timeout clears the mark.
     */
    private boolean isResetFactory;

    /**
     * Password state
     * @return PASSWORD_REQUIRE or PASSWORD_NO
     */
    public PasswordState getPasswordState() {
        // Derived from the feature's bonded flag on every call, so it reflects setPasswordState
        // only through setBonded.
        if (mTConnectionFeature.isBonded()) {
            return PasswordState.PASSWORD_REQUIRE;
        } else {
            return PasswordState.PASSWORD_NO;
        }
    }

    public void setPasswordState(PasswordState passwordState) {
        // Switching on a null state throws NullPointerException before anything is stored.
        switch (passwordState){
            case PASSWORD_REQUIRE:
                mTConnectionFeature.setBonded(true);
                break;
            case PASSWORD_NO:
                mTConnectionFeature.setBonded(false);
                break;
        }
        this.passwordState = passwordState;
    }

    /**
     * Decodes replies from the device. Frames shorter than 16 bytes are ignored. The branches are
     * tested in order on bytes 0 to 2, and the first that matches wins, so a 0x14 or 0x0C frame is
     * matched without looking at byte 0.
     */
    private MtConnectionHandlerListener mMtConnectionHandlerListener = new MtConnectionHandlerListener() {
        @Override
        public void onReceiveData(byte[] value) {
            if (value.length >= 16) {
                if (value[0] == (byte) 0x01 && value[1] == (byte) 0x02 && value[2] == (byte) 0x01) {
                    // A 0x01 0x02 0x01 frame only triggers a fresh connectable query; it leaves
                    // the queue and the timer alone.
                    queryConnectable();
                } else if (value[0] == (byte) 0x01 && value[1] == (byte) 0x02 && value[2] == (byte) 0x15) {
                    // Responses are paired with the oldest queued callback. A response that arrives
                    // after its timeout has already failed the callback finds the queue empty and
                    // is dropped.
                    MTCOperationCallback callback = mQueue.pollFirst();
                    // removeCallbacks drops every pending post of the shared runnable, so the
                    // timeouts of any other queued operations are cancelled too.
                    mHandler.removeCallbacks(operationRunnable);
                    // Status byte 0 means success and 1 means failure. Any other value removes the
                    // callback without calling it.
                    if (value[3] == 0) {
                        if (callback != null) {
                            callback.onOperation(true, null);
                        }
                    } else if (value[3] == 1) {
                        if (callback != null) {
                            callback.onOperation(false, new MTException(62009, "Failed"));
                        }
                    }
                } else if (value[1] == (byte) 0x02 && value[2] == (byte) 0x14) {
                    // Unlike the 0x15 branch, any nonzero status counts as failure here.
                    MTCOperationCallback callback = mQueue.pollFirst();
                    mHandler.removeCallbacks(operationRunnable);
                    if (callback == null) {
                        return;
                    }
                    if (value[3] == 0) {
                        callback.onOperation(true, null);
                    } else {
                        callback.onOperation(false, new MTException(62009, "Failed"));
                    }
                } else if (value[2] == (byte) 0x0C) {
                    // Byte 1 chooses the kind: 0x02 signals an empty history and 0x09 carries one
                    // record. Other values are ignored.
                    switch (value[1]) {
                        case 0x02:
                            mReadHistoricalDataListener.onNoHistoricalData();
                            break;
                        case 0x09:
                            // Bytes 3 to 6 hold the record time.
                            int unixtime = Tools.bytesToInt(Arrays.copyOfRange(value, 3, 7));
                            // Byte 7 is the signed integer part and byte 8, read unsigned, counts
                            // 1/256ths. For example, 0x19 0x40 gives 25 + 64/256 = 25.25, 0x19 0xC0
                            // gives 25.75, and 0xFB 0x40 gives -5 + 0.25 = -4.75.
                            float temp = value[7] + (value[8] & 0xff) / 256f;
                            // Humidity uses the same layout in bytes 9 and 10; for example 0x32
                            // 0x80 gives 50 + 128/256 = 50.5.
                            float hum = value[9] + (value[10] & 0xff) / 256f;
                            // Formatting with two decimals and parsing back rounds to hundredths,
                            // so 25 + 1/256 = 25.0039 is stored as 25.00. Locale.US keeps the
                            // decimal point a dot so Float.parseFloat can read it.
                            String temp_str = String.format(Locale.US, "%.2f", temp);
                            String hum_str = String.format(Locale.US, "%.2f", hum);

                            // A record whose time, temperature and humidity are all zero is
                            // dropped.
                            if (unixtime == 0 && temp == 0 && hum == 0) {
                                break;
                            }

                            // Temperature bytes 0x80 0x00, which decode to -128.00, drop the
                            // record, and the same holds for humidity below.
                            if ((value[7] == (byte) 0x80) && value[8] == 0) {
                                break;
                            }

                            if ((value[9] == (byte) 0x80) && value[10] == 0) {
                                break;
                            }

                            // Only records that pass all three checks reach the listener, one call
                            // per frame.
                            SensorModel sensorModel = new SensorModel();
                            sensorModel.setDate(unixtime);
                            sensorModel.setTemperature(Float.parseFloat(temp_str));
                            sensorModel.setHumidity(Float.parseFloat(hum_str));
                            mReadHistoricalDataListener.onReceiveHistoricalData(sensorModel);
                            break;

                    }
                } else if (value[2] == (byte) 0x1B) {
                    // Same as the 0x15 branch: status 0 succeeds, 1 fails, and any other value
                    // removes the callback without calling it.
                    MTCOperationCallback callback = mQueue.pollFirst();
                    mHandler.removeCallbacks(operationRunnable);
                    if (callback == null) {
                        return;
                    }
                    switch (value[3]) {
                        case 0x00:
                            callback.onOperation(true, null);
                            break;
                        case 0x01:
                            callback.onOperation(false, new MTException(62009, "Failed"));
                            break;
                    }
                } else if (value[2] == (byte) 0x17) {
                    // Trigger replies go to mSetTriggerListener rather than the queue, so they
                    // neither take a queued callback nor cancel the timer.
                    if (value[3] == 0) {
                        mSetTriggerListener.onSetTrigger(true, null);
                    } else {
                        mSetTriggerListener.onSetTrigger(false, new MTException(62009, "Failed"));
                    }
                }
            }
        }

        // writeData reports failed sends here. The body is empty, so the queued callback of a
        // dropped command is completed only by its timeout.
        @Override
        public void onWriteData(boolean state) {
        }
    };


    /**
     * Queues an inner callback for the reset password write first and the caller's callback
     * second, so the first reply goes to the inner one. On success it writes 0x0B directly to the
     * factory-reset characteristic, with no encryption, and the caller's callback stays queued
     * until getMTCOperationCallback takes it or the 5-second timer fails it.
     */
    public void resetFactorySetting(MTCOperationCallback callback) {
        isResetFactory = true;
        modifyPassword(Command.RESET_PASSWORD, new MTCOperationCallback() {
            @Override
            public void onOperation(boolean isSuccess, MTException error) {
                if (isSuccess) {
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.FACTORY_RESET, new byte[]{0x0B});
                } else {
                    isResetFactory = false;
                    // The inner callback has already been taken from the head, so the caller's
                    // callback is now first and is failed here.
                    mHandler.removeCallbacks(operationRunnable);
                    MTCOperationCallback callback = mQueue.removeFirst();
                    callback.onOperation(false, new MTException(62009, "Failed"));
                }
            }
        });
        // Added after the password command is written; this is the only timeout that covers both
        // steps, because the private modifyPassword posts none.
        mQueue.add(callback);
        mHandler.postDelayed(operationRunnable, 5 * 1000);
    }


    // Fails the oldest pending operation when the device does not answer in time
    private Runnable operationRunnable = new Runnable() {
        // Clears both pending flags and fails the head of the queue, which may belong to a
        // different operation than the one whose post fired.
        @Override
        public void run() {
            isWritePassword = false;
            isResetFactory = false;
            MTCOperationCallback callback = mQueue.removeFirst();
            MTException mtException = new MTException(62008, "Timeout");
            if (callback != null) {
                callback.onOperation(false, mtException);
            }
        }
    };

    /**
     * Command 26 with a single zero byte; readSensorHistory sends it before each history query.
     */
    private void historicalPointerReset() {
        byte[] reset = new byte[1];
        reset[0] = 0;
        writeData(Tools.getWriteData((byte) 26, reset));
    }

    protected WriteOTAListener getWriteOTAListener(){
        return mWriteOTAListener;
    }

    /**
     * Sends OTA_COMMAND padded with 12 random bytes through the encrypted path, with no queued
     * callback. The outcome is reported through the stored listener.
     */
    protected void updateByOTA(Context context, final WriteOTAListener writeOTAListener) {
        mWriteOTAListener = writeOTAListener;
        mContext = context;
        isOTA = true;
        // This timer is a separate Runnable, so removeCallbacks(operationRunnable) never cancels
        // it. After 25 seconds, if the update has not ended and cleared isOTA, it clears isOTA and
        // reports failure.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOTA) {
                    isOTA = false;
                    mWriteOTAListener.onWriteOTA(false);
                }
            }
        }, 25 * 1000);
        byte[] oldKey = Tools.ranDomBytes(12);
        byte[] writedata = Tools.byteMerger(Command.OTA_COMMAND, oldKey);
        writeData(writedata);
    }

    /**
     * The timer is cancelled only while a password write or factory reset is pending. The oldest
     * callback is dequeued, or null is returned when none is queued.
     */
    protected MTCOperationCallback getMTCOperationCallback() {
        // Password and reset replies are handed over by code outside this method, so only those
        // two cases cancel the timer here.
        if (isWritePassword || isResetFactory) {
            isWritePassword = false;
            isResetFactory = false;
            mHandler.removeCallbacks(operationRunnable);
        }
        return mQueue.pollFirst();
    }

    /**
     * add, update the specify slotnumber advertising data to device
     *
     * @param minewFrame The frame to write as advertising data
     * @param slot       The specify slotnumber to write advertising data
     * @param callback   result callback
     */
    public void writeSlotFrame(final MinewFrame minewFrame, final int slot, final MTCOperationCallback callback) {
        // The frame is stored in its slot before validation. A rejected write puts the previous
        // frame back. ArrayList.set requires slot to be less than allFrames.size().
        minewFrame.setCurSlot(slot);
        // The previous occupant is kept so every rejecting branch can put it back.
        final MinewFrame previousFrame = allFrames.set(slot, minewFrame);
        // Each branch that writes selects the slot on ACTIVE_SLOT before writing power, interval
        // and payload. It then calls updateConnectable with a wrapper callback that cancels the
        // timers, reports to the caller and, on success, queries the connectable state again. The
        // caller's callback is never queued itself, and the validation failures below call it
        // without a null check.
        switch (minewFrame.getFrameType()) {
            case FrameiBeacon:
                IBeaconFrame iBeaconFrame = (IBeaconFrame) minewFrame;
                if (iBeaconFrame.checkWriteData()) {
                    // The iBeacon payload comes as two packets, written in order to ADV_SLOT_DATA.
                    byte[][] adopdata = FrameUtils.buildNewiBeaconSlotData(iBeaconFrame.getUuid(), iBeaconFrame.getMajor(), iBeaconFrame.getMinor(), iBeaconFrame.getAdvtxPower());
                    LogUtils.e("tag", Tools.bytesToHexString(adopdata[0]));
                    LogUtils.e("tag", Tools.bytesToHexString(adopdata[1]));
                    //选slot
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ACTIVE_SLOT, new byte[]{(byte) slot});
                    writeCommonData(iBeaconFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADV_SLOT_DATA, adopdata[0]);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADV_SLOT_DATA, adopdata[1]);
                    // updateConnectable queues this wrapper and posts a 3-second timeout before
                    // sending.
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException error) {
                            mHandler.removeCallbacks(operationRunnable);
                            if (callback != null) {
                                if (isSuccess) {
                                    callback.onOperation(true, null);
                                    queryConnectable();
                                } else {
                                    callback.onOperation(false, new MTException(62009, "Failed"));
                                }
                            }
                        }
                    });
                    // A second, 5-second timeout is posted after updateConnectable's 3-second one;
                    // the wrapper's removeCallbacks cancels both.
                    mHandler.postDelayed(operationRunnable, 5 * 1000);
                } else {
                    allFrames.set(slot, previousFrame);
                    callback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            case FrameURL:
                allFrames.set(slot, minewFrame);
                UrlFrame urlFrame = (UrlFrame) minewFrame;
                if (urlFrame.checkWriteData()) {
                    byte[] data = FrameUtils.buildNewUrlSlotData(urlFrame.getUrlString());
                    // The URL payload is split into a sequence of packets, and the loop below
                    // writes them in array order.
                    byte[][] urlData = FrameUtils.buildMultiPackageSlotData(data, (byte) 0x10, (byte) 0xFF);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ACTIVE_SLOT, new byte[]{(byte) slot});
                    writeCommonData(urlFrame);
                    for (int j = 0; j < urlData.length; j++) {
                        LogUtils.e("tag", Tools.bytesToHexString(urlData[j]));
                        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADV_SLOT_DATA, urlData[j]);
                    }

                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException error) {
                            mHandler.removeCallbacks(operationRunnable);
                            if (callback != null) {
                                if (isSuccess) {
                                    callback.onOperation(true, null);
                                    queryConnectable();
                                } else
                                    callback.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }
                    });

                    mHandler.postDelayed(operationRunnable, 5 * 1000);
                } else {
                    allFrames.set(slot, previousFrame);
                    callback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            case FrameUID:
                UidFrame uidFrame = (UidFrame) minewFrame;
                if (uidFrame.checkWriteData()) {
                    byte[] adopdata = FrameUtils.buildNewUidSlotData(uidFrame.getNamespaceId(), uidFrame.getInstanceId());
                    LogUtils.e("tag", Tools.bytesToHexString(adopdata));
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ACTIVE_SLOT, new byte[]{(byte) slot});
                    writeCommonData(uidFrame);
                    BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADV_SLOT_DATA, adopdata);
                    updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                        @Override
                        public void onOperation(boolean isSuccess, MTException error) {
                            mHandler.removeCallbacks(operationRunnable);
                            if (callback != null) {
                                if (isSuccess) {
                                    callback.onOperation(true, null);
                                    queryConnectable();
                                } else {
                                    callback.onOperation(false, new MTException(62009, "Failed"));
                                }
                            }
                        }
                    });
                    mHandler.postDelayed(operationRunnable, 5 * 1000);
                } else {
                    allFrames.set(slot, previousFrame);
                    callback.onOperation(false, new MTException(62009, "Failed"));
                }
                break;
            case FrameTLM:
            case FrameHTSensor:
            case FrameAccSensor:
                // TLM, temperature-humidity and acceleration frames may each live in only one
                // slot. For example, with TLM already in slot 2, writing TLM to slot 4 finds a TLM
                // frame whose current slot is 2, not 4, and is rejected. Writing TLM to slot 2
                // again is accepted, because the new frame, with current slot 2, already sits
                // there.
                boolean canBuild = false;
                for (MinewFrame frame : allFrames) {
                    if ((frame.getFrameType() == minewFrame.getFrameType()) && frame.getCurSlot() != slot) {
                        canBuild = true;
                    }
                }
                if (canBuild) {
                    allFrames.set(slot, previousFrame);
                    callback.onOperation(false, new MTException(62009, "Failed"));
                    break;
                }
                // These frames carry no user content, so the payload is built from the frame type
                // alone.
                byte[] adopdata = FrameUtils.buildNewDynamicSlotData(minewFrame.getFrameType());
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ACTIVE_SLOT, new byte[]{(byte) slot});
                writeCommonData(minewFrame);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADV_SLOT_DATA, adopdata);
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean isSuccess, MTException error) {
                        mHandler.removeCallbacks(operationRunnable);
                        if (callback != null) {
                            if (isSuccess) {
                                callback.onOperation(true, null);
                                queryConnectable();
                            } else {
                                callback.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }
                    }
                });
                mHandler.postDelayed(operationRunnable, 5 * 1000);
                break;
            case FrameDeviceInfo:
                canBuild = false;
                for (MinewFrame frame : allFrames) {
                    // Same single-slot rule as above, applied to the device-info frame.
                    if ((frame.getFrameType() == FrameType.FrameDeviceInfo) && frame.getCurSlot() != slot) {
                        canBuild = true;
                    }
                }
                if (canBuild) {
                    MTException ex = new MTException(60018, "can not config two DeviceInfo Slot");
                    allFrames.set(slot, previousFrame);
                    callback.onOperation(false, new MTException(62009, "Failed"));
                    break;
                }
                DeviceInfoFrame deviceInfoFrame = (DeviceInfoFrame) minewFrame;
                // The device-info payload needs no input from the frame.
                byte[] data = FrameUtils.buildNewDeviceInfoSlotData();
                LogUtils.e("tag", Tools.bytesToHexString(data));
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ACTIVE_SLOT, new byte[]{(byte) slot});
                writeCommonData(deviceInfoFrame);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADV_SLOT_DATA, data);
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean isSuccess, MTException error) {
                        mHandler.removeCallbacks(operationRunnable);
                        if (callback != null) {
                            if (isSuccess) {
                                callback.onOperation(true, null);
                                queryConnectable();
                            } else {
                                callback.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }
                    }
                });
                mHandler.postDelayed(operationRunnable, 5 * 1000);
                break;
            //This slot was never Config
            case FrameNone:
                // An empty slot gets interval 0 both here and on the device, so
                // updateConnectable's fastest-slot search skips it. writeCommonData is not called,
                // so tx power is left unchanged.
                minewFrame.setAdvInterval(0);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ACTIVE_SLOT, new byte[]{(byte) slot});
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADV_SLOT_DATA, new byte[]{0x00, 0x00, (byte) 0xFF, (byte) 0xFF});
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADV_INTERVAL, new byte[]{0x00, 0x00});
                updateConnectable(mTConnectionFeature.getConnectable(), new MTCOperationCallback() {
                    @Override
                    public void onOperation(boolean isSuccess, MTException error) {
                        mHandler.removeCallbacks(operationRunnable);
                        if (callback != null) {
                            if (isSuccess) {
                                callback.onOperation(true, null);
                                queryConnectable();
                            } else {
                                callback.onOperation(false, new MTException(62009, "Failed"));
                            }
                        }
                    }
                });
                mHandler.postDelayed(operationRunnable, 5 * 1000);
                break;

        }

    }

    /**
     * Sent in this order: radio tx power, advertised tx power, then the advertising interval. Each
     * power value is cast to one byte, so -4 becomes 0xFC, and the interval goes as two bytes.
     */
    private void writeCommonData(MinewFrame minewFrame) {

        int txPower = minewFrame.getRadiotxPower();
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.RADIO_TX_POWER, new byte[]{(byte) txPower});

        int atTxPower = minewFrame.getAdvtxPower();
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADVERTISED_TX_POWER, new byte[]{(byte) atTxPower});

        int interval = minewFrame.getAdvInterval();
        byte[] advInteval = Tools.toTwoByteArray(interval);
        BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Characteristic.CONFIG_SERVICE, Characteristic.ADV_INTERVAL, advInteval);
    }

    /**
     * Queues the callback and posts a 3-second timeout. It then overwrites bytes 3 to 14 of the
     * command, which is UPDATE_CONNECTABLE_COMMAND plus 13 random bytes, with six pairs of slot
     * number and flag for slots 0 to 5, so the merged array must have at least 15 bytes. The
     * chosen connectable value is stored in the feature before the device answers.
     */
    public void updateConnectable(Connectable ability, MTCOperationCallback callback) {
        mQueue.add(callback);
        mHandler.postDelayed(operationRunnable, 3 * 1000);
        byte[] oldKey = Tools.ranDomBytes(13);
        byte[] writedata = Tools.byteMerger(Command.UPDATE_CONNECTABLE_COMMAND, oldKey);
        switch (ability) {
            case CONNECTABLE_YES:
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_YES);
                // The search keeps the eligible frame with the smallest nonzero interval below
                // 50000, and ties keep the earlier one. For example, with intervals 1000, 500, 0
                // and 500 in slots 0 to 3, position becomes 1; with no eligible frame it stays -1.
                int fastestAdvInterval = 50000, position = -1;
                // From version 4 on, devices with triggers consider only the first
                // getSlotAtitude() slots, and only slots whose trigger is TRIGGER_SRC_NONE.
                if (mTConnectionFeature.getVersion().getValue() >= 4) {
                    if (mTConnectionFeature.supportTriggers.size() > 0) {
                        for (int i = 0; i < mTConnectionFeature.getSlotAtitude(); i++) {
                            if (allFrames.get(i).getFrameType() != FrameType.FrameNone) {
                                if (triggers.get(i).getTriggerType() == TriggerType.TRIGGER_SRC_NONE) {
                                    int advInt = allFrames.get(i).getAdvInterval();
                                    if (advInt != 0) {
                                        if (advInt < fastestAdvInterval) {
                                            fastestAdvInterval = advInt;
                                            position = allFrames.get(i).getCurSlot();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        for (MinewFrame frame : allFrames) {
                            int advInt = frame.getAdvInterval();
                            if (advInt != 0) {
                                if (advInt < fastestAdvInterval && frame.getFrameType() != FrameType.FrameNone) {
                                    fastestAdvInterval = advInt;
                                    position = frame.getCurSlot();
                                }
                            }
                        }
                    }
                } else {
                    for (MinewFrame frame : allFrames) {
                        int advInt = frame.getAdvInterval();
                        if (advInt != 0) {
                            if (advInt < fastestAdvInterval && frame.getFrameType() != FrameType.FrameNone) {
                                fastestAdvInterval = advInt;
                                position = frame.getCurSlot();
                            }
                        }
                    }

                }
                // With position 1 the bytes become 0, 0x03, 1, 0x00, 2, 0x03 and so on up to slot
                // 5. When position is -1, every slot gets 0x00.
                int j = 0;
                for (int i = 3; i < 15; i += 2) {
                    writedata[i] = (byte) j;
                    if (position == -1) {
                        writedata[i + 1] = (byte) 0x00;
                    } else if (j == position) {
                        writedata[i + 1] = (byte) 0x00;
                    } else {
                        writedata[i + 1] = (byte) 0x03;
                    }
                    j++;
                }

                writeData(writedata);
                break;
            case CONNECTABLE_NO:
                mTConnectionFeature.setConnectable(Connectable.CONNECTABLE_NO);
                // Every one of the six slots gets flag 0x03.
                j = 0;
                for (int i = 3; i < 15; i += 2) {
                    writedata[i] = (byte) j;
                    writedata[i + 1] = (byte) 0x03;
                    j++;
                }

                writeData(writedata);
                break;
        }
    }


    /**
     * remove password
     *
     * @param callback result callback
     */
    public void removePassword(MTCOperationCallback callback) {
        // Command 20 with a single zero byte, given a 5-second timeout.
        mQueue.add(callback);
        mHandler.postDelayed(operationRunnable, 5 * 1000);
        byte[] pwd = new byte[1];
        pwd[0] = 0; //0 for remove password
        writeData(Tools.getWriteData((byte) 20, pwd));
    }

    /**
     * modify beacon's password
     *
     * @param newkey   new password
     * @param callback result callback
     */

    public void modifyPassword(String newkey, MTCOperationCallback callback) {
        // The flag makes getMTCOperationCallback cancel the timeout when the reply is handed over.
        // The key is encoded with the platform default charset, which is UTF-8 on Android.
        mQueue.add(callback);
        isWritePassword = true;
        mHandler.postDelayed(operationRunnable, 5 * 1000);
        byte[] newpwd = newkey.getBytes();
        writeData(Tools.getWriteData((byte) 19, newpwd));
    }

    /**
     * 关机
     */
    public void powerOff(MTCOperationCallback callback) {
        // Command 27 with a single zero byte, given a 5-second timeout.
        mQueue.add(callback);
        mHandler.postDelayed(operationRunnable, 5 * 1000);
        byte[] pwd = new byte[1];
        pwd[0] = 0; //0 for power-off
        writeData(Tools.getWriteData((byte) 27, pwd));
    }

    /**
     * modify beacon's password
     *
     * @param newkey   new password
     * @param callback result callback
     */

    private void modifyPassword(byte[] newkey, MTCOperationCallback callback) {
        // Queues the callback with no timer and no flag. Its only caller, resetFactorySetting,
        // posts the timeout that covers both steps.
        mQueue.add(callback);
        writeData(Tools.getWriteData((byte) 19, newkey));
    }

    /**
     * Command 9 with one zero byte; no callback is queued for its reply.
     */
    private void getUnixTime() {
        byte[] data = new byte[1];
        writeData(Tools.getWriteData((byte) 9, data));
    }


    /**
     * Resets the history pointer first, then sends command 12 with the caller's query bytes. The
     * matching records arrive as separate 0x0C frames on the listener.
     */
    public void readSensorHistory(byte[] queryHistoricalDataInfo, ReadHistoricalDataListener l) {
        historicalPointerReset();
        mReadHistoricalDataListener = l;
        writeData(Tools.getWriteData((byte) 12, queryHistoricalDataInfo));
    }


    /**
     * The trigger is stored at its slot index before sending, so triggers must already have an
     * entry there. The local copy changes even if the device later reports failure.
     */
    public void setTriggerCondition(Trigger trigger, SetTriggerListener l) {
        mSetTriggerListener = l;
        triggers.set(trigger.getCurSlot(), trigger);
        writeData(Tools.getWriteData((byte) 23, buildTriggerData(trigger)));
    }

    /**
     * Builds the slot byte and the trigger-type code, followed by the encoded condition. Firmware
     * above version 4 also gets four more bytes: the interval low byte first, then the high byte,
     * the tx power, and 1 when the trigger is not always advertising, 0 otherwise. For example, an
     * interval of 1000 (0x03E8) is sent as E8 03.
     */
    private byte[] buildTriggerData(Trigger trigger) {
        int slot = trigger.getCurSlot();
        TriggerType triggerType = trigger.getTriggerType();
        int condition = trigger.getCondition();
        byte[] triggerSlot = new byte[2];
        triggerSlot[0] = (byte) slot;
        switch (triggerType) {
            case MOTION_DETECT:
                triggerSlot[1] = 0x00;
                break;
            case TEMPERATURE_ABOVE_ALARM:
                triggerSlot[1] = 0x01;
                break;
            case TEMPERATURE_BELOW_ALARM:
                triggerSlot[1] = 0x02;
                break;
            case HUMIDITY_ABOVE_ALRM:
                triggerSlot[1] = 0x03;
                break;
            case HUMIDITY_BELOW_ALRM:
                triggerSlot[1] = 0x04;
                break;
            case LIGHT_ABOVE_ALRM:
                triggerSlot[1] = 0x05;
                break;
            case BTN_PUSH_EVT:
                triggerSlot[1] = 0x06;
                break;
            case BTN_RELEASE_EVT:
                triggerSlot[1] = 0x07;
                break;
            case BTN_STAP_EVT:
                triggerSlot[1] = 0x08;
                break;
            case BTN_DTAP_EVT:
                triggerSlot[1] = 0x09;
                break;
            case BTN_TTAP_EVT:
                triggerSlot[1] = 0x0A;
                break;
            case TRIGGER_SRC_NONE:
                triggerSlot[1] = (byte) 0xFF;
                break;
        }
        byte[] triggerCondition = Tools.intToBytes(condition);
        byte[] connectData = new byte[0];
        if (mTConnectionFeature.getVersion().getValue() > 0x04) {
            connectData = new byte[4];
            int advInterval = trigger.getAdvInterval();

            connectData[0] = (byte) (advInterval & 0xFF);
            connectData[1] = (byte) ((advInterval >> 8) & 0xFF);
            connectData[2] = (byte) trigger.getRadioTxpower();
            connectData[3] = (byte) (!trigger.isAlwaysAdvertising() ? 1 : 0);
        }
        byte[] triggerData = mTConnectionFeature.getVersion().getValue() > 0x04 ? Tools.byteMerger(Tools.byteMerger(triggerSlot, triggerCondition), connectData) : Tools.byteMerger(triggerSlot, triggerCondition);
        return triggerData;
    }


    /**
     * QUERY_CONNECTABLE_COMMAND padded with 12 random bytes, sent with no queued callback.
     */
    private void queryConnectable() {
        byte[] writedata = Tools.byteMerger(Command.QUERY_CONNECTABLE_COMMAND, Tools.ranDomBytes(12));
        writeData(writedata);
    }

    /**
     * Commands are sent only with a gatt present and the state set to connected. Encryption uses
     * the current token, so the key must be set before the first command.
     */
    private void writeData(byte[] data) {
        //数据发送
        if (gatt == null || connectState != ConnectState.ConnectionStateConnected) {
            // A missing connection or an encryption error is reported only through the empty
            // onWriteData, leaving any callback already queued to its timeout.
            if (mMtConnectionHandlerListener != null)
                mMtConnectionHandlerListener.onWriteData(false);
        } else {
            try {
                byte[] tmpdata = AESTools.encrypt(token, data);
                BaseBleManager.getInstance().writeCharacteristic(gatt.getDevice().getAddress(), Command.COMMAND_SERVICE, Command.COMMAND_CHARACTERISTIC, tmpdata);
            } catch (Exception e) {
                e.printStackTrace();
                if (mMtConnectionHandlerListener != null)
                    mMtConnectionHandlerListener.onWriteData(false);
            }
        }
    }

    protected MtConnectionHandlerListener getMtConnectionHandlerListener() {
        return mMtConnectionHandlerListener;
    }

    /**
     * Copies key.length bytes from index 0, so a key longer than 16 bytes throws
     * ArrayIndexOutOfBoundsException, and a 16-byte key also overwrites the bytes setAppkey fills.
     */
    protected void setDeviceKey(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            token[i] = key[i];
        }
    }

    /**
     * Fills token bytes 8 to 15 from key bytes 0 to 7, so the key needs at least 8 bytes.
     */
    protected void setAppkey(byte[] key) {
        for (int i = 8; i < token.length; i++) {
            token[i] = key[i - 8];
        }
    }

    public ConnectState getConnectState() {
        return connectState;
    }

    /**
     * writeData checks this state, so commands are dropped until it is set to connected.
     */
    protected void setConnectState(ConnectState connectState) {
        this.connectState = connectState;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Also provides the device address for every characteristic write, so methods that write
     * directly fail with a NullPointerException while it is null.
     */
    protected void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    /**
     * Returns the live array used by writeData, so changes made through it change the encryption
     * key.
     */
    protected byte[] getToken() {
        return token;
    }
}
