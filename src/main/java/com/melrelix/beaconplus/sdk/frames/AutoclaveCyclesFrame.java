/*
 * Decodes an autoclave-cycle sensor advertisement into a timestamp, a signed high-temperature
 * threshold, a sterilization count, a storage-full flag, a battery level and a device model.
 * updateValueWithData first stamps the update time and sets the frame type. It then parses the
 * payload only if it is at least 36 hex characters long. Three packed bytes are expanded into a
 * 24-character bit string and sliced into bit fields. getShowTime turns the stored timestamp into
 * display text and caches it. setTimeStamp and the parser clear that cache.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class AutoclaveCyclesFrame extends MinewFrame {
    private byte[] timeStamp;
    private int highTemperatureThreshold;
    private int sterilizationCount;
    private int storageFull;
    private int battery;
    private int deviceModel;
    private String showTime;

    @Override
    public boolean isaSameFrame(MinewFrame minewFrame) {
        return super.isaSameFrame(minewFrame);
    }

    @Override
    public void updateValueWithData(String data) {
        super.updateValueWithData(data);
        setFrameType(FrameType.FrameAutoclaveCycles);
        // Empty or short input returns here, after the update time and frame type are already set,
        // so all sensor fields keep their previous values.
        if (TextUtils.isEmpty(data)) {
            return;
        }
        if (data.length() < 36) {
            return;
        }
        try {
            String timeStamp = data.substring(20, 28);
            byte[] by = new byte[]{0x00, 0x00, 0x00, 0x00};
            // Hex characters 20-27 hold 4 timestamp bytes. Four zero bytes are put in front to
            // make the 8-byte array that byteArrayToLong reads in getShowTime.
            this.timeStamp = Tools.byteMerger(by, Tools.hexStringToByte(timeStamp));
            // Clears the cached display time so that getShowTime formats the new timestamp.
            showTime = null;

            String digitalByte = data.substring(28, 34);
            // Hex characters 28-33 are 3 bytes, which become 24 bit characters. The slices below
            // use bits 0-23 in order.
            String buffer = Tools.byteArrayToBit(Tools.hexStringToByte(digitalByte));

            //sign bit + 8 bits high temperature threshold
            String signBit = buffer.substring(0, 1);
            String highTemperature = buffer.substring(1, 9);
            int temp = Tools.bitStringToByte(highTemperature);
            // Sign and magnitude are stored apart. Sign 1 with magnitude bits 00001010 gives -10,
            // and sign 0 with the same bits gives 10.
            if ("1".equals(signBit)) {
                this.highTemperatureThreshold = -temp;
            } else {
                this.highTemperatureThreshold = temp;
            }

            //9 bits sterilization count
            String countBits = buffer.substring(9, 18);
            // The 9 count bits are padded to 16 bits before conversion, so the count can range
            // from 0 to 511.
            this.sterilizationCount = Tools.toInt(Tools.bit8StringToByteArray(Tools.binaryPadding(countBits, 16)));
            //1 bit storage full
            String storageStr = buffer.substring(18, 19);
            // The flag is 1 or 0. Any other character leaves the previous value in place.
            if ("1".equals(storageStr)) {
                this.storageFull = 1;
            } else if ("0".equals(storageStr)) {
                this.storageFull = 0;
            }

            //5 bits battery level
            String batteryStr = buffer.substring(19, 24);
            // Five bits hold the battery level, so it ranges from 0 to 31.
            this.battery = Tools.bitStringToByte(Tools.binaryPadding(batteryStr, 8));

            // Byte 17 (hex characters 34 and 35) is the device model.
            this.deviceModel = Integer.parseInt(data.substring(34, 36), 16);
        } catch (Exception e) {
            // A parse error is logged and not rethrown. Fields parsed before the failing step keep
            // their new values, and the rest keep their old ones.
            LogUtils.e(e.getMessage());
        }
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        // The base call reads the same three slot values that the lines below read again.
        super.updateConnectionValue(slotData);
        setFrameType(FrameType.FrameAutoclaveCycles);
        byte[] rawtx = slotData[0];
        byte[] advtx = slotData[1];
        byte[] advInterval = slotData[2];
        this.radiotxPower = rawtx[0];
        this.advtxPower = advtx[0];
        this.advInterval = Tools.toInt(advInterval);
    }

    public byte[] getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(byte[] timeStamp) {
        this.timeStamp = timeStamp;
        showTime = null;
    }

    public int getHighTemperatureThreshold() {
        return highTemperatureThreshold;
    }

    public void setHighTemperatureThreshold(int highTemperatureThreshold) {
        this.highTemperatureThreshold = highTemperatureThreshold;
    }

    public int getSterilizationCount() {
        return sterilizationCount;
    }

    public void setSterilizationCount(int sterilizationCount) {
        this.sterilizationCount = sterilizationCount;
    }

    public int getStorageFull() {
        return storageFull;
    }

    public void setStorageFull(int storageFull) {
        this.storageFull = storageFull;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(int deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getShowTime() {
        // showTime is computed once and cached until timeStamp changes.
        if (TextUtils.isEmpty(showTime)) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            // The stored value is in seconds and is scaled to milliseconds. A zero timestamp gives
            // "N/A". Because "N/A" is not empty, it stays cached like a formatted date. Dates use
            // the device's default time zone.
            long longTime = (Tools.byteArrayToLong(timeStamp)) * 1000;
            if (longTime == 0L) {
                showTime = "N/A";
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(longTime);
                showTime = simpleDateFormat.format(calendar.getTime());
            }
        }
        return showTime;
    }

    @Override
    public String toString() {
        return "AutoclaveCyclesFrame{" +
                "timeStamp=" + Arrays.toString(timeStamp) +
                ", highTemperatureThreshold=" + highTemperatureThreshold +
                ", sterilizationCount=" + sterilizationCount +
                ", storageFull=" + storageFull +
                ", battery=" + battery +
                ", deviceModel=" + deviceModel +
                '}';
    }
}
