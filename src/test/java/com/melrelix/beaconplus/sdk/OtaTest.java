/*
 * Drives firmware updates against a beacon wrapped by OtaStandIn along three routes. On the Nordic
 * DFU route the SDK sends a 0x1E command and starts DfuService. The control/data route, taken for
 * Constants.software_simplicityConnect, writes a file to the beacon. The TeLinkOTAManager route
 * works over a single characteristic. MTOTAManager results land in events through listener, and
 * TeLinkOTAManager results land in seen through callback; each test compares those lists in order.
 * connect(software) sets the version the beacon reports, and that version picks the route. Looper
 * time moves with idle, or with await where the SDK's own threads do the work.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.OTAState;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.MtDfuListener;
import com.melrelix.beaconplus.sdk.services.DfuService;
import com.melrelix.beaconplus.sdk.standin.BeaconAdvertiser;
import com.melrelix.beaconplus.sdk.standin.OtaStandIn;
import com.melrelix.beaconplus.sdk.telinkota.OTAStateCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Firmware update: routing, the Nordic DFU path, the control/data path, the single-characteristic path. */
@RunWith(RobolectricTestRunner.class)
public class OtaTest extends ConnectedBeacon {
    /**
     * The address carried by the beacon and the peripheral; the DFU intent and the broadcasts must
     * name it too.
     */
    private static final String MAC = "C0:01:02:03:04:05";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds OTAState values, Integer progress and Long error codes side by side, so expected lists
     * mix 40 with 63003L; an int 63003 would not equal the Long.
     */
    private final List<Object> events = new ArrayList<>();
    private final MtDfuListener listener = new MtDfuListener() {
        @Override
        public void onOTAStateChanged(OTAState state) {
            events.add(state);
        }

        @Override
        public void onProgressChanged(int progress) {
            events.add(progress);
        }

        @Override
        public void onError(MTException e) {
            events.add(e.getCode());
        }
    };
    /** What the single-characteristic path reports, in order. */
    private final List<Object> seen = new ArrayList<>();
    /**
     * Receives the TeLinkOTAManager results; start and done are recorded as strings next to
     * progress values and error codes.
     */
    private final OTAStateCallback callback = new OTAStateCallback() {
        @Override
        public void onOtaing() {
            seen.add("start");
        }

        @Override
        public void onOtaProgressUpdate(int progress) {
            seen.add(progress);
        }

        @Override
        public void onOtaComplete() {
            seen.add("done");
        }

        @Override
        public void onError(MTException e) {
            seen.add(e.getCode());
        }
    };
    private OtaStandIn ota;

    @Before
    public void setUp() {
        setUpBeacon(MAC);
        beacon.addSlot(UID, 900);
        // OtaStandIn wraps the beacon and a BeaconAdvertiser; tests tune its bootDelay and
        // capacity and inspect received, control, endIndex, endValid and badPackets.
        ota = new OtaStandIn(beacon, new BeaconAdvertiser(app));
        beacon.start();
    }

    /**
     * Overrides the failing default, so a connection error raised during an update leaves the test
     * running; results are checked only through events and seen.
     */
    @Override
    void connectionError(MTException e) {
        // these tests check only the errors the OTA listeners get
    }

    /** Runs the main looper until the condition holds; the SDK also works on its own threads. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 100 ms looper time plus a 10 ms real sleep, so up to 40 s of
        // looper time; the sleep gives the SDK's threads a chance to post results before the next
        // idle.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            idle(100);
            Thread.sleep(10);
        }
        // The message is the event list, so a timeout shows how far the update got.
        assertTrue(events.toString(), done.getAsBoolean());
    }

    private MTConnectionHandler connect(String software) {
        // The version must be set before connecting so the connection picks it up, and that
        // version decides which OTA route startOTA takes.
        beacon.software = software;
        connect();
        // Every OTA test starts from a completed connection; the returned handler is what the OTA
        // managers take.
        assertEquals(ConnectionStatus.COMPLETED, lastStage());
        return peripheral.mMTConnectionHandler;
    }

    /** The intent that started the DFU service, or null. */
    private Intent dfuStart() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Started-service intents are consumed as they are read: other services are skipped, a
        // second call sees only later starts, and the result is null once the queue is empty.
        while (intent != null && !DfuService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    private void startControlDataOta(byte[] firmware) throws Exception {
        // The control/data route takes a file path, so the bytes go through a temporary .gbl file.
        File file = File.createTempFile("firmware", ".gbl");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(firmware);
        }
        MTOTAManager.getInstance().startOTA(app, connect(Constants.software_simplicityConnect), file.getPath(), listener);
    }

