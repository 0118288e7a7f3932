package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.ReadHistoricalDataListener;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is sensor settings
 *
 */
public class MTSensorHandler {

    /**
     * Allows one request at a time. Nothing in this class clears it: setOperate(false) must be
     * called before another request is accepted.
     */
    private boolean operating;

    private MTWriteOperateCallback writeCallback;

    private MTSensorOperateCallback operateCallback;

    private Map<String, MTSensorModel> sensorMap = new HashMap<>();

    public MTSensorHandler(MTWriteOperateCallback writeCallback) {
        this.writeCallback = writeCallback;
        operating = false;
    }

    /**
     * Writes command 0x1A with a single zero byte.
     */
    private void sendDisableHistory() {
        // send disable SensorHistory
        byte[] disableHistory = new byte[1];
        disableHistory[0] = 0x00;
        byte[] data = Tools.getWriteData((byte) 0x1A, disableHistory);
        if (writeCallback != null) {
            writeCallback.onWrite(data);
        }
    }

    /**
     * Writes command 0x19 with a single zero byte.
     */
    private void sendEnableHistory() {
        byte[] enableHistory = new byte[1];
        enableHistory[0] = 0x00;
        byte[] data = Tools.getWriteData((byte) 0x19, enableHistory);
        if (writeCallback != null) {
            writeCallback.onWrite(data);
        }
    }

    /**
     * Get the current sensor dataModelmap
     *
     * @return dataModel
     */

    public Map<String, MTSensorModel> getSensorMap() {
        return sensorMap;
    }

    /**
     * Set the current sensor dataModelMap
     *
     * @param sensorMap dataModel
     */

    public void setSensorMap(Map<String, MTSensorModel> sensorMap) {
        // Stores the given map itself; later changes by the caller are visible here.
        this.sensorMap = sensorMap;
    }


    /**
     * Read the history data of the sensor
     *
     * @param payload          Command content
     * @param readHistoricalDataListener Listener
     * @deprecated the listener is never called
     */
    @Deprecated
    public void readSensorHistory(byte[] payload, ReadHistoricalDataListener readHistoricalDataListener) {
        // A request made while another is pending is dropped without any callback.
        if (operating) {
            return;
        }
        operating = true;
        // Order sent: 0x1A, then 0x19, then the 0x0c read, each as a separate write.
        sendDisableHistory();
        sendEnableHistory();
        byte[] data = Tools.getWriteData((byte) 0x0c, payload);
        if (writeCallback != null) {
            writeCallback.onWrite(data);
        }
    }

    /**
     * Read the history data of the sensor
     *
     * @param payload          Command content
     * @param operateCallback Listener
     */
    public void readSensorHistory(byte[] payload, MTSensorOperateCallback operateCallback) {
        if (operating) {
            return;
        }
        operating = true;
        sendDisableHistory();
        sendEnableHistory();
        // Kept so the response side can fetch it through getOnSensorOperateCallback.
        this.operateCallback = operateCallback;
        byte[] data = Tools.getWriteData((byte) 0x0c, payload);
        if (writeCallback != null) {
            writeCallback.onWrite(data);
        }
    }

    /**
     * Reads the PIR sensor's trigger data
     *
     * @param payload Command content
     * @param operateCallback Listener
     */
    public void readPIRData(byte[] payload, MTSensorOperateCallback operateCallback) {
        if (operating) {
            return;
        }
        operating = true;
        this.operateCallback = operateCallback;
        // 0x22 reads PIR data; savePIRData uses 0x21 to write it.
        byte[] data = Tools.getWriteData((byte) 0x22, payload);
        if (writeCallback != null) {
            writeCallback.onWrite(data);
        }
    }

    /**
     * Writes the PIR sensor's data
     *
     * @param payload Command content
     * @param operateCallback Listener
     */

    public void savePIRData(byte[] payload, MTSensorOperateCallback operateCallback) {
        if (operating) {
            return;
        }
        operating = true;
        this.operateCallback = operateCallback;
        byte[] data = Tools.getWriteData((byte) 0x21, payload);
        if (writeCallback != null) {
            writeCallback.onWrite(data);
        }
    }

    public MTSensorOperateCallback getOnSensorOperateCallback() {
        return operateCallback;
    }

    public boolean isOperate() {
        return operating;
    }

    public void setOperate(boolean operating) {
        this.operating = operating;
    }


}
