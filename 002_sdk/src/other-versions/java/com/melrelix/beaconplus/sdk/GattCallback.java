/*
 * Receives GATT events from the BLE manager and drives ConnectService's connection steps.
 * Connection state changes and service discovery are posted to the service handler as tasks.
 * Characteristic reads carry validation, device info, the feature and slot data; decrypted
 * notifications carry the command replies for password, time sync, connectable, frame info,
 * triggers, line beacon and PIR; and writes confirm the auth token and slot selection. Each reply
 * removes its step's timeout, sets the next state and sends the next request, and every decrypted
 * notification is also passed to the connection listener.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.util.Log;

import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.base.BleGattCallback;
import com.melrelix.beaconplus.sdk.constants.ConnectConstants;
import com.melrelix.beaconplus.sdk.constants.SlotConstants;
import com.melrelix.beaconplus.sdk.enums.ConnectState;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MtConnectionHandlerListener;
import com.melrelix.beaconplus.sdk.model.SensorPIRModel;
import com.melrelix.beaconplus.sdk.model.Trigger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class GattCallback implements BleGattCallback {
    final ConnectService service;

    GattCallback(ConnectService service) {
        this.service = service;
    }

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
        // The state handling runs 200 ms later on the service handler, through ConnectStateTask.
        service.handler.postDelayed(new ConnectStateTask(this, status, newState, gatt), 200);
    }

    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
        service.handler.post(new ServicesDiscoveredTask(this, status, gatt));
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        byte[] characteristicValue = characteristic.getValue();
        LogUtils.e("dana_ReadCharacteristic", Arrays.toString(characteristicValue));
        if (characteristicValue != null && characteristicValue.length > 0)
            LogUtils.e(characteristic.getUuid().toString(), Tools.bytesToHexString(characteristicValue));
        if (characteristic.getUuid().equals(ConnectConstants.commandCharacteristicUuid)) {
            try {
                // Decrypted with currentKey, which the hardware version read set earlier in this
                // connection.
                byte[] decryptString = AESTools.decrypt(ConnectConstants.currentKey, characteristic.getValue());
                // A reply of 14 or 15 bytes passes this check but throws on byte 15, and the catch
                // below turns that into the same failure.
                if (decryptString.length < 14) {
                    service.notifyConnectFailed();
                    service.bleManager.disconnect(gatt.getDevice().getAddress());
                    return;
                }

                // Bytes 6 to 13 become the session AES key for every later encrypted command and
                // notification, and for PasswordProvider.
                byte[] random = Arrays.copyOfRange(decryptString, 6, 14);
                String hex = Tools.bytesToHexString(decryptString);
                // The first 6 decrypted bytes must spell the device MAC, e.g. address
                // "AA:BB:CC:DD:EE:FF" must match hex "aabbccddeeff".
                if (gatt.getDevice().getAddress().toLowerCase().replaceAll(":", "").equals(hex.substring(0, 12).toLowerCase())) {

                    service.peripheral.mMTConnectionHandler.setAesKey(random);
                    if ((decryptString[15] & 0x10) != 0) {
                        service.passwordRequired = true;
                    } else {
                        service.passwordRequired = false;
                    }
                    if (service.statusListener != null) {
                        service.statusListener.onUpdateConnectionStatus(ConnectionStatus.DEVICEVALIDATING, null);
                    }
                    // The token write's success arrives in onCharacteristicWrite while state is 4,
                    // and that callback picks the next step.
                    service.sendAuthToken(gatt);
                } else {
                    service.notifyConnectFailed();
                    service.bleManager.disconnect(gatt.getDevice().getAddress());
                }
            } catch (Exception e) {
                e.printStackTrace();
                service.notifyConnectFailed();
                service.bleManager.disconnect(gatt.getDevice().getAddress());
            }
        } else if (characteristic.getUuid().equals(ConnectConstants.manufacturerUuid)) {
            // The manufacturer read is the only device info read here that cancels the read info
            // timeout.
            service.handler.removeCallbacks(service.readInfoTimeoutTask);
            service.peripheral.mMTConnectionHandler.systeminfos.put(ConnectConstants.manufacturerKey, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(ConnectConstants.modelUuid)) {
            service.peripheral.mMTConnectionHandler.systeminfos.put(ConnectConstants.modelKey, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(ConnectConstants.serialNumberUuid)) {
            String sn = characteristic.getStringValue(0);
            sn = sn.substring(0, sn.length() - 1);
            service.peripheral.mMTConnectionHandler.systeminfos.put(ConnectConstants.serialNumberKey, sn);
        } else if (characteristic.getUuid().equals(ConnectConstants.firmwareVersionUuid)) {
            service.peripheral.mMTConnectionHandler.systeminfos.put(ConnectConstants.firmwareVersionKey, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(ConnectConstants.hardwareVersionUuid)) {
            String hw = characteristic.getStringValue(0);
            service.peripheral.mMTConnectionHandler.systeminfos.put(ConnectConstants.hardwareVersionKey, hw);
            // Takes the first x.y.z found in the hardware version, and the first matching branch
            // wins. Examples: 0.9.7 and 0.8.9 give VERSIONBASE, 0.9.8 gives VERSION0_9_8, 1.2.0
            // gives VERSION0_9_9, 2.1.5 gives VERSION2_0_0, 3.0.0 gives VERSION2_2_60.
            Pattern p = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+");
            Matcher matcher = p.matcher(hw);
            if (matcher.find()) {
                String version = matcher.group(0);
                LogUtils.e("data", version);
                String[] split = version.split("\\.");
                // Each part is parsed as a decimal int, and the branches compare major, minor and
                // patch in that order.
                if (Integer.parseInt(split[0]) == 0 && (Integer.parseInt(split[1]) < 9 || Integer.parseInt(split[1]) == 9 && Integer.parseInt(split[2]) <= 7)) {
                    service.version = Version.VERSIONBASE;
                    ConnectConstants.currentKey = ConnectConstants.baseKey;
                } else if (Integer.parseInt(split[0]) == 0 && Integer.parseInt(split[1]) == 9 && Integer.parseInt(split[2]) == 8) {
                    service.version = Version.VERSION0_9_8;
                    ConnectConstants.currentKey = ConnectConstants.updatedKey;
                } else if (Integer.parseInt(split[0]) <= 1 && Integer.parseInt(split[1]) < 3) {
                    service.version = Version.VERSION0_9_9;
                    ConnectConstants.currentKey = ConnectConstants.updatedKey;
                } else if (Integer.parseInt(split[0]) == 1 && Integer.parseInt(split[1]) <= 99) {
                    service.version = Version.VERSION2_2_60;
                    ConnectConstants.currentKey = ConnectConstants.updatedKey;
                } else if (Integer.parseInt(split[0]) == 2 && Integer.parseInt(split[1]) <= 2 && Integer.parseInt(split[2]) < 60) {
                    service.version = Version.VERSION2_0_0;
                    ConnectConstants.currentKey = ConnectConstants.updatedKey;
                } else {
                    service.version = Version.VERSION2_2_60;
                    ConnectConstants.currentKey = ConnectConstants.updatedKey;
                }
            } else {
                service.version = Version.VERSIONBASE;
                ConnectConstants.currentKey = ConnectConstants.baseKey;
            }

            // The validation timeout is armed before the command read is posted; AuthWriteTask
            // sets state 4, which the token write callback checks.
            service.handler.postDelayed(service.validateTimeoutTask, ConnectService.validateTimeout);
            service.handler.post(new AuthWriteTask(this, gatt));

        } else if (characteristic.getUuid().equals(ConnectConstants.softwareVersionUuid)) {
            service.peripheral.mMTConnectionHandler.systeminfos.put(ConnectConstants.softwareVersionKey, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().equals(SlotConstants.featureUuid)) {
            service.handler.removeCallbacks(service.readFeatureTimeoutTask);
            // Password flag, connectable result and version are set before the raw feature bytes
            // are parsed, and the result replaces the handler's feature.
            MTConnectionFeature feature = new MTConnectionFeature();
            feature.setFlag(service.passwordRequired);
            feature.setConnectable(service.connectable ? Connectable.CONNECTABLE_YES : Connectable.CONNECTABLE_NO);
            feature.setVersion(service.version);
            feature.parseFeatureData(characteristic.getValue());
            service.peripheral.mMTConnectionHandler.mTConnectionFeature = feature;
            // Frame info goes out before the slot reads; its command 28 replies fill
            // supportTriggers, which the last slot read checks.
            service.readFrameInfo();
            if (service.statusListener != null) {
                service.statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGFRAMES, null);
            }
            // State 9 is set before readSlotData posts its requests, because the last frame read
            // builds frames only in state 9.
            service.state = 9;
            service.handler.postDelayed(service.readFramesTimeoutTask, ConnectService.readFramesTimeout);
            service.readSlotData(gatt);

        } else if (characteristic.getUuid().equals(SlotConstants.slotFirstParamUuid)) {
            // Column 0 of the selected slot's row; the next branches fill columns 1 to 3.
            service.slotData[service.currentSlot][0] = characteristic.getValue();
        } else if (characteristic.getUuid().equals(SlotConstants.slotSecondParamUuid)) {
            service.slotData[service.currentSlot][1] = characteristic.getValue();
        } else if (characteristic.getUuid().equals(SlotConstants.slotStateUuid)) {
            service.slotData[service.currentSlot][2] = characteristic.getValue();
        } else if (characteristic.getUuid().equals(SlotConstants.slotFrameUuid)) {
            service.slotData[service.currentSlot][3] = characteristic.getValue();
            service.slotCount = service.peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude();
            // Frames are built only when the last slot's frame read arrives in state 9, e.g. slot
            // 5 with 6 slots; reads of earlier slots only store their bytes.
            if (service.currentSlot == service.slotCount - 1 && service.state == 9) {
                service.handler.removeCallbacks(service.readFramesTimeoutTask);
                ArrayList<MinewFrame> minewFrameList = new ArrayList<MinewFrame>();
                for (int i = 0; i < service.slotCount; ++i) {
                    byte[][] slot = service.slotData[i];
                    // The frame type comes from the frame bytes, but it is forced to FrameUnknown
                    // when the feature does not list it as supported.
                    FrameType frameType = FrameUtils.getConnectedFrameType(slot[3]);
                    LogUtils.e("frameTypeValue", frameType.getValue() + "");

                    if (!service.peripheral.mMTConnectionHandler.mTConnectionFeature.getSupportedSlots().contains(frameType)) {
                        frameType = FrameType.FrameUnknown;
                    }

                    // A slot whose state bytes read as 0 is also treated as unknown, even if its
                    // frame type is supported.
                    if (Tools.toInt(slot[2]) == 0) {
                        frameType = FrameType.FrameUnknown;
                    }
                    MinewFrame minewFrame = FrameUtils.createMinewFrame(frameType);
                    minewFrame.setCurSlot(i);
                    minewFrame.updateConnectionValue(slot);
                    minewFrameList.add(minewFrame);
                    Log.e("frameType", frameType.name());
                    if (frameType==FrameType.FrameLineBeacon){
                        service.lineBeaconFound =true;
                    }

                }
                service.peripheral.mMTConnectionHandler.allFrames = minewFrameList;
                // The key reads are sent before the trigger or completion step, and their replies
                // arrive later as notifications, so COMPLETED can be reported before both keys are
                // stored.
                if (service.lineBeaconFound){
                    service.readLineBeaconSlots();
                    service.lineBeaconFound = false;
                    LogUtils.e("readValueLineBeacon","readLineBeaconSlotData()");
                }

                // Triggers are read only when the version value is at least 4 and frame info
                // reported at least one supported trigger type; otherwise the connection completes
                // here.
                if (service.version.getValue() >= 4 && service.peripheral.mMTConnectionHandler.mTConnectionFeature.supportTriggers.size() > 0) {
                    if (service.statusListener != null) {
                        service.statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGTRIGGERS, null);
                    }
                    service.state = 10;
                    service.handler.postDelayed(service.readTriggersTimeoutTask, ConnectService.readTriggersTimeout);
                    service.readTriggers();
                    LogUtils.e("readValueTrigger","readTriggers()");

                } else {
                    if (service.statusListener != null) {
                        service.statusListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                    }
                    service.state = 12;
                    LogUtils.e("state", "state_completed");
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        // Every notification is decrypted with the session key and dispatched on byte 2, the
        // command code.
        final byte[] enData = characteristic.getValue();
        byte[] aesKey = service.peripheral.mMTConnectionHandler.getAesKey();
        try {
            byte[] data = AESTools.decrypt(aesKey, enData);
            LogUtils.e("dana_ChangedCharacteristic", Arrays.toString(data));
            switch ((int) data[2]) {
                case 19://password validate
                    service.handler.removeCallbacks(service.passwordTimeoutTask);
                    // Byte 3 equal to 0 means the password was accepted. In state 5 this is the
                    // connect flow and it moves on to time sync; otherwise it answers a later
                    // password operation through its queued callback.
                    if (data[3] == 0) {
                        if (service.state == 5) {
                            if (service.statusListener != null) {
                                service.statusListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                            }
                            service.state = 6;
                            service.handler.postDelayed(service.syncTimeTimeoutTask, ConnectService.syncTimeTimeout);
                            // Seconds since the epoch, cast to int and converted by intToBytes for
                            // the command 10 payload.
                            int time = (int) (System.currentTimeMillis() / 1000);
                            byte[] syc = Tools.intToBytes(time);
                            service.sendCommand(syc);
                        } else {
                            MTCOperationCallback callback = service.peripheral.mMTConnectionHandler.pollCallback();
                            if (callback != null)
                                callback.onOperation(true, null);
                        }
                    } else {
                        if (service.state == 5) {//连接是输入密码错误
                            if (service.statusListener != null) {
                                service.statusListener.onError(new MTException(62003L, "Failed"));
                            }
                        } else {//设置密码失败
                            MTCOperationCallback callback = service.peripheral.mMTConnectionHandler.pollCallback();
                            if (callback != null)
                                callback.onOperation(false, new MTException(62009L, "Failed"));
                        }
                    }
                    break;

                case 41://READ_LINE_BEACON_DATA
                    service.handleLineBeaconKeys(data);
                    LogUtils.e("dealLineBeacon","dealLineBeacon");

                    break;

                case 24://READ_TRIGGER_UUID = 0x18
                    // Any trigger reply removes the trigger timeout, so the timeout guards only
                    // the first reply.
                    service.handler.removeCallbacks(service.readTriggersTimeoutTask);
                    Trigger trigger = new Trigger();
                    trigger.setCurSlot(data[3]);
                    // Byte 4 maps 0 to 16 onto trigger types and -1 (0xFF) onto TRIGGER_SRC_NONE;
                    // any other value leaves the type unset.
                    switch (data[4]) {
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
                        case 11:
                            trigger.setTriggerType(TriggerType.LIGHT_BELOW_ALARM);
                            break;
                        case 12:
                            trigger.setTriggerType(TriggerType.FORCE_ABOVE_ALRM);
                            break;
                        case 13:
                            trigger.setTriggerType(TriggerType.FORCE_BELOW_ALRM);
                            break;
                        case 14:
                            trigger.setTriggerType(TriggerType.PIR_DETECT);
                            break;
                        case 15:
                            trigger.setTriggerType(TriggerType.TVOC_ABOVE_ALARM);
                            break;
                        case 16:
                            trigger.setTriggerType(TriggerType.TVOC_BELOW_ALARM);
                            break;
                        case -1:
                            trigger.setTriggerType(TriggerType.TRIGGER_SRC_NONE);
                            break;
                        default:
                            break;
                    }

                    // Bytes 5 to 8 form the trigger condition.
                    int triggerCondition = Tools.bytesToInt(Arrays.copyOfRange(data, 5, 9));
                    LogUtils.e("ConnectService", "getTriggerCondition ,trigger：" + trigger.getTriggerType().name() + " condition:" + triggerCondition);
                    trigger.setCondition(triggerCondition);
                    // With a feature version value above 4, the reply also carries the advertising
                    // interval in little-endian order: byte 9 0x20 and byte 10 0x03 give 0x0320,
                    // which is 800. Byte 11 is the TX power, and byte 12 equal to 0 means always
                    // advertising.
                    if (service.peripheral.mMTConnectionHandler.mTConnectionFeature.getVersion().getValue() > 4) {
                        trigger.setAdvInterval((short) ((data[9] & 0xff) | ((data[10] & 0xff) << 8)));
                        trigger.setRadioTxpower(data[11]);
                        if (data[12] == 0) {
                            trigger.setAlwaysAdvertising(true);
                        } else {
                            trigger.setAlwaysAdvertising(false);
                        }
                    }

                    service.peripheral.mMTConnectionHandler.triggers.add(trigger);
                    // The reply whose slot index plus one equals the slot count ends the trigger
                    // step, e.g. slot 5 with 6 slots; the sensor timeout is posted before
                    // readSensors, which may complete at once.
                    if (data[3] + 1 == service.peripheral.mMTConnectionHandler.mTConnectionFeature.getSlotAtitude()) {
                        if (service.statusListener != null) {
                            service.statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGSENSORS, null);
                        }
                        service.handler.postDelayed(service.readSensorsTimeoutTask, ConnectService.readSensorsTimeout);
                        service.readSensors();
                    }
                    break;
                case 28://WRITE_READ_FRAME_PARAMS_INFO = 0x1c;
                    // With byte 1 equal to 0x03, bytes 3 and 4 are parsed as two trigger masks;
                    // with 0x04, bytes 3 to 5 as three.
                    if (data[1] == 0x03) {
                        service.parseTriggerTypes(data[3], data[4]);
                    } else if (data[1] == 0x04) {
                        service.parseTriggerData(data[3], data[4], data[5]);
                    }
                    break;
                case 22://WRITE_CONNECTABLE = 0x16;
                    service.handler.removeCallbacks(service.readConnectableTimeoutTask);
                    boolean isConnectable = false;
                    // Checks bytes 4, 6, 8 and so on, up to the second-to-last byte, and any zero
                    // among them means connectable; with 8 bytes, only indices 4 and 6 are
                    // checked.
                    for (int i = 4; i < data.length - 1; i += 2) {
                        if (data[i] == 0) {
                            isConnectable = true;
                            break;
                        }
                    }
                    service.connectable = isConnectable;

                    // Only in state 7 does the reply move on to the feature read; at other times
                    // it just updates connectable.
                    if (service.state == 7) {
                        service.state = 8;
                        if (service.statusListener != null) {
                            service.statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGFEATURE, null);
                        }
                        service.handler.postDelayed(service.readFeatureTimeoutTask, ConnectService.readFeatureTimeout);
                        service.readFeature(gatt);
                    }
                    break;
                case 10://WRITE_COMMAND = 0x0a;
                    // The time sync reply moves to the connectable step whatever the current state
                    // is.
                    service.handler.removeCallbacks(service.syncTimeTimeoutTask);
                    byte deviceType = data[3];

                    if (service.statusListener != null) {
                        service.statusListener.onUpdateConnectionStatus(ConnectionStatus.READINGCONNECTABLE, null);
                    }
                    service.state = 7;
                    service.handler.postDelayed(service.readConnectableTimeoutTask, ConnectService.readConnectableTimeout);
                    service.requestConnectable();
                    break;
                case 34://read PIR sensor
                    LogUtils.e("GET_PIR_DATA");
                    service.handler.removeCallbacks(service.readSensorsTimeoutTask);
                    // Bytes 4 and 5 give the PIR time, and byte 3 equal to 0x01 means repeat
                    // triggering; the model is stored under the FramePIRSensor name and completes
                    // the connection.
                    int second = Tools.bytesToInt2(Arrays.copyOfRange(data, 4, 6));
                    boolean repeatTrigger = data[3] == 0x01 ? true : false;
                    SensorPIRModel sensorPIRModel = new SensorPIRModel();
                    sensorPIRModel.setTime(second);
                    sensorPIRModel.setRepeatTrigger(repeatTrigger);
                    service.peripheral.mMTConnectionHandler.getMtSensorHandler().getSensorMap().put(FrameType.FramePIRSensor.name(), sensorPIRModel);
                    if (service.statusListener != null) {
                        service.statusListener.onUpdateConnectionStatus(ConnectionStatus.COMPLETED, null);
                    }
                    service.state = 12;
                    break;
                default:
                    break;

            }

            // Each notification that decrypts and parses, handled or not by the switch, is also
            // passed to the connection listener.
            MtConnectionHandlerListener listener = service.peripheral.mMTConnectionHandler.getConnectionListener();
            if (listener != null) {
                LogUtils.e(Tools.bytesToHexString(data));
                listener.onReceiveData(data);
            }
        } catch (Exception e) {
            // A decrypt or parse exception skips the listener and clears the sensor handler's
            // operate flag.
            e.printStackTrace();
            service.peripheral.mMTConnectionHandler.getMtSensorHandler().setOperate(false);
        }
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, int status) {
        LogUtils.e("dana_WriteCharacteristic", Arrays.toString(characteristic.getValue()));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.getUuid().equals(ConnectConstants.commandCharacteristicUuid)) {
                // In state 4, a successful command write is the auth token, so validation has
                // passed.
                if (service.state == 4) {
                    service.handler.removeCallbacks(service.validateTimeoutTask);
                    // The gatt is stored here, and sendEncrypted uses it for every later command.
                    service.peripheral.mMTConnectionHandler.setBluetoothGatt(gatt);
                    byte[] token = service.peripheral.mMTConnectionHandler.getAesKey();
                    service.peripheral.mMTConnectionHandler.setConnectState(ConnectState.ConnectionStateConnected);

                    int time = (int) (System.currentTimeMillis() / 1000);

                    // VERSIONBASE goes straight to time sync; the other known versions run the
                    // password step first when passwordRequired is set.
                    switch (service.version) {
                        case VERSIONBASE:
                            if (service.statusListener != null)
                                service.statusListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                            service.state = 6;

                            service.handler.postDelayed(service.syncTimeTimeoutTask, ConnectService.syncTimeTimeout);
                            byte[] syc = Tools.intToBytes(time);
                            service.sendCommand(syc);
                            break;
                        case VERSIONMAX:
                        case VERSION0_9_8:
                        case VERSION0_9_9:
                        case VERSION2_0_0:
                        case VERSION2_2_60:
                            // State moves to 5 only when a listener exists to receive the
                            // PasswordProvider; without one, the password timeout ends the link.
                            if (service.passwordRequired) {
                                service.handler.postDelayed(service.passwordTimeoutTask, ConnectService.passwordTimeout);
                                if (service.statusListener != null) {
                                    service.state = 5;
                                    service.statusListener.onUpdateConnectionStatus(ConnectionStatus.PASSWORDVALIDATING, new PasswordProvider(this, token, gatt));
                                }
                            } else {
                                if (service.statusListener != null) {
                                    service.statusListener.onUpdateConnectionStatus(ConnectionStatus.SYNCHRONIZINGTIME, null);
                                }
                                service.state = 6;
                                service.handler.postDelayed(service.syncTimeTimeoutTask, ConnectService.syncTimeTimeout);
                                byte[] sycb = Tools.intToBytes(time);
                                service.sendCommand(sycb);
                            }
                            break;
                        // A version still UNDEFIND means the hardware version was never read, so
                        // the connection fails.
                        case UNDEFIND:
                            service.notifyConnectFailed();
                            service.bleManager.disconnect(gatt.getDevice().getAddress());
                            break;
                    }
                    return;
                } else if (service.state == 11) {
                    return;
                }

                MtConnectionHandlerListener listener = service.peripheral.mMTConnectionHandler.getConnectionListener();
                if (listener != null) {
                    listener.onWriteData(true);
                }
                return;
            } else if (characteristic.getUuid().equals(SlotConstants.slotSelectUuid)) {

                // The selected slot index is read back from byte 0 of the written value as an
                // unsigned 8-bit int.
                service.currentSlot = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                return;
            } else if (characteristic.getUuid().equals(SlotConstants.slotFrameUuid)) {
                return;
            } else if (characteristic.getUuid().equals(SlotConstants.slotStateUuid)) {
                return;
            }

            // A settings write answers the oldest queued operation callback, if there is one.
            if (characteristic.getUuid().equals(SlotConstants.settingUuid)) {
                MTCOperationCallback callback = service.peripheral.mMTConnectionHandler.pollCallback();
                if (callback == null) return;

                callback.onOperation(true, null);
            }
        } else {
            // Failed writes are reported only after the connection has completed (state 12);
            // during the connect steps they are left to the step timeouts.
            if (service.state == 12) {
                if (characteristic.getUuid().equals(ConnectConstants.commandCharacteristicUuid)) {
                    MtConnectionHandlerListener listener = service.peripheral.mMTConnectionHandler.getConnectionListener();
                    if (listener != null) {
                        listener.onWriteData(false);
                    }
                    return;
                }

                if (characteristic.getUuid().equals(SlotConstants.settingUuid)) {
                    MTCOperationCallback callback = service.peripheral.mMTConnectionHandler.pollCallback();
                    if (callback == null) return;

                    callback.onOperation(false, new MTException(62009L, "Failed"));
                }
            }

        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu) {

    }
}
