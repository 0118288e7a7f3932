/*
 * Handles Android GATT callbacks for one beacon connection and drives a staged connect sequence
 * whose progress lives in the shared ConnectService. Reads of the device-information
 * characteristics fill systeminfos, and the firmware string picks a version and a key table. A
 * decrypted read on the command characteristic then checks the device and yields its key.
 * Acknowledged writes and decrypted notifications then step the connection through an optional
 * password check, time sync, connectable mode, features, per-slot frame reads, triggers and sensor
 * setup. Each stage sets connectService.connectState and posts a timeout task on mainHandler,
 * which the reply that ends the stage removes. Every decrypted notification is finally passed to
 * the connection handler's listener as raw bytes.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.AutoclaveCyclesFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.GInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LeakageFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TamperProofFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stateless router of GATT events: it keeps no fields except the service reference, so all
 * progress, flags, timeouts and slot buffers are read from and written to ConnectService.
 */
class ConnectServiceGattCallback implements GattCallback {
    /**
     * Shared service whose connectState, handlers, peripheral, listeners and version flags every
     * callback reads and changes; the stage checks below depend on it being the same instance the
     * connect calls use.
     */
    final ConnectService connectService;

    /**
     * Takes the service whose state the callbacks drive.
     */
    ConnectServiceGattCallback(ConnectService connectService) {
        this.connectService = connectService;
    }

