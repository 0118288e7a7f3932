/*
 * Parses a beacon's feature report into the slot frame types it can hold, its capability flags,
 * its maximum slot count and its sorted tx power levels, and renders these as labeled strings for
 * display. updateValue reads the report with a ByteBuffer and fills the fields that getData and
 * the getters later read. The version must be set with setVersion before updateValue runs, because
 * it decides whether the slot mask is 16 or 32 bits wide and whether a device-info slot is added.
 * getData needs updateValue to have run first, since switching on a still-null featureSupported
 * throws NullPointerException.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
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

public class MTConnectionFeature {

    /**
     * Stays CONNECTABLE_NONE until setConnectable is called; updateValue never touches it.
     */
    private Connectable connectable = Connectable.CONNECTABLE_NONE;
    /**
     * Appended to by every updateValue call and never cleared here, so a second call adds the same
     * frame types again.
     */
    private List<FrameType> supportedSlots;
    /**
     * Created empty in the constructor; nothing in this class adds to it.
     */
    public List<TriggerType> supportTriggers;
    /**
     * Comes from byte 1 of the report as a signed byte widened to int, so a raw 0xFF is stored as
     * -1.
     */
    private int maxSlot;
    private FeatureSupported featureSupported;
    /**
     * Sorted ascending as signed bytes, so levels below zero come first.
     */
    private byte[] supportedTxPowers;
    private boolean passwordRequired;
    private Version version;

    public MTConnectionFeature() {
        supportedSlots = new ArrayList<FrameType>();
        supportTriggers = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy, so a caller's changes also alter what getData reports.
     */
    public List<FrameType> getSupportedSlots() {
        return supportedSlots;
    }

    public Connectable getConnectable() {
        return connectable;
    }

    protected void setConnectable(Connectable connectable) {
        this.connectable = connectable;
    }

    /**
     * Both lists are turned into comma-separated text by stripping the brackets from toString,
     * e.g. [ACC, HT] becomes "ACC, HT" and an empty list [] becomes "".
     */
    public HashMap<String, String> getData() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Max Slot Supported", maxSlot + "");
        // A null featureSupported throws here, so this works only after updateValue has set it.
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
        }

        List<String> temps = new LinkedList<>();
        // Labels come out in supportedSlots order, which is the fixed order of the checks in
        // updateValue; a FrameType without a case here adds no label.
        for (FrameType frameType : supportedSlots) {
            switch (frameType) {

                case FrameAccSensor:
                    temps.add("ACC");
                    break;
                case FrameHTSensor:
                    temps.add("HT");
                    break;
                case FramePhotoresistance:
                    temps.add("PS Sensor");
                    break;
                case FramePIRSensor:
                    temps.add("PIR");
                    break;
                case FrameLightSensor:
                    temps.add("LIGHT");
                    break;
                case FrameUID:
                    temps.add("UID");
                    break;
                case FrameURL:
                    temps.add("URL");
                    break;
                case FrameTLM:
                    temps.add("TLM");
                    break;
                case FrameiBeacon:
                    temps.add("iBeacon");
                    break;
                case FrameTempSensor:
                    temps.add("Temp");
                    break;
                case FrameVibration:
                    temps.add("Vibra");
                    break;
                case FrameTVOCSensor:
                    temps.add("TVOC");
                    break;
                case FrameAP:
                    temps.add("AP");
                    break;
                case FrameTamperProof:
                    temps.add("TamperProof");
                    break;
                case FrameLineBeacon:
                    temps.add("LineBeacon");
                    break;
                case FrameSixAxis:
                    temps.add("SixAxis");
                    break;
                case FrameForceSensor:
                    temps.add("FORCE");
                    break;
                case FrameMAG:
                    temps.add("Mag");
                    break;
                case FrameAltBeacon:
                    temps.add("AltBeacon");
                    break;
                case FrameLeakage:
                    temps.add("Leakage");
                    break;
                case FrameDeviceInfo:
                    temps.add("DeviceInfo");
                    break;
                case FrameGInfo:
                    temps.add("GINFO");
                    break;
                case FrameAutoclaveCycles:
                    temps.add("Autoclave Cycles");
                    break;
            }
        }
        String tem = temps.toString();
        map.put("Supported Slot Type", tem.substring(1, tem.length() - 1));

        // A sorted array {-4, 0, 4} prints as "[-4, 0, 4]" and is stored as "-4, 0, 4".
        String tx = Arrays.toString(supportedTxPowers);
        map.put("Supported Tx Power", tx.substring(1, tx.length() - 1));
        return map;

    }


    /**
     * Report layout as read here: byte 0 skipped, byte 1 max slot, byte 2 skipped, byte 3 feature
     * bits, then a 2- or 4-byte slot mask, then tx power bytes up to but not including the last
     * byte. A report too short for the mask read throws BufferUnderflowException.
     */
    protected void updateValue(byte[] values) {
        LogUtils.e("MTConnectionFeature", "updateValue hex=" + Tools.bytesToHexString(values));
        // ByteBuffer defaults to big-endian, so mask bytes 0x01 0x03 read as 0x0103, which sets
        // the UID, URL and iBeacon bits.
        ByteBuffer wrap = ByteBuffer.wrap(values);

        // Byte 0 is consumed only to move the position forward.
        wrap.get();

        maxSlot = wrap.get();
        // Byte 2 is skipped the same way before the feature bits are read.
        wrap.get();
        byte bits = wrap.get();


        int advSupport;
        int txSupport;
        // Both branches read bit 0 as advertising support and bit 1 as tx power support; with bits
        // = 0x03 the result below is ADV_TX_POWER_SUPPORTED, and with 0x02 it is
        // TX_POWER_SUPPORTED.
        if (version != Version.VERSION2_NEW) {
            advSupport = (bits & 0x01) == 0x01 ? 1 : 0;
            txSupport = (bits & 0x02) == 0x02 ? 1 : 0;
        } else {
            advSupport = (bits & 0x01) == 0x01 ? 1 : 0;
            txSupport = (bits & 0x02) == 0x02 ? 1 : 0;
        }

        if (advSupport != 0 && txSupport != 0) {
            featureSupported = FeatureSupported.ADV_TX_POWER_SUPPORTED;
        } else if (advSupport != 0) {
            featureSupported = FeatureSupported.ADV_SUPPORTED;
        } else if (txSupport != 0) {
            featureSupported = FeatureSupported.TX_POWER_SUPPORTED;
        } else {
            featureSupported = FeatureSupported.NONE;
        }

        int uidSupport;
        int urlSupport;
        int tlmSupport;
        int iBeaconSupport;
        int accSupport;
        int htSupport;
        int lightSupport;
        int forceSupport;
        int pirSupport;
        int tempSupport;
        int tvocSupport;
        int lineBeaconSupport;
        int sixAxisSupport;
        int magSupport;
        int apSupport;
        int vibrateSupport;
        int psSensorSupport;
        int tamperProof;
        int altBeaconSupport;
        int leakageSupport;
        int gInfoSupport;
        int autoclaveSupport;
        // only VERSION2_NEW sends a 32-bit slot mask, all others a 16-bit one
        if (version != Version.VERSION2_NEW) {
            // The temperature bit is bit 15, which makes the short negative, but sign extension
            // still leaves bit 15 set, so 0x8000 & 0xFFFF8000 equals 0x8000 and the test holds.
            short slotValue = wrap.getShort();
            uidSupport = (slotValue & 0x01) == 0x01 ? 1 : 0;
            urlSupport = (slotValue & 0x02) == 0x02 ? 1 : 0;
            tlmSupport = (slotValue & 0x04) == 0x04 ? 1 : 0;
            iBeaconSupport = (slotValue & 0x100) == 0x100 ? 1 : 0;
            accSupport = (slotValue & 0x200) == 0x200 ? 1 : 0;
            htSupport = (slotValue & 0x400) == 0x400 ? 1 : 0;
            lightSupport = (slotValue & 0x800) == 0x800 ? 1 : 0;
            forceSupport = (slotValue & 0x1000) == 0x1000 ? 1 : 0;
            pirSupport = (slotValue & 0x2000) == 0x2000 ? 1 : 0;
            tempSupport = (slotValue & 0x8000) == 0x8000 ? 1 : 0;
            tvocSupport = (slotValue & 0x4000) == 0x4000 ? 1 : 0;
            lineBeaconSupport = (slotValue & 0x08) == 0x08 ? 1 : 0;
            // Six-axis, mag and AP sit in bits 16 to 18 and the last three frame types in bits 19
            // to 21, none of which fit in 16 bits, so they are fixed at 0 in this format.
            sixAxisSupport = 0;
            magSupport = 0;
            apSupport = 0;
            vibrateSupport = (slotValue & 0x10) == 0x10 ? 1 : 0;
            psSensorSupport = (slotValue & 0x20) == 0x20 ? 1 : 0;
            tamperProof = (slotValue & 0x40) == 0x40 ? 1 : 0;
            altBeaconSupport = (slotValue & 0x80) == 0x80 ? 1 : 0;
            leakageSupport = 0;
            gInfoSupport = 0;
            autoclaveSupport = 0;
        } else {
            // Bits 0 to 15 mean the same as in the 16-bit mask; bits 16 to 21 add the six frame
            // types the short form cannot carry.
            int slotValue = wrap.getInt();
            uidSupport = (slotValue & 0x01) == 0x01 ? 1 : 0;
            urlSupport = (slotValue & 0x02) == 0x02 ? 1 : 0;
            tlmSupport = (slotValue & 0x04) == 0x04 ? 1 : 0;
            iBeaconSupport = (slotValue & 0x100) == 0x100 ? 1 : 0;
            accSupport = (slotValue & 0x200) == 0x200 ? 1 : 0;
            htSupport = (slotValue & 0x400) == 0x400 ? 1 : 0;
            lightSupport = (slotValue & 0x800) == 0x800 ? 1 : 0;
            forceSupport = (slotValue & 0x1000) == 0x1000 ? 1 : 0;
            pirSupport = (slotValue & 0x2000) == 0x2000 ? 1 : 0;
            tempSupport = (slotValue & 0x8000) == 0x8000 ? 1 : 0;
            tvocSupport = (slotValue & 0x4000) == 0x4000 ? 1 : 0;
            lineBeaconSupport = (slotValue & 0x08) == 0x08 ? 1 : 0;

            vibrateSupport = (slotValue & 0x10) == 0x10 ? 1 : 0;
            psSensorSupport = (slotValue & 0x20) == 0x20 ? 1 : 0;
            tamperProof = (slotValue & 0x40) == 0x40 ? 1 : 0;
            altBeaconSupport = (slotValue & 0x80) == 0x80 ? 1 : 0;

            sixAxisSupport = (slotValue & 0x10000) == 0x10000 ? 1 : 0;
            magSupport = (slotValue & 0x20000) == 0x20000 ? 1 : 0;
            apSupport = (slotValue & 0x40000) == 0x40000 ? 1 : 0;

            leakageSupport = (slotValue & 0x80000) == 0x80000 ? 1 : 0;
            gInfoSupport = (slotValue & 0x100000) == 0x100000 ? 1 : 0;
            autoclaveSupport = (slotValue & 0x200000) == 0x200000 ? 1 : 0;
        }

        // Frame types are appended in the order of these checks, not in bit order, e.g. mag (bit
        // 17) is added before six-axis (bit 16), and getData lists them in this order.
        if (uidSupport != 0) {
            supportedSlots.add(FrameType.FrameUID);
        }
        if (urlSupport != 0) {
            supportedSlots.add(FrameType.FrameURL);
        }
        if (tlmSupport != 0) {
            supportedSlots.add(FrameType.FrameTLM);
        }
        if (iBeaconSupport != 0) {
            supportedSlots.add(FrameType.FrameiBeacon);
        }
        if (accSupport != 0) {
            supportedSlots.add(FrameType.FrameAccSensor);
        }
        if (htSupport != 0) {
            supportedSlots.add(FrameType.FrameHTSensor);
        }
        if (lightSupport != 0) {
            supportedSlots.add(FrameType.FrameLightSensor);
        }
        if (forceSupport != 0) {
            supportedSlots.add(FrameType.FrameForceSensor);
        }
        if (pirSupport != 0) {
            supportedSlots.add(FrameType.FramePIRSensor);
        }

        if (tempSupport != 0) {
            supportedSlots.add(FrameType.FrameTempSensor);
        }
        if (tvocSupport != 0) {
            supportedSlots.add(FrameType.FrameTVOCSensor);
        }
        if (lineBeaconSupport != 0) {
            supportedSlots.add(FrameType.FrameLineBeacon);
        }
        if (magSupport != 0) {
            supportedSlots.add(FrameType.FrameMAG);
        }
        if (sixAxisSupport != 0) {
            supportedSlots.add(FrameType.FrameSixAxis);
        }
        if (apSupport != 0) {
            supportedSlots.add(FrameType.FrameAP);
        }

        if (vibrateSupport != 0) {
            supportedSlots.add(FrameType.FrameVibration);
        }
        if (psSensorSupport != 0) {
            supportedSlots.add(FrameType.FramePhotoresistance);
        }
        if (tamperProof != 0) {
            supportedSlots.add(FrameType.FrameTamperProof);
        }
        if (altBeaconSupport != 0) {
            supportedSlots.add(FrameType.FrameAltBeacon);
        }

        if (leakageSupport != 0) {
            supportedSlots.add(FrameType.FrameLeakage);
        }

        if (gInfoSupport != 0) {
            supportedSlots.add(FrameType.FrameGInfo);
        }
        if (autoclaveSupport != 0) {
            supportedSlots.add(FrameType.FrameAutoclaveCycles);
        }
        // The device-info slot depends only on the version value being above 1, not on any mask
        // bit; a null version skips it.
        if (version != null && version.getValue() > 1) {
            supportedSlots.add(FrameType.FrameDeviceInfo);
        }

        // the remaining bytes, except the last one, are the supported tx powers
        supportedTxPowers = Arrays.copyOfRange(values, wrap.position(), values.length - 1);

        // Sorts as signed values, so raw bytes 0x04, 0xFC, 0x00 become {-4, 0, 4}.
        Arrays.sort(supportedTxPowers);


    }

    /**
     * Returns the max slot count read from byte 1 of the last report.
     */
    public int getSlotAtitude() {
        return maxSlot;
    }

    /**
     * Returns the field itself, so changes made by the caller are also seen by getData.
     */
    public byte[] getSupportedTxpowers() {
        return supportedTxPowers;
    }

    /**
     * Null until updateValue has run.
     */
    public FeatureSupported getFeatureSupported() {
        return featureSupported;
    }

    /**
     * Only stored and returned here; no code in this class sets or reads it otherwise.
     */
    protected boolean isPasswordRequired() {
        return passwordRequired;
    }

    protected void setPasswordRequired(boolean passwordRequired) {
        this.passwordRequired = passwordRequired;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Must be called before updateValue, because the version chooses the mask width and whether
     * device info is added.
     */
    protected void setVersion(Version version) {
        this.version = version;
    }

}
