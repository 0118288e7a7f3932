/*
 * Holds an AltBeacon identity (UUID, major, minor, calibrated tx power and an optional battery
 * level). The identity comes from either a scanned hex payload or a slot read over a connection.
 * Both updateValueWithData and updateConnectionValue cut their input down to a hex string that
 * starts at the UUID and hand it to parseFrameData, which applies a single fixed layout.
 * checkWriteData validates the identity fields, and isaSameFrame matches two frames on UUID, major
 * and minor.
 */
package com.melrelix.beaconplus.sdk.frames;

import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class AltBeaconFrame extends MinewFrame {

    private int battery;
    private String uuid;
    private int major;
    private int minor;
    private int txPower;

    /**
     * Expects hex that starts at the UUID: characters 0-31 are the UUID, 32-35 the major, 36-39
     * the minor, 40-41 the tx power, and 42-43 an optional battery. Input shorter than 42
     * characters throws from substring.
     */
    private void parseFrameData(String data) {
        //UUID(16字节)+Major(2字节)+Minor(2字节)+Calibrated Tx Power(1字节)+电池电量(1字节,可选)
        this.uuid = FrameUtils.formatUUID(data.substring(0, 32));
        this.major = Integer.parseInt(data.substring(32, 36), 16);
        this.minor = Integer.parseInt(data.substring(36, 40), 16);
        byte[] bytes = Tools.hexStringToByte(data.substring(40, 42));
        // The byte keeps its sign, so 0xC5 gives -59 and not 197.
        this.txPower = bytes[bytes.length - 1];

        // The battery byte is present only when the payload is longer than 42 hex characters.
        // Otherwise the battery is fixed at 100.
        if (data.length() > 42) {
            battery = Integer.parseInt(data.substring(42, 44), 16);
        } else {
            battery = 100;
        }
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    @Override
    public HashMap<String, String> getMap() {
        HashMap<String, String> hashMap = new LinkedHashMap<>();
        hashMap.put("UUID", uuid);
        hashMap.put("Major", major + "");
        hashMap.put("Minor", minor + "");
        return hashMap;
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        LogUtils.e("liuliu", "advtxPower " + advtxPower);
        setFrameType(FrameType.FrameAltBeacon);
        byte[] rawtx = slotData[0];
        byte[] advtx = slotData[1];
        byte[] advInterval = slotData[2];
        byte[] advSlotData = slotData[3];
        LogUtils.e("liuliu", "radioTxpowerbtyes " + Arrays.toString(rawtx));
        LogUtils.e("liuliu", "advTxpowerbytes " + Arrays.toString(advtx));
        LogUtils.e("liuliu", "advIntervalbytes " + Arrays.toString(advInterval));
        LogUtils.e("liuliu", "advSlotDatabytes " + Arrays.toString(advSlotData));
        this.radiotxPower = rawtx[0];
        // After the 2 bytes skipped below, the slot's UUID, major and minor fill 20 bytes. Slot
        // byte 22 is therefore the calibrated tx power, the same byte parseFrameData stores in
        // txPower.
        this.advtxPower = advSlotData[22];
        LogUtils.e("liuliu", "altbeacon advtxPower " + advtxPower);
        this.advInterval = Tools.toInt(advInterval);
        LogUtils.e("liuliu", "advSlotDatabytes hex " + Tools.bytesToHexString(advSlotData));
        // The first 2 slot bytes are dropped, so the hex passed to parseFrameData starts at the
        // UUID.
        String advSlotDataHex = Tools.bytesToHexString(Arrays.copyOfRange(advSlotData, 2, advSlotData.length));
        parseFrameData(advSlotDataHex);
        LogUtils.e("liuliu", "advtxPower " + advtxPower);
    }

    @Override
    public boolean checkWriteData() {
        // The UUID is checked without its dashes. The non-short-circuit & always evaluates both
        // sides, while the isEmpty test keeps replaceAll from running on a null uuid.
        return FrameUtils.checkMajorMinor(major, minor) & (!TextUtils.isEmpty(uuid) && FrameUtils.checkUuid(uuid.replaceAll("-", "")));
    }

    @Override
    public boolean isaSameFrame(MinewFrame minewFrame) {
        if (minewFrame != null && minewFrame.getFrameType() != null && getFrameType() != null) {
            if (minewFrame.getFrameType() == getFrameType()) {
                // The cast depends on the frame type: every frame whose type equals FrameAltBeacon
                // is taken to be an AltBeaconFrame.
                AltBeaconFrame altBeaconFrame = (AltBeaconFrame) minewFrame;
                // If either UUID is null the frames never match, even when their major and minor
                // agree.
                if (this.uuid != null && altBeaconFrame.getUuid() != null) {
                    if (this.uuid.equals(altBeaconFrame.getUuid()) && this.major == altBeaconFrame.getMajor() && this.minor == altBeaconFrame.getMinor()) {
                        return true;
                    }
                } else {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void updateValueWithData(String data) {
        super.updateValueWithData(data);
        setFrameType(FrameType.FrameAltBeacon);
        // The first 8 hex characters (4 bytes) come before the UUID and are skipped.
        parseFrameData(data.substring(8, data.length()));
    }

    public void updateBattery(int battery) {
        this.battery = battery;
    }
}
