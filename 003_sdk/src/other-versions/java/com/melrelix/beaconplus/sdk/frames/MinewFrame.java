/*
 * Base type for beacon frames. It stores a frame type, a slot number and three radio settings that
 * start with default values. Subclasses fill these fields from a hex advertisement string or from
 * GATT-read byte arrays, and override the validation, map and comparison hooks. The base versions
 * of those hooks do nothing, or return false or null.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.HashMap;

/**
 * Frame的基类
 */


public class MinewFrame {
    private FrameType frameType;
    private int curSlot;


    /**
     * These fields are public, so subclasses can set them directly when they parse GATT data.
     */
    public int radiotxPower = 0;
    public int advtxPower = -24;
    public int advInterval = 500;
    //检测写入的数据
    public boolean checkWriteData() {return  false;}

    /**
     * The base version returns null, so callers must handle null for frame types that don't
     * override it.
     */
    public HashMap<String,String> getMap(){return  null;}

    //判断两个Frame是否相同
    public boolean isaSameFrame(MinewFrame minewFrame){return  false;}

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

    //从hex字符串中获取frame参数
    public  void updateValueWithData(String data){}

    //根据GATT读取的字节数组更新frame参数
    public void updateConnectionValue(byte[][] bytes){}

    public int getCurSlot() {
        return curSlot;
    }

    public void setCurSlot(int curSlot) {
        this.curSlot = curSlot;
    }

    public FrameType getFrameType() {
        return frameType;
    }

    public void setFrameType(FrameType frameType) {
        this.frameType = frameType;
    }
}
