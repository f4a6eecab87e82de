/*
 * Declares a fault type under RuntimeFault, made with or without a message.
 */
package com.core.support.fault;

public class AppFault extends RuntimeFault {
    public AppFault() {
    }

    public AppFault(String message) {
        super(message);
    }
}
