/*
 * Holds a URL frame's transmit power and URL, filled either from a scanned hex record or from
 * connection characteristics, and checks whether the URL can be encoded for writing. Both update
 * paths turn the raw bytes into text with URLEncodeDecoder.decodeUrlFromUrlBytes. Equality and the
 * public getter compare and return the URL with all spaces removed.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;

/**
 * This class maybe read or write Url information from Beacon
 */

public class UrlFrame extends MinewFrame {

    /**
     * TxPower of Url data
     */
    private int txPower;

    /**
     *  url string of Url data
     */
    private String urlString;

    /**
     * get a TxPower
     *
     * @return int TxPower of Url data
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
     * Url of Url data
     *
     * @return String Url of Url data
     */
    public String getUrlString() {
        // Trims the text and removes every space, so "ab c " is returned as "abc".
        return urlString.trim().replaceAll(" ", "");
    }

    /**
     * set a  Url
     *
     * @param urlString a url
     */
    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    @Override
    public void updateConnectionValue(byte[][] characteristicArry) {
        setFrameType(FrameType.FrameURL);
        byte[] txPowerArry = characteristicArry[0];
        byte[] advtxPowerArry = characteristicArry[1];
        byte[] advIntervalArry = characteristicArry[2];
        // The URL payload begins at index 2 of the fourth characteristic array.
        byte[] dataArry = characteristicArry[3];
        radiotxPower = txPowerArry[0];
        advtxPower = advtxPowerArry[0];
        advInterval = Tools.toInt(advIntervalArry);
        byte[] urlBytesCustom = Arrays.copyOfRange(dataArry, 2, dataArry.length);
        int endPoint = -1;
        urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(urlBytesCustom, 0, urlBytesCustom.length));

        // The first 0xff byte marks the end of the URL. For [a, b, c, 0xff, 0xff], endPoint is 3
        // and only a, b, c are decoded. If no 0xff byte is found, the whole payload is decoded.
        for (int i = 0; i < urlBytesCustom.length; i++) {
            if (urlBytesCustom[i] == (byte) 0xff) {
                endPoint = i;
                break;
            }
        }

        if (endPoint != -1) {
            urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(urlBytesCustom, 0, endPoint));
        } else {
            urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(urlBytesCustom, 0, urlBytesCustom.length));
        }
    }

    @Override
    public boolean checkWriteData() {
        if (null == urlString || "".equals(urlString)) {
            return false;
        }
        // This is 1 when the URL's scheme prefix can be encoded, and 0 otherwise.
        int schemeInt = URLEncodeDecoder.encodeUriScheme(urlString) == null ? 0 : 1;
        byte[] urlBytes = URLEncodeDecoder.encodeUri(urlString);
        if (urlBytes == null) {
            return false;
        }
        // The encoded form must be 2 to 18 bytes long, inclusive, and the scheme must be
        // encodable.
        return schemeInt != 0 && urlBytes.length < 19 && urlBytes.length > 1;
    }

    @Override
    public HashMap<String, String> getMap() {
        // Holds one entry keyed "Url" with the raw, unstripped text.
        HashMap<String, String> m = new HashMap<>();
        m.put("Url", urlString);
        return m;
    }

    @Override
    public boolean isaSameFrame(MinewFrame mMinewFrame) {
        if (mMinewFrame == null || mMinewFrame.getFrameType() == null || getFrameType() == null) {
            return false;
        }
        if (mMinewFrame.getFrameType() != getFrameType()) {
            return false;
        }
        // The cast relies on a matching frame type meaning the other object is a UrlFrame.
        UrlFrame mUrlFrame = (UrlFrame) mMinewFrame;

        if (urlString == null || mUrlFrame.urlString == null) {
            return false;
        }
        // Both sides are compared with spaces removed, so "a b" matches "ab".
        return urlString.trim().replaceAll(" ", "").equals(mUrlFrame.getUrlString().trim().replace(" ", ""));
    }

    @Override
    public void updateValueWithData(String scanRecord) {
        super.updateValueWithData(scanRecord);
        setFrameType(FrameType.FrameURL);
        byte[] url = Tools.hexStringToByte(scanRecord);
        // Byte 3 is read as the signed tx power. Bytes 4 and onward form the encoded URL, so a
        // 4-byte record decodes an empty range.
        if (url == null || url.length < 4) {
            return;
        }
        txPower = url[3];
        urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(url, 4, url.length));
    }
}
