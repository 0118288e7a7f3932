/*
 * Two values: the device has no password, or it requires one.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum PasswordState {
    PASSWORD_NO,
    PASSWORD_REQUIRE
}
