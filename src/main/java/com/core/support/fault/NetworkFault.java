/*
 * Declares a fault type under RuntimeFault, made with or without a message.
 */
package com.core.support.fault;

public class NetworkFault extends RuntimeFault {
    public NetworkFault() {
    }

    public NetworkFault(String message) {
        super(message);
    }
}
