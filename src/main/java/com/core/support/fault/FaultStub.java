/*
 * Declares a fault type under ResourceFault that adds no members of its own.
 */
package com.core.support.fault;

public class FaultStub extends ResourceFault {

}
