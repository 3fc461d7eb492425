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

    /** The flag of a bridge method */
    public static final int BRIDGE = 0x0040;

    /** <code>ACC_INTERFACE</code> */
    public static final int INTERFACE = 0x0200;

    /** <code>ACC_ABSTRACT</code> */
    public static final int ABSTRACT = 0x0400;

    /** <code>ACC_SYNTHETIC</code> */
    public static final int SYNTHETIC = 0x1000;

    /** The flag of the <code>ACC_SUPER</code> flag of a class file */
    public static final int SUPER = 0x0020;

    /**
     * Turns the private bit on. The public and protected bits are cleared.
     */
    public static int setPrivate(int accflags) {
        return (accflags & ~(PROTECTED | PUBLIC)) | PRIVATE;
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
