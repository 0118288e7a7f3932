/*
 * Decodes a telemetry advertisement into battery voltage, temperature and two 32-bit counters, and
 * reads transmit power and advertising interval from connection reads. isaSameFrame returns false
 * for every frame passed in, so no TLM frame is reported as matching another.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TlmFrame extends MinewFrame {

    private int batteryVol;
    private double temperature;
    private int advCount;
    private int secCount;

    public TlmFrame() {
        super(FrameType.FrameTLM);
    }

    public int getBatteryVol() {
        return batteryVol;
    }

    public void setBatteryVol(int batteryVol) {
        this.batteryVol = batteryVol;
    }

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    public int getAdvCount() {
        return advCount;
    }

    public void setAdvCount(int advCount) {
        this.advCount = advCount;
    }

    public int getSecCount() {
        return secCount;
    }

    public void setSecCount(int secCount) {
        this.secCount = secCount;
    }


    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        return false;
    }

    @Override
    public void updateValueWithData(String advData) {
        super.updateValueWithData(advData);
        byte[] broadcastBytes = Tools.hexStringToByte(advData);

        // Bytes 4–5 big-endian, e.g. 0x0B,0xB8 gives 3000; the short cast turns values from 0x8000
        // up negative.
        batteryVol = (short) ((broadcastBytes[4] & 0xFF) << 8 | (broadcastBytes[5] & 0xFF));
        // Signed byte 6 is the whole part and byte 7 adds n/256, e.g. 0x16,0x40 gives 22.25.
        temperature = broadcastBytes[6] + (broadcastBytes[7] & 0xff) / 256.0f;

        // Bytes 8–11 big-endian; a first byte of 0x80 or more yields a negative int, and the same
        // holds for secCount.
        advCount = (broadcastBytes[8] & 0xff) << 24 | (broadcastBytes[9] & 0xff) << 16 |
                (broadcastBytes[10] & 0xff) << 8 | (broadcastBytes[11] & 0xff);

        secCount = (broadcastBytes[12] & 0xff) << 24 | (broadcastBytes[13] & 0xff) << 16 |
                (broadcastBytes[14] & 0xff) << 8 | (broadcastBytes[15] & 0xff);
    }

    @Override
    public void updateConnectionValue(byte[][] bytes) {
        // Unlike the sensor frames, no superclass call runs first; bytes must hold at least three
        // arrays.
        byte[] bytesRadio = bytes[0];
        byte[] bytesAdv = bytes[1];
        byte[] bytesAdvInter = bytes[2];
        radiotxPower = bytesRadio[0];
        advtxPower = bytesAdv[0];
        advInterval = Tools.toInt(bytesAdvInter);
    }
}