    private static byte[] firmware(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The bytes depend on the index. For example, index 0 gives 3, and index 40 gives 283,
            // kept as 0x1B. A dropped or reordered chunk therefore changes the received array.
            data[i] = (byte) (i * 7 + 3);
        }
        return data;
    }

    @Test
    public void missingArgumentGivesError10000() {
        MTOTAManager.getInstance().startOTA(app, null, "/x.zip", listener);
        MTOTAManager.getInstance().startOTA(app, connect("1.0.0"), "", listener);
        // Both the null handler and the empty path end in error 10000, and no 0x1E command reaches
        // the beacon.
        assertEquals(Arrays.asList(10000L, 10000L), events);
        assertTrue(beacon.commands.stream().noneMatch(c -> c[2] == 0x1E));
    }

    @Test
    public void nordicPathStartsDfuServiceAndForwardsItsEvents() {
        MTOTAManager.getInstance().startOTA(app, connect("1.0.0"), "/sdcard/fw.zip", listener);
        idle(1000);
        // The last command the beacon received has 0x1E as its third byte.
        assertEquals(0x1E, beacon.commands.get(beacon.commands.size() - 1)[2]);
        Intent intent = dfuStart();
        // The DFU service gets the beacon's MAC, the path exactly as given, and keep-bond set to
        // true.
        assertEquals(MAC, intent.getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        assertEquals("/sdcard/fw.zip", intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        assertTrue(intent.getBooleanExtra(DfuBaseService.EXTRA_KEEP_BOND, false));

        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Progress 40 arrives unchanged in events; error 4096 + 2 with type other arrives as code
        // 63003.
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC).putExtra(DfuBaseService.EXTRA_DATA, 40));
        broadcasts.sendBroadcast(new Intent(DfuBaseService.BROADCAST_ERROR)
                .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, MAC).putExtra(DfuBaseService.EXTRA_DATA, 4096 + 2)
                .putExtra(DfuBaseService.EXTRA_ERROR_TYPE, DfuBaseService.ERROR_TYPE_OTHER));
        // 30 s of looper time gives any leftover timer room to fire before the events are
        // compared.
        idle(30000);
        // the 25 s enable timeout was removed at the match: no second error
        assertEquals(Arrays.asList(OTAState.OTAStateEnablingDfuMode, 40, 63003L), events);
    }

    @Test
    public void nordicPathTakesTheGivenUri() {
        Uri zip = Uri.parse("content://files/fw.zip");
        // MTOTANormalManager passes the Uri as EXTRA_FILE_URI and sets no path extra.
        MTOTANormalManager.getInstance().startOTA(app, connect("1.0.0"), zip, listener);
        idle(1000);
        Intent intent = dfuStart();
        assertEquals(zip, intent.getParcelableExtra(DfuBaseService.EXTRA_FILE_URI));
        assertNull(intent.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
    }

    @Test
    public void nordicPathGivesUpOnABeaconThatAppearsTooLate() {
        // With bootDelay at 30000 ms the beacon is too late. After 40 s the SDK has reported 63003
        // without starting DfuService, and isOTA is false again.
        ota.bootDelay = 30000;
        MTConnectionHandler handler = connect("1.0.0");
        MTOTAManager.getInstance().startOTA(app, handler, "/sdcard/fw.zip", listener);
        idle(40000);
        assertEquals(Arrays.asList(OTAState.OTAStateEnablingDfuMode, 63003L), events);
        assertNull(dfuStart());
        assertFalse(handler.isOTA);
    }

    @Test
    public void otaCommandTimerEndsWhenTheBeaconDropsTheLink() {
        List<Boolean> writes = new ArrayList<>();
        // updateByOTA hands each write result to writes; a single true after 30 s means no later
        // result, timeout or otherwise, followed.
        connect("1.0.0").updateByOTA(app, writes::add);
        idle(30000);
        assertEquals(Arrays.asList(true), writes);
    }

    @Test
    public void controlDataPathUploadsTheWholeFile() throws Exception {
        byte[] firmware = firmware(1000);
        startControlDataOta(firmware);
        // await rather than a fixed idle, since completion comes from the SDK's threads.
        await(() -> events.contains(OTAState.OTAStateCompleted));
        // This route never sends 0x1E. The beacon must hold the whole file byte for byte, and its
        // control characteristic must have seen 0 then 3.
        assertTrue(beacon.commands.stream().noneMatch(c -> c[2] == 0x1E));
        assertArrayEquals(firmware, ota.received.toByteArray());
        assertArrayEquals(new byte[] {0, 3}, ota.control.toByteArray());
        List<Object> states = new ArrayList<>(events);
        // Progress values and codes are dropped so that only the order of states is compared.
        states.removeIf(e -> !(e instanceof OTAState));
        assertEquals(Arrays.asList(OTAState.OTAStateEnablingDfuMode, OTAState.OTAStateStarting, OTAState.OTAStateUploading,
                OTAState.OTAStateDisconnecting, OTAState.OTAStateCompleted), states);
        // The entry just before Disconnecting is progress 100, so completion is reported before
        // the link is closed.
        assertEquals(100, events.get(events.indexOf(OTAState.OTAStateDisconnecting) - 1));
    }

    @Test
    public void controlDataPathStopsAtARefusedDataWrite() throws Exception {
        // With capacity 500 a data write of the 1000-byte file is refused. The update must end
        // with 65018, never reach Completed, and leave only 0 on the control characteristic.
        ota.capacity = 500;
        startControlDataOta(firmware(1000));
        await(() -> events.contains(65018L));
        // The extra 3 s shows that Completed does not arrive late.
        idle(3000);
        assertFalse(events.toString(), events.contains(OTAState.OTAStateCompleted));
        assertArrayEquals(new byte[] {0}, ota.control.toByteArray());
    }

    @Test
    public void singleCharacteristicPathEndsWithCheckedIndexAndCrc() {
        byte[] firmware = firmware(600);
        MTConnectionHandler handler = connect(Constants.software_telink);
        // completions not handed on: the prepare command times out once, and the queue is free again
        handler.systeminfos.put(Constants.software, "1.0.0");
        // Reported as 1.0.0 rather than software_telink, this first attempt ends with start then
        // 63003 after 11 s.
        TeLinkOTAManager.getInstance().startOTA(app, firmware, handler, callback);
        idle(11000);
        assertEquals(Arrays.asList("start", 63003L), seen);
        // Restoring software_telink lets the second attempt on the same handler run to the end.
        handler.systeminfos.put(Constants.software, Constants.software_telink);
        TeLinkOTAManager.getInstance().startOTA(app, firmware, handler, callback);
        idle(1000);
        assertEquals(0, ota.badPackets);
        // 600 bytes in 16-byte packets make 38 packets, indices 0 to 37. The last packet is
        // padded, so 608 bytes arrive and only the first 600 must match the firmware.
        assertEquals(37, ota.endIndex);
        assertTrue(ota.endValid);
        byte[] got = ota.received.toByteArray();
        assertArrayEquals(firmware, Arrays.copyOf(got, 600));
        assertEquals(38 * 16, got.length);
        assertEquals("start", seen.get(0));
        // The callback must open with start and close with progress 100, then done.
        assertEquals(Arrays.asList(100, "done"), seen.subList(seen.size() - 2, seen.size()));
    }

    @Test
    public void singleCharacteristicPathWithoutOtaServiceFailsOncePerAttempt() {
        // Without the OTA service each attempt reports start then 63001, and a second attempt
        // straight after the first gets the same result rather than being blocked.
        beacon.extraServices.removeIf(s -> s.getUuid().equals(Constants.OTA_SERVICE_UUID));
        MTConnectionHandler handler = connect(Constants.software_telink);
        TeLinkOTAManager.getInstance().startOTA(app, firmware(600), handler, callback);
        idle(1000);
        // the app tries again at once
        TeLinkOTAManager.getInstance().startOTA(app, firmware(600), handler, callback);
        idle(11000);
        assertEquals(Arrays.asList("start", 63001L, "start", 63001L), seen);
    }
}
