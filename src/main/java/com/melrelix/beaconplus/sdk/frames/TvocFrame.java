/*
 * Decodes a TVOC sensor frame: a battery byte and a one-byte reading from the hex scan string,
 * plus transmit powers and the advertising interval from connection slot data, each after the
 * superclass update.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TvocFrame extends MinewFrame {

    private int battery;
    private int value;

    @Override
    public boolean isaSameFrame(MinewFrame aframe) {
        return super.isaSameFrame(aframe);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        setFrameType(FrameType.FrameTVOCSensor);
        String battery = scanString.substring(8, 10);
        // Both fields are single hex pairs at characters 8–9 and 10–11, so each lands in 0–255;
        // for example, "FF" gives 255. The string needs at least 12 characters.
        String value = scanString.substring(10, 12);

        this.battery = Integer.parseInt(battery, 16);
        this.value = Integer.parseInt(value, 16);
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        super.updateConnectionValue(slotData);
        setFrameType(FrameType.FrameTVOCSensor);

        // Only the first byte of rows 0 and 1 is used, while row 2 is converted whole by
        // Tools.toInt.
        byte[] rsTx = slotData[0];
        byte[] advTx = slotData[1];
        byte[] advI = slotData[2];

        radiotxPower = rsTx[0];
        advtxPower = advTx[0];
        advInterval = Tools.toInt(advI);
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
