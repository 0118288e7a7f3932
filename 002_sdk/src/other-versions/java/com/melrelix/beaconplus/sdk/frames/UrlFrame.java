/*
 * Holds an encoded-URL beacon payload and its transmit power. The URL is decoded from an
 * advertisement hex string or a connection read through URLEncodeDecoder, and checkWriteData
 * re-encodes it to test that it fits before writing. Matching and getUrlString use the URL with
 * every space removed, while getMap exposes it unchanged.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;

public class UrlFrame extends MinewFrame {

    private int txPower;

    private String urlString;

    public UrlFrame() {
        super(FrameType.FrameURL);
    }

    public int getTxPower() {
        return txPower;
    }

    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public String getUrlString() {
        // Throws if urlString was never set; every space is removed, so " a b.c " becomes "ab.c".
        return this.urlString.trim().replaceAll(" ", "");
    }


    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    @Override
    public boolean checkWriteData() {

        if (this.urlString == null || "".equals(urlString)) {
            return false;
        }

        // Both the scheme encoding and the full encoding must succeed, and the encoded length must
        // be 2 to 18 bytes, so 19 fails.
        boolean urlResult = URLEncodeDecoder.encodeUriScheme(urlString) == null ? false : true;
        byte[] encodedUrl = URLEncodeDecoder.encodeUri(urlString);
        if (encodedUrl == null) {
            return false;
        }

        int length = encodedUrl.length;

        return urlResult && (length < 19 && length > 1);
    }

    @Override
    public void updateValueWithData(String advData) {
        super.updateValueWithData(advData);

        byte[] broadcastBytes = Tools.hexStringToByte(advData);
        txPower = broadcastBytes[3];
        // Everything after byte 3, the signed power byte, is the encoded URL field.
        byte[] urlField = Arrays.copyOfRange(broadcastBytes, 4, broadcastBytes.length);
        urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(urlField);

    }

    @Override
    public boolean isaSameFrame(MinewFrame frame) {
        if (frame.getFrameType() == this.getFrameType()) {
            UrlFrame urlFrame = (UrlFrame) frame;
            // Spaces are stripped on both sides, so URLs differing only in spacing match.
            return this.urlString.trim().replaceAll(" ", "").equals(urlFrame.getUrlString().trim().replace(" ", ""));
        } else {
            return false;
        }
    }

    @Override
    public void updateConnectionValue(byte[][] bytes) {
        byte[] bytesRadio = bytes[0];
        byte[] bytesAdv = bytes[1];
        byte[] bytesAdvInter = bytes[2];
        byte[] bytesUrl = bytes[3];
        radiotxPower = bytesRadio[0];
        advtxPower = bytesAdv[0];
        advInterval = Tools.toInt(bytesAdvInter);

        // Drops the first two bytes of bytes[3] and decodes the rest.
        bytesUrl = Arrays.copyOfRange(bytesUrl, 2, bytesUrl.length);
        urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(Arrays.copyOfRange(bytesUrl, 0, bytesUrl.length));
    }

    @Override
    public HashMap<String, String> getMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Url", urlString);
        return map;
    }

}
