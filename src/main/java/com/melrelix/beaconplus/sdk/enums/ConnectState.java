/*
 * The connection result has only a success and a failure value, with no in-progress state.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Connection state kept by MTConnectionHandler.
 */
public enum ConnectState {
    ConnectionStateConnected,
    ConnectionStateConnectFailed
}
