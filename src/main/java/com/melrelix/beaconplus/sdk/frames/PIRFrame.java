/*
 * Decodes a PIR sensor advertisement into a battery byte and a two-byte reading, logging each
 * reading, and takes transmit power and advertising interval from connection reads after the
 * superclass handles them.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.util.Log;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class PIRFrame extends MinewFrame {

    private int battery;
    private int value;


    public PIRFrame() {
        // The type is set after the implicit no-argument superclass constructor runs, rather than
        // passed to super as the other frames do.
        setFrameType(FrameType.FramePIRSensor);
    }

    @Override
    public void updateValueWithData(String advData) {
        super.updateValueWithData(advData);
        battery = Integer.parseInt(advData.substring(8,10),16);

        // Characters 10–14 are bytes 5–6 as one unsigned big-endian value, e.g. "0102" gives 258.
        value = Integer.parseInt(advData.substring(10,14),16);
        Log.e("Frame_tag", "value==" + value);
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        return super.isaSameFrame(frame);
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

    @Override
    public void updateConnectionValue(byte[][] bytes) {
        super.updateConnectionValue(bytes);
        byte[] bytesRadio = bytes[0];
        byte[] bytesAdv = bytes[1];
        byte[] bytesAdvInter = bytes[2];
        radiotxPower = bytesRadio[0];
        advtxPower = bytesAdv[0];
        advInterval = Tools.toInt(bytesAdvInter);
    }
}
