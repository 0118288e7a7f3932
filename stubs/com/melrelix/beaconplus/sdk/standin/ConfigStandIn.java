package com.melrelix.beaconplus.sdk.standin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melrelix.beaconplus.sdk.OtaUuids;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The configuration part of the beacon stand-in (BeaconStandIn), no part of the SDK: it keeps the
 * settings a connected app writes (slot data, password, triggers, connect modes, rates,
 * accelerometer, vibration and sterilization settings, device name, LINE beacon keys) in the
 * stand-in's state and answers the SDK's configuration commands and inquiries from them, as a
 * beacon would. Register it with {@code ConfigStandIn.attach(beacon)}.
 */
public class ConfigStandIn implements BeaconStandIn.CommandAnswerer, BeaconStandIn.GattHook {

    /** Accelerometer wake-up: rate index (0..8), threshold in mg, duration in ms. */
    public int accOdr;
    public int accThreshold;
    public int accDuration;
    public int vibrationSensitivity;
    public int vibrationStatus;
    /** The three alarm windows: {switch, start, end}, start and end in seconds of the day. */
    public final int[][] alarmWindows = new int[3][3];
    /** High-temperature sterilization: threshold (also reported as start), hold time, end temperature. */
    public int sterilizationThreshold;
    public int sterilizationDuration;
    public int sterilizationEndTemp = 90;
    /** Sterilization history records: {unix seconds, temperature, count}. */
    public final List<int[]> sterilizations = new ArrayList<>();
    public boolean poweredOff;

    /** The name a factory reset restores. */
    private final String factoryName;
    private BluetoothGattCharacteristic connection;
    private boolean synced;
    private boolean resetAllowed;
    private int activeSlot;
    private ByteArrayOutputStream pending;

    private ConfigStandIn(BeaconStandIn beacon) {
        factoryName = beacon.deviceName;
    }

    public static ConfigStandIn attach(BeaconStandIn beacon) {
        ConfigStandIn config = new ConfigStandIn(beacon);
        beacon.answerers.add(config);
        beacon.hooks.add(config);
        return config;
    }

    @Override
    public List<byte[]> answer(BeaconStandIn b, byte[] plain) {
        BluetoothGattCharacteristic link = b.characteristic(Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID);
        if (link != connection) {
            // a new connection: its 0x13 is the password check until the time is set
            connection = link;
            synced = false;
        }
        byte cmd = plain[2];
        byte[] p = Arrays.copyOfRange(plain, 3, 2 + plain[1]);
        switch (cmd) {
            case 0x0A:
                synced = true;
                return null;
            case 0x13:
                if (!synced) {
                    return null;
                }
                if (Arrays.equals(p, Constants.RESETPASSWORD)) {
                    resetAllowed = true;
                    return BeaconStandIn.reply(cmd, 0);
                }
                if (p.length != 8) {
                    return BeaconStandIn.reply(cmd, 1);
                }
                b.password = new String(p);
                return BeaconStandIn.reply(cmd, 0);
            case 0x14:
                b.password = null;
                return BeaconStandIn.reply(cmd, 0);
            case 0x15:
                for (int i = 0; i + 1 < p.length; i += 2) {
                    if (p[i] < b.slots.size()) {
                        b.slots.get(p[i]).mode = p[i + 1];
                    }
                }
                return BeaconStandIn.reply(cmd, 0);
            case 0x17: {
                int type = p[1] & 0xFF;
                if (p[0] >= b.slots.size() || type != 0xFF && !b.supportedTriggers.contains(type)) {
                    return BeaconStandIn.reply(cmd, 1);
                }
                BeaconStandIn.Slot slot = b.slots.get(p[0]);
                slot.triggerType = type;
                slot.triggerCondition = Tools.bytesToInt(Arrays.copyOfRange(p, 2, 6));
                if (p.length >= 10) {
                    // the long layout: interval (low byte first), tx power, 0 = always advertise
                    slot.triggerInterval = (p[6] & 0xFF) | (p[7] & 0xFF) << 8;
                    slot.triggerTx = p[8];
                    slot.alwaysAdvertise = p[9] == 0;
                }
                return BeaconStandIn.reply(cmd, 0);
            }
            case 0x1B:
                poweredOff = true;
                return BeaconStandIn.reply(cmd, 0);
            case 0x29:
                if (p[0] == 0x00) {
                    b.hwid = Tools.bytesToHexString(Arrays.copyOfRange(p, 1, 6));
                    b.vendorKey = Tools.bytesToHexString(Arrays.copyOfRange(p, 6, 10));
                } else if (p[0] == 0x02) {
                    b.lotKey = Tools.bytesToHexString(Arrays.copyOfRange(p, 1, 9));
                } else {
                    return null;
                }
                return Collections.singletonList(new byte[] {0x01, 0x03, cmd, p[0], 0});
            case 0x36:
                vibrationSensitivity = p[0];
                return BeaconStandIn.reply(cmd, 0);
            case 0x37:
                return BeaconStandIn.reply(cmd, vibrationSensitivity);
            case 0x38:
                vibrationStatus = p[0];
                return BeaconStandIn.reply(cmd, 0);
            case 0x39:
                return BeaconStandIn.reply(cmd, vibrationStatus);
            case 0x3B:
            case 0x3D:
            case 0x3F:
                alarmWindows[(cmd - 0x3B) / 2] = new int[] {p[0],
                        Tools.bytesToInt(Arrays.copyOfRange(p, 1, 5)), Tools.bytesToInt(Arrays.copyOfRange(p, 5, 9))};
                return BeaconStandIn.reply(cmd, 0);
            case 0x3C:
            case 0x3E:
            case 0x40: {
                int[] w = alarmWindows[(cmd - 0x3C) / 2];
                return Collections.singletonList(Tools.byteMerger(new byte[] {0x01, 0x0A, cmd, (byte) w[0]},
                        Tools.byteMerger(Tools.intToBytes(w[1]), Tools.intToBytes(w[2]))));
            }
            case 0x41:
                b.broadcastRate = p[0];
                return BeaconStandIn.reply(cmd, 0);
            case 0x43:
                if (p[0] < 0 || p[0] > 8) {
                    return BeaconStandIn.reply(cmd, 1);
                }
                accOdr = p[0];
                accThreshold = Tools.bytesToInt2(Arrays.copyOfRange(p, 1, 3));
                accDuration = Tools.bytesToInt(Arrays.copyOfRange(p, 3, 7));
                return BeaconStandIn.reply(cmd, 0);
            case 0x44:
                return Collections.singletonList(Tools.byteMerger(new byte[] {0x01, 0x08, cmd, (byte) accOdr},
                        Tools.byteMerger(Tools.intToBytes2(accThreshold), Tools.intToBytes(accDuration))));
            case 0x46:
                sterilizationThreshold = Tools.bytesToInt2(Arrays.copyOfRange(p, 0, 2));
                sterilizationDuration = Tools.bytesToInt(Arrays.copyOfRange(p, 2, 6));
                return BeaconStandIn.reply(cmd, 0);
            case 0x47:
                return Collections.singletonList(Tools.byteMerger(new byte[] {0x01, 0x05, cmd},
                        Tools.byteMerger(reversed(sterilizationThreshold), reversed(sterilizationEndTemp))));
            case 0x48: {
                if (sterilizations.isEmpty()) {
                    return BeaconStandIn.reply(cmd, 1);
                }
                List<byte[]> replies = new ArrayList<>();
                for (int[] r : sterilizations) {
                    replies.add(Tools.byteMerger(Tools.byteMerger(new byte[] {0x01, 0x09, cmd}, Tools.intToBytes(r[0])),
                            Tools.byteMerger(reversed(r[1]), reversed(r[2]))));
                }
                return replies;
            }
            case 0x4A:
                return BeaconStandIn.reply(cmd, 0);
            case 0x4B:
                sterilizations.clear();
                return BeaconStandIn.reply(cmd, 0);
            case 0x4C:
                b.deviceName = new String(p);
                return BeaconStandIn.reply(cmd, 0);
            default:
                return null;
        }
    }

