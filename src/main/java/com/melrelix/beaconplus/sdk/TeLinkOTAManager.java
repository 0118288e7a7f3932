/*
 * Runs a firmware upgrade over one connected GATT link as a chain of commands on the OTA
 * characteristic. The chain is a prepare write, a start write, then the firmware packets, with a
 * read whenever the session's sent count times 16 reaches a multiple of 256, and finally an end
 * write. Each command is queued, then moved to a processing queue while in flight, and is guarded
 * by a per-command timer and a five-minute overall timer. The busy flag lets one command run at a
 * time; only commandCompleted and stopOta clear it, so each result must be reported through
 * commandSuccess or commandError and followed by commandCompleted. Any failure or timeout stops
 * the session and reports an MTException.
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
import com.melrelix.beaconplus.sdk.constants.Constants;
import com.melrelix.beaconplus.sdk.exception.MTException;
import com.melrelix.beaconplus.sdk.telinkota.Command;
import com.melrelix.beaconplus.sdk.telinkota.OTAStateCallback;

import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * TeLink OTA 升级管理器。
 *
 * 负责 OTA Start/Data/Read/End 命令队列、超时、重试和进度通知。
 */
public class TeLinkOTAManager {
    /** 调试日志 TAG。 */
    public static final String TAG = "TeLinkOTAManager";
    public static final int OTA_PREPARE = 0xff00;
    public static final int OTA_START = 0xff01;
    public static final int OTA_END = 0xff02;

    /**
     * Created lazily by getInstance. Every caller shares this one instance, and so shares one
     * session, one queue pair and one busy flag.
     */
    public static TeLinkOTAManager single;
    private final OtaSession session = new OtaSession();
    private final CommandListener commandListener = new CommandListener();
    private final OtaTimeoutTask timeoutTask = new OtaTimeoutTask();
    /**
     * Carries the overall timeout and any delayed command task. stopOta removes every message on
     * it.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean running = false;
    //重发标志
    private boolean isRetry = true;
    //设置重试次数
    private int retryCount = 30;
    //正在处理的命令队列
    protected final Queue<CommandRequest> commandProcessingQueue = new ConcurrentLinkedQueue<>();
    //待处理的命令队列
    protected final Queue<CommandRequest> commandQueue = new ConcurrentLinkedQueue<>();
    protected final Runnable commandTask = new CommandDelayTask();
    protected final Runnable commandTimeoutRunnable = new CommandTimeoutTask();

    protected int retryInterval = 5*1000;
    /**
     * 用于命令超时，单位毫秒，建议根据情况来定
     */
    protected int commandTimeout = 10 * 1000;
    /**
     * Kept apart from mainHandler so that restartCommandTimeoutTask can drop just the per-command
     * timer by clearing all of this handler's messages.
     */
    protected final Handler commandTimeoutHandler = new Handler(Looper.getMainLooper());
    protected List<BluetoothGattService> services;
    private final Object queueLock = new Object();
    private final Object busyLock = new Object();
    /**
     * Set when a non-notify command enters the processing queue. Cleared only by commandCompleted
     * or stopOta. Always read and written under busyLock.
     */
    protected Boolean busy = false;
    private BluetoothGatt mGatt;
    private Context mContext;
    private  MTConnectionHandler mMTConnectionHandler;
    /**
     * Pairs a command with the listener that gets its outcome. clear() drops both fields, so a
     * request delivers one result unless the timeout path restores them.
     */
    private final class CommandRequest {
        public Command command;
        public Command.Callback listener;

        public CommandRequest(Command.Callback listener, Command command) {
            this.listener = listener;
            this.command = command;
        }

        public void clear() {
            this.command = null;
            this.listener = null;
        }
    }

    /**
     * 获取TeLinkOTAManager单例对象
     *
     * @return
     */
    public static TeLinkOTAManager getInstance() {
        // Checked again inside the class lock, so two threads racing past the first check still
        // create one instance.
        if (single == null) {
            synchronized (TeLinkOTAManager.class) {
                if (single == null) {
                    single = new TeLinkOTAManager();
                }
            }
        }
        return single;
    }

    private TeLinkOTAManager() {
    }


    private OTAStateCallback onOTAStateCallback;

    /**
     * 停止当前 OTA 会话，清理超时任务、命令队列和忙标志。
     */
    private void stopOta() {
        //恢复状态
        running = false;
        // Removing every message drops the five-minute overall timeout and any pending
        // CommandDelayTask together.
        mainHandler.removeCallbacksAndMessages(null);
        cancelCommandTimeoutTask();
        commandQueue.clear();
        commandProcessingQueue.clear();
        synchronized (busyLock) {
            busy = false;
        }
        session.reset();
    }

