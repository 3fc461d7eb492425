package javassist.bytecode;

import javassist.CannotCompileException;

/**
 * Thrown when a field or method would be added to a class that already has one like it.
 *
 * @see ClassFile#addMethod(MethodInfo)
 * @see ClassFile#addField(FieldInfo)
 */
public class DuplicateMemberException extends CannotCompileException {
    /** Serialization version. */
    private static final long serialVersionUID = 1L;

    /**
     * Makes the exception with the given text.
     */
    public DuplicateMemberException(String msg) {
        // Passes the text on unchanged; anyone catching CannotCompileException also catches this
        // one.
        super(msg);
    }
}
