package javassist.bytecode;

/**
 * A support class providing static methods and constants for access modifiers such as public,
 * private, ... The constants are the <code>access_flags</code> values of the class file format.
 */
public class AccessFlag {
    /** <code>ACC_PUBLIC</code> */
    public static final int PUBLIC = 0x0001;

    /** <code>ACC_PRIVATE</code> */
    public static final int PRIVATE = 0x0002;

    /** <code>ACC_PROTECTED</code> */
    public static final int PROTECTED = 0x0004;

    /** <code>ACC_STATIC</code> */
    public static final int STATIC = 0x0008;

    /** <code>ACC_FINAL</code> */
    public static final int FINAL = 0x0010;

    /** <code>ACC_SYNCHRONIZED</code> */
    public static final int SYNCHRONIZED = 0x0020;

    /** <code>ACC_VOLATILE</code> */
    public static final int VOLATILE = 0x0040;

    /** The flag of a bridge method */
    public static final int BRIDGE = 0x0040;

    /** <code>ACC_TRANSIENT</code> */
    public static final int TRANSIENT = 0x0080;

    /** The flag of a method with variable arguments */
    public static final int VARARGS = 0x0080;

    /** <code>ACC_NATIVE</code> */
    public static final int NATIVE = 0x0100;

    /** <code>ACC_INTERFACE</code> */
    public static final int INTERFACE = 0x0200;

    /** <code>ACC_ABSTRACT</code> */
    public static final int ABSTRACT = 0x0400;

    /** <code>ACC_STRICT</code> */
    public static final int STRICT = 0x0800;

    /** <code>ACC_SYNTHETIC</code> */
    public static final int SYNTHETIC = 0x1000;

    /** <code>ACC_ANNOTATION</code> */
    public static final int ANNOTATION = 0x2000;

    /** <code>ACC_ENUM</code> */
    public static final int ENUM = 0x4000;

    /** <code>ACC_MANDATED</code> */
    public static final int MANDATED = 0x8000;

    /** The flag of the <code>ACC_SUPER</code> flag of a class file */
    public static final int SUPER = 0x0020;

    /**
     * Turns the public bit on. The protected and private bits are cleared.
     */
    public static int setPublic(int accflags) {
        return (accflags & ~(PRIVATE | PROTECTED)) | PUBLIC;
    }

    /**
     * Turns the protected bit on. The public and private bits are cleared.
     */
    public static int setProtected(int accflags) {
        return (accflags & ~(PRIVATE | PUBLIC)) | PROTECTED;
    }

    /**
     * Turns the private bit on. The public and protected bits are cleared.
     */
    public static int setPrivate(int accflags) {
        return (accflags & ~(PROTECTED | PUBLIC)) | PRIVATE;
    }

    /**
     * Clears the public, protected, and private bits.
     */
    public static int setPackage(int accflags) {
        return accflags & ~(PROTECTED | PUBLIC | PRIVATE);
    }

    /**
     * Returns true if the access flags include the public bit.
     */
    public static boolean isPublic(int accflags) {
        return (accflags & PUBLIC) != 0;
    }

    /**
     * Returns true if the access flags include the protected bit.
     */
    public static boolean isProtected(int accflags) {
        return (accflags & PROTECTED) != 0;
    }

    /**
     * Returns true if the access flags include the private bit.
     */
    public static boolean isPrivate(int accflags) {
        return (accflags & PRIVATE) != 0;
    }

    /**
     * Returns true if the access flags include neither public, protected, or private.
     */
    public static boolean isPackage(int accflags) {
        return (accflags & (PROTECTED | PUBLIC | PRIVATE)) == 0;
    }

    /**
     * Clears a specified bit in <code>accflags</code>.
     */
    public static int clear(int accflags, int clearBit) {
        return accflags & ~clearBit;
    }

    /**
     * Converts a javassist.Modifier into a javassist.bytecode.AccessFlag. The modifier
     * constants have the values of the access flags, so the bits are kept as they are.
     *
     * @param modifier          javassist.Modifier
     */
    public static int of(int modifier) {
        return modifier;
    }

    /**
     * Converts a javassist.bytecode.AccessFlag into a javassist.Modifier. The bits are kept as
     * they are.
     *
     * @param accflags          javassist.bytecode.Accessflag
     */
    public static int toModifier(int accflags) {
        return accflags;
    }
}
