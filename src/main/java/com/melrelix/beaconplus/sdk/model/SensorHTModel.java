/*
 * Holds a temperature and humidity pair stamped with a time in seconds; toString prints them as
 * one comma-separated line ending in a newline.
 */
package com.melrelix.beaconplus.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SensorHTModel extends MTSensorModel {
    private float temperature;
    private float humidity;
    private int date;
    private SimpleDateFormat dateFormat;

    public float getTemperature() {
        return temperature;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public float getHumidity() {
        return humidity;
    }

    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // The formatter is created on the first toString call and kept in the field for later
        // calls on this instance.
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        // Multiplying by 1000L turns seconds into milliseconds in long arithmetic, so date 90
        // gives 90000.
        String time = dateFormat.format(new Date(date * 1000L)).toString();
        return this.temperature + ", " + humidity + ", " + time + "\n";
    }
}
