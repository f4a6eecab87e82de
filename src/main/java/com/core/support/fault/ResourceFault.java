/*
 * Declares a fault type under BaseFault, made with or without a message.
 */
package com.core.support.fault;

public class ResourceFault extends BaseFault {
    public ResourceFault() {
    }

    public ResourceFault(String message) {
        super(message);
    }
}