    /** Two bytes, low byte first (the SDK reverses them before reading). */
    private static byte[] reversed(int value) {
        byte[] bytes = Tools.intToBytes2(value);
        Tools.reverse(bytes);
        return bytes;
    }

    /**
     * Slot data packets to 750A: [header, length, type, sub, data]. Header 0 is a whole frame;
     * bit 7 marks one of several packets, bit 6 the last one, the low six bits its index. The slot
     * then reads type, sub and the data of all packets (an iBeacon's with one byte more). 750B
     * with 0x0B after the reset command restores the factory settings.
     */
    @Override
    public boolean onWrite(BeaconStandIn b, BluetoothGattCharacteristic c, byte[] value) {
        if (c.getUuid().equals(OtaUuids.writeUuid)) {
            activeSlot = value[0];
            return false;
        }
        if (c.getUuid().equals(OtaUuids.extraUuid2)) {
            if (resetAllowed && value[0] == 0x0B) {
                factoryReset(b);
            }
            return true;
        }
        if (!c.getUuid().equals(OtaUuids.extraUuid1) || activeSlot >= b.slots.size()) {
            return false;
        }
        if ((value[0] & 0x80) == 0 || (value[0] & 0x3F) == 0) {
            pending = new ByteArrayOutputStream();
            pending.write(value, 2, 2);
        }
        pending.write(value, 4, value[1] & 0xFF);
        if ((value[0] & 0x80) == 0 || (value[0] & 0x40) != 0) {
            byte[] frame = pending.toByteArray();
            if (frame[0] == 0x10 && frame.length == 21) {
                // URL: 18 bytes of encoded URL, zero padded, then its expansion code or 0xFF
                int end = 20;
                while (end > 2 && frame[end - 1] == 0) {
                    end--;
                }
                byte[] url = Arrays.copyOf(frame, end);
                frame = frame[20] == (byte) 0xFF ? url : Tools.byteMerger(url, new byte[] {frame[20]});
            } else if (frame[0] == (byte) 0xA0) {
                // iBeacon: the slot reads in the SDK's 24-byte layout, one byte after the tx power
                frame = Arrays.copyOf(frame, frame.length + 1);
            }
            b.slots.get(activeSlot).frame = frame;
        }
        return true;
    }

    /** No password, the factory name, no fast slot, no triggers, settings and history cleared; frames stay. */
    private void factoryReset(BeaconStandIn b) {
        resetAllowed = false;
        b.password = null;
        b.deviceName = factoryName;
        b.broadcastRate = 0;
        for (BeaconStandIn.Slot slot : b.slots) {
            slot.triggerType = 0xFF;
        }
        accOdr = accThreshold = accDuration = vibrationSensitivity = vibrationStatus = 0;
        sterilizationThreshold = sterilizationDuration = 0;
        sterilizations.clear();
    }
}
