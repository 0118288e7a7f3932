/*
 * Decodes a leakage-sensor advertisement's hex into battery level and status, after passing the
 * string to MinewFrame.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Leakage sensor frame (service data E1FF A1 21): battery byte and a leakage status byte, 0 for
 * dry.
 */
public class LeakageFrame extends MinewFrame {

    private int battery;
    private int leakageStatus;

    public LeakageFrame() {
        setFrameType(FrameType.FrameLeakage);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        // Same layout as the tamper-proof frame: battery at hex 8-9, status at hex 10-11.
        battery = Integer.parseInt(scanString.substring(8, 10), 16);
        // Any nonzero value is kept as given, not reduced to a flag.
        leakageStatus = Integer.parseInt(scanString.substring(10, 12), 16);
    }

    public int getBattery() {
        return battery;
    }

    public int getLeakageStatus() {
        return leakageStatus;
    }
}
