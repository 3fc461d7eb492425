package javassist.bytecode;

/**
 * Access flag bit values as stored in class files, with a few helpers that change them.
 */
public class AccessFlag {
    /** Bit for public access. */
    public static final int PUBLIC = 0x0001;

    /** Bit for private access. */
    public static final int PRIVATE = 0x0002;

    /** Bit for protected access. */
    public static final int PROTECTED = 0x0004;

    /** Bit for a static member. */
    public static final int STATIC = 0x0008;

    /** Bit marking a compiler-made bridge method. */
    public static final int BRIDGE = 0x0040;

    /** Bit marking an interface. */
    public static final int INTERFACE = 0x0200;

    /** Bit marking an abstract class or method. */
    public static final int ABSTRACT = 0x0400;

    /** Bit marking a member the compiler made up. */
    public static final int SYNTHETIC = 0x1000;

    /** Bit that a class (not an interface) carries in its own flags. */
    public static final int SUPER = 0x0020;

    /**
     * Makes the flags private: sets the private bit and clears the public and protected bits.
     */
    public static int setPrivate(int accflags) {
        // For example, 0x0009 (public static) becomes 0x000A (private static).
        return (accflags & ~(PROTECTED | PUBLIC)) | PRIVATE;
    }

    /**
     * Returns <code>accflags</code> with the bits of <code>clearBit</code> turned off.
     */
    public static int clear(int accflags, int clearBit) {
        // For example, clear(0x0409, ABSTRACT) gives 0x0009.
        return accflags & ~clearBit;
    }

    /**
     * Turns modifier bits into access flag bits. Both use the same bit values, so the value comes
     * back unchanged.
     *
     * @param modifier  modifier bits
     */
    public static int of(int modifier) {
        // Bits whose meaning depends on the member kind also pass through, such as 0x0040:
        // volatile for a field, bridge for a method.
        return modifier;
    }

    /**
     * Turns access flag bits into modifier bits. Both use the same bit values, so the value comes
     * back unchanged.
     *
     * @param accflags  access flag bits
     */
    public static int toModifier(int accflags) {
        return accflags;
    }
}
