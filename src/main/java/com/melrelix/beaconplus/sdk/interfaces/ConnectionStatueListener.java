/*
 * Callback pair for connection progress: each step comes through onUpdateConnectionStatus, and
 * failures arrive separately as an MTException.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Steps and errors of a connection. At PASSWORDVALIDATING the second argument takes the password.
 */
public interface ConnectionStatueListener {
    void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener);

    void onError(MTException e);
}
