// Stand-in for the IBM J9 VM's com.ibm.jvm.packed.PackedObject, which no
// registry serves: the base class of the VM's packed objects.
package com.ibm.jvm.packed;

public abstract class PackedObject {
}
