/*
 * Reported to ConnectionStatueListener together with a GetPasswordListener, which is used at
 * PASSWORDVALIDATING; COMPLETED is the last declared step.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Steps of a connection, reported through ConnectionStatueListener.
 */
public enum ConnectionStatus {
    CONNECTING,
    CONNECTED,
    CONNECTFAILED,
    DISCONNECTED,
    READINGINFO,
    DEVICEVALIDATING,
    PASSWORDVALIDATING,
    SYNCHRONIZINGTIME,
    READINGCONNECTABLE,
    READINGFEATURE,
    READINGFRAMES,
    READINGTRIGGERS,
    READINGSENSORS,
    COMPLETED
}
