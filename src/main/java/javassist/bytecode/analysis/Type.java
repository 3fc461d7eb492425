package javassist.bytecode.analysis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;

/**
 * The type of one local variable or operand stack slot, as seen by the {@link Analyzer}.
 * A type is a class (or interface, or array class), a primitive type, or one of the special
 * values {@link #BOGUS}, {@link #TOP}, {@link #UNINIT} and {@link #RETURN_ADDRESS}.
 * Types are compared with {@link #equals(Object)}; two class types are equal when their
 * classes have the same name.
 */
public class Type {
    private final CtClass clazz;
    /**
     * Non-null only for the four special constants. These are equal only to themselves, by
     * identity.
     */
    private final String special;

    /** A slot whose value is unusable, because paths with incompatible types meet there. */
    public static final Type BOGUS = new Type(null, "unusable");

    /** The second slot of a long or double value. */
    public static final Type TOP = new Type(null, "upper half");

    /**
     * The type of the null constant: a reference not bound to any class yet. Merged with any
     * other reference type it gives that type.
     */
    public static final Type UNINIT = new Type(null, "null");

    /** The return address that jsr pushes and ret consumes. */
    public static final Type RETURN_ADDRESS = new Type(null, "jsr address");

    /** The boolean type. */
    public static final Type BOOLEAN = new Type(CtClass.booleanType);
    /** The byte type. */
    public static final Type BYTE = new Type(CtClass.byteType);
    /** The char type. */
    public static final Type CHAR = new Type(CtClass.charType);
    /** The short type. */
    public static final Type SHORT = new Type(CtClass.shortType);
    /** The int type; every smaller integral value is an int on the stack and in locals. */
    public static final Type INTEGER = new Type(CtClass.intType);
    /** The long type (its second slot is {@link #TOP}). */
    public static final Type LONG = new Type(CtClass.longType);
    /** The float type. */
    public static final Type FLOAT = new Type(CtClass.floatType);
    /** The double type (its second slot is {@link #TOP}). */
    public static final Type DOUBLE = new Type(CtClass.doubleType);
    /** The void type, the result of a method returning nothing. */
    public static final Type VOID = new Type(CtClass.voidType);

    /** java.lang.Object. */
    public static final Type OBJECT = lookup("java.lang.Object");
    /** java.lang.Cloneable. */
    public static final Type CLONEABLE = lookup("java.lang.Cloneable");
    /** java.io.Serializable. */
    public static final Type SERIALIZABLE = lookup("java.io.Serializable");
    /** java.lang.Throwable, the type a catch-all handler receives. */
    public static final Type THROWABLE = lookup("java.lang.Throwable");

    /**
     * Lets get() hand back the shared constants. getSize and the primitive checks compare by
     * identity.
     */
    private static final Type[] PRIMITIVES
        = { BOOLEAN, BYTE, CHAR, SHORT, INTEGER, LONG, FLOAT, DOUBLE, VOID };

