/*
 * Robolectric tests for the PendingIntent-based background scan, in which BleScanManager starts
 * and stops a scan on the shadow BluetoothLeScanner and OreoPendingReceiver turns each broadcast
 * into ScanResultListener calls. Every result is built from the same ADV bytes, so the listener
 * can check that the raw record passes through unchanged. It logs "address rssi" or "failed code"
 * into got. A test either sends through the PendingIntent the scan registered, or calls the
 * receiver directly with a hand-built Intent.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.scanner.BleScanManager;
import com.melrelix.beaconplus.sdk.scanner.OreoPendingReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

/** Background scan: PendingIntent scan started by BleScanManager, results through OreoPendingReceiver. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundScanTest {
    // Flags, then a 16-bit service UUID list holding 0xFEAA (Eddystone, a SIG-assigned number).
    private static final byte[] ADV = {2, 0x01, 0x06, 3, 0x03, (byte) 0xAA, (byte) 0xFE};

    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final List<String> got = new ArrayList<>();
    /**
     * BleScanManager is a singleton, so setUp registers a fresh listener each time to send results
     * into this instance's got list.
     */
    private final BleScanManager manager = BleScanManager.getInstance();

    @Before
    public void setUp() {
        manager.setResultListener(new ScanResultListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                // Asserting inside the callback fails the test at delivery time if the receiver
                // alters or truncates the advertisement bytes.
                assertArrayEquals(ADV, scanRecord);
                got.add(device.getAddress() + " " + rssi);
            }

            @Override
            public void onScanFailed(int errorCode) {
                got.add("failed " + errorCode);
            }
        });
    }

    private ScanResult result(String mac, int rssi) throws Exception {
        // parseFromBytes is hidden from the public Android API and so is reached by reflection.
        // invoke(null, ...) works because the method is static, and the cast to Object stops the
        // byte array from being spread as varargs.
        ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                .invoke(null, (Object) ADV);
        // The timestamp uses elapsedRealtimeNanos, the clock that ScanResult timestamps are
        // measured on.
        return new ScanResult(adapter.getRemoteDevice(mac), record, rssi, SystemClock.elapsedRealtimeNanos());
    }

    private Intent results(ScanResult... results) {
        // The system delivers this extra as an ArrayList of ScanResult, so the list is copied into
        // one; a call with no arguments gives the empty list used to show that nothing is
        // reported.
        ArrayList<ScanResult> list = new ArrayList<>(List.of(results));
        return new Intent().putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT, list);
    }

    private void deliver(Intent intent) {
        // Calls onReceive directly and skips the PendingIntent, so these tests exercise only the
        // receiver's parsing of the Intent.
        new OreoPendingReceiver().onReceive(context, intent);
    }

    private void settings(long reportDelay) {
        // The receiver reads the report delay to choose between passing on the whole batch and
        // passing only the first result.
        manager.setScanSettings(new ScanSettings.Builder().setReportDelay(reportDelay).build());
    }

    @Test
    public void backgroundScanDeliversAdvertisementToListener() throws Exception {
        settings(0);
        manager.startScan(context);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        assertEquals(1, scanner.getActiveScans().size());
        ShadowBluetoothLeScanner.ScanParams scan = scanner.getActiveScans().get(0);
        // The scan must carry exactly nine ScanFilters, so a change to the manager's filter list
        // changes this count.
        assertEquals(9, scan.scanFilters().size());

        // The system fills the result list into the scan's PendingIntent and sends it.
        PendingIntent pendingIntent = scan.pendingIntent();
        pendingIntent.send(context, 0, results(result("AA:BB:CC:DD:EE:01", -60)));
        // send only posts the broadcast, and idling the main looper runs the receiver before got
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("AA:BB:CC:DD:EE:01 -60"), got);

        manager.stopScan(context);
        // stopScan must remove the PendingIntent scan and leave the shadow scanner with none
        // active.
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void reportDelayChoosesBatchOrFirstResult() throws Exception {
        settings(0);
        // With delay 0, only the first of two results is reported (01 at -60), and the empty list
        // that follows reports nothing, not even a failure.
        deliver(results(result("AA:BB:CC:DD:EE:01", -60), result("AA:BB:CC:DD:EE:02", -70)));
        deliver(results());
        assertEquals(List.of("AA:BB:CC:DD:EE:01 -60"), got);

        got.clear();
        settings(1000);
        // With a 1000 ms delay, both results arrive in list order.
        deliver(results(result("AA:BB:CC:DD:EE:01", -60), result("AA:BB:CC:DD:EE:02", -70)));
        assertEquals(List.of("AA:BB:CC:DD:EE:01 -60", "AA:BB:CC:DD:EE:02 -70"), got);
    }

    @Test
    public void broadcastWithoutResultsReportsErrorCodeOnly() {
        // An error code without a result list gives one onScanFailed, and an Intent with neither
        // extra gives no callback at all.
        deliver(new Intent().putExtra(BluetoothLeScanner.EXTRA_ERROR_CODE,
                ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED));
        deliver(new Intent());
        assertEquals(List.of("failed " + ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED), got);
    }
}
