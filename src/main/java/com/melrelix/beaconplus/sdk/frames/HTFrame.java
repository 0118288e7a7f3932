/*
 * Decodes a temperature and humidity sensor advertisement into two fixed-point readings and a
 * battery level, or reads the three radio settings from a connection slot.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class HTFrame extends MinewFrame {

    private double temperature;
    private double humidity;
    private int battery;

    //温度
    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    @Override
    public boolean isaSameFrame(MinewFrame minewFrame) {
        return false;
    }

    @Override
    public void updateValueWithData(String data) {
        super.updateValueWithData(data);
        this.setFrameType(FrameType.FrameHTSensor);
        byte[] datas = Tools.hexStringToByte(data);
        // Each reading is a signed whole-number byte plus an unsigned fraction byte over 256.
        // Bytes 0x19,0x40 give 25 + 64/256 = 25.25.
        this.temperature = datas[5] + (double) (datas[6] & 0xff) / 256;
        this.humidity = datas[7] + (double) (datas[8] & 0xff) / 256;
        // The cast truncates toward zero, so only an exact -128.0 matches. A match on either
        // reading sets both to Double.MIN_VALUE.
        if ((int) this.temperature == -128 || (int) this.humidity == -128) {
            this.temperature = Double.MIN_VALUE;
            this.humidity = Double.MIN_VALUE;
        }
        // Battery is read after the readings, from byte 4 (hex characters 8 and 9).
        this.battery = Integer.parseInt(data.substring(8, 10), 16);
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        setFrameType(FrameType.FrameHTSensor);
        byte[] rawtx = slotData[0];
        byte[] advtx = slotData[1];
        byte[] advInterval = slotData[2];
        this.radiotxPower = rawtx[0];
        this.advtxPower = advtx[0];
        this.advInterval = Tools.toInt(advInterval);
    }

}
