/*
 * Converts magnetometer service data into battery and three axis values, reading the same hex both
 * as characters and as bytes.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Magnetometer frame (service data E1FF A1 16): battery byte and three axes.
 */
public class MAGFrame extends MinewFrame {

    private int battery;
    private double xAxis;
    private double yAxis;
    private double zAxis;

    public MAGFrame() {
        setFrameType(FrameType.FrameMAG);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        byte[] data = Tools.hexStringToByte(scanString);
        battery = Integer.parseInt(scanString.substring(8, 10), 16);
        // Bytes 5-10 hold each axis as a signed whole byte plus an unsigned fraction over 256,
        // scaled by 10 as in the magnetometer history records.
        xAxis = data[5] + (data[6] & 0xFF) / 256.0;
        yAxis = data[7] + (data[8] & 0xFF) / 256.0;
        zAxis = data[9] + (data[10] & 0xFF) / 256.0;
        // -128 on all three axes marks a missing reading.
        if ((int) xAxis == -128 && (int) yAxis == -128 && (int) zAxis == -128) {
            // Double.MIN_VALUE is the smallest positive double, so callers test for that exact
            // value rather than a negative one.
            xAxis = Double.MIN_VALUE;
            yAxis = Double.MIN_VALUE;
            zAxis = Double.MIN_VALUE;
        } else {
            // FE 80 gives -2 + 0.5 = -1.5, which is scaled to -15.0.
            xAxis *= 10.0;
            yAxis *= 10.0;
            zAxis *= 10.0;
        }
    }

    public int getBattery() {
        return battery;
    }

    public double getXAxis() {
        return xAxis;
    }

    public double getYAxis() {
        return yAxis;
    }

    public double getZAxis() {
        return zAxis;
    }
}
