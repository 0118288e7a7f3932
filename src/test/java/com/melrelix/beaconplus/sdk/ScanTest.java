/*
 * Checks MTCentralManager scanning under Robolectric. BeaconAdvertiser injects advertisement
 * records for a MAC and RSSI, and the manager turns them into MTPeripheral objects. It then hands
 * the whole list to the listener registered in setUp, which keeps the latest list and counts
 * reports. Helpers build a record for each frame type, and peripheral and frame pick a device and
 * one stored frame out of that list. Tests cover scanner selection by API level, parsing of every
 * frame type, the DFU-device scan, Bluetooth state and how repeated sightings update one device.
 * Each test starts from fresh singletons and restores the SDK level afterwards.
 */
package com.melrelix.beaconplus.sdk;

import static com.melrelix.beaconplus.sdk.standin.BeaconAdvertiser.ad;
import static com.melrelix.beaconplus.sdk.standin.BeaconAdvertiser.hex;
import static com.melrelix.beaconplus.sdk.standin.BeaconAdvertiser.record;
import static com.melrelix.beaconplus.sdk.standin.BeaconAdvertiser.serviceRecord;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.FrameUtils;
import com.melrelix.beaconplus.sdk.Utils.Tools;
import com.melrelix.beaconplus.sdk.enums.BluetoothState;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.frames.*;
import com.melrelix.beaconplus.sdk.interfaces.ScanResultListener;
import com.melrelix.beaconplus.sdk.standin.BeaconAdvertiser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