    /**
     * 推送当前 OTA 进度。
     */
    private void notifyProgress() {
        // Calls out only when the session reports a changed value, so unchanged progress is not
        // reported again.
        if (session.isProgressChanged()) {
            onOTAStateCallback.onOtaProgressUpdate(getOtaProgress());
        }
    }

    /**
     * Chooses the next step from the tag of the command that finished: 5 prepare, 7 start, 1 data,
     * 2 read, 3 last data, 8 end. Replies that arrive after running is cleared are ignored.
     */
    private final class CommandListener implements Command.Callback {
        @Override
        public void success(Command command, Object data) {
            if (running) {
                if (command.tag.equals(5)) {
                    //Prepare指令完成后发送START指令
                    sendStartCommand();
                } else if (command.tag.equals(7)) {
                    //START指令完成后发送数据包
                    sendDataPacket(0);
                } else if (command.tag.equals(8)) {
                    // The end command succeeded. The session is stopped before the final progress
                    // report and the completion callback.
                    stopOta();
                    notifyProgress();
                    onOTAStateCallback.onOtaComplete();
                } else if (command.tag.equals(3)) {
                    //最后一包数据发送后发送END指令
                    sendEndCommand();
                } else if (command.tag.equals(1)) {
                    // After a normal data packet, a read goes out at each 256 boundary; otherwise
                    // the next packet follows. Example: sent count 16 gives 256 and a read; 17
                    // gives 272 and another packet.
                    if (!sendReadCommand())
                        sendDataPacket(0);
                } else if (command.tag.equals(2)) {
                    // The read reply's data is not examined; it only gates the next packet.
                    sendDataPacket(0);
                }
            }

        }

        @Override
        public void error(Command command, String errorMessage) {
            if (running) {
                // An error on the end command still ends as completion. An error on any other
                // command stops the session with code 63001.
                if (command.tag.equals(8)) {
                    stopOta();
                    notifyProgress();
                    onOTAStateCallback.onOtaComplete();
                } else {
                    stopOta();
                    onOTAStateCallback.onError(new MTException(63001L, "mac null"));
                }

            }
        }
        @Override
        public boolean timeout(Command command) {
            // Never set to true, so CommandTimeoutTask never retries. It discards the request and
            // moves the queue on after this stops the session. A timed-out end command counts as
            // completion; any other gives code 63003.
            boolean retry = false;
            if (running) {
                if (command.tag.equals(8)) {
                    stopOta();
                    notifyProgress();
                    onOTAStateCallback.onOtaComplete();
                } else {
                    stopOta();
                    onOTAStateCallback.onError(new MTException(63003L, "ota time out"));
                }

            }
            return retry;
        }
    }

    /**
     * Posted for five minutes by startOTA and removed by stopOta. It fires only when the whole
     * chain has not reached a final result in that time.
     */
    private class OtaTimeoutTask implements Runnable {
        @Override
        public void run() {
            stopOta();
            onOTAStateCallback.onError(new MTException(63003L, "ota time out"));
        }
    }


    /**
     * 发送OTA Prepare指令
     */
    private void sendPrepareCommand() {
        // The caller hears onOtaing once, as the first command of the chain is queued.
        onOTAStateCallback.onOtaing();
        Command command = Command.newInstance();
        command.serviceUUID = getOtaServiceUuid();
        command.characteristicUUID = getOtaCharacteristicUuid();
        command.type = Command.CommandType.WRITE_NO_RESPONSE;
        command.tag = 5;
        command.data = new byte[]{0x00, (byte) 0xff};
        sendCommand(commandListener, command);
    }

    /**
     * 发送OTA START指令
     */
    private void sendStartCommand() {
        Command command = Command.newInstance();
        command.serviceUUID = getOtaServiceUuid();
        command.characteristicUUID = getOtaCharacteristicUuid();
        command.type = Command.CommandType.WRITE_NO_RESPONSE;
        command.tag = 7;
        command.data = new byte[]{0x01, (byte) 0xff};
        sendCommand(commandListener, command);//start ota
    }

