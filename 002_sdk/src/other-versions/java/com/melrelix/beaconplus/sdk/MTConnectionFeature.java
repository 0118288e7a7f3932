/*
 * Decodes a device's feature byte array into slot count, feature support, supported slot types and
 * TX power levels, and renders them as a map of display strings. parseFeatureData fills the fields
 * and getData reads them, so parseFeatureData must run first: getData switches on
 * featureSupported, which stays null until parsing. setVersion should also be called before
 * parsing, since parseFeatureData only lists the DeviceInfo slot when version is set and above 1.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.FeatureSupported;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * The characteristic of the device.
 *
 */
public class MTConnectionFeature {
    private Connectable connectable = Connectable.CONNECTABLE_NONE;
    /**
     * Each parseFeatureData call appends to this list, and nothing in this class clears it.
     */
    private List<FrameType> supportedSlots = new ArrayList<>();
    private int maxSlots;
    private FeatureSupported featureSupported;
    public List<TriggerType> supportTriggers = new ArrayList<>();
    private byte[] supportedTxPowers;
    private Version version;

    /**
     * If the slot is enable, then it means the slot
     * type is supported by the device.
     *
     * @return Return all of the slots supported by the device.
     */
    public List<FrameType> getSupportedSlots() {
        // Returns the list itself rather than a copy, so callers that change it also change what
        // getData reports.
        return supportedSlots;
    }

    /**
     * If the device is not connectable, then it will not establish connection
     * with any phone.
     *
     * @return The connectable state of the device.
     */
    public Connectable getConnectable() {
        return connectable;
    }


    protected void setConnectable(Connectable connectable) {
        this.connectable = connectable;
    }

    public HashMap<String, String> getData() {
        HashMap<String, String> map = new HashMap<>();

        // maxSlots holds a signed byte widened to int, so a raw byte of 0xFF shows here as "-1".
        map.put("Max Slot Supported", maxSlots + "");

        switch (featureSupported) {
            case NONE:
                map.put("Supoorted Feature", "none");
                break;
            case ADV_SUPPORTED:
                map.put("Supoorted Feature", "ADV_SUPPORTED");
                break;
            case TX_POWER_SUPPORTED:
                map.put("Supoorted Feature", "TX_POWER_SUPPORTED");
                break;
            case ADV_TX_POWER_SUPPORTED:
                map.put("Supoorted Feature", "ADV_TX_POWER_SUPPORTED");
                break;
            default:
                break;
        }

        List<String> list = new LinkedList<>();

        // Only slot types that parseFeatureData can add have a case here. Any other type adds no
        // label.
        for (FrameType e : supportedSlots) {
            switch (e) {
                case FrameAccSensor:
                    list.add("ACC");
                    break;
                case FrameHTSensor:
                    list.add("HT");
                    break;
                case FrameiBeacon:
                    list.add("iBeacon");
                    break;
                case FrameTLM:
                    list.add("TLM");
                    break;
                case FrameUID:
                    list.add("UID");
                    break;
                case FrameURL:
                    list.add("URL");
                    break;
                case FrameLightSensor:
                    list.add("LIGHT");
                    break;
                case FrameDeviceInfo:
                    list.add("DeviceInfo");
                    break;
                case FrameForceSensor:
                    list.add("FORCE");
                    break;
                case FrameTempSensor:
                    list.add("Temp");
                    break;
                case FrameTVOCSensor:
                    list.add("TVOC");
                    break;
                case FramePIRSensor:
                    list.add("PIR");
                    break;
                case FrameLineBeacon:
                    list.add("LineBeacon");
                    break;
            }
        }
        // A list of UID and URL prints as "[UID, URL]", and stripping the first and last
        // characters leaves "UID, URL". An empty list gives "[]", which becomes "".
        String s = list.toString();
        map.put("Supported Slot Type", s.substring(1, s.length() - 1));
        // TX powers print as signed values in sorted order, for example "-20, 0, 4".
        s = Arrays.toString(supportedTxPowers);
        map.put("Supported Tx Power", s.substring(1, s.length() - 1));
        return map;
    }


