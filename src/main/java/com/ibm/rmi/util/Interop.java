package com.ibm.rmi.util;

/**
 * The interoperability workarounds in use with a partner ORB.
 */
public final class Interop {

    /** No IBM workaround in use. */
    public static final Interop NO_IBM_ORB = new Interop(false);

    /**
     * OMG issue 4591: the partner wants writeBytes, writeChar and writeChars
     * as big-endian octets, java.io.DataOutput's layout.
     */
    public final Workaround omg4591;

    public Interop(boolean useOmg4591) {
        omg4591 = new Workaround(useOmg4591);
    }

    public static final class Workaround {
        private final boolean inUse;

        Workaround(boolean inUse) {
            this.inUse = inUse;
        }

        public boolean inUse() {
            return inUse;
        }
    }
}
