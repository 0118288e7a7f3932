/*
 * Plain holder for one queued TeLink OTA GATT step, created empty by newInstance and then filled
 * field by field by the caller. Its fields are public and unchecked, so nothing stops a command
 * from being queued with missing UUIDs or data. Callback reports each command's success, error or
 * timeout back to whoever queued it.
 */
package com.melrelix.beaconplus.sdk.telinkota;

import java.util.UUID;

/**
 * One GATT operation of the TeLink OTA queue: where it goes, what kind it is, its bytes, a tag
 * the caller uses to tell the steps apart and an optional delay before it is sent.
 */
public class Command {

    public UUID serviceUUID;
    public UUID characteristicUUID;
    public UUID descriptorUUID;
    public CommandType type;
    /**
     * Opaque to this class; the caller compares it to tell which step a Callback call belongs to.
     */
    public Object tag;
    public byte[] data;
    public int delay;

    public static Command newInstance() {
        return new Command();
    }

    public enum CommandType {
        READ, WRITE, READ_DESCRIPTOR, WRITE_NO_RESPONSE, ENABLE_NOTIFY, DISABLE_NOTIFY
    }

    /**
     * Outcome of a command. timeout returns true to have the command sent again.
     */
    public interface Callback {
        void success(Command command, Object data);

        void error(Command command, String errorMessage);

        boolean timeout(Command command);
    }
}
