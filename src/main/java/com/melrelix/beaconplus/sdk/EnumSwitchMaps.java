package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.FrameType;

/**
 * Case numbers by FrameType ordinal, 1, 2, 3... in the order the frame types appear in the
 * slot-reading switch of ConnectServiceGattCallback; 0 for the types that switch does not list.
 */
final class EnumSwitchMaps {
    static final int[] frameTypeSwitchMap = new int[FrameType.values().length];

    static {
        FrameType[] order = {
                FrameType.FrameLineBeacon, FrameType.FrameiBeacon, FrameType.FrameUID,
                FrameType.FrameURL, FrameType.FrameTLM, FrameType.FrameDeviceInfo,
                FrameType.FrameHTSensor, FrameType.FrameAccSensor, FrameType.FrameLightSensor,
                FrameType.FrameForceSensor, FrameType.FramePIRSensor, FrameType.FramePhotoresistance,
                FrameType.FrameTVOCSensor, FrameType.FrameTempSensor, FrameType.FrameSixAxis,
                FrameType.FrameMAG, FrameType.FrameAP, FrameType.FrameVibration,
                FrameType.FrameTamperProof, FrameType.FrameAltBeacon, FrameType.FrameLeakage,
                FrameType.FrameGInfo, FrameType.FrameAutoclaveCycles, FrameType.FrameUnknown
        };
        for (int i = 0; i < order.length; i++) {
            frameTypeSwitchMap[order[i].ordinal()] = i + 1;
        }
    }

    private EnumSwitchMaps() {
    }
}