    /**
     * 发送OTA END指令
     */
    private void sendEndCommand() {
        Command command = Command.newInstance();
        command.serviceUUID = getOtaServiceUuid();
        command.characteristicUUID = getOtaCharacteristicUuid();
        command.type = Command.CommandType.WRITE_NO_RESPONSE;
        command.tag = 8;

        // Packs the session index little-endian into bytes 2 and 3 and its bitwise complement into
        // bytes 4 and 5. Example: index 0x0123 gives 23 01 DC FE. The session then fills its
        // checksum into the eight-byte buffer.
        int lastIndex = session.getIndex();

        byte[] buf = new byte[8];
        buf[0] = 0x02;
        buf[1] = (byte) 0xff;
        buf[2] = (byte) (lastIndex & 0xff);
        buf[3] = (byte) (lastIndex >> 8 & 0xff);
        buf[4] = (byte) (~lastIndex & 0xff);
        buf[5] = (byte) (~lastIndex >> 8 & 0xff);

        session.fillChecksum(buf, session.checksum(buf));
        command.data = buf;
        sendCommand(commandListener, command);
    }

    private boolean sendDataPacket(int delay) {
        boolean lastPacket = false;
        // When the session has no further packet, nothing is queued and the method returns false.
        if (session.hasNextPacket()) {
            Command command = Command.newInstance();
            command.serviceUUID = getOtaServiceUuid();
            command.characteristicUUID = getOtaCharacteristicUuid();
            command.type = Command.CommandType.WRITE_NO_RESPONSE;
            command.data = session.getNextPacket();
            // The last packet is tagged 3 so that its success triggers the end command instead of
            // another packet.
            if (session.isLast()) {
                //最后一包数据
                command.tag = 3;
                lastPacket = true;
            } else {
                //发送下一包数据
                command.tag = 1;
            }
            // Every caller in this class passes 0, so packets run at once rather than through
            // CommandDelayTask.
            command.delay = delay;
            sendCommand(commandListener, command);

            // Progress is reported when each packet is queued, not when its write completes.
            notifyProgress();

        }
        return lastPacket;
    }

    private boolean sendReadCommand() {
        //读命令发送时机：[(sent * 16) % 256] == 0 && sent != 0
        int sentLength = session.getSentCount() * 16;
        LogUtils.e("升级", "发送read指令 " + sentLength);
        if (sentLength > 0 && sentLength % 256 == 0) { // 当发送的长度是256的整数倍时，发送读指令。
            Command command = Command.newInstance();
            command.serviceUUID = getOtaServiceUuid();
            command.characteristicUUID = getOtaCharacteristicUuid();
            // A read carries no payload; its reply only gates the next packet.
            command.type = Command.CommandType.READ;
            command.tag = 2;
            sendCommand(commandListener, command);
            return true;
        }

        return false;
    }

    /**
     * 启动OTA升级
     */
    public void startOTA(Context context, byte[] firmware,final  MTConnectionHandler connectionHandler, OTAStateCallback callback) {
        this.mContext = context;
        this.onOTAStateCallback = callback;
        mMTConnectionHandler=connectionHandler;
        this.mGatt= connectionHandler.getGatt();
        // Without a GATT link nothing starts: the caller gets code 63001 and no timer is armed.
        if ( mGatt == null) {
            onOTAStateCallback.onError(new MTException(63001L, "mac null"));
            return;
        }
        services =mGatt.getServices();
        // Clears any earlier session's timers, queues and busy flag first. It must come before
        // running = true, because stopOta sets running to false.
        stopOta();

        running = true;

        //设置固件数据
        session.setFirmware(firmware);

        //整体升级超时
        mainHandler.postDelayed(timeoutTask, 5 * 60 * 1000);
        // The overall timeout is already posted, so it also covers the prepare command.
        sendPrepareCommand();
    }

    /**
     * 获取OTA升级进度
     *
     * @return
     */
    public int getOtaProgress() {
        return session.getProgress();
    }



    private UUID getOtaServiceUuid() {
        return Constants.OTA_SERVICE_UUID;
    }

    private UUID getOtaCharacteristicUuid() {
        return Constants.OTA_CHARACTERISTIC_UUID;
    }

    /**
     * Adds a command to the queue.
     *
     * @param listener
     * @param command
     */
    public boolean sendCommand(Command.Callback listener, Command command) {
            // Always returns true. Queueing cannot fail here; GATT failures are reported later
            // through onError.
            enqueueCommand(new CommandRequest(listener, command));
            return true;
    }

    /**
     * This is called when a command is completed
     */
    public void commandCompleted() {
        // Clearing busy before processNextCommand is what lets the next queued command run.
        // Commands queued by a success listener wait until this call.
        synchronized (busyLock) {
            if (busy) {
                busy = false;
            }
        }

        // Process the queue
        processNextCommand();
    }

    /**
     * This is called when a command is completed with success
     */
    public void commandSuccess(Object data) {
        // Dequeue and complete
        CommandRequest request = commandProcessingQueue.poll();
        // Neither clears busy nor cancels the command timer. A following commandCompleted clears
        // busy, and the next executeCommand restarts the timer.
        completeCommand(request, data);
    }

