/*
 * Firmware-update callbacks: stage changes as OTAState, progress as an int, and failures as
 * MTException.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;

/**
 * Progress of a firmware update.
 */
public interface MtDfuListener {
    void onOTAStateChanged(OTAState state);

    void onProgressChanged(int progress);

    void onError(MTException e);
}