    /**
     * Layout: byte 0 is skipped, byte 1 is max slots, byte 2 is skipped, byte 3 holds feature
     * bits, bytes 4–5 hold big-endian slot flags, and TX powers follow. Fewer than 6 bytes throws
     * BufferUnderflowException, and exactly 6 gives no TX powers.
     */
    protected void parseFeatureData(byte[] data) {
        // ByteBuffer reads big-endian by default, which decides how getShort below combines bytes
        // 4 and 5.
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.get();

        // the max slot
        maxSlots = byteBuffer.get();
        byteBuffer.get();

        byte temp = byteBuffer.get();

        // Bit 0 of byte 3 marks ADV support and bit 1 marks TX power support. For example, 0x03
        // maps to ADV_TX_POWER_SUPPORTED and 0x02 to TX_POWER_SUPPORTED.
        boolean advSupported = ((temp & 0x01) == 0x01 ? true : false);
        boolean txPowerSupported = ((temp & 0x02) == 0x02 ? true : false);

        if (advSupported && txPowerSupported) {
            featureSupported = FeatureSupported.ADV_TX_POWER_SUPPORTED;
        } else if (advSupported) {
            featureSupported = FeatureSupported.ADV_SUPPORTED;
        } else if (txPowerSupported) {
            featureSupported = FeatureSupported.TX_POWER_SUPPORTED;
        } else {
            featureSupported = FeatureSupported.NONE;
        }


        // Byte 4 is the high byte and byte 5 the low byte. For example, 0x01 then 0x07 gives
        // 0x0107, which sets the UID, URL, TLM and iBeacon bits. The 0x8000 test still works on
        // this signed short, because sign extension keeps bit 15 set.
        short slotFlags = byteBuffer.getShort();
        boolean uidSupported = ((slotFlags & 0x01) == 0x01 ? true : false);
        boolean urlSupported = ((slotFlags & 0x02) == 0x02 ? true : false);
        boolean tlmSupported = ((slotFlags & 0x04) == 0x04 ? true : false);
        boolean ibeaconSupported = ((slotFlags & 0x100) == 0x100 ? true : false);
        boolean accSupported = ((slotFlags & 0x200) == 0x200 ? true : false);
        boolean htSupported = ((slotFlags & 0x400) == 0x400 ? true : false);
        boolean lightSupported = ((slotFlags & 0x800) == 0x800 ? true : false);
        boolean forceSupported = ((slotFlags & 0x1000) == 0x1000 ? true : false);
        boolean pirSupported = ((slotFlags & 0x2000) == 0x2000 ? true : false);
        boolean tempSupported = ((slotFlags & 0x8000) == 0x8000 ? true : false);
        boolean tvocSupported = ((slotFlags & 0x4000) == 0x4000 ? true : false);
        boolean lineBeaconSupported = ((slotFlags & 0x08) == 0x08 ? true : false);
        // The order of these checks fixes the order of supportedSlots and of getData's label
        // string. LineBeacon comes last even though its bit is 0x08.
        if (uidSupported)
            supportedSlots.add(FrameType.FrameUID);
        if (urlSupported)
            supportedSlots.add(FrameType.FrameURL);
        if (tlmSupported)
            supportedSlots.add(FrameType.FrameTLM);
        if (ibeaconSupported)
            supportedSlots.add(FrameType.FrameiBeacon);
        if (accSupported)
            supportedSlots.add(FrameType.FrameAccSensor);
        if (htSupported)
            supportedSlots.add(FrameType.FrameHTSensor);
        if (lightSupported)
            supportedSlots.add(FrameType.FrameLightSensor);
        if (forceSupported)
            supportedSlots.add(FrameType.FrameForceSensor);
        if (pirSupported)
            supportedSlots.add(FrameType.FramePIRSensor);
        if (tempSupported)
            supportedSlots.add(FrameType.FrameTempSensor);
        if (tvocSupported)
            supportedSlots.add(FrameType.FrameTVOCSensor);
        if (lineBeaconSupported)
            supportedSlots.add(FrameType.FrameLineBeacon);
        // DeviceInfo has no flag bit. It depends only on the version set before parsing, and a
        // null version leaves it out.
        if (version != null && version.getValue() > 1) {
            supportedSlots.add(FrameType.FrameDeviceInfo);
        }

        // The last byte of data is excluded from the TX powers. For 9 bytes, indices 6 and 7
        // become TX powers and index 8 is left out; 6 bytes give none.
        supportedTxPowers = Arrays.copyOfRange(data, byteBuffer.position(), Math.max(byteBuffer.position(), data.length - 1));

        // Sorting compares signed bytes, so 0x04, 0xEC, 0x00 become -20, 0, 4.
        Arrays.sort(supportedTxPowers);
    }

    /**
     * get slot attitude
     *
     * @return the max slot number
     */
    public int getSlotAtitude() {
        // Returns the max slot count from byte 1 of the feature data, or 0 before parsing.
        return maxSlots;
    }

    /**
     * get supported tx powers
     *
     * @return the supported tx powers
     */
    public byte[] getSupportedTxpowers() {
        // Returns the sorted array itself, or null before parseFeatureData has run.
        return supportedTxPowers;
    }

    /**
     * Null until parseFeatureData has run.
     */
    public FeatureSupported getFeatureSupported() {
        return featureSupported;
    }

    private boolean flag;

    /**
     * Holds whatever setFlag last stored. No other code in this class reads or sets it.
     */
    protected boolean isFlag() {
        return flag;
    }

    protected void setFlag(boolean flag) {
        this.flag = flag;
    }

    public Version getVersion() {
        return version;
    }

    protected void setVersion(Version version) {
        this.version = version;
    }

}