    /**
     * This is called when a command return an error
     */
    public void commandError(CommandRequest request, String errorMessage) {
        if (request != null) {
            Command command = request.command;
            Command.Callback listener = request.listener;
            // The request is cleared before its listener runs, so it cannot be completed twice.
            request.clear();
            if (listener != null) {
                listener.error(command, errorMessage);
            }
        }
    }

    /**
     * This is called when a command return an error
     */
    public void commandError(String errorMessage) {
        // Dequeue and return error
        CommandRequest request = commandProcessingQueue.poll();
        commandError(request, errorMessage);
    }

    /**
     * This is called when a command timout occurred
     */
    public boolean commandTimeout(CommandRequest request) {
        if (request != null) {
            Command command = request.command;
            Command.Callback listener = request.listener;
            // Cleared here too. That is why CommandTimeoutTask saves the command and listener
            // first, so it can restore them on a retry.
            request.clear();
            if (listener != null) {
                return listener.timeout(command);
            }
        }
        return false;
    }


    /**
     * Cancel the timeout timer on the command
     */
    public void cancelCommandTimeoutTask() {
        commandTimeoutHandler.removeCallbacksAndMessages(null);
    }



    private void enqueueCommand(CommandRequest request) {
        // The new request runs at once only when nothing is in flight; otherwise it waits for
        // commandCompleted.
        commandQueue.add(request);
        synchronized (busyLock) {
            if (!busy) {
                processNextCommand();
            }
        }
    }

    private void processNextCommand() {
        CommandRequest request;
        synchronized (commandQueue) {
            if (commandQueue.isEmpty()) {
                return;
            }
            request = commandQueue.poll();
        }
        if (request == null) {
            return;
        }

        // If the command is not an enable/disable notify operation we need to keep a reference to the command while it's being processed
        final Command command = request.command;
        // Notify toggles stay out of the processing queue and leave busy unset, so later commands
        // do not wait for their replies. executeCommand also has no case for them, so they send
        // nothing.
        if (command.type != Command.CommandType.ENABLE_NOTIFY && command.type != Command.CommandType.DISABLE_NOTIFY) {
            commandProcessingQueue.add(request);
            synchronized (busyLock) {
                if (!busy) {
                    // Set the busy flag to indicate we are processing a command
                    busy = true;
                }
            }
        }

        // 执行下一个需要处理的命令
        if (command.delay > 0) {
            //延迟发送
            mainHandler.postDelayed(commandTask, command.delay);
        } else {
            executeCommand(request);
        }

    }

    /**
     * Each GATT operation restarts the per-command timer before it is issued, so the timer counts
     * from this send. Write types 1 and 2 are Android's no-response and default write types.
     */
    private synchronized void executeCommand(CommandRequest request) {
        Command command = request.command;
        switch (command.type) {
            case READ:
                restartCommandTimeoutTask();
                readCharacteristic(request, command.serviceUUID, command.characteristicUUID);
                break;
            case WRITE:
                restartCommandTimeoutTask();
                writeCharacteristic(request, command.serviceUUID, command.characteristicUUID, 2, command.data);
                break;
            case READ_DESCRIPTOR:
                restartCommandTimeoutTask();
                readDescriptor(request, command.serviceUUID, command.characteristicUUID, command.descriptorUUID);
                break;
            case WRITE_NO_RESPONSE:
                restartCommandTimeoutTask();
                writeCharacteristic(request, command.serviceUUID, command.characteristicUUID, 1, command.data);
                break;
            default:
                break;
        }
    }

    private void completeCommand(CommandRequest request, Object data) {
        if (request != null) {
            Command command = request.command;
            Command.Callback listener = request.listener;
            request.clear();
            if (listener != null) {
                listener.success(command, data);
            }
        }
    }

    private void restartCommandTimeoutTask() {
        //超时时间为0或负数时，关闭超时监听
        if (commandTimeout <= 0) {
            return;
        }

        // Only one command timer is ever pending: the previous one is dropped before the new one
        // is posted.
        commandTimeoutHandler.removeCallbacksAndMessages(null);
        commandTimeoutHandler.postDelayed(commandTimeoutRunnable, commandTimeout);
    }

    /**
     * 执行延迟发送的命令
     */
    private final class CommandDelayTask implements Runnable {
        @Override
        public void run() {
            synchronized (commandProcessingQueue) {
                // Runs the head of the processing queue. That head is the delayed request, because
                // busy holds every other command back until it completes.
                CommandRequest request = commandProcessingQueue.peek();
                executeCommand(request);
            }
        }
    }

