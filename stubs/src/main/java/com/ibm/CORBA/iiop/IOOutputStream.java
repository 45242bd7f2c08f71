// Stand-in for the IBM ORB's com.ibm.CORBA.iiop.IOOutputStream, which no
// registry serves: the ORB's type for its Java-serialization output stream.
// Nothing here calls a member of it.
package com.ibm.CORBA.iiop;

public interface IOOutputStream {
}
