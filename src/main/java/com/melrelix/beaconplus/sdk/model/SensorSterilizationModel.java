package com.melrelix.beaconplus.sdk.model;

/**
 * Plain data holder whose fields are public and start at zero, so field access and the accessors
 * are interchangeable.
 */
public class SensorSterilizationModel extends MTSensorModel {
    public SensorSterilizationModel() {

    }

    /**
     * endTemp is in degrees Celsius, as its field documentation says.
     */
    public int getEndTemp() {
        return endTemp;
    }

    public void setEndTemp(int endTemp) {
        this.endTemp = endTemp;
    }

    /**
     * start temperature in degrees Celsius unit:deg
     */
    public int startTemp = 0;

    /**
     * end temperature in degrees Celsius unit:deg
     */
    public int endTemp = 0;

    /**
     * type: 0:host 1:slave
     */
    public int tag = 0;

    /**
     * data save time
     */
    public long time = 0;

    /**
     * sterilization  temperature in degrees Celsius unit:deg
     */
    public int sterilizationTemp = 0;

    /**
     * sterilization Count
     */
    public int sterilizationCount = 0;

    /**
     * @return start temperature in degrees Celsius unit:deg
     */
    public int getStartTemp() {
        return startTemp;
    }

    /**
     * @param startTemp start temperature in degrees Celsius unit:deg
     */
    public void setStartTemp(int startTemp) {
        this.startTemp = startTemp;
    }

    /**
     * @return 0:host 1:slave
     */
    public int getTag() {
        return tag;
    }

    /**
     * @param tag 0:host 1:slave
     */
    public void setTag(int tag) {
        // The setter stores any value; nothing here enforces the documented 0 or 1.
        this.tag = tag;
    }

    /**
     * @return sterilization  temperature in degrees Celsius unit:deg
     */
    public int getSterilizationTemp() {
        return sterilizationTemp;
    }

    /**
     * @param sterilizationTemp sterilization  temperature in degrees Celsius unit:deg
     */
    public void setSterilizationTemp(int sterilizationTemp) {
        this.sterilizationTemp = sterilizationTemp;
    }

    /**
     * @return sterilization  Count
     */
    public int getSterilizationCount() {
        return sterilizationCount;
    }

    /**
     * @param sterilizationCount  Count
     */
    public void setSterilizationCount(int sterilizationCount) {
        this.sterilizationCount = sterilizationCount;
    }

    /**
     * @return save time
     */
    public long getTime() {
        return time;
    }

    /**
     * @param time  time
     */
    public void setTime(long time) {
        // The time is stored as given, with no unit or range check.
        this.time = time;
    }

    @Override
    public String toString() {
        // Prints every field, which is useful for logging a record as received.
        return "SensorSterilizationModel{" +
                "startTemp=" + startTemp +
                ", endTemp=" + endTemp +
                ", tag=" + tag +
                ", time=" + time +
                ", sterilizationTemp=" + sterilizationTemp +
                ", sterilizationCount=" + sterilizationCount +
                '}';
    }
}