    private final class CommandTimeoutTask implements Runnable {
        @Override
        public void run() {
            // Get the command that has timed out, this is the request currently being processed
            synchronized (commandProcessingQueue) {
                // The head of the processing queue is the command in flight, since busy lets only
                // one run.
                CommandRequest request = commandProcessingQueue.peek();
                if (request != null) {
                    // Saved before commandTimeout clears the request, so that a retry can run the
                    // same command and listener.
                    final Command command = request.command;
                    final Command.Callback listener = request.listener;

                    if (commandTimeout(request)) {
                        // Retry
                        request.command = command;
                        request.listener = listener;
                        // Execute the command
                        executeCommand(request);
                    } else {
                        //结束升级
                        commandProcessingQueue.poll();
                        // commandCompleted clears busy and starts the next queued command, if
                        // stopOta left any.
                        commandCompleted();
                    }
                }
            }
        }
    }

    /**
     * Failure is caught only at issue time. A missing service, characteristic or descriptor, or a
     * rejected read, stops the session with code 63001 and the reason as the message.
     */
    private void readDescriptor(CommandRequest request, UUID serviceUUID, UUID charUUID, UUID descUUID) {

        boolean status = true;
        String message = "";

        BluetoothGattService service = mGatt.getService(serviceUUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
            if (characteristic != null) {
                BluetoothGattDescriptor blueDescriptor = characteristic.getDescriptor(descUUID);
                if ( blueDescriptor != null) {
                    if (!mGatt.readDescriptor(blueDescriptor)) {
                        message = "read descriptor error";
                        status = false;
                    }
                } else {
                    message = "read descriptor error";
                    status = false;

                }
            } else {
                message = "read characteristic error";
                status = false;
            }

        } else {
            message = "service is not offered by the remote device";
            status = false;
        }

        if (!status) {
            stopOta();
            onOTAStateCallback.onError(new MTException(63001L, message));
        }
    }

    /**
     * Same pattern as readDescriptor: a missing service or characteristic, or a rejected read,
     * stops the session with code 63001.
     */
    private void readCharacteristic(CommandRequest request, UUID serviceUUID, UUID charUUID) {
        boolean status = true;
        String message = "";

        BluetoothGattService service = mGatt.getService(serviceUUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUUID);
            if      ( characteristic != null) {
                if (!mGatt.readCharacteristic(characteristic)) {
                    message = "read characteristic error";
                    status = false;
                }
            } else {

                message = "read characteristic error";
                status = false;

            }

        } else {
            message = "service is not offered by the remote device";
            status = false;
        }
        if (!status) {
            stopOta();
            onOTAStateCallback.onError(new MTException(63001L, message));
        }
    }

    /**
     * Finds the target by UUID and by the property matching the write type, sets the value and
     * write type, then writes. If any step fails, the session stops with code 63001 and a message
     * naming the step.
     */
    private void writeCharacteristic(CommandRequest request, UUID serviceUUID, UUID charUUID, int type, byte[] value) {
        boolean status = true;
        String message = "";
        BluetoothGattService service =mGatt.getService(serviceUUID);

        if (service != null) {
            //根据特殊的serviceUUID，charUUID来精确查找相关联的特征值
            BluetoothGattCharacteristic characteristic = findCharacteristic(service, charUUID, type);
            if (characteristic != null) {

                characteristic.setValue(value);
                characteristic.setWriteType(type);
                if (!mGatt.writeCharacteristic(characteristic)) {
                    status = false;
                    message = "write characteristic error";
                }
            }
            else
            {
                status = false;
                message = "no characteristic";
            }
        } else {
            message = "service is not offered by the remote device";
            status = false;
        }


        if (!status) {
            stopOta();
            onOTAStateCallback.onError(new MTException(63001L, message));
        }
    }

    private BluetoothGattCharacteristic findCharacteristic(BluetoothGattService service, UUID charUUID, int type) {
        BluetoothGattCharacteristic target = null;
        // Type 1 needs PROPERTY_WRITE_NO_RESPONSE; any other type needs PROPERTY_WRITE. A
        // characteristic with the right UUID but without that property is skipped, which gives
        // null and the no characteristic error.
        int flag = type == 1 ? BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE : BluetoothGattCharacteristic.PROPERTY_WRITE;
        List<BluetoothGattCharacteristic> list = service.getCharacteristics();
        for (BluetoothGattCharacteristic c : list) {
            if ((c.getProperties() & flag) != 0) {
                if (charUUID.equals(c.getUuid())) {
                    target = c;
                    break;
                }
            }


        }
        return target;
    }

}
