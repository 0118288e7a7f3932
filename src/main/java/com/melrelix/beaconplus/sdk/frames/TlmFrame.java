package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * This class maybe read Tlm information from Beacon
 */

public class TlmFrame extends MinewFrame {

    /**
     * battery level
     */
    private int batteryVol;

    /**
     * Temperature
     */
    private double temperature;

    /**
     * the number of advertisement packets since the beacon power on.
     */
    private int advCount;

    /**
     * the seconds of the beacon power on.
     */
    private int secCount;

    /**
     * get battery level
     *
     * @return battery level
     */
    public int getBatteryVol() {
        return batteryVol;
    }

    /**
     * set battery level
     *
     * @param batteryVol battery level
     */
    public void setBatteryVol(int batteryVol) {
        this.batteryVol = batteryVol;
    }

    /**
     * get Temperature
     *
     * @return Temperature
     */
    public double getTemperature() {
        return temperature;
    }

    /**
     * set Temperature
     *
     * @param temperature Temperature
     */
    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * get the number of advertisement packets since the beacon power on.
     *
     * @return the number of advertisement packets
     */
    public int getAdvCount() {
        return advCount;
    }

    /**
     * set the number of advertisement packets
     *
     * @param advCount the number of advertisement packets
     */
    public void setAdvCount(int advCount) {
        this.advCount = advCount;
    }

    /**
     * get the seconds of the beacon power on.
     *
     * @return seconds count
     */
    public int getSecCount() {
        return secCount;
    }

    /**
     * set the seconds of the beacon power on.
     *
     * @param secCount seconds count
     */
    public void setSecCount(int secCount) {
        this.secCount = secCount;
    }

    /**
     * Always false, so no two TLM frames are ever treated as the same frame.
     */
    @Override
    public boolean isaSameFrame(MinewFrame mMinewFrame) {
        return false;
    }

    @Override
    public void updateConnectionValue(byte[][] characteristicArr) {
        // Element 0 and element 1 give one signed byte each, and element 2 is the whole
        // advertising interval.
        setFrameType(FrameType.FrameTLM);
        byte[] txPowerArry = characteristicArr[0];
        byte[] advtxPowerArry = characteristicArr[1];
        byte[] advIntervalArry = characteristicArr[2];
        radiotxPower = txPowerArry[0];
        advtxPower = advtxPowerArry[0];
        advInterval = Tools.toInt(advIntervalArry);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        setFrameType(FrameType.FrameTLM);
        byte[] tlm = Tools.hexStringToByte(scanRecord);
        // A record shorter than 16 bytes keeps the previous telemetry values.
        if (tlm == null || tlm.length < 16) {
            return;
        }
        // Big-endian 16 bits cast to short, so 0x0BB8 gives 3000 but values above 0x7FFF turn
        // negative.
        batteryVol = (short) ((tlm[4] & 0xff) << 8 | (tlm[5] & 0xff));
        // Signed whole byte plus fraction over 256, e.g. 0x19,0x80 gives 25.5.
        temperature = tlm[6] + ((tlm[7] & 0xFF) / 256.0f);
        // Big-endian 32 bits in an int, so counts at or above 2^31 read as negative; secCount
        // below follows the same rule.
        advCount = (tlm[8] & 0xff) << 24 | (tlm[9] & 0xff) << 16 | (tlm[10] & 0xff) << 8 | (tlm[11] & 0xff);
        secCount = (tlm[12] & 0xff) << 24 | (tlm[13] & 0xff) << 16 | (tlm[14] & 0xff) << 8 | (tlm[15] & 0xff);
    }
}
