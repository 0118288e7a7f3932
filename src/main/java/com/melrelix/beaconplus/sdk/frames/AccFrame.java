/*
 * Holds one acceleration-sensor frame: a battery level and three axis readings decoded from a hex
 * advertisement string, or the radio settings read from a connection slot. updateValueWithData
 * first calls the base class to stamp the update time, then sets the frame type and parses the
 * payload. updateConnectionValue sets the same frame type and reads only the three slot values.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;

public class AccFrame extends MinewFrame {
    private int battery;
    private double xAxis;
    private double yAxis;
    private double zAxis;

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public double getXAxis() {
        return xAxis;
    }

    public void setXAxis(double xAxis) {
        this.xAxis = xAxis;
    }

    public double getYAxis() {
        return yAxis;
    }

    public void setYAxis(double yAxis) {
        this.yAxis = yAxis;
    }

    public double getZAxis() {
        return zAxis;
    }

    public void setZAxis(double zAxis) {
        this.zAxis = zAxis;
    }

    @Override
    public boolean isaSameFrame(MinewFrame minewFrame) {
        return false;
    }

    @Override
    public void updateValueWithData(String data) {
        super.updateValueWithData(data);
        setFrameType(FrameType.FrameAccSensor);
        byte[] datas = Tools.hexStringToByte(data);
        // Battery is byte 4 (hex characters 8 and 9), read as an unsigned value from 0 to 255.
        this.battery = Integer.parseInt(data.substring(8, 10), 16);
        // Each axis is a signed whole-number byte plus an unsigned fraction byte divided by 256.
        // Bytes 0x01,0x80 give 1 + 128/256 = 1.5, and 0xFF,0x80 give -1 + 0.5 = -0.5, so the
        // fraction always adds upward.
        this.xAxis = datas[5] + (double) (datas[6] & 0xff) / 256;
        this.yAxis = datas[7] + (double) (datas[8] & 0xff) / 256;
        this.zAxis = datas[9] + (double) (datas[10] & 0xff) / 256;

        // The int cast truncates toward zero, so a match needs a whole-number byte of 0x80 with a
        // zero fraction byte (-128.0); -128 + 1/256 casts to -127. A match on any one axis sets
        // all three axes to Double.MIN_VALUE.
        if ((int) xAxis == -128 || (int) yAxis == -128 || (int) zAxis == -128) {
            xAxis = Double.MIN_VALUE;
            yAxis = Double.MIN_VALUE;
            zAxis = Double.MIN_VALUE;
        }
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        setFrameType(FrameType.FrameAccSensor);
        byte[] rawtx = slotData[0];
        byte[] advtx = slotData[1];
        byte[] advInterval = slotData[2];
        this.radiotxPower = rawtx[0];
        this.advtxPower = advtx[0];
        this.advInterval = Tools.toInt(advInterval);
        LogUtils.e("AccFrame", "updateConnectionValue " + Arrays.toString(slotData)+" "+this.advInterval);
    }
}
