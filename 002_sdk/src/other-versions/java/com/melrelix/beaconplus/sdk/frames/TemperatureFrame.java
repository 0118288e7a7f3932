/*
 * Decodes a temperature-sensor advertisement from its hex string into a battery reading and a
 * fractional temperature, and takes transmit power and advertising interval from connection reads.
 * Both update methods first let the superclass process the same input, then set this frame's own
 * fields.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.util.Log;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TemperatureFrame extends MinewFrame {

    private int battery;

    private float value;

    public TemperatureFrame() {
        super(FrameType.FrameTempSensor);

    }

    @Override
    public void updateValueWithData(String advData) {
        super.updateValueWithData(advData);
        // Hex characters 8–10 are packet byte 4, parsed as unsigned, so battery lies in 0–255.
        battery = Integer.parseInt(advData.substring(8, 10), 16);

        byte[] broadcastBytes = Tools.hexStringToByte(advData);

        // Signed byte 5 gives the whole part and byte 6 adds n/256, e.g. 0x19,0x80 gives 25.5 and
        // 0xFF,0x80 gives -0.5.
        value = broadcastBytes[5] + (broadcastBytes[6] & 0xff) / 256.0f;
        // The cast truncates toward zero, so only bytes 0x80,0x00 (exactly -128.0) reach this
        // branch.
        if ((int) value == -128) {
            value = Float.MIN_VALUE;
        }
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

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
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
