/*
 * Tests the connection sequence set up by ConnectedBeacon: each connection walks the stages
 * recorded in stages, and any error it reports is collected in errors through the connectionError
 * override. setUp gives the beacon a UID slot with radio TX -4 and one empty slot, then starts it.
 * Each test changes the beacon before calling connect() or connect(firmware), because the stages
 * read the beacon's state while they run. The cases cover the full stage list, the password check,
 * a stage timeout and its cancellation when the link drops or is closed, stopping the service, and
 * how the firmware string selects the key, the trigger stage and the data layouts.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.enums.Version;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.standin.BeaconStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** Binding ConnectService, connecting through every stage, password, disconnect, timeouts. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest extends ConnectedBeacon {
    private static final String MAC = "C0:01:02:03:04:05";

    /**
     * Tests count these, because a timeout cancelled by a drop or a disconnect must add no error.
     */
    private final List<MTException> errors = new ArrayList<>();

    @Before
    public void setUp() {
        setUpBeacon(MAC);
        beacon.addSlot(UID, 900).radioTx = -4;
        beacon.addSlot(new byte[0], 0);
        beacon.start();
    }

    @Override
    void connectionError(MTException e) {
        errors.add(e);
    }

    /** Disconnects, gives the beacon that firmware and connects again. */
    private void connect(String firmware) {
        // The firmware has to be set before the reconnect, because it is read during the
        // connection stages.
        beacon.firmware = firmware;
        reconnect();
    }

    @Test
    public void connectsThroughEveryStageToCompleted() {
        // a LINE beacon slot before the empty one; PIR support makes the SDK send its time zone
        beacon.slots.add(1, new BeaconStandIn.Slot());
        beacon.slots.get(1).frame = new byte[] {(byte) 0xA1, 0x14};
        beacon.hwid = "0A0B0C0D0E";
        beacon.lotKey = "1122334455667788";
        beacon.supportedFrames = 0x0107 | 0x08 | 0x2000;
        // Slot 0's mode 0x06 reads back as CONNECTABLE_YES.
        beacon.slots.get(0).mode = 0x06;
        // triggers 0..7 and 15: the 0x1C reply's mask bytes are 0x80 and 0xFF, each read whole
        for (int code = 0; code < 8; code++) {
            beacon.supportedTriggers.add(code);
        }
        // Code 15 plus the eight codes 0 to 7 make the nine supportTriggers entries checked below.
        beacon.supportedTriggers.add(TriggerType.TVOC_ABOVE_ALARM.getValue());
        beacon.slots.get(0).triggerType = TriggerType.MOTION_DETECT.getValue();
        beacon.slots.get(0).triggerCondition = 30;
        connect();
        assertEquals(Arrays.asList(ConnectionStatus.CONNECTING, ConnectionStatus.CONNECTED, ConnectionStatus.READINGINFO,
                ConnectionStatus.DEVICEVALIDATING, ConnectionStatus.SYNCHRONIZINGTIME, ConnectionStatus.READINGCONNECTABLE,
                ConnectionStatus.READINGFEATURE, ConnectionStatus.READINGFRAMES, ConnectionStatus.READINGTRIGGERS,
                ConnectionStatus.READINGSENSORS, ConnectionStatus.COMPLETED), stages);
        assertTrue(errors.isEmpty());
        MTConnectionHandler handler = peripheral.mMTConnectionHandler;
        // The test never sets a firmware string here, so 2.2.10 is the beacon's default, which
        // maps to VERSION2_0_0.
        assertEquals("2.2.10", handler.systeminfos.get(Constants.firmware));
        assertEquals("StandIn", handler.systeminfos.get(Constants.deviceName));
        // A slot capacity of 3 matches the three slots set up.
        assertEquals(3, handler.mTConnectionFeature.getSlotAtitude());
        assertEquals(Version.VERSION2_0_0, handler.mTConnectionFeature.getVersion());
        assertEquals(Connectable.CONNECTABLE_YES, handler.mTConnectionFeature.getConnectable());
        assertEquals(9, handler.mTConnectionFeature.supportTriggers.size());
        assertEquals(3, handler.allFrames.size());
        UidFrame uid = (UidFrame) handler.allFrames.get(0);
        assertEquals("0102030405060708090A", uid.getNamespaceId());
        assertEquals(900, uid.getAdvInterval());
        assertEquals(FrameType.FrameLineBeacon, handler.allFrames.get(1).getFrameType());
        assertEquals(FrameType.FrameNone, handler.allFrames.get(2).getFrameType());
        // The LINE beacon keys are read into the slot handler's model map, keyed by frame type.
        LineBeaconModel line = (LineBeaconModel) handler.getMtSlotHandler().getSlotFrameModelMap().get(FrameType.FrameLineBeacon);
        assertEquals("0A0B0C0D0E", line.getHwid());
        assertEquals("1122334455667788", line.getLotKey());
        Trigger trigger = handler.triggers.get(0);
        assertEquals(TriggerType.MOTION_DETECT, trigger.getTriggerType());
        assertEquals(30, trigger.getCondition());
        // version value 4 reads triggers but not their extended bytes
        assertEquals(0, trigger.getAdvInterval());
        assertSame(peripheral, manager.getConnectedMTPeripheral(MAC));
        // the beacon holds the SDK's clock after the time stage
        assertEquals(System.currentTimeMillis() / 1000, beacon.time, 60);
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000, beacon.timeZone);

        // Disconnecting closes the beacon's link and removes the peripheral from the manager's
        // connected lookup.
        manager.disconnect(peripheral);
        idle(500);
        assertFalse(beacon.isConnected());
        assertNull(manager.getConnectedMTPeripheral(MAC));
    }

    @Test
    public void passwordIsAskedAndChecked() {
        beacon.password = "12345678";
        connect();
        assertEquals(ConnectionStatus.PASSWORDVALIDATING, lastStage());
        // The wrong password fails with 62003 but leaves the connection waiting, so a second
        // attempt can still complete.
        passwordListener.getPassword("87654321");
        idle(1000);
        assertEquals(62003L, errors.get(0).getCode());
        assertFalse(stages.contains(ConnectionStatus.COMPLETED));
        passwordListener.getPassword("12345678");
        idle(3000);
        assertEquals(ConnectionStatus.COMPLETED, lastStage());
        // There is still only one error, because the correct retry adds none.
        assertEquals(1, errors.size());
    }

    @Test
    public void stageWithoutAnswerTimesOutAndDisconnects() {
        // the beacon stays silent on the connectable query (0x16)
        beacon.answerers.add((b, plain) -> plain[2] == 0x16 ? Collections.<byte[]>emptyList() : null);
        connect();
        assertEquals(ConnectionStatus.READINGCONNECTABLE, lastStage());
        assertTrue(beacon.isConnected());
        // A 5 s idle reaches the stage timeout: error 600001, with the stage named in its message,
        // and then the link is closed.
        idle(5000);
        assertEquals(600001L, errors.get(0).getCode());
        assertEquals("ReadConnectable Timeout", errors.get(0).getMessage());
        assertFalse(beacon.isConnected());

        // a link the beacon drops in that stage fails the connection, and its timeout goes with it
        connect();
        // The newest BluetoothGatt belongs to this connection, and signalling disconnection on it
        // acts as the beacon dropping the link.
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(MAC);
        // 6 s is past the 5 s timeout, so a timeout that lingered would have added a second error.
        idle(6000);
        assertEquals(ConnectionStatus.CONNECTFAILED, lastStage());
        assertEquals(1, errors.size());

        // so does the app's own disconnect in that stage
        connect();
        manager.disconnect(peripheral);
        idle(6000);
        assertEquals(1, errors.size());

        // the sensor stage (PIR and a trigger) runs on in the trigger state: a silent time-zone
        // reply (0x3A) leaves its timeout pending, which a drop and a disconnect remove too
        beacon.answerers.set(0, (b, plain) -> plain[2] == 0x3A ? Collections.<byte[]>emptyList() : null);
        beacon.supportedFrames |= 0x2000;
        beacon.supportedTriggers.add(TriggerType.BTN_PUSH_EVT.getValue());
        connect();
        // The connection waits in READINGSENSORS for the time-zone reply that never comes.
        assertEquals(ConnectionStatus.READINGSENSORS, lastStage());
        gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)).getBluetoothGatts();
        shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(MAC);
        idle(6000);
        connect();
        assertEquals(ConnectionStatus.READINGSENSORS, lastStage());
        manager.disconnect(peripheral);
        idle(6000);
        assertEquals(1, errors.size());
    }

    @Test
    public void stopServiceUnbindsOnceAndConnectsNoMore() {
        manager.stopService();
        // A second stopService must do nothing more, since the service is unbound only once.
        manager.stopService();
        idle(0);
        connect();
        // With the service stopped, connect() produces no stage at all.
        assertTrue(stages.isEmpty());
        // stopped before the binding is delivered: it is released all the same
        assertTrue(manager.startService());
        manager.stopService();
        idle(0);
        // No ServiceConnection remains bound after the looper runs.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void firmwareVersionPicksKeyTriggerStageAndLayout() {
        beacon.supportedTriggers.add(TriggerType.BTN_PUSH_EVT.getValue());
        BeaconStandIn.Slot slot = beacon.slots.get(0);
        slot.triggerType = TriggerType.BTN_PUSH_EVT.getValue();
        slot.triggerInterval = 2500;
        slot.triggerTx = -8;
        slot.alwaysAdvertise = false;
        // 0.9.7 and before: the old key (version value 1)
        connect("0.9.5");
        assertEquals(ConnectionStatus.COMPLETED, lastStage());
        // sKeyDataBytes is static and reassigned during connection, so it is checked by identity
        // against each key.
        assertSame(Constants.sKeyDataBytesV1, Constants.sKeyDataBytes);

        // version value 3: the new key, and still no trigger stage although the beacon has triggers
        connect("1.2.0");
        assertEquals(ConnectionStatus.COMPLETED, lastStage());
        // The beacon has triggers, yet version value 3 skips READINGTRIGGERS and triggers stays
        // empty.
        assertFalse(stages.contains(ConnectionStatus.READINGTRIGGERS));
        assertSame(Constants.sKeyDataBytesV2, Constants.sKeyDataBytes);
        assertTrue(peripheral.mMTConnectionHandler.triggers.isEmpty());

        // 2.4.1 and up: 32-bit frame mask, triggers with their extended bytes
        beacon.supportedFrames = 0x10001; // UID and SixAxis, a type only the 32-bit mask carries
        connect("2.4.1");
        assertEquals(ConnectionStatus.COMPLETED, lastStage());
        MTConnectionFeature feature = peripheral.mMTConnectionHandler.mTConnectionFeature;
        assertEquals(Version.VERSION2_NEW, feature.getVersion());
        // FrameSixAxis appears only because 2.4.1 reads the 32-bit mask.
        assertTrue(feature.getSupportedSlots().contains(FrameType.FrameSixAxis));
        Trigger trigger = peripheral.mMTConnectionHandler.triggers.get(0);
        assertEquals(TriggerType.BTN_PUSH_EVT, trigger.getTriggerType());
        // The extended bytes come back as set on slot 0: interval 2500, TX -8 and always-advertise
        // off.
        assertEquals(2500, trigger.getAdvInterval());
        assertEquals(-8, trigger.getRadioTxpower());
        assertFalse(trigger.isAlwaysAdvertising());

        // 2.5.x: after the triggers, the per-slot broadcast rates (bit i = slot i)
        beacon.supportedFrames = 0x0001;
        // broadcastRate 0x02 sets only bit 1, so slot 0 reads rate 0 and slot 1 reads rate 1.
        beacon.broadcastRate = 0x02;
        // Slot 1 also gets a UID frame, so both frames read back can carry a rate.
        beacon.slots.get(1).frame = UID;
        beacon.slots.get(1).interval = 500;
        connect("2.5.0");
        assertEquals(ConnectionStatus.COMPLETED, lastStage());
        assertEquals(0, peripheral.mMTConnectionHandler.allFrames.get(0).getBroadcastRate());
        assertEquals(1, peripheral.mMTConnectionHandler.allFrames.get(1).getBroadcastRate());
        // None of the five connections in this test reported an error.
        assertTrue(errors.isEmpty());
    }
}
