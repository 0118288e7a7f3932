/*
 * Keeps slot models by frame type, starting with a LineBeaconModel for FrameLineBeacon, and the
 * callbacks of slot writes keyed by a LineBeaconEnum name. Each write method records its callback
 * under its key, builds the line beacon slot frames from the model's HWID, vendor key and lot key,
 * and sends one of those frames through writeCallback.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.LineBeaconEnum;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;
import com.melrelix.beaconplus.sdk.model.connection.MTSlotModel;

import java.util.HashMap;
import java.util.Map;

public class MTSlotHandler {
    private Map<FrameType, MTSlotModel> slotFrameModelMap = new HashMap<>();
    private Map<String, MTCOperationCallback> callbacks = new HashMap<>();
    private MTWriteOperateCallback writeCallback;

    public MTSlotHandler(MTWriteOperateCallback cb) {
        this.writeCallback = cb;
        slotFrameModelMap.put(FrameType.FrameLineBeacon, new LineBeaconModel());
    }

    public Map<FrameType, MTSlotModel> getSlotFrameModelMap() {
        return slotFrameModelMap;
    }

    public Map<String, MTCOperationCallback> getCallbacks() {
        return callbacks;
    }

    /**
     * 设置HWID和VendorKey
     *
     * @param model  模型
     * @param cb 回调接口
     */
    public void writeHWIDAndVendorKey(LineBeaconModel model, MTCOperationCallback cb) {
        // A later call replaces the stored callback, and the callback is stored even when
        // writeCallback is null and nothing is sent.
        callbacks.put(LineBeaconEnum.HWIDAndVendorKey.name(), cb);
        if (writeCallback != null) {
            // Both frames are built from all three values, and this method sends only the first.
            byte[][] bytes = FrameUtils.buildNewlineBeaconSlotData(model.getHwid(), model.getVendorKey(), model.getLotKey());
            writeCallback.onWrite(bytes[0]);
        }
    }


    /**
     * 设置LotKey
     *
     * @param model  模型
     * @param cb 回调接口
     */
    public void writeLotKey(LineBeaconModel model, MTCOperationCallback cb) {
        callbacks.put(LineBeaconEnum.LotKey.name(), cb);
        if (writeCallback != null) {
            byte[][] bytes = FrameUtils.buildNewlineBeaconSlotData(model.getHwid(), model.getVendorKey(), model.getLotKey());
            // Sends the second of the two frames built from the same three values.
            writeCallback.onWrite(bytes[1]);
        }
    }

}
