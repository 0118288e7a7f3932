/*
 * Decodes a light-sensor advertisement into a lux value and a battery level, or reads the three
 * radio settings from a connection slot.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class LightFrame extends MinewFrame {

    private int battery;
    private int luxValue;

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getLuxValue() {
        return luxValue;
    }

    public void setLuxValue(int luxValue) {
        this.luxValue = luxValue;
    }

    @Override
    public boolean isaSameFrame(MinewFrame minewFrame) {
        return false;
    }

    @Override
    public void updateValueWithData(String data) {
        super.updateValueWithData(data);
        setFrameType(FrameType.FrameLightSensor);
        String lightStr = data.substring(10, 14);
        // Hex characters 10-13 (bytes 5 and 6) are read unsigned, from 0 to 65535.
        this.luxValue = Integer.parseInt(lightStr, 16);
        // The single value 32768 (0x8000) is replaced by Integer.MIN_VALUE. Every other value is
        // kept as read.
        if (luxValue == 32768) {
            luxValue = Integer.MIN_VALUE;
        }
        // Battery is byte 4 (hex characters 8 and 9).
        this.battery = Integer.parseInt(data.substring(8, 10), 16);

    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        setFrameType(FrameType.FrameLightSensor);
        byte[] rawtx = slotData[0];
        byte[] advtx = slotData[1];
        byte[] advInterval = slotData[2];
        this.radiotxPower = rawtx[0];
        this.advtxPower = advtx[0];
        this.advInterval = Tools.toInt(advInterval);
    }
}
