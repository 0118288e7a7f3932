/*
 * Static helpers for the beacon SDK: they classify scanned advertisements and connected-mode slot
 * bytes into FrameType values, build the byte arrays written to slots, check user-entered
 * identifiers with regexes and create a frame object for each type. getFrameType works on the hex
 * serviceData that Tools.decodeAdvData extracts, while getConnectedFrameType works on the leading
 * bytes of raw slot data. Most slot builders start with a four-byte header: a packet control byte,
 * a payload length, then the two type bytes that getConnectedFrameType matches.
 * buildMultiPackageSlotData applies the same header to payloads split into 16-byte chunks.
 */
package com.melrelix.beaconplus.sdk.Utils;

import android.text.TextUtils;
import android.util.Log;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class FrameUtils {

    /**
     * Estimates distance from RSSI. Zero is treated as unknown and gives -1.0; every other value
     * goes through the ratio rssi / -55 and is rounded to two decimals.
     */
    public static double calculateAccuracy(int rssi) {
        if (rssi == 0) {
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        // For example, -40 gives a ratio of about 0.727, -55 gives exactly 1.0 and -70 gives about
        // 1.273.
        double ratio = rssi * 1.0 / -55;
        if (ratio < 1.0) {
            // Ratios below 1 use ratio^10. For -40 that is about 0.0414, which rounds to 0.04.
            return changeTwoDecimal_f(Math.pow(ratio, 10));
        }
        else {
            // For -55 this is 0.89976 + 0.111 = 1.01076, which rounds to 1.01. For -70 it is about
            // 0.89976 * 6.419 + 0.111 = 5.887, which rounds to 5.89.
            double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
            return changeTwoDecimal_f(accuracy);
        }
    }

    public static double changeTwoDecimal_f(double f){
        // Math.round on f*100 rounds half up to the nearest hundredth; for example, 1.01076
        // becomes 101 / 100.0 = 1.01.
        double f1 = Math. round(f*100) / 100.0;
        //四舍五入
        String str = f1+"";
        int index = str.indexOf('.');

        if(index < 0){

            index = str.length();
            str = str +'.';
        }

        while(str.length() <= index + 2){//保留小数点后几位

            str = str+'0';
        }

        return Double.parseDouble(str);

    }

    public static String formatUUID(String uuid) {
        // Strings shorter than 32 characters are returned unchanged. Longer ones keep only the
        // first 32 characters, split 8-4-4-4-12; for example, "0123456789ABCDEF0123456789ABCDEF"
        // becomes "01234567-89AB-CDEF-0123-456789ABCDEF".
        if (uuid.length() < 32) {
            return uuid;
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(uuid.substring(0, 8));
            builder.append("-");
            builder.append(uuid.substring(8, 12));
            builder.append("-");
            builder.append(uuid.substring(12, 16));
            builder.append("-");
            builder.append(uuid.substring(16, 20));
            builder.append("-");
            builder.append(uuid.substring(20, 32));

            return builder.toString();
        }
    }

    /**
     * The checks run in a fixed order: the config pattern, then serviceData prefixes, then the
     * iBeacon rule, with FrameUnknown when nothing matches. A prefix match wins over the iBeacon
     * rule, even for 44-character serviceData.
     */
    public static FrameType getFrameType(byte[] scanRecord) {
        JSONObject result = Tools.decodeAdvData(scanRecord);
        if (result == null) {
            return FrameType.FrameUnknown;
        }

        String serviceDataHexString = result.optString("serviceData");
        String manufacturerDataHexString = result.optString("manufacturerData");

        Log.e("frameUtils","serviceData "+serviceDataHexString);
        Log.e("frameUtils","manufacturerData "+manufacturerDataHexString);

        // The config type is recognised only when there is no service data and exactly two service
        // UUIDs appear, in this order.
        if (serviceDataHexString == null || serviceDataHexString.equals("")) {
            JSONArray serviceUUIDs = result.optJSONArray("serviceUUIDs");
            if (serviceUUIDs != null
                    && serviceUUIDs.length() == 2
                    && serviceUUIDs.optString(0).equals("AAFE")
                    && serviceUUIDs.optString(1).equals("9ECADC240EE5A9E093F304820100287F")) {
                return FrameType.FrameConfig;
            }
        }

        // Requiring more than 8 characters keeps every substring below up to index 8 in range.
        if (serviceDataHexString != null && serviceDataHexString.length() > 8) {
            // Under "AAFE", characters 4-6 pick the type: 00 is UID and 10 is URL, while 20 counts
            // as TLM only when characters 6-8 are 00. Any other value falls through to the iBeacon
            // check.
            if (serviceDataHexString.startsWith("AAFE")) {
                if ("00".equals(serviceDataHexString.substring(4, 6))) {
                    return FrameType.FrameUID;
                } else if ("10".equals(serviceDataHexString.substring(4, 6))) {
                    return FrameType.FrameURL;
                } else if ("20".equals(serviceDataHexString.substring(4, 6))) {
                    if ("00".equals(serviceDataHexString.substring(6, 8))) {
                        return FrameType.FrameTLM;
                    }
                }
            }else if(serviceDataHexString.startsWith("E1FF")){
                // Under "E1FF", characters 4-6 must be A1, and characters 6-8 then select the
                // sensor, OTA or device-info type. A subtype not listed here falls through to the
                // iBeacon check.
                if ("A1".equals(serviceDataHexString.substring(4, 6))) {
                    String nor=serviceDataHexString.substring(6, 8);
                    Log.e("frameUtils1","nor "+Integer.parseInt(nor,16));
                    if ("01".equals(serviceDataHexString.substring(6, 8))) {
                        Log.e("frameUtils1","ht "+serviceDataHexString.substring(6, 8));
                        return FrameType.FrameHTSensor;
                    }else if ("03".equals(serviceDataHexString.substring(6, 8))) {
                        Log.e("frameUtils1"," acc "+serviceDataHexString.substring(6, 8));
                        return FrameType.FrameAccSensor;
                    }else if ("05".equals(serviceDataHexString.substring(6, 8))) {
                        Log.e("frameUtils1"," light "+serviceDataHexString.substring(6, 8));
                        return FrameType.FrameLightSensor;
                    }else if ("07".equals(serviceDataHexString.substring(6, 8))) {
                        Log.e("frameUtils1"," ota "+serviceDataHexString.substring(6, 8));
                        return FrameType.FrameOTA;
                    }else if ("08".equals(serviceDataHexString.substring(6, 8))) {
                        Log.e("frameUtils1"," info "+serviceDataHexString.substring(6, 8));
                        return FrameType.FrameDeviceInfo;
                    }else if ("10".equals(serviceDataHexString.substring(6, 8))) {
                        Log.e("frameUtils1"," sensor "+serviceDataHexString.substring(6, 8));
                        return FrameType.FrameForceSensor;
                    }else if ("11".equals(serviceDataHexString.substring(6, 8))) {
                        Log.e("frameUtils1"," pir "+serviceDataHexString.substring(6, 8));
                        return FrameType.FramePIRSensor;
                    }else if ("12".equals(serviceDataHexString.substring(6, 8))) {
                        Log.e("frameUtils1"," tvo "+serviceDataHexString.substring(6, 8));
                        return FrameType.FrameTVOCSensor;
                    }else if ("13".equals(serviceDataHexString.substring(6, 8))) {
                        Log.e("frameUtils1"," temp "+serviceDataHexString.substring(6, 8));
                        return FrameType.FrameTempSensor;
                    }
                }
            }else if(serviceDataHexString.startsWith("6FFE")){
                // LineBeacon is matched on the "6FFE" prefix alone, without looking at later
                // bytes.
                return  FrameType.FrameLineBeacon;
            }
        }

        // Reached when serviceData is empty or matched no prefix above.
        JSONArray serviceUuids = result.optJSONArray("serviceUUIDs");
        if (serviceUuids == null) {
            return FrameType.FrameUnknown;
        }
        for (int i = 0; i < serviceUuids.length(); i++) {
            String serviceUuid = serviceUuids.optString(i);
            // F1FF together with serviceData of exactly 44 hex characters is the same iBeacon test
            // that MTFrameHandler.handleAdvData applies before using the data.
            if ("F1FF".equals(serviceUuid)) {
                if (serviceDataHexString != null && serviceDataHexString.length() == 44) {
                    return FrameType.FrameiBeacon;
                }
            }
        }

        return FrameType.FrameUnknown;
    }

    /**
     * Produces a header-only slot of 00 00 followed by the type bytes, which are the same pairs
     * getConnectedFrameType maps back; for example, FrameHTSensor gives 00 00 A1 01. Types not
     * listed here, including UID, URL, iBeacon and DeviceInfo, give 00 00 00 00.
     */
    public static byte[] buildNewDynamicSlotData(FrameType frameType) {
        int b1 = 0;
        int b2 = 0;
        switch (frameType) {
            case FrameAccSensor:
                b1 = 0xa1;
                b2 = 0x03;
                break;

            case FrameHTSensor:
                b1 = 0xa1;
                b2 = 0x01;
                break;
            case FrameLightSensor:
                b1 = 0xa1;
                b2 = 0x05;
                break;
            case FrameTLM:
                b1 = 0x20;
                b2 = 0x00;
                break;
            case FrameForceSensor:
                b1 = 0xa1;
                b2 = 0x10;
                break;
            case FramePIRSensor:
                b1 = 0xa1;
                b2 = 0x11;
                break;
            case FrameTVOCSensor:
                b1 = 0xa1;
                b2 = 0x12;
                break;
            case FrameTempSensor:
                b1 = 0xa1;
                b2 = 0x13;
                break;
            case FrameLineBeacon:
                b1 = 0xa1;
                b2 = 0x14;
                break;
        }
        byte[] data = new byte[4];
        data[0] = 0x00;
        data[1] = 0x00;
        data[2] = (byte) b1;
        data[3] = (byte) b2;

        return data;
    }

    /**
     * Reads the type from the first one or two bytes of slot data as hex text. This mapping
     * differs from the scan side: LineBeacon is A1 14 here, and there is no OTA entry.
     */
    public static FrameType getConnectedFrameType(byte[] mBytes) {

        String mData = Tools.bytesToHexString(mBytes);
        if (mData.startsWith("A0")) {
            return FrameType.FrameiBeacon;
        } else if (mData.startsWith("00")) {
            return FrameType.FrameUID;
        } else if (mData.startsWith("10")) {
            return FrameType.FrameURL;
        } else if (mData.startsWith("20")) {
            // A leading 20 is TLM only when the next byte is 00; otherwise the result is
            // FrameUnknown.
            String dataType = mData.substring(2, 4);
            if (dataType.equals("00")) {
                return FrameType.FrameTLM;
            }
        } else if (mData.startsWith("A1")) {
            String dataType = mData.substring(2, 4);
            if (dataType.equals("08")) {
                return FrameType.FrameDeviceInfo;
            } else if (dataType.equals("01")) {
                return FrameType.FrameHTSensor;
            } else if (dataType.equals("03")) {
                return FrameType.FrameAccSensor;
            } else if (dataType.equals("05")) {
                return FrameType.FrameLightSensor;
            } else if (dataType.equals("10")) {
                return FrameType.FrameForceSensor;
            } else if (dataType.equals("11")) {
                return FrameType.FramePIRSensor;
            } else if (dataType.equals("12")) {
                return FrameType.FrameTVOCSensor;
            } else if (dataType.equals("13")) {
                return FrameType.FrameTempSensor;
            } else if (dataType.equals("14")) {
                return FrameType.FrameLineBeacon;
            }
        }

        return FrameType.FrameUnknown;
    }

    /**
     * Builds a 20-byte UID slot. Header byte 1 is 0x10 = 16, which is the 10 namespace bytes plus
     * the 6 instance bytes.
     */
    public static byte[] buildNewUidSlotData(String nid, String bid) {
        byte slotBytes[] = new byte[20];
        slotBytes[0] = 0x00;
        slotBytes[1] = 0x10;
        slotBytes[2] = 0x00;
        slotBytes[3] = (byte) 0xff;
        // The namespace is written only when it is exactly 20 hex characters (10 bytes at offsets
        // 4-13); otherwise those bytes stay zero.
        if (nid != null && nid.length() == 20)
            slotBytes = Tools.rewriteBytes(slotBytes, 4, 10, Tools.toByteArray(nid));

        // The instance is written only when it is exactly 12 hex characters (6 bytes at offsets
        // 14-19); otherwise those bytes stay zero.
        if (bid != null && bid.length() == 12)
            slotBytes = Tools.rewriteBytes(slotBytes, 14, 6, Tools.toByteArray(bid));

        return slotBytes;
    }

    /**
     * Builds a 19-byte URL slot with no four-byte header: the encoded URL at the front and a
     * marker in the last byte.
     */
    public static byte[] buildNewUrlSlotData(String url) {
        byte[] slotBytes = new byte[19];
        byte[] rawData = URLEncodeDecoder.encodeUri(url);
        // When hasExpansion accepts the last encoded byte, that byte is moved to slot byte 18 and
        // the others are written from offset 0. Otherwise every encoded byte is written and byte
        // 18 becomes 0xff.
        if (URLEncodeDecoder.hasExpansion(rawData[rawData.length - 1])) {
            Tools.rewriteBytes(slotBytes, 0, rawData.length - 1, rawData);
            slotBytes[slotBytes.length - 1] = rawData[rawData.length - 1];
        } else {
            Tools.rewriteBytes(slotBytes, 0, rawData.length, rawData);
            slotBytes[slotBytes.length - 1] = (byte) 0xff;
        }

        return slotBytes;
    }

    /**
     * Each of these three returns a fixed header-only slot; its type bytes (20 00, A1 01, A1 08)
     * match the ones getConnectedFrameType recognises.
     */
    public static byte[] buildNewTlmSlotData() {
        byte[] slotData = {0x00, 0x00, 0x20, 0x00};
        return slotData;
    }

    public static byte[] buildNewHTSlotData() {
        byte[] slotData = {0x00, 0x00, (byte) 0xa1, 0x01};
        return slotData;
    }

    public static byte[] buildNewDeviceInfoSlotData() {
        byte[] slotData = {0x00, 0x00, (byte) 0xa1, 0x08};
        return slotData;
    }

    /**
     * Returns two packets in the multi-package header format, so the UUID and the numeric fields
     * are sent as separate writes.
     */
    public static byte[][] buildNewiBeaconSlotData(String uuid, int major, int minor, int power) {
        byte[] slot1 = new byte[20];
        // 0x80 is binary 10000000: multi-package bit set, not last, index 0. The next byte, 0x10,
        // is the 16 UUID bytes that follow.
        slot1[0] = (byte) 0x80;
        slot1[1] = 0x10;
        slot1[2] = (byte) 0xa0;
        slot1[3] = (byte) 0xff;

        // Hyphens are removed, so both the formatted and the plain 32-hex-character UUID give 16
        // bytes at offsets 4-19.
        byte[] uuidBytes = Tools.toByteArray(uuid.replaceAll("-", ""));
        Tools.rewriteBytes(slot1, 4, uuidBytes.length, uuidBytes);

        byte[] slot2 = new byte[9];
        // 0xc1 is binary 11000001: the last packet, index 1. The next byte, 0x05, counts the five
        // bytes that follow: major, minor and power.
        slot2[0] = (byte) 0xc1;
        slot2[1] = 0x05;
        slot2[2] = (byte) 0xa0;
        slot2[3] = (byte) 0xff;
        // Major and minor are stored big-endian in two bytes each; for example, major 258 becomes
        // 01 02. checkMajorMinor limits them to this range.
        slot2[4] = (byte) (major >> 8 & 0xff);
        slot2[5] = (byte) (major & 0xff);
        slot2[6] = (byte) (minor >> 8 & 0xff);
        slot2[7] = (byte) (minor & 0xff);
        // The cast keeps the low 8 bits, so a power of -59 is stored as 0xC5.
        slot2[8] = (byte) power;

        byte[][] slotData = {slot1, slot2};
        return slotData;
    }
    /**
     * Returns two 16-byte packets with type byte 0x29, told apart by the fourth header byte (00
     * and 02). Because each packet has room for 12 bytes after its header, the merged data must
     * fit in 12 bytes.
     */
    public static byte[][] buildNewlineBeaconSlotData(String blid,String tpid,String psw) {
        byte[][] slotData=new byte[2][];

        byte[] slot1= new byte[16];
        slot1[0]=0x00;
        slot1[1]=0x0B;
        slot1[2]=0x29;
        slot1[3]=0x00;
        // blid and tpid are followed by 3 random bytes, so each call produces different slot
        // contents.
        byte[] data1=Tools.byteMerger(Tools.byteMerger(Tools.toByteArray(blid),Tools.toByteArray(tpid)),Tools.ranDomBytes(3));
        Tools.rewriteBytes(slot1, 4, data1.length, data1);
        slotData[0]=slot1;

        byte[] slot2= new byte[16];
        slot2[0]=0x00;
        slot2[1]=0x0a;
        slot2[2]=0x29;
        slot2[3]=0x02;
        // The password bytes are followed by 4 random bytes.
        byte[] data2=Tools.byteMerger(Tools.toByteArray(psw),Tools.ranDomBytes(4));
        Tools.rewriteBytes(slot2, 4, data2.length, data2);
        slotData[1]=slot2;

        return slotData;
    }
    /**
     * Returns two read packets, with sub-bytes 01 and 03, that carry the same 12 random bytes.
     */
    public static byte[][] readlineBeaconSlotData() {
        byte[][] slotData=new byte[2][];

        byte[] slot1= new byte[16];
        slot1[0]=0x00;
        slot1[1]=0x02;
        slot1[2]=0x29;
        slot1[3]=0x01;
        // The random bytes are generated once and written into both packets.
        byte[] data=Tools.ranDomBytes(12);
        Tools.rewriteBytes(slot1, 4, data.length, data);
        slotData[0]=slot1;

        byte[] slot2= new byte[16];
        slot2[0]=0x00;
        slot2[1]=0x02;
        slot2[2]=0x29;
        slot2[3]=0x03;
        Tools.rewriteBytes(slot2, 4, data.length, data);
        slotData[1]=slot2;

        return slotData;
    }


    /**
     * 通过slotData生成新广播包
     *
     * @param slotData 服务数据
     * @return 生成的byte数组
     */
    public static byte[][] buildMultiPackageSlotData(byte[] slotData, byte b1, byte b2) {
        // Splits the data into 16-byte chunks. For example, 40 bytes give 2 full chunks and a
        // remainder of 8, so 3 packets of 20, 20 and 12 bytes.
        int loopLength = slotData.length / 16;
        int reminder = slotData.length % 16;

        byte[][] dataArray;
        // Empty input gives loopLength 0 and a remainder of 0, so an empty array is returned and
        // the loop never runs.
        if (reminder > 0) {
            dataArray = new byte[loopLength + 1][];
        } else {
            dataArray = new byte[loopLength][];
            // A length that is a multiple of 16 ends with a full packet of 16.
            reminder = 16;
        }

        // Every packet carries a four-byte header: a control byte, a payload length, b1 and b2.
        for (int i = 0; i < dataArray.length; i++) {
            byte[] slotBytes;
            // 序列最后一组
            if (i == dataArray.length - 1)
                slotBytes = new byte[4 + reminder];
            else
                slotBytes = new byte[20];

            StringBuilder binaryString = new StringBuilder();
            // The control byte is 1, then 1 for the last packet or 0 otherwise, then the index in
            // six bits; this leaves room for indexes 0 to 63.
            String iString = Integer.toString(i, 2);
            binaryString.append("1");
            if (i == dataArray.length - 1)
                binaryString.append("1");
            else
                binaryString.append("0");

            // Left-pads the index to six digits; for example, index 2 becomes "000010".
            for (int j = 0; j < (6 - iString.length()); j++) {
                binaryString.append("0");
            }
            binaryString.append(iString);

            // For the 40-byte example the control bytes are 0x80, 0x81 and 0xC2 (binary 11000010).
            slotBytes[0] = decodeBinaryString(binaryString.toString());
            if (i == dataArray.length - 1) {
                // Only the last packet stores its real length, which is 8 in the example, or 16
                // when the input length is a multiple of 16.
                slotBytes[1] = (byte) reminder;
            } else {
                slotBytes[1] = 16;
            }

            slotBytes[2] = b1;
            slotBytes[3] = b2;

            if (i == dataArray.length - 1) {
                // The last chunk runs to the end of the data, so the remainder computed above
                // sizes it exactly.
                Tools.rewriteBytes(slotBytes, 4, slotBytes.length - 4, Arrays.copyOfRange(slotData, i * 16, slotData.length));
            } else {
                Tools.rewriteBytes(slotBytes, 4, slotBytes.length - 4, Arrays.copyOfRange(slotData, i * 16, (i + 1) * 16));
            }

            dataArray[i] = slotBytes;
        }

        return dataArray;
    }

    /**
     * 校验major和minor是否符合规则
     *
     * @param major 0 到 65535
     * @param minor 0 到 65535
     * @return 是否符合规则
     */
    public static boolean checkMajorMinor(int major, int minor) {
        // Both values must lie in 0 to 65535 inclusive, the range of the two-byte fields in
        // buildNewiBeaconSlotData.
        if (major < 0 || minor < 0) {
            return false;
        }

        if (minor > 0xffff) return false;
        if (major > 0xffff) return false;

        return true;
    }

    /**
     * 校验1到5位数字
     */
    public static boolean checkIntNumber(String num){
        // Accepts 1 to 5 digits, so "99999" passes even though it is above 65535; checkMajorMinor
        // does the range check. As with the other checks here, null input makes Pattern.matcher
        // throw instead of returning false.
        String eL ="^\\d{1,5}$";
        Pattern  p = Pattern.compile(eL);
        Matcher m = p.matcher(num);
        return m.matches();
    }

    /**
     * 校验uuid
     * @param url 32位十六进制uuid
     * @return 是否校验通过
     */
    public static boolean checkUuid(String url){
        // Exactly 32 hex characters with no hyphens, so output from formatUUID does not pass.
        String eL ="^[a-fA-F0-9]{32}$";
        Pattern  p = Pattern.compile(eL);
        Matcher m = p.matcher(url);
        return m.matches();
    }

    /**
     * 校验url
     * @param url url地址
     * @return 是否校验通过
     */
    public static boolean checkUrl(String url){
        // Only letters, digits, ':', '.' and '/' are allowed; a URL with '-', '?' or '%' fails.
        String eL ="^[a-zA-Z0-9\\:\\.\\/]+$";
        Pattern  p = Pattern.compile(eL);
        Matcher m = p.matcher(url);
        return m.matches();
    }

    /**
     * 校验nid格式
     */
    public static boolean checkNamespaceId(String nid){
        // 20 hex characters, the same length that buildNewUidSlotData requires before it writes
        // the namespace.
        String eL ="^[a-fA-F0-9]{20}$";
        Pattern  p = Pattern.compile(eL);
        Matcher m = p.matcher(nid);
        return m.matches();
    }

    /**
     * 校验bid格式
     */
    public static boolean checkInstanceId(String bid){
        // 12 hex characters, the same length that buildNewUidSlotData requires before it writes
        // the instance.
        String eL ="^[a-fA-F0-9]{12}$";
        Pattern  p = Pattern.compile(eL);
        Matcher m = p.matcher(bid);
        return m.matches();
    }

    /**
     * 将二进制字符串解析成byte
     *
     * @param binaryString 8个或4个二进制单位的字符串
     * @return 二进制字符串对应的字节
     */
    public static byte decodeBinaryString(String binaryString) {
        if (binaryString == null) {
            return 0;
        }

        int len = binaryString.length();
        // Null and lengths other than 4 or 8 give 0, which is the same result as the string
        // "00000000".
        if (len != 4 && len != 8) {
            return 0;
        }

        if (len == 8) {
            // 8 bits, highest bit is sign. 11110000 = -16; 01110000 = 112
            if (binaryString.charAt(0) == '0') {
                // positive, parse directly
                return (byte) Integer.parseInt(binaryString, 2);
            } else {
                // negative, parse all 8 bits then subtract 256
                return (byte) (Integer.parseInt(binaryString, 2) - 0x100);
            }
        } else {
            // 4 bits = 0 to 15, always positive.
            return (byte) Integer.parseInt(binaryString, 2);
        }
    }

    /**
     * 判断传入的三个字符串是否为空或null
     *
     * @param email    邮箱
     * @param username 用户名
     * @param passwrod 密码
     * @return 为空或null，返回false，反之。
     */
    public static boolean checkIsNull(String email, String username, String passwrod) {
        // Returns true only when all three strings are non-null and non-empty.
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(username) || TextUtils.isEmpty(passwrod)) {
            return false;
        }
        return true;
    }

    /**
     * 校验hwid格式是否正确
     *
     * @param hwid hwid
     * @return 是否正确
     */
    public static boolean checkHwid(String hwid) {
        // hwid must be 10 hex characters, vendorKey 8 and lotKey 16; the patterns are compiled
        // again on every call.
        String eL = "^[a-fA-F0-9]{10}$";
        Pattern p = Pattern.compile(eL);
        Matcher m = p.matcher(hwid);
        return m.matches();

    }

    /**
     * 校验VendorKey格式是否正确
     *
     * @param vendorKey vendorKey
     * @return 是否正确
     */
    public static boolean checkVendorKey(String vendorKey) {
        String eL = "^[a-fA-F0-9]{8}$";
        Pattern p = Pattern.compile(eL);
        Matcher m = p.matcher(vendorKey);
        return m.matches();

    }

    /**
     * 校验LotKey格式是否正确
     *
     * @param lotKey lotKey
     * @return 是否正确
     */
    public static boolean checkLotKey(String lotKey) {
        String eL = "^[a-fA-F0-9]{16}$";
        Pattern p = Pattern.compile(eL);
        Matcher m = p.matcher(lotKey);
        return m.matches();

    }

    /**
     * MTFrameHandler.updateFrame calls this to create the single stored instance for each per-type
     * frame.
     */
    public static MinewFrame createMinewFrame(FrameType frameType) {
        switch (frameType) {

            case FrameAccSensor:
                return new AccFrame();

            case FrameHTSensor:
                return new HTFrame();

            case FrameLightSensor:
                return new LightFrame();


            case FrameTLM:
                return new TlmFrame();

            case FrameForceSensor:
                return new ForceFrame();

            case FramePIRSensor:
                return new PIRFrame();

            case FrameTVOCSensor:
                return new TvocFrame();

            case FrameTempSensor:
                return new TemperatureFrame();
            case FrameLineBeacon:
                return new LineBeaconFrame();
            case FrameUID:
                return new UidFrame();
            case FrameURL:
                return new UrlFrame();
            case FrameiBeacon:
                return new IBeaconFrame();
            case FrameDeviceInfo:
                return new DeviceInfoFrame();
            // Types without a dedicated class, such as FrameUnknown, FrameConfig and FrameOTA, get
            // a plain MinewFrame carrying that type.
            default:
                return new MinewFrame(frameType);

        }
    }


}
