package com.melrelix.beaconplus.sdk.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.constants.Constants;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A stand-in for the firmware-update side of a beacon under Robolectric, used by the tests; no
 * part of the SDK. Added to a BeaconStandIn through its extension points, it offers the two OTA
 * services on the live link and plays the three update paths as far as the SDK's code goes:
 * the OTA command (0x1E) drops the link and the beacon advertises in DFU mode (service data
 * E1FF A1 07 and its MAC reversed); a start write [00] to the control characteristic drops the
 * link and the beacon restarts as "OTA-MBP" with only the control/data service, acknowledges the
 * control and data writes (posted, as a radio would) and keeps the data bytes up to its capacity,
 * refusing a data write beyond it; on the live link it takes the single-characteristic OTA:
 * prepare, start, packets (index and CRC-16 checked, see OtaSession) and the end command, whose
 * index, complement and CRC it checks.
 */
public class OtaStandIn implements BeaconStandIn.GattHook, BeaconStandIn.CommandAnswerer {

    public static final String OTA_NAME = "OTA-MBP";

    /** Firmware bytes received: data writes of the second path, packet payloads of the third. */
    public final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /** Control values written on the OTA link, in order. */
    public final ByteArrayOutputStream control = new ByteArrayOutputStream();
    /** Packets whose index or CRC was wrong. */
    public int badPackets;
    /** Index of the end command (-1 before it) and whether its complement and CRC held and it named the last packet. */
    public int endIndex = -1;
    public boolean endValid;
    /** Milliseconds from a restart (the drop of the link) to its first advertisement. */
    public int bootDelay = 100;
    /** Data bytes the beacon takes on the OTA link; a data write beyond them is refused and not kept. */
    public int capacity = Integer.MAX_VALUE;

    private final BeaconStandIn beacon;
    private final BeaconAdvertiser advertiser;
    private final Handler main = new Handler(Looper.getMainLooper());
    private byte[] advertisement;
    private int advertisements;
    private int nextIndex;

    public OtaStandIn(BeaconStandIn beacon, BeaconAdvertiser advertiser) {
        this.beacon = beacon;
        this.advertiser = advertiser;
        beacon.extraServices.add(BeaconStandIn.service(Constants.OTA_SERVICE_UUID, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, Constants.OTA_CHARACTERISTIC_UUID));
        beacon.extraServices.add(otaService());
        beacon.hooks.add(this);
        beacon.answerers.add(this);
    }

    private static BluetoothGattService otaService() {
        return BeaconStandIn.service(Constants.SIMPLICITY_CONNECT_OTA_SERVICE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE,
                Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID, Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID);
    }

    /** The OTA command: the beacon restarts in DFU mode. */
    @Override
    public List<byte[]> answer(BeaconStandIn b, byte[] plain) {
        if (plain[2] != 0x1E) {
            return null;
        }
        byte[] frame = {(byte) 0xA1, 0x07, 0, 0, 0, 0, 0, 0};
        byte[] mac = BeaconAdvertiser.hex(b.mac.replace(":", ""));
        for (int i = 0; i < 6; i++) {
            frame[2 + i] = mac[5 - i];
        }
        restart(BeaconAdvertiser.serviceRecord(0xFFE1, frame));
        return Collections.emptyList();
    }

