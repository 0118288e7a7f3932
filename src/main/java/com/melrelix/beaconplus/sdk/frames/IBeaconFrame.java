/*
 * Holds an iBeacon identity (UUID, major, minor and calibrated tx power). The isFake flag picks
 * which of two hex layouts parseFrameData applies. updateConnectionValue sets isFake to true and
 * passes slot bytes that start at the UUID. updateValueWithData passes the whole advertisement
 * string unchanged, in which the UUID starts at byte 4. Because isFake is never cleared inside
 * this class, a later updateValueWithData call on the same object still uses the slot layout
 * unless setIsFake(false) runs first.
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

public class IBeaconFrame extends MinewFrame {

    private int battery;
    private String uuid;
    private int major;
    private int minor;
    private int txPower;
    private boolean isFake;
    private String rawData;

    private void parseFrameData(String data) {
        //UUID(16字节)+Major(2字节)+Minor(2字节)+Calibrated Tx Power(1字节)
        if (isFake) {
            if (TextUtils.isEmpty(data) || data.length() < 40) {
                return;
            }
            this.uuid = FrameUtils.formatUUID(data.substring(0, 32));
            this.major = Integer.parseInt(data.substring(32, 36), 16);
            this.minor = Integer.parseInt(data.substring(36, 40), 16);
            byte[] bytes = Tools.hexStringToByte(data);
            // Takes the next-to-last byte as the tx power. For a 24-byte slot the copy is 22
            // bytes, so this is index 20, the same byte as advSlotData[22].
            this.txPower = bytes[bytes.length - 2];
        } else {
            // Advertisement layout: 4 leading bytes, then the UUID at characters 8-39, the major
            // at 40-43 and the minor at 44-47. At least 50 characters are required, and the last
            // byte is the tx power.
            if (TextUtils.isEmpty(data) || data.length() < 50) {
                return;
            }
            this.uuid = FrameUtils.formatUUID(data.substring(8, 40));
            this.major = Integer.parseInt(data.substring(40, 44), 16);
            this.minor = Integer.parseInt(data.substring(44, 48), 16);
            byte[] bytes = Tools.hexStringToByte(data);
            // A signed byte, so 0xC5 gives -59.
            this.txPower = bytes[bytes.length - 1];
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

    public boolean getIsFake() {
        return isFake;
    }

    public void setIsFake(boolean isFake) {
        this.isFake = isFake;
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
        setFrameType(FrameType.FrameiBeacon);
        // Set before parseFrameData, so the slot bytes are read with the layout that starts at the
        // UUID.
        isFake = true;
        byte[] rawtx = slotData[0];
        byte[] advInterval = slotData[2];
        byte[] advSlotData = slotData[3];
        this.radiotxPower = rawtx[0];
        // Slot byte 22 sits just past the 2 skipped bytes and 20 bytes of UUID, major and minor,
        // which is the tx power position.
        this.advtxPower = advSlotData[22];
        this.advInterval = Tools.toInt(advInterval);
        String advSlotDataHex = Tools.bytesToHexString(Arrays.copyOfRange(advSlotData, 2, advSlotData.length));
        parseFrameData(advSlotDataHex);
        LogUtils.e("liuliu", "advtxPower " + advtxPower);
    }

    @Override
    public boolean checkWriteData() {
        return FrameUtils.checkMajorMinor(major, minor) & (!TextUtils.isEmpty(uuid) && FrameUtils.checkUuid(uuid.replaceAll("-", "")));
    }

    @Override
    public boolean isaSameFrame(MinewFrame minewFrame) {
        if (minewFrame != null && minewFrame.getFrameType() != null && getFrameType() != null) {
            if (minewFrame.getFrameType() == getFrameType()) {
                IBeaconFrame iBeaconFrame = (IBeaconFrame) minewFrame;
                // A null UUID on either side means no match.
                if (this.uuid != null && iBeaconFrame.getUuid() != null) {
                    if (this.uuid.equals(iBeaconFrame.getUuid()) && this.major == iBeaconFrame.getMajor() && this.minor == iBeaconFrame.getMinor()) {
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
        this.rawData = data;
        setFrameType(FrameType.FrameiBeacon);
        parseFrameData(data);
    }

    public void updateBattery(int battery) {
        this.battery = battery;
    }
}
