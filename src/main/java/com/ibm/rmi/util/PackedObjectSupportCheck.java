/*
 * Decides once, at class initialization, whether the VM has packed-object support, and counts a
 * class as packed only when that support is present.
 */
package com.ibm.rmi.util;

import com.ibm.jvm.packed.PackedObject;

/**
 * Whether this VM has packed objects, and whether a class is one.
 */
public final class PackedObjectSupportCheck {
    private static final String SUPPORT_CLASS = "com.ibm.jvm.packed.PackedObjectSupport";

    public static final boolean VM_SUPPORTS_PACKEDOBJECT = canLoad(SUPPORT_CLASS);

    private PackedObjectSupportCheck() {
    }

    public static boolean isPackedObject(Class clazz) {
        return VM_SUPPORTS_PACKEDOBJECT && PackedObject.class.isAssignableFrom(clazz);
    }

    private static boolean canLoad(String className) {
        try {
            // Passing false loads the class without running its static initializers; LinkageError
            // is caught too, so a class that fails to link counts as no support.
            Class.forName(className, false, PackedObjectSupportCheck.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
