/*
 * Decodes raw BLE advertisement packets from one device into typed frame objects, and keeps the
 * device-level values they carry, such as name and battery. handleAdvData takes the frame type
 * from FrameUtils and decodes the packet into a JSON dictionary of hex strings with Tools. UID,
 * URL, iBeacon, Info and AltBeacon frames are merged into syncFrames: a matching entry is updated
 * in place, otherwise the new frame is added. Sensor-style frames replace the latest frame of
 * their type in framesByType. getAdvFrames joins both collections into one list for callers, and
 * the remaining fields are plain values set through setters.
 */
package com.melrelix.beaconplus.sdk;

import android.text.TextUtils;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.APFrame;
import com.melrelix.beaconplus.sdk.frames.AccFrame;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.AutoclaveCyclesFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.ForceFrame;
import com.melrelix.beaconplus.sdk.frames.GInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.InfoFrame;
import com.melrelix.beaconplus.sdk.frames.LeakageFrame;
import com.melrelix.beaconplus.sdk.frames.LightFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MAGFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.PIRFrame;
import com.melrelix.beaconplus.sdk.frames.PhotosensitiveFrame;
import com.melrelix.beaconplus.sdk.frames.SixAxisFrame;
import com.melrelix.beaconplus.sdk.frames.TamperProofFrame;
import com.melrelix.beaconplus.sdk.frames.TemperatureFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.TvocFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.frames.VibrationFrame;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MTFrameHandler {

    private boolean connectable;
    /**
     * Reused output buffer of getAdvFrames, refilled on each call, so a list returned earlier
     * changes when getAdvFrames is called again.
     */
    private ArrayList<MinewFrame> advFrames = new ArrayList<MinewFrame>();
    /**
     * handleAdvData locks this list while searching and adding, and keeps one entry per
     * isaSameFrame match, so a repeated advert updates that entry instead of adding a duplicate.
     */
    private final ArrayList<MinewFrame> syncFrames = new ArrayList<MinewFrame>(); // UID, URL, iBeacon, Info, AltBeacon
    /**
     * Replaced by DeviceInfo and Info frames; an Info frame whose packet has no local name sets it
     * to null.
     */
    private String deviceName = "Unnamed";
    private String mac;
    /**
     * Last value any branch of handleAdvData wrote; the autoclave branch stores the frame's value
     * times ten.
     */
    private int battery;
    private int rssi;
    private int scanInterval;
    private long lastUpdate;
    /**
     * Keyed by FrameType.getValue(), so each type keeps only its most recently decoded frame, a
     * fresh object per advertisement rather than one updated in place.
     */
    private HashMap<Integer, MinewFrame> framesByType = new HashMap<Integer, MinewFrame>();
    /**
     * Set by the first autoclave-cycles frame and never cleared in this class; while set,
     * getBattery rounds down to tens.
     */
    private boolean autoclaveMode = false;

    public MTFrameHandler() {

    }

    /**
     * Maps the battery voltage (mV, hex chars 4..8 of the service data) to a percentage.
     */
    private int parseBatteryLevel(String serviceData) {
        // Needs at least 8 hex chars for substring(4, 8); shorter data reports 0%.
        if (serviceData.length() < 8) {
            return 0;
        }
        int batt = 0, mvolts;
        String hex = serviceData.substring(4, 8);
        try {
            // Non-hex characters report 0%.
            mvolts = Integer.parseInt(hex, 16);
        } catch (NumberFormatException e) {
            return 0;
        }

        // Piecewise linear curve through (3000 mV, 100%), (2900, 42), (2740, 18), (2440, 6),
        // (2100, 0) with integer division; e.g. 2950 mV gives 100 - (50*58)/100 = 71, and 2800 mV
        // gives 42 - (100*24)/160 = 27.
        if (mvolts >= 3000) {
            batt = 100;
        } else if (mvolts > 2900) {
            batt = 100 - ((3000 - mvolts) * 58) / 100;
        } else if (mvolts > 2740) {
            batt = 42 - ((2900 - mvolts) * 24) / 160;
        } else if (mvolts > 2440) {
            batt = 18 - ((2740 - mvolts) * 12) / 300;
        } else if (mvolts > 2100) {
            batt = 6 - ((2440 - mvolts) * 6) / 340;
        } else {
            batt = 0;
        }
        return batt;
    }

    protected boolean handleAdvData(byte[] rawData) {
        // The type comes from the raw bytes, independently of the JSON decoding below.
        FrameType type = FrameUtils.getFrameType(rawData);
        JSONObject dataDic = Tools.decodeAdvData(rawData);
        boolean isFake = false;

        String serviceData = null;
        String localName = null;
        try {
            // Both reads share one try, so if serviceData is absent the exception skips localName
            // too and both stay null.
            serviceData = dataDic.getString("serviceData");
            localName = dataDic.getString("localName");
        } catch (JSONException e) {
        }

        String manufacturerDataHex = null;
        try {
            // Only the iBeacon, AltBeacon and GInfo branches read manufacturer data; all other
            // branches parse serviceData.
            manufacturerDataHex = dataDic.getString("manufacturerData");

        } catch (JSONException e) {
        }

        MinewFrame frame = null;

        try {
            // A service UUID F1FF with exactly 44 hex chars of service data marks the packet as
            // fake; only the iBeacon branch reads isFake.
            JSONArray array = dataDic.getJSONArray("serviceUUIDs");
            for (int i = 0; i < array.length(); i++) {

                if ("F1FF".equals(array.getString(i))) {
                    if (!TextUtils.isEmpty(serviceData)) {
                        if (serviceData.length() == 44) {
                            isFake = true;
                        }
                    }
                }
            }
        } catch (JSONException e) {
        }

        // Returns false only for UID data shorter than 40 chars and for a fake iBeacon whose
        // battery tail is not hex; the other branches that complete return true.
        switch (type) {

            case FrameUID: {
                if (TextUtils.isEmpty(serviceData)) {
                    return false;
                }

                // Frames that pass are matched against syncFrames, so a repeated UID updates the
                // stored object rather than adding another.
                if (serviceData.length() < 40) {
                    return false;
                }

                synchronized (syncFrames) {
                    UidFrame frameUID = new UidFrame();
                    frameUID.updateValueWithData(serviceData);
                    boolean hasFound = false;
                    for (MinewFrame advFrame : syncFrames) {
                        if (advFrame.isaSameFrame(frameUID)) {
                            advFrame.updateValueWithData(serviceData);
                            hasFound = true;
                            break;
                        }
                    }
                    if (!hasFound) {
                        syncFrames.add(frameUID);
                    }
                }
                return true;
            }
            case FrameURL: {
                synchronized (syncFrames) {
                    UrlFrame frameURL = new UrlFrame();
                    frameURL.updateValueWithData(serviceData);
                    boolean hasFound = false;
                    for (MinewFrame advFrame : syncFrames) {
                        if (advFrame.isaSameFrame(frameURL)) {
                            advFrame.updateValueWithData(serviceData);
                            hasFound = true;
                            break;
                        }
                    }
                    if (!hasFound) {
                        syncFrames.add(frameURL);
                    }
                }
                return true;
            }
            case FrameAccSensor: {
                AccFrame frameAccel = new AccFrame();
                frame = frameAccel;
                frameAccel.updateValueWithData(serviceData);
                // Sensor branches like this one take the battery level from the frame itself,
                // overwriting the handler-wide value, and end with break so the frame is stored
                // under its type after the switch.
                battery = frameAccel.getBattery();
                break;
            }
            case FrameHTSensor: {
                HTFrame frameTH = new HTFrame();
                frame = frameTH;
                frameTH.updateValueWithData(serviceData);
                battery = frameTH.getBattery();
            }
            break;
            case FrameiBeacon: {

                synchronized (syncFrames) {
                    final IBeaconFrame frameIBeacon = new IBeaconFrame();
                    frameIBeacon.setIsFake(isFake);

                    // Fake iBeacon: the last two hex chars (from index 42 of 44) become the
                    // battery value, e.g. "64" gives 100, and nothing is stored in syncFrames.
                    if (isFake) {
                        String battInHex = serviceData.substring(42);
                        try {
                            battery = Integer.parseInt(battInHex, 16);
                        } catch (NumberFormatException e) {
                            return false;
                        }
                        return true;
                    }

                    // A real iBeacon is parsed from manufacturer data, not service data.
                    frameIBeacon.updateValueWithData(manufacturerDataHex);
                    boolean hasFound = false;
                    for (MinewFrame advFrame : syncFrames) {
                        if (advFrame.isaSameFrame(frameIBeacon)) {
                            advFrame.updateValueWithData(manufacturerDataHex);
                            hasFound = true;
                            break;
                        }
                    }
                    if (!hasFound) {
                        syncFrames.add(frameIBeacon);
                    }
                }
                return true;
            }
            case FrameLineBeacon: {
                LineBeaconFrame f = new LineBeaconFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                break;
            }
            case FrameLightSensor: {
                LightFrame f = new LightFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FrameTLM: {
                TlmFrame f = new TlmFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                break;
            }
            case FrameForceSensor: {
                ForceFrame f = new ForceFrame();
                frame = f;

                f.updateValueWithData(serviceData);
                break;
            }
            case FramePIRSensor: {
                PIRFrame f = new PIRFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FrameDeviceInfo: {
                DeviceInfoFrame f = new DeviceInfoFrame();
                f.updateValueWithData(serviceData);
                // Device info only updates name and battery; no frame is stored, so it never
                // appears in getAdvFrames.
                deviceName = f.name;
                battery = f.battery;
                return true;
            }
            case FrameTVOCSensor: {
                TvocFrame f = new TvocFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FrameTempSensor: {
                TemperatureFrame f = new TemperatureFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FrameSixAxis: {
                SixAxisFrame f = new SixAxisFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                break;
            }
            case FrameMAG: {
                MAGFrame f = new MAGFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FrameAP: {
                APFrame f = new APFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FrameVibration: {
                VibrationFrame f = new VibrationFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FramePhotoresistance: {
                PhotosensitiveFrame f = new PhotosensitiveFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FrameTamperProof: {
                TamperProofFrame f = new TamperProofFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FrameInfo: {
                synchronized (syncFrames) {
                    InfoFrame keyFrame = new InfoFrame();
                    // The advertised local name is attached to the frame and also becomes the
                    // handler's device name.
                    keyFrame.setName(localName);
                    deviceName = localName;
                    keyFrame.updateValueWithData(serviceData);
                    boolean hasFound = false;
                    for (MinewFrame advFrame : syncFrames) {
                        if (advFrame.isaSameFrame(keyFrame)) {
                            advFrame.updateValueWithData(serviceData);
                            hasFound = true;
                            break;
                        }
                    }
                    // For Info frames the battery comes from the voltage in the service data via
                    // parseBatteryLevel, not from the frame.
                    battery = parseBatteryLevel(serviceData);
                    if (!hasFound) {
                        syncFrames.add(keyFrame);
                    }
                }
                return true;

            }
            case FrameAltBeacon: {
                synchronized (syncFrames) {
                    AltBeaconFrame frameAltBeacon = new AltBeaconFrame();
                    frameAltBeacon.updateValueWithData(manufacturerDataHex);
                    battery = frameAltBeacon.getBattery();
                    boolean hasFound = false;
                    for (MinewFrame advFrame : syncFrames) {
                        if (advFrame.isaSameFrame(frameAltBeacon)) {
                            advFrame.updateValueWithData(manufacturerDataHex);
                            hasFound = true;
                            break;
                        }
                    }
                    if (!hasFound) {
                        syncFrames.add(frameAltBeacon);
                    }
                }
                return true;

            }
            case FrameLeakage: {
                LeakageFrame f = new LeakageFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                battery = f.getBattery();
                break;
            }
            case FrameGInfo: {
                GInfoFrame f = new GInfoFrame();
                try {
                    JSONArray array = dataDic.getJSONArray("serviceUUIDs");
                    // The first service UUID is stored with its byte order reversed.
                    String uuid = (String) array.get(0);
                    if (!TextUtils.isEmpty(uuid)) {
                        byte[] uuidBytes = Tools.hexStringToByte(uuid);
                        Tools.reverse(uuidBytes);
                        String str = Tools.bytesToHexString(uuidBytes);
                        f.setUuid(str);
                    }
                    f.updateValueWithData(manufacturerDataHex);
                    // Stored here with an early return, so the shared put after the switch is
                    // skipped; a parsing failure is only printed, still returns true, and leaves
                    // the previous GInfo frame in place.
                    framesByType.put(type.getValue(), f);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            }
            case FrameAutoclaveCycles: {
                autoclaveMode = true;
                AutoclaveCyclesFrame f = new AutoclaveCyclesFrame();
                frame = f;
                f.updateValueWithData(serviceData);
                // Stored times ten so that getBattery, now in autoclave mode, keeps it as a
                // multiple of ten; e.g. a frame value of 8 gives 80.
                battery = f.getBattery() * 10;
                break;
            }
            // Unrecognised types are accepted but change nothing.
            default:
                return true;

        }
        // Replaces any earlier frame of the same type, so only the newest reading per sensor type
        // is kept.
        framesByType.put(type.getValue(), frame);

        return true;
    }

    public ArrayList<MinewFrame> getAdvFrames() {
        // syncFrames entries come first, then one frame per type from framesByType in HashMap
        // iteration order.
        advFrames.clear();
        advFrames.addAll(syncFrames);
        advFrames.addAll(framesByType.values());
        return advFrames;
    }


    public String getName() {
        return deviceName;
    }

    public int getRssi() {
        return rssi;
    }

    protected void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public int getBattery() {
        if (autoclaveMode) {
            // Rounds down to a multiple of ten, e.g. 57 becomes 50, which matters when another
            // frame type wrote battery after the autoclave frame.
            return battery / 10 * 10;
        }
        return battery;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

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

    protected void setScanInterval(int scanInterval) {
        this.scanInterval = scanInterval;
    }

}
