/*
 * Holds a single temperature reading with a time in seconds and prints them as the temperature, a
 * comma and the formatted time, plus a newline.
 */
package com.melrelix.beaconplus.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SensorTempModel extends MTSensorModel {
    private float temperature;
    private int date;
    private SimpleDateFormat dateFormat;

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    @Override
    public String toString() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        // The formatter is made on first use and cached. Multiplying date by 1000L gives
        // milliseconds without int overflow, so 45 becomes 45000.
        String time = dateFormat.format(new Date(date * 1000L)).toString();
        return this.temperature + ", " + time + "\n";
    }
}
