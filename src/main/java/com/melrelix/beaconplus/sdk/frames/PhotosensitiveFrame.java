/*
 * Parses a photoresistance advertisement's hex into battery and light value, after passing the
 * string to MinewFrame.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Photoresistance sensor frame (service data E1FF A1 19): battery byte and an unsigned 16-bit
 * light value.
 */
public class PhotosensitiveFrame extends MinewFrame {

    private int battery;
    private int value;

    public PhotosensitiveFrame() {
        setFrameType(FrameType.FramePhotoresistance);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        // Same layout as the light sensor: battery at hex 8-9, value at hex 10-13 big-endian.
        battery = Integer.parseInt(scanString.substring(8, 10), 16);
        // Unsigned big-endian, so FFFF is 65535 and the value is never negative.
        value = Integer.parseInt(scanString.substring(10, 14), 16);
    }

    public int getBattery() {
        return battery;
    }

    public int getValue() {
        return value;
    }
}
