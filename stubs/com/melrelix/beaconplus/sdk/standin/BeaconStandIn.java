/*
 * Plays the device end of a GATT connection under Robolectric. start hooks the device's
 * connections, onNewGatt builds the services and a fresh device key, and Link sits between the
 * shadow gatt and the SDK's callback. The first command write is taken as the AES handshake. Later
 * command writes are decrypted and passed to the answerers, then to answer; the replies are
 * encrypted and posted on the main looper. refresh rewrites every readable value from the public
 * fields after connecting and after each write.
 */
package com.melrelix.beaconplus.sdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.OtaUuids;
import com.melrelix.beaconplus.sdk.Utils.AESTools;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.constants.Constants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for a beacon device under Robolectric, used by the tests and the example (the README
 * names it). It is no part of the SDK: it plays the device's side of the GATT link that the SDK
 * opens with connectGatt. Attached through ShadowBluetoothDevice's connection interceptor, it
 * offers the Device Information service, the command service and the a3c875xx slot service,
 * answers reads from its state, checks the AES handshake, decrypts command writes with the
 * session key the handshake gives and posts encrypted replies on the main looper. Its state is
 * set by its caller and changed by the commands it receives. Advertising is BeaconAdvertiser's
 * part.
 */
public class BeaconStandIn {

    /** Answers one decrypted command (16 bytes, opcode at [2]); null when it is not its command. */
    public interface CommandAnswerer {
        List<byte[]> answer(BeaconStandIn beacon, byte[] plain);
    }

    /** Writes to and values of characteristics other than the command characteristic. */
    public interface GattHook {
        /** Returns true when it handled the write; the stand-in's own handling is then skipped. */
        default boolean onWrite(BeaconStandIn beacon, BluetoothGattCharacteristic c, byte[] value) {
            return false;
        }

        /** Called whenever the readable values are set again: connect and after each write. */
        default void refresh(BeaconStandIn beacon) {
        }
    }

    /** One advertising slot: what the four slot characteristics read while it is active. */
    public static class Slot {
        public int radioTx = 0;
        public int advTx = -4;
        /** Advertising interval in ms; 0 is an empty slot. */
        public int interval = 1000;
        /** Slot data as read: type byte first (00 UID, 10 URL, 20 00 TLM, A0 iBeacon, A1 xx sensor). */
        public byte[] frame = new byte[0];
        /** 0xFF: no trigger; else the trigger code 0..19. */
        public int triggerType = 0xFF;
        public int triggerCondition;
        public int triggerInterval = 1000;
        public int triggerTx;
        public boolean alwaysAdvertise = true;
        /** Connect mode as the 0x16 query reports it: 0x00 or 0x06 connectable, else not. */
        public int mode = 0x03;
    }

    public final String mac;
    public String manufacturer = "StandIn";
    public String model = "SI-1";
    public String serial = "0000000001";
    public String hardware = "1.0";
    /** Its first x.y.z picks the constant key and the feature-mask width, as the firmware would. */
    public String firmware = "2.2.10";
    public String software = "1.0.0";
    /** null: no password asked. */
    public String password;
    public final List<Slot> slots = new ArrayList<>();
    /** Supported frame types, the bit layout of the feature characteristic. */
    public int supportedFrames = 0x0107;
    /** Feature flags: bit 0 interval, bit 1 tx power adjustable. */
    public int featureFlags = 0x03;
    public byte[] txPowers = {-20, -8, -4, 0, 4};
    /** Trigger codes 0..23 it supports (reported by command 0x1C). */
    public final Set<Integer> supportedTriggers = new TreeSet<>();
    /** Bit i: slot i advertises at the fast rate (command 0x42). */
    public int broadcastRate;
    public String deviceName = "StandIn";
    public String hwid = "0000000000";
    public String vendorKey = "00000000";
    public String lotKey = "0000000000000000";
    /** Set by the SDK's commands 0x0A (unix seconds) and 0x3A (offset in seconds). */
    public int time;
    public int timeZone;
    /** Every decrypted command, in order. */
    public final List<byte[]> commands = new ArrayList<>();
    /** Consulted, in order, before the stand-in's own answers. */
    public final List<CommandAnswerer> answerers = new ArrayList<>();
    public final List<GattHook> hooks = new ArrayList<>();
    /** Characteristics whose writes it fails with GATT_FAILURE, leaving its state as it was. */
    public final Set<UUID> failingWrites = new TreeSet<>();
    /** Offered besides the three services above (e.g. OTA); copied into each connection. */
    public final List<BluetoothGattService> extraServices = new ArrayList<>();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Random random = new Random();
    private BluetoothGatt gatt;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private BluetoothGattCallback app;
    private byte[] deviceKey;
    private byte[] sessionKey;
    private int activeSlot;

