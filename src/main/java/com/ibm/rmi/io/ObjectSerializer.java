package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderOutputStream;

/**
 * The serializer of a Serializable class on a schema-enabled encoder stream,
 * written in parts so that a pending write can resume it.
 */
public interface ObjectSerializer extends Serializer {
    Object writeFn(EncoderOutputStream out, Object obj, ObjectStreamClass osc);

    Object writeFields(EncoderOutputStream out, Object obj, ObjectStreamClass osc);

    Object writeReferenceFields(EncoderOutputStream out, Object obj, ObjectStreamClass osc, int index);
}
