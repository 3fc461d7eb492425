package javassist;

/**
 * A field, method or constructor of a class.
 */
public abstract class CtMember {
    /** The class that declares this member. */
    protected CtClass declaringClass;

    /**
     * Makes a member of the given class.
     */
    protected CtMember(CtClass clazz) {
        declaringClass = clazz;
    }

    /**
     * Returns the class that declares this member.
     */
    public CtClass getDeclaringClass() {
        return declaringClass;
    }

    /**
     * Returns a string showing the declaring class and the member.
     */
    @Override
    public String toString() {
        // The result has the form class-name@hex-hash[modifiers name signature].
        StringBuffer buffer = new StringBuffer(getClass().getName());
        buffer.append('@');
        buffer.append(Integer.toHexString(hashCode()));
        buffer.append('[');
        buffer.append(Modifier.toString(getModifiers()));
        extendToString(buffer);
        buffer.append(']');
        return buffer.toString();
    }

    /**
     * Appends the name and the type of this member to the buffer of {@link #toString()}.
     */
    protected void extendToString(StringBuffer buffer) {
        // Subclasses override this to show other details of the member.
        buffer.append(' ');
        buffer.append(getName());
        buffer.append(' ');
        buffer.append(getSignature());
    }

    /**
     * Returns the modifiers (see {@link Modifier}).
     */
    public abstract int getModifiers();
    /**
     * Returns the name.
     */
    public abstract String getName();

    /**
     * Returns the descriptor of the type (of a field) or of the parameters and result (of a
     * method or constructor).
     */
    public abstract String getSignature();
}
