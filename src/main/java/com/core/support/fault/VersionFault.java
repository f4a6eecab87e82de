package com.core.support.fault;

/**
 * Thrown for a vCard of another version than the parser reads. A direct BaseFault subtype, not
 * caught by RuntimeFault handlers.
 */
public class VersionFault extends BaseFault {
    /**
     * No message; handlers get null from getMessage.
     */
    public VersionFault() {
    }

    public VersionFault(String message) {
        super(message);
    }
}
