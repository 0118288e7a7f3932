/*
 * Collects the fixed GATT UUIDs, systeminfos key names, AES keys and command heads used by the
 * connection and OTA code. Every field is static, and only sKeyDataBytes can be reassigned.
 */
package com.melrelix.beaconplus.sdk.constants;

import java.util.UUID;

/**
 * UUIDs, keys and command heads of the connection protocol, and the keys of
 * MTConnectionHandler.systeminfos.
 */
public class Constants {

    // Command service: the 128-bit UUID that a connectable beacon advertises (FrameConfig).
    public static final UUID COMMUI_SERVICE_UUID = UUID.fromString("7f280001-8204-f393-e0a9-e50e24dcca9e");
    /**
     * The command characteristic inside COMMUI_SERVICE_UUID. CCCD is the standard descriptor that
     * switches its notifications or indications on.
     */
    public static final UUID COMMUI_CHARACTER_UUID = UUID.fromString("7f280002-8204-f393-e0a9-e50e24dcca9e");
    // Client Characteristic Configuration descriptor (Bluetooth SIG 0x2902).
    public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Device Information Service (Bluetooth SIG 0x180A) and its characteristics.
    public static final UUID SYSINFO_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Device Information characteristics: 0x2A29 manufacturer name, 0x2A24 model number,
     * 0x2A25 serial number, 0x2A26 firmware revision, 0x2A27 hardware revision, 0x2A28 software
     * revision.
     */
    public static final UUID MANUFACTURER_CHARACTER_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODLENUMBER_CHARACTER_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIALNUMBER_CHARACTER_UUID = UUID.fromString("00002a25-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_CHARACTER_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_CHARACTER_UUID = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_CHARACTER_UUID = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");

    // Single-characteristic OTA (TeLinkOTAManager).
    public static final UUID OTA_SERVICE_UUID = UUID.fromString("7f280100-8204-f393-e0a9-e50e24dcca9e");
    /**
     * All custom UUIDs share the base 7f28xxxx-8204-f393-e0a9-e50e24dcca9e and differ only in the
     * last four hex digits of the first group.
     */
    public static final UUID OTA_CHARACTERISTIC_UUID = UUID.fromString("7f280101-8204-f393-e0a9-e50e24dcca9e");

    // Control/data OTA (SimplicityConnectOTAManager).
    public static final UUID SIMPLICITY_CONNECT_OTA_SERVICE_UUID = UUID.fromString("7f280200-8204-f393-e0a9-e50e24dcca9e");
    public static final UUID SIMPLICITY_CONNECT_OTA_CONTROL_UUID = UUID.fromString("7f280201-8204-f393-e0a9-e50e24dcca9e");
    public static final UUID SIMPLICITY_CONNECT_OTA_DATA_UUID = UUID.fromString("7f280202-8204-f393-e0a9-e50e24dcca9e");

    // Software revision strings that pick the OTA path.
    public static final String software_telink = "TLK-OTA";
    public static final String software_simplicityConnect = "SC-OTA";

    // systeminfos keys.
    public static final String manufacturer = "manufacturer";
    public static final String modlenumber = "modlenumber";
    public static final String serialnumber = "serialnumber";
    public static final String hardware = "hardware";
    public static final String firmware = "firmware";
    public static final String software = "software";
    public static final String deviceName = "deviceName";

    // AES-128 keys for the challenge and the first password block: V1 for firmware up to
    // VERSIONBASE, V2 for the rest. sKeyDataBytes is the one chosen for the connection.
    public static final byte[] sKeyDataBytesV1 = {0x31, 0x5a, 0x07, (byte) 0xc4, 0x62, 0x1d, (byte) 0x9e, 0x48,
            0x73, (byte) 0xb0, 0x15, 0x2f, (byte) 0xe6, 0x58, 0x0c, (byte) 0x91};
    public static final byte[] sKeyDataBytesV2 = {0x4e, (byte) 0xd2, 0x19, 0x6b, (byte) 0xa7, 0x03, 0x5c, (byte) 0xf1,
            0x28, (byte) 0x8d, 0x64, 0x3a, (byte) 0xbe, 0x07, 0x72, 0x15};
    /**
     * Public and not final, so assigning V1 here changes the key for every later user in the
     * process; it starts as V2.
     */
    public static byte[] sKeyDataBytes = sKeyDataBytesV2;

    // Command heads; the rest of each 16-byte block is random.
    public static final byte[] RESETPASSWORD = {(byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff,
            (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff};
    /**
     * In getWriteData's layout this is 0x00, length 2 (the command plus one payload byte), command
     * 0x1e, then payload 0x00.
     */
    public static final byte[] OTA = {0x00, 0x02, 0x1e, 0x00};
    /**
     * Same layout with length 0x0d, covering command 0x15 and the 12 bytes that follow it.
     */
    public static final byte[] SET_CONNECTABLE = {0x00, 0x0d, 0x15};
}
