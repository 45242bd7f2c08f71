/*
 * Checks how IIOPOutputStream changes its encoding to suit the version of the partner ORB and the
 * Interop settings that an EncoderOutputStream carries. Each test calls bind to set up a fresh
 * encoder and stream for one partner version, writes through the stream, and reads the CDR back
 * through in(). The tests cover four cases: chars and strings sent as IDL chars or as wchars, raw
 * DataOutput octets, the calendar layout for old partners, and packed objects being refused by
 * partners that cannot take them.
 */
package com.ibm.rmi.io;

import static org.junit.Assert.*;

import com.ibm.jvm.packed.PackedObject;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.Interop;

import java.io.Serializable;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.rmi.CORBA.Util;
import javax.rmi.CORBA.ValueHandler;

import org.junit.Test;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.InputStream;

/**
 * The jobs that depend on the IBM encoder stream: the partner's version and
 * the interop workarounds it carries.
 */
public class PartnerVersionTest {
    /**
     * The ORB is shared with IIOPOutputStreamTest and is not created here.
     */
    static final ORB orb = IIOPOutputStreamTest.orb;

    EncoderOutputStream out;
    IIOPOutputStream stream;

    /**
     * Each call replaces both fields, so any output written before it is dropped. The extended
     * version is always 0.
     */
    void bind(int major, int minor, Interop interop) throws Exception {
        out = new EncoderOutputStream(orb, (short) major, (short) minor, (short) 0, interop);
        stream = new IIOPOutputStream();
        stream.setOrbStream(out);
    }

    /**
     * Reads only what has been written to out before the call, so call it after the writes.
     */
    InputStream in() {
        return (InputStream) out.create_input_stream();
    }

    // Writes a char[] and an Externalizable's writeUTF data.
    void writeCharData() {
        stream.simpleWriteObject(new char[] {'h', 'i'});
        stream.simpleWriteObject(new IIOPOutputStreamTest.Version(3, "three"));
    }

    // Reads what writeCharData wrote, as IDL chars or as wchars.
    void assertCharData(boolean idlChars) {
        InputStream in = in();
        // The array length comes first as a ulong, then the elements.
        char[] chars = new char[in.read_ulong()];
        if (idlChars) {
            in.read_char_array(chars, 0, chars.length);
        } else {
            in.read_wchar_array(chars, 0, chars.length);
        }
        assertArrayEquals(new char[] {'h', 'i'}, chars);
        // The test expects an octet of 1 ahead of the Externalizable's int and string.
        assertEquals(1, in.read_octet());
        assertEquals(3, in.read_long());
        assertEquals("three", idlChars ? in.read_string() : in.read_wstring());
    }

    @Test
    public void oldPartnerGetsIdlCharsAndStrings() throws Exception {
        // A 1.2 partner gets IDL chars and strings, while a 1.3 partner gets wchars and wstrings.
        bind(1, 2, Interop.NO_IBM_ORB);
        writeCharData();
        assertCharData(true);

        bind(1, 3, Interop.NO_IBM_ORB);
        writeCharData();
        assertCharData(false);
    }

    @Test
    public void portableInterfaceIgnoresThePartnerVersion() throws Exception {
        // This is a static flag that every stream sees, so the finally block resets it even if the
        // write throws.
        IIOPOutputStream.usePortableInterface = true;
        try {
            bind(1, 2, Interop.NO_IBM_ORB);
            writeCharData();
        } finally {
            IIOPOutputStream.usePortableInterface = false;
        }
        // The read comes after the flag is restored, because the bytes were already written as
        // wchars.
        assertCharData(false);
    }

