package com.ibm.rmi.io;

import java.io.IOException;
import java.io.InvalidClassException;
import java.util.Map;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;

/**
 * The copy of a collocated call: the fields of an object are copied into the
 * destination object rather than marshalled.
 */
final class FastPathForCollocated {

    private FastPathForCollocated() {
    }

    /**
     * Copies the fields of srcOSC's class level from src into the same-named
     * fields of dest: primitives as they are, each referenced object once,
     * through deepCopyMap (original -> copy).
     */
    static void writeNonStaticNonTransientFields(Object src, Object dest, ClassLoader targetCL,
                                                 ORB orb, Map deepCopyMap, Class clazz,
                                                 ObjectStreamClass srcOSC,
                                                 ObjectStreamClass destOSC)
        throws IOException {
        for (ObjectStreamField field : srcOSC.getFieldsNoCopy()) {
            ReflectField destField = findField(destOSC, field.getName());
            if (destField == null || field.getReflectField() == null) {
                continue;
            }
            try {
                Object value = field.getReflectField().get(src);
                if (!field.isPrimitive() && value != null) {
                    Object copy = deepCopyMap.get(value);
                    if (copy == null) {
                        copy = Util.copyObject(value, orb);
                        deepCopyMap.put(value, copy);
                    }
                    value = copy;
                }
                destField.set(dest, value);
            } catch (IllegalAccessException e) {
                throw new InvalidClassException(clazz.getName(), e.getMessage());
            }
        }
    }

    private static ReflectField findField(ObjectStreamClass osc, String name) {
        for (ObjectStreamField field : osc.getFieldsNoCopy()) {
            if (field.getName().equals(name)) {
                return field.getReflectField();
            }
        }
        return null;
    }
}
