/*
 * Keeps the latest known state of one beacon, built from its advertisement packets. handleAdvData
 * decodes a raw packet and routes its service data by the frame type the caller passes in. UID,
 * URL and iBeacon data go to beaconFrames, sensor, TLM and LineBeacon data go to frameMap, and
 * device info only updates the name and battery fields. getAdvFrames merges both collections into
 * one list under the beaconFrames lock, the same lock every write to them takes. RSSI, MAC,
 * connectability and last-update time come in only through the protected setters.
 */
package com.melrelix.beaconplus.sdk;

import android.text.TextUtils;
import android.util.Log;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * frame 帮助类<br>
 * 包含beacon详细信息，具体frame 信息可通过getAdvFrames()方法获取
 * */
public class MTFrameHandler {

    /**
     * Stays "Unnamed" until a device info frame is handled, then holds whatever name that frame
     * parsed.
     */
    private String deviceName = "Unnamed";

    /**
     * rssi, mac, connectable and lastUpdate are set only through their protected setters;
     * handleAdvData never writes them.
     */
    private int rssi;
    /**
     * Written by both the iBeacon branch and the device info branch of handleAdvData, so it holds
     * whichever of those arrived last.
     */
    private int battery;
    private String mac;
    private boolean connectable;
    private long lastUpdate;

    /**
     * One list reused by every getAdvFrames call: it is cleared and refilled each time, so a list
     * a caller kept changes on the next call.
     */
    private ArrayList<MinewFrame> frameList = new ArrayList<>();

    /**
     * UID, URL and iBeacon frames, several of each type allowed and told apart by isaSameFrame.
     * Accessed under its own lock in handleAdvData and getAdvFrames.
     */
    private ArrayList<MinewFrame> beaconFrames = new ArrayList<>();

    /**
     * Sensor, TLM and LineBeacon frames: at most one per type, keyed by FrameType.getValue().
     * Accessed under the beaconFrames lock.
     */
    private HashMap<Integer, MinewFrame> frameMap = new HashMap<>();

    /**
     * Looks a frame up by the numeric value of its type. A type not seen before gets a frame from
     * FrameUtils, which is stored in frameMap. An existing frame is updated in place, so objects
     * already handed out by getAdvFrames show the new values. Callers must hold the beaconFrames
     * lock.
     */
    private void updateFrame(FrameType frameType, String data) {
        MinewFrame frame = frameMap.get(frameType.getValue());
        if (frame == null) {
            frame = FrameUtils.createMinewFrame(frameType);
            frame.updateValueWithData(data);
            frameMap.put(frameType.getValue(), frame);
        }
        frame.updateValueWithData(data);
    }

