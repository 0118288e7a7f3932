/*
 * Holds slot models keyed by frame type, seeded with a LineBeacon model, and operation callbacks
 * keyed by string. Both maps are returned as they are, so callers read and change them directly.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;
import com.melrelix.beaconplus.sdk.model.connection.MTSlotModel;

import java.util.HashMap;
import java.util.Map;

public class SlotModelStore {

    private Map<FrameType, MTSlotModel> slotModels = new HashMap<>();
    private Map<String, MTCOperationCallback> operationCallbacks = new HashMap<>();

    public SlotModelStore(MTWriteOperateCallback callback) {
        // After construction only the FrameLineBeacon entry exists.
        slotModels.put(FrameType.FrameLineBeacon, new LineBeaconModel());
    }

    public Map<FrameType, MTSlotModel> getSlotModels() {
        return slotModels;
    }

    public Map<String, MTCOperationCallback> getOperationCallbacks() {
        return operationCallbacks;
    }

}
