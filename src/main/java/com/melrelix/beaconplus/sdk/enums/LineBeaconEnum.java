/*
 * Tells which of the two LineBeacon setting writes a result belongs to.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * The two LineBeacon writes; name() keys the pending callback of each.
 */
public enum LineBeaconEnum {
    HWIDAndVendorKey,
    LotKey
}
