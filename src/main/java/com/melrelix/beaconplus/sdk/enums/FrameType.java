/*
 * Tags each frame class and slot content with one of 28 types; subclasses such as APFrame set
 * their own type in the constructor.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Frame types a beacon advertises or holds in a slot. getValue() is the declaration index, so
 * each type has its own value.
 */
public enum FrameType {
    FrameiBeacon(0),
    FrameUID(1),
    FrameURL(2),
    FrameTLM(3),
    FrameHTSensor(4),
    FrameAccSensor(5),
    FrameLightSensor(6),
    FrameOTA(7),
    FrameDeviceInfo(8),
    FrameForceSensor(9),
    FramePIRSensor(10),
    FrameTVOCSensor(11),
    FrameTempSensor(12),
    FrameLineBeacon(13),
    FrameSixAxis(14),
    FrameMAG(15),
    FrameAP(16),
    FrameVibration(17),
    FramePhotoresistance(18),
    FrameTamperProof(19),
    FrameLeakage(20),
    FrameGInfo(21),
    FrameAutoclaveCycles(22),
    FrameAltBeacon(23),
    FrameInfo(24),
    FrameConfig(25),
    FrameUnknown(26),
    FrameNone(27);

    /**
     * Values run 0 to 27 with no gaps, matching ordinal(), so either one can index a table of
     * types.
     */
    private final int value;

    FrameType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
