/*
 * Tests the stream in collocated mode, where simpleWriteObject of a source is expected to fill a
 * given destination object and share a deep-copy map. bind builds a fresh stream for each test, in
 * collocated mode with the map, and collocate names the destination before writing. The tests
 * cover these cases: defaultWriteObject copying fields while later writeObject calls are kept as
 * markers; putFields data copied only under writeObjectOnlyPresent and otherwise written with
 * cross references; and setUsingORB falling back to ordinary marshalling.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.Interop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.rmi.Remote;
import java.util.HashMap;
import java.util.Map;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.InputStream;

/**
 * A call between two objects of one ORB: writeObject runs through the stream,
 * which copies into the destination object rather than marshalling.
 */
public class CollocatedCopyTest {
    /**
     * Shares the one ORB of IIOPOutputStreamTest, so both test classes run on a single ORB
     * instance.
     */
    static final ORB orb = IIOPOutputStreamTest.orb;

    /**
     * Inherits equals on coordinates, so assertEquals checks the copied values while assertNotSame
     * checks that a new object was made.
     */
    static class Point extends IIOPOutputStreamTest.Point {
        Point(double x, double y) { super(x, y); }
    }

    /**
     * Remote yet Serializable; defaultWriteObjectCopiesAndWriteObjectRecordsMarkers reads it back
     * from the wire with read_value as a value.
     */
    static class Ticket implements Remote, Serializable {
        String code;
        Ticket(String code) { this.code = code; }
    }

    static class Account implements Serializable {
        int id = 12;
        Point home = new Point(1, 2);
        Point shared = new Point(3, 4);
        transient String note = "note";
        /**
         * Both transient fields are left out of the default copy and reach the stream only through
         * writeObject's two explicit calls.
         */
        transient Ticket ticket = new Ticket("T-1");

        /**
         * The test expects the default fields copied into the destination and the two later
         * objects recorded as markers 1 and 2, in the order written.
         */
        private void writeObject(ObjectOutputStream s) throws IOException {
            s.defaultWriteObject();
            s.writeObject(note);
            s.writeObject(ticket);
        }

        private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
            s.defaultReadObject();
            note = (String) s.readObject();
            ticket = (Ticket) s.readObject();
        }
    }

    static class Ledger implements Serializable {
        int total = 30;
        Point shared = new Point(5, 6);

        private void writeObject(ObjectOutputStream s) throws IOException {
            ObjectOutputStream.PutField fields = s.putFields();
            fields.put("total", total);
            fields.put("shared", shared);
            s.writeFields();
        }
    }

    EncoderOutputStream out;
    IIOPOutputStream stream;
    Map deepCopyMap = new HashMap();

    @Before
    public void bind() throws Exception {
        // The same major and minor, 1 and 8, go to ObjectStreamClass.lookup in collocate, which
        // ignores them.
        out = new EncoderOutputStream(orb, (short) 1, (short) 8, (short) 0, Interop.NO_IBM_ORB);
        stream = new IIOPOutputStream();
        stream.setOrbStream(out);
        stream.setIsCollocated(true);
        stream.setDeepCopyMap(deepCopyMap);
    }

    /**
     * The descriptor and class loader come from the source's class, not from the destination's
     * anonymous subclass.
     */
    Object collocate(Object src, Object dest) {
        stream.setDestObjectClassDescAndClassLoader(dest,
            ObjectStreamClass.lookup(src.getClass(), (short) 1, (short) 8), src.getClass().getClassLoader());
        stream.simpleWriteObject(src);
        return dest;
    }

    @Test
    public void defaultWriteObjectCopiesAndWriteObjectRecordsMarkers() {
        Account src = new Account();
        Point sharedCopy = new Point(3, 4);
        // With shared already mapped, the copy must reuse sharedCopy (assertSame), while home, not
        // in the map, gets a fresh equal object.
        deepCopyMap.put(src.shared, sharedCopy);
        // The anonymous subclass blanks the fields so that each assertion can only pass if the
        // copy filled them.
        Account dest = (Account) collocate(src, new Account() {{ id = 0; home = null; shared = null; }});

        assertTrue(stream.getFieldsDeepCopied());
        assertEquals(12, dest.id);
        assertEquals(src.home, dest.home);
        assertNotSame(src.home, dest.home);
        assertSame(sharedCopy, dest.shared);

        assertEquals(2, stream.getMapOfMarkers().size());
        assertSame(src.note, stream.getMapOfMarkers().get(1));
        assertSame(src.ticket, stream.getMapOfMarkers().get(2));
        InputStream in = (InputStream) out.create_input_stream();
        assertEquals(1, in.read_octet());                   // format version
        assertFalse(in.read_boolean());                     // no default data on the wire
        assertFalse(in.read_boolean());                     // abstract interface: a value
        assertEquals("T-1", ((Ticket) in.read_value()).code); // the note is not written
    }

    @Test
    public void writeFieldsCopiesWhenWriteObjectOnlyPresent() {
        // With this flag the putFields values are copied into the destination as in the default
        // case.
        stream.setWriteObjectOnlyPresent(true);
        Ledger src = new Ledger();
        Ledger dest = (Ledger) collocate(src, new Ledger() {{ total = 0; shared = null; }});
        assertEquals(30, dest.total);
        assertEquals(src.shared, dest.shared);
        assertNotSame(src.shared, dest.shared);
    }

    @Test
    public void writeFieldsOtherwiseWritesAndCrossReferencesCopies() {
        Ledger src = new Ledger();
        Point sharedCopy = new Point(5, 6);
        deepCopyMap.put(src.shared, sharedCopy);
        // Without the flag total stays 0 in the destination: the put values go to the wire, and
        // the mapped copy of shared is recorded under cross reference 1.
        Ledger dest = (Ledger) collocate(src, new Ledger() {{ total = 0; }});

        assertEquals(0, dest.total);
        assertSame(sharedCopy, stream.getCrossReferenceMap().get(1));
        assertEquals(1, stream.getCrossReferenceMap().size());
        assertTrue(stream.getSerializedFieldsInfo().containsKey(1)); // the stream saw pointer 1
        InputStream in = (InputStream) out.create_input_stream();
        assertEquals(1, in.read_octet());
        assertTrue(in.read_boolean());
        assertEquals(30, in.read_long());
        assertEquals(src.shared, in.read_value());
    }

    @Test
    public void usingOrbWritesTheObjectAsUsual() {
        // The object is marshalled as usual: the destination keeps id 0, nothing is marked as
        // deep-copied, and a value handler reads back a whole Account, transient fields included
        // through readObject.
        stream.setUsingORB(true);
        Account src = new Account();
        Account dest = (Account) collocate(src, new Account() {{ id = 0; }});

        assertEquals(0, dest.id);
        assertFalse(stream.getFieldsDeepCopied());
        ValueHandler vh = Util.createValueHandler();
        Account back = (Account) vh.readValue((InputStream) out.create_input_stream(), 0, Account.class,
                                              vh.getRMIRepositoryID(Account.class), null);
        assertEquals(12, back.id);
        assertEquals(src.shared, back.shared);
        assertEquals("note", back.note);
        assertEquals("T-1", back.ticket.code);
    }
}