    @Override
    public boolean onWrite(BeaconStandIn b, BluetoothGattCharacteristic c, byte[] value) {
        if (c.getUuid().equals(Constants.SIMPLICITY_CONNECT_OTA_CONTROL_UUID)) {
            if (value.length == 1 && value[0] == 0) {
                // the beacon restarts under its OTA name, answering with its OTA link only
                shadowOf(device()).setName(OTA_NAME);
                shadowOf(device()).setGattConnectionInterceptor(this::onOtaGatt);
                byte[] name = OTA_NAME.getBytes();
                restart(BeaconAdvertiser.record(BeaconAdvertiser.ad(0x01, (byte) 0x06), BeaconAdvertiser.ad(0x09, name)));
            }
            return true;
        }
        if (!c.getUuid().equals(Constants.OTA_CHARACTERISTIC_UUID)) {
            return false;
        }
        if (value.length == 2 && value[1] == (byte) 0xFF && value[0] == 0x00) {
            nextIndex = 0;
            received.reset();
        } else if (value.length == 20) {
            int index = (value[0] & 0xff) | (value[1] & 0xff) << 8;
            if (index != nextIndex || crc16(value, 18) != ((value[18] & 0xff) | (value[19] & 0xff) << 8)) {
                badPackets++;
            } else {
                received.write(value, 2, 16);
                nextIndex++;
            }
        } else if (value.length == 8 && value[0] == 0x02 && value[1] == (byte) 0xFF) {
            endIndex = (value[2] & 0xff) | (value[3] & 0xff) << 8;
            endValid = endIndex == nextIndex - 1 && (value[4] & 0xff) == (~endIndex & 0xff)
                    && (value[5] & 0xff) == (~endIndex >> 8 & 0xff)
                    && crc16(value, 6) == ((value[6] & 0xff) | (value[7] & 0xff) << 8);
        }
        return true;
    }

    /** A read of the OTA characteristic, where the beacon has it, gives the number of good packets so far. */
    @Override
    public void refresh(BeaconStandIn b) {
        BluetoothGattCharacteristic c = b.characteristic(Constants.OTA_SERVICE_UUID, Constants.OTA_CHARACTERISTIC_UUID);
        if (b.isConnected() && c != null) {
            c.setValue(new byte[] {(byte) nextIndex, (byte) (nextIndex >> 8)});
        }
    }

    /** CRC-16/MODBUS (reflected 0xA001, start 0xFFFF) of the first n bytes. */
    private static int crc16(byte[] data, int n) {
        int crc = 0xffff;
        for (int i = 0; i < n; i++) {
            crc ^= data[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xa001 : crc >>> 1;
            }
        }
        return crc;
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(beacon.mac);
    }

    /** Drops the live link, then after bootDelay advertises the record every 100 ms until a connection (at most 5 s). */
    private void restart(byte[] record) {
        main.post(() -> {
            List<BluetoothGatt> gatts = shadowOf(device()).getBluetoothGatts();
            shadowOf(gatts.get(gatts.size() - 1)).notifyDisconnection(beacon.mac);
            advertisement = record;
            advertisements = 0;
            main.postDelayed(this::advertise, bootDelay);
        });
    }

    private void advertise() {
        if (advertisement != null && advertisements++ < 50) {
            advertiser.advertise(beacon.mac, advertisement, -60);
            main.postDelayed(this::advertise, 100);
        }
    }

    /** The OTA link: only the control/data service; every answer is posted, none after close. */
    private void onOtaGatt(BluetoothGatt gatt) {
        advertisement = null;
        shadowOf(gatt).addDiscoverableService(otaService());
        BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                post(g, () -> app.onConnectionStateChange(g, status, state));
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                post(g, () -> app.onServicesDiscovered(g, status));
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                post(g, () -> app.onMtuChanged(g, mtu, status));
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                int answer = status;
                if (c.getUuid().equals(Constants.SIMPLICITY_CONNECT_OTA_DATA_UUID)) {
                    synchronized (received) {
                        if (received.size() + value.length > capacity) {
                            answer = BluetoothGatt.GATT_FAILURE;
                        } else {
                            received.write(value, 0, value.length);
                        }
                    }
                } else {
                    control.write(value, 0, value.length);
                    if (Arrays.equals(value, new byte[] {3})) {
                        // end: the beacon restarts with its new firmware
                        shadowOf(device()).setName(null);
                        beacon.start();
                    }
                }
                int answered = answer;
                post(g, () -> {
                    c.setValue(value);
                    app.onCharacteristicWrite(g, c, answered);
                });
            }
        });
        main.post(() -> shadowOf(gatt).notifyConnection(beacon.mac));
    }

    private void post(BluetoothGatt g, Runnable r) {
        main.post(() -> {
            if (!shadowOf(g).isClosed()) {
                r.run();
            }
        });
    }
}
