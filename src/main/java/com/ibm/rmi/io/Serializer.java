package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderOutputStream;

/**
 * Writes an object of one class onto a schema-enabled encoder stream.
 */
public interface Serializer {
    Object write(EncoderOutputStream out, Object obj, ObjectStreamClass osc);
}