    /**
     * Acts only on status 0 (GATT_SUCCESS); a non-zero status is ignored entirely, so no failure
     * is reported from here in that case.
     */
    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // The work runs 200 ms later on mainHandler, so these state checks and every stage change
        // happen on that handler's thread and in posting order.
        this.connectService.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (status == 0) {
                    // newState 2 is STATE_CONNECTED; the rest of the connect work is delegated to
                    // StateChangeTask, which runs inside this posted runnable rather than being
                    // posted again.
                    if (newState == 2) {
                        LogUtils.e("ConnectService", "STATE_CONNECTED");
                        LogUtils.e("ConnectService", "连接 " + gatt);
                        LogUtils.e("ConnectService", "连接之前状态 " + ConnectServiceGattCallback.this.connectService.connectState);
                        new StateChangeTask(ConnectServiceGattCallback.this, status, newState, gatt).run();
                    } else if (newState == 0) {
                        LogUtils.e("ConnectService", "STATE_DISCONNECTED");
                        // A disconnect while reading device info, or, for versions other than
                        // VERSIONMAX, also while validating the device, returns here without
                        // failing the connection or calling disconnect.
                        if (ConnectServiceGattCallback.this.connectService.firmwareVersion == Version.VERSIONMAX) {
                            if (ConnectServiceGattCallback.this.connectService.connectState == ConnectServiceGattCallback.this.connectService.readingInfoState) {
                                return;
                            }
                        } else if (ConnectServiceGattCallback.this.connectService.connectState == ConnectServiceGattCallback.this.connectService.readingInfoState || ConnectServiceGattCallback.this.connectService.connectState == ConnectServiceGattCallback.this.connectService.deviceValidateState) {
                            return;
                        }
                        LogUtils.e("ConnectService", "连接之前状态 " + ConnectServiceGattCallback.this.connectService.connectState);
                        // Any other disconnect tells the service the connection failed for this
                        // address first, and only then asks bleManager to disconnect it.
                        ConnectServiceGattCallback.this.connectService.onConnectFailed(gatt.getDevice().getAddress());
                        ConnectServiceGattCallback.this.connectService.bleManager.disconnect(gatt.getDevice().getAddress());
                    }
                }
            }
        }, 200);
    }

    /**
     * Posts a ServicesDiscoveredTask with no delay, passing the discovery status through
     * unchanged; this callback itself does nothing else.
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        LogUtils.e("ConnectService", "onServiceDiscover");
        this.connectService.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                new ServicesDiscoveredTask(ConnectServiceGattCallback.this, status, gatt).run();
            }
        });
    }

    /**
     * Routes a finished write by characteristic UUID and current stage: a handshake acknowledgment
     * starts the next connect stage, and later writes complete the pending operation callbacks or
     * the listener.
     */
    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        // The value is read back only for logging; the branches below decide on UUID, status and
        // stage alone.
        byte[] bytes = characteristic.getValue();
        LogUtils.e("ConnectService", "onCharacterWrite " + Arrays.toString(bytes) + " status " + status + " " + Thread.currentThread().getName());
        String systemSW;
        // OTA writes go to otaManager only when the recorded software string equals
        // software_telink; for any other software string they fall through to the normal routing
        // below.
        if (characteristic.getUuid().equals(Constants.OTA_CHARACTERISTIC_UUID)) {
            systemSW = this.connectService.peripheral.mMTConnectionHandler.systeminfos.get(Constants.software);
            if (Constants.software_telink.equals(systemSW)) {
                // The command timeout is cancelled before reporting, so it cannot fire after
                // success or error, and commandCompleted follows in both cases.
                this.connectService.otaManager.cancelCommandTimeoutTask();
                if (status == 0) {
                    this.connectService.otaManager.commandSuccess(null);
                } else {
                    this.connectService.otaManager.commandError("write characteristic fail");
                }
                this.connectService.otaManager.commandCompleted();
                return;
            }
        }
        if (status == 0) {
            if (characteristic.getUuid().equals(Constants.COMMUI_CHARACTER_UUID)) {
                // A successful command-characteristic write during device validation is the
                // handshake acknowledgment: it cancels the validation timeout, stores gatt and the
                // connected state, then picks the next stage by firmware version.
                if (this.connectService.connectState == this.connectService.deviceValidateState) {
                    this.connectService.mainHandler.removeCallbacks(this.connectService.deviceValidateTimeoutTask);
                    this.connectService.peripheral.mMTConnectionHandler.setGatt(gatt);
                    // The key was stored by the validation read in onCharacteristicRead; it is
                    // handed to PasswordWriteListener for the password step.
                    final byte[] token = this.connectService.peripheral.mMTConnectionHandler.getKey();
                    LogUtils.e("token", "token received");
                    this.connectService.peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnected);
                    // Current Unix time in whole seconds; for example 5,500 ms since the epoch
                    // gives 5, and the int is encoded by Tools.intToBytes before writeData.
                    int t = (int) (System.currentTimeMillis() / 1000);
                    switch (this.connectService.firmwareVersion) {
                        // VERSIONBASE skips the password check and goes straight to time sync; the
                        // reply comes back as notification opcode 10 in onCharacteristicChanged.
                        case VERSIONBASE:
                            if (this.connectService.connectionListener != null) {
                                this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                            }
                            this.connectService.connectState = this.connectService.syncTimeState;
                            this.connectService.mainHandler.postDelayed(this.connectService.syncTimeTimeoutTask, this.connectService.syncTimeTimeoutMs);
                            this.connectService.writeData(Tools.intToBytes(t));
                            break;
                        // Newer versions ask for a password only when bit 4 of validation byte 15
                        // set passwordRequired, with a 20000 ms timeout that an opcode 19 reply
                        // cancels.
                        case VERSIONMAX:
                        case VERSION0_9_8:
                        case VERSION0_9_9:
                        case VERSION2_0_0:
                        case VERSION2_5_X:
                        case VERSION2_2_60:
                        case VERSION2_NEW:
                            if (this.connectService.passwordRequired) {
                                this.connectService.mainHandler.postDelayed(this.connectService.passwordTimeoutTask, 20000);
                                if (this.connectService.connectionListener != null) {
                                    // The stage changes to passwordValidateState only when a
                                    // listener is set; the timeout task is posted either way.
                                    this.connectService.connectState = this.connectService.passwordValidateState;
                                    this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, new PasswordWriteListener(this, token, gatt));
                                }
                                break;
                            }
                            // With no password needed, the sequence matches the VERSIONBASE
                            // branch: announce time sync, arm its timeout, then write the time.
                            if (this.connectService.connectionListener != null) {
                                this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                            }
                            this.connectService.connectState = this.connectService.syncTimeState;
                            this.connectService.mainHandler.postDelayed(this.connectService.syncTimeTimeoutTask, this.connectService.syncTimeTimeoutMs);
                            this.connectService.writeData(Tools.intToBytes(t));
                            break;
                        // An undefined version fails the connection and disconnects, because no
                        // key or stage sequence is chosen for it.
                        case UNDEFIND:
                            this.connectService.onConnectFailed(gatt.getDevice().getAddress());
                            this.connectService.bleManager.disconnect(gatt.getDevice().getAddress());
                            break;
                        default:
                            break;
                    }
                } else if (this.connectService.connectState == this.connectService.readSensorsState) {
                    LogUtils.e("STATE_READINGSENSORS 这一步什么事都没做");
                } else {
                    // Outside validation and sensor reading, a successful command write is
                    // reported to the handler's listener as onWriteData(true).
                    MtConnectionHandlerListener mtConnectionHandlerListener = this.connectService.peripheral.mMTConnectionHandler.getConnectionListener();
                    if (mtConnectionHandlerListener != null) {
                        mtConnectionHandlerListener.onWriteData(true);
                    }
                }
            } else if (characteristic.getUuid().equals(OtaUuids.writeUuid)) {
                // The value written here is the slot index as an unsigned 8-bit value (format 17)
                // at offset 0; later slot reads store into slotData at this index, so this write
                // must be acknowledged before those reads arrive.
                this.connectService.pendingSlot = Integer.valueOf(characteristic.getIntValue(17, 0));
            } else if (!characteristic.getUuid().equals(OtaUuids.extraUuid1) && !characteristic.getUuid().equals(OtaUuids.notifyUuid)
                    && characteristic.getUuid().equals(OtaUuids.extraUuid2)) {
                // Only writes to extraUuid2 reach this branch; success completes the oldest queued
                // operation callback taken by pollCallback.
                MTCOperationCallback operationCallback = this.connectService.peripheral.mMTConnectionHandler.pollCallback();
                if (operationCallback != null) {
                    operationCallback.onOperation(true, null);
                }
            }
        } else {
            // A failed write is only logged unless the connection has reached completedState;
            // failures during earlier stages report nothing here.
            LogUtils.e("zed_WriteCharacteristic 断开连接 1");
            if (this.connectService.connectState == this.connectService.completedState) {
                if (characteristic.getUuid().equals(Constants.COMMUI_CHARACTER_UUID)) {
                    // After completion, a failed command write reports onWriteData(false) to the
                    // handler's listener.
                    MtConnectionHandlerListener mtConnectionHandlerListener = this.connectService.peripheral.mMTConnectionHandler.getConnectionListener();
                    if (mtConnectionHandlerListener != null) {
                        LogUtils.e("zed_WriteCharacteristic 断开连接 2");
                        mtConnectionHandlerListener.onWriteData(false);
                    }
                } else if (characteristic.getUuid().equals(OtaUuids.extraUuid2)) {
                    // A failed extraUuid2 write completes the queued operation callback with
                    // MTException 62009.
                    MTCOperationCallback operationCallback = this.connectService.peripheral.mMTConnectionHandler.pollCallback();
                    if (operationCallback != null) {
                        LogUtils.e("zed_WriteCharacteristic 断开连接 3");
                        operationCallback.onOperation(false, new MTException(62009L, "Failed"));
                    }
                }
            }
        }
    }

    /**
     * Routes a finished read by UUID: device-information reads fill systeminfos, the command read
     * validates the device, the feature read starts frame reading, and the four slot reads fill
     * slotData until all slots are built into frames.
     */
    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        byte[] bytes = characteristic.getValue();
        LogUtils.e("zed_ReadCharacteristic" + Arrays.toString(bytes) + " status " + status + " " + Thread.currentThread().getName());
        if (bytes != null && bytes.length > 0) {
            LogUtils.e(characteristic.getUuid().toString(), Tools.bytesToHexString(bytes));
        }
        String systemSW;
        // OTA reads follow the same telink check as writes, but pass the read value to
        // commandSuccess.
        if (characteristic.getUuid().equals(Constants.OTA_CHARACTERISTIC_UUID)) {
            systemSW = this.connectService.peripheral.mMTConnectionHandler.systeminfos.get(Constants.software);
            if (Constants.software_telink.equals(systemSW)) {
                this.connectService.otaManager.cancelCommandTimeoutTask();
                if (status == 0) {
                    this.connectService.otaManager.commandSuccess(characteristic.getValue());
                } else {
                    this.connectService.otaManager.commandError("read characteristic failed");
                }
                this.connectService.otaManager.commandCompleted();
                return;
            }
        }
        byte[] valueValidate;
        // Device validation: the value is decrypted with the key table chosen by the firmware
        // read, which therefore has to happen first, and fewer than 16 decrypted bytes fail the
        // connection.
        if (characteristic.getUuid().equals(Constants.COMMUI_CHARACTER_UUID)) {
            try {
                valueValidate = AESTools.decrypt(Constants.sKeyDataBytes, characteristic.getValue());
                if (valueValidate.length < 16) {
                    this.connectService.onConnectFailed(gatt.getDevice().getAddress());
                    this.connectService.bleManager.disconnect(gatt.getDevice().getAddress());
                } else {
                    // Bytes 6 to 13, eight in all, become the device key that
                    // onCharacteristicChanged later uses to decrypt notifications.
                    byte[] deviceKey = Arrays.copyOfRange(valueValidate, 6, 14);
                    String hex = Tools.bytesToHexString(valueValidate);
                    LogUtils.e(hex);
                    // The first six bytes, as 12 hex characters, must match the device address
                    // with colons removed, compared without case; six colon-separated pairs give
                    // exactly 12 characters.
                    if (gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "").equals(hex.substring(0, 12).toLowerCase())) {
                        this.connectService.peripheral.mMTConnectionHandler.setKey(deviceKey);
                        // Bit 4 (mask 16) of byte 15 decides the password step; for example a byte
                        // of 19 gives 19 & 16 = 16, so a password is required.
                        if ((valueValidate[15] & 16) != 0) {
                            this.connectService.passwordRequired = true;
                        } else {
                            this.connectService.passwordRequired = false;
                        }
                        if (this.connectService.connectionListener != null) {
                            this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.DEVICEVALIDATING, null);
                        }
                        // The handshake write's acknowledgment is handled in
                        // onCharacteristicWrite's device-validation branch.
                        this.connectService.sendHandshake(gatt);
                        return;
                    }
                    // An address mismatch fails and disconnects the same way as a short value.
                    this.connectService.onConnectFailed(gatt.getDevice().getAddress());
                    this.connectService.bleManager.disconnect(gatt.getDevice().getAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
                this.connectService.onConnectFailed(gatt.getDevice().getAddress());
                this.connectService.bleManager.disconnect(gatt.getDevice().getAddress());
            }
        } else if (characteristic.getUuid().equals(Constants.MANUFACTURER_CHARACTER_UUID)) {
            // Only the manufacturer read cancels readingInfoTimeoutTask; the other information
            // reads just store their strings.
            this.connectService.mainHandler.removeCallbacks(this.connectService.readingInfoTimeoutTask);
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(Constants.manufacturer, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(Constants.MODLENUMBER_CHARACTER_UUID)) {
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(Constants.modlenumber, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(Constants.SERIALNUMBER_CHARACTER_UUID)) {
            // The serial number string is stored under Constants.serialnumber.
            String serialnumber = characteristic.getStringValue(0);
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(Constants.serialnumber, serialnumber);
            LogUtils.e("zedzed", " Mac Address " + serialnumber);
        } else if (characteristic.getUuid().equals(Constants.HARDWARE_CHARACTER_UUID)) {
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(Constants.hardware, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(Constants.FIRMWARE_CHARACTER_UUID)) {
            // The firmware string picks the version and the process-wide key table in
            // Constants.sKeyDataBytes, which the validation read and every later connection use.
            String firmware = characteristic.getStringValue(0);
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(Constants.firmware, firmware);
            // The first x.y.z group found anywhere is used; for example "abc 2.5.1 rev" gives
            // parts 2, 5 and 1.
            Matcher matcher = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+").matcher(firmware);
            if (matcher.find()) {
                String version = matcher.group(0);
                LogUtils.e("data", version);
                String[] n = version.split("\\.");
                LogUtils.e("zedzed", " ConnectServie version：" + n[0] + ", " + n[1] + ", " + n[2]);
                // Branches are tried in order and the first match wins: 0.9.7 gives VERSIONBASE,
                // 0.9.8 gives VERSION0_9_8, 1.2.5 gives VERSION0_9_9, 1.5.0 gives VERSION2_2_60,
                // 2.2.10 gives VERSION2_0_0, 2.4.3 gives VERSION2_NEW, 2.5.0 gives VERSION2_5_X.
                if (Integer.parseInt(n[0]) == 0 && Integer.parseInt(n[1]) <= 9 && Integer.parseInt(n[2]) <= 7) {
                    this.connectService.firmwareVersion = Version.VERSIONBASE;
                    Constants.sKeyDataBytes = Constants.sKeyDataBytesV1;
                } else if (Integer.parseInt(n[0]) == 0 && Integer.parseInt(n[1]) == 9 && Integer.parseInt(n[2]) == 8) {
                    this.connectService.firmwareVersion = Version.VERSION0_9_8;
                    Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                } else if (Integer.parseInt(n[0]) <= 1 && Integer.parseInt(n[1]) < 3) {
                    this.connectService.firmwareVersion = Version.VERSION0_9_9;
                    Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                } else if (Integer.parseInt(n[0]) == 1 && Integer.parseInt(n[1]) <= 99) {
                    this.connectService.firmwareVersion = Version.VERSION2_2_60;
                    Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                } else if (Integer.parseInt(n[0]) == 2 && Integer.parseInt(n[1]) <= 2 && Integer.parseInt(n[2]) < 60) {
                    this.connectService.firmwareVersion = Version.VERSION2_0_0;
                    Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                } else if (Integer.parseInt(n[0]) == 2 && Integer.parseInt(n[1]) == 4 && Integer.parseInt(n[2]) >= 1) {
                    this.connectService.firmwareVersion = Version.VERSION2_NEW;
                    Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                } else if (Integer.parseInt(n[0]) == 2 && Integer.parseInt(n[1]) == 5) {
                    this.connectService.firmwareVersion = Version.VERSION2_5_X;
                    Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                } else {
                    this.connectService.firmwareVersion = Version.VERSION2_2_60;
                    Constants.sKeyDataBytes = Constants.sKeyDataBytesV2;
                }
            } else {
                // A firmware string with no three-part number is treated as the oldest version
                // with the first key table.
                this.connectService.firmwareVersion = Version.VERSIONBASE;
                Constants.sKeyDataBytes = Constants.sKeyDataBytesV1;
            }
            LogUtils.e("zedzed", "mVersion：" + this.connectService.firmwareVersion.getValue());
            // The validation timeout is armed first and ReadCommandTask queued after it, so
            // validation starts only once the version and key table are set.
            this.connectService.mainHandler.postDelayed(this.connectService.deviceValidateTimeoutTask, this.connectService.deviceValidateTimeoutMs);
            this.connectService.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    new ReadCommandTask(ConnectServiceGattCallback.this, gatt).run();
                }
            });
        } else if (characteristic.getUuid().equals(Constants.SOFTWARE_CHARACTER_UUID)) {
            // The software string stored here is what the OTA branches compare with
            // software_telink.
            this.connectService.peripheral.mMTConnectionHandler.systeminfos.put(Constants.software, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(OtaUuids.readUuid)) {
            // The feature read ends the feature stage: it combines passwordRequired, the
            // connectable flag set by opcode 22 and the firmware version with the raw value, then
            // moves on to reading frames.
            this.connectService.mainHandler.removeCallbacks(this.connectService.readFeatureTimeoutTask);
            MTConnectionFeature feature = new MTConnectionFeature();
            feature.setPasswordRequired(this.connectService.passwordRequired);
            feature.setConnectable(this.connectService.connectable ? Connectable.CONNECTABLE_YES : Connectable.CONNECTABLE_NO);
            feature.setVersion(this.connectService.firmwareVersion);
            feature.updateValue(characteristic.getValue());
            // The feature is stored before slot reading starts, because slot assembly reads its
            // slot count and supported slots.
            this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature = feature;
            this.connectService.requestDeviceInfo();
            if (this.connectService.connectionListener != null) {
                this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES, null);
            }
            this.connectService.connectState = this.connectService.readFramesState;
            // Frame reading has a fixed 10000 ms timeout, removed when the last slot has been
            // assembled.
            this.connectService.mainHandler.postDelayed(this.connectService.readFramesTimeoutTask, 10000);
            this.connectService.enableSlotNotifications(gatt);
            if (!(this.connectService.peripheral == null || this.connectService.peripheral.mMTConnectionHandler == null)) {
                this.connectService.peripheral.mMTConnectionHandler.queryDeviceName();
            }
        } else if (characteristic.getUuid().equals(OtaUuids.indicateUuid)) {
            // Each slot has four buffers in slotData, filled at index 0 to 3 by the indicate,
            // control, notify and extraUuid1 reads, always into the row given by pendingSlot.
            this.connectService.slotData[this.connectService.pendingSlot.intValue()][0] = characteristic.getValue();
        } else if (characteristic.getUuid().equals(OtaUuids.controlUuid)) {
            this.connectService.slotData[this.connectService.pendingSlot.intValue()][1] = characteristic.getValue();
        } else if (characteristic.getUuid().equals(OtaUuids.notifyUuid)) {
            this.connectService.slotData[this.connectService.pendingSlot.intValue()][2] = characteristic.getValue();
        } else if (characteristic.getUuid().equals(OtaUuids.extraUuid1)) {
            // The extraUuid1 read is the last of a slot's four reads; assembly starts only after
            // it for the last slot, for example slot 5 when the feature reports 6 slots, and only
            // while reading frames.
            this.connectService.slotData[this.connectService.pendingSlot.intValue()][3] = characteristic.getValue();
            this.connectService.slotCount = this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
            LogUtils.e("ConnectService  mSlotAtitude " + this.connectService.slotCount + " mCurSlot " + this.connectService.pendingSlot);
            if (this.connectService.pendingSlot.intValue() == this.connectService.slotCount - 1 && this.connectService.connectState == this.connectService.readFramesState) {
                this.connectService.mainHandler.removeCallbacks(this.connectService.readFramesTimeoutTask);
                ArrayList<MinewFrame> frames = new ArrayList<>();
                for (int m = 0; m < this.connectService.slotCount; m++) {
                    MinewFrame baseConnectableFrame;
                    byte[][] data = this.connectService.slotData[m];
                    // The frame type comes from the fourth buffer; a type not in the feature's
                    // supported slots, or a third buffer whose Tools.toInt value is 0, becomes an
                    // empty slot.
                    FrameType connectedFrameType = FrameUtils.getConnectedFrameType(data[3]);
                    LogUtils.e("frameTypeValue " + connectedFrameType.getValue());
                    if (!this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots().contains(connectedFrameType)) {
                        connectedFrameType = FrameType.FrameUnknown;
                    }
                    if (Tools.toInt(data[2]) == 0) {
                        connectedFrameType = FrameType.FrameUnknown;
                    }
                    switch (connectedFrameType) {
                        // Line-beacon frames set lineBeaconFound so their extra slot data is
                        // requested once all frames are built.
                        case FrameLineBeacon:
                            LineBeaconFrame lineBeaconFrame = new LineBeaconFrame();
                            lineBeaconFrame.setCurSlot(m);
                            lineBeaconFrame.updateConnectionValue(data);
                            frames.add(lineBeaconFrame);
                            this.connectService.lineBeaconFound = true;
                            continue;
                        case FrameiBeacon:
                            baseConnectableFrame = new IBeaconFrame();
                            break;
                        case FrameUID:
                            baseConnectableFrame = new UidFrame();
                            break;
                        case FrameURL:
                            baseConnectableFrame = new UrlFrame();
                            break;
                        case FrameTLM:
                            baseConnectableFrame = new TlmFrame();
                            break;
                        case FrameDeviceInfo:
                            baseConnectableFrame = new DeviceInfoFrame();
                            break;
                        case FrameHTSensor:
                            baseConnectableFrame = new HTFrame();
                            break;
                        case FrameAccSensor:
                            baseConnectableFrame = new AccFrame();
                            break;
                        case FrameLightSensor:
                            baseConnectableFrame = new LightFrame();
                            break;
                        case FrameForceSensor:
                            baseConnectableFrame = new ForceFrame();
                            break;
                        case FramePIRSensor:
                            baseConnectableFrame = new PIRFrame();
                            break;
                        case FramePhotoresistance:
                            baseConnectableFrame = new PhotosensitiveFrame();
                            break;
                        case FrameTVOCSensor:
                            baseConnectableFrame = new TvocFrame();
                            break;
                        case FrameTempSensor:
                            baseConnectableFrame = new TemperatureFrame();
                            break;
                        case FrameSixAxis:
                            baseConnectableFrame = new SixAxisFrame();
                            break;
                        case FrameMAG:
                            baseConnectableFrame = new MAGFrame();
                            break;
                        case FrameAP:
                            baseConnectableFrame = new APFrame();
                            break;
                        case FrameVibration:
                            baseConnectableFrame = new VibrationFrame();
                            break;
                        case FrameTamperProof:
                            baseConnectableFrame = new TamperProofFrame();
                            break;
                        case FrameAltBeacon:
                            baseConnectableFrame = new AltBeaconFrame();
                            break;
                        case FrameLeakage:
                            baseConnectableFrame = new LeakageFrame();
                            break;
                        case FrameGInfo:
                            baseConnectableFrame = new GInfoFrame();
                            break;
                        case FrameAutoclaveCycles:
                            baseConnectableFrame = new AutoclaveCyclesFrame();
                            break;
                        // Empty or unsupported slots still get a frame of type FrameNone, so their
                        // slot index keeps a place in the list.
                        case FrameUnknown:
                            MinewFrame unknownFrame = new MinewFrame();
                            unknownFrame.setCurSlot(m);
                            unknownFrame.setFrameType(FrameType.FrameNone);
                            frames.add(unknownFrame);
                            continue;
                        // Types not listed here add no frame, so allFrames can hold fewer entries
                        // than slotCount.
                        default:
                            continue;
                    }
                    // Every listed type shares this path: the slot index is set, then the frame
                    // decodes all four buffers of its slot.
                    baseConnectableFrame.setCurSlot(m);
                    baseConnectableFrame.updateConnectionValue(data);
                    frames.add(baseConnectableFrame);
                }
                // The new list replaces any earlier frame list on the connection handler.
                this.connectService.peripheral.mMTConnectionHandler.allFrames = frames;
                if (this.connectService.lineBeaconFound) {
                    this.connectService.readLineBeaconSlots();
                    // The flag is cleared after the request so a later assembly does not repeat it
                    // unless a line-beacon slot is found again.
                    this.connectService.lineBeaconFound = false;
                    LogUtils.e("readLineBeaconSlotData()");
                }
                // A version value below 4, or a feature with no supported triggers, ends the
                // connection sequence here in completedState.
                if (this.connectService.firmwareVersion.getValue() < 4 || this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.size() <= 0) {
                    if (this.connectService.connectionListener != null) {
                        this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                    }
                    this.connectService.connectState = this.connectService.completedState;
                    LogUtils.e("state_completed");
                    return;
                }
                if (this.connectService.connectionListener != null) {
                    this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGTRIGGERS, null);
                }
                this.connectService.connectState = this.connectService.readTriggersState;
                this.connectService.mainHandler.postDelayed(this.connectService.readTriggersTimeoutTask, this.connectService.readTriggersTimeoutMs);
                LogUtils.e("读取触发器 readTriggers()");
                // Otherwise triggers are read with their own timeout; each slot's reply arrives as
                // notification opcode 24.
                this.connectService.requestSlotInfo();
            }
        }
    }

    /**
     * Descriptor writes do not advance any stage.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * Descriptor reads are not used.
     */
    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    /**
     * Decrypts each notification with the per-device key and dispatches on the opcode in byte 2,
     * with the payload from byte 3; several opcodes end one connect stage and start the next.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        byte[] receiveBytes = characteristic.getValue();
        LogUtils.e("zed_ChangedCharacteristic", Arrays.toString(receiveBytes));
        byte[] tokenKey = this.connectService.peripheral.mMTConnectionHandler.getKey();
        // If decryption throws, the result stays empty and the length check below drops the
        // notification.
        byte[] result = new byte[0];
        try {
            result = AESTools.decrypt(tokenKey, receiveBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fewer than 3 bytes carry no opcode, so nothing is handled and nothing reaches the
        // listener.
        if (result == null || result.length < 3) {
            return;
        }
        switch (result[2]) {
            // Opcode 10 answers the time sync: its timeout is cancelled and the connectable-mode
            // stage starts, ended by an opcode 22 reply or by its timeout.
            case (byte) 10:
                this.connectService.mainHandler.removeCallbacks(this.connectService.syncTimeTimeoutTask);
                byte status = result[3];
                if (this.connectService.connectionListener != null) {
                    this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGCONNECTABLE, null);
                }
                this.connectService.connectState = this.connectService.readConnectableState;
                this.connectService.mainHandler.postDelayed(this.connectService.readConnectableTimeoutTask, this.connectService.readConnectableTimeoutMs);
                LogUtils.e("读取可连接模式");
                this.connectService.sendResetCommand();
                break;
            // Opcode 19 carries a result code in byte 3, where 0 means success; during password
            // validation it decides the password step, otherwise it completes the oldest queued
            // operation.
            case (byte) 19:
                this.connectService.mainHandler.removeCallbacks(this.connectService.passwordTimeoutTask);
                // A correct password continues with the same time-sync step used when no password
                // is required.
                if (result[3] == (byte) 0) {
                    if (this.connectService.connectState == this.connectService.passwordValidateState) {
                        if (this.connectService.connectionListener != null) {
                            this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                        }
                        this.connectService.connectState = this.connectService.syncTimeState;
                        this.connectService.mainHandler.postDelayed(this.connectService.syncTimeTimeoutTask, this.connectService.syncTimeTimeoutMs);
                        this.connectService.writeData(Tools.intToBytes((int) (System.currentTimeMillis() / 1000)));
                    } else {
                        MTCOperationCallback operationCallback = this.connectService.peripheral.mMTConnectionHandler.pollCallback();
                        if (operationCallback != null) {
                            operationCallback.onOperation(true, null);
                        }
                    }
                } else if (this.connectService.connectState == this.connectService.passwordValidateState) {
                    if (this.connectService.connectionListener != null) {
                        this.connectService.connectionListener.onError(new MTException(62003L, "Failed"));
                    }
                } else {
                    MTCOperationCallback operationCallback = this.connectService.peripheral.mMTConnectionHandler.pollCallback();
                    if (operationCallback != null) {
                        operationCallback.onOperation(false, new MTException(62009L, "Failed"));
                    }
                }
                break;
            case (byte) 22:
                // Opcode 22 lists slot modes in every other byte from index 4, stopping before the
                // last byte; for a 9-byte result only bytes 4 and 6 are checked, and a 0 or 6 in
                // any of them makes the device connectable.
                this.connectService.mainHandler.removeCallbacks(this.connectService.readConnectableTimeoutTask);
                LogUtils.e("查询广播模式结果1 " + Arrays.toString(result));
                boolean hasConnectableSlot = false;
                for (int i = 4; i < result.length - 1; i += 2) {
                    LogUtils.e("每个通道的值 " + result[i]);
                    if (result[i] == (byte) 0 || result[i] == (byte) 6) {
                        hasConnectableSlot = true;
                        break;
                    }
                }
                // The connectable flag is updated on every opcode 22 reply, but the stage moves on
                // only from readConnectableState.
                this.connectService.connectable = hasConnectableSlot;
                if (this.connectService.connectState == this.connectService.readConnectableState) {
                    this.connectService.connectState = this.connectService.readFeatureState;
                    if (this.connectService.connectionListener != null) {
                        this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);
                    }
                    // The feature stage gets a 5000 ms timeout, cleared by the feature read in
                    // onCharacteristicRead.
                    this.connectService.mainHandler.postDelayed(this.connectService.readFeatureTimeoutTask, 5000);
                    this.connectService.disableSlotNotifications(gatt);
                }
                break;
            case (byte) 24:
                // Opcode 24 carries one trigger per notification: slot in byte 3, type code in
                // byte 4, and a condition from bytes 5 to 8; an unlisted type code leaves the type
                // unset.
                this.connectService.mainHandler.removeCallbacks(this.connectService.readTriggersTimeoutTask);
                Trigger triggerTypes = new Trigger();
                triggerTypes.setCurSlot(result[3]);
                switch (result[4]) {
                    case (byte) -1:
                        triggerTypes.setTriggerType(TriggerType.TRIGGER_SRC_NONE);
                        break;
                    case (byte) 0:
                        triggerTypes.setTriggerType(TriggerType.MOTION_DETECT);
                        break;
                    case (byte) 1:
                        triggerTypes.setTriggerType(TriggerType.TEMPERATURE_ABOVE_ALARM);
                        break;
                    case (byte) 2:
                        triggerTypes.setTriggerType(TriggerType.TEMPERATURE_BELOW_ALARM);
                        break;
                    case (byte) 3:
                        triggerTypes.setTriggerType(TriggerType.HUMIDITY_ABOVE_ALRM);
                        break;
                    case (byte) 4:
                        triggerTypes.setTriggerType(TriggerType.HUMIDITY_BELOW_ALRM);
                        break;
                    case (byte) 5:
                        triggerTypes.setTriggerType(TriggerType.LIGHT_ABOVE_ALRM);
                        break;
                    case (byte) 6:
                        triggerTypes.setTriggerType(TriggerType.BTN_PUSH_EVT);
                        break;
                    case (byte) 7:
                        triggerTypes.setTriggerType(TriggerType.BTN_RELEASE_EVT);
                        break;
                    case (byte) 8:
                        triggerTypes.setTriggerType(TriggerType.BTN_STAP_EVT);
                        break;
                    case (byte) 9:
                        triggerTypes.setTriggerType(TriggerType.BTN_DTAP_EVT);
                        break;
                    case (byte) 10:
                        triggerTypes.setTriggerType(TriggerType.BTN_TTAP_EVT);
                        break;
                    case (byte) 11:
                        triggerTypes.setTriggerType(TriggerType.LIGHT_BELOW_ALARM);
                        break;
                    case (byte) 12:
                        triggerTypes.setTriggerType(TriggerType.FORCE_ABOVE_ALRM);
                        break;
                    case (byte) 13:
                        triggerTypes.setTriggerType(TriggerType.FORCE_BELOW_ALRM);
                        break;
                    case (byte) 14:
                        triggerTypes.setTriggerType(TriggerType.PIR_DETECT);
                        break;
                    case (byte) 15:
                        triggerTypes.setTriggerType(TriggerType.TVOC_ABOVE_ALARM);
                        break;
                    case (byte) 16:
                        triggerTypes.setTriggerType(TriggerType.TVOC_BELOW_ALARM);
                        break;
                    case (byte) 17:
                        triggerTypes.setTriggerType(TriggerType.VIBRATION_DETECT);
                        break;
                    case (byte) 18:
                        triggerTypes.setTriggerType(TriggerType.LEAKAGE_ALARM);
                        break;
                    case (byte) 19:
                        triggerTypes.setTriggerType(TriggerType.TEMPERATURE_RECOVER);
                        break;
                    default:
                        break;
                }
                int condition = Tools.bytesToInt(Arrays.copyOfRange(result, 5, 9));
                triggerTypes.setCondition(condition);
                LogUtils.e("condition", "slot" + result[3] + "condition=" + condition);
                Version version = this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.getVersion();
                // Newer replies longer than 12 bytes add a little-endian interval from bytes 9 and
                // 10, for example 0x20 and 0x03 give 0x0320 = 800, then Tx power in byte 11 and
                // always-advertising when byte 12 is 0.
                if (version.getValue() > 4 && result.length > 12) {
                    triggerTypes.setAdvInterval((short) ((((result[9] & 255) << 0) | 0) | ((result[10] & 255) << 8)));
                    triggerTypes.setRadioTxpower(result[11]);
                    if (result[12] == (byte) 0) {
                        triggerTypes.setAlwaysAdvertising(true);
                    } else {
                        triggerTypes.setAlwaysAdvertising(false);
                    }
                }
                // Triggers are appended, so each slot's reply adds one entry in arrival order.
                this.connectService.peripheral.mMTConnectionHandler.triggers.add(triggerTypes);
                // Only the last slot's reply moves on, for example slot 3 when the feature reports
                // 4 slots; VERSION2_5_X first requests the per-slot rate flags, which come back as
                // opcode 66.
                if (result[3] + 1 != this.connectService.peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude()) {
                    break;
                } else if (version == Version.VERSION2_5_X) {
                    LogUtils.e("读取设备广播速率");
                    this.connectService.requestFeatureFlags();
                } else {
                    if (this.connectService.connectionListener != null) {
                        this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
                    }
                    // Other versions go straight to the sensor stage, with a 5000 ms timeout,
                    // starting with sendTimeZone; its reply is opcode 58.
                    this.connectService.mainHandler.postDelayed(this.connectService.readSensorsTimeoutTask, 5000);
                    LogUtils.e("读取传感器数据1");
                    this.connectService.sendTimeZone();
                }
                break;
            case (byte) 28:
                // Opcode 28 is split by the subtype in byte 1: 3 passes bytes 3 and 4 to
                // addTriggerTypes, 4 passes bytes 3 to 5 to addTriggerData, and other subtypes are
                // ignored.
                if (result[1] == (byte) 3) {
                    this.connectService.addTriggerTypes(result[3], result[4]);
                } else if (result[1] == (byte) 4) {
                    this.connectService.addTriggerData(result[3], result[4], result[5]);
                }
                break;
            case (byte) 41:
                // Opcode 41 replies are passed whole to the service's line-beacon handler.
                this.connectService.handleLineBeaconResponse(result);
                break;
            case (byte) 58:
                // Opcode 58 ends the sequence; timeZoneNeeded is cleared only after
                // onConnectionCompleted has run.
                this.connectService.onConnectionCompleted();
                this.connectService.timeZoneNeeded = false;
                LogUtils.e("设置传感器时区 完毕");
                break;
            case (byte) 66:
                // Opcode 66 has one bit per slot in byte 3; for example 5 gives "101", padded to
                // "000101", so slots 0 and 2 get rate 1 and the others 0.
                this.connectService.peripheral.mMTConnectionHandler.broadCastRate = result[3];
                String rates = Integer.toBinaryString(result[3]);
                // Padding stops the reversal from moving bits to the wrong slot; a negative byte
                // is sign-extended to a 32-digit string, and the index still matches the bit.
                if (rates.length() < 6) {
                    String content = "";
                    for (int i = 0; i < 6 - rates.length(); i++) {
                        content = content + "0";
                    }
                    rates = content + rates;
                }
                // bit i of the rate byte belongs to slot i, so the binary string is reversed
                String broadcastRate = new StringBuffer(rates).reverse().toString();
                LogUtils.e("设备广播速率 " + result[3] + "，通道长度：" + rates.length());
                List<MinewFrame> allFrames = this.connectService.peripheral.mMTConnectionHandler.allFrames;
                for (int i = 0; i < allFrames.size(); i++) {
                    MinewFrame minewFrame = allFrames.get(i);
                    int curSlot = minewFrame.getCurSlot();
                    // Frames whose slot has no digit in the reversed string keep their current
                    // rate.
                    if (curSlot < 0 || curSlot >= broadcastRate.length()) {
                        continue;
                    }
                    int slotBroadcastRate = Integer.parseInt(broadcastRate.substring(curSlot, curSlot + 1));
                    LogUtils.e("设备广播速率 通道：" + curSlot + " 速率：" + slotBroadcastRate + " " + minewFrame.getFrameType().name());
                    minewFrame.setBroadcastRate(slotBroadcastRate);
                }
                // After the rates, the sequence joins the same sensor stage used by versions other
                // than VERSION2_5_X.
                if (this.connectService.connectionListener != null) {
                    this.connectService.connectionListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
                }
                this.connectService.mainHandler.postDelayed(this.connectService.readSensorsTimeoutTask, 5000);
                LogUtils.e("读取传感器数据2");
                this.connectService.sendTimeZone();
                break;
            default:
                break;
        }
        // Every notification that decrypts to at least 3 bytes reaches the listener, handled
        // opcode or not, and always after its stage handling.
        MtConnectionHandlerListener listener = this.connectService.peripheral.mMTConnectionHandler.getConnectionListener();
        if (listener != null) {
            LogUtils.e(Tools.bytesToHexString(result));
            listener.onReceiveData(result);
        }
    }

    /**
     * MTU changes are not used.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    /**
     * RSSI reads are not used.
     */
    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi) {
    }

    /**
     * Reliable writes are not used.
     */
    @Override
    public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
    }
}
