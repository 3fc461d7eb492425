package javassist;

/**
 * A primitive type (or <code>void</code>). Its instances are the constants of
 * {@link CtClass} such as {@link CtClass#intType}.
 */
public final class CtPrimitiveType extends CtClass {
    private char descriptor;
    private String wrapperName;
    private String getMethodName;
    private String mDescriptor;
    /**
     * The typed return opcode, such as ireturn for int. It is what compileReturn emits after
     * unwrapping.
     */
    private int returnOp;

    CtPrimitiveType(String name, char desc, String wrapper, String methodName,
                    String mDesc, int opcode) {
        // Package-private, so only this package makes instances. That is why code such as
        // compileReturn can compare them with == (as for void).
        super(name);
        descriptor = desc;
        wrapperName = wrapper;
        getMethodName = methodName;
        mDescriptor = mDesc;
        returnOp = opcode;
    }

    /**
     * Returns true: this is a primitive type.
     */
    @Override
    public boolean isPrimitive() {
        // Callers rely on this to cast to CtPrimitiveType, as compileReturn does.
        return true;
    }

    /**
     * Returns <code>public final</code>, as reflection does for primitive types.
     */
    @Override
    public int getModifiers() {
        return Modifier.PUBLIC | Modifier.FINAL;
    }

    /**
     * Returns the descriptor character, such as 'I' for int.
     */
    public char getDescriptor() {
        return descriptor;
    }

    /**
     * Returns the name of the wrapper class, such as "java.lang.Integer".
     */
    public String getWrapperName() {
        return wrapperName;
    }

    /**
     * Returns the name of the wrapper's method that unwraps the value, such as
     * "intValue". Null for void.
     */
    public String getGetMethodName() {
        return getMethodName;
    }

    /**
     * Returns the descriptor of the unwrapping method, such as "()I". Null for void.
     */
    public String getGetMethodDescriptor() {
        return mDescriptor;
    }

    /**
     * Returns the opcode of the return instruction for this type.
     */
    public int getReturnOp() {
        return returnOp;
    }
}
