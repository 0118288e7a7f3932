/*
 * Delivers scan results as a list of MTPeripheral objects in a single call.
 */
package com.melrelix.beaconplus.sdk.interfaces;

import com.melrelix.beaconplus.sdk.MTPeripheral;

import java.util.List;

/**
 * Peripherals found by a scan.
 */
public interface MTCentralManagerListener {
    void onScanedPeripheral(List<MTPeripheral> peripherals);
}
