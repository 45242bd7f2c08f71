package com.ibm.rmi.io;

import com.ibm.CORBA.iiop.IOOutputStream;
import com.ibm.CORBA.iiop.PartnerVersion;
import com.ibm.CORBA.ras.Trc;
import com.ibm.jvm.packed.PackedObject;
import com.ibm.jvm.packed.PackedObjectSupport;
import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.Interop;
import com.ibm.rmi.util.PackedObjectSupportCheck;
import com.ibm.rmi.util.PartnerVersionUtil;
import com.ibm.rmi.util.RepositoryId;
import com.ibm.rmi.util.Utility;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotActiveException;
import java.io.NotSerializableException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.rmi.Remote;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import javax.rmi.CORBA.Util;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.MARSHAL;
import org.omg.CORBA.portable.ValueOutputStream;
import org.omg.CORBA_2_3.portable.OutputStream;

import sun.util.calendar.ZoneInfo;

/**
 * Data stream used in RMI-IIOP implementation of
 * java.io.ObjectOutputStream. Implements all methods defined there,
 * plus several methods defined in its superclass, OutputStreamHook.
 */

public class IIOPOutputStream extends OutputStreamHook
    implements IOOutputStream
{
    /**
     * Class name passed as the source tag in every trace and ffdc call in this file.
     */
    private static final String CLASS =IIOPOutputStream.class.getName();
   
    /*
     * Specify whether to use the portable interfaces for writing the GIOP output
     * stream.
     */
    public static boolean usePortableInterface = false;

    /**
     * Argument array for reflectively invoking a class's private writeObject method; it holds this
     * stream as the ObjectOutputStream argument and is built once per instance, so no array is
     * allocated per call.
     */
    private final Object[]        writeObjectArglist= new Object[] {this};

    /**
     * One saved resume point of the graph walk. type picks how continueSimpleWriteObject resumes;
     * obj and classDesc name the object and the class level; index is the last field or array slot
     * already handled, so work restarts at index+1; mustChunk is the encoder chunking flag
     * restored through postFastWriteVal before resuming.
     */
    private static class PendingWrite {
        /**
         * RECURSION_BREAK stops the loop that pops it, SUBCLASS writes a subclass level after its
         * superclass, BEGIN_FIELDS writes default fields from field 0, and RESUME_FIELDS and
         * RESUME_ARRAY continue after a deferred nested write.
         */
        protected static final byte RECURSION_BREAK = 0;
        protected static final byte SUBCLASS = 1;
        protected static final byte BEGIN_FIELDS = 2;
        protected static final byte RESUME_FIELDS = 3;
        protected static final byte RESUME_ARRAY = 4;

        protected byte type;
        protected Object obj;
        protected ObjectStreamClass classDesc;
        protected int index;
        protected boolean mustChunk;
	
        protected boolean isRecursionBreak(){
            return type == RECURSION_BREAK;
        }
        
        protected boolean isSubclass(){
            return type == SUBCLASS;
        }
        
        protected boolean isBeginFields(){
            return type == BEGIN_FIELDS;
        }
        
        protected boolean isResumeFields(){
            return type == RESUME_FIELDS;
        }
        
        protected boolean isResumeArray(){
            return type == RESUME_ARRAY;
        }

        /**
         * Clears only the object references, so a cached entry does not keep a written graph
         * reachable; each add method sets the type and the other fields that its type reads.
         */
        protected void reset(){
            obj = null;
            classDesc = null;
        }
    }

    /**
     * Stack of PendingWrite entries in a growable array. Popped slots keep their entry objects, so
     * later pushes reuse them instead of allocating. size is the current depth and maxDepth the
     * highest depth since the last reset, which bounds the slots that can hold object references.
     */
    private static class PendingWriteStack {
        private static final int INIT_SIZE = 8;

        private PendingWrite[] pendingWrites = new PendingWrite[INIT_SIZE];
        private int size = 0;
        private int maxDepth = 0;

        protected void reset() {

            // Traces the deepest nesting reached during this use before the counters are cleared.
            if (Trc.enabled(Trc.FINER))
                Trc.info
                    (Trc.FINER,
                     "max recursion was " + maxDepth,
                     CLASS,
                     "reset:1806");

            // Only slots below maxDepth can have been filled since the last reset, so clearing
            // those releases every object reference held by the stack.
            for (int i=0; i<maxDepth; i++){
                if (pendingWrites[i] != null)
                    pendingWrites[i].reset();
            }
            
            // A stack that grew past INIT_SIZE is shrunk back to INIT_SIZE slots, keeping the
            // first eight entries, already reset above, for reuse.
            if (maxDepth > INIT_SIZE) {
                PendingWrite[] oldPendingWrites = pendingWrites;
                pendingWrites = new PendingWrite[INIT_SIZE];
                System.arraycopy(oldPendingWrites, 0,
                                 pendingWrites, 0,
                                 INIT_SIZE);
            }
            size = 0;
            maxDepth = 0;
        }

        protected boolean isEmpty() {
            return (size == 0);
        }

        /**
         * Pushes a marker at which simpleWriteObjectLoop stops, so a nested loop started from
         * inside writeObject, putClassFields or writeObjectDelegate returns to its caller without
         * consuming the outer loop's entries; reset clears whatever object a reused slot still
         * held.
         */
        protected void addRecursionBreak() {
            PendingWrite pendingWrite = createPendingWrite();
            pendingWrite.reset();
            pendingWrite.type = PendingWrite.RECURSION_BREAK;
        }
        
        /**
         * Records a subclass level to write after its superclass; index and mustChunk keep stale
         * values because SUBCLASS entries never read them.
         */
        protected void addSubclass(Object obj, ObjectStreamClass classDesc) {
            PendingWrite pendingWrite = createPendingWrite();
            pendingWrite.type = PendingWrite.SUBCLASS;
            pendingWrite.obj = obj;
            pendingWrite.classDesc = classDesc;
        }
        
        protected void addBeginFields(Object obj, ObjectStreamClass classDesc) {
            PendingWrite pendingWrite = createPendingWrite();
            pendingWrite.type = PendingWrite.BEGIN_FIELDS;
            pendingWrite.obj = obj;
            pendingWrite.classDesc = classDesc;
        }

        /**
         * Records that field number index of classDesc was deferred by the encoder; resumption
         * writes fields from index+1 after restoring mustChunk.
         */
        protected void addResumeFields(Object obj, 
                                       ObjectStreamClass classDesc, 
                                       int index,
                                       boolean mustChunk) {
            PendingWrite pendingWrite = createPendingWrite();
            pendingWrite.type = PendingWrite.RESUME_FIELDS;
            pendingWrite.obj = obj;
            pendingWrite.classDesc = classDesc;
            pendingWrite.index = index;
            pendingWrite.mustChunk = mustChunk;
        }

        /**
         * Same as addResumeFields but for array elements: index is the deferred element and
         * writing continues from index+1.
         */
        protected void addResumeArray(Object obj, 
                                      ObjectStreamClass classDesc, 
                                      int index, 
                                      boolean mustChunk) {
            PendingWrite pendingWrite = createPendingWrite();
            pendingWrite.type = PendingWrite.RESUME_ARRAY;
            pendingWrite.obj = obj;
            pendingWrite.classDesc = classDesc;
            pendingWrite.index = index;
            pendingWrite.mustChunk = mustChunk;
        }

        /**
         * Returns the top slot's entry and raises size; the entry object is created only the first
         * time a slot is used. Growth example from the existing rule: a full stack of 8 becomes
         * min(16, 58) = 16 slots, one of 64 becomes min(128, 114) = 114, so large stacks grow by a
         * fixed 50.
         */
        private PendingWrite createPendingWrite(){
            if (size == pendingWrites.length) {
                int oldSize = pendingWrites.length;

                // Grow stack size either by doubling or by 50, whichever
                // results in a smaller stack size.
                int    newSize = Math.min(oldSize*2, oldSize+50);
                
                PendingWrite[] oldPendingWrites = pendingWrites;
                pendingWrites  = new PendingWrite[newSize];
                System.arraycopy(oldPendingWrites, 0, 
                                 pendingWrites, 0, oldSize);
                if (Trc.enabled(Trc.FINER))
                    Trc.info
                        (Trc.FINER,
                         "grew from " + oldSize + " to " + newSize,
                         CLASS,
                         "createPendingWrite:1901");
            }
                
            PendingWrite pendingWrite = pendingWrites[size];
            if (pendingWrite == null) {
                pendingWrite = new PendingWrite();
                pendingWrites[size] = pendingWrite;
            }
            size++;
            if (size > maxDepth)
                maxDepth = size;
            return pendingWrite;
        }

        /**
         * Pops by lowering size and returns the entry still stored in its slot, so the caller must
         * read it before the next push reuses that slot. Returns null on an empty stack, which
         * simpleWriteObjectLoop treats as the end of the walk.
         */
        protected PendingWrite getNextPendingWrite() {
            if (size == 0)
                return null;
            size--;
            return pendingWrites[size];
        }

    }

    /**
     * Creates an unbound stream; setOrbStream has to be called before writing, since the ORB
     * stream and the pending-write stack are both null until then.
     */
    public IIOPOutputStream() throws IOException {
    }
    
    /**
     * Created lazily by setOrbStream and kept across setOrbStream calls; clearStream drops it.
     */
    private PendingWriteStack pendingWriteStack = null;
    
    // The ORB stream associated with this Ser stream.
    // This is an abstraction of the encoder ORB stream. A encoder ORB stream is
    // an ORBStream backed by a CDROutputStream 
    private OutputStream orbStream;
    private EncoderOutputStream orbStream2; // set if orbStream is an encoder stream
    private ValueOutputStream vStream;      // set if orbStream has value types
    
    // The partner ORB version information.
    private PartnerVersion pv    = PartnerVersion.UNKNOWN;
    
    // Format Version      
    private byte formatVersion = 1;
    
    /**
     * The object and class level whose custom writeObject is running. outputObject or
     * setCurrentObjectAndClassDesc sets them, and defaultWriteObjectDelegate and putClassFields
     * act on them; defaultWriteObjectDelegate throws NotActiveException when either is null
     * outside the collocated shortcut.
     */
    private Object currentObject = null;
    private ObjectStreamClass currentClassDesc = null;
    /**
     * Encoder offset recorded by invokeObjectWriter when custom data starts; -1 when unset.
     */
    private int index = -1;
    /**
     * True from the start of custom writeObject data until the first write. That first write emits
     * the flag telling whether default field data follows: true from defaultWriteObjectDelegate or
     * putClassFields, false from any other write or from endCustomData when nothing was written.
     */
    private boolean writeObjectStart = false;
    /**
     * Enclosure state for custom data outside schema mode. START means a value header must be
     * opened before the next primitive write (format version 2 and above), END means one was
     * opened and endCustomData must close it, and NONE means no wrapping. Nested writes save,
     * clear and restore it so they never act on an outer writer's state.
     */
    private int currentEnclose = ENCLOSE_NONE;
    private static final int ENCLOSE_NONE = 0;
    private static final int ENCLOSE_START = 1;
    private static final int ENCLOSE_END = 2;
    
    /**
     * Supplies the omg4591 switch that writeBytes, writeChar and writeChars use to choose between
     * raw octets and CDR char types.
     */
    private Interop interop = Interop.NO_IBM_ORB;
    /**
     * Collocated-call state: deepCopyMap maps source objects to copies already made, destObject,
     * destOSC and targetCL describe the copy target passed to FastPathForCollocated, and
     * fieldsDeepCopied records that the fast path copied the fields.
     */
    private boolean isCollocated;
    private Map deepCopyMap;
    private Object destObject = null;
    private ClassLoader targetCL = null;
    private ObjectStreamClass destOSC = null;
    private boolean fieldsDeepCopied = false;
    /**
     * Objects seen by writeObjectOverride in collocated mode, keyed by the running currPointer
     * count starting at 1; also searched by writeIntoCrossReferenceMapIfCopied. Created lazily.
     */
    private HashMap markers = null;
    private int currPointer;
    private CustomByteArrayOutputStream bos = null;
    /**
     * Set by putClassFields; once true, writeObjectOverride and defaultWriteObjectDelegate stop
     * taking their collocated shortcuts for the rest of this use.
     */
    private boolean isWriteFieldsInvoked;
    private boolean writeObjectOnlyPresent;
    /**
     * Cross references numbered by crossReferencePointer from 1; each value is the copy of an
     * object when one exists, otherwise the object itself.
     */
    private HashMap crossReferenceMap = null;
    private int crossReferencePointer;
    /**
     * When true, the collocated shortcuts in writeObjectOverride and defaultWriteObjectDelegate
     * are bypassed and objects are marshalled normally.
     */
    private boolean usingORB;

    /**
     * Derived from the partner version in setOrbStream. It decides whether packed objects and
     * packed fields may be written and whether clearStream must reset the packed-object context.
     */
    private boolean doesPartnerSupportPackedObjects = false ;

    /**
     * Binds the ORB stream and derives capabilities from its runtime type: an EncoderOutputStream
     * enables the fast encoder path and supplies the Interop settings, and any ValueOutputStream
     * enables value start and end markers. The partner version comes from the stream when it
     * implements PartnerVersion, otherwise UNKNOWN.
     */
    public final void
    setOrbStream(OutputStream os) {
        orbStream = os;
        pv = (orbStream instanceof PartnerVersion)
            ? (PartnerVersion)orbStream
            : PartnerVersion.UNKNOWN;
        if (orbStream instanceof EncoderOutputStream) {
            orbStream2 = (EncoderOutputStream)orbStream;
            vStream    = (ValueOutputStream)orbStream;
            interop    = orbStream2.getInterop();
        } else if (orbStream instanceof ValueOutputStream) {
            vStream    = (ValueOutputStream)orbStream;
        }
        // Forcing the portable path clears orbStream2 and the partner version but keeps vStream
        // and interop, so later code uses the Util calls and default partner behaviour while value
        // markers still work.
        if (usePortableInterface) {
          orbStream2 = null;
          pv         = PartnerVersion.UNKNOWN;
        }
        if (null == pendingWriteStack)
            pendingWriteStack = new PendingWriteStack();

        // Computed after pv is final, so the portable path gets the answer for an UNKNOWN partner.
        doesPartnerSupportPackedObjects = isPackedObjectsSupported(pv) ;
    }
    
    /**
     * Valid versions are 1 and 2. Version 2 needs a ValueOutputStream because its custom data is
     * wrapped in value start and end markers, so this must run after setOrbStream has set vStream.
     */
    public final void 
    setFormatVersion(byte formatVersion) {
        // Set the format version.
        this.formatVersion = formatVersion;
        
        // Format version 1 is custom data format version 1
        if (formatVersion == 1 && Trc.enabled(Trc.FINER) ) {
            Trc.info
                (Trc.FINER,
                 "This GIOP message has a custom format version 1",
                 CLASS,
                 "setFormatVersion:237"); 
        }
        
        // Versions greater than 2 are not currently supported. 
        if (formatVersion > 2) {
            throw new BAD_PARAM("Requested stream format not supported", 
                                1330446375, 
                                CompletionStatus.COMPLETED_MAYBE);
        }
        
        // Check for ORBs that do not support format versions 2+.
        if (formatVersion > 1 && vStream == null) {
            throw new BAD_PARAM("ORB stream does not support format version", 
                                1330446376, 
                                CompletionStatus.COMPLETED_MAYBE);
        }
    }   

    /**
     * Writes one object reached through writeObject on this stream, usually from inside a custom
     * writeObject. In schema mode it first emits the pending flag as false (no default fields) or
     * ends the open chunk; otherwise startEnclosure opens the value header if one is due. The
     * object is then written as an abstract interface.
     */
    public final void writeObjectDelegate(Object obj) throws IOException {
        // Handle start of value type.
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            if (writeObjectStart) {
                orbStream.write_boolean(false);
                writeObjectStart = false;
            } else {
                // Close the current chunk.
                orbStream2.end_block(0);
            }
        } else {
            startEnclosure();
        }
        
        // Save the current state of the enclosure.
        int savedEncloseStatus = currentEnclose;
        // Nested values start with no enclosure so their writes do not open a header meant for the
        // enclosing custom data; the saved state is restored at the end.
        currentEnclose = ENCLOSE_NONE;

        // This calls can occur from outside of an ORB stream, i.e at the
        // application level.  In this case, the entire graph needs to be
        // traversed.
        if (writeAbstractInterface(obj) == orbStream2.PENDING_WRITE) {
            // pWriteStack will be non-empty only when writeObjectOverride()
            // includes calls to defaultWriteObject which in turn call
            // putClassFields().  Otherwise, clearStream() would have flush it
            // between separate total pickling cycles.
            if (!pendingWriteStack.isEmpty())
                pendingWriteStack.addRecursionBreak();
            // The encoder's chunking flag from before the deferral is saved, the deferred object
            // and everything it leads to is written by a nested loop, and postFastWriteVal then
            // restores the flag for the enclosing data.
            boolean prevMustChunk = orbStream2.getPrevMustChunk();
            simpleWriteObjectLoop(orbStream2.getCurrentObject());
            orbStream2.postFastWriteVal(prevMustChunk);
        }

        // Restore the state of the current enclosure.
        currentEnclose = savedEncloseStatus;
    }

    public final void 
    writeObjectOverride(Object obj) throws IOException {    
        // For collocated calls, non-remote objects are only recorded as markers.
        if (isCollocated && !(usingORB ) && !isWriteFieldsInvoked) {
            currPointer++;
            if (null == markers)
                markers = new HashMap();
            if (obj instanceof Remote || obj instanceof Remote[]) {
                markers.put(currPointer,obj);
            } else {
                markers.put(currPointer,obj);
                return;
            }
        }           
        writeObjectDelegate(obj);
    }
    

    /**
     * arrayClazz is the component type. Primitive components go to writePrimArray; otherwise the
     * length goes out first (varint in schema mode, ulong otherwise) and the component class's
     * descriptor, looked up for the partner version, picks how elements are encoded. Returns the
     * object the encoder deferred, or null when the array is complete.
     */
    private Object
    writeArray(Object value, 
               Class arrayClazz) 
        throws IOException
    {
        if (arrayClazz.isPrimitive())
            {
                writePrimArray(value, arrayClazz);
                return null;
            }
        Object[] arr = (Object[])value;
        int len = arr.length;

        // Write ulong for length of array to CDR.  This
        // call is specified in the OMG IDLtoJava spec.
        // Do not reverse these calls that do the writing to CDR
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            orbStream2.write_longInVarint(len);
        } else {
            orbStream.write_ulong(len);
        }

        ObjectStreamClass osc = 
            ObjectStreamClass.lookup(arrayClazz,
                                     pv.getPartnerMajor(),
                                     pv.getPartnerMinor());
        
        return writeArray(arr, osc, 0);
    }

    /**
     * pos is the first element still to write: 0 at the start and the saved index plus one when
     * resuming. The element kinds are tested in order value type, remote interface, any, abstract
     * interface, so a type matching several takes the first.
     */
    private Object 
    writeArray(Object[]          arr, 
               ObjectStreamClass osc, 
               int               pos)
    {
        if (orbStream2 != null) {
            orbStream2.setOSC(osc);
        }
        if (osc.isValueType(orbStream2)) {
            return writeValueArray(arr, osc, pos);
        } else if (osc.isRemoteInterface()) {
            return writeRemoteInterfaceArray(arr, pos);
        } else if (osc.isAny()) {
            return writeObjectArray(arr, osc, pos);
        } else if (osc.isAbstractInterface(orbStream2)) {
            return writeAbstractInterfaceArray(arr, osc, pos);
        } else {
            throw new MARSHAL("Unknown array type " + 
                              osc.forClass().getName(), 
                              1229125817,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * For each element the cross-reference bookkeeping runs before the write. When the encoder
     * defers element i, a RESUME_ARRAY entry with i and the saved chunking flag is pushed and the
     * deferred object returned for the loop to write first. Example: five elements with element 2
     * deferred gives an entry with index 2, and the continuation writes elements 3 and 4.
     */
    private Object 
    writeValueArray(Object[]          arr, 
                    ObjectStreamClass osc, 
                    int               pos)
    {
        if (orbStream2 != null) {
            orbStream2.setOSC(osc);
        }
        for (int i = pos; i < arr.length; i++) {
          Object obj = arr[i];
          if (obj != null) {
            writeIntoCrossReferenceMapIfCopied(obj);
          }
          if (writeValueType(obj) == orbStream2.PENDING_WRITE) {
              // no need to 
              // addRecursionBreak() since we are going to do 
              // resumeEval() if fastWriteVal() returned pending
              boolean prevMustChunk = orbStream2.getPrevMustChunk();
              pendingWriteStack.addResumeArray(arr, osc, i, prevMustChunk);
              return orbStream2.getCurrentObject();
          }
        }
        return null;
    }

    /**
     * Abstract-interface elements; deferral is handled the same way as in writeValueArray, and
     * writeAbstractInterface does the cross-reference bookkeeping itself.
     */
    private Object 
    writeAbstractInterfaceArray(Object[]          arr, 
                                    ObjectStreamClass osc, 
                                    int               pos)
    {
        if (orbStream2 != null) {
            orbStream2.setOSC(osc);
        }
        for (int i = pos; i < arr.length; i++) {
            if (writeAbstractInterface(arr[i]) == orbStream2.PENDING_WRITE) {
                // no need to
                // addRecursionBreak() since we are going to do 
                // resumeEval() if fastWriteVal() returned pending
                boolean prevMustChunk = orbStream2.getPrevMustChunk();
                pendingWriteStack.addResumeArray(arr, osc, i, prevMustChunk);
                return orbStream2.getCurrentObject();
            }
        }
        return null;
    }

    /**
     * Each element is written as a remote object reference, which never defers, so the result is
     * always null.
     */
    private Object 
    writeRemoteInterfaceArray(Object[] arr, 
                              int      pos)
    {
        for (int i = pos; i < arr.length; i++) {
          Object obj = arr[i];
          Util.writeRemoteObject(orbStream, obj);
        }
        return null;
    }

    /**
     * Elements typed as any: without the encoder each goes through Util.writeAny and cannot defer;
     * with the encoder the optimized any write may defer, handled as in writeValueArray.
     */
    private Object 
    writeObjectArray(Object[]          arr, 
                     ObjectStreamClass osc, 
                     int               pos)
    {
        if (orbStream2 != null) {
            orbStream2.setOSC(osc);
        }
        for (int i = pos; i < arr.length; i++) {
          Object obj = arr[i];
          if (orbStream2 == null) {
              Util.writeAny(orbStream, obj);
          } else {
              if (obj != null) {
                writeIntoCrossReferenceMapIfCopied(obj);
              }
              if (orbStream2.fast_writeAnyOpt(obj) == orbStream2.PENDING_WRITE) {
                  // no need to
                  // addRecursionBreak() since we are going to do
                  // resumeEval() if fastWriteVal() returned pending
                  boolean prevMustChunk = orbStream2.getPrevMustChunk();
                  pendingWriteStack.addResumeArray(arr, osc, i, prevMustChunk);
                  return orbStream2.getCurrentObject();
              }
          }
        }
        return null;
    }

    /**
     * Writes the length and then the whole array in one bulk call. CDR types follow Java widths:
     * int as long, long as longlong, byte as octet, short as short. Any other component type
     * raises MARSHAL.
     */
    private void 
    writePrimArray(Object value,
                   Class arrayClazz)
    {
        if (arrayClazz == Integer.TYPE) {
            int[] arr = (int[])value;
            int len = arr.length;

            // Write ulong for length of array to CDR.  This
            // call is specified in the OMG IDLtoJava spec.
            // Do not reverse the order of these calls that do the
            // writing to CDR.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.write_longInVarint(len);
            } else {
                orbStream.write_ulong(len);
            }
            orbStream.write_long_array(arr, 0, len);

        } else if (arrayClazz == Byte.TYPE) {
            byte[] arr = (byte[])value;
            int len = arr.length;

            // Write ulong for length of array to CDR.  This
            // call is specified in the OMG IDLtoJava spec.
            // Do not reverse the order of these calls that do the
            // writing to CDR.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.write_longInVarint(len);
            } else {
                orbStream.write_ulong(len);
            }
            orbStream.write_octet_array(arr, 0, len);

        } else if (arrayClazz == Boolean.TYPE) {
            boolean[] arr = (boolean[])value;
            int len = arr.length;

            // Write ulong for length of array to CDR.  This
            // call is specified in the OMG IDLtoJava spec.
            // Do not reverse the order of these calls that do the
            // writing to CDR.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.write_longInVarint(len);
            } else {
                orbStream.write_ulong(len);
            }
            orbStream.write_boolean_array(arr, 0, len);

        } else if (arrayClazz == Long.TYPE) {
            long[] arr = (long[])value;
            int len = arr.length;

            // Write ulong for length of array to CDR.  This
            // call is specified in the OMG IDLtoJava spec.
            // Do not reverse the order of these calls
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.write_longInVarint(len);
            } else {
                orbStream.write_ulong(len);
            }
            orbStream.write_longlong_array(arr, 0, len);

        } else if (arrayClazz == Float.TYPE) {
            float[] arr = (float[])value;
            int len = arr.length;

            // Write ulong for length of array to CDR.  This
            // call is specified in the OMG IDLtoJava spec.
            // Do not reverse the order of these calls that do the
            // writing to CDR.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.write_longInVarint(len);
            } else {
                orbStream.write_ulong(len);
            }
            orbStream.write_float_array(arr, 0, len);

        } else if (arrayClazz == Double.TYPE) {
            double[] arr = (double[])value;
            int len = arr.length;

            // Write ulong for length of array to CDR.  This
            // call is specified in the OMG IDLtoJava spec.
            // Do not reverse the order of these calls that do the
            // writing to CDR.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.write_longInVarint(len);
            } else {
                orbStream.write_ulong(len);
            }
            orbStream.write_double_array(arr, 0, len);

        } else if (arrayClazz == Short.TYPE) {
            short[] arr = (short[])value;
            int len = arr.length;

            // Write ulong for length of array to CDR.  This
            // call is specified in the OMG IDLtoJava spec.
            // Do not reverse the order of these calls that do the
            // writing to CDR.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.write_longInVarint(len);
            } else {
                orbStream.write_ulong(len);
            }
            orbStream.write_short_array(arr, 0, len);

        } else if (arrayClazz == Character.TYPE) {
            char[] arr = (char[])value;
            int len = arr.length;

            // Write ulong for length of array to CDR.  This
            // call is specified in the OMG IDLtoJava spec.
            // Do not reverse the order of these calls that do the
            // writing to CDR.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.write_longInVarint(len);
            } else {
                orbStream.write_ulong(len);
            }
            // Partners that need the old encoding get chars as narrow IDL char; all others get
            // wchar.
            if (PartnerVersionUtil.useOldChar(pv.getPartnerMajor(), pv.getPartnerMinor()))
                orbStream.write_char_array(arr, 0, len);
            else
                orbStream.write_wchar_array(arr, 0, len);

        } else {
            throw new MARSHAL("Invalid primitive type : " + 
                              value.getClass().getName(), 
                              1229125812,
                              CompletionStatus.COMPLETED_NO);
        }
    }

    /**
     * Writes the format-version byte and then lets writeExternal write through this stream's
     * DataOutput methods; in schema mode the value is closed with end_value afterwards. Enclosure
     * state is cleared for the call and restored after, so writeExternal's writes do not act on an
     * enclosing custom writer's state.
     */
    void writeExternalizable(Object object) throws IOException
    {
        if (Trc.enabled(Trc.FINER))
            Trc.begin1(Trc.FINER, object.getClass(), CLASS,
                       "writeExternalizable:548");        

        // Save the current state of the enclosure.
        int savedEncloseStatus = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        // Write out data format version.
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            orbStream2.write_octet(formatVersion);
        } else {
            writeByte(formatVersion);
        }

        // Write out externalizable object.
        ((Externalizable) object).writeExternal(this);

        // Append custom data end tag.
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            vStream.end_value();        
        }

        // Restore the legacy state of the current enclosure.
        currentEnclose = savedEncloseStatus;

        if (Trc.enabled(Trc.FINER))
            Trc.complete(Trc.FINER, object.getClass(), CLASS,
                         "writeExternalizable:569");
    }

    /**
     * Writes one non-null object and returns the next object the loop must write (one the encoder
     * deferred) or null when nothing more is needed. Checks run in order: packed object, array,
     * class descriptor, Externalizable, then Serializable through a registered serializer or the
     * generic path; anything else raises NotSerializableException.
     */
    private Object 
    simpleWriteObjectInternal(Object object) throws IOException {
        Class objClazz = object.getClass();

        if (PackedObjectSupportCheck.isPackedObject( objClazz ) ) {
            // Packed objects need partner support. writeObjectStart is cleared first so that
            // endCustomData, called by completePackedObjectWrite, writes no default-fields flag.
            if (doesPartnerSupportPackedObjects ) {
                // No extra data for PackedObjects, the read side does not require the boolean.
                this.writeObjectStart = false;

                if (Trc.enabled(Trc.FINER))
                    Trc.info(Trc.FINER,
                             "Attempting to serialize PackedObject ", objClazz,
                             CLASS, "simpleWriteObjectInternal");

                PackedObjectSupport.writePackedObject( (PackedObject) object, this );
                completePackedObjectWrite();

                if (Trc.enabled(Trc.FINER))
                    Trc.info(Trc.FINER,
                             "Serialized PackedObject ", objClazz,
                             CLASS, "simpleWriteObjectInternal");

                return null;
            } else {
                throw new MARSHAL("PackedObjects are unsupported by the Receiver ORB",
                    1229125876,
                    CompletionStatus.COMPLETED_NO);
                }
        }

        // array and our ArrayHelper handle same types differently in CDR 

        if (objClazz.isArray())
            return writeArray(object, objClazz.getComponentType());
        
        ObjectStreamClass osc = null;

        // In schema mode the caller may already have set the descriptor on the encoder, which
        // saves a lookup.
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            // To speed up serialization, we may write the type
            // without an index. In this case, the calling code
            // should set the previous class description for
            // the stream.
            osc = orbStream2.getPreviousOSC();

            // The previously set ObjectStreamClass looks incorrect.
            // in this case, we should look up the class desc
            // dynamically.
            if (osc != null && osc.getType() != objClazz) {
                osc = null;
            }
        }
        if (osc == null) {
           // Look up the class desc dynamically.
           osc =
             ObjectStreamClass.lookup(objClazz,
                                      pv.getPartnerMajor(),
                                      pv.getPartnerMinor());
        }

        if (osc == null)
            throw new NotSerializableException(objClazz.getName());

        if (osc.isExternalizable()) {
            writeExternalizable(object);
            return null;
        }

        if (osc.isSerializable()) {
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                // A registered serializer replaces the generic field walk in schema mode; its
                // return value is the deferred object, with the same meaning as outputObject's
                // result.
                Serializer fn = osc.getSerializer();
                if (fn != null) {
                    return fn.write(orbStream2, object, osc);
                }
            }
            return writeSerializable(object, osc);
        }
        throw new NotSerializableException(objClazz.getName());
    }

    /**
     * Drives the walk: a non-null obj is written and its result becomes the next obj; a null obj
     * pops the stack and resumes that entry. It stops on an empty stack or on a recursion break,
     * which it consumes. Example: A's field B is deferred, so writing A pushes RESUME_FIELDS and
     * returns B; B returns null; the pop resumes A after B; the next pop ends the loop.
     */
    void simpleWriteObjectLoop(Object obj) throws IOException {
        PendingWrite pWrite;
        for (;;) {
            if (obj == null) {
                pWrite = pendingWriteStack.getNextPendingWrite();
                if (pWrite == null || pWrite.isRecursionBreak())
                    break;
                obj = continueSimpleWriteObject(pWrite);
            } else {
                obj = simpleWriteObjectInternal(obj);
            }
        }
    }

    /**
     * SUBCLASS and BEGIN_FIELDS start a class level from the beginning, so they return before
     * postFastWriteVal; resume entries first restore the chunking flag saved when the nested write
     * was deferred, then continue one past the saved index.
     */
    private Object 
    continueSimpleWriteObject(PendingWrite pWrite) throws IOException {
        Object                 obj;
        ObjectStreamClass      classDesc;
        
        obj = pWrite.obj;
        classDesc = pWrite.classDesc;
        
        if (pWrite.isSubclass()) {
            if (orbStream2 != null &&
                     orbStream2.isSchemaEnabledForStream()) {
                // In schema mode a registered ObjectSerializer writes the whole class level,
                // including running writeObject where its own code does so; otherwise outputObject
                // does.
                ObjectSerializer os = (ObjectSerializer) classDesc.getSerializer();
                if (os != null) {
                    return os.writeFn(orbStream2, obj, classDesc);
                }

                // Serialize the fields for the class.
                return outputObject(obj, classDesc);
            } else {
                return outputObject(obj, classDesc);
            }
        }

        if (pWrite.isBeginFields()) {
            return outputClassFields(obj, classDesc, 0);
        }

        orbStream2.postFastWriteVal(pWrite.mustChunk);

        if (pWrite.isResumeFields()){
            int index = pWrite.index;
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                ObjectSerializer os = (ObjectSerializer) classDesc.getSerializer();
                if (os != null) {
                    // The serializer resumes its reference fields from the field after the one
                    // that was deferred.
                    return os.writeReferenceFields(orbStream2,
                                                   obj,
                                                   classDesc,
                                                   ++index);
                }
                return outputClassFields(obj, classDesc, ++index);
            } else {
                return outputClassFields(obj, classDesc, ++index);
            }
        }

        if (pWrite.isResumeArray()) {
            Object[] arr = (Object[])obj;
            int pos = pWrite.index;
            return writeArray(arr, classDesc, ++pos);
        }

        throw new MARSHAL("Unknown PendingWrite type", 
                          1229125827,
                          CompletionStatus.COMPLETED_NO);
    }

    /**
     * Entry point for writing a whole value graph. Class objects go out directly as class values.
     * For anything else a break marker is pushed first when outer entries exist, so this call
     * stops at its own work, and IOExceptions become MARSHAL with COMPLETED_NO so callers see a
     * CORBA system exception.
     */
    public final void
    simpleWriteObject(Object obj)
    {
        try {
            if (obj instanceof java.lang.Class) {
                Utility.writeClassValue(orbStream, 
                                        (java.lang.Class)obj);
                return;
            }
            // pWriteStack will be non-empty only when writeObjectOverride()
            // includes calls to defaultWriteObject which in turn call
            // putClassFields().  Otherwise, clearStream() would have flush it
            // between separate total pickling cycles.
            if (!pendingWriteStack.isEmpty())
                pendingWriteStack.addRecursionBreak();
            simpleWriteObjectLoop(obj);
        } catch (IOException err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "simpleWriteObject:745");            	
            throw new MARSHAL(err.getMessage(), 
                              1229125806,
                              CompletionStatus.COMPLETED_NO);
        }
    }
    
    /**
     * Backs defaultWriteObject for the class level set by outputObject. In collocated mode without
     * the ORB, and before writeFields was used, the fields are copied straight into destObject and
     * fieldsDeepCopied is set, with nothing marshalled. Otherwise it emits the pending flag as
     * true and writes the current level's fields.
     */
    public final void 
    defaultWriteObjectDelegate() throws IOException {
        
        if (Trc.enabled(Trc.FINER))
            Trc.begin(Trc.FINER, CLASS, "defaultWriteObjectDelegate:760");        
        
        if (isCollocated && !(usingORB ) && 
               !isWriteFieldsInvoked) {
            // writeFields() not invoked, do the copy this way.
            if (Trc.enabled(Trc.FINER))                  
                Trc.info(Trc.FINER, CLASS, "defaultWriteObjectDelegate:764");                             
            FastPathForCollocated.writeNonStaticNonTransientFields(this.currentObject, 
                                                                   destObject, targetCL, 
                                                                   orbStream2.orb(),
                                                                   deepCopyMap,
                                                                   this.currentObject.getClass(), currentClassDesc, destOSC);
            fieldsDeepCopied = true;
            return;
        }

        if (currentObject == null || currentClassDesc == null) {
            throw new NotActiveException("defaultWriteObjectDelegate");
        } else {
            // Save the current state of the legacy enclosure.
            int savedEncloseStatus = currentEnclose;
            currentEnclose = ENCLOSE_NONE;

            // Handle start of value type.
            if (writeObjectStart) {
                orbStream.write_boolean(true);
                writeObjectStart = false;
            }

            // Without the encoder nothing can be deferred, so the fields are written directly with
            // no stack entries.
            if (orbStream2 == null){
                    outputClassFields(currentObject, currentClassDesc, 0);
            } else {
                // pWriteStack will be non-empty only when writeObjectOverride()
                // includes calls to defaultWriteObject which in turn call
                // putClassFields().  Otherwise, clearStream() would have
                // flushed it between separate total pickling cycles.
                if (!pendingWriteStack.isEmpty())
                    pendingWriteStack.addRecursionBreak();
                if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                    ObjectSerializer os = (ObjectSerializer) currentClassDesc.getSerializer();
                    if (os != null) {
                        Object pending = os.writeFields(orbStream2, currentObject, currentClassDesc);
                        simpleWriteObjectLoop(pending);
                        // The enclosure is restored here because the early return skips the shared
                        // restore below.
                        currentEnclose = savedEncloseStatus;
                        return;
                    }
                }
                // The fields are queued as a BEGIN_FIELDS entry and drained by a nested loop, so
                // any deferred field values are written and resumed before this method returns to
                // the custom writeObject.
                pendingWriteStack.addBeginFields(currentObject, currentClassDesc);
                simpleWriteObjectLoop(null);
            }

            // Restore the legacy state of the current enclosure.
            currentEnclose = savedEncloseStatus;
        }
    }
    
    /**
     * Object replacement is never enabled, matching replaceObject, which always throws.
     */
    public final boolean 
    enableReplaceObjectDelegate(boolean enable) {
        return false;
    }

    /**
     * Class annotations have no place in the IIOP encoding, so this always throws.
     */
    protected final void 
    annotateClass(Class clazz) throws IOException {
        throw new IOException("Method annotateClass not supported");
    }

    /**
     * Leaves the ORB stream open; only clearStream detaches it.
     */
    public final void 
    close() throws IOException {}

    protected final void 
    drain() throws IOException {}

    /**
     * ORB stream Errors are traced and rethrown as IOException, the checked type
     * ObjectOutputStream callers expect; every primitive write below wraps Errors the same way.
     */
    public final void 
    flush() throws IOException {
        try {
            orbStream.flush();
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "flush:850");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * Replacement through this hook is unsupported and always throws.
     */
    protected final Object 
    replaceObject(Object obj) throws IOException {
        throw new IOException("Method replaceObject not supported");
    }
    
    /**
     * Stream reset is unsupported and always throws; per-use state is cleared by clearStream
     * instead.
     */
    public final void 
    reset() throws IOException {
        throw new IOException("Method reset not supported");
    }

    /**
     * Each primitive write calls startEnclosure first, so the first data of custom writeObject
     * output emits the pending false flag or opens the value header before the data itself.
     */
    public final void 
    write(byte[] arr) throws IOException {
        try {
            startEnclosure();
            orbStream.write_octet_array(arr, 0, arr.length);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "write (byte[]):871");
            throw new IOException(err.getMessage());
        }
    }

    public final void 
    write(byte[] arr, int offset, int len) throws IOException {
        try {
            startEnclosure();
            orbStream.write_octet_array(arr, offset, len);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "write (byte[], int, int):884");
            throw new IOException(err.getMessage());
        }
    }

    public final void 
    write(int value) throws IOException {
        try {
            startEnclosure();
            // Only the low 8 bits are written, as DataOutput.write(int) requires; for example
            // 0x1FF goes out as 0xFF.
            orbStream.write_octet((byte)(value & 0x00FF));
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "write (int):897");
            throw new IOException(err.getMessage());
        }
    }

    public final void 
    writeBoolean(boolean data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_boolean(data);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeBoolean:911");
            throw new IOException(err.getMessage());
        }
    }

    public final void
    writeByte(int value) throws IOException {
        try {
            startEnclosure();
            orbStream.write_octet((byte)value);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeByte:926");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * Under the omg4591 rule each char keeps only its low byte, as DataOutput.writeBytes
     * specifies; otherwise String.getBytes uses the platform default charset, so non-ASCII text
     * can produce more bytes than chars. Either way the bytes go out as a raw octet array with no
     * length prefix.
     */
    public final void
    writeBytes(String data) throws IOException {
        try {
            startEnclosure();
            byte[] buf;
            if (interop.omg4591.inUse()){
                buf = new byte[data.length()];
                for (int i=0; i!=buf.length; i++) {
                    buf[i] = (byte)data.charAt(i);
                }
            } else {
                buf = data.getBytes();
            }
            orbStream.write_octet_array(buf, 0, buf.length);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeBytes:954");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * Under the omg4591 rule the char goes out as two octets, high byte first, as
     * DataOutput.writeChar specifies; for example 0x0141 becomes 0x01 then 0x41. Otherwise it is
     * one CDR wchar.
     */
    public final void
    writeChar(int data) throws IOException {
        try {
            startEnclosure();
            if (interop.omg4591.inUse()){
                byte[] buf = new byte[2];
                buf[0] = (byte)(data>>8);
                buf[1] = (byte)data;
                orbStream.write_octet_array(buf, 0, 2);
            } else {
                orbStream.write_wchar((char)data);
            }
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeChar:976");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * Same per-char rule as writeChar: two octets per char into a buffer of length*2, or a wchar
     * array when the rule is off.
     */
    public final void
    writeChars(String data) throws IOException {
        try {
            startEnclosure();
            if (interop.omg4591.inUse()){
                int length = data.length();
                byte[] buf = new byte[length*2];
                int wpos = 0;
                for (int i=0; i!=length; i++) {
                    // Write character data to byte array.
                    char n = data.charAt(i);
                    buf[wpos++] = (byte)(n>>8);
                    buf[wpos++] = (byte)n;
                }
                orbStream.write_octet_array(buf, 0, buf.length);
            } else {
                char[] buf = data.toCharArray();
                orbStream.write_wchar_array(buf, 0, buf.length);
            }
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeChars:1004");
            throw new IOException(err.getMessage());
        }
    }

    
    public final void
    writeDouble(double data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_double(data);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeDouble:1017");
            throw new IOException(err.getMessage());
        }
    }

    public final void
    writeFloat(float data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_float(data);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeFloat:1030");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * A Java int is a CDR long (32 bits); writeLong below uses CDR longlong for 64 bits.
     */
    public final void
    writeInt(int data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_long(data);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeInt:1043");
            throw new IOException(err.getMessage());
        }
    }

    public final void
    writeLong(long data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_longlong(data);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeLong:1056");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * Truncates to 16 bits, as DataOutput.writeShort specifies.
     */
    public final void 
    writeShort(int data) throws IOException {
        try {
            startEnclosure();
            orbStream.write_short((short)data);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeShort:1069");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * No stream header is written; all framing comes from the ORB stream and the value markers.
     */
    protected final void 
    writeStreamHeader() throws IOException {
    }

    /**
     * Depending on the partner version the string goes out as a CDR string or a wstring, not in
     * Java modified UTF-8.
     */
    public final void
    writeUTF(String data) throws IOException {
        try {
            startEnclosure();
            if (PartnerVersionUtil.sendJavaCharAsIDLChar(pv.getPartnerMajor(), pv.getPartnerMinor()))
                orbStream.write_string(data);
            else
                orbStream.write_wstring(data);
        } catch (Error err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writeUTF:1092");
            throw new IOException(err.getMessage());
        }
    }

    /**
     * Runs a class level's private writeObject with this stream as its argument, framed as custom
     * data: the format-version byte, writeObjectStart set so the first write emits the
     * default-fields flag, ENCLOSE_START for version 2 and above so a value header opens lazily,
     * and endCustomData afterwards to close it.
     */
    void invokeObjectWriter(ObjectStreamClass osc, Object object) throws IOException {  
        if (Trc.enabled(Trc.FINER))
            Trc.begin(Trc.FINER, CLASS, "invokeObjectWriter");

        // For a Calendar sent to a partner that needs the old form, a ZoneInfo zone is replaced on
        // the Calendar being sent by its last SimpleTimeZone rule, or one built from its raw
        // offset and ID when there is no rule. Only default fields are then written, with no
        // format byte and no custom framing.
        if (osc.getName().equals("java.util.Calendar")) {
            if (orbStream != null) {
                short major = pv.getPartnerMajor();
                short minor = pv.getPartnerMinor();
                if (PartnerVersionUtil.needAnOldCalendar(major, minor)) {
                    // Change the TimeZone class of the Calendar
                    Calendar cal = (Calendar)object;
                    TimeZone tz = cal.getTimeZone();
                    if (tz instanceof ZoneInfo) {
                        SimpleTimeZone stz = ((ZoneInfo)tz).getLastRuleInstance();
                        if (stz == null) {
                            stz = new SimpleTimeZone(tz.getRawOffset(), tz.getID());
                        }
                        cal.setTimeZone(stz);
                    }

                    if (Trc.enabled(Trc.FINER))
                        Trc.info(Trc.FINER, "WARNING: IBM partner version major=" + major +
                                 " and minor=" + minor + ": Only default fields of java.util." +
                                 "Calendar were written", CLASS, "invokeObjectWriter:1146");

                    //we are done.
                    defaultWriteObjectDelegate();
                 
                    return;
                 
                }
            }
        }

        try {
            // Write out data format version.
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                orbStream2.write_octet(formatVersion);
            } else {
                writeByte(formatVersion);
            }
            
            // Opaque data is included in the stream.
            writeObjectStart = true;
            //Record index of open block for resume.
            if (orbStream2 != null) {
                // Records where the custom data begins in the encoder buffer.
                index = orbStream2.get_offset();
            }
            if (formatVersion >= 2) {
                currentEnclose = ENCLOSE_START;
            }
            osc.writeObjectMethod.invoke(object, writeObjectArglist);
            endCustomData();

        }
        catch (InvocationTargetException e)
        {
            // Rethrow the target exception where its type allows it.
        	Trc.ffdc
                (e,
                 CLASS,
                 "invokeObjectWriter:1183");
            // The exception thrown inside writeObject is rethrown as its own type when it is an
            // IOException, RuntimeException or Error; any other checked type becomes an Error.
            Throwable exc = e.getTargetException();
            
            if (exc instanceof IOException)
                throw (IOException)exc;
            else if (exc instanceof RuntimeException)
                throw (RuntimeException)exc;
            else if (exc instanceof Error)
                throw (Error)exc;
            else
                throw new Error("invokeObjectWriter internal error");
        }
        catch (IllegalAccessException e)
        {
            // Should never happen, but we'll catch just in case
        	Trc.ffdc
                (e,
                 CLASS,
                 "invokeObjectWriter:1194");
        }        
    }
        
    /**
     * Writes one class level of the object. A level with writeObject records itself as the current
     * object and level and runs it, returning null because such writes never defer. Otherwise the
     * default fields go out through a schema serializer or outputClassFields, returning any
     * deferred object.
     */
    Object outputObject(Object      object, 
                        ObjectStreamClass   osc) 
        throws IOException {
        
        if (Trc.enabled(Trc.FINER))
            Trc.begin(Trc.FINER, CLASS, "outputObject");        
        
        if (osc.hasWriteObject()) {
            currentClassDesc = osc;
            currentObject = object;

            // We prevent partial enclosures from being used.
            currentEnclose = ENCLOSE_NONE;
            invokeObjectWriter(osc, object);
            return null;
        } else {
            if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                ObjectSerializer os = (ObjectSerializer) osc.getSerializer();
                if (os != null) {
                    return os.writeFields(orbStream2, object, osc);
                }
            }
            return outputClassFields(object, osc, 0);
        }
    }

    /**
     * Writes fields from pos in descriptor order: primitives straight from reflection, references
     * by their declared kind. When the reference at i is deferred, a RESUME_FIELDS entry with i is
     * pushed and the deferred object returned; resumption passes i+1. Packed fields are written
     * only after all ordinary fields.
     */
    private Object 
    outputClassFields(Object            object, 
                      ObjectStreamClass osc, 
                      int               pos)
        throws InvalidClassException, IOException {
        ObjectStreamField[] fields = osc.getFieldsNoCopy();
        
        for (int i = pos; i < fields.length; i++) {
            ObjectStreamField field = fields[i];
            
            if (field.isPrimitive())
                writePrimField(object, field);
            else{
                Object obj = getObjectField(object, field);
                if (obj != null) {
                    writeIntoCrossReferenceMapIfCopied(obj);
                }
                if (writeObjectField(obj, field) == orbStream2.PENDING_WRITE) {
                    // no need to
                    // addRecursionBreak() since we are going to do
                    // resumeEval() if fastWriteVal() returned pending
                    boolean prevMustChunk = orbStream2.getPrevMustChunk();
                    pendingWriteStack.addResumeFields(object, osc, i, prevMustChunk);
                    return orbStream2.getCurrentObject();    
                }
            }
        }


        // now marshal the Packed fields as required
        // note that this causes the packed fields to be chunked

        Field packedFields[] = osc.getPackedFields() ;

        // if the VM on this node does not support PackedObjects, any Packed ObjectStreamClasses will have 0
        // length lists of packed fields.

        if ( (packedFields.length > 0 ) && (!doesPartnerSupportPackedObjects)) {
            // A class with packed fields cannot go to a partner without packed-object support, so
            // marshalling stops before any packed data is written.
            throw new MARSHAL("PackedObjects are unsupported by the Receiver ORB",
                1229125876,
                CompletionStatus.COMPLETED_NO);
        }

        for (int i=0; i<packedFields.length; i++) {
            Class packedClass = packedFields[i].getType() ;

            try {
                if (Trc.enabled(Trc.FINER))
                    Trc.info(Trc.FINER,
                        "Attempting to serialize Packed field ", packedClass,
                        CLASS, "outputClassFields");

                // Each packed field is written as a packed object and then closed with
                // endCustomData, the same framing used for a top-level packed object.
                PackedObjectSupport.writePackedObject( (PackedObject) packedFields[i].get(object), this );
                completePackedObjectWrite();

                if (Trc.enabled(Trc.FINER))
                    Trc.info(Trc.FINER,
                        "Serialized Packed field ", packedClass,
                        CLASS, "outputClassFields");

            } catch( IllegalAccessException iae ) {
                throw new InvalidClassException( iae.getMessage() );
            }
        }

        return null;
    }

    /**
     * Walks up while the superclass descriptor exists and is serializable, pushing a SUBCLASS
     * entry per level, then writes the topmost level; pops then write the levels back down.
     * Example: C extends B extends A, with A's superclass not serializable, pushes C then B and
     * writes A; pops give B then C, so fields go out in order A, B, C.
     */
    private Object
    writeSerializable(Object object, ObjectStreamClass osc) throws IOException {
        while (true) {
            ObjectStreamClass superDesc = osc.getSuperclass();
            // Stop at the first superclass that is missing or not serializable.
            if (superDesc == null) break;
            if (!superDesc.isSerializable()) break;

            // The superclass's fields are serialized before the
            // subclass's fields, so the subclass is kept pending.
            pendingWriteStack.addSubclass(object, osc);
            osc = osc.getSuperclass();
        }

        // We do this here rather than in simpleWriteObjectLoop
        // in order to ensure that we don't lose track of the superclass's
        // PendingWrite object in the case where we call
        // outputObject and we get "PENDING".
        // In this case, we could no longer return to the code that
        // handles superclass recursion since we would have been overwritten
        // by fields information for the subclass.

        return outputObject(object, osc);

    }

    /**
     * Reads a reference field reflectively; a field with no reflective accessor, or one that
     * cannot be accessed, raises InvalidClassException naming the declaring class.
     */
    private Object
    getObjectField(Object object, ObjectStreamField field)
        throws InvalidClassException {

        ReflectField reflectField = field.getReflectField();
        if (reflectField == null) {
            throw new InvalidClassException(field.getClazz().getName(),
                                            "Nonexistent field " +
                                            field.getName());
        }
        Object obj = null;
        try {
            obj = reflectField.get(object);
        } catch (IllegalAccessException err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "getObjectField:1322");
            throw new InvalidClassException(field.getClazz().getName(),
                                            "IllegalAccessException " +
                                            field.getName());
        }
        return obj;
    }

    /**
     * Chooses the encoding by the field's declared type, tested in order value type, remote
     * interface, abstract interface, any. For value, abstract and encoder-backed any fields it
     * returns the encoder's result, which may be PENDING_WRITE; for remote and portable any fields
     * it returns the field value itself, which callers only compare with PENDING_WRITE.
     */
    private Object
    writeObjectField(Object object, ObjectStreamField field) {
        ObjectStreamClass osc = field.getObjectStreamClass();        
        if (orbStream2 != null) {
            orbStream2.setOSC(osc);
        }
        if (osc.isValueType(orbStream2)) {
            return writeValueType(object);
        } else if (osc.isRemoteInterface()) {
            Util.writeRemoteObject(orbStream, object);
        } else if (osc.isAbstractInterface(orbStream2)) {
            return writeAbstractInterface(object);
        } else if (osc.isAny()) {
            if (orbStream2 != null) {
                return orbStream2.fast_writeAnyOpt(object);
            } else {
                Util.writeAny(orbStream, object);
            }
        } else {
            throw new MARSHAL("Unknown field type " + 
                              osc.forClass().getName(), 
                              1229125816,
                              CompletionStatus.COMPLETED_NO);
        }
        return object;
    }

    /**
     * On the portable path the object is written with Util.writeAbstractObject and returned. On
     * the encoder path the cross reference is recorded, autoConnect ties the object to the
     * stream's ORB where possible, and an INV_OBJREF failure is traced and the original object
     * written as it is; the fast write's result may be PENDING_WRITE.
     */
    Object writeAbstractInterface(Object object) {
        if (orbStream2 == null){
            Util.writeAbstractObject(orbStream, object);
            return object;
        }

        try {
            if (object != null) {
                writeIntoCrossReferenceMapIfCopied(object);
            }
            object = Utility.autoConnect(object, orbStream.orb(), false);
        }
        catch (INV_OBJREF e) {
            if (Trc.enabled(Trc.FINER))
                Trc.info(Trc.FINER, e.toString(), CLASS, "writeAbstractInterface:1381");
        }
        return orbStream2.fast_write_abstract_interface(object);
    }

    /**
     * A non-Serializable object fails the cast and is reported through
     * throwNotSerializableForCorba; a ClassCastException arising inside the write of a
     * Serializable object is rethrown unchanged.
     */
    private Object writeValueType(Object object) {
        try {
            if (orbStream2 == null) {
                orbStream.write_value((Serializable)object);
                return object;
            }
            return orbStream2.fastWriteVal((Serializable)object);
        } catch (ClassCastException err) {
            if (object instanceof Serializable) {
                throw err;
            } else {
                // Here we translate this exception to the correct one
                Trc.ffdc
                    (err,
                     CLASS,
                     "writeValueType:1400");
                Utility.throwNotSerializableForCorba(object.getClass().getName());
            }

            return object;
        }
    }
    

    /**
     * Writes a primitive taken from a PutField map, where the value is boxed in its wrapper type
     * and a missing entry (null) writes zero or false. Type codes are JVM descriptor letters; int
     * and long use varints in schema mode. A char field is always a wchar here, whatever the
     * partner version.
     */
    private void
    writePrimPutField(Object object, ObjectStreamField field) {
        switch (field.getTypeCode()) {
            case 'Z' :
                boolean z = object != null
                    ? ((Boolean)object).booleanValue() : false;
                orbStream.write_boolean(z);
                break;
                
            case 'B' :
                byte b = object != null
                    ? ((Byte)object).byteValue() : (byte)0;
                orbStream.write_octet(b);
                break;
                
            case 'C' :
                char c = object != null
                    ? ((Character)object).charValue() : (char)0;
                orbStream.write_wchar(c);
                break;

            case 'S' :
                short s = object != null
                    ? ((Short)object).shortValue() : (short)0;
                orbStream.write_short(s);
                break;

            case 'I' :
                int x = object != null
                    ? ((Integer)object).intValue() : 0;
                if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                    orbStream2.write_longInVarint(x);
                } else {
                    orbStream.write_long(x);
                }
                break;
                
            case 'J' :
                long j = object != null
                    ? ((Long)object).longValue() : (long)0;
                if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                    orbStream2.write_longlongInVarint(j);
                } else {
                    orbStream.write_longlong(j);
                }
                break;
                
            case 'F' :
                float f = object != null
                    ? ((Float)object).floatValue() : (float)0;
                orbStream.write_float(f);
                break;
                
            case 'D' :
                double d = object != null
                    ? ((Double)object).doubleValue() : (double)0;
                orbStream.write_double(d);
                break;
                
            default :
                // Should never happen.
                throw new IllegalArgumentException(
                // This can never be translated
                    "field is not a primitive");
        }
    }    
    
        
    /**
     * Reads a primitive field through the typed ReflectField getter and writes it with the same
     * encodings as writePrimPutField; an access failure becomes InvalidClassException.
     */
    private void 
    writePrimField(Object object, ObjectStreamField field) 
        throws InvalidClassException {
                  
        ReflectField reflectField = field.getReflectField();
        
        if (reflectField == null) {
            throw new InvalidClassException(field.getClazz().getName(),
                                            "Nonexistent field " +
                                            field.getName());
        }
        
        try {
            switch (field.getTypeCode()) {
                case 'Z' :
                    boolean z = reflectField.getBoolean(object);
                    orbStream.write_boolean(z);
                    break;
                    
                case 'B' :
                    byte b = reflectField.getByte(object);
                    orbStream.write_octet(b);
                    break;
                    
                case 'C' :
                    char c = reflectField.getChar(object);
                    orbStream.write_wchar(c);
                    break;
        
                case 'S' :
                    short s = reflectField.getShort(object);
                    orbStream.write_short(s);
                    break;
        
                case 'I' :
                    int i = reflectField.getInt(object);
                    if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                        orbStream2.write_longInVarint(i);
                    } else {
                        orbStream.write_long(i);
                    }
                    break;
                    
                case 'J' :
                    long j = reflectField.getLong(object);
                    if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
                        orbStream2.write_longlongInVarint(j);
                    } else {
                        orbStream.write_longlong(j);
                    }
                    break;
                    
                case 'F' :
                    float f = reflectField.getFloat(object);
                    orbStream.write_float(f);
                    break;
                    
                case 'D' :
                    double d = reflectField.getDouble(object);
                    orbStream.write_double(d);
                    break;
                    
                default :
                    // Should never happen.
                    throw new IllegalArgumentException(
                    // This can never be translated
                        "field is not a primitive");
            }
        } catch (IllegalAccessException err) {
            Trc.ffdc
                (err,
                 CLASS,
                 "writePrimField:1529");
            throw new InvalidClassException(field.getClazz().getName(),
                                            "IllegalAccessException " +
                                            field.getName());
        }
    }
    
        
    protected void 
    putClassFields(HashMap fieldsInfo) throws IOException {
        // Backs writeFields with a PutField map keyed by field name. The flag set here stays true
        // until clearStream and turns off the collocated marker shortcuts. In collocated mode with
        // writeObjectOnlyPresent the fields are copied with the fast path and the map is not read.
        isWriteFieldsInvoked = true;
        if (isCollocated && isWriteFieldsInvoked && writeObjectOnlyPresent) {
            FastPathForCollocated.writeNonStaticNonTransientFields(this.currentObject, 
                                                                   destObject, 
                                                                   targetCL,
                                                                   orbStream2.orb(),
                                                                   deepCopyMap,             
                                                                   this.currentObject.getClass(), 
                                                                   currentClassDesc, destOSC);
            return;
        }
         
        // Save the current state of the enclosure.
        int savedEncloseStatus = currentEnclose;
        currentEnclose = ENCLOSE_NONE;

        // Handle start of value type.
        if (writeObjectStart) {
            orbStream.write_boolean(true);
            writeObjectStart = false;
        }
                
        // Fields go out in the current level's descriptor order, looked up by name in the map, so
        // the map's own order does not matter.
        ObjectStreamField[] fields = currentClassDesc.getFieldsNoCopy();
        
        for (int i=0; i<fields.length; i++) {
            
            ObjectStreamField field = fields[i];
            
            Object obj = fieldsInfo.get(field.getName());
            
            if (field.isPrimitive()) {
                writePrimPutField(obj, field);
            } else {
                if (obj != null) {
                    writeIntoCrossReferenceMapIfCopied(obj);
                }
                // No resume entry is pushed for map-driven fields; a deferred reference is instead
                // drained right away by a nested loop behind a recursion break, so each field
                // finishes before the next one is written.
                if (writeObjectField(obj, field) == orbStream2.PENDING_WRITE) {
                    orbStream2.getCurrentObject();
                    // pWriteStack will be non-empty only when writeObjectOverride()
                    // includes calls to defaultWriteObject which in turn call
                    // putClassFields().  Otherwise, clearStream() would have flush it
                    // between separate total pickling cycles.
                    if (!pendingWriteStack.isEmpty())
                        pendingWriteStack.addRecursionBreak();
                    boolean prevMustChunk = orbStream2.getPrevMustChunk();
                    simpleWriteObjectLoop(orbStream2.getCurrentObject());
                    orbStream2.postFastWriteVal(prevMustChunk);
                }
            }
        }

        // Restore the state of the current enclosure.
        currentEnclose = savedEncloseStatus;
    }

    /**
     * Returns the stream to its unbound state for reuse: drops the ORB stream, pending stack,
     * collocation maps and counters, restores defaults (format 1, index -1, no enclosure) and
     * removes the thread-local partner version in ValueHandlerImpl. setOrbStream must be called
     * again before the next use.
     */
    protected void clearStream(){
        pendingWriteStack = null;
        orbStream = null;
        orbStream2 = null;
        pv = PartnerVersion.UNKNOWN;
        ValueHandlerImpl.THREAD_LOCAL_PV.remove();
        vStream = null;
        formatVersion = 1;
        currentObject = null;
        currentClassDesc = null;
        index = -1;
        writeObjectStart = false;
        currentEnclose = ENCLOSE_NONE;
        interop = Interop.NO_IBM_ORB;
        destOSC = null;
        markers = null;
        crossReferenceMap = null;
        deepCopyMap = null;
        destObject = null;
        targetCL = null;
        bos = null;
        currPointer = 0;
        isCollocated = false;
        fieldsDeepCopied = false;
        isWriteFieldsInvoked = false;
        writeObjectOnlyPresent = false;
        crossReferencePointer  = 0;
        usingORB = false;

        // The packed-object context is reset only when the VM supports it and the partner did,
        // which is why this runs before the flag is cleared below.
        if ( PackedObjectSupportCheck.VM_SUPPORTS_PACKEDOBJECT && doesPartnerSupportPackedObjects ) {
            PackedObjectSupport.resetContext( this ) ;
        }

        doesPartnerSupportPackedObjects = false ;

        resetHookFields();
    }

    // The enclose state means a value type is
    // in the process of being written out.  If the value is in the form of a 
    // serializable object, then we must enclose it with the IDL value type
    // boilerplate.  After any piece of data is written, we turn off enclose.
    private void startEnclosure() {
        // Data that is not default fields is about to be written, so the pending flag goes out as
        // false first.
        if (writeObjectStart) {
            orbStream.write_boolean(false);
            writeObjectStart = false;
        }
        // Schema mode opens a value with no repository id on every call. Otherwise a header with
        // the custom repository id of the current class opens once, on the first write after
        // ENCLOSE_START, and the state moves to ENCLOSE_END so later writes add nothing.
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            vStream.start_value(null);
            currentEnclose = ENCLOSE_END;
        } else {
            if (currentEnclose == ENCLOSE_START) {
                String repId = 
                    RepositoryId.createForCustomJavaType(currentClassDesc.forClass(),
                                                         pv.getPartnerMajor(),
                                                         pv.getPartnerMinor());
                vStream.start_value(repId);
                currentEnclose = ENCLOSE_END;
            }
        }
    }

 
    // Ends the custom data written for a PackedObject.
    public void completePackedObjectWrite()
    {
        // Closes the framing of the packed object just written, in the same way as after a custom
        // writeObject.
        endCustomData() ;
    }

    /**
     * Closes custom data. If nothing at all was written the flag goes out as false first. Schema
     * mode always ends the value; otherwise an opened header (ENCLOSE_END) is closed with
     * end_value, and when START never led to a header a zero long is written.
     */
    private void endCustomData() {
        if (writeObjectStart) {
            // No defaultWriteObject.
            orbStream.write_boolean(false);
            writeObjectStart = false;
        }
        if (orbStream2 != null && orbStream2.isSchemaEnabledForStream()) {
            vStream.end_value();
        } else {
            if (currentEnclose == ENCLOSE_END) {
                vStream.end_value();
            } else if (currentEnclose == ENCLOSE_START) {
                orbStream.write_long(0);           
            }
        }
    }
    
    public void setIsCollocated(boolean isCollocated){
        this.isCollocated = isCollocated;
    }
    
    /**
     * Lets callers outside outputObject set the level that defaultWriteObjectDelegate and
     * putClassFields act on.
     */
    public void setCurrentObjectAndClassDesc(Object object, ObjectStreamClass osc){
        this.currentObject = object;
        this.currentClassDesc = osc;
    }
    
    ObjectStreamClass getCurrentClassDesc(){
        return this.currentClassDesc;
    }
    
    /**
     * Returns the live markers map, which is null until a collocated write or cross-reference
     * check creates it.
     */
    public HashMap getMapOfMarkers(){
        return markers;
    }

    public final CustomByteArrayOutputStream getCustomOutputStream() {
        return bos;
    }

    public final void setDeepCopyMap(Map map) {
        deepCopyMap = map;
    }
    
    /**
     * Sets the copy target, its descriptor and the class loader that FastPathForCollocated uses
     * when copying fields in collocated mode.
     */
    public final void setDestObjectClassDescAndClassLoader(Object destObj, ObjectStreamClass destObjClassDesc, ClassLoader classLoader) {
        destObject = destObj;
        destOSC = destObjClassDesc;
        targetCL = classLoader;
    }

    public final boolean isWriteFieldsInvoked() {
        return isWriteFieldsInvoked;
    }

    /**
     * Support depends on the partner's major, minor and extended version together.
     */
    private boolean isPackedObjectsSupported(PartnerVersion pv) {
        return PartnerVersionUtil.isPackedObjectsSupported(pv.getPartnerMajor(), pv.getPartnerMinor(), pv.getPartnerExtended());
    }

    public final void setWriteObjectOnlyPresent(boolean value) {
        writeObjectOnlyPresent = value;
    }
    
    public final HashMap getCrossReferenceMap() {
        return crossReferenceMap;
    }

    /**
     * In collocated mode, an object that already has a copy in deepCopyMap, or that appears among
     * the markers, gets the next cross-reference number, and the map stores its copy when one
     * exists or else the object. Example: the first such object with a copy is stored as 1 → copy
     * and the encoder is told pointer 1. deepCopyMap must be set whenever isCollocated is true.
     */
    void writeIntoCrossReferenceMapIfCopied(Object object) {
        //check whether it was deep copied
        if (null == markers) {
            markers = new HashMap();
        }

        boolean keyExists = true;
                     
        // keyExists is recomputed only when isCollocated is true, and the markers scan runs only
        // when the object is not a deepCopyMap key.
        if (isCollocated && ((keyExists = deepCopyMap.containsKey(object)) || markers.containsValue(object))) {
            if (Trc.enabled(Trc.FINER)) {            
                Trc.begin(Trc.FINER, CLASS, "writeIntoCrossReferenceMapIfCopied");
            }
            if (crossReferenceMap == null)
                crossReferenceMap = new HashMap();
            Object destOrSrcObject = null;
            if (keyExists) {
                destOrSrcObject = deepCopyMap.get(object);
            } else {
                destOrSrcObject = object;
            }

            crossReferencePointer++;

            crossReferenceMap.put( crossReferencePointer ,destOrSrcObject);

            // The encoder is told the collocation flag and the pointer number that belongs to the
            // object it is about to write.
            orbStream2.setIsCollocated(isCollocated);
            orbStream2.setCrossReferencePointer( crossReferencePointer );
        }
    }

    /**
     * Delegates to the encoder stream, so the encoder path must be active.
     */
    public HashMap getSerializedFieldsInfo() {
        return orbStream2.getSerializedFieldsInfo();
    }
    
    /**
     * True once defaultWriteObjectDelegate has copied fields through the collocated fast path.
     */
    public final boolean getFieldsDeepCopied(){
        return fieldsDeepCopied;
    }

    public final void setUsingORB(boolean value){
        usingORB = value;
    }
    
    /**
     * Package-level hooks let serializers push break, resume-fields and subclass entries on this
     * stream's stack, so their deferred writes are resumed by continueSimpleWriteObject like the
     * ones pushed here.
     */
    final void addRecursionBreak(){
        pendingWriteStack.addRecursionBreak();
    }
    
    final void addPendingResumeFields(Object obj, 
                                          ObjectStreamClass osc, 
                                          int index,
                                          boolean mustChunk){
        pendingWriteStack.addResumeFields(obj,osc,index,mustChunk);
    }
    
    final void addPendingSubClass(Object object, ObjectStreamClass osc){
        pendingWriteStack.addSubclass(object, osc);
    }
}
