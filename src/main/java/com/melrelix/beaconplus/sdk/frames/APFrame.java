/*
 * Parses an air-pressure advertisement's hex into battery and pressure, after passing the same
 * string to MinewFrame first.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Air pressure frame (service data E1FF A1 17): battery byte and the pressure in hPa.
 */
public class APFrame extends MinewFrame {

    private int battery;
    private double pressure;

    public APFrame() {
        setFrameType(FrameType.FrameAP);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        // Hex 8-9 is byte 4. The string needs at least 18 hex characters, or substring throws
        // StringIndexOutOfBoundsException.
        battery = Integer.parseInt(scanString.substring(8, 10), 16);
        // As in the pressure history records: a big-endian 16-bit whole part (hex 10-13) plus a
        // 16-bit fraction over 65536 (hex 14-17), so 03F5 8000 gives 1013.5.
        pressure = Integer.parseInt(scanString.substring(10, 14), 16)
                + Integer.parseInt(scanString.substring(14, 18), 16) / 65536.0;
    }

    public int getBattery() {
        return battery;
    }

    public double getPressure() {
        return pressure;
    }
}
