/*
 * Checks that the sensor handler's history and PIR calls turn the records held by sensors into the
 * right model objects. Each test loads records into sensors, then calls connect(int), which
 * registers sensors as a command answerer before the beacon starts. It then issues one read and
 * drains its callbacks with done(). Reads report through collect into the shared results list: one
 * call per record, then a final null. done() checks and strips that null, so each read must be
 * followed by done() before the next. The last test covers the handler's one-request-at-a-time
 * rule.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.interfaces.MTSensorOperateCallback;
import com.melrelix.beaconplus.sdk.interfaces.ReadHistoricalDataListener;
import com.melrelix.beaconplus.sdk.model.MTSensorModel;
import com.melrelix.beaconplus.sdk.model.SensorAPModel;
import com.melrelix.beaconplus.sdk.model.SensorHTModel;
import com.melrelix.beaconplus.sdk.model.SensorMAGModel;
import com.melrelix.beaconplus.sdk.model.SensorPIRModel;
import com.melrelix.beaconplus.sdk.model.SensorSixAxisModel;
import com.melrelix.beaconplus.sdk.model.SensorTempModel;
import com.melrelix.beaconplus.sdk.standin.SensorStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Sensor history and PIR reads through getMtSensorHandler() on a connection to the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SensorHistoryTest extends ConnectedBeacon {
    private static final String MAC = "C0:01:02:03:04:06";
    /**
     * HT and TEMP are bits OR-ed into the beacon's supportedFrames to offer those sensor slot
     * types; D is the tolerance for the floating-point comparisons.
     */
    private static final int HT = 0x400, TEMP = 0x8000;
    private static final double D = 1e-9;

    private final SensorStandIn sensors = new SensorStandIn();
    private final List<MTSensorModel> results = new ArrayList<>();
    /**
     * Appends every callback value, including the null that ends a history read, so results holds
     * a read's records in arrival order followed by that null.
     */
    private final MTSensorOperateCallback<MTSensorModel> collect = results::add;

    /** Connects to a stand-in with one UID slot, the given sensor slot types and the records set. */
    private MTSensorHandler connect(int sensorSlots) {
        setUpBeacon(MAC);
        beacon.addSlot(UID, 1000);
        // OR-ing adds the sensor bits to the default frame mask rather than replacing it, so
        // connect(0) keeps the default mask unchanged.
        beacon.supportedFrames |= sensorSlots;
        // Answerers are asked before the beacon's own command handling, so sensors gets every
        // command first and can answer the sensor ones.
        beacon.answerers.add(sensors);
        // start only hooks connections made later; the slots and frame mask are read when the
        // connection opens, so they must be set before connect().
        beacon.start();
        connect();
        // The handler is fetched only once the whole connection sequence has completed.
        assertEquals(ConnectionStatus.COMPLETED, lastStage());
        return peripheral.mMTConnectionHandler.getMtSensorHandler();
    }

    /** Results of one read: its records, then the null that ends it. */
    private List<MTSensorModel> done() {
        // Half a second of looper time lets the posted replies run; a read still unfinished by
        // then fails the null check below.
        idle(500);
        // If nothing arrived at all, get(-1) throws IndexOutOfBoundsException instead of the
        // assertion failing.
        assertNull(results.get(results.size() - 1));
        List<MTSensorModel> records = new ArrayList<>(results.subList(0, results.size() - 1));
        // Clearing lets the next read in the same test start from an empty list.
        results.clear();
        return records;
    }

    @Test
    public void readSensorHistoryGivesHTRecordsToBothForms() {
        sensors.addHT(1700000000, 23.5, 45.25);
        sensors.addHT(1700000600, -1.75, 60);
        MTSensorHandler handler = connect(HT);
        handler.readSensorHistory(new byte[] {0}, collect);
        List<MTSensorModel> records = done();
        assertEquals(2, records.size());
        SensorHTModel first = (SensorHTModel) records.get(0), second = (SensorHTModel) records.get(1);
        assertEquals(1700000000, first.getDate());
        assertEquals(23.5f, first.getTemperature(), D);
        assertEquals(45.25f, first.getHumidity(), D);
        assertEquals(1700000600, second.getDate());
        assertEquals(-1.75f, second.getTemperature(), D);
        assertEquals(60f, second.getHumidity(), D);

        List<Object> heard = new ArrayList<>();
        // The listener form gets the same records as SensorHTModel objects, and calls
        // onNoHistoricalData where the callback form would pass null.
        handler.readSensorHistory(new byte[] {0}, new ReadHistoricalDataListener() {
            @Override
            public void onReceiveHistoricalData(SensorHTModel model) {
                heard.add(model.getTemperature());
            }

            @Override
            public void onNoHistoricalData() {
                heard.add("end");
            }
        });
        idle(500);
        // heard holds the boxed getTemperature values, and List equality compares them with
        // equals, so the expected values must be float literals.
        assertEquals(List.of(23.5f, -1.75f, "end"), heard);
    }

    @Test
    public void temperatureHistoryOnATemperatureOnlyBeacon() {
        sensors.addTemp(1700000000, 21.25);
        // This HT record is kept apart from the temperature record: each of the two reads below
        // returns only its own history.
        sensors.addHT(1700000300, 19.5, 0);
        MTSensorHandler handler = connect(TEMP);
        handler.readTempSensorHistory(new byte[] {0}, collect);
        SensorTempModel temp = (SensorTempModel) done().get(0);
        assertEquals(1700000000, temp.getDate());
        assertEquals(21.25f, temp.getTemperature(), D);
        // the HT history of a beacon with only a temperature slot comes as temperature records
        handler.readSensorHistory(new byte[] {0}, collect);
        temp = (SensorTempModel) done().get(0);
        assertEquals(1700000300, temp.getDate());
        assertEquals(19.5f, temp.getTemperature(), D);
    }

    @Test
    public void readLSMHistoryGivesSixAxisRecords() {
        // The test expects type 0xAC to fill the A_ axes, and types 0xDE and 0xD2 to fill the D_
        // axes.
        sensors.addSixAxis(0xAC, 1700000000, 1.5, -0.25, 9.75);
        sensors.addSixAxis(0xDE, 1700000001, 57.25, -114.5, 0.5);
        sensors.addSixAxis(0xD2, 1700000002, 300.25, -1.5, 0);
        MTSensorHandler handler = connect(0);
        handler.readLSMHistory(new byte[] {0}, collect);
        List<MTSensorModel> records = done();
        SensorSixAxisModel acc = (SensorSixAxisModel) records.get(0);
        assertEquals(1700000000, acc.getDate());
        assertEquals(1.5, acc.getA_XAxis(), D);
        assertEquals(-0.25, acc.getA_YAxis(), D);
        assertEquals(9.75, acc.getA_ZAxis(), D);
        SensorSixAxisModel rot = (SensorSixAxisModel) records.get(1);
        assertEquals(1700000001, rot.getDate());
        // D_ values come back as the stored number divided by 57.3; for example, 57.25 gives about
        // 0.9991.
        assertEquals(57.25 / 57.3, rot.getD_XAxis(), D);
        assertEquals(-114.5 / 57.3, rot.getD_YAxis(), D);
        assertEquals(0.5 / 57.3, rot.getD_ZAxis(), D);
        SensorSixAxisModel rot2 = (SensorSixAxisModel) records.get(2);
        assertEquals(1700000002, rot2.getDate());
        assertEquals(300.25 / 57.3, rot2.getD_XAxis(), D);
        assertEquals(-1.5 / 57.3, rot2.getD_YAxis(), D);
    }

    @Test
    public void readLISHistoryGivesMagnetometerRecords() {
        sensors.addMag(1700000000, 12.5, -3.25, 0.75);
        MTSensorHandler handler = connect(0);
        handler.readLISHistory(new byte[] {0}, collect);
        SensorMAGModel mag = (SensorMAGModel) done().get(0);
        assertEquals(1700000000, mag.getDate());
        // Magnetometer values come back as ten times the stored ones: 12.5 becomes 125 and -3.25
        // becomes -32.5.
        assertEquals(125, mag.getXAxis(), D);
        assertEquals(-32.5, mag.getYAxis(), D);
        assertEquals(7.5, mag.getZAxis(), D);
    }

    @Test
    public void readDPSHistoryGivesPressureRecords() {
        sensors.addPressure(1700000000, 1013.5);
        sensors.addPressure(1700000060, 40000.25);
        MTSensorHandler handler = connect(0);
        handler.readDPSHistory(new byte[] {0}, collect);
        List<MTSensorModel> records = done();
        assertEquals(1700000000, ((SensorAPModel) records.get(0)).getDate());
        assertEquals(1013.5, ((SensorAPModel) records.get(0)).getPressure(), D);
        assertEquals(40000.25, ((SensorAPModel) records.get(1)).getPressure(), D);
    }

    @Test
    public void pirSettingsAreReadAndSaved() {
        sensors.pirRepeat = true;
        sensors.pirDelay = 300;
        MTSensorHandler handler = connect(0);
        handler.readPIRData(new byte[] {0}, collect);
        idle(500);
        // A PIR read gives one model and no ending null, so the result is taken off the list
        // directly rather than through done().
        SensorPIRModel pir = (SensorPIRModel) results.remove(0);
        assertTrue(pir.isRepeatTrigger());
        assertEquals(300, pir.getTime());
        // The bytes 0x01, 0x2D read big-endian give 301; the test expects this write to also turn
        // repeat triggering off.
        handler.savePIRData(new byte[] {0, 0x01, 0x2C + 1}, collect);
        idle(500);
        // The save answers with one model whose isSuccess reports the write's outcome.
        assertTrue(results.remove(0).isSuccess());
        assertFalse(sensors.pirRepeat);
        assertEquals(301, sensors.pirDelay);
        handler.readPIRData(new byte[] {0}, collect);
        idle(500);
        pir = (SensorPIRModel) results.remove(0);
        assertFalse(pir.isRepeatTrigger());
        assertEquals(301, pir.getTime());
    }

    @Test
    public void oneReadAtATimeAndAnEmptyHistoryEndsAtOnce() {
        sensors.addMag(1700000000, 1, 2, 3);
        MTSensorHandler handler = connect(0);
        // an empty history gives only the end, and frees the handler
        handler.readDPSHistory(new byte[] {0}, collect);
        // An empty history still ends with the null, so done() returns an empty list rather than
        // failing.
        assertTrue(done().isEmpty());
        assertFalse(handler.isOperate());
        // a second request while the first runs is refused: nothing is sent, no callback
        List<MTSensorModel> refused = new ArrayList<>();
        handler.readLISHistory(new byte[] {0}, collect);
        handler.readTempSensorHistory(new byte[] {0}, refused::add);
        handler.readPIRData(new byte[] {0}, refused::add);
        // Only the single record of the LIS read arrived; the two requests made before idling got
        // no callback at all.
        assertEquals(1, done().size());
        assertTrue(refused.isEmpty());
        // commands lists every decrypted command with its opcode at index 2; this checks that
        // neither 0x33 nor 0x22 was ever sent.
        assertTrue(beacon.commands.stream().noneMatch(c -> c[2] == 0x33 || c[2] == 0x22));
        // once it has ended the next request runs, from the first record again
        handler.readLISHistory(new byte[] {0}, collect);
        assertEquals(1, done().size());
    }
}
