/*
 * Pairs one beacon's frame handler with its connection handler; both are created with the
 * peripheral and are reachable as public fields.
 */
package com.melrelix.beaconplus.sdk;

/**
 * A beacon: its advertised frames (mMTFrameHandler) and its connection (mMTConnectionHandler).
 */
public class MTPeripheral {
    public MTFrameHandler mMTFrameHandler = new MTFrameHandler();
    public MTConnectionHandler mMTConnectionHandler = new MTConnectionHandler();

    public MTPeripheral() {
    }
}
