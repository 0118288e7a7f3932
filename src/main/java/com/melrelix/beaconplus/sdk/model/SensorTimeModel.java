/*
 * Holds a time-window setting: start and end kept as "HH:mm" strings built from hour and minute
 * ints, a zone string, an interval and an on/off switch. It implements Serializable so instances
 * can go through Java serialization.
 */
package com.melrelix.beaconplus.sdk.model;

import java.io.Serializable;

public class SensorTimeModel extends MTSensorModel implements Serializable {
    private String zoneTime;
    // 开始时间
    private String startTime;
    // 结束时间
    private String endTime;
    // 上报间隔
    private int timeInterval;
    private boolean timeSwitch;

    public String getStartTime() {
        return startTime;
    }

    /**
     * Values under 10 get a leading zero, so (9, 5) gives "09:05" and (14, 30) gives "14:30"; no
     * range check is made.
     */
    public void setStartTime(int startHour,int startMinue) {
        String startTimeStr=startHour+"";
        String startTimeMinStr=startMinue+"";
        if(startHour<10){
            startTimeStr="0"+startHour;
        }
        if(startMinue<10){
            startTimeMinStr="0"+startMinue;
        }
        this.startTime = startTimeStr+":"+startTimeMinStr;
    }

    public String getEndTime() {
        return endTime;
    }

    /**
     * Pads the same way as setStartTime, so (23, 0) gives "23:00".
     */
    public void setEndTime(int endHour,int endMinute) {
        String endTimeStr=endHour+"";
        String endTimeMinStr=endMinute+"";
        if(endHour<10){
            endTimeStr="0"+endHour;
        }
        if(endMinute<10){
            endTimeMinStr="0"+endMinute;
        }
        this.endTime = endTimeStr+":"+endTimeMinStr;
    }

    public String getZoneTime() {
        return zoneTime;
    }

    public void setZoneTime(String zoneTime) {
        this.zoneTime = zoneTime;
    }

    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }

    public boolean getTimeSwitch() {
        return timeSwitch;
    }

    /**
     * Only 1 maps to true; 0, 2 or any other int gives false.
     */
    public void setTimeSwitch(int timeSwitch) {
        this.timeSwitch = timeSwitch==1;
    }
}