    public BeaconStandIn(String mac) {
        this.mac = mac;
    }

    public Slot addSlot(byte[] frame, int interval) {
        Slot slot = new Slot();
        slot.frame = frame;
        slot.interval = interval;
        slots.add(slot);
        return slot;
    }

    /** Answers every connectGatt to its MAC from now on. */
    public BeaconStandIn start() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        return this;
    }

    public boolean isConnected() {
        return gatt != null && shadowOf(gatt).isConnected();
    }

    /** The characteristic of the current connection, for hooks that set values or notify. */
    public BluetoothGattCharacteristic characteristic(UUID service, UUID uuid) {
        for (BluetoothGattService s : services) {
            if (s.getUuid().equals(service)) {
                return s.getCharacteristic(uuid);
            }
        }
        return null;
    }

    /** Old firmware (0.9.7 and before, or no x.y.z) uses key V1, the rest V2. */
    public byte[] constantKey() {
        int[] v = version();
        // For example, "0.9.7" gives V1 and "2.2.10" gives V2.
        return v == null || (v[0] == 0 && v[1] <= 9 && v[2] <= 7) ? Constants.sKeyDataBytesV1 : Constants.sKeyDataBytesV2;
    }

    /** Pads one reply with random bytes to whole AES blocks, encrypts it with the session key and notifies it. */
    public void notifyCommand(byte[] plain) {
        // A 4-byte reply is padded to 16 bytes, and a 17-byte reply to 32.
        byte[] block = Arrays.copyOf(plain, Math.max(16, (plain.length + 15) / 16 * 16));
        for (int i = plain.length; i < block.length; i++) {
            block[i] = (byte) random.nextInt(256);
        }
        try {
            notifyValue(Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, AESTools.encrypt(sessionKey, block));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts a notification of any characteristic to the SDK's callback on the main looper. */
    public void notifyValue(UUID service, UUID uuid, byte[] value) {
        final BluetoothGatt g = gatt;
        final BluetoothGattCharacteristic c = characteristic(service, uuid);
        // The value is set inside the posted task, so the SDK sees both the notification and the
        // new value only when the main looper runs.
        main.post(() -> {
            c.setValue(value);
            app.onCharacteristicChanged(g, c, value);
        });
    }

    private int[] version() {
        Matcher m = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)").matcher(firmware);
        if (!m.find()) {
            return null;
        }
        return new int[] {Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))};
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        // Each connection starts with no session key and new random device-key bytes, so the
        // handshake must be done again for every connection.
        sessionKey = null;
        deviceKey = new byte[8];
        random.nextBytes(deviceKey);
        services.clear();
        services.add(service(Constants.SYSINFO_SERVICE_UUID, BluetoothGattCharacteristic.PROPERTY_READ,
                Constants.MANUFACTURER_CHARACTER_UUID, Constants.MODLENUMBER_CHARACTER_UUID,
                Constants.SERIALNUMBER_CHARACTER_UUID, Constants.HARDWARE_CHARACTER_UUID,
                Constants.FIRMWARE_CHARACTER_UUID, Constants.SOFTWARE_CHARACTER_UUID));
        BluetoothGattService command = service(Constants.COMMUI_SERVICE_UUID, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                Constants.COMMUI_CHARACTER_UUID);
        BluetoothGattCharacteristic commandChar = command.getCharacteristic(Constants.COMMUI_CHARACTER_UUID);
        commandChar.addDescriptor(new BluetoothGattDescriptor(Constants.CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        services.add(command);
        services.add(service(OtaUuids.serviceUuid, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE, OtaUuids.readUuid, OtaUuids.writeUuid, OtaUuids.notifyUuid,
                OtaUuids.indicateUuid, OtaUuids.controlUuid, OtaUuids.extraUuid1, OtaUuids.extraUuid2));
        for (BluetoothGattService extra : extraServices) {
            BluetoothGattService copy = new BluetoothGattService(extra.getUuid(), extra.getType());
            for (BluetoothGattCharacteristic c : extra.getCharacteristics()) {
                BluetoothGattCharacteristic cc = new BluetoothGattCharacteristic(c.getUuid(), c.getProperties(), c.getPermissions());
                for (BluetoothGattDescriptor d : c.getDescriptors()) {
                    cc.addDescriptor(new BluetoothGattDescriptor(d.getUuid(), d.getPermissions()));
                }
                copy.addCharacteristic(cc);
            }
            services.add(copy);
        }
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
            for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
                if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    shadowOf(gatt).allowCharacteristicNotification(c);
                }
            }
        }
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link());
        activeSlot = 0;
        refresh();
        final BluetoothGatt g = gatt;
        // The connection is announced through the looper, after the services and the intercepting
        // callback are in place.
        main.post(() -> shadowOf(g).notifyConnection(mac));
    }

    static BluetoothGattService service(UUID uuid, int properties, UUID... characteristics) {
        BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID c : characteristics) {
            s.addCharacteristic(new BluetoothGattCharacteristic(c, properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE));
        }
        return s;
    }

    /** Sets every readable value from the state: the SDK's reads return what is set here. */
    private void refresh() {
        set(Constants.SYSINFO_SERVICE_UUID, Constants.MANUFACTURER_CHARACTER_UUID, manufacturer.getBytes());
        set(Constants.SYSINFO_SERVICE_UUID, Constants.MODLENUMBER_CHARACTER_UUID, model.getBytes());
        set(Constants.SYSINFO_SERVICE_UUID, Constants.SERIALNUMBER_CHARACTER_UUID, serial.getBytes());
        set(Constants.SYSINFO_SERVICE_UUID, Constants.HARDWARE_CHARACTER_UUID, hardware.getBytes());
        set(Constants.SYSINFO_SERVICE_UUID, Constants.FIRMWARE_CHARACTER_UUID, firmware.getBytes());
        set(Constants.SYSINFO_SERVICE_UUID, Constants.SOFTWARE_CHARACTER_UUID, software.getBytes());
        // challenge: MAC, device key, status 0, bit 0x10 when a password is asked
        ByteBuffer challenge = ByteBuffer.allocate(16);
        challenge.put(Tools.hexStringToByte(mac.replace(":", ""))).put(deviceKey).put((byte) 0)
                .put((byte) (password != null ? 0x10 : 0));
        try {
            set(Constants.COMMUI_SERVICE_UUID, Constants.COMMUI_CHARACTER_UUID, AESTools.encrypt(constantKey(), challenge.array()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // feature: [0, slot count, 0, flags, frame mask (32 bits from firmware 2.4.1), tx powers, 0]
        int[] v = version();
        // Only 2.4.x with x of at least 1 gets the 4-byte mask; 2.2.10, 2.5.0 and 3.0.0 all get 2
        // bytes.
        boolean wide = v != null && v[0] == 2 && v[1] == 4 && v[2] >= 1;
        ByteBuffer feature = ByteBuffer.allocate(4 + (wide ? 4 : 2) + txPowers.length + 1);
        feature.put((byte) 0).put((byte) slots.size()).put((byte) 0).put((byte) featureFlags);
        if (wide) {
            feature.putInt(supportedFrames);
        } else {
            feature.putShort((short) supportedFrames);
        }
        feature.put(txPowers);
        set(OtaUuids.serviceUuid, OtaUuids.readUuid, feature.array());
        set(OtaUuids.serviceUuid, OtaUuids.writeUuid, new byte[] {(byte) activeSlot});
        // If the active slot number is at or past the slot count, the slot characteristics keep
        // their last values.
        if (activeSlot < slots.size()) {
            Slot slot = slots.get(activeSlot);
            set(OtaUuids.serviceUuid, OtaUuids.indicateUuid, new byte[] {(byte) slot.radioTx});
            set(OtaUuids.serviceUuid, OtaUuids.controlUuid, new byte[] {(byte) slot.advTx});
            set(OtaUuids.serviceUuid, OtaUuids.notifyUuid, Tools.toTwoByteArray(slot.interval));
            set(OtaUuids.serviceUuid, OtaUuids.extraUuid1, slot.frame);
        }
        for (GattHook hook : hooks) {
            hook.refresh(this);
        }
    }

    private void set(UUID service, UUID uuid, byte[] value) {
        characteristic(service, uuid).setValue(value);
    }

    private void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        for (GattHook hook : hooks) {
            if (hook.onWrite(this, c, value)) {
                refresh();
                return;
            }
        }
        UUID uuid = c.getUuid();
        if (uuid.equals(Constants.COMMUI_CHARACTER_UUID)) {
            onCommandWrite(value);
        } else if (uuid.equals(OtaUuids.writeUuid)) {
            activeSlot = value[0];
        } else if (activeSlot < slots.size()) {
            Slot slot = slots.get(activeSlot);
            if (uuid.equals(OtaUuids.indicateUuid)) {
                slot.radioTx = value[0];
            } else if (uuid.equals(OtaUuids.controlUuid)) {
                slot.advTx = value[0];
            } else if (uuid.equals(OtaUuids.notifyUuid)) {
                slot.interval = Tools.toInt(value);
            }
        }
        refresh();
    }

    private void onCommandWrite(byte[] value) {
        try {
            if (sessionKey == null) {
                // handshake: MAC, the SDK's 8 random bytes, 2 zero bytes, under the constant key
                byte[] plain = AESTools.decrypt(constantKey(), value);
                // A handshake whose MAC does not match leaves the session key null, so the next
                // write is again taken as a handshake; neither case sends a reply.
                if (Arrays.equals(Arrays.copyOf(plain, 6), Tools.hexStringToByte(mac.replace(":", "")))) {
                    sessionKey = Tools.byteMerger(deviceKey, Arrays.copyOfRange(plain, 6, 14));
                }
                return;
            }
            byte[] plain = AESTools.decrypt(sessionKey, value);
            commands.add(plain);
            List<byte[]> replies = null;
            for (CommandAnswerer answerer : answerers) {
                replies = answerer.answer(this, plain);
                if (replies != null) {
                    break;
                }
            }
            if (replies == null) {
                replies = answer(plain);
            }
            for (byte[] reply : replies) {
                notifyCommand(reply);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in's own commands: those of the connection sequence. */
    private List<byte[]> answer(byte[] plain) {
        byte cmd = plain[2];
        // plain[1] counts the opcode plus the payload, so a length of 2 gives one payload byte, at
        // index 3.
        byte[] payload = Arrays.copyOfRange(plain, 3, 2 + plain[1]);
        switch (cmd) {
            case 0x0A:
                time = Tools.bytesToInt(Arrays.copyOf(payload, 4));
                return reply(cmd, 0);
            case 0x13:
                return reply(cmd, password == null || password.equals(new String(payload)) ? 0 : 1);
            case 0x16: {
                byte[] r = {0x01, 0x0D, cmd, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                for (int i = 0; i < 6; i++) {
                    r[3 + 2 * i] = (byte) i;
                    // Six slot entries are always reported; slots that are not configured read
                    // 0x03, which is not connectable.
                    r[4 + 2 * i] = (byte) (i < slots.size() ? slots.get(i).mode : 0x03);
                }
                return Collections.singletonList(r);
            }
            case 0x18: {
                Slot slot = slots.get(payload[0]);
                return Collections.singletonList(Tools.byteMerger(Tools.byteMerger(
                        new byte[] {0x01, 0x0B, cmd, payload[0], (byte) slot.triggerType},
                        Tools.intToBytes(slot.triggerCondition)),
                        new byte[] {(byte) slot.triggerInterval, (byte) (slot.triggerInterval >> 8),
                                (byte) slot.triggerTx, (byte) (slot.alwaysAdvertise ? 0 : 1)}));
            }
            case 0x1C: {
                int mask = 0;
                for (int code : supportedTriggers) {
                    mask |= 1 << code;
                }
                // Any trigger code of 16 or more needs the 3-byte mask, with length 4.
                if (mask > 0xFFFF) {
                    return Collections.singletonList(new byte[] {0x01, 0x04, cmd, (byte) (mask >> 16), (byte) (mask >> 8), (byte) mask});
                }
                return Collections.singletonList(new byte[] {0x01, 0x03, cmd, (byte) (mask >> 8), (byte) mask});
            }
            case 0x29:
                if (payload[0] == 0x01) {
                    return Collections.singletonList(Tools.byteMerger(new byte[] {0x01, 0x0B, cmd, 0x01},
                            Tools.hexStringToByte(hwid + vendorKey)));
                } else if (payload[0] == 0x03) {
                    return Collections.singletonList(Tools.byteMerger(new byte[] {0x01, 0x0A, cmd, 0x03},
                            Tools.hexStringToByte(lotKey)));
                }
                return Collections.emptyList();
            case 0x3A:
                timeZone = Tools.bytesToInt(Arrays.copyOf(payload, 4));
                return reply(cmd, 0);
            case 0x42:
                return reply(cmd, broadcastRate);
            case 0x4D: {
                byte[] r = new byte[15];
                r[0] = 0x01;
                r[1] = 0x0D;
                r[2] = cmd;
                byte[] name = deviceName.getBytes();
                System.arraycopy(name, 0, r, 3, Math.min(name.length, 11));
                return Collections.singletonList(r);
            }
            default:
                return Collections.emptyList();
        }
    }

    /** A status or one-byte reply: [01, 02, cmd, value]. */
    public static List<byte[]> reply(byte cmd, int value) {
        return Collections.singletonList(new byte[] {0x01, 0x02, cmd, (byte) value});
    }

    /** Sits between the shadow gatt and the SDK's callback: sees writes and the connection. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // A failing write skips onWrite and refresh, so neither the state nor the readable
            // values change.
            if (failingWrites.contains(c.getUuid())) {
                app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                return;
            }
            onWrite(c, c.getValue().clone());
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing the session key means a reconnect must repeat the handshake.
                sessionKey = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            app.onCharacteristicRead(g, c, v, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] v) {
            app.onDescriptorRead(g, d, status, v);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
