package com.ibm.rmi.util;

import javax.rmi.CORBA.Util;

/**
 * Repository ids of the Java-to-IDL mapping.
 */
public final class RepositoryId {
    private static final String RMI_PREFIX = "RMI:";
    private static final String CUSTOM_PREFIX = "RMI:org.omg.custom.";

    private RepositoryId() {
    }

    /**
     * The id of the custom data of a class written in format version 2:
     * RMI:org.omg.custom.&lt;class&gt;:&lt;hash&gt;:&lt;suid&gt;.
     */
    public static String createForCustomJavaType(Class clazz, short major, short minor) {
        String id = Util.createValueHandler().getRMIRepositoryID(clazz);
        return CUSTOM_PREFIX + id.substring(RMI_PREFIX.length());
    }
}
