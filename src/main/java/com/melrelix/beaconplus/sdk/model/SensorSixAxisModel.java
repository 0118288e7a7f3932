/*
 * Holds two three-axis readings, an a group and a d group, with a time in seconds. toString prints
 * all six values and the formatted time on one comma-separated line ending in a newline.
 */
package com.melrelix.beaconplus.sdk.model;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SensorSixAxisModel extends MTSensorModel {
    private int date;
    private double aXAxis;
    private double aYAxis;
    private double aZAxis;
    private double dXAxis;
    private double dYAxis;
    private double dZAxis;
    /**
     * Created by the first toString call and reused by later calls on the same instance.
     */
    private SimpleDateFormat dateFormat;

    public int getDate() {
        return date;
    }

    public void setDate(int date) {
        this.date = date;
    }

    public double getA_XAxis() {
        return aXAxis;
    }

    public void setA_XAxis(double a_XAxis) {
        this.aXAxis = a_XAxis;
    }

    public double getA_YAxis() {
        return aYAxis;
    }

    public void setA_YAxis(double a_YAxis) {
        this.aYAxis = a_YAxis;
    }

    public double getA_ZAxis() {
        return aZAxis;
    }

    public void setA_ZAxis(double a_ZAxis) {
        this.aZAxis = a_ZAxis;
    }

    public double getD_XAxis() {
        return dXAxis;
    }

    public void setD_XAxis(double d_XAxis) {
        this.dXAxis = d_XAxis;
    }

    public double getD_YAxis() {
        return dYAxis;
    }

    public void setD_YAxis(double d_YAxis) {
        this.dYAxis = d_YAxis;
    }

    public double getD_ZAxis() {
        return dZAxis;
    }

    public void setD_ZAxis(double d_ZAxis) {
        this.dZAxis = d_ZAxis;
    }

    @Override
    public String toString() {
        if (dateFormat == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        }
        // Seconds become milliseconds in long arithmetic, so date 3600 gives 3600000.
        String time = dateFormat.format(new Date(date * 1000L)).toString();

        String a_XAxis = this.aXAxis + "";
        String a_YAxis = this.aYAxis + "";
        String a_ZAxis = this.aZAxis + "";
        String d_XAxis = this.dXAxis + "";
        String d_YAxis = this.dYAxis + "";
        String d_ZAxis = this.dZAxis + "";
        // Each group is checked on its own. When all three a values equal Double.MIN_VALUE they
        // print "N/A" while the d values still print as numbers, and the next check works the same
        // way for the d group.
        if (this.aXAxis == Double.MIN_VALUE && this.aYAxis == Double.MIN_VALUE &&
                this.aZAxis == Double.MIN_VALUE) {
            a_XAxis = "N/A";
            a_YAxis = "N/A";
            a_ZAxis = "N/A";
        }
        if (this.dXAxis == Double.MIN_VALUE && this.dYAxis == Double.MIN_VALUE &&
                this.dZAxis == Double.MIN_VALUE) {
            d_XAxis = "N/A";
            d_YAxis = "N/A";
            d_ZAxis = "N/A";
        }
        // The order is a X, Y, Z, then d X, Y, Z, then the time, for example "1.0, 2.0, 3.0, N/A,
        // N/A, N/A, " followed by the time and a newline.
        return a_XAxis + ", " + a_YAxis + ", " + a_ZAxis + ", " + d_XAxis + ", " + d_YAxis + ", "
                + d_ZAxis + ", " + time + "\n";
    }
}
