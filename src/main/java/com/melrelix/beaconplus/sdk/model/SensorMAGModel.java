/*
 * Holds a three-axis reading with a time in seconds. toString prints the axes and the formatted
 * time, showing "N/A" for every axis when all three carry the Double.MIN_VALUE marker.
 */
package com.melrelix.beaconplus.sdk.model;

import java.text.SimpleDateFormat;

public class SensorMAGModel extends MTSensorModel {
    private int date;
    private double xAxis;
    private double yAxis;
    private double zAxis;
    private SimpleDateFormat dateFormat;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public double getXAxis() {
        return xAxis;
    }

    public void setXAxis(double xAxis) {
        this.xAxis = xAxis;
    }

    public double getYAxis() {
        return yAxis;
    }

    public void setYAxis(double yAxis) {
        this.yAxis = yAxis;
    }

    public double getZAxis() {
        return zAxis;
    }

    public void setZAxis(double zAxis) {
        this.zAxis = zAxis;
    }

    @Override
    public String toString() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        // Seconds become milliseconds in long arithmetic so large int values cannot overflow.
        // format receives the boxed long and treats it as milliseconds.
        long finalDate = date * 1000L;

        String time = dateFormat.format(finalDate).toString();

        String xAxis = this.xAxis + "";
        String yAxis = this.yAxis + "";
        String zAxis = this.zAxis + "";
        // The marker replaces output only when all three axes equal Double.MIN_VALUE; if just one
        // does, its raw value 4.9E-324 is printed.
        if (this.xAxis == Double.MIN_VALUE && this.yAxis == Double.MIN_VALUE &&
                this.zAxis == Double.MIN_VALUE) {
            xAxis = "N/A";
            yAxis = "N/A";
            zAxis = "N/A";
        }
        return xAxis + ", " + yAxis + ", " + zAxis + ", " + time + "\n";
    }
}
