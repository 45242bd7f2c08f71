// Stand-in for the IBM ORB's tracing, com.ibm.CORBA.ras.Trc, which no
// registry serves: the same calls, written to java.util.logging.
package com.ibm.CORBA.ras;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Trc {
    public static final Level FINER = Level.FINER;

    private static final Logger LOGGER = Logger.getLogger("com.ibm.CORBA");

    private Trc() {
    }

    public static boolean enabled(Level level) {
        return LOGGER.isLoggable(level);
    }

    public static void info(Level level, String msg, String className, String method) {
        LOGGER.logp(level, className, method, msg);
    }

    public static void info(Level level, String msg, Object obj, String className, String method) {
        LOGGER.logp(level, className, method, msg + obj);
    }

    public static void info(Level level, String className, String method) {
        LOGGER.logp(level, className, method, "");
    }

    public static void begin(Level level, String className, String method) {
        LOGGER.logp(level, className, method, "ENTRY");
    }

    public static void begin1(Level level, Object obj, String className, String method) {
        LOGGER.logp(level, className, method, "ENTRY " + obj);
    }

    public static void complete(Level level, Object obj, String className, String method) {
        LOGGER.logp(level, className, method, "RETURN " + obj);
    }

    /**
     * First-failure data capture: records the throwable where it was first seen.
     */
    public static void ffdc(Throwable t, String className, String probe) {
        LOGGER.logp(Level.WARNING, className, probe, "FFDC", t);
    }
}
