/*
 * Holds one pressure reading with its time in seconds and renders both as a line of text in
 * toString.
 */
package com.melrelix.beaconplus.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SensorAPModel extends MTSensorModel {
    private int date;
    private double pressure;
    private SimpleDateFormat dateFormat;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public double getPressure() {
        return pressure;
    }

    public void setPressure(double pressure) {
        this.pressure = pressure;
    }

    @Override
    public String toString() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        // The formatter is built on first use and reused afterwards. The 1000L literal keeps the
        // seconds-to-milliseconds product in long, so date 60 becomes 60000.
        String time = dateFormat.format(new Date(date * 1000L)).toString();

        // For example, pressure 1013.25 prints "1013.25hPa, " followed by the formatted time and a
        // newline.
        return pressure + "hPa, " + time + "\n";
    }
}
