package com.ibm.rmi.util;

import java.rmi.RemoteException;

import javax.rmi.CORBA.Stub;

import org.omg.CORBA.BAD_OPERATION;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.CompletionStatus;
import org.omg.CORBA.INV_OBJREF;
import org.omg.CORBA.OMGVMCID;
import org.omg.CORBA.ORB;
import org.omg.CORBA_2_3.portable.OutputStream;

public final class Utility {
    private static final int NOT_SERIALIZABLE_MINOR = OMGVMCID.value | 6;
    private static final int CONNECT_FAILURE_MINOR = 1229125826;

    private Utility() {
    }

    /**
     * Writes a Class as a value; the ORB maps it to javax.rmi.CORBA.ClassDesc.
     */
    public static void writeClassValue(OutputStream out, Class clazz) {
        out.write_value(clazz);
    }

    /**
     * Connects a stub that is not yet connected to the given ORB.
     * Stubs only are connected here, whatever convertToStub says.
     */
    public static Object autoConnect(Object obj, ORB orb, boolean convertToStub) {
        if (obj instanceof Stub) {
            Stub stub = (Stub) obj;
            try {
                stub._get_delegate();
            } catch (BAD_OPERATION notConnected) {
                try {
                    stub.connect(orb);
                } catch (RemoteException e) {
                    throw new INV_OBJREF(e.getMessage(), CONNECT_FAILURE_MINOR,
                                         CompletionStatus.COMPLETED_NO);
                }
            }
        }
        return obj;
    }

    public static void throwNotSerializableForCorba(String className) {
        throw new BAD_PARAM(className, NOT_SERIALIZABLE_MINOR, CompletionStatus.COMPLETED_MAYBE);
    }
}
