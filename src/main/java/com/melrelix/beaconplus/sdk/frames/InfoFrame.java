/*
 * Decodes an info advertisement into a battery voltage plus a major and minor, which are stored as
 * decimal strings. isaSameFrame compares two info frames on whichever of major and minor both
 * sides have. The strings start out empty, so until a long enough payload is parsed, isaSameFrame
 * finds no value to compare and returns false.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.enums.FrameType;

public class InfoFrame extends MinewFrame {

    private String major = "";
    private String minor = "";
    private int batteryVoltage;
    private String name = "";

    public String getMajor() {
        return major;
    }

    public void setMajor(String major) {
        this.major = major;
    }

    public String getMinor() {
        return minor;
    }

    public void setMinor(String minor) {
        this.minor = minor;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }

    public void setBatteryVoltage(int batteryVoltage) {
        this.batteryVoltage = batteryVoltage;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public boolean isaSameFrame(MinewFrame minewFrame) {
        if (minewFrame != null && minewFrame.getFrameType() != null && getFrameType() != null) {
            if (minewFrame.getFrameType() == getFrameType()) {
                InfoFrame infoFrame = (InfoFrame) minewFrame;
                // Both values are compared when both frames have both of them. Otherwise the major
                // alone is compared, and then the minor alone. For example, this major "5" with an
                // empty minor, against major "5" and minor "7", fails the first test and then
                // matches on the major.
                if (!TextUtils.isEmpty(this.major)&&!TextUtils.isEmpty(infoFrame.getMajor())&&!TextUtils.isEmpty(this.minor)&&!TextUtils.isEmpty(infoFrame.getMinor())){
                    if (this.major.equals(infoFrame.getMajor()) && this.minor.equals(infoFrame.getMinor())) {
                        return true;
                    }
                }else if (!TextUtils.isEmpty(this.major)&&!TextUtils.isEmpty(infoFrame.getMajor())){
                    if (this.major.equals(infoFrame.getMajor())){
                        return true;
                    }
                }else if (!TextUtils.isEmpty(this.minor)&&!TextUtils.isEmpty(infoFrame.getMinor())){
                    if (this.minor.equals(infoFrame.getMinor())){
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void updateValueWithData(String data) {
        super.updateValueWithData(data);
        setFrameType(FrameType.FrameInfo);
        // Hex characters 4-7 give an unsigned 16-bit voltage, so "0BB8" gives 3000.
        if (data.length() >= 8) {
            String voltageStr = data.substring(4, 8);//2 3
            this.batteryVoltage = Integer.parseInt(voltageStr, 16);
        }

        // Major and minor come from characters 8-15. They are parsed only when the payload has at
        // least 28 characters, and shorter input keeps the previous values.
        if (data.length() >= 28) {
            String majorStr = data.substring(8, 12);//4 5
            String minorStr = data.substring(12, 16);//6 7
            // Stored in decimal, so hex "000A" becomes "10".
            this.major = Integer.parseInt(majorStr, 16) + "";
            this.minor = Integer.parseInt(minorStr, 16) + "";
        }
    }
}
