// Stand-in for the IBM J9 VM's com.ibm.jvm.packed.PackedObjectSupport, which
// no registry serves: writes a packed object as its class name, and keeps per
// stream the packed objects it has written until the stream's context is reset.
package com.ibm.jvm.packed;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class PackedObjectSupport {
    private static final Map<ObjectOutputStream, List<PackedObject>> CONTEXTS = new WeakHashMap<>();

    private PackedObjectSupport() {
    }

    public static void writePackedObject(PackedObject obj, ObjectOutputStream out) throws IOException {
        out.writeUTF(obj.getClass().getName());
        synchronized (CONTEXTS) {
            CONTEXTS.computeIfAbsent(out, k -> new ArrayList<>()).add(obj);
        }
    }

    public static void resetContext(ObjectOutputStream out) {
        synchronized (CONTEXTS) {
            CONTEXTS.remove(out);
        }
    }
}
