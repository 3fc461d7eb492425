package javassist.bytecode;

import javassist.CannotCompileException;

/**
 * An exception thrown when adding a duplicate member is requested.
 *
 * @see ClassFile#addMethod(MethodInfo)
 * @see ClassFile#addField(FieldInfo)
 */
public class DuplicateMemberException extends CannotCompileException {
    /** default serialVersionUID */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an exception with the given message.
     */
    public DuplicateMemberException(String msg) {
        super(msg);
    }
}
