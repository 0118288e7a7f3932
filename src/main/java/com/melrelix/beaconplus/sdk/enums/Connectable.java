/*
 * Three-valued connectability flag, where CONNECTABLE_NONE is a third value beside yes and no.
 */
package com.melrelix.beaconplus.sdk.enums;

public enum Connectable {
    CONNECTABLE_YES,
    CONNECTABLE_NO,
    CONNECTABLE_NONE
}
