/*
 * Sorts raw advertisement bytes and bytes read over a connection into FrameType values, and builds
 * the byte packets that write or read beacon slot settings. The classifiers first turn bytes into
 * hex text, through Tools.decodeAdvData or Tools.bytesToHexString, and then match fixed prefixes
 * and sub-type bytes. The builders share one packet layout: a 4-byte header followed by the
 * payload, written into place with Tools.rewriteBytes and padded with Tools.ranDomBytes where a
 * fixed length must be filled. The check* methods test text fields against the sizes the builders
 * expect, and the numeric helpers round values and estimate distance from signal strength.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.text.TextUtils;
import android.util.Log;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帧数据解析与构建工具类.
 */
public class FrameUtils {

    /**
     * 根据完整的广播包数据判定帧类型.
     *
     * @param advData 完整的广播包数据
     * @return 帧类型
     */
    public static FrameType getFrameType(byte[] advData) {
        // Parsing yields a JSON object with the keys serviceData, manufacturerData and
        // serviceUUIDs. A null result means the bytes could not be decoded, so the frame type is
        // unknown.
        JSONObject parsedObject = Tools.decodeAdvData(advData);
        if (parsedObject == null) return FrameType.FrameUnknown;
        String serviceData = parsedObject.optString("serviceData");
        String manufacturerData = parsedObject.optString("manufacturerData");
        // The tests run from the most specific to the least specific, and the first match wins.
        // Manufacturer prefixes are only trusted in packets of 30 bytes or more. All comparisons
        // use uppercase hex, so they match only if the decoder writes uppercase digits.
        if (manufacturerData != null && advData.length >= 30) {
            if (manufacturerData.startsWith("4C000215")) {
                return FrameType.FrameiBeacon;
            }
            if (manufacturerData.startsWith("414DBEAC")) {
                return FrameType.FrameAltBeacon;
            }
        }
        // An 18-byte packet that lists the 1B01 service UUID counts as a GInfo frame, even when it
        // also carries service data.
        if (manufacturerData!=null && advData.length == 18){
            JSONArray uuids = parsedObject.optJSONArray("serviceUUIDs");
            if (uuids!=null){
                for (int i = 0; i < uuids.length(); i++) {
                    if ("1B01".equals(uuids.optString(i))){
                        return FrameType.FrameGInfo;
                    }
                }

            }
        }
        // With no service data, the config frame is recognised only by exactly two UUIDs in a
        // fixed order: the AAFE short UUID first, then the 128-bit one.
        if (serviceData == null || serviceData.equals("")) {
            JSONArray optJson = parsedObject.optJSONArray("serviceUUIDs");
            if (optJson != null && optJson.length() == 2 && optJson.optString(0).equals("AAFE") && optJson.optString(1).equals("9ECADC240EE5A9E093F304820100287F")) {
                return FrameType.FrameConfig;
            }
        }
        // The length check above 8 hex characters keeps the substring calls below in range.
        // Characters 4 to 6 hold the frame byte and 6 to 8 the sub-type byte, both coming after
        // the 2-byte service UUID prefix.
        if (serviceData != null && serviceData.length() > 8) {
            if (serviceData.startsWith("AAFE")) {
                // Under AAFE, frame byte 00 gives UID and 10 gives URL. Frame byte 20 gives TLM
                // only when the next byte is 00; for any other value it falls through to the tests
                // below.
                if ("00".equals(serviceData.substring(4, 6))) {
                    return FrameType.FrameUID;
                } else if ("10".equals(serviceData.substring(4, 6))) {
                    return FrameType.FrameURL;
                } else if ("20".equals(serviceData.substring(4, 6)) && "00".equals(serviceData.substring(6, 8))) {
                    return FrameType.FrameTLM;
                }
            }
            // Under E1FF, only frame byte A1 is classified, and the sub-type byte picks the
            // sensor. For example, service data "E1FFA113..." gives FrameTempSensor. Sub-types 15
            // and 23 both map to FrameSixAxis.
            if (serviceData.startsWith("E1FF")) {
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
                    } else if ("10".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameForceSensor;
                    } else if ("11".equals(serviceData.substring(6, 8))) {
                        return FrameType.FramePIRSensor;
                    } else if ("12".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameTVOCSensor;
                    } else if ("13".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameTempSensor;
                    } else if ("15".equals(serviceData.substring(6, 8)) || "23".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameSixAxis;
                    } else if ("16".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameMAG;
                    } else if ("17".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameAP;
                    } else if ("18".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameVibration;
                    } else if ("19".equals(serviceData.substring(6, 8))) {
                        return FrameType.FramePhotoresistance;
                    } else if ("20".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameTamperProof;
                    } else if ("21".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameLeakage;
                    } else if ("24".equals(serviceData.substring(6, 8))) {
                        return FrameType.FrameAutoclaveCycles;
                    }
                }
            }
            if (serviceData.startsWith("6FFE")) {
                return FrameType.FrameLineBeacon;
            }
            if (serviceData.startsWith("F2FF")) {
                return FrameType.FrameInfo;
            }
        }
        // This fallback handles packets that matched nothing above but list F1FF among their
        // UUIDs.
        JSONArray uuids = parsedObject.optJSONArray("serviceUUIDs");
        if (uuids == null) return FrameType.FrameUnknown;
        for (int i = 0; i < uuids.length(); i++) {
            if ("F1FF".equals(uuids.optString(i))) {
                // The 44 hex characters are 22 bytes of service data; only that exact length is
                // classified as iBeacon here.
                if (serviceData != null && serviceData.length() == 44) {
                    return FrameType.FrameiBeacon;
                }
            }
        }
        return FrameType.FrameUnknown;
    }

    /**
     * 根据连接返回数据判断帧类型.
     *
     * @param readData 连接后读取的数据
     * @return 帧类型
     */
    public static FrameType getConnectedFrameType(byte[] readData) {
        // Read data carries no UUID prefix, so the first byte is the frame code and the second is
        // the sub-type. When the first byte is 20 or A1, the data must hold at least two bytes, or
        // substring throws.
        String front = Tools.bytesToHexString(readData);
        if (front.startsWith("A0")) {
            return FrameType.FrameiBeacon;
        } else if (front.startsWith("00")) {
            return FrameType.FrameUID;
        } else if (front.startsWith("10")) {
            return FrameType.FrameURL;
        } else if (front.startsWith("20")) {
            // A 20 frame whose next byte is not 00 returns nothing here and falls through to
            // FrameUnknown.
            if (front.substring(2, 4).equals("00"))
                return FrameType.FrameTLM;
        } else if (front.startsWith("A1")) {
            // These sub-type codes match the ones buildNewDynamicSlotData writes for each type.
            // This method also accepts 14 for LINE beacon and 22 for GInfo.
            if (front.substring(2, 4).equals("08")) {
                return FrameType.FrameDeviceInfo;
            } else if (front.substring(2, 4).equals("01")) {
                return FrameType.FrameHTSensor;
            } else if (front.substring(2, 4).equals("03")) {
                return FrameType.FrameAccSensor;
            } else if (front.substring(2, 4).equals("05")) {
                return FrameType.FrameLightSensor;
            } else if (front.substring(2, 4).equals("10")) {
                return FrameType.FrameForceSensor;
            } else if (front.substring(2, 4).equals("11")) {
                return FrameType.FramePIRSensor;
            } else if (front.substring(2, 4).equals("12")) {
                return FrameType.FrameTVOCSensor;
            } else if (front.substring(2, 4).equals("13")) {
                return FrameType.FrameTempSensor;
            } else if (front.substring(2, 4).equals("14")) {
                return FrameType.FrameLineBeacon;
            } else if (front.substring(2, 4).equals("15") || front.substring(2, 4).equals("23")) {
                return FrameType.FrameSixAxis;
            } else if (front.substring(2, 4).equals("16")) {
                return FrameType.FrameMAG;
            } else if (front.substring(2, 4).equals("17")) {
                return FrameType.FrameAP;
            } else if (front.substring(2, 4).equals("18")) {
                return FrameType.FrameVibration;
            } else if (front.substring(2, 4).equals("19")) {
                return FrameType.FramePhotoresistance;
            } else if (front.substring(2, 4).equals("20")) {
                return FrameType.FrameTamperProof;
            } else if (front.substring(2, 4).equals("21")) {
                return FrameType.FrameLeakage;
            } else if (front.substring(2, 4).equals("22")) {
                return FrameType.FrameGInfo;
            } else if (front.substring(2, 4).equals("24")) {
                return FrameType.FrameAutoclaveCycles;
            }
        } else if (front.startsWith("A2")) {
            return FrameType.FrameAltBeacon;
        }
        return FrameType.FrameUnknown;
    }

    /**
     * Works the same way as getConnectedFrameType, with one difference: sub-type 23 is not mapped
     * to FrameSixAxis, so A1 followed by 23 returns FrameUnknown here.
     */
    public static FrameType getConnectedFrameTypeNew(byte[] readData) {
        String front = Tools.bytesToHexString(readData);
        if (front.startsWith("A0")) {
            return FrameType.FrameiBeacon;
        } else if (front.startsWith("00")) {
            return FrameType.FrameUID;
        } else if (front.startsWith("10")) {
            return FrameType.FrameURL;
        } else if (front.startsWith("20")) {
            if (front.substring(2, 4).equals("00"))
                return FrameType.FrameTLM;
        } else if (front.startsWith("A1")) {
            if (front.substring(2, 4).equals("08")) {
                return FrameType.FrameDeviceInfo;
            } else if (front.substring(2, 4).equals("01")) {
                return FrameType.FrameHTSensor;
            } else if (front.substring(2, 4).equals("03")) {
                return FrameType.FrameAccSensor;
            } else if (front.substring(2, 4).equals("05")) {
                return FrameType.FrameLightSensor;
            } else if (front.substring(2, 4).equals("10")) {
                return FrameType.FrameForceSensor;
            } else if (front.substring(2, 4).equals("11")) {
                return FrameType.FramePIRSensor;
            } else if (front.substring(2, 4).equals("12")) {
                return FrameType.FrameTVOCSensor;
            } else if (front.substring(2, 4).equals("13")) {
                return FrameType.FrameTempSensor;
            } else if (front.substring(2, 4).equals("14")) {
                return FrameType.FrameLineBeacon;
            } else if (front.substring(2, 4).equals("15")) {
                return FrameType.FrameSixAxis;
            } else if (front.substring(2, 4).equals("16")) {
                return FrameType.FrameMAG;
            } else if (front.substring(2, 4).equals("17")) {
                return FrameType.FrameAP;
            } else if (front.substring(2, 4).equals("18")) {
                return FrameType.FrameVibration;
            } else if (front.substring(2, 4).equals("19")) {
                return FrameType.FramePhotoresistance;
            } else if (front.substring(2, 4).equals("20")) {
                return FrameType.FrameTamperProof;
            } else if (front.substring(2, 4).equals("21")) {
                return FrameType.FrameLeakage;
            } else if (front.substring(2, 4).equals("22")) {
                return FrameType.FrameGInfo;
            } else if (front.substring(2, 4).equals("24")) {
                return FrameType.FrameAutoclaveCycles;
            }
        } else if (front.startsWith("A2")) {
            return FrameType.FrameAltBeacon;
        }
        return FrameType.FrameUnknown;
    }

    /**
     * 保留两位小数.
     *
     * @param d 原始数值
     * @return 保留两位小数后的数值
     */
    public static double changeTwoDecimal_f(double d) {
        // Rounds to hundredths. For example, 1.236 becomes 123.6, Math.round gives 124, and
        // dividing gives 1.24.
        double result = Math.round(d * 100) / 100.0;
        // The string work pads the text to at least two decimal digits, for example "1.2" becomes
        // "1.20". Parsing it back gives the same double, so only the rounding above changes the
        // value.
        String strDouble = new StringBuilder().append(result).append("").toString();
        int indexOf = strDouble.indexOf('.');
        if (indexOf < 0) {
            indexOf = strDouble.length();
            strDouble += '.';
        }

        while (strDouble.length() <= indexOf + 2) {
            strDouble += "0";
        }
        return Double.parseDouble(strDouble);
    }

    /**
     * 格式化UUID.
     *
     * @param uuid 32位十六进制字符串
     * @return 带连字符的UUID
     */
    public static String formatUUID(String uuid) {
        // Input shorter than 32 characters is returned unchanged. Characters after the 32nd are
        // dropped.
        if (uuid.length() < 32) {
            return uuid;
        }
        String p1, p2, p3, p4, p5;
        // The hyphens split the text into the 8-4-4-4-12 groups. For example,
        // 0123456789ABCDEF0123456789ABCDEF becomes 01234567-89AB-CDEF-0123-456789ABCDEF.
        p1 = uuid.substring(0, 8);
        p2 = uuid.substring(8, 12);
        p3 = uuid.substring(12, 16);
        p4 = uuid.substring(16, 20);
        p5 = uuid.substring(20, 32);
        uuid = p1 + '-' + p2 + '-' + p3 + '-' + p4 + '-' + p5;
        return uuid;
    }

    /**
     * 创建动态数据的广播服务帧.
     *
     * @param type 帧类型
     * @return 帧数据
     */
    public static byte[] buildNewDynamicSlotData(FrameType type) {
        // t is the frame code and p the sub-type. Any type without a case, such as URL, UID or
        // DeviceInfo, keeps both at 0.
        int t = 0;
        int p = 0;

        switch (type) {
            // TLM uses frame code 0x20 with sub-type 0, so its packet equals buildNewTlmSlotData.
            case FrameTLM://TLM帧
                t = 0x20;
                break;
            case FrameHTSensor://温湿度传感器
                t = 0xa1;
                p = 0x01;
                break;
            case FrameAccSensor://加速度传感器
                t = 0xa1;
                p = 0x03;
                break;
            case FrameLightSensor://光照传感器
                t = 0xa1;
                p = 0x05;
                break;
            case FrameForceSensor://压力传感器
                t = 0xa1;
                p = 0x10;
                break;
            case FramePIRSensor://红外传感器
                t = 0xa1;
                p = 0x11;
                break;
            case FrameTVOCSensor://TVOC传感器
                t = 0xa1;
                p = 0x12;
                break;
            case FrameTempSensor://温度传感器
                t = 0xa1;
                p = 0x13;
                break;
            case FrameLineBeacon://LINE beacon
                t = 0xa1;
                p = 0x14;
                break;
            case FrameSixAxis://六轴传感器
                t = 0xa1;
                p = 0x15;
                break;
            case FrameMAG://磁力计传感器
                t = 0xa1;
                p = 0x16;
                break;
            case FrameAP://气压传感器
                t = 0xa1;
                p = 0x17;
                break;
            case FrameVibration://振动传感器
                t = 0xa1;
                p = 0x18;
                break;
            case FramePhotoresistance://光敏电阻传感器
                t = 0xa1;
                p = 0x19;
                break;
            case FrameTamperProof://防拆帧
                t = 0xa1;
                p = 0x20;
                break;
            case FrameLeakage://漏水传感器
                t = 0xa1;
                p = 0x21;
                break;
            case FrameGInfo://A1 G样式
                t = 0xa1;
                p = 0x22;
                break;
            case FrameAutoclaveCycles://灭菌次数传感器
                t = 0xa1;
                p = 0x24;
                break;
            default:
                break;
        }

        // The first two header bytes are 0, leaving only the frame code and sub-type.
        // FrameHTSensor, for example, gives 00 00 A1 01.
        return new byte[]{0x00, 0x00, (byte) t, (byte) p};
    }

    /**
     * 根据信号强度估算距离.
     *
     * @param rssi 信号强度
     * @return 该蓝牙信号的距离
     */
    public static double calculateAccuracy(int rssi) {
        // An RSSI of 0 is treated as "no reading", and -1.0 marks that the distance could not be
        // estimated.
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        // -55 serves as the reference RSSI at which the ratio is 1. Below a ratio of 1 (a stronger
        // signal), the distance is ratio^10: -44 gives 0.8^10 ≈ 0.107, which rounds to 0.11.
        double ratio = rssi * 1.0 / -55;
        if (ratio < 1.0) {
            return changeTwoDecimal_f(Math.pow(ratio, 10));
        } else {
            // At or above a ratio of 1, a power curve is used instead. RSSI -55 gives 0.89976 +
            // 0.111 ≈ 1.01, and -66 gives a ratio of 1.2 and about 3.78.
            double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return changeTwoDecimal_f(accuracy);
        }
    }

    /**
     * 判断a,b值是否超出范围
     *
     * @param a major
     * @param b minor
     * @return 均在0~65535之间时返回true
     */
    public static boolean checkMajorMinor(int a, int b) {
        // Both limits are inclusive, so 0 and 65535 pass and -1 or 65536 fail. The range is what
        // fits the two bytes each value gets in the iBeacon and AltBeacon packets.
        if (a >= 0 && b >= 0 && b <= 0xffff && a <= 0xffff) {
            return true;
        }
        return false;
    }

    public static boolean checkIntNumber(String number) {
        // Accepts 1 to 5 decimal digits and nothing else. Only the digit count is checked, so
        // "99999" passes and "-1" or "" fail.
        Pattern pattern = Pattern.compile("^\\d{1,5}$");
        Matcher matcher = pattern.matcher(number);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkUuid(String uuid) {
        // Requires exactly 32 hex digits without hyphens: the 16 bytes that fill the UUID part of
        // the iBeacon and AltBeacon packets.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{32}$");
        Matcher matcher = pattern.matcher(uuid);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkUrl(String url) {
        // Allows only letters, digits, ':', '.' and '/'. URLs with '-', '?', '=' or '%' are
        // rejected.
        Pattern pattern = Pattern.compile("^[a-zA-Z0-9\\:\\.\\/]+$");
        Matcher matcher = pattern.matcher(url);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkNamespaceId(String namespaceId) {
        // 20 hex digits make the 10 bytes that buildNewUidSlotData writes at offsets 4 to 13.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{20}$");
        Matcher matcher = pattern.matcher(namespaceId);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkInstanceId(String instanceId) {
        // 12 hex digits make the 6 bytes that buildNewUidSlotData writes at offsets 14 to 19.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{12}$");
        Matcher matcher = pattern.matcher(instanceId);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }


    public static byte[] buildNewUrlSlotData(String url) {
        // The packet has 19 bytes: the encoded URL from offset 0 and a trailing byte at index 18.
        byte[] slot = new byte[16 + 3];//构建一帧
        byte[] encodeUrl = URLEncodeDecoder.encodeUri(url);
        // If the encoding ends in an expansion byte, that byte is moved out of the body into index
        // 18. Otherwise index 18 holds 0xFF, and the whole encoding goes into the body.
        byte finalByte = encodeUrl[encodeUrl.length - 1];
        if (URLEncodeDecoder.hasExpansion(finalByte)) {
            Tools.rewriteBytes(slot, 0, encodeUrl.length - 1, encodeUrl);
            slot[18] = encodeUrl[encodeUrl.length - 1];
        } else {
            Tools.rewriteBytes(slot, 0, encodeUrl.length, encodeUrl);
            slot[18] = (byte) 255;
        }
        return slot;
    }

    public static byte[] buildNewUidSlotData(String namespaceId, String instanceId) {
        byte[] slot = new byte[16 + 4];//构建一帧
        // The header is 00 10 00 FF. The second byte, 0x10, equals the 16 bytes of namespace plus
        // instance that follow.
        slot[0] = 0x00;
        slot[1] = 0x10;
        slot[2] = 0x00;
        slot[3] = (byte) 0xff;
        // Only the length is checked here. An id of the wrong length is skipped, and its bytes
        // stay 0, so callers should validate with checkNamespaceId and checkInstanceId first.
        if (namespaceId != null && namespaceId.length() == 20) {
            slot = Tools.rewriteBytes(slot, 4, 10, Tools.toByteArray(namespaceId));
        }
        if (instanceId != null && instanceId.length() == 12) {
            slot = Tools.rewriteBytes(slot, 14, 6, Tools.toByteArray(instanceId));
        }
        return slot;
    }

    public static byte[] buildNewTlmSlotData() {
        // A fixed TLM request, equal to buildNewDynamicSlotData(FrameTLM).
        byte[] slot = new byte[4];
        slot[0] = 0x00;
        slot[1] = 0x00;
        slot[2] = 0x20;
        slot[3] = 0x00;
        return slot;

    }

    public static byte[] buildNewHTSlotData() {
        // A fixed humidity-and-temperature sensor request: frame A1, sub-type 01.
        byte[] slot = new byte[4];
        slot[0] = 0x00;
        slot[1] = 0x00;
        slot[2] = (byte) 0xa1;
        slot[3] = 0x01;
        return slot;

    }

    public static byte[] buildNewDeviceInfoSlotData() {
        // A fixed device-info request: frame A1, sub-type 08. buildNewDynamicSlotData has no case
        // for this type.
        byte[] slot = new byte[4];
        slot[0] = 0x00;
        slot[1] = 0x00;
        slot[2] = (byte) 0xa1;
        slot[3] = 0x08;
        return slot;

    }


    public static byte[][] buildNewiBeaconSlotData(String uuid, int major, int minor, int txPower) {
        // The iBeacon settings are split into two packets, using the header scheme of
        // buildMultiPackageSlotData.
        byte[][] slot = new byte[2][];
        slot[0] = new byte[16 + 4];//构建一帧
        // Header byte 0 is 0x80: the top bit is set, the "last" bit is clear, and the index is 0.
        // Byte 1 is the payload length, 0x10 = 16 UUID bytes. Byte 2, A0, is the iBeacon frame
        // code.
        slot[0][0] = (byte) 0x80;
        slot[0][1] = (byte) 0x10;
        slot[0][2] = (byte) 0xa0;
        slot[0][3] = (byte) 0xff;
        // Hyphens are removed, so formatted and plain UUIDs both give 16 bytes.
        byte[] uuidBytes = Tools.toByteArray(uuid.replaceAll("-", ""));
        Tools.rewriteBytes(slot[0], 4, uuidBytes.length, uuidBytes);
        slot[1] = new byte[1 + 8];
        // Header byte 0 is 0xC1: the top bit and the "last" bit are set, and the index is 1. Byte
        // 1, 0x05, covers major (2 bytes), minor (2 bytes) and txPower (1 byte).
        slot[1][0] = (byte) 0xc1;
        slot[1][1] = (byte) 0x05;
        slot[1][2] = (byte) 0xa0;
        slot[1][3] = (byte) 0xff;
        // Major and minor are written big-endian. For example, major 1000 = 0x03E8 gives 03 E8.
        // Values over 0xFFFF lose their upper bits, so check them with checkMajorMinor first.
        slot[1][4] = (byte) (major >> 8 & 0xff);
        slot[1][5] = (byte) (major & 0xff);
        slot[1][6] = (byte) (minor >> 8 & 0xff);
        slot[1][7] = (byte) (minor & 0xff);

        // txPower keeps only its low 8 bits as a signed byte, so -59 is written as 0xC5.
        slot[1][8] = (byte) txPower;
        return slot;

    }

    public static byte[][] buildNewAltBeaconSlotData(String uuid, int major, int minor, int txPower) {
        // Same layout as buildNewiBeaconSlotData, except that the frame code in byte 2 of both
        // packets is A2, which getConnectedFrameType reads back as AltBeacon.
        byte[][] slot = new byte[2][];
        slot[0] = new byte[16 + 4];//构建一帧
        slot[0][0] = (byte) 0x80;
        slot[0][1] = (byte) 0x10;
        slot[0][2] = (byte) 0xa2;
        slot[0][3] = (byte) 0xff;
        byte[] uuidBytes = Tools.toByteArray(uuid.replaceAll("-", ""));
        Tools.rewriteBytes(slot[0], 4, uuidBytes.length, uuidBytes);
        slot[1] = new byte[1 + 8];
        slot[1][0] = (byte) 0xc1;
        slot[1][1] = (byte) 0x05;
        slot[1][2] = (byte) 0xa2;
        slot[1][3] = (byte) 0xff;
        slot[1][4] = (byte) (major >> 8 & 0xff);
        slot[1][5] = (byte) (major & 0xff);
        slot[1][6] = (byte) (minor >> 8 & 0xff);
        slot[1][7] = (byte) (minor & 0xff);

        slot[1][8] = (byte) txPower;
        return slot;

    }

    /**
     * 构建LINE beacon的两帧写入数据，不足部分以随机数填充.
     *
     * @param hwid      hwid
     * @param vendorKey vendor key
     * @param lotKey    lot key
     * @return 两帧数据
     */
    public static byte[][] buildNewlineBeaconSlotData(String hwid, String vendorKey, String lotKey) {
        // Each of the two packets has a 4-byte header and a 12-byte body, with frame code 0x29 in
        // byte 2.
        byte[][] slot = new byte[2][];
        slot[0] = new byte[16];
        slot[0][0] = 0x00;
        slot[0][1] = 0x0b;
        slot[0][2] = 0x29;
        slot[0][3] = 0x00;
        // With checked input, hwid gives 5 bytes and vendorKey 4. The 3 random bytes bring the
        // body to exactly 12, filling offsets 4 to 15.
        byte[] firstBytes = Tools.byteMerger(Tools.byteMerger(Tools.toByteArray(hwid), Tools.toByteArray(vendorKey)),
                Tools.ranDomBytes(3));
        Tools.rewriteBytes(slot[0], 4, firstBytes.length, firstBytes);
        slot[1] = new byte[16];
        slot[1][0] = 0x00;
        slot[1][1] = 0x0a;
        slot[1][2] = 0x29;
        slot[1][3] = 0x02;
        // lotKey gives 8 bytes, and 4 random bytes bring the body to 12.
        byte[] secondBytes = Tools.byteMerger(Tools.toByteArray(lotKey), Tools.ranDomBytes(4));
        Tools.rewriteBytes(slot[1], 4, secondBytes.length, secondBytes);
        return slot;
    }

    /**
     * 构建读取LINE beacon数据的两帧指令.
     *
     * @return 两帧数据
     */
    public static byte[][] readlineBeaconSlotData() {
        // Byte 3 is 01 in the first packet and 03 in the second, while the write packets use 00
        // and 02.
        byte[][] slot = new byte[2][];
        slot[0] = new byte[16];
        slot[0][0] = 0x00;
        slot[0][1] = 0x02;
        slot[0][2] = 0x29;
        slot[0][3] = 0x01;
        // 两帧使用同一组随机数
        byte[] randomBytes = Tools.ranDomBytes(12);
        Tools.rewriteBytes(slot[0], 4, randomBytes.length, randomBytes);
        slot[1] = new byte[16];
        slot[1][0] = 0x00;
        slot[1][1] = 0x02;
        slot[1][2] = 0x29;
        slot[1][3] = 0x03;
        Tools.rewriteBytes(slot[1], 4, randomBytes.length, randomBytes);
        return slot;
    }

    /**
     * 设置时区
     *
     * @return 时区设置指令
     */
    public static byte[] setTimeZone() {
        // getOffset at the current time includes daylight saving, so the value sent follows
        // today's rule.
        TimeZone timeZone = TimeZone.getDefault();
        int offset = timeZone.getOffset(System.currentTimeMillis());
        // The offset is split into whole hours and leftover minutes, then turned back into
        // seconds, which drops any sub-minute part. For UTC+5:30, 19,800,000 ms gives th = 5, tm =
        // 30 and 19800 seconds. For UTC-3:30, Java's % keeps the sign, giving -3, -30 and -12600.
        int th = offset / (60 * 60 * 1000);
        int tm = (offset % (60 * 60 * 1000)) / (60 * 1000);
        int offsetSeconds = th * 3600 + tm * 60;
        byte[] BytesTimeZone = new byte[16];
        BytesTimeZone[0] = (byte) 0x00;
        BytesTimeZone[1] = (byte) 0x05;
        BytesTimeZone[2] = (byte) 0x3a;
        // The offset bytes and 9 random bytes are written from offset 3, after the 00 05 3A
        // header.
        byte[] timeZoneBytes = Tools.intToBytes(offsetSeconds);
        byte[] bytesAppend = Tools.ranDomBytes(9);
        byte[] bytesTimeZone = Tools.byteMerger(timeZoneBytes, bytesAppend);
        Tools.rewriteBytes(BytesTimeZone, 3, bytesTimeZone.length, bytesTimeZone);
        Log.e("liuliu", "设置的时区 " + Arrays.toString(BytesTimeZone));
        return BytesTimeZone;
    }

    //设置振动时间一
    public static byte[] setVibrationTime1(
            String startTime,
            String endTime,
            int countTime) {
        // Times must be "H:mm" text. A missing ':' throws ArrayIndexOutOfBoundsException, and
        // non-digits throw NumberFormatException. Seconds past midnight: "08:30" gives 8*3600 +
        // 30*60 = 30600.
        String[] startParts = startTime.split(":");
        String[] endParts = endTime.split(":");
        int st = Integer.parseInt(startParts[0]) * 3600 + Integer.parseInt(startParts[1]) * 60;
        int et = Integer.parseInt(endParts[0]) * 3600 + Integer.parseInt(endParts[1]) * 60;
        byte[] command = new byte[16];
        command[0] = (byte) 0x00;
        command[1] = (byte) 0x0a;
        command[2] = (byte) 0x3b;
        // countTime keeps only its low 8 bits.
        command[3] = (byte) countTime;
        byte[] bytesAppend = Tools.ranDomBytes(4);
        // Start seconds, then end seconds, then 4 random bytes, written from offset 4.
        byte[] time = Tools.byteMerger(Tools.intToBytes(st), Tools.intToBytes(et));
        byte[] bytesTime = Tools.byteMerger(time, bytesAppend);
        Tools.rewriteBytes(command, 4, bytesTime.length, bytesTime);
        return command;

    }

    //设置振动时间二
    public static byte[] setVibrationTime2(
            String startTime,
            String endTime,
            int countTime) {
        // Same as setVibrationTime1 except that the command byte at index 2 is 0x3D.
        String[] startParts = startTime.split(":");
        String[] endParts = endTime.split(":");
        int st = Integer.parseInt(startParts[0]) * 3600 + Integer.parseInt(startParts[1]) * 60;
        int et = Integer.parseInt(endParts[0]) * 3600 + Integer.parseInt(endParts[1]) * 60;
        byte[] command = new byte[16];
        command[0] = (byte) 0x00;
        command[1] = (byte) 0x0a;
        command[2] = (byte) 0x3d;
        command[3] = (byte) countTime;
        byte[] bytesAppend = Tools.ranDomBytes(4);
        byte[] time = Tools.byteMerger(Tools.intToBytes(st), Tools.intToBytes(et));
        byte[] bytesTime = Tools.byteMerger(time, bytesAppend);
        Tools.rewriteBytes(command, 4, bytesTime.length, bytesTime);
        return command;
    }

    //设置振动时间三
    public static byte[] setVibrationTime3(
            String startTime,
            String endTime,
            int countTime) {
        // Same as setVibrationTime1 except that the command byte at index 2 is 0x3F.
        String[] startParts = startTime.split(":");
        String[] endParts = endTime.split(":");
        int st = Integer.parseInt(startParts[0]) * 3600 + Integer.parseInt(startParts[1]) * 60;
        int et = Integer.parseInt(endParts[0]) * 3600 + Integer.parseInt(endParts[1]) * 60;
        byte[] command = new byte[16];
        command[0] = (byte) 0x00;
        command[1] = (byte) 0x0a;
        command[2] = (byte) 0x3f;
        command[3] = (byte) countTime;
        byte[] bytesAppend = Tools.ranDomBytes(4);
        byte[] time = Tools.byteMerger(Tools.intToBytes(st), Tools.intToBytes(et));
        byte[] bytesTime = Tools.byteMerger(time, bytesAppend);
        Tools.rewriteBytes(command, 4, bytesTime.length, bytesTime);
        return command;
    }

    /**
     * 构建超过默认长度的slot数据，每包最多16字节数据.
     *
     * @param data 数据源
     * @param type 每包的字节2
     * @param byte3 每包的字节3
     * @return 分包后的数据
     */
    public static byte[][] buildMultiPackageSlotData(byte[] data, byte type, byte byte3) {
        // The package count is the length divided by 16, rounded up. For 40 bytes, that is 2 full
        // packages plus one of 8 bytes, 3 in all. Empty data gives an empty array.
        int packageCount = data.length / 16;
        byte[][] slot;
        int subPakage = data.length%16;
        if (subPakage>0) {
            slot = new byte[packageCount + 1][];
        } else {
            slot = new byte[packageCount][];
        }
        for (int i = 0; i < slot.length; i++) {
            // Every package except the last is 20 bytes, 4 header plus 16 data. The last is sized
            // to its remaining data: 12 bytes for the 40-byte example.
            if (i == slot.length - 1) {
                slot[i] = new byte[data.length - i * 16 + 4];
            } else {
                slot[i] = new byte[20];
            }
            // Header byte 0 is built as 8 binary digits: '1', then '1' only for the last package,
            // then the index padded to 6 bits. For the 40-byte example, that gives 0x80, 0x81 and
            // 0xC2.
            String binaryIndex = Integer.toString(i, 2);
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("1");
            if (i == slot.length - 1) {
                stringBuilder.append("1");
            } else {
                stringBuilder.append("0");
            }
            // Indexes above 63 need more than six bits, so the string grows past 8 characters, and
            // decodeBinaryString returns 0 for it.
            for (int j = 0; j < 6 - binaryIndex.length(); j++) {
                stringBuilder.append("0");
            }
            stringBuilder.append(binaryIndex);
            slot[i][0] = decodeBinaryString(stringBuilder.toString());
            if (i == slot.length - 1) {
                // Byte 1 holds the payload length: 16 for full packages and the bytes left for the
                // last one (16 again when the data is a multiple of 16).
                slot[i][1] = (byte) (data.length - i * 16);
            } else {
                // Full packages always carry 16 data bytes.
                slot[i][1] = (byte) 16;
            }
            // Bytes 2 and 3 are copied unchanged into every package.
            slot[i][2] = type;
            slot[i][3] = byte3;
            byte[] chunk;
            if (i == slot.length - 1) {
                // Each package takes its own 16-byte slice of data, and the last takes whatever
                // remains.
                chunk = Arrays.copyOfRange(data, i * 16, data.length);
                Tools.rewriteBytes(slot[i], 4, slot[i].length - 4, chunk);
            } else {
                chunk = Arrays.copyOfRange(data, i * 16, (i + 1) * 16);
                Tools.rewriteBytes(slot[i], 4, slot[i].length - 4, chunk);
            }

        }
        return slot;
    }


    /**
     * 二进制字符串转byte.
     *
     * @param binaryIndexString 4位或8位二进制字符串
     * @return 返回二进制字符串代表的byte字节
     */
    public static byte decodeBinaryString(String binaryIndexString) {
        // Null input, or any length other than 4 or 8, gives 0.
        if (binaryIndexString == null)
            return 0;
        int len = binaryIndexString.length();
        if (len == 4 || len == 8) {
            // An 8-digit string whose first digit is not '0' would be above 127. Subtracting 256
            // gives the same signed byte, for example "11000010" = 194 - 256 = -62 = 0xC2.
            // Characters other than 0 and 1 make parseInt throw NumberFormatException.
            if (len == 8 && binaryIndexString.charAt(0) != '0') {
                return (byte) (Integer.parseInt(binaryIndexString, 2) - 256);
            } else {
                return (byte) Integer.parseInt(binaryIndexString, 2);
            }
        }
        return 0;
    }

    public static boolean checkIsNull(String m, String n, String i) {

        // Returns true only when all three strings are non-null and non-empty. TextUtils.isEmpty
        // counts both null and "" as empty.
        if (TextUtils.isEmpty(m) || TextUtils.isEmpty(n) || TextUtils.isEmpty(i)) {
            return false;
        }
        return true;
    }

    public static boolean checkHwid(String hwid) {
        // 10 hex digits make the 5-byte hwid that buildNewlineBeaconSlotData expects.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{10}$");
        Matcher matcher = pattern.matcher(hwid);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkVendorKey(String vendorKey) {
        // 8 hex digits make the 4-byte vendor key, which leaves room for 3 random bytes in the
        // first LINE packet.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{8}$");
        Matcher matcher = pattern.matcher(vendorKey);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkLotKey(String lotKey) {
        // 16 hex digits make the 8-byte lot key, which leaves room for 4 random bytes in the
        // second LINE packet.
        Pattern pattern = Pattern.compile("^[a-fA-F0-9]{16}$");
        Matcher matcher = pattern.matcher(lotKey);
        if (matcher.matches()) {
            return true;
        } else {
            return false;
        }
    }


}
