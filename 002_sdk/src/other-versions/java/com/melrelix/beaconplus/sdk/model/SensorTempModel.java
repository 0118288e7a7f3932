package com.melrelix.beaconplus.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Temperature sensor data<br>
 * 温度传感器数据<br>
 */
public class SensorTempModel extends MTSensorModel {
    /**
     * temperature<br>
     */
    private float temperature;
    /**
     * record time stamp <br>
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
        // Seconds to milliseconds; the long multiply keeps large stamps from overflowing int.
        Date d = new Date(date * 1000L);
        String time = formatter.format(d).toString();
        // Trailing newline gives one line per record when joined.
        return temperature + "°C" + "," + time + "\n";
    }
}
