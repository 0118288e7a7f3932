/*
 * Reports a command's outcome as a success flag plus an MTException.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Result of a configuration command.
 */
public interface MTCOperationCallback {
    void onOperation(boolean success, MTException e);
}
