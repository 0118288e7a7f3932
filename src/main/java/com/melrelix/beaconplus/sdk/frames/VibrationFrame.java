/*
 * Decodes a vibration frame whose scan string carries a battery byte, a timestamp in seconds and a
 * status flag. updateValueWithData runs the superclass update, sets the type and hands the string
 * to parseData. updateConnectionValue sets the type and reads transmit powers and the advertising
 * interval from slot data, without calling the superclass.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.math.BigInteger;

public class VibrationFrame extends MinewFrame {
    private int battery;
    private boolean vibrationStatus;
    private long timeStamp;

    private void parseData(String scanString) {
        String battery = scanString.substring(8, 10);
        // The timestamp takes eight hex characters (10–17), so the string must reach 20 characters
        // for the status pair at 18–19.
        String time = scanString.substring(10, 18);
        String status = scanString.substring(18, 20);

        this.battery = Integer.parseInt(battery, 16);

        BigInteger bi = new BigInteger(time, 16);
        // Seconds become milliseconds in long arithmetic: "0000003C" is 60, giving 60000.
        this.timeStamp = bi.intValue() * 1000L;


        // The status pair is read as a decimal number, and anything other than zero sets the flag,
        // so "01" is true and "00" is false.
        int value = Integer.valueOf(status);
        if (value == 0) {
            vibrationStatus = false;
        } else {
            vibrationStatus = true;
        }
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        setFrameType(FrameType.FrameVibration);

        byte[] rsTx = slotData[0];
        byte[] advTx = slotData[1];
        byte[] advI = slotData[2];

        radiotxPower = rsTx[0];
        advtxPower = advTx[0];
        advInterval = Tools.toInt(advI);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        setFrameType(FrameType.FrameVibration);
        parseData(scanString);
    }

    public int getBattery() {
        return battery;
    }

    public boolean isVibrationStatus() {
        return vibrationStatus;
    }

    public void setVibrationStatus(boolean vibrationStatus) {
        this.vibrationStatus = vibrationStatus;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

}
