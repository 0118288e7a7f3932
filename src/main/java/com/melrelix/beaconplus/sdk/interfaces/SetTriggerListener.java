/*
 * Reports whether writing a trigger succeeded, with an MTException describing any failure.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Result of writing a trigger.
 */
public interface SetTriggerListener {
    void onSetTrigger(boolean success, MTException e);
}
