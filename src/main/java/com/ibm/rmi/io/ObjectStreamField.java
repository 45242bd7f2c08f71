package com.ibm.rmi.io;

/**
 * A serializable field of a class level: its name, type and the field itself.
 */
public final class ObjectStreamField {
    private final String name;
    private final Class clazz;
    private final ReflectField reflectField;

    ObjectStreamField(String name, Class clazz, ReflectField reflectField) {
        this.name = name;
        this.clazz = clazz;
        this.reflectField = reflectField;
    }

    public String getName() {
        return name;
    }

    /** 'Z','B','C','S','I','J','F','D' for primitives, '[' for arrays, else 'L'. */
    public char getTypeCode() {
        if (clazz == Boolean.TYPE) return 'Z';
        if (clazz == Byte.TYPE) return 'B';
        if (clazz == Character.TYPE) return 'C';
        if (clazz == Short.TYPE) return 'S';
        if (clazz == Integer.TYPE) return 'I';
        if (clazz == Long.TYPE) return 'J';
        if (clazz == Float.TYPE) return 'F';
        if (clazz == Double.TYPE) return 'D';
        return clazz.isArray() ? '[' : 'L';
    }

    public boolean isPrimitive() {
        return clazz.isPrimitive();
    }

    public Class getClazz() {
        return clazz;
    }

    /** The field itself, or null when the class has no such field. */
    public ReflectField getReflectField() {
        return reflectField;
    }

    /** The descriptor of the field's type. */
    public ObjectStreamClass getObjectStreamClass() {
        return ObjectStreamClass.lookup(clazz, (short) 0, (short) 0);
    }
}
