/*
 * Routes the field-writing calls of Java serialization to abstract methods that a subclass
 * supplies. defaultWriteObject goes to defaultWriteObjectDelegate, and writeFields passes the map
 * built since the last putFields to putClassFields. That map is state shared by putFields, the
 * returned PutField and writeFields. writeFields throws NotActiveException until putFields has
 * been called after construction or after the last resetHookFields.
 */
package com.ibm.rmi.io;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * The part of java.io.ObjectOutputStream that an ORB's serialization stream
 * takes over: writeObject goes to writeObjectOverride, defaultWriteObject
 * and writeFields to the subclass.
 */
public abstract class OutputStreamHook extends ObjectOutputStream {

    // name -> boxed value of the fields put since the last putFields()
    private HashMap fieldsInfo = null;

    /**
     * ObjectOutputStream's protected no-argument constructor sets up no underlying stream, so all
     * output has to come from the subclass.
     */
    public OutputStreamHook() throws IOException {
        super();
    }

    public void defaultWriteObject() throws IOException {
        defaultWriteObjectDelegate();
    }

    public abstract void defaultWriteObjectDelegate() throws IOException;

    public ObjectOutputStream.PutField putFields() throws IOException {
        // Each call starts a new map, so writeFields no longer sees values put on an earlier
        // PutField.
        fieldsInfo = new HashMap();
        return new HookPutFields(fieldsInfo);
    }

    public void writeFields() throws IOException {
        if (fieldsInfo == null) {
            throw new NotActiveException("no current PutField object");
        }
        putClassFields(fieldsInfo);
    }

    protected abstract void putClassFields(HashMap fieldsInfo) throws IOException;

    /**
     * Sets the map back to null, so a later writeFields throws until putFields is called again.
     */
    void resetHookFields() {
        fieldsInfo = null;
    }

    private class HookPutFields extends ObjectOutputStream.PutField {
        private final HashMap fields;

        HookPutFields(HashMap fields) {
            this.fields = fields;
        }

        public void put(String name, boolean value) {
            // Values are boxed so that putClassFields receives each one with its wrapper type. A
            // second put with the same name replaces the first.
            fields.put(name, Boolean.valueOf(value));
        }

        public void put(String name, byte value) {
            fields.put(name, Byte.valueOf(value));
        }

        public void put(String name, char value) {
            fields.put(name, Character.valueOf(value));
        }

        public void put(String name, short value) {
            fields.put(name, Short.valueOf(value));
        }

        public void put(String name, int value) {
            fields.put(name, Integer.valueOf(value));
        }

        public void put(String name, long value) {
            fields.put(name, Long.valueOf(value));
        }

        public void put(String name, float value) {
            fields.put(name, Float.valueOf(value));
        }

        public void put(String name, double value) {
            fields.put(name, Double.valueOf(value));
        }

        public void put(String name, Object value) {
            fields.put(name, value);
        }

        /** Writes the put fields to this hook, whatever stream is named. */
        @Deprecated
        public void write(ObjectOutput out) throws IOException {
            // Writes the map this PutField was made with, even if putFields has since made a new
            // one.
            putClassFields(fields);
        }
    }
}
