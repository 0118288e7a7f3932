/*
 * Extracts the hwid and the measured tx power from LINE beacon service data, after passing it to
 * MinewFrame.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * LINE beacon frame (service UUID 0xFE6F, service data "6FFE"): frame type byte, 5-byte hwid and
 * the measured tx power, as in the public LINE Simple Beacon layout.
 */
public class LineBeaconFrame extends MinewFrame {

    private String hwid;
    private int txPower;

    public LineBeaconFrame() {
        setFrameType(FrameType.FrameLineBeacon);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        // Hex 4-5 is the frame type, hex 6-15 the hwid and hex 16-17 the signed tx power.
        hwid = scanString.substring(6, 16);
        // The byte cast makes the value signed: C5 is 197 unsigned and gives -59.
        txPower = (byte) Integer.parseInt(scanString.substring(16, 18), 16);
    }

    public String getHwid() {
        return hwid;
    }

    public int getTxPower() {
        return txPower;
    }
}
