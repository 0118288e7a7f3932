package com.melrelix.beaconplus.sdk.Utils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Some util methods
 */
public class FrameUtils {

    /**
     * Change the format of UUID
     *
     * @param uuid UUID
     * @return Returns the formatted UUID
     */
    public static String formatUUID(String uuid) {
        // Shorter strings come back unchanged, and only the first 32 characters are kept. For
        // example, 32 hex digits become an 8-4-4-4-12 dashed form.
        if (uuid.length() < 32) {
            return uuid;
        }
        return uuid.substring(0, 8) + "-" +
                uuid.substring(8, 12) + "-" +
                uuid.substring(12, 16) + "-" +
                uuid.substring(16, 20) + "-" +
                uuid.substring(20, 32);
    }

    /**
     * Estimate the distance from the rssi
     *
     * @param rssi rssi
     * @return Return the estimated distance, or -1 if rssi is 0
     */
    public static double calculateAccuracy(int rssi) {
        if (rssi == 0) {
            return -1.0;
        }
        // -55 is the reference RSSI, so an RSSI equal to it gives a ratio of 1.
        int mMeasuredPower = -55;
        double ratio = rssi * 1.0 / mMeasuredPower;
        // Signals stronger than the reference give a ratio below 1. For example, -44 gives 0.8,
        // 0.8^10 ≈ 0.107, and the result is 0.11.
        if (ratio < 1.0) {
            return changeTwoDecimal_f(Math.pow(ratio, 10));
        } else {
            // For example, -66 gives a ratio of 1.2, 1.2^7.7095 ≈ 4.08, and 0.89976 × 4.08 + 0.111
            // ≈ 3.78.
            double accuracy = (0.89976 * Math.pow(ratio, 7.7095) + 0.111);
            return changeTwoDecimal_f(accuracy);
        }
    }

    /**
     * Round the double number to 2 # after the decimal point
     *
     * @param f f
     * @return Returns the rounded value
     */
    public static double changeTwoDecimal_f(double f) {
        // Rounds to the nearest hundredth, so 3.456 becomes 3.46.
        double d = Math.round(f * 100.0d) / 100.0d;
        String str = d + "";
        int i = str.indexOf('.');
        if (i < 0) {
            i = str.length();
            str = str + '.';
        }
        while (str.length() <= i + 2) {
            str += "0";
        }
        return Double.parseDouble(str);
    }

