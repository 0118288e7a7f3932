/*
 * Decodes a tamper-proof beacon frame. updateValueWithData reads a battery byte and a status byte
 * from a hex scan string. updateConnectionValue reads transmit powers and the advertising interval
 * from connection slot data. Both run the superclass update first and then set the frame type, so
 * this type stands even if the superclass call assigns one.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

public class TamperProofFrame extends MinewFrame {
    private int battery;
    private int tamperProofStatus;

    @Override
    public boolean isaSameFrame(MinewFrame aframe) {
        return super.isaSameFrame(aframe);
    }

    @Override
    public void updateValueWithData(String scanString) {
        super.updateValueWithData(scanString);
        setFrameType(FrameType.FrameTamperProof);
        // Characters 8–9 and 10–11 are two hex pairs, so the string needs at least 12 characters
        // or substring throws. For example, "5A" then "01" gives battery 90 and status 1.
        String battery = scanString.substring(8, 10);
        String tamperProofStatus = scanString.substring(10, 12);


        this.battery = Integer.parseInt(battery, 16);
        this.tamperProofStatus = Integer.parseInt(tamperProofStatus, 16);
    }

    @Override
    public void updateConnectionValue(byte[][] slotData) {
        super.updateConnectionValue(slotData);
        setFrameType(FrameType.FrameTamperProof);

        // slotData needs at least three rows, and rows 0 and 1 need at least one byte each; only
        // that first byte is read from each.
        byte[] rsTx = slotData[0];
        byte[] advTx = slotData[1];
        byte[] advI = slotData[2];


        radiotxPower = rsTx[0];
        advtxPower = advTx[0];
        advInterval = Tools.toInt(advI);
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getTamperProofStatus() {
        return tamperProofStatus;
    }

    public void setTamperProofStatus(int tamperProofStatus) {
        this.tamperProofStatus = tamperProofStatus;
    }
}
