/*
 * Holds the three Line beacon settings for one slot: hardware id, vendor key and lot key. getMap
 * exposes them as labelled entries in a fixed order.
 */
package com.melrelix.beaconplus.sdk.model.connection;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class LineBeaconModel implements MTSlotModel {

    /**
     * Line设置:        <br>
     * Hwid:          *<br>
     * Vendor_Key:    *<br>
     * Lot_Key:       *<br>
     * */
    private String hwid;
    private String vendorKey;
    private String lotKey;

    /**
     * Fields stay null until the setters are called.
     */
    public LineBeaconModel() {

    }

    public LineBeaconModel(String hwid, String vendorKey, String lotKey) {
        this.hwid = hwid;
        this.vendorKey = vendorKey;
        this.lotKey = lotKey;
    }

    public HashMap<String, String> getMap() {
        // A LinkedHashMap keeps the keys in insertion order: Hwid, Vendor_Key, Lot_Key. Unset
        // fields are still added, with null values.
        HashMap<String, String> map = new LinkedHashMap<>();
        map.put("Hwid", hwid);
        map.put("Vendor_Key", vendorKey);
        map.put("Lot_Key", lotKey);
        return map;
    }

    public String getHwid() {
        return hwid;
    }

    public void setHwid(String hwid) {
        this.hwid = hwid;
    }

    public String getVendorKey() {
        return vendorKey;
    }

    public void setVendorKey(String vendorKey) {
        this.vendorKey = vendorKey;
    }

    public String getLotKey() {
        return lotKey;
    }

    public void setLotKey(String lotKey) {
        this.lotKey = lotKey;
    }

    @Override
    public boolean isSuccess() {
        // Returns false whatever the field values are.
        return false;
    }
}
