/*
 * Runs the app's whole path once against BeaconStandIn. The beacon's state is set and the beacon
 * started, and one advertisement is queued. The central manager then binds, scans, connects and
 * answers the password prompt, and the test prints what the connection handler read. The beacon
 * must be started before connect so that its connection is intercepted. The looper must be idled
 * after scanning and after connecting, because results and GATT replies are posted to the main
 * looper. Nothing is asserted: failures show as exceptions, or in the printed stages and errors.
 */
package com.melrelix.beaconplus.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.MTCentralManager;
import com.melrelix.beaconplus.sdk.MTConnectionHandler;
import com.melrelix.beaconplus.sdk.MTPeripheral;
import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.frames.MinewFrame;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.model.Trigger;
import com.melrelix.beaconplus.sdk.standin.BeaconAdvertiser;
import com.melrelix.beaconplus.sdk.standin.BeaconStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The README example: an app's part of scanning for a beacon and connecting to it, with the beacon
 * stand-in as the device. Run it with {@code mvn -q test -Dtest=ConnectExample}; it prints what it
 * sees.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {
    private static final String MAC = "C0:FF:EE:00:00:01";

    @Test
    public void scanConnectAndRead() {
        Context context = RuntimeEnvironment.getApplication();

        // The device: a beacon with a UID slot and a TLM slot, a password and one trigger.
        byte[] uid = BeaconAdvertiser.hex("00 EE 0102030405060708090A 0B0C0D0E0F10");
        BeaconStandIn beacon = new BeaconStandIn(MAC);
        // Mode 0x00 makes the 0x16 query report slot 0 as connectable.
        beacon.addSlot(uid, 1000).mode = 0x00;
        beacon.addSlot(BeaconAdvertiser.hex("20 00"), 5000);
        beacon.password = "beacon88";
        beacon.deviceName = "Example";
        beacon.supportedTriggers.add(6);            // button push
        // The trigger is set on slot 1, and code 6 is also in supportedTriggers, so the 0x1C query
        // reports it as supported.
        beacon.slots.get(1).triggerType = 6;
        // start only hooks later connectGatt calls to this MAC, so it must run before
        // manager.connect.
        beacon.start();
        // ...and what it advertises: the UID frame as Eddystone service data (0xFEAA)
        new BeaconAdvertiser(context).advertise(MAC, BeaconAdvertiser.serviceRecord(0xFEAA,
                BeaconAdvertiser.hex("00 EE 0102030405060708090A 0B0C0D0E0F10 0000")), -59);

        // The app: bind the service, scan, connect to what was found.
        MTCentralManager manager = MTCentralManager.getInstance(context);
        manager.startService();
        List<MTPeripheral> found = new ArrayList<>();
        // Each callback replaces the list with the latest batch, so found holds only what the last
        // batch held.
        manager.setMTCentralManagerListener(peripherals -> {
            found.clear();
            found.addAll(peripherals);
        });
        // The advertisement was sent while no scan ran, so the scanner shadow keeps it and
        // delivers it when this scan starts.
        manager.startScan();
        // Idling runs the work that the scan posted to the main looper.
        idle(1000);
        manager.stopScan();
        // found.get(0) throws if no batch arrived during the idle.
        MTPeripheral peripheral = found.get(0);
        System.out.println("found " + peripheral.mMTFrameHandler.getMac() + " rssi " + peripheral.mMTFrameHandler.getRssi());

        manager.connect(peripheral, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener passwordListener) {
                System.out.println("stage " + status);
                // The password given here must equal beacon.password; any other makes the beacon
                // answer 1 to the 0x13 check.
                if (status == ConnectionStatus.PASSWORDVALIDATING) {
                    passwordListener.getPassword("beacon88");
                }
            }

            @Override
            public void onError(MTException e) {
                System.out.println("error " + e.getCode() + " " + e.getMessage());
            }
        });
        // Five seconds of looper time let the whole posted connection sequence run before the
        // handler's fields are read.
        idle(5000);

        MTConnectionHandler handler = peripheral.mMTConnectionHandler;
        System.out.println("system info " + handler.systeminfos);
        System.out.println("feature " + handler.mTConnectionFeature.getData()
                + " connectable " + handler.mTConnectionFeature.getConnectable()
                + " triggers " + handler.mTConnectionFeature.supportTriggers
                + " tx powers " + Arrays.toString(handler.mTConnectionFeature.getSupportedTxpowers()));
        for (MinewFrame frame : handler.allFrames) {
            System.out.println("slot " + frame.getCurSlot() + " " + frame.getFrameType() + " interval "
                    + frame.getAdvInterval() + " radio tx " + frame.getRadiotxPower() + " " + frame.getMap());
        }
        for (Trigger trigger : handler.triggers) {
            System.out.println("trigger " + trigger);
        }

        manager.disconnect(peripheral);
        manager.stopService();
        idle(1000);
        // The beacon reports itself connected only while the shadow gatt it holds is still
        // connected.
        System.out.println("disconnected, beacon still connected: " + beacon.isConnected());
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due in that time.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
