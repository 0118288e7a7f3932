/*
 * Drives MTConnectionHandler's configuration calls against the test beacon set up by
 * ConnectedBeacon, with config attached for the sensor settings. Each test checks three things:
 * the callback results, the state the beacon stored, and what a new connection reads back.
 * Operations are queued without waiting, and done() then idles the looper so the replies arrive
 * and returns the results in call order. Every test starts from the layout built in setUp, and
 * connect() is overridden so handler always refers to the handler of the newest connection made
 * through it.
 */
package com.melrelix.beaconplus.sdk;

import static com.melrelix.beaconplus.sdk.Utils.Tools.bytesToHexString;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothStatusCodes;

import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.enums.Connectable;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.enums.FrameType;
import com.melrelix.beaconplus.sdk.enums.PasswordState;
import com.melrelix.beaconplus.sdk.enums.TriggerType;
import com.melrelix.beaconplus.sdk.frames.AltBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.DeviceInfoFrame;
import com.melrelix.beaconplus.sdk.frames.HTFrame;
import com.melrelix.beaconplus.sdk.frames.IBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.LineBeaconFrame;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.frames.TlmFrame;
import com.melrelix.beaconplus.sdk.frames.UidFrame;
import com.melrelix.beaconplus.sdk.frames.UrlFrame;
import com.melrelix.beaconplus.sdk.interfaces.MTCOperationCallback;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.model.AccModel;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.paramemodel.AccParamsModel;
import com.melrelix.beaconplus.sdk.model.SensorSterilizationModel;
import com.melrelix.beaconplus.sdk.model.SensorTimeModel;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.model.VibrationSensorModel;
import com.melrelix.beaconplus.sdk.model.VibrationStatusModel;
import com.melrelix.beaconplus.sdk.model.connection.LineBeaconModel;
import com.melrelix.beaconplus.sdk.standin.BeaconStandIn;
import com.melrelix.beaconplus.sdk.standin.ConfigStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Configuring a connected beacon through mMTConnectionHandler, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest extends ConnectedBeacon {
    private static final String MAC = "C0:01:02:03:04:07";

    /** Callback results in order: "ok" or the exception's code. */
    private final List<Object> results = new ArrayList<>();
    /**
     * Failures record e.getCode(), a long, so the expected lists mix the String "ok" with long
     * literals such as 62009L, because a boxed int would not be equal.
     */
    private final MTCOperationCallback cb = (ok, e) -> results.add(ok ? "ok" : e.getCode());
    private final List<MTSensorModel> models = new ArrayList<>();
    @SuppressWarnings("rawtypes")
    private final MTSensorOperateCallback read = models::add;
    private ConfigStandIn config;
    private MTConnectionHandler handler;

    @Before
    public void setUp() {
        setUpBeacon(MAC);
        // Slot 0 starts with the UID frame at interval 900 and mode 0x00, the mode that the first
        // test later expects only on the connectable slot.
        beacon.addSlot(UID, 900).mode = 0x00;
        for (int i = 1; i < 6; i++) {
            // Five empty slots make six in all, so slot indices 1 to 5 can be written.
            beacon.addSlot(new byte[0], 0);
        }
        beacon.supportedFrames = 0x0107 | 0x08 | 0x80 | 0x400; // also LINE, AltBeacon, HT
        beacon.supportedTriggers.add(TriggerType.MOTION_DETECT.getValue());
        // config records the accelerometer, vibration, alarm, sterilization and power-off settings
        // that the tests assert on directly.
        config = ConfigStandIn.attach(beacon);
        beacon.start();
        connect();
    }

    @Override
    void connect() {
        super.connect();
        handler = peripheral.mMTConnectionHandler;
    }

    private static <T extends MinewFrame> T frame(T frame, FrameType type) {
        // Tags the frame with its type and returns the same instance, so building and tagging fit
        // into one argument expression.
        frame.setFrameType(type);
        return frame;
    }

    /** Results since the last call, after the replies have come. */
    private List<Object> done() {
        // One simulated second covers every queued reply here; the timeout cases idle longer on
        // their own.
        idle(1000);
        // Copies before clearing, so the returned list is not changed by later callbacks.
        List<Object> out = new ArrayList<>(results);
        results.clear();
        return out;
    }

    @Test
    public void slotFramesAndConnectModeAreWrittenAndReadBack() {
        UidFrame uid = frame(new UidFrame(), FrameType.FrameUID);
        uid.setNamespaceId("00112233445566778899");
        uid.setInstanceId("AABBCCDDEEFF");
        // The five writes are queued back to back, and done() confirms that all five succeeded, in
        // order.
        handler.writeSlotFrame(uid, 1, cb);
        UrlFrame url = frame(new UrlFrame(), FrameType.FrameURL);
        url.setUrlString("https://example.com");
        handler.writeSlotFrame(url, 2, cb);
        IBeaconFrame ibeacon = frame(new IBeaconFrame(), FrameType.FrameiBeacon);
        ibeacon.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        ibeacon.setMajor(258);
        ibeacon.setMinor(7);
        ibeacon.setAdvtxPower(-59);
        handler.writeSlotFrame(ibeacon, 3, cb);
        handler.writeSlotFrame(frame(new TlmFrame(), FrameType.FrameTLM), 4, cb);
        handler.writeSlotFrame(frame(new HTFrame(), FrameType.FrameHTSensor), 5, cb);
        assertEquals(Collections.nCopies(5, "ok"), done());
        // slot data as read: type, sub, data (the URL compacted, its ".com" code last)
        assertEquals("00FF00112233445566778899AABBCCDDEEFF", bytesToHexString(beacon.slots.get(1).frame));
        assertEquals("10FF03" + bytesToHexString("example".getBytes()) + "07", bytesToHexString(beacon.slots.get(2).frame));
        // Only the first 22 bytes are compared: the header, the UUID, major 258 as 0102 and minor
        // 7 as 0007. The bytes after these depend on the frame's other fields.
        assertEquals("A0FFE2C56DB5DFFB48D2B060D0F5A71096E001020007", bytesToHexString(beacon.slots.get(3).frame).substring(0, 44));
        // The TLM and HT sensor frames are written as two bytes each, with no payload.
        assertEquals("2000", bytesToHexString(beacon.slots.get(4).frame));
        assertEquals("A101", bytesToHexString(beacon.slots.get(5).frame));
        // The HT sensor write leaves slot 5 at interval 100 even though the frame object was given
        // no interval.
        assertEquals(100, beacon.slots.get(5).interval);
        // the fastest slot is the connectable one (interval 100; of equals, the lowest: slot 1)
        assertEquals(0x00, beacon.slots.get(1).mode);
        assertEquals(0x03, beacon.slots.get(0).mode);
        // Reconnecting reads the frames back from the device, so the TX power is checked against
        // what was stored and not against the object that was written.
        reconnect();
        assertEquals(-59, ((IBeaconFrame) handler.allFrames.get(3)).getTxPower());

        AltBeaconFrame alt = frame(new AltBeaconFrame(), FrameType.FrameAltBeacon);
        alt.setUuid("E2C56DB5-DFFB-48D2-B060-D0F5A71096E0");
        alt.setMajor(1);
        alt.setMinor(2);
        handler.writeSlotFrame(alt, 3, cb);
        handler.writeSlotFrame(frame(new DeviceInfoFrame(), FrameType.FrameDeviceInfo), 4, cb);
        // LineBeaconFrame is not passed through frame(), so its own constructor has to supply the
        // type it reads back with.
        handler.writeSlotFrame(new LineBeaconFrame(), 1, cb);
        // A FrameNone write empties slot 0, and that is why its interval is 0 below.
        handler.writeSlotFrame(frame(new MinewFrame(), FrameType.FrameNone), 0, cb);
        // Turning connectable off sets every slot to mode 0x03, including the slot that was
        // connectable before.
        handler.updateConnectable(Connectable.CONNECTABLE_NO, cb);
        assertEquals(Collections.nCopies(5, "ok"), done());
        assertTrue(bytesToHexString(beacon.slots.get(3).frame).startsWith("A2FFE2C56DB5"));
        assertEquals("A108", bytesToHexString(beacon.slots.get(4).frame));
        assertEquals("A114", bytesToHexString(beacon.slots.get(1).frame));
        assertEquals(0, beacon.slots.get(0).interval);
        for (BeaconStandIn.Slot slot : beacon.slots) {
            assertEquals(0x03, slot.mode);
        }

        reconnect();
        assertEquals(ConnectionStatus.COMPLETED, lastStage());
        assertEquals(Connectable.CONNECTABLE_NO, handler.mTConnectionFeature.getConnectable());
        List<FrameType> types = new ArrayList<>();
        for (MinewFrame f : handler.allFrames) {
            types.add(f.getFrameType());
        }
        // The frames read back in slot order, and the URL in slot 2 is untouched by the second
        // round of writes.
        assertEquals(Arrays.asList(FrameType.FrameNone, FrameType.FrameLineBeacon, FrameType.FrameURL,
                FrameType.FrameAltBeacon, FrameType.FrameDeviceInfo, FrameType.FrameHTSensor), types);
        // The compact URL read back expands to the original string.
        assertEquals("https://example.com", ((UrlFrame) handler.allFrames.get(2)).getUrlString());
        assertEquals(2, ((AltBeaconFrame) handler.allFrames.get(3)).getMinor());
    }

    @Test
    public void passwordIsSetAskedOnTheNextConnectionAndRemoved() {
        // An eight-character password is accepted; the refusal test shows that a three-character
        // one is refused.
        handler.modifyPassword("abcd1234", cb);
        assertEquals(Collections.singletonList("ok"), done());
        assertEquals("abcd1234", beacon.password);
        reconnect();
        // The next connection stops at PASSWORDVALIDATING until passwordListener supplies the
        // password.
        assertEquals(ConnectionStatus.PASSWORDVALIDATING, lastStage());
        passwordListener.getPassword("abcd1234");
        // Three seconds cover the stages that remain after validation.
        idle(3000);
        assertEquals(ConnectionStatus.COMPLETED, lastStage());
        // A connection that needed a password leaves the handler in PASSWORD_REQUIRE.
        assertEquals(PasswordState.PASSWORD_REQUIRE, handler.getPasswordState());
        handler.removePassword(cb);
        assertEquals(Collections.singletonList("ok"), done());
        assertNull(beacon.password);
        handler.setPasswordState(PasswordState.PASSWORD_NO);
        assertEquals(PasswordState.PASSWORD_NO, handler.getPasswordState());
    }

    @Test
    public void deviceNameResetAndPowerOff() {
        // The name is sent as raw bytes and stored by the beacon as the string checked next.
        handler.modifyDeviceName("Lab-7".getBytes(), cb);
        assertEquals(Collections.singletonList("ok"), done());
        assertEquals("Lab-7", beacon.deviceName);
        // queryDeviceName answers through systeminfos rather than a callback, so the test idles
        // before reading it.
        handler.queryDeviceName();
        idle(500);
        assertEquals("Lab-7", handler.systeminfos.get(Constants.deviceName));

        // A password is set directly on the beacon to show that a factory reset clears it along
        // with the name.
        beacon.password = "abcd1234";
        handler.resetFactorySetting(cb);
        assertEquals(Collections.singletonList("ok"), done());
        // The reset restores the beacon's default name.
        assertEquals("StandIn", beacon.deviceName);
        assertNull(beacon.password);

        handler.powerOff(cb);
        assertEquals(Collections.singletonList("ok"), done());
        // Power-off is confirmed both by the callback and by config's flag.
        assertTrue(config.poweredOff);
    }

    @Test
    public void triggerIsWrittenInTheLayoutOfTheFirmwareVersion() {
        List<Object> heard = new ArrayList<>();
        // The same trigger object is written twice, once in each firmware layout, and only the
        // condition changes between the writes.
        Trigger trigger = new Trigger();
        trigger.setCurSlot(0);
        trigger.setTriggerType(TriggerType.MOTION_DETECT);
        trigger.setCondition(30);
        trigger.setAdvInterval(2500);
        trigger.setRadioTxpower(-8);
        trigger.setAlwaysAdvertising(false);
        // version value 4: slot, type and condition only
        handler.setTriggerCondition(trigger, (ok, e) -> heard.add(ok ? "ok" : e.getCode()));
        idle(500);
        BeaconStandIn.Slot slot = beacon.slots.get(0);
        // The last command's second byte is 7 in the short layout and 11 in the long one.
        assertEquals(7, beacon.commands.get(beacon.commands.size() - 1)[1]);
        assertEquals(0, slot.triggerType);
        assertEquals(30, slot.triggerCondition);
        // Fields that the short layout omits keep the beacon's own values, interval 1000 and
        // always-advertise, despite the trigger's 2500 and false.
        assertEquals(1000, slot.triggerInterval);
        assertTrue(slot.alwaysAdvertise);

        // above 4: interval, tx power and the always-advertise flag follow
        beacon.firmware = "2.4.1";
        // The firmware version is read while connecting, so a reconnect is needed before the new
        // string takes effect.
        reconnect();
        trigger.setCondition(45);
        handler.setTriggerCondition(trigger, (ok, e) -> heard.add(ok ? "ok" : e.getCode()));
        idle(500);
        assertEquals(11, beacon.commands.get(beacon.commands.size() - 1)[1]);
        // slot still refers to the beacon's own slot object, so it shows the second write as well.
        assertEquals(45, slot.triggerCondition);
        assertEquals(2500, slot.triggerInterval);
        assertEquals(-8, slot.triggerTx);
        assertFalse(slot.alwaysAdvertise);
        // Both writes report success, and heard collects them apart from results.
        assertEquals(Arrays.asList("ok", "ok"), heard);
    }

    @Test
    public void broadcastRateAndAccelerometer() {
        // calculateBroadCastRate(1, 1) gives 2, which is the value beacon.broadcastRate holds
        // after the write.
        assertEquals(2, handler.calculateBroadCastRate(1, 1));
        handler.setBroadcastRate(handler.calculateBroadCastRate(1, 1), cb);
        // Entry 3 is the 50 Hz option, with ordinal pair ("50Hz", 3); its second wakeup duration
        // is 127 samples at 20 ms each, which is 2540.
        AccParamsModel fifty = handler.getSetAccParamsValue().get(3);   // 50 Hz: 127 samples
        assertEquals(Arrays.asList("50Hz", 3, 2540), Arrays.asList(fifty.getOrdsValues().first,
                fifty.getOrdsValues().second, fifty.getWakeupDurationValues()[1]));
        // The callback comes first, then ODR index 3, threshold 500 and duration 1270, and config
        // stores all three unchanged.
        handler.setAccValue(cb, 3, 500, 1270);
        assertEquals(Arrays.asList("ok", "ok"), done());
        assertEquals(2, beacon.broadcastRate);
        assertEquals(Arrays.asList(3, 500, 1270), Arrays.asList(config.accOdr, config.accThreshold, config.accDuration));
        // The read returns the same three values through one AccModel.
        handler.inquireAccValue(read);
        idle(500);
        AccModel acc = (AccModel) models.get(0);
        assertTrue(acc.isSuccess());
        assertEquals(Arrays.asList(3, 500, 1270), Arrays.asList(acc.getOdr(), acc.getWakeupThreshold(), acc.getWakeupDuration()));
    }

    @Test
    public void vibrationSettingsAndAlarmTimes() {
        // Sensitivity and status are each written as a single byte.
        handler.setVibrationSensitivity(new byte[] {2}, cb);
        handler.setVibrationsensorStatus(new byte[] {1}, cb);
        // Three alarm windows, each given as start, end and a switch flag; the second window is
        // off.
        handler.setAlarmTime("08:30", "12:00", 1, "13:05", "18:45", 0, "20:00", "23:59", 1, cb);
        assertEquals(Arrays.asList("ok", "ok", "ok"), done());
        assertEquals(2, config.vibrationSensitivity);
        assertEquals(1, config.vibrationStatus);
        // The second window is stored as the switch, then start and end in seconds since midnight:
        // 13:05 is 47100 and 18:45 is 67500.
        assertArrayEquals(new int[] {0, 13 * 3600 + 5 * 60, 18 * 3600 + 45 * 60}, config.alarmWindows[1]);
        handler.inquireVibrationSensitivity(read);
        idle(500);
        handler.inquireVibrationsensorStatus(read);
        idle(500);
        handler.inquireAlarmTime(read);
        idle(500);
        assertEquals(2, ((VibrationSensorModel) models.get(0)).getVibrationState());
        assertEquals(1, ((VibrationStatusModel) models.get(1)).getVibrationStatus());
        // Five models: sensitivity, status, then one per window from inquireAlarmTime.
        assertEquals(5, models.size());
        SensorTimeModel second = (SensorTimeModel) models.get(3);
        // The second window reads back with timeInterval 2, its own start and end times and its
        // switch off.
        assertEquals(Arrays.asList(2, "13:05", "18:45", false),
                Arrays.asList(second.getTimeInterval(), second.getStartTime(), second.getEndTime(), second.getTimeSwitch()));
        assertEquals("23:59", ((SensorTimeModel) models.get(4)).getEndTime());
    }

    @Test
    public void highTemperatureSterilizationSettingsAndHistory() {
        // Two history records of time, temperature and count, seeded into config before any read.
        config.sterilizations.add(new int[] {1700000000, 121, 5});
        config.sterilizations.add(new int[] {1700003600, 134, 6});
        // Threshold 121 and duration 900 are stored as given.
        handler.setHighTemperatureSterilization(cb, 121, 900);
        assertEquals(Collections.singletonList("ok"), done());
        assertEquals(121, config.sterilizationThreshold);
        assertEquals(900, config.sterilizationDuration);
        handler.inquireSterilizationValue(read);
        idle(500);
        handler.readHighTempSterilizationHistory(new byte[] {0}, read);
        idle(500);
        handler.cleanHighTempSterilizationHistory(read);
        idle(500);
        handler.readHighTempSterilizationHistory(new byte[] {0}, read);
        idle(500);
        SensorSterilizationModel values = (SensorSterilizationModel) models.get(0);
        // The settings read gives start temperature 121 and end temperature 90, a value this test
        // never writes.
        assertEquals(Arrays.asList(121, 90), Arrays.asList(values.getStartTemp(), values.getEndTemp()));
        // models.get(1) and get(2) are the two history records, so one history read yields one
        // model for each record.
        SensorSterilizationModel second = (SensorSterilizationModel) models.get(2);
        assertEquals(Arrays.asList(1700003600L, 134, 6),
                Arrays.asList(second.getTime(), second.getSterilizationTemp(), second.getSterilizationCount()));
        // The clean reports success and empties config's history.
        assertTrue(models.get(3).isSuccess());
        assertTrue(config.sterilizations.isEmpty());
        // an empty history is the device's failure reply, tag -1
        assertFalse(models.get(4).isSuccess());
        assertEquals(-1, ((SensorSterilizationModel) models.get(4)).getTag());
        assertEquals(5, models.size());
    }

    @Test
    public void lineBeaconKeysAreWritten() {
        // HWID, vendor key and lot key as hex strings, which the beacon stores as the same
        // strings.
        LineBeaconModel keys = new LineBeaconModel("0A0B0C0D0E", "11223344", "8877665544332211");
        // Both key writes go through the slot handler, not through MTConnectionHandler itself.
        handler.getMtSlotHandler().writeHWIDAndVendorKey(keys, cb);
        handler.getMtSlotHandler().writeLotKey(keys, cb);
        assertEquals(Arrays.asList("ok", "ok"), done());
        assertEquals(Arrays.asList("0A0B0C0D0E", "11223344", "8877665544332211"),
                Arrays.asList(beacon.hwid, beacon.vendorKey, beacon.lotKey));
    }

    @Test
    public void refusalsFailuresAndTimeout() {
        // a sensor type may be rewritten in its own slot, but a second slot of it is refused by
        // the SDK itself, before anything is sent
        handler.writeSlotFrame(frame(new HTFrame(), FrameType.FrameHTSensor), 2, cb);
        // Writing a second HT frame to slot 2 succeeds because it replaces the one already there.
        handler.writeSlotFrame(frame(new HTFrame(), FrameType.FrameHTSensor), 2, cb);
        assertEquals(Arrays.asList("ok", "ok"), done());
        // The command count lets the test prove that the refused write sent nothing.
        int sent = beacon.commands.size();
        handler.writeSlotFrame(frame(new HTFrame(), FrameType.FrameHTSensor), 3, cb);
        // The refusal arrives at once, before any idle, so results is read directly without
        // done().
        assertEquals(Collections.singletonList(62009L), results);
        results.clear();
        assertEquals(sent, beacon.commands.size());
        assertEquals(0, beacon.slots.get(3).frame.length);

        // the device refuses: a password of the wrong length, a rate index out of range, a trigger
        // type it does not support
        handler.modifyPassword("abc", cb);
        handler.setAccValue(cb, 9, 500, 10);
        // Both device refusals report 62009, the same code as the SDK's own refusal.
        assertEquals(Arrays.asList(62009L, 62009L), done());
        assertNull(beacon.password);
        Trigger trigger = new Trigger();
        trigger.setTriggerType(TriggerType.PIR_DETECT);
        // PIR_DETECT is not in supportedTriggers, so slot 0's trigger type stays at 0xFF.
        handler.setTriggerCondition(trigger, (ok, e) -> results.add(ok ? "ok" : e.getCode()));
        assertEquals(Collections.singletonList(62009L), done());
        assertEquals(0xFF, beacon.slots.get(0).triggerType);
        // it fails the 750B write of a factory reset: the reset is reported failed
        beacon.failingWrites.add(OtaUuids.extraUuid2);
        handler.resetFactorySetting(cb);
        // One failed step of the reset is enough to report the whole reset as failed.
        assertEquals(Collections.singletonList(62009L), done());

        // the stack refuses a write: that command times out, and the next one still goes out
        shadowOf(handler.getGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        handler.modifyDeviceName("Lab-9".getBytes(), cb);
        // 5.5 s is past the 5 s operation timeout.
        idle(5500);
        // With SUCCESS restored, the next command goes out, which shows the queue was not left
        // blocked.
        shadowOf(handler.getGatt()).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
        handler.modifyDeviceName("Lab-9".getBytes(), cb);
        assertEquals(Arrays.asList(62008L, "ok"), done());
        assertEquals("Lab-9", beacon.deviceName);

        // no reply: the operation times out after 5 s
        beacon.answerers.add(0, (b, plain) -> plain[2] == 0x4C ? Collections.<byte[]>emptyList() : null);
        handler.modifyDeviceName("Lab-8".getBytes(), cb);
        // No result at 4 s and one after 5.5 s brackets the timeout between the two.
        idle(4000);
        assertTrue(results.isEmpty());
        idle(1500);
        assertEquals(Collections.singletonList(62008L), results);
    }
}
