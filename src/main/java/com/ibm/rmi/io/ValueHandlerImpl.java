package com.ibm.rmi.io;

/**
 * The value handler's per-thread state that its streams share.
 */
public final class ValueHandlerImpl {

    /** The partner version of the stream this thread is marshalling. */
    public static final ThreadLocal THREAD_LOCAL_PV = new ThreadLocal();

    /**
     * Holds only static state, so it is never instantiated.
     */
    private ValueHandlerImpl() {
    }
}
