/*
 * Common type for per-slot models, exposing only their success flag.
 */
package com.melrelix.beaconplus.sdk.model.connection;

/**
 * A model held for a slot, by frame type.
 */
public interface MTSlotModel {
    boolean isSuccess();
}
