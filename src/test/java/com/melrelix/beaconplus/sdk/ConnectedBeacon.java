/*
 * Shared setup for tests that connect to a BeaconStandIn. setUpBeacon builds a fresh
 * MTCentralManager and a peripheral carrying the same MAC. connect drives manager.connect and
 * records each ConnectionStatus. tearDown disconnects and stops the service after every test. All
 * timing runs on Robolectric's paused main looper, advanced only by idle, so callbacks arrive only
 * while a test idles. Subclasses must call setUpBeacon before connect, and may override
 * connectionError to let errors pass.
 */
package com.melrelix.beaconplus.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melrelix.beaconplus.sdk.enums.ConnectionStatus;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.interfaces.ConnectionStatueListener;
import com.melrelix.beaconplus.sdk.interfaces.GetPasswordListener;
import com.melrelix.beaconplus.sdk.standin.BeaconStandIn;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Base of the tests that connect to the stand-in: manager, beacon, peripheral, connect and disconnect. */
public abstract class ConnectedBeacon {
    /** A UID slot as read: type 00, ranging power, namespace (10 bytes), instance (6 bytes). */
    static final byte[] UID = {0x00, (byte) 0xEE, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};

    /**
     * Every ConnectionStatus reported by the latest connect, oldest first; connect clears it, so
     * lastStage reads the outcome of that attempt only.
     */
    final List<ConnectionStatus> stages = new ArrayList<>();
    GetPasswordListener passwordListener;
    MTCentralManager manager;
    BeaconStandIn beacon;
    MTPeripheral peripheral;

    /** A fresh manager with its service started, and a stand-in beacon (slots to add, not started) with that MAC. */
    void setUpBeacon(String mac) {
        // the SDK's singletons outlive a test in Robolectric's class loader: start from a fresh one
        ReflectionHelpers.setStaticField(MTCentralManager.class, "instance", null);
        manager = MTCentralManager.getInstance(RuntimeEnvironment.getApplication());
        // startService must succeed, and idle(0) runs whatever it posted to the main looper before
        // the beacon and peripheral are built.
        assertTrue(manager.startService());
        idle(0);
        beacon = new BeaconStandIn(mac);
        peripheral = new MTPeripheral();
        // The peripheral is built directly rather than found by a scan, and carries the same MAC
        // as the BeaconStandIn.
        peripheral.mMTFrameHandler.setMac(mac);
    }

    @After
    public void tearDown() {
        // Runs after every test, connected or not; the 1000 ms idle lets the disconnect and
        // stopService callbacks run before the next test resets the singleton.
        manager.disconnect(peripheral);
        manager.stopService();
        idle(1000);
    }

    void idle(long ms) {
        // Moves the paused main-looper clock forward by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Connects, keeping each stage and the password listener. */
    void connect() {
        stages.clear();
        manager.connect(peripheral, new ConnectionStatueListener() {
            @Override
            public void onUpdateConnectionStatus(ConnectionStatus status, GetPasswordListener listener) {
                // The password listener from the latest update is kept, so a test can answer a
                // password request after connect returns.
                stages.add(status);
                passwordListener = listener;
            }

            @Override
            public void onError(MTException e) {
                connectionError(e);
            }
        });
        // Three seconds of looper time is the whole connection window; tests read stages only
        // after it.
        idle(3000);
    }

    /** An error on the connection fails the test, unless the test takes it. */
    void connectionError(MTException e) {
        // Throwing from the listener fails the test during the idle that delivered the error.
        throw new AssertionError(e);
    }

    void reconnect() {
        // The 1000 ms idle lets the disconnect settle before connect clears stages and starts
        // again.
        manager.disconnect(peripheral);
        idle(1000);
        connect();
    }

    ConnectionStatus lastStage() {
        // Throws IndexOutOfBoundsException when no stage was reported.
        return stages.get(stages.size() - 1);
    }
}