    /**
     * If the default pool lacks one of these classes, class initialisation fails.
     */
    private static Type lookup(String name) {
        try {
            return new Type(ClassPool.getDefault().get(name));
        }
        catch (NotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Makes the type of the given class. A null class is left for subclasses that work out
     * their class on demand.
     */
    protected Type(CtClass clazz) {
        this(clazz, null);
    }

    private Type(CtClass clazz, String special) {
        this.clazz = clazz;
        this.special = special;
    }

    /**
     * Returns the type of the given class: the shared constant for a primitive class, a new
     * type otherwise.
     */
    public static Type get(CtClass clazz) {
        if (clazz.isPrimitive())
            for (Type t: PRIMITIVES)
                if (t.clazz == clazz)
                    return t;

        return new Type(clazz);
    }

    /**
     * Returns the class of this type, or null for a special type and for a type whose class is
     * not a single one.
     */
    public CtClass getCtClass() {
        return clazz;
    }

    /**
     * Returns true if a merge changed this type in place since the last call, and clears that
     * mark. Types here never change in place, so this is false.
     */
    boolean popChanged() {
        return false;
    }

    /**
     * Returns the number of slots a value of this type takes: 2 for long and double, else 1.
     */
    public int getSize() {
        // Identity check, so a long type built other than through get() or LONG would report 1.
        return this == LONG || this == DOUBLE ? 2 : 1;
    }

    /**
     * Returns true if this is a reference type (a class, an array or the null type).
     */
    public boolean isReference() {
        // UNINIT is special but counts as a reference. The other specials never do, and a type
        // with neither class nor special, such as a multi type, always does.
        return this == UNINIT || special == null && (clazz == null || !clazz.isPrimitive());
    }

    /**
     * Returns true for the special types, which stand for no Java type.
     */
    boolean isSpecial() {
        return special != null;
    }

    /**
     * Returns true if this is an array type.
     */
    public boolean isArray() {
        return clazz != null && clazz.isArray();
    }

    /**
     * Returns the number of array dimensions, 0 for a type that is not an array.
     */
    public int getDimensions() {
        if (!isArray())
            return 0;

        String name = clazz.getName();
        int end = name.length();
        int dims = 0;
        // Counts trailing "[]" pairs. For example, "int[][]" gives 2.
        while (end >= 2 && name.startsWith("[]", end - 2)) {
            dims++;
            end -= 2;
        }

        return dims;
    }

    /**
     * Returns the element type of this array type, or null if this is not an array.
     */
    public Type getComponent() {
        if (!isArray())
            return null;

        try {
            return get(clazz.getComponentType());
        }
        catch (NotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true if a value of the given type may be stored where this type is expected.
     */
    public boolean isAssignableFrom(Type type) {
        if (this == type)
            return true;

        // The null constant fits any reference, including arrays and multi types.
        if (type == UNINIT)
            return isReference();

        // Specials and primitives fit only an equal type. There is no widening here, so INTEGER is
        // not assignable from BYTE.
        if (isSpecial() || type.isSpecial() || !isReference() || !type.isReference())
            return equals(type);

        // Subclasses such as MultiType decide for themselves.
        if (type.getClass() != Type.class)
            return type.isAssignableTo(this);

        // A class-less target cannot take a plain class value here.
        if (clazz == null)
            return false;

        try {
            return type.clazz.subtypeOf(clazz);
        }
        catch (NotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns true if a value of this type may be stored where the given type is expected.
     */
    public boolean isAssignableTo(Type type) {
        // A value fits a multi type only if it fits every one of its interfaces.
        if (type instanceof MultiType) {
            for (CtClass c: ((MultiType)type).getInterfaces())
                if (!isAssignableTo(get(c)))
                    return false;

            return true;
        }

        // Dimensions must match, and the root element types must fit.
        if (type instanceof MultiArrayType)
            return getDimensions() == type.getDimensions()
                   && getRootComponent(this).isAssignableTo(getRootComponent(type));

        return type.isAssignableFrom(this);
    }

    /**
     * Returns the type of a slot that receives a value of this type on one path and of the
     * given type on another. A null argument stands for no value yet and gives this type.
     * Values that have no common type give {@link #BOGUS}.
     */
    public Type merge(Type type) {
        // A null argument means the other path has no value yet. Returning this keeps identity
        // when nothing changes.
        if (type == null || type == this || equals(type))
            return this;

        // Specials other than the null constant merge only with themselves, which was caught
        // above.
        if (isSpecial() && this != UNINIT || type.isSpecial() && type != UNINIT)
            return BOGUS;

        // Primitives merge only with an equal type. For example, INTEGER with FLOAT gives BOGUS.
        if (!isReference() || !type.isReference())
            return BOGUS;

        if (this == UNINIT)
            return type;

        if (type == UNINIT)
            return this;

        return mergeReferences(this, type);
    }

    /**
     * Merges two different reference types, neither of them the null type.
     */
    private static Type mergeReferences(Type a, Type b) {
        // Reference arrays merge element by element. For example, String[] with Integer[] gives an
        // array of the merged element type. Primitive arrays fall through: int[] with long[] gives
        // the multi type {Cloneable, Serializable}.
        if (a.isArray() && b.isArray()) {
            Type ca = a.getComponent();
            Type cb = b.getComponent();
            if (ca.isReference() && cb.isReference())
                return arrayOf(ca.merge(cb));
        }

        try {
            // When one plain type extends the other, the wider one wins. For example, ArrayList
            // with List gives List.
            if (a.getClass() == Type.class && b.getClass() == Type.class) {
                if (b.clazz.subtypeOf(a.clazz))
                    return a;

                if (a.clazz.subtypeOf(b.clazz))
                    return b;
            }

            CtClass superclass = commonSuperclass(a, b);
            Map<String, CtClass> shared = interfacesOf(a);
            shared.keySet().retainAll(interfacesOf(b).keySet());
            // Merging a multi type with one of its own interfaces gives that interface.
            if (a instanceof MultiType && b.getClass() == Type.class && b.clazz.isInterface()
                && shared.containsKey(b.clazz.getName()))
                return b;

            if (b instanceof MultiType && a.getClass() == Type.class && a.clazz.isInterface()
                && shared.containsKey(a.clazz.getName()))
                return a;

            // A common class below Object wins over shared interfaces. For example, Integer with
            // Long gives Number.
            if (!eq(superclass, OBJECT.clazz) || shared.isEmpty())
                return get(superclass);

            List<CtClass> minimal = minimize(shared);
            if (minimal.size() == 1)
                return get(minimal.get(0));

            MultiType multi = new MultiType(minimal);
            // Returning an existing equal operand keeps identity, so repeated merges settle.
            return multi.equals(a) ? a : multi.equals(b) ? b : multi;
        }
        catch (NotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the array type whose elements have the given type.
     */
    private static Type arrayOf(Type component) {
        if (component instanceof MultiType)
            return new MultiArrayType((MultiType)component, 1);

        if (component instanceof MultiArrayType) {
            MultiArrayType m = (MultiArrayType)component;
            return new MultiArrayType((MultiType)getRootComponent(m), m.getDimensions() + 1);
        }

        CtClass c = component.clazz;
        try {
            // Array classes are looked up by name, such as "java.lang.String[]", in the element's
            // own pool.
            return get(c.getClassPool().get(arrayName(c.getName(), 1)));
        }
        catch (NotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the nearest class that both types extend. A multi type and an array only
     * extend java.lang.Object.
     */
    private static CtClass commonSuperclass(Type a, Type b) throws NotFoundException {
        // For this purpose an interface, a multi type or an array only extends Object.
        if (a.getClass() != Type.class || b.getClass() != Type.class
            || a.clazz.isInterface() || b.clazz.isInterface())
            return OBJECT.clazz;

        List<String> chain = new ArrayList<String>();
        // Collects a's chain, then takes the first class of b's chain found in it. For example,
        // Integer gives [Integer, Number, Object], and Long first hits Number.
        for (CtClass c = a.clazz; c != null; c = c.getSuperclass())
            chain.add(c.getName());

        for (CtClass c = b.clazz; c != null; c = c.getSuperclass())
            if (chain.contains(c.getName()))
                return c;

        return OBJECT.clazz;
    }

    /**
     * Returns every interface the type implements, directly or through its superclasses and
     * superinterfaces, by name. An interface type counts itself.
     */
    private static Map<String, CtClass> interfacesOf(Type t) throws NotFoundException {
        Map<String, CtClass> found = new LinkedHashMap<String, CtClass>();
        // Every array implements Cloneable and Serializable.
        if (t.isArray()) {
            addInterfaces(CLONEABLE.clazz, found);
            addInterfaces(SERIALIZABLE.clazz, found);
        }
        else if (t instanceof MultiType)
            for (CtClass c: ((MultiType)t).getInterfaces())
                addInterfaces(c, found);
        else if (t.clazz != null)
            for (CtClass c = t.clazz; c != null; c = c.getSuperclass())
                if (c.isInterface())
                    addInterfaces(c, found);
                else
                    for (CtClass i: c.getInterfaces())
                        addInterfaces(i, found);

        return found;
    }

    private static void addInterfaces(CtClass intf, Map<String, CtClass> found)
        throws NotFoundException
    {
        // A non-null result from put means the interface was already seen. This keeps diamond
        // hierarchies from being walked twice.
        if (found.put(intf.getName(), intf) == null)
            for (CtClass i: intf.getInterfaces())
                addInterfaces(i, found);
    }

    /**
     * Drops every interface that another one in the set already extends.
     */
    private static List<CtClass> minimize(Map<String, CtClass> interfaces)
        throws NotFoundException
    {
        List<CtClass> result = new ArrayList<CtClass>();
        for (CtClass c: interfaces.values()) {
            boolean implied = false;
            for (CtClass other: interfaces.values())
                if (other != c && !eq(other, c) && other.subtypeOf(c)) {
                    implied = true;
                    break;
                }

            if (!implied)
                result.add(c);
        }

        return result;
    }

    /**
     * Returns true if both classes are null or both have the same name.
     */
    static boolean eq(CtClass a, CtClass b) {
        // Compared by name, so two CtClass objects for the same class count as equal.
        return a == b || a != null && b != null && a.getName().equals(b.getName());
    }

    /**
     * Returns the name of the array type with the given element name and dimensions, such as
     * "java.lang.String[][]".
     */
    static String arrayName(String component, int dims) {
        StringBuilder sb = new StringBuilder(component);
        for (int i = 0; i < dims; i++)
            sb.append("[]");

        return sb.toString();
    }

    /**
     * Strips every array dimension from the type; a type that is not an array comes back as it
     * is.
     */
    static Type getRootComponent(Type type) {
        while (type.isArray())
            type = type.getComponent();

        return type;
    }

    @Override
    public int hashCode() {
        // Matches equals: specials hash by label, classes by name.
        return special != null ? special.hashCode() : clazz == null ? 0 : clazz.getName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;

        // Only plain Type instances compare here. Subclasses define their own equality.
        if (o == null || o.getClass() != Type.class || getClass() != Type.class)
            return false;

        Type t = (Type)o;
        return special == null && t.special == null && eq(clazz, t.clazz);
    }

    @Override
    public String toString() {
        if (special != null)
            return special;

        return clazz == null ? "?" : clazz.getName();
    }
}
