/*
 * Builds an Entry from the command-line arguments, serializes it through IIOPOutputStream into a
 * CDR stream made by the ORB, prints the encoded bytes as hex, then decodes them with the value
 * handler and reports whether the result equals the input. The ORB is destroyed in a finally
 * block, so it is released even when a step throws.
 */
package com.ibm.rmi.io;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Properties;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * The caller's part: an ORB hands its stream to IIOPOutputStream, which
 * writes an object's state as CDR; the ORB's value handler reads it back.
 * Usage: Example NAME WORD...
 */
public class Example {

    static class Entry implements Serializable {
        String name;
        String[] words;

        Entry(String name, String[] words) {
            this.name = name;
            this.words = words;
        }

        public boolean equals(Object o) {
            return o instanceof Entry && ((Entry) o).name.equals(name)
                && Arrays.equals(((Entry) o).words, words);
        }

        /**
         * Hashes on name alone, which stays consistent with equals because equal entries always
         * have equal names.
         */
        public int hashCode() {
            return name.hashCode();
        }

        public String toString() {
            return "Entry(" + name + ", " + Arrays.toString(words) + ")";
        }
    }

    public static void main(String[] args) throws Exception {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        ORB orb = ORB.init(new String[0], props);
        try {
            // With arguments a b c the name is a and the words are [b, c]; with none, Math.min
            // gives copyOfRange(args, 0, 0), so the name is entry and the words an empty array.
            Entry entry = new Entry(args.length > 0 ? args[0] : "entry",
                                    Arrays.copyOfRange(args, Math.min(1, args.length), args.length));

            OutputStream out = (OutputStream) orb.create_output_stream();
            IIOPOutputStream stream = new IIOPOutputStream();
            stream.setOrbStream(out);
            stream.simpleWriteObject(entry);

            StringBuilder hex = new StringBuilder();
            // The cast only holds for the stream type made by the ORB class chosen above; another
            // ORB class would throw ClassCastException here.
            for (byte b : ((com.sun.corba.ee.impl.encoding.CDROutputObject) out).toByteArray()) {
                hex.append(String.format("%02x", b));
            }
            System.out.println("CDR: " + hex);

            ValueHandler vh = Util.createValueHandler();
            InputStream in = (InputStream) out.create_input_stream();
            // The expected class and its RMI repository id let the value handler match the value
            // that was written.
            Object back = vh.readValue(in, 0, Entry.class, vh.getRMIRepositoryID(Entry.class), null);
            System.out.println("read back: " + back + (entry.equals(back) ? " (equals the input)" : " (DIFFERS)"));

            stream.clearStream();
        } finally {
            orb.destroy();
        }
    }
}
