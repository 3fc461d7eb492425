package javassist;

/**
 * The modifiers of classes and members, with the values the class file format uses
 * (the same bits as <code>java.lang.reflect.Modifier</code>).
 *
 * @see CtClass#getModifiers()
 */
public class Modifier {
    /** The <code>public</code> modifier. */
    public static final int PUBLIC = 0x0001;
    /** The <code>private</code> modifier. */
    public static final int PRIVATE = 0x0002;
    /** The <code>protected</code> modifier. */
    public static final int PROTECTED = 0x0004;
    /** The <code>static</code> modifier. */
    public static final int STATIC = 0x0008;
    /** The <code>final</code> modifier. */
    public static final int FINAL = 0x0010;
    /** The <code>synchronized</code> modifier. */
    public static final int SYNCHRONIZED = 0x0020;
    /** The <code>volatile</code> modifier. */
    public static final int VOLATILE = 0x0040;
    /** The <code>transient</code> modifier. */
    public static final int TRANSIENT = 0x0080;
    /** The <code>native</code> modifier. */
    public static final int NATIVE = 0x0100;
    /** The bit of an interface. */
    public static final int INTERFACE = 0x0200;
    /** The <code>abstract</code> modifier. */
    public static final int ABSTRACT = 0x0400;
    /** The <code>strictfp</code> modifier. */
    public static final int STRICT = 0x0800;

    /** Returns true if the modifiers include <code>public</code>. */
    public static boolean isPublic(int mod) {
        return (mod & PUBLIC) != 0;
    }

    /** Returns true if the modifiers include <code>private</code>. */
    public static boolean isPrivate(int mod) {
        return (mod & PRIVATE) != 0;
    }

    /** Returns true if the modifiers include <code>protected</code>. */
    public static boolean isProtected(int mod) {
        return (mod & PROTECTED) != 0;
    }

    /** Returns true if none of <code>public</code>, <code>private</code> and
     * <code>protected</code> is set (package access). */
    public static boolean isPackage(int mod) {
        // Package access has none of the three access bits. For example, 0x0008 (static only) is
        // package access, and so is 0.
        return (mod & (PUBLIC | PRIVATE | PROTECTED)) == 0;
    }

    /** Returns true if the modifiers include <code>static</code>. */
    public static boolean isStatic(int mod) {
        return (mod & STATIC) != 0;
    }

    /** Returns true if the modifiers include <code>final</code>. */
    public static boolean isFinal(int mod) {
        return (mod & FINAL) != 0;
    }

    /** Returns true if the modifiers include <code>transient</code>. */
    public static boolean isTransient(int mod) {
        return (mod & TRANSIENT) != 0;
    }

    /** Returns true if the modifiers include <code>native</code>. */
    public static boolean isNative(int mod) {
        return (mod & NATIVE) != 0;
    }

    /** Returns true if the modifiers include the interface bit. */
    public static boolean isInterface(int mod) {
        // 0x0200 has no keyword of its own, but toString prints it as "interface".
        return (mod & INTERFACE) != 0;
    }

    /** Returns true if the modifiers include <code>abstract</code>. */
    public static boolean isAbstract(int mod) {
        return (mod & ABSTRACT) != 0;
    }

    /** Sets <code>public</code> and clears <code>private</code> and <code>protected</code>. */
    public static int setPublic(int mod) {
        // Clears private and protected so at most one access bit remains. For example, 0x000C
        // (protected static) becomes 0x0009.
        return (mod & ~(PRIVATE | PROTECTED)) | PUBLIC;
    }

    /**
     * Returns the modifiers as Java source text, such as <code>"public static final"</code>.
     */
    public static String toString(int mod) {
        // The bits are the same as java.lang.reflect.Modifier's, so its text is used, in its
        // keyword order. 0x0040 always prints as "volatile", even for a method.
        return java.lang.reflect.Modifier.toString(mod);
    }
}
