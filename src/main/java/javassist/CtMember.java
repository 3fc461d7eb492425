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
     * Returns true if this member can be reached from code in the given class.
     */
    public boolean visibleFrom(CtClass clazz) {
        int mod = getModifiers();
        if (Modifier.isPublic(mod))
            return true;
        else if (Modifier.isPrivate(mod))
            return clazz == declaringClass;
        else {
            String declName = declaringClass.getPackageName();
            String fromName = clazz.getPackageName();
            boolean visible;
            if (declName == null)
                visible = fromName == null;
            else
                visible = declName.equals(fromName);

            if (!visible && Modifier.isProtected(mod))
                return clazz.subclassOf(declaringClass);

            return visible;
        }
    }

    /**
     * Returns a string showing the declaring class and the member.
     */
    @Override
    public String toString() {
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
    protected abstract void extendToString(StringBuffer buffer);

    /**
     * Returns the modifiers (see {@link Modifier}).
     */
    public abstract int getModifiers();

    /**
     * Sets the modifiers (see {@link Modifier}).
     */
    public abstract void setModifiers(int mod);

    /**
     * Returns the name.
     */
    public abstract String getName();

    /**
     * Returns the descriptor of the type (of a field) or of the parameters and result (of a
     * method or constructor).
     */
    public abstract String getSignature();

    /**
     * Returns the generic signature from the Signature attribute, or null.
     */
    public abstract String getGenericSignature();

    /**
     * Returns the bytes of the attribute of that name, or null.
     */
    public abstract byte[] getAttribute(String name);

    /**
     * Adds an attribute with the given name and bytes, replacing one of the same name.
     */
    public abstract void setAttribute(String name, byte[] data);
}