    @Test
    public void omg4591WritesDataOutputOctets() throws Exception {
        bind(1, 8, new Interop(true));
        stream.writeBytes("ab");
        stream.writeChar('\u20ac');
        stream.writeChars("yz");
        byte[] octets = new byte[8];
        in().read_octet_array(octets, 0, octets.length);
        assertArrayEquals(new byte[] {'a', 'b', (byte) 0x20, (byte) 0xac, 0, 'y', 0, 'z'}, octets);

        // Without it, writeBytes still gives octets, but writeChar and writeChars give wchars.
        bind(1, 8, Interop.NO_IBM_ORB);
        stream.writeBytes("ab");
        stream.writeChar('\u20ac');
        stream.writeChars("yz");
        InputStream in = in();
        assertEquals('a', in.read_octet());
        assertEquals('b', in.read_octet());
        assertEquals('\u20ac', in.read_wchar());
        char[] chars = new char[2];
        in.read_wchar_array(chars, 0, 2);
        assertArrayEquals(new char[] {'y', 'z'}, chars);
    }

    @Test
    public void calendarForPartnerBelow14HasSimpleTimeZoneAndDefaultFieldsOnly() throws Exception {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        cal.setTimeInMillis(1_000_000_000_000L);
        bind(1, 3, Interop.NO_IBM_ORB);
        stream.simpleWriteObject(cal);

        // Writing for a 1.3 partner replaced the time zone in the caller's own calendar with a
        // SimpleTimeZone.
        assertTrue(cal.getTimeZone() instanceof SimpleTimeZone);
        InputStream in = in();
        in.read_boolean();                                  // areFieldsSet: no format version before it
        assertEquals(cal.getFirstDayOfWeek(), in.read_long());
        assertTrue(in.read_boolean());                      // isTimeSet
        assertTrue(in.read_boolean());                      // lenient
        assertEquals(cal.getMinimalDaysInFirstWeek(), in.read_long());
        in.read_long();                                     // nextStamp
        in.read_long();                                     // serialVersionOnStream
        // The time in milliseconds, as written by setTimeInMillis above.
        assertEquals(1_000_000_000_000L, in.read_longlong());
        assertEquals(cal.get(GregorianCalendar.YEAR), ((int[]) in.read_value())[GregorianCalendar.YEAR]);
        in.read_value();                                    // isSet
        SimpleTimeZone zone = (SimpleTimeZone) in.read_value();
        // The Paris raw offset is 3,600,000 ms, which is one hour.
        assertEquals(3_600_000, zone.getRawOffset());
        assertEquals(cal.getGregorianChange().getTime(), in.read_longlong());
    }

    @Test
    public void calendarForCurrentPartnerIsCustomData() throws Exception {
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("Europe/Paris"));
        bind(1, 4, Interop.NO_IBM_ORB);
        stream.simpleWriteObject(cal);

        assertEquals("Europe/Paris", cal.getTimeZone().getID());
        // For a 1.4 partner the calendar's zone is left as it was.
        assertFalse(cal.getTimeZone() instanceof SimpleTimeZone);
        ValueHandler vh = Util.createValueHandler();
        // The value is read back through the ValueHandler under the RMI repository ID, and
        // equality shows that the custom data round-trips.
        Object back = vh.readValue(in(), 0, GregorianCalendar.class,
                                   vh.getRMIRepositoryID(GregorianCalendar.class), null);
        assertEquals(cal, back);
    }

    static class Packed extends PackedObject {
    }

    static class Holder implements Serializable {
        int count = 5;
        Packed packed = new Packed();
    }

    @Test
    public void packedObjectsForPartnerThatSupportsThem() throws Exception {
        // A 1.8 partner gets a packed object as its class name in a wstring, and inside Holder
        // that name follows the int field count.
        bind(1, 8, Interop.NO_IBM_ORB);
        stream.simpleWriteObject(new Packed());
        stream.simpleWriteObject(new Holder());
        InputStream in = in();
        assertEquals(Packed.class.getName(), in.read_wstring());
        assertEquals(5, in.read_long());
        assertEquals(Packed.class.getName(), in.read_wstring());

        Object[] objects = {new Packed(), new Holder()};
        for (Object obj : objects) {
            // A fresh 1.7 stream is bound for each object. Both a bare packed object and one held
            // in a field fail with MARSHAL.
            bind(1, 7, Interop.NO_IBM_ORB);
            try {
                stream.simpleWriteObject(obj);
                fail();
            } catch (MARSHAL expected) {
                assertEquals("PackedObjects are unsupported by the Receiver ORB", expected.getMessage());
            }
        }
    }
}
