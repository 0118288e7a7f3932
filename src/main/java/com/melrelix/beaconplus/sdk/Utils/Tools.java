/*
 * Static helpers that build plain command blocks, convert between bytes, hex, integers and bit
 * strings, and split raw advertisements into a JSON summary. All integer readers share one
 * big-endian accumulator, so width and sign come only from each final cast. Hex conversion is
 * delegated to AESTools.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.base.BaseBleManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Byte, hex and bit-string helpers shared by the command, frame and scan code.
 */
public class Tools {

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Plain command block: [0x00, 1 + payload length, cmd, payload..., random filler], padded to a
     * multiple of 16 bytes so that callers can encrypt it with AES/ECB/NoPadding.
     */
    public static byte[] getWriteData(byte cmd, byte[] payload) {
        // Three header bytes plus the payload, rounded up to 16. A 5-byte payload uses 8 bytes of
        // a 16-byte block; a 14-byte payload uses 17 bytes of 32.
        int used = 3 + payload.length;
        byte[] data = ranDomBytes((used + 15) / 16 * 16);
        data[0] = 0x00;
        // Counts the command byte and the payload, but not the leading 0x00 or this length byte
        // itself.
        data[1] = (byte) (1 + payload.length);
        data[2] = cmd;
        // The header and payload overwrite the start of the random block; only the bytes after
        // them stay random.
        System.arraycopy(payload, 0, data, 3, payload.length);
        return data;
    }

