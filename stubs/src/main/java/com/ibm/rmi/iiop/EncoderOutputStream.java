// Stand-in for the IBM ORB's own CDR encoder stream,
// com.ibm.rmi.iiop.EncoderOutputStream, which no registry serves. It is the
// GlassFish CDR stream that carries the partner ORB's version and interop
// settings. It writes standard CDR only: the IBM schema encoding is not
// reproduced, and a value is never deferred, so PENDING_WRITE is never returned.
package com.ibm.rmi.iiop;

import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.rmi.io.ObjectStreamClass;
import com.ibm.rmi.util.Interop;

import com.sun.corba.ee.impl.encoding.EncapsOutputStream;

import java.io.Serializable;
import java.util.HashMap;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.ORB;

public class EncoderOutputStream extends EncapsOutputStream implements PartnerVersion {

    /** Returned by the fast writes for a value whose writing is deferred. */
    public static final Object PENDING_WRITE = new Object();

    private final short major;
    private final short minor;
    private final short extended;
    private final Interop interop;

    private ObjectStreamClass osc;
    private Object currentObject;
    private boolean mustChunk;
    private boolean isCollocated;
    private final HashMap serializedFieldsInfo = new HashMap();

    public EncoderOutputStream(ORB orb, short major, short minor, short extended, Interop interop) {
        super((com.sun.corba.ee.spi.orb.ORB) orb);
        this.major = major;
        this.minor = minor;
        this.extended = extended;
        this.interop = interop;
    }

    public short getPartnerMajor() {
        return major;
    }

    public short getPartnerMinor() {
        return minor;
    }

    public short getPartnerExtended() {
        return extended;
    }

    public Interop getInterop() {
        return interop;
    }

    public boolean isSchemaEnabledForStream() {
        return false;
    }

    public void setOSC(ObjectStreamClass osc) {
        this.osc = osc;
    }

    public ObjectStreamClass getPreviousOSC() {
        return osc;
    }

    public int get_offset() {
        return getBufferPosition();
    }

    /** Closes the current chunk; the schema encoding's chunk size is not kept. */
    public void end_block(int size) {
        end_block();
    }

    public void write_longInVarint(int value) {
        write_longlongInVarint(value & 0xFFFFFFFFL);
    }

    /** Seven bits a byte, low bits first; the high bit says more bytes follow. */
    public void write_longlongInVarint(long value) {
        while ((value & ~0x7FL) != 0) {
            write_octet((byte) ((value & 0x7F) | 0x80));
            value >>>= 7;
        }
        write_octet((byte) value);
    }

    public boolean getPrevMustChunk() {
        return mustChunk;
    }

    public Object getCurrentObject() {
        return currentObject;
    }

    public void postFastWriteVal(boolean prevMustChunk) {
        mustChunk = prevMustChunk;
    }

    public Object fastWriteVal(Serializable value) {
        currentObject = value;
        write_value(value);
        return value;
    }

    public Object fast_writeAnyOpt(Object value) {
        currentObject = value;
        Util.writeAny(this, value);
        return value;
    }

    public Object fast_write_abstract_interface(Object value) {
        currentObject = value;
        write_abstract_interface(value);
        return value;
    }

    public void setIsCollocated(boolean isCollocated) {
        this.isCollocated = isCollocated;
    }

    /** Records where in the buffer a cross-referenced value was written. */
    public void setCrossReferencePointer(int pointer) {
        if (isCollocated) {
            serializedFieldsInfo.put(pointer, get_offset());
        }
    }

    public HashMap getSerializedFieldsInfo() {
        return serializedFieldsInfo;
    }
}
