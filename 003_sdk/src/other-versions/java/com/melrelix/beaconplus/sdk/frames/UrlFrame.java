/*
 * Represents a URL frame. Its URL and power values are filled either from a hex advertisement
 * string or from GATT-read byte arrays, and both paths set the frame type to FrameURL. The URL is
 * checked before writing, exported as a one-entry map, and compared while ignoring spaces.
 */
package com.melrelix.beaconplus.sdk.frames;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.Utils.URLEncodeDecoder;
import com.melrelix.beaconplus.sdk.enums.FrameType;

import java.util.Arrays;
import java.util.HashMap;

public class UrlFrame extends MinewFrame {
    private int txPower;
    private String urlString;

    public int getTxPower() {
        return txPower;
    }


    public void setTxPower(int txPower) {
        this.txPower = txPower;
    }

    public String getUrlString() {
        // Trims the URL and removes every space from it, so padded decoded URLs compare equal.
        return urlString.trim().replaceAll(" ","");
    }

    public void setUrlString(String urlString) {
        this.urlString = urlString;
    }

    @Override
    public void updateConnectionValue(byte[][] bytes){
        this.setFrameType(FrameType.FrameURL);
        // Expects at least four arrays in this order: radio tx power, advertising tx power,
        // interval and URL.
        byte[] radiotxPower = bytes[0];
        byte[] advtxPower = bytes[1];
        byte[] advInterval = bytes[2];
        byte[] urlBytes = bytes[3];
        // Only the first byte is used, and it is read as signed, so 0xE8 gives -24.
        this.radiotxPower = radiotxPower[0];
        this.advtxPower = advtxPower[0];
        this.advInterval = Tools.toInt(advInterval);
        // The first two bytes of the URL value are skipped before decoding.
        urlBytes = Arrays.copyOfRange(urlBytes, 2, urlBytes.length);
        urlBytes = Arrays.copyOfRange(urlBytes, 0, urlBytes.length);
        this.urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(urlBytes);
    }

    @Override
    public boolean checkWriteData() {
        // Null or empty URLs are rejected before any encoder runs.
        if (this.urlString == null || "".equals(urlString)) return false;


        if (!FrameUtils.checkUrl(urlString)) return false;
        boolean urlFound = URLEncodeDecoder.encodeUriScheme(urlString)!=null;
        byte[] encodedUrl = URLEncodeDecoder.encodeUri(urlString);
        if (encodedUrl == null) return false;
        // The scheme must be encodable, and the encoded URL must be 2 to 18 bytes long, so 18
        // bytes pass and 19 fail.
        return urlFound && encodedUrl.length < 19 && encodedUrl.length > 1;
    }

    @Override
    public HashMap<String,String> getMap() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Url",urlString);
        return map;
    }

    @Override
    public boolean isaSameFrame(MinewFrame minewFrame) {
        // If the frame types match, the other frame is cast to UrlFrame, and both URLs are
        // compared with all spaces removed.
        if(minewFrame.getFrameType() == this.getFrameType()){
            UrlFrame otherFrame = (UrlFrame) minewFrame;
            String otherUrl = otherFrame.getUrlString().trim().replace(" ","");
            String myUrl = urlString.trim().replaceAll(" ","");
            return myUrl.equals(otherUrl);
        }else {
            return false;
        }
    }

    @Override
    public void updateValueWithData(String data) {
        this.setFrameType(FrameType.FrameURL);
        byte[] bytes = Tools.hexStringToByte(data);
        // Byte index 3 holds the signed tx power, and the encoded URL starts at index 4. This sets
        // txPower, not the inherited power fields.
        this.txPower = bytes[3];
        byte[] realBytes = Arrays.copyOfRange(bytes, 4, bytes.length);
        this.urlString = URLEncodeDecoder.decodeUrlFromUrlBytes(realBytes);
    }
}
