/*
 * Reads battery and MAC from G info manufacturer data. The uuid comes only through setUuid, never
 * from the parsed data.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * G info frame: an 18-byte advertisement listing service UUID 0x011B, whose manufacturer data
 * (company id, battery byte, 6-byte MAC) carries the values.
 */
public class GInfoFrame extends MinewFrame {

    private String uuid;
    private int battery;
    private String mac;

    public GInfoFrame() {
        setFrameType(FrameType.FrameGInfo);
    }

    /**
     * Takes the manufacturer data hex: hex 0-3 the company id, 4-5 the battery, 6-17 the MAC.
     */
    @Override
    public void updateValueWithData(String manufacturerData) {
        super.updateValueWithData(manufacturerData);
        battery = Integer.parseInt(manufacturerData.substring(4, 6), 16);
        // Kept as the raw 12 hex characters, in on-air order with no separators.
        mac = manufacturerData.substring(6, 18);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getBattery() {
        return battery;
    }

    public String getMac() {
        return mac;
    }
}
