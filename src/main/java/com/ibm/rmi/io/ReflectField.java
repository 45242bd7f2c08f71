/*
 * Wraps one reflected field, made accessible once when built, so the serialization and
 * collocated-copy code can read and write it whatever its declared access. The typed getters read
 * a primitive without boxing; get and set carry objects, so FastPathForCollocated can move any
 * field's value from a source to a destination object with one get and one set.
 */
package com.ibm.rmi.io;

import java.lang.reflect.Field;

/**
 * An accessible field of a serializable class.
 */
public final class ReflectField {
    private final Field field;

    ReflectField(Field field) {
        // Done once here so that each later get or set on a private field does not throw
        // IllegalAccessException.
        field.setAccessible(true);
        this.field = field;
    }

    public Object get(Object obj) throws IllegalAccessException {
        return field.get(obj);
    }

    public boolean getBoolean(Object obj) throws IllegalAccessException {
        return field.getBoolean(obj);
    }

    public byte getByte(Object obj) throws IllegalAccessException {
        return field.getByte(obj);
    }

    public char getChar(Object obj) throws IllegalAccessException {
        return field.getChar(obj);
    }

    public short getShort(Object obj) throws IllegalAccessException {
        return field.getShort(obj);
    }

    public int getInt(Object obj) throws IllegalAccessException {
        return field.getInt(obj);
    }

    public long getLong(Object obj) throws IllegalAccessException {
        return field.getLong(obj);
    }

    public float getFloat(Object obj) throws IllegalAccessException {
        return field.getFloat(obj);
    }

    public double getDouble(Object obj) throws IllegalAccessException {
        return field.getDouble(obj);
    }

    /** Sets the field; a primitive field takes its boxed value. */
    public void set(Object obj, Object value) throws IllegalAccessException {
        field.set(obj, value);
    }
}
