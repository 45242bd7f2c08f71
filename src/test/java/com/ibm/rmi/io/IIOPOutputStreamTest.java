/*
 * Tests the stream's ordinary marshalling: each test writes through simpleWriteObject onto a fresh
 * ORB output stream and reads the buffer back with the value handler, comparing field by field.
 * The cases are Serializable classes with superclass and transient fields, Externalizable, arrays
 * of each component kind, Class values, writeObject data in format versions 1 and 2, putFields
 * with serialPersistentFields, rejected options and objects, and reuse after clearStream. bind
 * runs before each test, so no state carries over between tests.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Properties;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.CORBA_2_3.portable.InputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

public class IIOPOutputStreamTest {
    // One ORB for all test classes, as an application has.
    static final ORB orb = newOrb();
    OutputStream out;
    IIOPOutputStream stream;

    /**
     * Picks the ORB implementation through the standard ORBClass property, with no arguments.
     */
    static ORB newOrb() {
        Properties props = new Properties();
        props.put("org.omg.CORBA.ORBClass", "com.sun.corba.ee.impl.orb.ORBImpl");
        return ORB.init(new String[0], props);
    }

    @Before
    public void bind() {
        out = (OutputStream) orb.create_output_stream();
        try {
            // The constructor declares IOException; wrapping it lets bind declare none.
            stream = new IIOPOutputStream();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        stream.setOrbStream(out);
    }

    /**
     * Reads what out holds so far, as a value of clazz under its RMI repository id, with no
     * sending-context.
     */
    Object readBack(Class clazz) {
        ValueHandler vh = Util.createValueHandler();
        InputStream in = (InputStream) out.create_input_stream();
        return vh.readValue(in, 0, clazz, vh.getRMIRepositoryID(clazz), null);
    }

    static class Base implements Serializable {
        int id = 7;
        String label = "base";
    }

    /**
     * equals compares both coordinates so that a read-back copy equals the original; hashCode uses
     * x alone, which stays consistent with that equals.
     */
    static class Point implements Serializable {
        double x, y;
        Point(double x, double y) { this.x = x; this.y = y; }
        public boolean equals(Object o) { return o instanceof Point && ((Point) o).x == x && ((Point) o).y == y; }
        public int hashCode() { return Double.hashCode(x); }
    }

    static class Shape extends Base {
        boolean filled = true;
        char tag = 'q';
        /**
         * 1L << 40 is 1099511627776, above the int range, so a truncated long would fail the
         * check.
         */
        long area = 1L << 40;
        int[] sides = {3, 4, 5};
        Point origin = new Point(1.5, -2);
        transient int scratch = 99;
    }

    @Test
    public void writesSerializableWithSuperclassFields() {
        Shape shape = new Shape();
        shape.id = 42;
        stream.simpleWriteObject(shape);
        Shape back = (Shape) readBack(Shape.class);
        assertEquals(42, back.id);
        assertEquals("base", back.label);
        assertTrue(back.filled);
        assertEquals('q', back.tag);
        assertEquals(1L << 40, back.area);
        assertArrayEquals(new int[] {3, 4, 5}, back.sides);
        assertEquals(new Point(1.5, -2), back.origin);
        // The transient 99 is not written, so the read-back object keeps the default 0.
        assertEquals(0, back.scratch);
    }

    /**
     * Public with a public no-argument constructor, which reading an Externalizable back requires.
     */
    public static class Version implements Externalizable {
        int major;
        String name;
        public Version() { }
        Version(int major, String name) { this.major = major; this.name = name; }
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeInt(major);
            out.writeUTF(name);
        }
        public void readExternal(ObjectInput in) throws IOException {
            major = in.readInt();
            name = in.readUTF();
        }
    }

    @Test
    public void writesExternalizable() {
        stream.simpleWriteObject(new Version(3, "three"));
        Version back = (Version) readBack(Version.class);
        assertEquals(3, back.major);
        assertEquals("three", back.name);
    }

    /**
     * Not Remote and its one method throws RemoteException, so ObjectStreamClass marks it an
     * abstract interface.
     */
    interface Named {
        String name() throws RemoteException;
    }

    static class Tag implements Named, Serializable {
        String name;
        Tag(String name) { this.name = name; }
        public String name() { return name; }
    }

    @Test
    public void writesArraysByComponentKind() {
        // Eleven arrays: each primitive kind, a char above 0xFF, a String array holding a null, an
        // Object array of mixed elements and an abstract-interface array.
        Object[] arrays = {
            new boolean[] {true, false}, new byte[] {1, -2}, new char[] {'a', '\u20ac'},
            new short[] {-3}, new int[] {4, 5}, new long[] {1L << 50}, new float[] {.5f},
            new double[] {-.25}, new String[] {"s", null}, new Object[] {"any", 9},
            new Named[] {new Tag("abstract")}
        };
        for (Object array : arrays) {
            stream.simpleWriteObject(array);
        }
        ValueHandler vh = Util.createValueHandler();
        InputStream in = (InputStream) out.create_input_stream();
        // All arrays share one buffer, so they are read back in the order written.
        for (Object array : arrays) {
            Object back = vh.readValue(in, 0, array.getClass(), vh.getRMIRepositoryID(array.getClass()), null);
            if (array instanceof Named[]) {
                assertEquals("abstract", ((Tag) ((Named[]) back)[0]).name);
            } else {
                // Wrapping each array in Object[] lets deepEquals compare primitive arrays by
                // content whatever their component type.
                assertTrue(Arrays.deepEquals(new Object[] {array}, new Object[] {back}));
            }
        }
    }

    @Test
    public void writesClassValue() {
        stream.simpleWriteObject(Shape.class);
        InputStream in = (InputStream) out.create_input_stream();
        assertEquals(Shape.class, in.read_value());
    }

    static class Custom implements Serializable {
        int count = 2;
        transient String note;
        Point nested;
        Custom(String note, Point nested) { this.note = note; this.nested = nested; }
        /**
         * The custom data follows the defaults as an int, a UTF string and an object; readObject
         * must read them in that order, and its assertion checks the int against the string's
         * length.
         */
        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            s.writeInt(note.length());
            s.writeUTF(note);
            s.writeObject(nested);
        }
        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            assertEquals(s.readInt(), (note = s.readUTF()).length());
            nested = (Point) s.readObject();
        }
    }

    @Test
    public void writesCustomDataInFormatVersionOne() {
        stream.simpleWriteObject(new Custom("v1", new Point(1, 0)));
        Custom back = (Custom) readBack(Custom.class);
        assertEquals(2, back.count);
        assertEquals("v1", back.note);
        assertEquals(new Point(1, 0), back.nested);
    }

    @Test
    public void writesCustomDataInFormatVersionTwo() {
        // A new stream accepts format version 2 only once bound to an ORB stream;
        // rejectsWhatItDoesNotSupport shows the unbound case.
        stream.setFormatVersion((byte) 2);
        // Version 2 custom data is a chunked value nested in the chunked value
        // that the value handler opens around the object's state.
        ValueOutputStream value = (ValueOutputStream) out;
        value.start_value(Util.createValueHandler().getRMIRepositoryID(Custom.class));
        stream.simpleWriteObject(new Custom("v2", new Point(2, 0)));
        value.end_value();
        // read_value on the raw stream reads the whole outer value, defaults and custom data
        // together.
        Custom back = (Custom) ((InputStream) out.create_input_stream()).read_value();
        assertEquals(2, back.count);
        assertEquals("v2", back.note);
        assertEquals(new Point(2, 0), back.nested);
    }

    static class Counter implements Serializable {
        private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("total", Integer.TYPE), new ObjectStreamField("unit", String.class)
        };
        int total;
        String unit;
        private void writeObject(ObjectOutputStream s) throws IOException {
            ObjectOutputStream.PutField fields = s.putFields();
            // The put values, not the fields, are written: 4 becomes 40 and kg becomes KG on
            // read-back.
            fields.put("total", total * 10);
            fields.put("unit", unit.toUpperCase());
            s.writeFields();
        }
    }

    @Test
    public void writesPutFields() {
        Counter counter = new Counter();
        counter.total = 4;
        counter.unit = "kg";
        stream.simpleWriteObject(counter);
        Counter back = (Counter) readBack(Counter.class);
        assertEquals(40, back.total);
        assertEquals("KG", back.unit);
    }

    /**
     * Its only persistent field has no member of that name, so ObjectStreamClass leaves it without
     * a reflected field.
     */
    static class Ghost implements Serializable {
        private static final ObjectStreamField[] serialPersistentFields = {
            new ObjectStreamField("missing", String.class)
        };
    }

    @Test
    public void rejectsWhatItDoesNotSupport() throws Exception {
        try {
            // Version 3 is refused with BAD_PARAM under one minor code.
            stream.setFormatVersion((byte) 3);
            fail();
        } catch (BAD_PARAM expected) {
            assertEquals(1330446375, expected.minor);
        }
        try {
            // A stream not bound to an ORB stream refuses version 2 under a second minor code.
            new IIOPOutputStream().setFormatVersion((byte) 2);
            fail();
        } catch (BAD_PARAM expected) {
            assertEquals(1330446376, expected.minor);
        }
        // Each of these throws IOException whose message names the method.
        String[] unsupported = {"reset", "replaceObject", "annotateClass"};
        for (String method : unsupported) {
            try {
                if (method.equals("reset")) stream.reset();
                else if (method.equals("replaceObject")) stream.replaceObject("x");
                else stream.annotateClass(String.class);
                fail(method);
            } catch (IOException expected) {
                assertTrue(expected.getMessage().contains(method));
            }
        }
    }

    @Test
    public void marshalErrorsForObjectsItCannotWrite() {
        try {
            // A plain Object is not Serializable; the expected MARSHAL message is just its class
            // name.
            stream.simpleWriteObject(new Object());
            fail();
        } catch (MARSHAL expected) {
            assertEquals("java.lang.Object", expected.getMessage());
        }
        try {
            stream.simpleWriteObject(new Ghost());
            fail();
        } catch (MARSHAL expected) {
            assertTrue(expected.getMessage().contains("Nonexistent field missing"));
        }
    }

    @Test
    public void reusesStreamAfterClear() {
        stream.simpleWriteObject(new Point(1, 1));
        // After clearStream the stream is bound to a new buffer, so only the second point is read
        // back.
        stream.clearStream();
        out = (OutputStream) orb.create_output_stream();
        stream.setOrbStream(out);
        stream.simpleWriteObject(new Point(2, 3));
        assertEquals(new Point(2, 3), readBack(Point.class));
    }
}
