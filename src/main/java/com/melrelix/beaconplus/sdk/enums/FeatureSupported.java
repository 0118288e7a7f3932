/*
 * Four values covering neither setting, either one of the two, or both.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Whether the device lets each slot set its advertising interval and/or tx power.
 */
public enum FeatureSupported {
    NONE,
    ADV_SUPPORTED,
    TX_POWER_SUPPORTED,
    ADV_TX_POWER_SUPPORTED
}
