/*
 * Decodes a device-info advertisement into a battery level and a name, or reads the three radio
 * settings from a connection slot.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class DeviceInfoFrame extends MinewFrame {

    public int battery;
    public String mac;
    public String name;

    @Override
    public boolean isaSameFrame(MinewFrame minewFrame) {
        return false;
    }

    @Override
    public void updateValueWithData(String data) {
        super.updateValueWithData(data);
        setFrameType(FrameType.FrameDeviceInfo);
        // Battery is byte 4 (hex characters 8 and 9), unsigned.
        this.battery = Integer.parseInt(data.substring(8, 10), 16);
        // The name is every hex character from index 22 (byte 11) to the end, decoded by
        // hexStrToStr.
        String hexStr = data.substring(22);
        this.name = Tools.hexStrToStr(hexStr);
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        setFrameType(FrameType.FrameDeviceInfo);
        byte[] rawtx = slotData[0];
        byte[] advtx = slotData[1];
        byte[] advInterval = slotData[2];
        this.radiotxPower = rawtx[0];
        this.advtxPower = advtx[0];
        this.advInterval = Tools.toInt(advInterval);

    }
}
