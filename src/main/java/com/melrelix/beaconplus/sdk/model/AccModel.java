/*
 * Holds three int settings, odr, wakeupThreshold and wakeupDuration, with plain getters and
 * setters that store values without any range check.
 */
package com.melrelix.beaconplus.sdk.model;

public class AccModel extends MTSensorModel {

    private int odr;
    private int wakeupThreshold;
    private int wakeupDuration;

    public int getOdr() {
        return odr;
    }

    public void setOdr(int odr) {
        this.odr = odr;
    }

    public int getWakeupThreshold() {
        return wakeupThreshold;
    }

    public void setWakeupThreshold(int wakeupThreshold) {
        this.wakeupThreshold = wakeupThreshold;
    }

    public int getWakeupDuration() {
        return wakeupDuration;
    }

    public void setWakeupDuration(int wakeupDuration) {
        this.wakeupDuration = wakeupDuration;
    }
}
