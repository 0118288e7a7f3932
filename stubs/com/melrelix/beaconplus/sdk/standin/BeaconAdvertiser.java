/*
 * Builds Robolectric ScanResults from raw scan records and hands them to whatever scans the
 * adapter and scanner shadows report as running; the static helpers only assemble bytes.
 */
package com.melrelix.beaconplus.sdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.SystemClock;

import com.melrelix.beaconplus.sdk.Utils.Tools;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for a beacon device's advertising, used by the tests and the example. It is not part
 * of the SDK: it plays the radio side under Robolectric. Each advertisement (a raw scan record,
 * built by the caller or with the small AD-structure builders below) reaches the SDK's scanner the
 * way the Bluetooth stack would hand it over: to every running BluetoothLeScanner scan whose
 * filters match, to every running legacy LE scan, or, while no scan runs, kept by the scanner
 * shadow so that the next scan receives it when it starts (a beacon keeps advertising).
 */
public class BeaconAdvertiser {

    private final BluetoothAdapter adapter;

    /** Powers the phone's Bluetooth adapter on, as the SDK's scans need. */
    public BeaconAdvertiser(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** Sends one advertisement of the device {@code mac} with the given raw scan record. */
    public void advertise(String mac, byte[] scanRecord, int rssi) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord), rssi,
                SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        boolean heard = false;
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            ScanCallback callback = scan.scanCallback();
            if (callback != null && matches(scan, result)) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
            // heard is set for every running scan, matched or not, so a result that every running
            // scan filters out is dropped, not kept for a later scan.
            heard = true;
        }
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            callback.onLeScan(device, rssi, scanRecord);
            heard = true;
        }
        if (!heard) {
            scanner.addScanResult(result);
        }
    }

    private static boolean matches(ShadowBluetoothLeScanner.ScanParams scan, ScanResult result) {
        if (scan.scanFilters() == null || scan.scanFilters().isEmpty()) return true;
        for (ScanFilter filter : scan.scanFilters()) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    /** One AD structure: length, type, data. */
    public static byte[] ad(int type, byte... data) {
        byte[] out = new byte[data.length + 2];
        out[0] = (byte) (data.length + 1);
        out[1] = (byte) type;
        System.arraycopy(data, 0, out, 2, data.length);
        return out;
    }

    /** A scan record made of the given AD structures, in order. */
    public static byte[] record(byte[]... structures) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] s : structures) out.write(s, 0, s.length);
        return out.toByteArray();
    }

    /**
     * The usual beacon record for a 16-bit service: flags, the complete 16-bit service UUID list
     * naming it, and its service data (the UUID little-endian, then {@code data}).
     */
    public static byte[] serviceRecord(int uuid16, byte... data) {
        byte lo = (byte) uuid16, hi = (byte) (uuid16 >> 8);
        byte[] serviceData = new byte[data.length + 2];
        serviceData[0] = lo;
        serviceData[1] = hi;
        System.arraycopy(data, 0, serviceData, 2, data.length);
        return record(ad(0x01, (byte) 0x06), ad(0x03, lo, hi), ad(0x16, serviceData));
    }

    /** Bytes from a hex string, e.g. "A1 01 64"; spaces are ignored. */
    public static byte[] hex(String hex) {
        return Tools.hexStringToByte(hex.replace(" ", ""));
    }
}
