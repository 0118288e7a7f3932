/*
 * Sensor result that pairs the inherited success flag with the vibration status, kept as an int
 * whether the device sent it as a byte or not.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * Vibration sensor status: the status byte the device reports.
 */
public class VibrationStatusModel extends MTSensorModel {
    private int vibrationStatus;

    public int getVibrationStatus() {
        return vibrationStatus;
    }

    public void setVibrationStatus(int vibrationStatus) {
        this.vibrationStatus = vibrationStatus;
    }
}
