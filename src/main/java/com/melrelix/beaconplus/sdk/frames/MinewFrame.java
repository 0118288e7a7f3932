/*
 * Base type shared by all the frame classes. It holds the radio tx power, advertising tx power,
 * advertising interval, broadcast rate, frame type, slot index and last update time. Subclasses
 * call updateValueWithData here first to stamp the update time, then set their frame type and
 * parse their payload. The base versions of checkWriteData, isaSameFrame and getMap return false,
 * false and null until a subclass overrides them.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.HashMap;

public class MinewFrame  {

    /**
     * These defaults remain until a slot read or a setter replaces them.
     */
    public int radiotxPower=-4;
    public int advtxPower=-24;
    public int advInterval=100;
    public int broadcastRate;
    private long lastUpdate;
    private int curSlot;
    private FrameType frameType;

    public boolean checkWriteData(){
        return false;
    }


    public int getRadiotxPower() {
        return radiotxPower;
    }

    public void setRadiotxPower(int radiotxPower) {
        this.radiotxPower = radiotxPower;
    }

    public int getAdvtxPower() {
        return advtxPower;
    }

    public void setAdvtxPower(int advtxPower) {
        this.advtxPower = advtxPower;
    }

    public int getAdvInterval() {
        return advInterval;
    }

    public void setAdvInterval(int advInterval) {
        this.advInterval = advInterval;
    }


    public long getLastUpdate() {
        return lastUpdate;
    }

    public int getCurSlot() {
        return curSlot;
    }

    public boolean isaSameFrame(MinewFrame minewFrame) {
        return false;
    }

    public void updateValueWithData(String data) {
        // Records only the arrival time in milliseconds. Each subclass parses the payload after
        // calling this method.
        lastUpdate = System.currentTimeMillis();
    }

    /**
     * Reads the slot's radio tx power, advertising tx power and advertising interval; frames that
     * parse more of the slot override this.
     */
    public void updateConnectionValue(byte[][] slotData) {
        // slotData[0] and slotData[1] each supply their first byte, signed. The whole slotData[2]
        // array is converted by Tools.toInt.
        radiotxPower = slotData[0][0];
        advtxPower = slotData[1][0];
        advInterval = Tools.toInt(slotData[2]);
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public HashMap<String,String> getMap(){
        return null;
    }


    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }

    public int getBroadcastRate() {
        return broadcastRate;
    }

    public void setBroadcastRate(int broadcastRate) {
        this.broadcastRate = broadcastRate;
    }
}
