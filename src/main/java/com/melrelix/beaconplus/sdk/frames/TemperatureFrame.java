/*
 * Decodes a temperature sensor frame from a hex scan string into a battery level and a fixed-point
 * temperature. It also reads transmit powers and the advertising interval from connection slot
 * data.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TemperatureFrame extends MinewFrame {
    private int battery;
    private float value;

    @Override
    public boolean isaSameFrame(MinewFrame aframe) {
        return super.isaSameFrame(aframe);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        setFrameType(FrameType.FrameTempSensor);
        String battery = scanString.substring(8, 10);
        byte[] data = Tools.hexStringToByte(scanString);

        this.battery = Integer.parseInt(battery, 16);
        // Byte 5 is a signed whole part and byte 6 an unsigned fraction in steps of 1/256. Bytes
        // 0x19 and 0x80 give 25 + 128/256 = 25.5, and 0xFF and 0x80 give -1 + 0.5 = -0.5.
        value = (float) data[5] + (float) (data[6] & 0xff) / 256.0f;

        // The int cast truncates toward zero, so only whole part 0x80 with fraction 0x00 (exactly
        // -128.0) becomes the Float.MIN_VALUE marker. Bytes 0x80 and 0x80 give -127.5 and are
        // kept.
        if ((int) value == -128) {
            value = Float.MIN_VALUE;
        }
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        super.updateConnectionValue(slotData);

        setFrameType(FrameType.FrameTempSensor);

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

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