    public static byte[] ranDomBytes(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * Copies the first len bytes of src into dst from offset on, and returns dst.
     */
    public static byte[] rewriteBytes(byte[] dst, int offset, int len, byte[] src) {
        // dst is changed in place. System.arraycopy throws IndexOutOfBoundsException if len runs
        // past src, or past dst from offset.
        System.arraycopy(src, 0, dst, offset, len);
        return dst;
    }

    public static void reverse(byte[] bytes) {
        // Swaps from both ends inward, in place; an odd length leaves the middle byte where it is.
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--) {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    /** Upper-case hex, "" for null. */
    public static String bytesToHexString(byte[] bytes) {
        return AESTools.toHex(bytes);
    }

    /** Inverse of bytesToHexString; either case is accepted. Null gives null. */
    public static byte[] hexStringToByte(String hex) {
        return hex == null ? null : AESTools.toByte(hex);
    }

    public static byte[] toByteArray(String hex) {
        return hexStringToByte(hex);
    }

    /** Hex to text (UTF-8). */
    public static String hexStrToStr(String hex) {
        // Null is not passed through here: new String receives null and throws
        // NullPointerException.
        return new String(hexStringToByte(hex), StandardCharsets.UTF_8);
    }

    // Multi-byte integers are big-endian throughout, so each writer below round-trips with its
    // reader. Little-endian wire fields are reversed by the callers before they are read.

    public static byte[] intToBytes(int value) {
        // Each cast keeps the low 8 bits of its shift, so 0x12345678 gives 12 34 56 78.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] intToBytes2(int value) {
        // Only the low 16 bits survive: 0x1234 gives 12 34, and 65536 gives 00 00.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] toTwoByteArray(int value) {
        return intToBytes2(value);
    }

    private static long bigEndian(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // Masking makes every byte unsigned before it is shifted in: {0x01, 0x02} gives 258,
            // and an empty array gives 0.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    /** Unsigned big-endian value of any number of bytes (up to 4). */
    public static int toInt(byte[] bytes) {
        // For four bytes the int cast turns a set top bit into the sign, so FF FF FF FF returns
        // -1.
        return (int) bigEndian(bytes);
    }

    public static int bytesToInt(byte[] bytes) {
        return (int) bigEndian(bytes);
    }

    public static int bytesToInt2(byte[] bytes) {
        return (int) bigEndian(bytes);
    }

    public static long bytesToLong(byte[] bytes) {
        return bigEndian(bytes);
    }

    public static long byteArrayToLong(byte[] bytes) {
        return bigEndian(bytes);
    }

    public static short byteArrayToShort(byte[] bytes) {
        // Keeps the low 16 bits, so FF FE gives -2.
        return (short) bigEndian(bytes);
    }

    /** Signed 16-bit value. */
    public static int twoBytesToInt2ForSixAxis(byte[] bytes) {
        // The short cast carries the sign into the int: FF 38 gives -200.
        return (short) bigEndian(bytes);
    }

    /** Eight '0'/'1' characters per byte, most significant bit first. */
    public static String byteArrayToBit(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // toBinaryString drops leading zeros, so 0x05 becomes "101" and is padded to
            // "00000101".
            sb.append(binaryPadding(Integer.toBinaryString(b & 0xFF), 8));
        }
        return sb.toString();
    }

    /** Left-pads bits with '0' to width characters. */
    public static String binaryPadding(String bits, int width) {
        StringBuilder sb = new StringBuilder();
        for (int i = bits.length(); i < width; i++) {
            sb.append('0');
        }
        return sb.append(bits).toString();
    }

    /** Unsigned value of a bit string, so "10000010" gives 130. */
    public static int bitStringToByte(String bits) {
        // Returns an int, so strings longer than 8 bits give values above 255. An empty string, or
        // a character other than 0 or 1, throws NumberFormatException.
        return Integer.parseInt(bits, 2);
    }

    /** Each group of 8 bits becomes one byte. */
    public static byte[] bit8StringToByteArray(String bits) {
        // Integer division drops a trailing partial group: 20 characters give 2 bytes and the last
        // 4 are ignored.
        byte[] bytes = new byte[bits.length() / 8];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = FrameUtils.decodeBinaryString(bits.substring(i * 8, i * 8 + 8));
        }
        return bytes;
    }

    public static boolean refreshDeviceCache(BluetoothGatt gatt) {
        return BaseBleManager.refreshGatt(gatt);
    }

    /**
     * Splits a raw advertisement into its AD structures. Hex values are upper case and keep the
     * on-air byte order: "serviceData" (type 0x16, starting with the 16-bit UUID, e.g. "AAFE"),
     * "manufacturerData" (0xFF, starting with the company id), "serviceUUIDs" (0x02, 0x03, 0x06,
     * 0x07) and "localName" (0x08, 0x09). Absent types leave their key out; when a type occurs
     * more than once, service data and manufacturer data keep the first. Parsing stops at a
     * zero length or a structure that runs past the end.
     */
    public static JSONObject decodeAdvData(byte[] advData) {
        if (advData == null) return null;
        JSONObject result = new JSONObject();
        JSONArray uuids = new JSONArray();
        try {
            int i = 0;
            while (i < advData.length) {
                // Each structure is a length byte, a type byte and len - 1 value bytes. For
                // example, "02 01 06" is type 0x01 with value 06, and i moves on by 3.
                int len = advData[i] & 0xFF;
                if (len == 0 || i + 1 + len > advData.length) break;
                int type = advData[i + 1] & 0xFF;
                byte[] value = Arrays.copyOfRange(advData, i + 2, i + 1 + len);
                switch (type) {
                    case 0x16:
                        if (!result.has("serviceData")) result.put("serviceData", bytesToHexString(value));
                        break;
                    case 0xFF:
                        if (!result.has("manufacturerData")) result.put("manufacturerData", bytesToHexString(value));
                        break;
                    case 0x02:
                    case 0x03:
                    case 0x06:
                    case 0x07:
                        // 0x02 and 0x03 carry 16-bit UUIDs, while 0x06 and 0x07 carry 128-bit
                        // ones. Leftover bytes shorter than one UUID are skipped.
                        int size = type <= 0x03 ? 2 : 16;
                        for (int j = 0; j + size <= value.length; j += size) {
                            uuids.put(bytesToHexString(Arrays.copyOfRange(value, j, j + size)));
                        }
                        break;
                    case 0x08:
                    case 0x09:
                        // There is no has-check here, so a later name structure replaces an
                        // earlier one.
                        result.put("localName", new String(value, StandardCharsets.UTF_8));
                        break;
                    default:
                        break;
                }
                i += 1 + len;
            }
            // Added after the loop so that UUIDs from every list structure share one array; the
            // key appears only if at least one UUID was found.
            if (uuids.length() > 0) result.put("serviceUUIDs", uuids);
        } catch (JSONException e) {
            // On a JSON error, the object built so far is returned.
            LogUtils.e(e.getMessage());
        }
        return result;
    }
}
