/*
 * Checked exception that carries a numeric error code and a message to the SDK callbacks.
 */
package com.melrelix.beaconplus.sdk.exception;

/**
 * An error passed to the SDK's callbacks: a numeric code and a message.
 */
public class MTException extends Exception {
    /**
     * A long, set once in the constructor and never changed.
     */
    private final long code;

    public MTException(long code, String message) {
        super(message);
        this.code = code;
    }

    public long getCode() {
        return code;
    }
}
