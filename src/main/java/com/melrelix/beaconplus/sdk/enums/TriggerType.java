/*
 * Names each trigger source and maps it to its wire byte through getValue().
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Trigger sources. getValue() is the trigger-source byte on the wire; it is also the bit index in
 * the supported-trigger masks. TRIGGER_SRC_NONE (0xFF) lies outside every mask.
 */
public enum TriggerType {
    MOTION_DETECT(0),
    TEMPERATURE_ABOVE_ALARM(1),
    TEMPERATURE_BELOW_ALARM(2),
    HUMIDITY_ABOVE_ALRM(3),
    HUMIDITY_BELOW_ALRM(4),
    LIGHT_ABOVE_ALRM(5),
    BTN_PUSH_EVT(6),
    BTN_RELEASE_EVT(7),
    BTN_STAP_EVT(8),
    BTN_DTAP_EVT(9),
    BTN_TTAP_EVT(10),
    LIGHT_BELOW_ALARM(11),
    FORCE_ABOVE_ALRM(12),
    FORCE_BELOW_ALRM(13),
    PIR_DETECT(14),
    TVOC_ABOVE_ALARM(15),
    TVOC_BELOW_ALARM(16),
    VIBRATION_DETECT(17),
    LEAKAGE_ALARM(18),
    TEMPERATURE_RECOVER(19),
    TRIGGER_SRC_NONE(0xFF);

    /**
     * Sources 0 to 19 are contiguous, so a mask bit is 1 << getValue(). That gives 1 for
     * MOTION_DETECT, up to 0x80000 for TEMPERATURE_RECOVER.
     */
    private final int value;

    TriggerType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
