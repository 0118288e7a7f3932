/*
 * Gives firmware classes numbers that can be compared.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Firmware version classes, ordered by value. From 4 (VERSION2_0_0) triggers are read; above 4
 * each trigger carries interval, tx power and the always-advertise flag.
 */
public enum Version {
    UNDEFIND(0),
    VERSIONBASE(1),
    VERSION0_9_8(2),
    VERSION0_9_9(3),
    VERSION2_0_0(4),
    VERSION2_2_60(5),
    VERSION2_NEW(6),
    VERSION2_5_X(7),
    VERSIONMAX(8);

    /**
     * Compare by value: VERSION2_2_60 is 5, which is above 4, so its triggers carry the extra
     * fields; VERSION2_0_0 itself does not.
     */
    private final int value;

    Version(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
