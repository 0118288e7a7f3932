/*
 * Holds a PIR setting pair, a time value and a repeat-trigger flag, given through the two-argument
 * constructor or the setters; the no-argument constructor leaves them 0 and false.
 */
package com.melrelix.beaconplus.sdk.model;

public class SensorPIRModel extends MTSensorModel {
    /**
     * lifetime
     */
    private int time;
    /**
     * repeat trigger flag
     */
    private boolean repeatTrigger;

    public SensorPIRModel() {

    }

    public SensorPIRModel(int time, boolean repeatTrigger) {
        this.time = time;
        this.repeatTrigger = repeatTrigger;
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