/** Scanning: beacons found through MTCentralManager, frames parsed, Bluetooth state. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private static final String A = "C0:00:00:00:00:0A", B = "C0:00:00:00:00:0B";
    /**
     * Written as 32 plain hex digits in records; the iBeacon and AltBeacon frames return it in
     * dashed form.
     */
    private static final String IBEACON_UUID = "E2C56DB5DFFB48D2B060D0F5A71096E0";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read before any test changes SDK_INT so tearDown can put it back.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private BeaconAdvertiser beacon;
    private MTCentralManager manager;
    private List<MTPeripheral> reported;
    /**
     * Counts listener calls, so a test can show that a sighting after stopScan produced no report.
     */
    private int reports;

    @Before
    public void setUp() {
        // The SDK's singletons outlive a test in Robolectric's sandbox: start each test afresh.
        for (Class<?> c : new Class<?>[]{MTCentralManager.class, BleScanner.class, LegacyBleScanner.class}) {
            // Setting instance to null on all three makes getInstance build new objects for this
            // test.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        beacon = new BeaconAdvertiser(context);
        manager = MTCentralManager.getInstance(context);
        // The listener gets the whole peripheral list each time; reported keeps the most recent
        // one.
        manager.setMTCentralManagerListener(list -> {
            reported = list;
            reports++;
        });
    }

    @After
    public void tearDown() {
        // SDK_INT is a static field, so lowering it in one test would otherwise carry into the
        // next.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    private static void idle() {
        // Runs every task posted to the main looper; tests read reported only after this.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A sensor record: service data E1FF, frame byte A1, sub-type, then the payload. */
    private static byte[] sensor(int subType, String payload) {
        // For example, sub-type 0x13 formats to A113, followed by the payload as written.
        return serviceRecord(0xFFE1, hex(String.format("A1%02X", subType) + payload));
    }

    private static byte[] uid() {
        // Eddystone UID: frame 00, Tx power 0xEE (-18), a 10-byte namespace, a 6-byte instance and
        // two trailing zero bytes.
        return serviceRecord(0xFEAA, hex("00 EE 0102030405060708090A 0B0C0D0E0F10 0000"));
    }

    private static byte[] url() {
        // Scheme 0x03 "https://", then "example", then expansion 0x07 ".com" (Eddystone-URL).
        return serviceRecord(0xFEAA, hex("10 EC 03 6578616D706C65 07"));
    }

    private static byte[] config() {
        // Flags, the 16-bit service UUID 0xFEAA and a complete 128-bit service UUID list, with no
        // frame data; tests use it to mark a device connectable.
        return record(ad(0x01, (byte) 6), ad(0x03, (byte) 0xAA, (byte) 0xFE),
                ad(0x07, hex("9ECADC240EE5A9E093F304820100287F")));
    }

    private static byte[] info(String millivolts) {
        // Service data under 0xFFF2 that starts with the battery in millivolts, then major 1 and
        // minor 2, plus the complete local name Info1 (type 0x09).
        return record(serviceRecord(0xFFF2, hex(millivolts + "0001 0002 000000000000")),
                ad(0x09, "Info1".getBytes(StandardCharsets.US_ASCII)));
    }

    private MTPeripheral peripheral(String mac) {
        // Linear search of the latest report by MAC; returns null for a device never reported, so
        // a caller dereferencing it fails there.
        for (MTPeripheral p : reported) {
            if (p.mMTFrameHandler.getMac().equals(mac)) return p;
        }
        return null;
    }

    private static MinewFrame frame(MTPeripheral p, FrameType type) {
        // The first stored frame of the given type, or null.
        for (MinewFrame f : p.mMTFrameHandler.getAdvFrames()) {
            if (f.getFrameType() == type) return f;
        }
        return null;
    }

    @Test
    public void scanFindsBeaconsAndReportsTheirFrames() {
        beacon.advertise(A, uid(), -70);          // heard as soon as the scan starts
        manager.startScan();
        // isScanning is already true when startScan returns.
        assertTrue(manager.isScanning());
        // A now has both a UID and an HT frame, and its RSSI must follow this latest sighting at
        // -61.
        beacon.advertise(A, sensor(0x01, "64 1980 3240"), -61);
        beacon.advertise(B, url(), -80);
        idle();

        assertEquals(2, reported.size());
        MTFrameHandler a = peripheral(A).mMTFrameHandler;
        // Battery 100 is the HT payload's first byte 0x64. With no name in any record the default
        // Unnamed stays, and without a config record A is not connectable.
        assertEquals(List.of(A, -61, 100, "Unnamed", false), List.of(a.getMac(), a.getRssi(),
                a.getBattery(), a.getName(), a.isConnectable()));
        assertTrue(a.getLastUpdate() > 0);
        assertEquals(2, a.getAdvFrames().size());
        assertEquals("0B0C0D0E0F10", ((UidFrame) frame(peripheral(A), FrameType.FrameUID)).getInstanceId());
        // 0x1980 is 6528, read as 25.5 (6528 / 256).
        assertEquals(25.5, ((HTFrame) frame(peripheral(A), FrameType.FrameHTSensor)).getTemperature(), 0);
        assertEquals("https://example.com",
                ((UrlFrame) frame(peripheral(B), FrameType.FrameURL)).getUrlString());

        manager.stopScan();
        assertFalse(manager.isScanning());
        // stopScan must also remove the scan from the platform LE scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
        // clear after stopping empties the list the listener last received.
        manager.clear();
        assertTrue(reported.isEmpty());
    }

    @Test
    public void legacyScannerIsUsedBelowApi21() {
        // At API 19 the manager uses LegacyBleScanner; stopScan must remove its callback from the
        // adapter.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19);
        manager.startScan();
        beacon.advertise(A, uid(), -70);
        idle();
        assertEquals(1, reported.size());
        manager.stopScan();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void everyFrameTypeParsesIntoItsFields() {
        // After the UUID come major 0x0102 (258), minor 0x0304 (772) and measured power 0xC5
        // (-59).
        String ibeacon = IBEACON_UUID + "0102 0304 C5";
        String formatted = "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0";
        // record, frame type looked up (null: none is stored), fields read, expected
        Object[][] rows = {
            {uid(), FrameType.FrameUID, f((h, fr) -> {
                UidFrame u = (UidFrame) fr;
                // Tx 0xEE reads as -18; both IDs come back as upper-case hex strings.
                return List.of(u.getTxPower(), u.getNamespaceId(), u.getInstanceId()); }),
                "[-18, 0102030405060708090A, 0B0C0D0E0F10]"},
            {url(), FrameType.FrameURL, f((h, fr) -> List.of(((UrlFrame) fr).getTxPower(),
                ((UrlFrame) fr).getUrlString())), "[-20, https://example.com]"},
            {record(ad(0x01, (byte) 6), ad(0xFF, hex("4C000215" + ibeacon))), FrameType.FrameiBeacon,
                f((h, fr) -> { IBeaconFrame i = (IBeaconFrame) fr;
                    return List.of(i.getUuid(), i.getMajor(), i.getMinor(), i.getTxPower()); }),
                "[" + formatted + ", 258, 772, -59]"},
            {serviceRecord(0xFFF1, hex(IBEACON_UUID + "0102 03 55")), null,
                f((h, fr) -> List.of(h.getBattery())), "[85]"},
            {serviceRecord(0xFEAA, hex("20 00 0BB8 1980 00000064 000003E8")), FrameType.FrameTLM,
                f((h, fr) -> { TlmFrame t = (TlmFrame) fr;
                    // TLM fields: 0x0BB8 is 3000 mV, 0x1980 is 25.5, 0x64 is 100 advertisements,
                    // and 0x3E8 comes back as 1000 unchanged.
                    return List.of(t.getBatteryVol(), t.getTemperature(), t.getAdvCount(), t.getSecCount()); }),
                "[3000, 25.5, 100, 1000]"},
            {sensor(0x01, "64 1980 3240"), FrameType.FrameHTSensor, f((h, fr) -> List.of(h.getBattery(),
                ((HTFrame) fr).getTemperature(), ((HTFrame) fr).getHumidity())), "[100, 25.5, 50.25]"},
            {sensor(0x03, "5A 0180 FF80 0040"), FrameType.FrameAccSensor, f((h, fr) -> { AccFrame c = (AccFrame) fr;
                // Battery is the first byte 0x5A (90); the axes 0x0180, 0xFF80 and 0x0040 are 384,
                // -128 and 64, read as 1.5, -0.5 and 0.25 (value / 256).
                return List.of(h.getBattery(), c.getXAxis(), c.getYAxis(), c.getZAxis()); }),
                "[90, 1.5, -0.5, 0.25]"},
            {sensor(0x05, "50 01F4"), FrameType.FrameLightSensor, f((h, fr) -> List.of(h.getBattery(),
                ((LightFrame) fr).getLuxValue())), "[80, 500]"},
            {sensor(0x08, "4B AABBCCDDEEFF 426561636F6E31"), null,
                f((h, fr) -> List.of(h.getBattery(), h.getName())), "[75, Beacon1]"},
            {sensor(0x10, "46 0123"), FrameType.FrameForceSensor, f((h, fr) -> List.of(
                ((ForceFrame) fr).getBattery(), ((ForceFrame) fr).getValue())), "[70, 291]"},
            {sensor(0x11, "3C 0001"), FrameType.FramePIRSensor, f((h, fr) -> List.of(h.getBattery(),
                ((PIRFrame) fr).getValue())), "[60, 1]"},
            {sensor(0x12, "32 7B"), FrameType.FrameTVOCSensor, f((h, fr) -> List.of(h.getBattery(),
                ((TvocFrame) fr).getValue())), "[50, 123]"},
            {sensor(0x13, "28 FE80"), FrameType.FrameTempSensor, f((h, fr) -> List.of(h.getBattery(),
                ((TemperatureFrame) fr).getValue())), "[40, -1.5]"},
            {serviceRecord(0xFE6F, hex("02 0102030405 C4 00")), FrameType.FrameLineBeacon, f((h, fr) -> List.of(
                ((LineBeaconFrame) fr).getHwid(), ((LineBeaconFrame) fr).getTxPower())), "[0102030405, -60]"},
            {sensor(0x15, "0180 FF80 0040 0200 FE00 0100"), FrameType.FrameSixAxis, f((h, fr) -> {
                SixAxisFrame s = (SixAxisFrame) fr;
                // This sub-type has no battery byte. Both axis sets use the 1/256 scale, so
                // 0x0200, 0xFE00 and 0x0100 give 2.0, -2.0 and 1.0.
                return List.of(s.getA_XAxis(), s.getA_YAxis(), s.getA_ZAxis(), s.getD_XAxis(), s.getD_YAxis(),
                        s.getD_ZAxis()); }), "[1.5, -0.5, 0.25, 2.0, -2.0, 1.0]"},
            {sensor(0x16, "14 0180 FF80 0040"), FrameType.FrameMAG, f((h, fr) -> { MAGFrame m = (MAGFrame) fr;
                // The same raw axes as the acceleration row come out ten times larger here: 384
                // gives 15.0, -128 gives -5.0 and 64 gives 2.5.
                return List.of(h.getBattery(), m.getXAxis(), m.getYAxis(), m.getZAxis()); }),
                "[20, 15.0, -5.0, 2.5]"},
            {sensor(0x17, "0A 03F5 8000"), FrameType.FrameAP, f((h, fr) -> List.of(h.getBattery(),
                ((APFrame) fr).getPressure())), "[10, 1013.5]"},
            {sensor(0x18, "5F 00000064 01"), FrameType.FrameVibration, f((h, fr) -> List.of(h.getBattery(),
                ((VibrationFrame) fr).getTimeStamp(), ((VibrationFrame) fr).isVibrationStatus())),
                "[95, 100000, true]"},
            {sensor(0x19, "55 0200"), FrameType.FramePhotoresistance, f((h, fr) -> List.of(h.getBattery(),
                ((PhotosensitiveFrame) fr).getValue())), "[85, 512]"},
            {sensor(0x20, "5A 01"), FrameType.FrameTamperProof, f((h, fr) -> List.of(h.getBattery(),
                ((TamperProofFrame) fr).getTamperProofStatus())), "[90, 1]"},
            {info("0BB8"), FrameType.FrameInfo, f((h, fr) -> { InfoFrame i = (InfoFrame) fr;
                // 0x0BB8 is 3000 mV, which the handler reports as battery 100; an Info frame also
                // leaves the device not connectable.
                return List.of(i.getBatteryVoltage(), i.getMajor(), i.getMinor(), h.getName(), h.getBattery(),
                        h.isConnectable()); }), "[3000, 1, 2, Info1, 100, false]"},
            {record(ad(0x01, (byte) 6), ad(0xFF, hex("414DBEAC" + ibeacon + "63"))), FrameType.FrameAltBeacon,
                f((h, fr) -> { AltBeaconFrame l = (AltBeaconFrame) fr;
                    // Same UUID, major, minor and power as the iBeacon row, plus a trailing 0x63
                    // read as battery 99.
                    return List.of(l.getUuid(), l.getMajor(), l.getMinor(), l.getTxPower(), h.getBattery()); }),
                "[" + formatted + ", 258, 772, -59, 99]"},
            {sensor(0x21, "41 01"), FrameType.FrameLeakage, f((h, fr) -> List.of(h.getBattery(),
                ((LeakageFrame) fr).getLeakageStatus())), "[65, 1]"},
            // 18 bytes: flags, the service UUID 0x011B, manufacturer data (company, battery, MAC)
            {record(ad(0x01, (byte) 6), ad(0x03, (byte) 0x1B, (byte) 0x01), ad(0xFF, hex("414D 21 AABBCCDDEEFF"))),
                FrameType.FrameGInfo, f((h, fr) -> { GInfoFrame g = (GInfoFrame) fr;
                    // The byte 0x21 after the company bytes is battery 33; the UUID comes back as
                    // the 16-bit service UUID in hex.
                    return List.of(g.getUuid(), g.getBattery(), g.getMac()); }), "[011B, 33, AABBCCDDEEFF]"},
            // 24 bits after the timestamp: sign 0, threshold 121, count 300, storage full 1, battery 7
            {sensor(0x24, "00 0000000000 00000064 3CCB27 02"), FrameType.FrameAutoclaveCycles, f((h, fr) -> {
                AutoclaveCyclesFrame c = (AutoclaveCyclesFrame) fr;
                // Device model comes from the final byte 0x02.
                return List.of(c.getHighTemperatureThreshold(), c.getSterilizationCount(), c.getStorageFull(),
                        c.getDeviceModel(), h.getBattery()); }), "[121, 300, 1, 2, 70]"},
        };
        // All rows are advertised in one scan, each from its own MAC, C0:00:00:00:01:00 through
        // 01:18 for the 25 rows, so each row yields exactly one peripheral.
        manager.startScan();
        for (int i = 0; i < rows.length; i++) {
            beacon.advertise(String.format("C0:00:00:00:01:%02X", i), (byte[]) rows[i][0], -50);
        }
        idle();
        assertEquals(rows.length, reported.size());
        for (int i = 0; i < rows.length; i++) {
            MTPeripheral p = peripheral(String.format("C0:00:00:00:01:%02X", i));
            FrameType type = (FrameType) rows[i][1];
            // A null type means the record only sets handler fields such as battery or name, so no
            // frame is looked up and none may be stored.
            MinewFrame fr = type == null ? null : frame(p, type);
            assertEquals(type == null ? 0 : 1, p.mMTFrameHandler.getAdvFrames().size());
            @SuppressWarnings("unchecked")
            BiFunction<MTFrameHandler, MinewFrame, Object> read = (BiFunction<MTFrameHandler, MinewFrame, Object>) rows[i][2];
            // Results are compared as List.toString, for example [100, 25.5, 50.25]; the row
            // number labels a failure.
            assertEquals("row " + i, rows[i][3], read.apply(p.mMTFrameHandler, fr).toString());
        }
    }

    /**
     * Identity helper: a lambda needs a functional-interface target type and an Object[][]
     * initializer gives none, so each reader is wrapped in f.
     */
    private static BiFunction<MTFrameHandler, MinewFrame, Object> f(BiFunction<MTFrameHandler, MinewFrame, Object> read) {
        return read;
    }

    @Test
    public void frameUtilsRecognisesAndParsesHandBuiltUidAndUrl() {
        byte[][] records = {uid(), url()};
        // FrameUtils classifies the raw records directly, without a scan.
        assertEquals(FrameType.FrameUID, FrameUtils.getFrameType(records[0]));
        assertEquals(FrameType.FrameURL, FrameUtils.getFrameType(records[1]));
        UidFrame uid = new UidFrame();
        // decodeAdvData splits the record into fields; its serviceData string is what
        // updateValueWithData parses.
        uid.updateValueWithData(Tools.decodeAdvData(records[0]).optString("serviceData"));
        assertEquals("0102030405060708090A", uid.getNamespaceId());
        UrlFrame url = new UrlFrame();
        url.updateValueWithData(Tools.decodeAdvData(records[1]).optString("serviceData"));
        assertEquals("https://example.com", url.getUrlString());
        UrlFrame blank = new UrlFrame();
        blank.setFrameType(FrameType.FrameURL);
        // A blank URL frame of the same type is not the same frame, so isaSameFrame compares more
        // than the type.
        assertFalse(url.isaSameFrame(blank));
    }

    @Test
    public void autoclaveShowTimeFollowsTheLatestTimestamp() {
        AutoclaveCyclesFrame frame = new AutoclaveCyclesFrame();
        // With every byte after E1FFA124 zero the show time is N/A; the second update sets one of
        // those bytes to 0x64, and the show time becomes a real value.
        frame.updateValueWithData("E1FFA1240000000000000000000000000000");
        assertEquals("N/A", frame.getShowTime());
        frame.updateValueWithData("E1FFA1240000000000000000006400000000");
        assertFalse("N/A".equals(frame.getShowTime()));
    }

    @Test
    public void scanDfuDeviceHandsRawResultsToTheListener() {
        List<String> got = new ArrayList<>();
        byte[] dfu = record(ad(0x01, (byte) 6), ad(0x09, "OTA-MBP".getBytes(StandardCharsets.US_ASCII)));
        // Each accepted result reaches the listener unparsed: the record must be the exact
        // advertised byte array.
        manager.scanDfuDevice(new ScanResultListener() {
            @Override
            public void onScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
                assertArrayEquals(dfu, scanRecord);
                got.add(device.getAddress() + " " + rssi);
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        });
        beacon.advertise(A, dfu, -40);
        beacon.advertise(B, record(ad(0x01, (byte) 6), ad(0x09, hex("4F54412D58"))), -40); // filtered out
        // After stopScanDfuDevice a later advertisement from A is not delivered, so got holds only
        // the first sighting, at -40.
        manager.stopScanDfuDevice();
        beacon.advertise(A, dfu, -41);
        assertEquals(List.of(A + " -40"), got);
        // Once the DFU scan is stopped, the manager reports that it is not scanning.
        assertFalse(manager.isScanning());
    }

    @Test
    public void bluetoothStateAndItsChangeBroadcast() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without the BLE system feature the state is NotSupported; with it and the adapter
        // enabled, PowerOn.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertEquals(BluetoothState.BluetoothStateNotSupported, manager.getBluetoothState(context));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertEquals(BluetoothState.BluetoothStatePowerOn, manager.getBluetoothState(context));

        List<BluetoothState> got = new ArrayList<>();
        manager.setBluetoothChangedListener(got::add);
        // After registering, each ACTION_STATE_CHANGED reports the adapter's current state, so
        // disabling then re-enabling gives PowerOff then PowerOn.
        manager.registerBleChangeBroadcast();
        shadowOf(adapter).setEnabled(false);
        assertEquals(BluetoothState.BluetoothStatePowerOff, manager.getBluetoothState(context));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        shadowOf(adapter).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        manager.unRegisterBleChangeBroadcast();
        // After unRegisterBleChangeBroadcast this third broadcast must add nothing.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals(List.of(BluetoothState.BluetoothStatePowerOff, BluetoothState.BluetoothStatePowerOn), got);
    }

    @Test
    public void firstSightingCreatesUpdatesRefreshAndUnknownFramesAreDropped() {
        manager.startScan();
        beacon.advertise(A, sensor(0x99, "00"), -50);                           // unknown: ignored
        beacon.advertise(B, serviceRecord(0xFEAA, hex("00 EE 0102")), -50);      // short UID: kept out
        idle();
        // reported is no longer null, so the listener did run, but neither record created a
        // peripheral.
        assertTrue(reported.isEmpty());

        // Temperature sub-type 0x13: battery 0x28 is 40, and 0x1900 is 25.0.
        beacon.advertise(A, sensor(0x13, "28 1900"), -60);
        beacon.advertise(B, uid(), -50);
        idle();
        assertEquals(List.of(A), List.of(reported.get(0).mMTFrameHandler.getMac()));
        MTFrameHandler a = reported.get(0).mMTFrameHandler;
        // Kept to check that a later sighting does not move the update time backwards.
        long first = a.getLastUpdate();

        beacon.advertise(A, sensor(0x99, "00"), -99);                           // dropped before any field
        idle();
        // RSSI stays -60, so the unknown frame changed nothing.
        assertEquals(-60, a.getRssi());
        beacon.advertise(A, sensor(0x13, "27 1A00"), -65);                      // same type replaces
        beacon.advertise(A, uid(), -66);
        idle();
        // RSSI -66 comes from the last sighting and battery 39 from 0x27. Two frames remain: the
        // new temperature replaced the old one, and UID was added.
        assertEquals(List.of(-66, 39, 2), List.of(a.getRssi(), a.getBattery(), a.getAdvFrames().size()));
        // 0x1A00 is 6656, which is 26.0 after dividing by 256.
        assertEquals(26.0f, ((TemperatureFrame) frame(reported.get(0), FrameType.FrameTempSensor)).getValue(), 0);
        assertTrue(a.getLastUpdate() >= first);
        assertEquals(1, reported.size());                                         // B never joins

        manager.stopScan();
        // Report count before the post-stop advertisement; it must not change.
        int before = reports;
        beacon.advertise(A, sensor(0x13, "26 1A00"), -70);                      // heard at next scan only
        idle();
        assertEquals(before, reports);
    }

    @Test
    public void configMarksConnectableAndInfoMarksNotConnectable() {
        manager.startScan();
        // The config record stores no frame but marks A connectable.
        beacon.advertise(A, config(), -50);
        idle();
        MTFrameHandler a = peripheral(A).mMTFrameHandler;
        assertTrue(a.isConnectable());
        assertEquals(0, a.getAdvFrames().size());
        beacon.advertise(A, info("0BB8"), -50);
        beacon.advertise(A, info("0B54"), -50);                                 // same Info frame, 2900 mV
        idle();
        assertFalse(a.isConnectable());
        // Battery 42 comes from the second Info value, 2900 mV, and replaces the 100 given by 3000
        // mV.
        assertEquals(42, a.getBattery());
        // The config record seen again switches A back to connectable, so the flag follows
        // whichever of the two record kinds came last.
        beacon.advertise(A, config(), -50);
        idle();
        assertTrue(a.isConnectable());
    }

    @Test
    public void repeatedStartStopAndClearWhileScanningOnlyLog() {
        // Seven calls in all: stop before any start, two starts, clear while scanning, two stops,
        // and a final clear; only four of them leave a log line.
        manager.stopScan();
        manager.startScan();
        manager.startScan();
        // Two starts leave one active platform scan.
        assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size());
        beacon.advertise(A, uid(), -50);
        idle();
        List<MTPeripheral> list = reported;
        manager.clear();
        // clear during a scan kept the one peripheral.
        assertEquals(1, list.size());
        manager.stopScan();
        manager.stopScan();
        manager.clear();
        // After stopScan, clear empties the same list object the listener received.
        assertTrue(list.isEmpty());
        List<String> logged = new ArrayList<>();
        // The lines logged under the MTCentralManager tag must be the tips for stop, start, clear
        // and stop, in that order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MTCentralManager")) logged.add(item.msg);
        assertEquals(List.of(context.getString(R.string.tips_stop_scan), context.getString(R.string.tips_start_scan),
                context.getString(R.string.tips_clear), context.getString(R.string.tips_stop_scan)), logged);
        // The list was emptied in place: the listener's last list and this reference are the same
        // object.
        assertSame(list, reported);
    }
}
