/*
 * Runs GATT reads and writes for any number of connected devices one at a time through a single
 * FIFO queue. The public read and write methods look up the characteristic or descriptor on the
 * BluetoothGatt cached in gattMap, wrap it in a GattRequest and enqueue it. Only the head of the
 * queue is executed, posted to the handler, and the completion callbacks in gattCallback call
 * processNext to remove it and start the next. A device's gatt enters gattMap only after a
 * successful service discovery, and disconnects or failed connection changes purge that device's
 * queued requests. Every callback is forwarded to the listener given to setListener.
 */
package com.melrelix.beaconplus.sdk.base;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.melrelix.beaconplus.sdk.GattCallback;
import com.melrelix.beaconplus.sdk.Utils.LogUtils;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BaseBleManager {


    private static BaseBleManager instance;
    /**
     * Keyed by device address; filled only in onServicesDiscovered on success and emptied per
     * address by disconnect. Read and write calls for an address missing here return without doing
     * anything.
     */
    public static Map<String, BluetoothGatt> gattMap = new ConcurrentHashMap<>();
    /**
     * The head is the request in flight, and it stays in the queue until its completion callback
     * or a refused start calls processNext.
     */
    private final Queue<GattRequest> requestQueue = new LinkedList<>();
    /**
     * Built with no Looper argument, so it posts to the looper of the thread that first calls
     * getInstance, and every request's GATT call runs on that thread.
     */
    private Handler handler = new Handler();
    private GattCallback listener;
    private BaseBleManager() {
    }

    /**
     * Creates the single shared instance on first call; every later call returns that same object,
     * queue and handler included.
     */
    public static BaseBleManager getInstance() {
        if (instance == null) {
            instance = new BaseBleManager();
        }
        return instance;
    }

    public void setListener(GattCallback listener) {
        this.listener = listener;
    }

    /**
     * Uses the shared gattCallback, so the connection's events reach the listener and drive the
     * queue. The device's gatt is not usable for reads or writes until onServicesDiscovered
     * reports success and stores it in gattMap.
     */
    public void connect(Context context, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice remoteDevice = adapter.getRemoteDevice(address);
        remoteDevice.connectGatt(context, false, gattCallback);
        LogUtils.e("connect" + new Date(System.currentTimeMillis()).toString());
    }

    /**
     * Connects with the caller's own callback; the link stays outside the request queue.
     */
    public void connect(Context context, String address, BluetoothGattCallback callback) {
        BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address).connectGatt(context, false, callback);
    }

    public void disconnect(String address) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt == null) {
            return;
        }
        // Clears cached services so that the next connection rediscovers them. A closed gatt
        // completes nothing, so this address's queued requests are dropped.
        refreshGatt(gatt);
        gatt.disconnect();
        gatt.close();
        gattMap.remove(address);
        cancelRequests(address);
    }

    /**
     * Each lookup step returns silently when the gatt, service or characteristic is missing, so
     * nothing is queued and no callback reaches the listener.
     */
    public void writeCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID, byte[] value) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt == null) return;
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) return;
        // Default type means a write with response. It is set on the shared characteristic object
        // at enqueue time, while the value is only set when the request executes.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        enqueueCharacteristicRequest(RequestType.WRITE_CHARACTERISTIC, characteristic, address, value);
    }

    public void readCharacteristic(String address, UUID serviceUUID, UUID characteristicUUID) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt == null) return;
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) return;
        enqueueCharacteristicRequest(RequestType.READ_CHARACTERISTIC, characteristic, address, null);
    }

    public void writeDescriptor(String address, UUID serviceUUID, UUID characteristicUUID, UUID descriptor, byte[] value) {
        BluetoothGatt gatt = gattMap.get(address);
        if (gatt == null) return;
        BluetoothGattService service = gatt.getService(serviceUUID);
        if (service == null) {
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) return;
        BluetoothGattDescriptor bluetoothGattDescriptor = characteristic.getDescriptor(descriptor);
        if (bluetoothGattDescriptor == null) return;
        enqueueDescriptorRequest(RequestType.WRITE_DESCRIPTOR, bluetoothGattDescriptor, address, value);
    }

    /**
     * The descriptor constructor has no value parameter, so the value is set after construction;
     * execute applies it to the descriptor when the write runs.
     */
    public void enqueueDescriptorRequest(RequestType requestType, BluetoothGattDescriptor descriptor, String address, byte[] value) {
        GattRequest request = new GattRequest(requestType, descriptor, address);
        request.value = value;
        enqueue(request);
    }

    public void enqueueCharacteristicRequest(RequestType requestType, BluetoothGattCharacteristic characteristic, String address, byte[] value) {
        GattRequest request = new GattRequest(requestType, characteristic, address, value);
        enqueue(request);
    }

    /**
     * A size of 1 after adding means nothing was in flight, so this request starts at once;
     * otherwise it waits for processNext. Example: enqueue A then B before A completes, and A runs
     * while B waits until A's completion callback. If the head's gatt is gone, processNext drops
     * it straight away.
     */
    private synchronized void enqueue(GattRequest request) {
        requestQueue.add(request);
        if (requestQueue.size() == 1) {
            GattRequest gattRequest = requestQueue.peek();
            String address = gattRequest.address;
            BluetoothGatt gatt = gattMap.get(address);
            if (gatt == null) {
                processNext();
            } else {
                gattRequest.execute(gatt);
            }
        }
    }

    /**
     * Removes the finished head, then starts the next request. Heads whose gatt is no longer in
     * gattMap are skipped by recursion, one call level per skipped request.
     */
    private synchronized void processNext() {
        // Completions of writes made outside the queue (OTA) find it empty: nothing to advance.
        if (requestQueue.isEmpty()) {
            return;
        }
        // Assumes the head is the request that just completed. Any completion callback that calls
        // this advances the queue by one.
        requestQueue.remove();
        if (!requestQueue.isEmpty()) {
            GattRequest nextRequest = requestQueue.peek();
            String address = nextRequest.address;
            BluetoothGatt gatt = gattMap.get(address);
            if (gatt == null) {
                processNext();
            } else {
                nextRequest.execute(gatt);
            }
        }
    }

    /**
     * Drops the queued requests of one device. When its request is the one in flight, no
     * completion will come for it, so the next request is run.
     */
    private synchronized void cancelRequests(String address) {
        // The head is spared by removeIf so that processNext can remove it and start the next
        // request. Example: queue [A(x), B(y), C(x)] cancelled for x: C is dropped, A is the head
        // and belongs to x, so processNext removes A and runs B.
        GattRequest head = requestQueue.peek();
        requestQueue.removeIf(request -> request != head && request.address.equals(address));
        if (head != null && head.address.equals(address)) {
            processNext();
        }
    }

    public enum RequestType {
        READ_CHARACTERISTIC,
        READ_DESCRIPTOR,
        WRITE_CHARACTERISTIC,
        WRITE_DESCRIPTOR
    }

    // Calls the hidden BluetoothGatt.refresh() to clear the cached services
    public static boolean refreshGatt(BluetoothGatt gatt) {
        try {
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                return (Boolean) localMethod.invoke(gatt);
            }
        } catch (Exception localException) {
            return false;
        }
        return false;
    }

    /**
     * An inner class, not a static one, so execute can reach the outer handler and queue. Read
     * requests carry a null value.
     */
    public class GattRequest {
        final RequestType requestType;
        BluetoothGattDescriptor descriptor;
        BluetoothGattCharacteristic characteristic;
        private byte[] value;
        private String address;

        public GattRequest(RequestType requestType, BluetoothGattCharacteristic characteristic, String address, byte[] value) {
            this.requestType = requestType;
            this.characteristic = characteristic;
            this.address = address;
            this.value = value;
        }

        public GattRequest(RequestType requestType, BluetoothGattDescriptor descriptor, String address) {
            this.requestType = requestType;
            this.descriptor = descriptor;
            this.address = address;
        }

        /**
         * Posting runs the GATT call on the handler's thread, so the queue-head check happens at
         * run time rather than at enqueue time.
         */
        public void execute(final BluetoothGatt gatt) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropped meanwhile by cancelRequests: its gatt is closed.
                    if (requestQueue.peek() != GattRequest.this) {
                        return;
                    }
                    // A request the stack refuses gets no completion callback, so the queue
                    // moves on here.
                    boolean started = true;
                    switch (requestType) {
                        case READ_CHARACTERISTIC:
                            if (!gatt.readCharacteristic(characteristic)) {
                                LogUtils.e("Characteristic is not valid: " + characteristic.getUuid().toString());
                                started = false;
                            }
                            break;
                        case READ_DESCRIPTOR:
                            if (!gatt.readDescriptor(descriptor)) {
                                LogUtils.e("Descriptor is not valid");
                                started = false;
                            }
                            break;
                        case WRITE_CHARACTERISTIC:
                            characteristic.setValue(value);
                            if (!gatt.writeCharacteristic(characteristic)) {
                                LogUtils.e("Characteristic is not valid");
                                started = false;
                            }
                            break;
                        case WRITE_DESCRIPTOR:
                            // Applied at execution time too, like a characteristic write's value.
                            descriptor.setValue(value);
                            if (!gatt.writeDescriptor(descriptor)) {
                                LogUtils.e("Characteristic is not valid");
                                started = false;
                            }
                            break;
                    }
                    if (!started) {
                        processNext();
                    }
                }
            });
        }
    }
    
    /**
     * Every callback forwards to the listener first. Read and write completions then advance the
     * queue, while connection changes purge requests or, after discovery, register the gatt.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The listener must be set before connecting, since each callback here calls it with
            // no null check.
            listener.onConnectionStateChange(gatt, status, newState);
            // This device's pending requests are discarded, without being run, on disconnect or
            // on any non-success status; other devices' requests stay queued.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    cancelRequests(gatt.getDevice().getAddress());
                }
            } else {
                cancelRequests(gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            listener.onServicesDiscovered(gatt, status);
            // Only a successful discovery stores the gatt. After a failed one the address stays
            // absent, so that device's read and write calls do nothing.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt != null) {
                BluetoothDevice device = gatt.getDevice();
                gattMap.put(device.getAddress(), gatt);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacteristicRead(gatt, characteristic, status);
            // Pauses this callback thread for 20 ms before the next queued request is posted; the
            // write completion below does the same.
            SystemClock.sleep(20);
            processNext();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            listener.onCharacteristicWrite(gatt, characteristic, status);
            SystemClock.sleep(20);
            processNext();

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            listener.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            listener.onDescriptorRead(gatt, descriptor, status);
            // Descriptor completions advance the queue without the 20 ms pause used for
            // characteristics.
            processNext();

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            listener.onDescriptorWrite(gatt, descriptor, status);
            processNext();

        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            listener.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // RSSI reads and reliable-write completions never go through the queue, so these two
            // callbacks do not call processNext. The RSSI status is not passed on to the listener.
            listener.onReadRemoteRssi(gatt, rssi);
        }
    };
}
