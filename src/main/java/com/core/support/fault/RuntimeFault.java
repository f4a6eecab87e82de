/*
 * Declares a fault type under BaseFault, made with or without a message.
 */
package com.core.support.fault;

public class RuntimeFault extends BaseFault {
    public RuntimeFault() {
    }

    public RuntimeFault(String message) {
        super(message);
    }
}