    /**
     * Get the frame type of the advertisement data
     *
     * @param advData advData
     * @return Return the advertisement frame type
     */
    public static FrameType getFrameType(byte[] advData) {
        JSONObject decodedAdvData = Tools.decodeAdvData(advData);
        String serviceData = null;
        try {
            serviceData = decodedAdvData.getString("serviceData");
        } catch (JSONException ignore) {
        }

        String manufacturerData = null;
        try {
            manufacturerData = decodedAdvData.getString("manufacturerData");
        } catch (JSONException ignore) {
        }
        // 4C000215 is the iBeacon prefix: company ID 0x004C in little-endian order, then type 0x02
        // and length 0x15. This check runs before the service data test, so an advertisement
        // carrying both is reported as iBeacon.
        if (manufacturerData != null && advData.length > 30 && manufacturerData.startsWith("4C000215")) {
            return FrameType.FrameiBeacon;
        }

        if (serviceData == null) {
            JSONArray serviceUuids = null;
            try {
                serviceUuids = decodedAdvData.getJSONArray("serviceUUIDs");
            } catch (JSONException ignored) {
            }
            // A config frame is recognised only when there is no service data and exactly these
            // two service UUIDs appear in this order.
            if (serviceUuids != null && serviceUuids.length() == 2) {
                try {
                    if (serviceUuids.getString(0).equals("AAFE") &&
                            serviceUuids.getString(1).equals("9ECADC240EE5A9E093F304820100287F")) {
                        return FrameType.FrameConfig;
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        // Needs more than 8 hex characters, which makes substring(6, 8) below valid.
        if (serviceData == null || serviceData.length() <= 8) {
            return FrameType.FrameUnknown;
        }

        // AAFE is the Eddystone service UUID 0xFEAA in little-endian order. The next byte is the
        // Eddystone frame type: 0x00 UID, 0x10 URL, 0x20 TLM.
        if (serviceData.startsWith("AAFE")) {
            if ("00".equals(serviceData.substring(4, 6))) {
                return FrameType.FrameUID;
            } else if ("10".equals(serviceData.substring(4, 6))) {
                return FrameType.FrameURL;
            } else if ("20".equals(serviceData.substring(4, 6)) && "00".equals(serviceData.substring(6, 8))) {
                return FrameType.FrameTLM;
            }
        } else if (serviceData.startsWith("E1FF")) {
            if ("A1".equals(serviceData.substring(4, 6))) {
                if ("01".equals(serviceData.substring(6, 8))) {
                    return FrameType.FrameHTSensor;
                } else if ("03".equals(serviceData.substring(6, 8))) {
                    return FrameType.FrameAccSensor;
                } else if ("05".equals(serviceData.substring(6, 8))) {
                    return FrameType.FrameLightSensor;
                } else if ("07".equals(serviceData.substring(6, 8))) {
                    return FrameType.FrameOTA;
                } else if ("08".equals(serviceData.substring(6, 8))) {
                    return FrameType.FrameDeviceInfo;
                }
            }
        }
        return FrameType.FrameUnknown;
    }

    /**
     * Check Major and Minor format value is right or error
     *
     * @param major major
     * @param minor minor
     * @return true:right
     */
    public static boolean checkMajorMinor(int major, int minor) {
        if (major < 0 || minor < 0) return false;
        // Major and minor are 16-bit fields, so both must be in 0..65535 inclusive.
        if (minor > 65535 || major > 65535) return false;
        return true;
    }

    /**
     * Check txPower format value is right or error
     *
     * @param txPower txPower
     * @return true:right
     */
    public static boolean checkIntNumber(String txPower) {
        // Only unsigned digit strings match the whole input, so "-4" and "" are rejected.
        Pattern pattern = Pattern.compile("[0-9]+");
        return pattern.matcher(txPower).matches();
    }

    /**
     * Check uuid format value is right or error
     *
     * @param uuid uuid
     * @return true:right
     */
    public static boolean checkUuid(String uuid) {
        // Exactly 32 hex digits, so a dashed UUID is rejected.
        Pattern pattern = Pattern.compile("[a-fA-F0-9]{32}");
        return pattern.matcher(uuid).matches();
    }

    /**
     * Check Url format value is right or error
     *
     * @param url url
     * @return true:right
     */
    public static boolean checkUrl(String url) {
        // Only letters, digits, ':', '.' and '/' are allowed, and at least one character is
        // required.
        Pattern pattern = Pattern.compile("[a-zA-Z0-9\\:\\.\\/]+");
        return pattern.matcher(url).matches();
    }

    /**
     * Check namespaceId format value is right or error
     *
     * @param namespaceId namespaceId
     * @return true:right
     */
    public static boolean checkNamespaceId(String namespaceId) {
        // 20 hex digits make the 10-byte Eddystone namespace.
        Pattern pattern = Pattern.compile("[a-fA-F0-9]{20}");
        return pattern.matcher(namespaceId).matches();
    }

    /**
     * Check instanceId format value is right or error
     *
     * @param instanceId instanceId
     * @return true:right
     */
    public static boolean checkInstanceId(String instanceId) {
        // 12 hex digits make the 6-byte Eddystone instance.
        Pattern pattern = Pattern.compile("[a-fA-F0-9]{12}");
        return pattern.matcher(instanceId).matches();
    }

    /**
     * 获取Connect广播的帧类型
     *
     * @param rspData 广播数据
     * @return Return the type of the broadcast frame
     */
    public static FrameType getConnectedFrameType(byte[] rspData) {
        String data = Tools.bytesToHexString(rspData);
        // The first byte is the frame type. For 0x20 and 0xA1 the second byte selects the subtype,
        // so those payloads must hold at least 2 bytes.
        if (data.startsWith("A0")) {
            return FrameType.FrameiBeacon;
        } else if (data.startsWith("00")) {
            return FrameType.FrameUID;
        } else if (data.startsWith("10")) {
            return FrameType.FrameURL;
        } else if (data.startsWith("20")) {
            if (data.substring(2, 4).equals("00")) {
                return FrameType.FrameTLM;
            }
        } else if (data.startsWith("A1")) {
            if (data.substring(2, 4).equals("08")) {
                return FrameType.FrameDeviceInfo;
            } else if (data.substring(2, 4).equals("01")) {
                return FrameType.FrameHTSensor;
            } else if (data.substring(2, 4).equals("03")) {
                return FrameType.FrameAccSensor;
            } else if (data.substring(2, 4).equals("05")) {
                return FrameType.FrameLightSensor;
            }
        }
        return FrameType.FrameUnknown;
    }

    /**
     * Build UID frame data
     *
     * @param namespaceId namespaceId
     * @param instanceId  instanceId
     * @return Return UID frame data
     */
    public static byte[] buildNewUidSlotData(String namespaceId, String instanceId) {
        // Layout: 4-byte header, namespace at bytes 4..13, instance at bytes 14..19. An id of the
        // wrong length leaves its bytes zero.
        byte[] uid = new byte[20];
        uid[0] = 0x00;
        uid[1] = 16;//Tx Power
        uid[2] = 0x00;
        uid[3] = (byte) 0xFF;
        if (namespaceId != null && namespaceId.length() == 20) {
            uid = Tools.rewriteBytes(uid, 4, 10, Tools.toByteArray(namespaceId));
        }
        if (instanceId != null && instanceId.length() == 12) {
            uid = Tools.rewriteBytes(uid, 14, 6, Tools.toByteArray(instanceId));
        }
        return uid;
    }

    /**
     * Build URL frame data
     *
     * @param url url
     * @return Return URL frame data
     */
    public static byte[] buildNewUrlSlotData(String url) {
        // Encoded URL bytes start at 0. Byte 18 holds a trailing expansion code taken from the
        // encoding, or 0xFF when there is none. encodeUri must return at least one byte.
        byte[] urlBytes = new byte[19];
        byte[] encode = URLEncodeDecoder.encodeUri(url);
        if (URLEncodeDecoder.hasExpansion(encode[encode.length - 1])) {
            Tools.rewriteBytes(urlBytes, 0, encode.length - 1, encode);
            urlBytes[18] = encode[encode.length - 1];
        } else {
            Tools.rewriteBytes(urlBytes, 0, encode.length, encode);
            urlBytes[18] = (byte) 0xFF;
        }
        return urlBytes;
    }

    /**
     * Build TLM frame data
     *
     * @return Return TLM frame data
     */
    public static byte[] buildNewTlmSlotData() {
        // Bytes 2–3 carry the same type/subtype pair that getConnectedFrameType reads back.
        byte[] data = new byte[4];
        data[0] = 0x00;
        data[1] = 0x00;
        data[2] = 0x20;
        data[3] = 0x00;
        return data;
    }

    /**
     * Build HT frame data
     *
     * @return Return HT frame data
     */
    public static byte[] buildNewHTSlotData() {
        byte[] data = new byte[4];
        data[0] = 0x00;
        data[1] = 0x00;
        data[2] = (byte) 0xA1;
        data[3] = 0x01;
        return data;
    }

    /**
     * Build DeviceInfo frame data
     *
     * @return Return DeviceInfo frame data
     */
    public static byte[] buildNewDeviceInfoSlotData() {
        byte[] data = new byte[4];
        data[0] = 0x00;
        data[1] = 0x00;
        data[2] = (byte) 0xA1;
        data[3] = 0x08;
        return data;
    }

    /**
     * Build dynamic frame data
     *
     * @param frameType frameType
     * @return Return dynamic frame data
     */
    public static byte[] buildNewDynamicSlotData(FrameType frameType) {
        byte byte2 = 0;
        byte byte3 = 0;
        // Any other frame type leaves bytes 2–3 as 00 00, which getConnectedFrameType reads back
        // as UID.
        switch (frameType) {
            case FrameTLM:
                byte2 = 0x20;
                byte3 = 0x00;
                break;
            case FrameHTSensor:
                byte2 = (byte) 0xA1;
                byte3 = 0x01;
                break;
            case FrameAccSensor:
                byte2 = (byte) 0xA1;
                byte3 = 0x03;
                break;
        }
        byte[] data = new byte[4];
        data[0] = 0x00;
        data[1] = 0x00;
        data[2] = byte2;
        data[3] = byte3;
        return data;
    }

    /**
     * Build iBeacon frame data
     *
     * @param uuid    uuid
     * @param major   major
     * @param minor   minor
     * @param rssixm1 rssixm1
     * @return Return iBeacon frame data
     */
    public static byte[][] buildNewiBeaconSlotData(String uuid, int major, int minor, int rssixm1) {
        byte[] iBeacon1 = new byte[20];
        // Header 0x80 means first packet of a multi-packet set (index 0, not last), as in
        // buildMultiPackageSlotData. Byte 1 gives the 16 payload bytes.
        iBeacon1[0] = (byte) 0x80;
        iBeacon1[1] = (byte) 0x10;
        iBeacon1[2] = (byte) 0xA0;
        iBeacon1[3] = (byte) 0xFF;
        // Dashes are stripped, so the UUID must reduce to 32 hex digits to fill bytes 4..19.
        byte[] uuidByte = Tools.toByteArray(uuid.replaceAll("-", ""));
        Tools.rewriteBytes(iBeacon1, 4, uuidByte.length, uuidByte);

        byte[] iBeacon2 = new byte[9];
        // 0xC1 means the last packet, index 1. Byte 1 gives 5 payload bytes: major, minor and the
        // RSSI byte.
        iBeacon2[0] = (byte) 0xC1;
        iBeacon2[1] = 0x05;
        iBeacon2[2] = (byte) 0xA0;
        iBeacon2[3] = (byte) 0xFF;

        // Big-endian, keeping only the low 16 bits. For example, major 258 is written as 0x01
        // 0x02.
        iBeacon2[4] = (byte) (major >> 8 & 0xff);
        iBeacon2[5] = (byte) (major & 0xff);

        iBeacon2[6] = (byte) (minor >> 8 & 0xff);
        iBeacon2[7] = (byte) (minor & 0xff);

        // Only the low 8 bits are kept. For example, -59 is written as 0xC5.
        iBeacon2[8] = (byte) rssixm1;

        byte[][] result = new byte[2][];
        result[0] = iBeacon1;
        result[1] = iBeacon2;
        return result;
    }

    /**
     * Setting for multiple packets
     *
     * @param data  data
     * @param byte2 byte2
     * @param byte3 byte3
     * @return Data for multiple packets
     */
    public static byte[][] buildMultiPackageSlotData(byte[] data, byte byte2, byte byte3) {
        // Data is split into 16-byte chunks, each preceded by a 4-byte header. Empty data yields
        // an empty array.
        int size = data.length / 16;
        byte[][] result;
        int remainder = data.length % 16;
        if (remainder > 0) {
            result = new byte[size + 1][];
        } else {
            result = new byte[size][];
        }
        for (int i = 0; i < result.length; i++) {
            byte[] clone;
            if (i == result.length - 1) {
                clone = new byte[data.length - i * 16 + 4];
            } else {
                clone = new byte[20];
            }
            // Header byte: bit 7 is always 1, bit 6 marks the last packet, and bits 5..0 hold the
            // index. For example, 40 bytes give 3 packets with headers 0x80, 0x81, 0xC2 and
            // lengths 16, 16, 8.
            StringBuilder sb = new StringBuilder("1");
            if (i == result.length - 1) {
                sb.append("1");
            } else {
                sb.append("0");
            }
            // The index fits in 6 bits only up to 63. A longer string makes decodeBinaryString
            // return 0.
            String index = Integer.toString(i, 2);
            for (int j = 0; j < 6 - index.length(); j++) {
                sb.append("0");
            }
            sb.append(index);
            String s = sb.toString();
            clone[0] = decodeBinaryString(s);
            if (i == result.length - 1) {
                clone[1] = (byte) (data.length - i * 16);
            } else {
                clone[1] = (byte) 16;
            }
            clone[2] = byte2;
            clone[3] = byte3;
            if (i == result.length - 1) {
                Tools.rewriteBytes(clone, 4, clone.length - 4, Arrays.copyOfRange(data, i * 16, data.length));
            } else {
                Tools.rewriteBytes(clone, 4, clone.length - 4, Arrays.copyOfRange(data, i * 16, (i + 1) * 16));
            }
            result[i] = clone;
        }
        return result;
    }

    /**
     * Parse a 4 or 8 digit binary string into a byte
     *
     * @param binary binary string
     * @return Return the byte value, or 0 if the string is null or of another length
     */
    public static byte decodeBinaryString(String binary) {
        if (null == binary) {
            return 0;
        }
        int length = binary.length();
        // Any length other than 4 or 8 returns 0. Characters other than '0' and '1' make parseInt
        // throw NumberFormatException.
        if (length != 4 && length != 8) {
            return 0;
        }
        int value;
        if (length == 8) {
            // a leading 1 marks a negative byte
            if (binary.charAt(0) == '0') {
                value = Integer.parseInt(binary, 2);
            } else {
                // For example, "11000010" is 194, and 194 - 256 gives -62, which is 0xC2.
                value = Integer.parseInt(binary, 2) - 256;
            }
        } else {
            value = Integer.parseInt(binary, 2);
        }
        return (byte) value;
    }
}
