/*
 * Decodes a six-axis sensor advertisement, given as a hex-string scan record, into two sets of
 * three axis values (the a_ and d_ fields), and reads transmit power and advertising interval from
 * connection characteristics. updateValueWithData runs the base parse, tags the frame type, then
 * calls parseSensorData. A version code taken from the record's fourth byte decides how the d_
 * values are decoded. Fields keep their previous values whenever a record is too short to parse.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class SixAxisFrame extends MinewFrame {
    private double a_XAxis;
    private double a_YAxis;
    private double a_ZAxis;
    private double d_XAxis;
    private double d_YAxis;
    private double d_ZAxis;
    /**
     * Default used until a record is parsed. After a parse it holds the two hex characters of byte
     * 3.
     */
    private String version = "15";

    private void parseSensorData(String data) {
        byte[] b = Tools.hexStringToByte(data);
        // Needs at least 16 bytes because the highest index read is b[15]. On a short record it
        // returns without changing any field.
        if (b == null || b.length < 16 || data.length() < 8) {
            return;
        }
        // Each value is a signed integer byte plus an unsigned fraction byte over 256. For
        // example, 0x01 0x80 gives 1.5, and 0xFF 0x80 gives -1 + 0.5 = -0.5.
        a_XAxis = b[4] + ((b[5] & 0xFF) / 256.0f);
        a_YAxis = b[6] + ((b[7] & 0xFF) / 256.0f);
        a_ZAxis = b[8] + ((b[9] & 0xFF) / 256.0f);
        // The int cast truncates toward zero, so only bytes 0x80 0x00 (exactly -128.0) match. A
        // match on any axis sets all three axes to Double.MIN_VALUE.
        if ((int) a_XAxis == -128 || (int) a_YAxis == -128 || (int) a_ZAxis == -128) {
            a_XAxis = Double.MIN_VALUE;
            a_YAxis = Double.MIN_VALUE;
            a_ZAxis = Double.MIN_VALUE;
        }
        // Characters 6–7 are the hex text of byte 3, for example "17" for 0x17.
        version = data.substring(6, 8);
        if (TextUtils.isEmpty(version)) {
            version = "15";
        }
        // For a version other than "15" or "23", the d_ fields keep their values from the previous
        // parse.
        switch (version) {
            case "15":
                d_XAxis = b[10] + ((b[11] & 0xFF) / 256.0f);
                d_YAxis = b[12] + ((b[13] & 0xFF) / 256.0f);
                d_ZAxis = b[14] + ((b[15] & 0xFF) / 256.0f);
                break;
            case "23":
                // The two-byte value is scaled by 1/100, so a decoded 150 becomes 1.50.
                d_XAxis = (Tools.twoBytesToInt2ForSixAxis(new byte[]{b[10], b[11]}) / 100.0);
                d_YAxis = (Tools.twoBytesToInt2ForSixAxis(new byte[]{b[12], b[13]}) / 100.0);
                d_ZAxis = (Tools.twoBytesToInt2ForSixAxis(new byte[]{b[14], b[15]}) / 100.0);
                break;
        }

        if ((int) d_XAxis == -128 || (int) d_YAxis == -128 || (int) d_ZAxis == -128) {
            d_XAxis = Double.MIN_VALUE;
            d_YAxis = Double.MIN_VALUE;
            d_ZAxis = Double.MIN_VALUE;
        }
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        this.setFrameType(FrameType.FrameSixAxis);
        parseSensorData(scanRecord);

    }

    @Override
    public void updateConnectionValue(byte[][] characteristicArr) {
        // Expects at least three arrays: tx power, advertised tx power and interval. Only the
        // first byte of each power array is used.
        setFrameType(FrameType.FrameSixAxis);
        byte[] txPowerArry = characteristicArr[0];
        byte[] advtxPowerArry = characteristicArr[1];
        byte[] advIntervalArry = characteristicArr[2];
        radiotxPower = txPowerArry[0];
        advtxPower = advtxPowerArry[0];
        advInterval = Tools.toInt(advIntervalArry);

    }


    public double getA_XAxis() {
        return a_XAxis;
    }

    public void setA_XAxis(double a_XAxis) {
        this.a_XAxis = a_XAxis;
    }

    public double getA_YAxis() {
        return a_YAxis;
    }

    public void setA_YAxis(double a_YAxis) {
        this.a_YAxis = a_YAxis;
    }

    public double getA_ZAxis() {
        return a_ZAxis;
    }

    public void setA_ZAxis(double a_ZAxis) {
        this.a_ZAxis = a_ZAxis;
    }

    public double getD_XAxis() {
        return d_XAxis;
    }

    public void setD_XAxis(double d_XAxis) {
        this.d_XAxis = d_XAxis;
    }

    public double getD_YAxis() {
        return d_YAxis;
    }

    public void setD_YAxis(double d_YAxis) {
        this.d_YAxis = d_YAxis;
    }

    public double getD_ZAxis() {
        return d_ZAxis;
    }

    public void setD_ZAxis(double d_ZAxis) {
        this.d_ZAxis = d_ZAxis;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
