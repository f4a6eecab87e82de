package com.core.support.fault;

/**
 * Direct BaseFault subtype, not caught by RuntimeFault handlers.
 */
public class StorageFault extends BaseFault {
    public StorageFault() {
    }

    public StorageFault(String message) {
        super(message);
    }
}
