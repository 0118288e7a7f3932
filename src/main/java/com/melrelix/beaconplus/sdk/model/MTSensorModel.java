/*
 * Holds the success flag that every sensor result shares, while subclasses add the values read
 * from the device.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * Base of the sensor results; success is false when the read timed out or failed.
 */
public class MTSensorModel {
    /**
     * A new model starts as false until a reader sets it.
     */
    private boolean success;

    public MTSensorModel() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
