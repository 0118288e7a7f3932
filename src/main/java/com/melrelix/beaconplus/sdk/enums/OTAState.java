/*
 * Runs from entering DFU mode through completion, with OTAStateAborted as the one failure value.
 */
package com.melrelix.beaconplus.sdk.enums;

/**
 * Stages of a firmware update, reported through MtDfuListener.
 */
public enum OTAState {
    OTAStateEnablingDfuMode,
    OTAStateReConnecting,
    OTAStateStarting,
    OTAStateUploading,
    OTAStateValidating,
    OTAStateDisconnecting,
    OTAStateCompleted,
    OTAStateAborted
}
