/*
 * Turns a force-sensor advertisement's hex into battery and force readings, after handing the
 * string to MinewFrame.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Force sensor frame (service data E1FF A1 10): battery byte and an unsigned 16-bit force value.
 */
public class ForceFrame extends MinewFrame {

    private int battery;
    private int value;

    public ForceFrame() {
        setFrameType(FrameType.FrameForceSensor);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        // Hex 8-9 is the battery; hex 10-13 are bytes 5 and 6, big-endian and unsigned.
        battery = Integer.parseInt(scanString.substring(8, 10), 16);
        // Unsigned, 0 to 65535: 01F4 gives 500.
        value = Integer.parseInt(scanString.substring(10, 14), 16);
    }

    public int getBattery() {
        return battery;
    }

    public int getValue() {
        return value;
    }
}