    /**
     * data is a raw scan record, and frameType is decided by the caller, not here. The packet is
     * dropped when it has no service data or no service UUID list, for every frame type including
     * device info.
     */
    protected void handleAdvData(byte[] data, FrameType frameType) {
        JSONObject jsonObject = Tools.decodeAdvData(data);
        String serviceData = jsonObject.optString("serviceData");
        if (TextUtils.isEmpty(serviceData)) {
            return;
        }
        Log.e("MTFrameHandler", "serviceData " + serviceData);
        Log.e("MTFrameHandler", "manufacturerData " + serviceData);

        // Only the iBeacon branch reads this flag.
        boolean isBinaryFrame = false;
        JSONArray serviceUUIDs = jsonObject.optJSONArray("serviceUUIDs");
        if (serviceUUIDs == null) {
            return;
        }
        // Any UUID in the list equal to F1FF sets the flag, provided the service data is exactly
        // 44 characters long.
        for (int k = 0; k < serviceUUIDs.length(); k++) {
            String uuid = serviceUUIDs.optString(k);
            if ("F1FF".equals(uuid) && serviceData != null && serviceData.length() == 44) {
                isBinaryFrame = true;
            }
        }

        switch (frameType) {
            case FrameUID:
                synchronized (beaconFrames) {
                    boolean hasFrame = false;
                    // The new frame is parsed first so that isaSameFrame can compare it with the
                    // stored ones. On a match the stored frame is updated in place and this one is
                    // dropped. Otherwise it is appended, so the list keeps the order in which
                    // distinct frames were first seen.
                    UidFrame frame = new UidFrame();
                    frame.updateValueWithData(serviceData);

                    for (MinewFrame hFrame : beaconFrames) {
                        if (hFrame.isaSameFrame(frame)) {
                            hFrame.updateValueWithData(serviceData);
                            hasFrame = true;
                            break;
                        }
                    }
                    if (!hasFrame) {
                        beaconFrames.add(frame);
                    }
                }

                break;
            case FrameURL:
                synchronized (beaconFrames) {
                    boolean hasFrame = false;
                    UrlFrame frame = new UrlFrame();
                    frame.updateValueWithData(serviceData);

                    for (MinewFrame hFrame : beaconFrames) {
                        if (hFrame.isaSameFrame(frame)) {
                            hFrame.updateValueWithData(serviceData);
                            hasFrame = true;
                            break;
                        }
                    }
                    if (!hasFrame) {
                        beaconFrames.add(frame);
                    }
                }

                break;
            case FrameiBeacon:

                synchronized (beaconFrames) {
                    // iBeacon data that fails the F1FF and 44-character test is ignored entirely:
                    // neither battery nor the frame list changes.
                    if (isBinaryFrame) {
                        // Battery is the hex number in the last two characters, positions 42 and
                        // 43. For example, "5A" gives 90, so the range is 0 to 255. Non-hex
                        // characters there make parseInt throw NumberFormatException out of this
                        // method.
                        battery = Integer.parseInt(serviceData.substring(42), 16);
                        boolean hasFrame = false;
                        IBeaconFrame frame = new IBeaconFrame();
                        frame.updateValueWithData(serviceData);
                        for (MinewFrame hFrame : beaconFrames) {
                            if (hFrame.isaSameFrame(frame)) {
                                hFrame.updateValueWithData(serviceData);
                                hasFrame = true;
                                break;
                            }
                        }
                        if (!hasFrame) {
                            beaconFrames.add(frame);
                        }
                    }

                }
                break;

            case FrameLightSensor:
            case FrameTempSensor:
            case FrameHTSensor:
            case FramePIRSensor:
            case FrameForceSensor:
            case FrameAccSensor:
            case FrameTLM:
            case FrameTVOCSensor:
            case FrameLineBeacon:
                // 每种类型只保存一个实例
                synchronized (beaconFrames) {
                    updateFrame(frameType, serviceData);
                }
                break;
            case FrameDeviceInfo:
                // Device info is not kept as a frame; only its name and battery are copied out,
                // without taking the lock.
                DeviceInfoFrame deviceInfoFrame = new DeviceInfoFrame();
                deviceInfoFrame.updateValueWithData(serviceData);
                deviceName = deviceInfoFrame.name;
                battery = deviceInfoFrame.battery;
                break;
        }
    }

    /**
     * Returns the beaconFrames entries first, in insertion order, then the frameMap values in
     * HashMap order, which is not fixed. The returned object is frameList itself, so the caller
     * reads it outside the lock.
     */
    public ArrayList<MinewFrame> getAdvFrames() {
        synchronized (beaconFrames) {
            frameList.clear();
            frameList.addAll(beaconFrames);
            frameList.addAll(frameMap.values());
            return frameList;
        }
    }


    /**
     * 获取beacon 名字
     *
     * @return beacon name
     */
    public String getName() {
        return deviceName;
    }


    /**
     * 获取 设备信号强度
     *
     * @return RSSI
     */
    public int getRssi() {
        return rssi;
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }


    /**
     * 获取设备电量
     *
     * @return battery 当前电量
     */
    public int getBattery() {
        return battery;
    }


    /**
     * 获取beacon MAC
     *
     * @return beacon MAC 地址
     */
    public String getMac() {
        return mac;
    }

    protected void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * 获取 beacon 是否可连接
     *
     * @return 连接状态
     */
    public boolean isConnectable() {
        return connectable;
    }

    protected void setConnectable(boolean connectable) {
        this.connectable = connectable;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    protected void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
