package com.core.support.fault;

/**
 * Checked root of the fault hierarchy; message is optional.
 */
public class BaseFault extends Exception {
    /**
     * Leaves the message null, so getMessage returns null for this fault.
     */
    public BaseFault() {
    }

    public BaseFault(String message) {
        super(message);
    }
}
