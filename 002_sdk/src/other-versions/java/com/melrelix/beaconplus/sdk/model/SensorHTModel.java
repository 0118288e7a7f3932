package com.melrelix.beaconplus.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One stored temperature and humidity record with its time.
 */
public class SensorHTModel extends MTSensorModel {
    /**
     * temperature
     */
    private float temperature;
    /**
     * humidity
     */
    private float humidity;
    /**
     * record time stamp
     */
    private int date;

    /**
     * get temperature value
     *
     * @return {@link #temperature}
     */
    public float getTemperature() {
        return temperature;
    }

    /**
     * set temperature value
     *
     * @param temperature {@link #temperature}
     */
    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    /**
     * get humidity value
     *
     * @return {@link #humidity}
     */
    public float getHumidity() {
        return humidity;
    }

    /**
     * set humidity value
     *
     * @param humidity {@link #humidity}
     */
    public void setHumidity(float humidity) {
        this.humidity = humidity;
    }

    /**
     * get date
     *
     * @return {@link #date}
     */
    public int getDate() {
        return date;
    }

    /**
     * set date
     *
     * @param date {@link #date}
     */
    public void setDate(int date) {
        this.date = date;
    }

    @Override
    public String toString() {
        // A new formatter is made on each call, in the default time zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // date holds seconds; 1000L widens it to long first, since 3,000,000 s as int milliseconds
        // (3,000,000,000) would overflow.
        Date d = new Date(date * 1000L);
        String time = formatter.format(d).toString();
        // Ends with a newline, so records joined together give one line each.
        return temperature + "°C" + "," + humidity + "%" + "," + time + "\n";
    }
}
