/*
 * Sensor result that pairs the inherited success flag with the vibration state, kept as an int
 * whether the device sent it as a byte or not.
 */
package com.melrelix.beaconplus.sdk.model;

/**
 * Vibration sensor reading: the state byte the device reports.
 */
public class VibrationSensorModel extends MTSensorModel {
    private int vibrationState;

    public int getVibrationState() {
        return vibrationState;
    }

    public void setVibrationState(int vibrationState) {
        this.vibrationState = vibrationState;
    }
}
