package com.ibm.rmi.io;

import java.io.ByteArrayOutputStream;

/**
 * The byte buffer of a collocated copy's custom data.
 */
public class CustomByteArrayOutputStream extends ByteArrayOutputStream {
}
