package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * This class maybe read or write UID information from Beacon
 */

public class UidFrame extends MinewFrame {

    /**
     * TxPower of UID data
     */
    private int txPower;

    /**
     * Namespace id of UID data
     */
    private String namespaceId  = "";

    /**
     * Instance id of UID data
     */
    private String instanceId  = "";

    /**
     * get a TxPower
     *
     * @return int TxPower of UID data
     */
    public int getTxPower() {
        return txPower;
    }

    /**
     * set a txPower
     *
     * @param txPower a txPower
     */
    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    /**
     * get Namespace id
     *
     * @return String Namespace id of UID data
     */
    public String getNamespaceId() {
        return namespaceId;
    }

    /**
     * set Namespace Id
     *
     * @param namespaceId Namespace Id
     */
    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    /**
     * Instance id of UID data
     *
     * @return String Instance id of UID data
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * set a Instance id
     *
     * @param instanceId a Instance id
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }


    @Override
    public HashMap<String, String> getMap() {
        // LinkedHashMap keeps the namespace entry before the instance entry when iterated.
        HashMap<String, String> m = new LinkedHashMap<>();
        m.put("NameSpace ID", namespaceId);
        m.put("Instance ID", instanceId);
        return m;
    }

    @Override
    public boolean isaSameFrame(MinewFrame mMinewFrame) {
        // A null frame or an unset frame type on either side never matches.
        if (mMinewFrame == null || mMinewFrame.getFrameType() == null || getFrameType() == null) {
            return false;
        }
        if (mMinewFrame.getFrameType() != getFrameType()) {
            return false;
        }
        // The cast assumes that an equal frame type means the other object is a UidFrame.
        UidFrame mUidFrame = (UidFrame) mMinewFrame;
        if (namespaceId == null || mUidFrame.getNamespaceId() == null) {
            return false;
        }
        if (instanceId == null || mUidFrame.getInstanceId() == null) {
            return false;
        }
        // Both IDs must match as case-sensitive strings.
        return namespaceId.equals(mUidFrame.getNamespaceId()) && instanceId.equals(mUidFrame.getInstanceId());
    }

    @Override
    public boolean checkWriteData() {
        // Null or empty IDs fail before the format checks run.
        if (null == namespaceId || "".equals(namespaceId)) {
            return false;
        }
        if (null == instanceId || "".equals(instanceId)) {
            return false;
        }

        // The non-short-circuit & runs both format checks even when the first one fails.
        return (FrameUtils.checkNamespaceId(namespaceId) &
                FrameUtils.checkInstanceId(instanceId));
    }

    @Override
    public void updateConnectionValue(byte[][] characteristicArry) {
        setFrameType(FrameType.FrameUID);
        byte[] txPowerArry = characteristicArry[0];
        byte[] advtxPowerArry = characteristicArry[1];
        byte[] advIntervalArry = characteristicArry[2];
        byte[] dataArry = characteristicArry[3];

        radiotxPower = txPowerArry[0];
        advtxPower = advtxPowerArry[0];
        advInterval = Tools.toInt(advIntervalArry);
        // Skips two leading bytes; the rest needs at least 16 bytes, 10 for the namespace and 6
        // for the instance, or substring throws.
        byte[] idBytes = Arrays.copyOfRange(dataArry, 2, dataArry.length);
        String idHex = Tools.bytesToHexString(idBytes);
        namespaceId = idHex.substring(0, 20);
        instanceId = idHex.substring(20, 32);
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        setFrameType(FrameType.FrameUID);
        byte[] uid = Tools.hexStringToByte(scanRecord);
        // 40 hex characters are 20 bytes, enough for the transmit power and both IDs.
        if (uid == null || uid.length < 4 || scanRecord.length() < 40) {
            return;
        }
        // The transmit power is byte 3, read as signed.
        txPower = uid[3];
        // The IDs are cut straight from the input hex (bytes 4–13 and 14–19), so their letter case
        // follows the input.
        namespaceId = scanRecord.substring(8, 28);
        instanceId = scanRecord.substring(28, 40);
    }
}
