package com.ibm.rmi.io;

import com.ibm.rmi.iiop.EncoderOutputStream;
import com.ibm.rmi.util.PackedObjectSupportCheck;

import java.io.Externalizable;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The serialization descriptor of a class, with the Java-to-IDL mapping of
 * the class as a declared type.
 */
public final class ObjectStreamClass {
    private static final ConcurrentHashMap<Class, ObjectStreamClass> DESCRIPTORS =
        new ConcurrentHashMap<>();

    private static final ObjectStreamField[] NO_FIELDS = new ObjectStreamField[0];

    // Java serialization's order: primitives first, each group by name.
    private static final Comparator<ObjectStreamField> FIELD_ORDER =
        Comparator.comparing((ObjectStreamField f) -> !f.isPrimitive())
                  .thenComparing(ObjectStreamField::getName);

    private final Class clazz;
    private final boolean serializable;
    private final boolean externalizable;
    private final boolean any;
    private final boolean remoteInterface;
    private final boolean abstractInterface;

    // Found on first use, so that a field's type is described without
    // reflecting on its members.
    private boolean membersFound;
    private ObjectStreamField[] fields;
    private Field[] packedFields;

    /** The accessible private writeObject(ObjectOutputStream) of this class, or null. */
    Method writeObjectMethod;

    private ObjectStreamClass(Class clazz) {
        this.clazz = clazz;
        serializable = Serializable.class.isAssignableFrom(clazz);
        externalizable = Externalizable.class.isAssignableFrom(clazz);
        any = clazz == Object.class || clazz == Serializable.class
            || clazz == Externalizable.class;
        remoteInterface = clazz.isInterface() && Remote.class.isAssignableFrom(clazz);
        abstractInterface = clazz.isInterface() && !any && !remoteInterface
            && allMethodsThrowRemoteException(clazz);
    }

    /** The descriptor of a class, never null; the partner version does not change it. */
    public static ObjectStreamClass lookup(Class clazz, short major, short minor) {
        return DESCRIPTORS.computeIfAbsent(clazz, ObjectStreamClass::new);
    }

    public Class forClass() {
        return clazz;
    }

    public Class getType() {
        return clazz;
    }

    public String getName() {
        return clazz.getName();
    }

    public boolean isSerializable() {
        return serializable;
    }

    public boolean isExternalizable() {
        return externalizable;
    }

    /** The descriptor of the superclass, null above the last. */
    public ObjectStreamClass getSuperclass() {
        Class superclass = clazz.getSuperclass();
        return superclass == null ? null : lookup(superclass, (short) 0, (short) 0);
    }

    public boolean hasWriteObject() {
        findMembers();
        return writeObjectMethod != null;
    }

    /** This class level's serializable fields, packed fields left out. */
    public ObjectStreamField[] getFieldsNoCopy() {
        findMembers();
        return fields;
    }

    /** This class level's fields of packed object type; none where the VM has no packed objects. */
    public Field[] getPackedFields() {
        findMembers();
        return packedFields;
    }

    /** Serializers belong to schema-enabled encoder streams, which this ORB does not write. */
    public Serializer getSerializer() {
        return null;
    }

    /** Object, Serializable or Externalizable: written as a CORBA any. */
    public boolean isAny() {
        return any;
    }

    public boolean isRemoteInterface() {
        return remoteInterface;
    }

    /** An interface, not Remote, every method of which may throw RemoteException. */
    public boolean isAbstractInterface(EncoderOutputStream out) {
        return abstractInterface;
    }

    /** All that is not an any, a remote or an abstract interface. */
    public boolean isValueType(EncoderOutputStream out) {
        return !any && !remoteInterface && !abstractInterface;
    }

    private static boolean allMethodsThrowRemoteException(Class clazz) {
        for (Method method : clazz.getMethods()) {
            boolean throwsRemote = false;
            for (Class exception : method.getExceptionTypes()) {
                throwsRemote |= exception.isAssignableFrom(RemoteException.class);
            }
            if (!throwsRemote) {
                return false;
            }
        }
        return true;
    }

    private synchronized void findMembers() {
        if (membersFound) {
            return;
        }
        fields = NO_FIELDS;
        packedFields = new Field[0];
        if (serializable && !externalizable && !clazz.isArray()) {
            findFields();
            writeObjectMethod = findWriteObject();
        }
        membersFound = true;
    }

    private void findFields() {
        List<ObjectStreamField> found = new ArrayList<>();
        List<Field> packed = new ArrayList<>();
        java.io.ObjectStreamField[] persistent = declaredSerialPersistentFields();
        if (persistent != null) {
            for (java.io.ObjectStreamField f : persistent) {
                found.add(new ObjectStreamField(f.getName(), f.getType(),
                                                reflectField(f.getName(), f.getType())));
            }
        } else {
            for (Field f : clazz.getDeclaredFields()) {
                int mods = f.getModifiers();
                if ((mods & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
                    continue;
                }
                if (PackedObjectSupportCheck.isPackedObject(f.getType())) {
                    f.setAccessible(true);
                    packed.add(f);
                } else {
                    found.add(new ObjectStreamField(f.getName(), f.getType(), new ReflectField(f)));
                }
            }
        }
        found.sort(FIELD_ORDER);
        fields = found.toArray(NO_FIELDS);
        packedFields = packed.toArray(packedFields);
    }

    private java.io.ObjectStreamField[] declaredSerialPersistentFields() {
        try {
            Field f = clazz.getDeclaredField("serialPersistentFields");
            int mods = Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL;
            if ((f.getModifiers() & mods) != mods) {
                return null;
            }
            f.setAccessible(true);
            return (java.io.ObjectStreamField[]) f.get(null);
        } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
            return null;
        }
    }

    // The non-static field of that name and type, or null.
    private ReflectField reflectField(String name, Class type) {
        try {
            Field f = clazz.getDeclaredField(name);
            if (f.getType() == type && !Modifier.isStatic(f.getModifiers())) {
                return new ReflectField(f);
            }
        } catch (NoSuchFieldException e) {
            // no such field: left unbound
        }
        return null;
    }

    private Method findWriteObject() {
        try {
            Method m = clazz.getDeclaredMethod("writeObject", ObjectOutputStream.class);
            int mods = m.getModifiers();
            if (m.getReturnType() == Void.TYPE && Modifier.isPrivate(mods) && !Modifier.isStatic(mods)) {
                m.setAccessible(true);
                return m;
            }
        } catch (NoSuchMethodException e) {
            // the class has no writeObject of its own
        }
        return null;
    }
}
