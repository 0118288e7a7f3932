/*
 * Holds a UID-style beacon identity: a 10-byte namespace and a 6-byte instance kept as hex
 * strings, plus a transmit power. They are filled either from an advertisement hex string or from
 * connection reads, validated by checkWriteData before writing, and compared by isaSameFrame.
 * getMap exposes the two identifiers in a fixed order.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class UidFrame extends MinewFrame {

    private int txPower;

    private String namespaceId;

    private String instanceId;

    public UidFrame() {
        super(FrameType.FrameUID);
    }


    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public String getNamespaceId() {
        return this.namespaceId;
    }

    public void setNamespaceId(String namespaceId) {
        this.namespaceId = namespaceId;
    }

    public String getInstanceId() {
        return this.instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }


    @Override
    public boolean checkWriteData() {

        // Null or empty identifiers fail here before FrameUtils sees them; the non-short-circuit &
        // then runs both format checks.
        if (this.namespaceId == null || "".equals(namespaceId) || this.instanceId == null || "".equals(instanceId)) {
            return false;
        }

        return FrameUtils.checkNamespaceId(this.namespaceId) & FrameUtils.checkInstanceId(this.instanceId);
    }

    @Override
    public void updateValueWithData(String advData) {
        super.updateValueWithData(advData);

        byte[] broadcastBytes = Tools.hexStringToByte(advData);
        // Byte 3 is read as a signed byte, so 0xEE gives -18.
        txPower = broadcastBytes[3];
        // Characters 8–28 are bytes 4–13 (10 bytes) and 28–40 are bytes 14–19 (6 bytes).
        namespaceId = advData.substring(8, 28);
        instanceId = advData.substring(28, 40);
    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        // The frame type decides the cast; this frame's namespaceId must be non-null or equals
        // throws.
        if (frame.getFrameType() == this.getFrameType()) {
            UidFrame uidFrame = (UidFrame) frame;
            return this.namespaceId.equals(uidFrame.getNamespaceId()) && this.instanceId.equals(uidFrame.getInstanceId());
        } else {
            return false;
        }
    }

    @Override
    public void updateConnectionValue(byte[][] bytes) {
        byte[] bytesRadio = bytes[0];
        byte[] bytesAdv = bytes[1];
        byte[] bytesAdvInter = bytes[2];
        byte[] bytesId = bytes[3];

        radiotxPower = bytesRadio[0];
        advtxPower = bytesAdv[0];
        advInterval = Tools.toInt(bytesAdvInter);

        // Skips the first two bytes of bytes[3]; at least 16 bytes must remain so the 32-character
        // substring fits.
        bytesId = Arrays.copyOfRange(bytesId, 2, bytesId.length);
        String hexString = Tools.bytesToHexString(bytesId);
        namespaceId = hexString.substring(0, 20);
        instanceId = hexString.substring(20, 32);
    }

    @Override
    public HashMap<String, String> getMap() {
        // LinkedHashMap keeps the namespace entry before the instance entry when iterated.
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("NameSpace ID", namespaceId);
        map.put("Instance ID", instanceId);
        return map;
    }
}
