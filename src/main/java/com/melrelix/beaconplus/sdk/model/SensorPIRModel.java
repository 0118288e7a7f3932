/*
 * Holds a time value and a repeat-trigger flag. The no-argument constructor leaves them at 0 and
 * false, while the other sets both at once.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorPIRModel extends MTSensorModel {
    private int time;
    private boolean repeatTrigger;

    public SensorPIRModel() {

    }

    public SensorPIRModel(int time, boolean trigger) {
        this.time = time;
        this.repeatTrigger = trigger;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public boolean isRepeatTrigger() {
        return repeatTrigger;
    }

    public void setRepeatTrigger(boolean repeatTrigger) {
        this.repeatTrigger = repeatTrigger;
    }
}
