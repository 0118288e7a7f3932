/*
 * Sends sensor history, PIR read and PIR save requests as framed writes through writeCallback, one
 * request at a time. Each request sets operating, which blocks further requests until
 * setOperate(false) is called. Each request also stores the caller's callback, and the reply path
 * fetches it with getOnSensorOperateCallback. History reads first write two commands with a
 * one-byte zero payload, then the request frame that Tools.getWriteData builds from a command byte
 * and the caller's buffer.
 */
package com.melrelix.beaconplus.sdk;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTWriteOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.ReadHistoricalDataListener;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;

import java.util.HashMap;
import java.util.Map;

public class MTSensorHandler {
    /**
     * Carries every frame out; when it is null, requests still set operating and store their
     * callback but write nothing.
     */
    private MTWriteOperateCallback writeCallback;
    private MTCOperationCallback mtcOperationCallback;

    private MTSensorOperateCallback sensorOperateCallback;

    /**
     * getSensorMap returns this map itself, and setSensorMap replaces it by reference.
     */
    private Map<String, MTSensorModel> sensorMap = new HashMap<>();

    /**
     * Guards against overlapping requests; within this class only setOperate clears it.
     */
    private boolean operating = false;

    public MTSensorHandler(MTWriteOperateCallback cb) {
        this.writeCallback = cb;
        operating = false;
    }

    /**
     * Builds a frame for the given command with a single zero byte as payload; nothing is sent
     * when writeCallback is null.
     */
    private void writeZeroPayload(byte cmd) {
        byte[] payload = new byte[1];
        payload[0] = 0;
        byte[] b = Tools.getWriteData(cmd, payload);
        if (writeCallback != null) {
            writeCallback.onWrite(b);
        }
    }

    public Map<String, MTSensorModel> getSensorMap() {
        return sensorMap;
    }

    public void setSensorMap(Map<String, MTSensorModel> sensorMap) {
        this.sensorMap = sensorMap;
    }

    /**
     * 读取传感器历史数据
     *
     * @param buffer   写入的数据
     * @param callback 监听器
     */
    @Deprecated
    public void readSensorHistory(byte[] buffer, ReadHistoricalDataListener callback) {
        // A call made while another request is open returns without writing or replacing the
        // stored callback, so its listener never hears back.
        if (operating) return;
        operating = true;

        // The two zero-payload commands go out before the request frame, in this order.
        writeZeroPayload((byte) 0x1a);
        writeZeroPayload((byte) 0x19);
        // The listener hears the records and the end reply through the same reply path.
        sensorOperateCallback = new MTSensorOperateCallback<MTSensorModel>() {
            @Override
            public void onResult(MTSensorModel model) {
                // Model types other than SensorHTModel are passed over without any notice to the
                // listener.
                if (model == null) callback.onNoHistoricalData();
                else if (model instanceof SensorHTModel) callback.onReceiveHistoricalData((SensorHTModel) model);
            }
        };
        byte[] b = Tools.getWriteData((byte) 12, buffer);
        if (writeCallback != null) {
            writeCallback.onWrite(b);
        }
    }

    /**
     * 读取传感器历史数据
     *
     * @param buffer   写入的数据
     * @param callback 监听器
     */
    public void readSensorHistory(byte[] buffer, MTSensorOperateCallback callback) {
        if (operating) return;
        operating = true;

        // Same sequence as the deprecated overload, except that the caller's callback receives the
        // models directly.
        writeZeroPayload((byte) 0x1a);
        writeZeroPayload((byte) 0x19);
        sensorOperateCallback = callback;
        byte[] b = Tools.getWriteData((byte) 12, buffer);
        if (writeCallback != null) {
            writeCallback.onWrite(b);
        }
    }


    /**
     * 读取温度传感器历史数据
     *
     * @param buffer   写入的数据
     * @param callback 监听器
     */
    public void readTempSensorHistory(byte[] buffer, MTSensorOperateCallback callback) {
        if (operating) return;
        operating = true;

        // The temperature history uses its own pair of prefix commands and request command 51.
        writeZeroPayload((byte) 0x35);
        writeZeroPayload((byte) 0x34);
        sensorOperateCallback = callback;
        byte[] b = Tools.getWriteData((byte) 51, buffer);
        if (writeCallback != null) {
            writeCallback.onWrite(b);
        }
    }

    /**
     * 读取LSM传感器历史数据
     */
    public void readLSMHistory(byte[] buffer, MTSensorOperateCallback callback) {
        if (operating) return;
        operating = true;

        writeZeroPayload((byte) 0x2C);
        writeZeroPayload((byte) 0x2B);
        sensorOperateCallback = callback;
        byte[] b = Tools.getWriteData((byte) 42, buffer);
        if (writeCallback != null) {
            writeCallback.onWrite(b);
        }
    }

    /**
     * 读取LIS传感器历史数据
     */
    public void readLISHistory(byte[] buffer, MTSensorOperateCallback callback) {
        if (operating) return;
        operating = true;

        writeZeroPayload((byte) 0x2f);
        writeZeroPayload((byte) 0x2E);
        sensorOperateCallback = callback;
        byte[] b = Tools.getWriteData((byte) 45, buffer);
        if (writeCallback != null) {
            writeCallback.onWrite(b);
        }
    }

    /**
     * 读取DPS传感器历史数据
     */
    public void readDPSHistory(byte[] buffer, MTSensorOperateCallback callback) {
        if (operating) return;
        operating = true;

        writeZeroPayload((byte) 0x32);
        writeZeroPayload((byte) 0x31);
        sensorOperateCallback = callback;
        byte[] b = Tools.getWriteData((byte) 48, buffer);
        if (writeCallback != null) {
            writeCallback.onWrite(b);
        }
    }

    /**
     * 读取PIR数据
     */
    public void readPIRData(byte[] buffer, MTSensorOperateCallback callback) {
        if (operating) return;
        operating = true;

        // PIR requests send only the request frame, with no zero-payload commands before it.
        sensorOperateCallback = callback;
        byte[] b = Tools.getWriteData((byte) 34, buffer);
        if (writeCallback != null) {
            writeCallback.onWrite(b);
        }
    }

    /**
     * 保存PIR数据
     */
    public void savePIRData(byte[] buffer, MTSensorOperateCallback callback) {
        if (operating) return;
        operating = true;

        sensorOperateCallback = callback;
        byte[] b = Tools.getWriteData((byte) 33, buffer);
        if (writeCallback != null) {
            writeCallback.onWrite(b);
        }
    }

    /**
     * Returns the callback of the latest accepted request; nothing here clears it once that
     * request ends.
     */
    public MTSensorOperateCallback getOnSensorOperateCallback() {
        return sensorOperateCallback;
    }

    public MTCOperationCallback getMtcOperationCallback() {
        return mtcOperationCallback;
    }

    public boolean isOperate() {
        return operating;
    }

    /**
     * The only way to open the handler for another request once one has been started.
     */
    public void setOperate(boolean operate) {
        this.operating = operate;
    }
}
