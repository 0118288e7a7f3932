/*
 * Drives a firmware update over one BLE GATT characteristic as a chain of commands, where each
 * command is started by the success of the one before. startOTA loads the firmware into the
 * OtaEngine and sends a prepare command. CommandListener then sends a start command and the data
 * packets, with a read whenever engine.getIndex() is a positive multiple of 16, and finally an end
 * frame carrying the last index and a CRC. Commands pass from pendingQueue into sentQueue, and
 * only one tracked command is in flight while sending is true. Outcomes arrive through
 * commandSuccess, commandError or TimeoutTask, and commandCompleted must follow each one to
 * release the next queued command.
 */
package com.melrelix.beaconplus.sdk;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melrelix.beaconplus.sdk.Utils.LogUtils;
import com.melrelix.beaconplus.sdk.constants.OtaUuids;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.telinkota.Command;
import com.melrelix.beaconplus.sdk.telinkota.OtaCallback;
import com.melrelix.beaconplus.sdk.telinkota.OtaEngine;

import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class TeLinkOTAManager {

    public static final String TAG = "TeLinkOTAManager";

    /**
     * Created lazily by getInstance, so all callers share this one instance with its queues,
     * engine and callback.
     */
    public static TeLinkOTAManager single;

    /**
     * Two-byte opcodes written low byte first; OTA_PREPARE (0xFF00) goes out as 0x00, 0xFF.
     */
    public static final int OTA_PREPARE = 65280;
    public static final int OTA_START = 65281;
    public static final int OTA_END = 65282;

    /**
     * Holds the firmware and the packet position; sendPacket, sendRead and sendVersionCheck read
     * it, and resetOta resets it.
     */
    private final OtaEngine engine = new OtaEngine();
    private final CommandListener commandListener = new CommandListener();
    private final OtaTimeoutTask otaTimeoutTask = new OtaTimeoutTask();
    /**
     * Hosts the overall five-minute update timeout and delayed SendTask runs; resetOta clears
     * everything posted here.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startOTA and cleared by resetOta; CommandListener ignores any outcome that arrives
     * while it is false.
     */
    private boolean otaRunning = false;
    private BluetoothGatt gatt;
    private OtaCallback otaCallback;



    /**
     * Commands waiting their turn; processQueue moves the head into sentQueue when nothing is in
     * flight.
     */
    protected final Queue<PendingCommand> pendingQueue = new ConcurrentLinkedQueue<>();
    /**
     * Commands that have been dispatched and await an outcome; commandSuccess, commandError and
     * TimeoutTask all act on its head.
     */
    protected final Queue<PendingCommand> sentQueue = new ConcurrentLinkedQueue<>();
    protected final Runnable sendTask = new SendTask();
    protected final Runnable timeoutTask = new TimeoutTask();
    /**
     * Per-command timeout of 10 000 ms, restarted on each dispatch; a value of zero or less turns
     * it off.
     */
    protected int commandTimeoutMs = 10 * 1000;
    /**
     * Kept apart from mainHandler so that clearing a command timeout does not also cancel the
     * overall update timeout or a delayed send.
     */
    protected final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    /**
     * True while a tracked command is in flight; it is read and written under lock and cleared by
     * commandCompleted or resetOta.
     */
    protected Boolean sending = false;

    private TeLinkOTAManager() {

    }

    /**
     * Checks single twice, the second time under the class lock, so two first calls racing here
     * create only one instance.
     */
    public static TeLinkOTAManager getInstance() {
        if (single == null) {
            synchronized (TeLinkOTAManager.class) {
                if (single == null) {
                    single = new TeLinkOTAManager();
                }
            }
        }
        return single;
    }


    /**
     * Clears everything posted on mainHandler, including the overall OTA timeout and any delayed
     * SendTask, as well as the command timeout, the queued commands and the sending flag.
     */
    private void resetOta() {
        otaRunning = false;
        mainHandler.removeCallbacksAndMessages(null);
        timeoutHandler.removeCallbacksAndMessages(null);
        pendingQueue.clear();
        sentQueue.clear();
        synchronized (lock) {
            sending = false;
        }
        engine.reset();
    }


    /**
     * Calls onProgress only when the engine reports a change, so packets that leave the progress
     * value unchanged send no update; otaCallback must already be set by startOTA.
     */
    private void reportProgress() {
        if (engine.isProgressChanged()) {
            otaCallback.onProgress(getOtaProgress());
        }
    }

    /**
     * Tag 5 makes CommandListener follow this with sendStart; onStart fires as soon as the prepare
     * command is queued, before its outcome is known.
     */
    private void sendPrepare() {
        otaCallback.onStart();
        final Command cmd = Command.newInstance();
        cmd.serviceUUID = serviceUuid();
        cmd.characteristicUUID = characteristicUuid();
        cmd.type = Command.CommandType.WRITE_NO_RESPONSE;
        cmd.tag = 5;
        byte[] data = {(byte) (OTA_PREPARE & 0xFF), (byte) (OTA_PREPARE >> 8)};
        cmd.data = data;
        sendCommand(commandListener, cmd);
    }

    /**
     * Tag 7 makes CommandListener send the first data packet once this command succeeds.
     */
    private void sendStart() {
        final Command cmd = Command.newInstance();
        cmd.serviceUUID = serviceUuid();
        cmd.characteristicUUID = characteristicUuid();
        cmd.type = Command.CommandType.WRITE_NO_RESPONSE;
        cmd.tag = 7;
        byte[] data = {(byte) (OTA_START & 0xFF), (byte) (OTA_START >> 8)};
        cmd.data = data;
        sendCommand(commandListener, cmd);
    }

    /**
     * Tag 8 marks the final command: success, error and timeout all end the update as complete.
     */
    private void sendVersionCheck() {
        final Command cmd = Command.newInstance();
        cmd.serviceUUID = serviceUuid();
        cmd.characteristicUUID = characteristicUuid();
        cmd.type = Command.CommandType.WRITE_NO_RESPONSE;
        cmd.tag = 8;

        final int lastIndex = engine.getLastIndex();
        // Bytes 0-1 hold OTA_END low byte first, bytes 2-3 the low 16 bits of lastIndex and bytes
        // 4-5 their complement. The CRC is then computed over all eight bytes, with the last two
        // still zero, and fillCrc stores it in the frame; for lastIndex 0x0123 the frame starts
        // 0x02, 0xFF, 0x23, 0x01, 0xDC, 0xFE.
        final byte[] data = new byte[8];
        data[0] = (byte) (OTA_END & 0xFF);
        data[1] = (byte) (OTA_END >> 8 & 0xFF);

        data[2] = (byte) (lastIndex & 0xFF);
        data[3] = (byte) (lastIndex >> 8 & 0xFF);
        // XOR with all ones gives the bitwise complement; only its low 16 bits are sent.
        final int inv = lastIndex ^ 0xFFFFFFFF;
        data[4] = (byte) (inv & 0xFF);
        data[5] = (byte) (inv >> 8 & 0xFF);
        final int crc = engine.crc16(data);
        engine.fillCrc(data, crc);

        cmd.data = data;
        sendCommand(commandListener, cmd);
    }

    /**
     * Queues the engine's next packet with the given delay and reports progress. Returns true only
     * when that packet was the last; it returns false otherwise, and also when no packet is left,
     * in which case nothing is sent.
     */
    private boolean sendPacket(final int delayMs) {
        if (engine.hasNextPacket()) {
            final Command cmd = Command.newInstance();
            cmd.serviceUUID = serviceUuid();
            cmd.characteristicUUID = characteristicUuid();
            cmd.type = Command.CommandType.WRITE_NO_RESPONSE;
            cmd.data = engine.getNextPacket();
            final boolean lastPacket;
            // Tag 3 on the last packet leads to the end frame; tag 1 on the others leads to a read
            // check and then the next packet.
            if (engine.isLast()) {
                cmd.tag = 3;
                lastPacket = true;
            } else {
                cmd.tag = 1;
                lastPacket = false;
            }
            cmd.delay = delayMs;
            sendCommand(commandListener, cmd);
            reportProgress();
            return lastPacket;
        }
        return false;
    }

    /**
     * 发送read命令
     * @return  true - 读数据，false - 不读数据
     */
    private boolean sendRead() {
        // For index 16 the region is 256 and a read is sent; for 17 it is 272 and the caller goes
        // straight to the next packet. Index 0 never triggers a read.
        final int region = engine.getIndex() * 16;
        LogUtils.e("升级","发送read指令 "+region);
        if (region > 0 && (region % 256) == 0) {
            final Command cmd = Command.newInstance();
            cmd.serviceUUID = serviceUuid();
            cmd.characteristicUUID = characteristicUuid();
            // A read has no payload, and the next packet goes out only after it succeeds (tag 2).
            cmd.type = Command.CommandType.READ;
            cmd.tag = 2;
            sendCommand(commandListener, cmd);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts processing at once only when nothing is in flight; otherwise the command waits until
     * commandCompleted calls processQueue.
     */
    private void enqueue(final PendingCommand pendingCommand) {
        pendingQueue.add(pendingCommand);
        synchronized (lock) {
            if (!sending) {
                processQueue();
                return;
            }
        }
    }

    private void processQueue() {
        PendingCommand command;
        synchronized (pendingQueue) {
            if (pendingQueue.isEmpty()) {
                return;
            }
            command = pendingQueue.poll();
        }
        // The poll can still come up empty, and a null result is dropped without error.
        if (command == null) {
            return;
        }
        Command.CommandType commandType = command.command.type;
        // Notify toggles are not tracked in sentQueue and do not mark the channel busy, so later
        // commands do not wait for them.
        if (commandType != Command.CommandType.ENABLE_NOTIFY
                && commandType != Command.CommandType.DISABLE_NOTIFY) {
            sentQueue.add(command);
            synchronized (lock) {
                if (!sending) {
                    sending = true;
                }
            }
        }
        // A delayed command is sent later by SendTask, which dispatches the head of sentQueue
        // rather than this local reference.
        if (command.command.delay > 0) {
            mainHandler.postDelayed(sendTask, command.command.delay);
        } else {
            dispatch(command);
        }
    }

    private final class SendTask implements Runnable {
        @Override
        public void run() {
            synchronized (sentQueue) {
                PendingCommand command = sentQueue.peek();
                dispatch(command);
            }
        }
    }

    /**
     * Restarts the command timeout before each GATT request so every command gets a full window;
     * types without a case here start no request and no timer.
     */
    private synchronized void dispatch(final PendingCommand pendingCommand) {
        final Command command = pendingCommand.command;
        final Command.CommandType commandType = command.type;
        switch (commandType) {
            case WRITE:
                restartTimeout();
                writeCharacteristic(pendingCommand, command.serviceUUID, command.characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT, command.data);
                break;
            case WRITE_NO_RESPONSE:
                restartTimeout();
                writeCharacteristic(pendingCommand, command.serviceUUID, command.characteristicUUID, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, command.data);
                break;
            case READ:
                restartTimeout();
                readCharacteristic(pendingCommand, command.serviceUUID, command.characteristicUUID);
                break;
            case READ_DESCRIPTOR:
                restartTimeout();
                readDescriptor(pendingCommand, command.serviceUUID, command.characteristicUUID, command.descriptorUUID);
                break;
            default:
                break;
        }
    }

    /**
     * Fails when the service, characteristic or descriptor is missing or the read cannot be
     * started; a started read delivers its value later through the GATT callback.
     */
    private void readDescriptor(final PendingCommand pendingCommand, final UUID serviceUuid, final UUID characteristicUuid, final UUID descriptorUuid) {
        boolean success = true;
        String reason = "";
        final BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            if (characteristic != null) {
                final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorUuid);
                success = descriptor != null && gatt.readDescriptor(descriptor);
                if (!success)
                    reason = "read descriptor error";
            } else {
                success = false;
                reason = "read characteristic error";
            }
        } else {
            success = false;
            reason = "service is not offered by the remote device";
        }

        // A failure ends the update and is reported through otaCallback.
        if (!success) {
            resetOta();
            otaCallback.onError(new MTException(63001L, reason));
        }
    }

    /**
     * Fails on a missing service or characteristic, or when gatt.readCharacteristic refuses to
     * start the read; any failure resets the update and reports error 63001.
     */
    private void readCharacteristic(final PendingCommand pendingCommand, final UUID serviceUuid, final  UUID characteristicUuid) {
        boolean success = true;
        String reason = "";

        final BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUuid);
            success = characteristic != null && gatt.readCharacteristic(characteristic);
            if (!success)
                reason = "read characteristic error";
        } else {
            success = false;
            reason = "service is not offered by the remote device";
        }

        if (!success) {
            resetOta();
            otaCallback.onError(new MTException(63001L, reason));
        }
    }

    /**
     * Picks the characteristic by UUID and by the property the write type needs, sets its value
     * and write type, and starts the write; a missing target or a refused write resets the update
     * with error 63001.
     */
    private void writeCharacteristic(final PendingCommand pendingCommand, final UUID serviceUuid, final UUID characteristicUuid, final int writeType, final byte[] value) {
        boolean success = true;
        String reason = "";

        final BluetoothGattService service = gatt.getService(serviceUuid);
        if (service != null) {
            final BluetoothGattCharacteristic characteristic = findCharacteristic(service, characteristicUuid, writeType);
            if (characteristic != null) {
                characteristic.setValue(value);
                characteristic.setWriteType(writeType);
                success = gatt.writeCharacteristic(characteristic);
                if (!success)
                    reason = "write characteristic error";
            } else {
                success = false;
                reason = "no characteristic";
            }
        } else {
            success = false;
            reason = "service is not offered by the remote device";
        }

        if (!success) {
            resetOta();
            otaCallback.onError(new MTException(63001L, reason));
        }
    }

    /**
     * Scans all characteristics instead of calling getCharacteristic, so that among several with
     * the same UUID the one offering the needed write property is chosen; returns null if none
     * matches.
     */
    private BluetoothGattCharacteristic findCharacteristic(final BluetoothGattService service, final UUID characteristicUuid, final int writeType) {
        final int property = writeType == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                : BluetoothGattCharacteristic.PROPERTY_WRITE;
        for (final BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            if ((characteristic.getProperties() & property) != 0) {
                if (characteristicUuid.equals(characteristic.getUuid()))
                    return characteristic;
            }
        }
        return null;
    }

    private UUID serviceUuid() {
        return OtaUuids.OTA_SERVICE_UUID;
    }

    private UUID characteristicUuid() {
        return OtaUuids.OTA_CHARACTERISTIC_UUID;
    }

    /**
     * Reads the command and callback before clear empties the record, then hands the data to the
     * callback; a null record, such as a poll of an empty sentQueue yields, does nothing.
     */
    private void complete(final PendingCommand pendingCommand, final Object data) {
        if (pendingCommand != null) {
            final Command command = pendingCommand.command;
            final Command.CommandCallback callback = pendingCommand.callback;
            pendingCommand.clear();
            if (callback != null) {
                callback.success(command, data);
            }
        }
    }

    /**
     * Removes any earlier timeout first, so only the latest dispatched command can time out.
     */
    private void restartTimeout() {
        if (commandTimeoutMs <= 0)
            return;
        timeoutHandler.removeCallbacksAndMessages(null);
        timeoutHandler.postDelayed(timeoutTask, commandTimeoutMs);
    }

    /**
     * Runs when a command gets no outcome within commandTimeoutMs, and asks its callback whether
     * to send it again.
     */
    private final class TimeoutTask implements Runnable {
        @Override
        public void run() {
            synchronized (sentQueue) {
                final PendingCommand pendingCommand = sentQueue.peek();
                if (pendingCommand != null) {
                    final Command command = pendingCommand.command;
                    final Command.CommandCallback callback = pendingCommand.callback;
                    // commandTimeout clears the command's fields, so they are restored before a
                    // resend. A false result drops the command and frees the queue; the listener
                    // has already reported the outcome.
                    if (commandTimeout(pendingCommand)) {
                        pendingCommand.command = command;
                        pendingCommand.callback = callback;
                        dispatch(pendingCommand);
                    } else {
                        sentQueue.poll();
                        commandCompleted();
                    }
                }
            }
        }
    }

    public int getOtaProgress() {
        return engine.getProgress();
    }

    /**
     * Pairs a command with the callback that receives its outcome; clear empties both, so a second
     * completion of the same record reaches no one.
     */
    private final class PendingCommand {
        public Command.CommandCallback callback;
        public Command command;

        public PendingCommand(Command.CommandCallback c, Command cmd) {
            callback = c;
            command = cmd;
        }

        public void clear() {
            callback = null;
            command = null;
        }
    }


    /**
     * Replaces otaCallback and gatt on every call.
     */
    public void startOTA(final Context context, final byte[] firmware, final MTConnectionHandler handler, final OtaCallback c) {
        otaCallback = c;
        this.gatt = handler.getBluetoothGatt();

        // A missing connection fails at once, before any state is reset.
        if (gatt == null ) {
            c.onError(new MTException(63001L, "mac null"));
            return;
        }

        gatt.getServices();

        // resetOta runs before otaRunning is set and before the overall timeout is posted, because
        // it clears the flag and removes every mainHandler callback.
        resetOta();
        otaRunning = true;
        engine.setFirmware(firmware);
        // The overall limit is 300 000 ms; OtaTimeoutTask fails the update if no outcome has ended
        // it by then.
        mainHandler.postDelayed(otaTimeoutTask, 5 * 60 * 1000);
        sendPrepare();
    }

    /**
     * Always returns true, because the command is only queued; its outcome arrives through the
     * callback.
     */
    public boolean sendCommand(final Command.CommandCallback callback, final Command command) {
        enqueue(new PendingCommand(callback, command));
        return true;
    }

    /**
     * Must follow each reported outcome: it frees the channel and sends the next pending command,
     * which may be one the callback has just queued.
     */
    public void commandCompleted() {
        synchronized (lock) {
            if (sending) {
                sending = false;
            }
        }
        processQueue();
    }

    /**
     * Completes the head of sentQueue, which is the command in flight; when nothing is in flight
     * the poll yields null and nothing happens.
     */
    public void commandSuccess(final Object data) {
        complete(sentQueue.poll(), data);
    }

    /**
     * Follows the same order as complete: capture the command and callback, clear the record, then
     * report the error.
     */
    public void commandError(final PendingCommand pendingCommand, final String reason) {
        if (pendingCommand != null) {
            final Command command = pendingCommand.command;
            final Command.CommandCallback callback = pendingCommand.callback;
            pendingCommand.clear();
            if (callback != null) {
                callback.error(command, reason);
            }
        }
    }

    public void commandError(final String reason) {
        commandError(sentQueue.poll(), reason);
    }

    /**
     * Returns the callback's choice to send the command again; with no record or no callback it
     * returns false, and the command is dropped.
     */
    public boolean commandTimeout(final PendingCommand pendingCommand) {
        if (pendingCommand != null) {
            final Command command = pendingCommand.command;
            final Command.CommandCallback callback = pendingCommand.callback;
            pendingCommand.clear();
            if (callback != null) {
                return callback.timeout(command);
            }
        }
        return false;
    }

    /**
     * Also removes anything else posted on timeoutHandler, which in this class is only the command
     * timeout.
     */
    public void cancelCommandTimeoutTask() {
        timeoutHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Advances the update by tag: 5 leads to start, 7 and 2 to the next packet, 1 to a read check
     * or the next packet, 3 to the end frame, and 8 to completion.
     */
    private final class CommandListener implements Command.CommandCallback {
        @Override
        public void success(final Command cmd, final Object data) {
            if (!otaRunning)
                return;

            if (cmd.tag.equals(8)) {
                resetOta();
                reportProgress();
                otaCallback.onComplete();
            } else if (cmd.tag.equals(5)) {
                sendStart();
            } else if (cmd.tag.equals(7)) {
                sendPacket(0);
            } else if (cmd.tag.equals(1)) {    //向芯片写指令完成（发下一包数据）
                if (!sendRead()) {
                    sendPacket(0);
                }
            } else if (cmd.tag.equals(2)) {    //读芯片指令完成
                sendPacket(0);
            } else if (cmd.tag.equals(3)) {    //发芯片指令完成
                sendVersionCheck();
            }
        }

        /**
         * Any failure other than the end frame stops the update with error 63001.
         */
        @Override
        public void error(final Command cmd, final String reason) {
            if (!otaRunning)
                return;

            if (cmd.tag.equals(8)) {
                resetOta();
                reportProgress();
                otaCallback.onComplete();
            } else {
                resetOta();

                otaCallback.onError(new MTException(63001L, "mac null"));
            }
        }

        /**
         * Always returns false, so TimeoutTask never sends a command again for this listener;
         * resetOta has already cleared the queues by then.
         */
        @Override
        public boolean timeout(final Command cmd) {
            if (!otaRunning)
                return false;

            if (cmd.tag.equals(8)) {
                resetOta();
                reportProgress();
                otaCallback.onComplete();
            } else {
                resetOta();

                otaCallback.onError(new MTException(63003L, "ota time out"));
            }
            return false;
        }
    }

    /**
     * Posted on mainHandler by startOTA; resetOta removes it, so it fires only if the update is
     * still open after five minutes.
     */
    private class OtaTimeoutTask implements Runnable {
        @Override
        public void run() {
            resetOta();

            otaCallback.onError(new MTException(63003L, "ota time out"));
        }
    }

}
