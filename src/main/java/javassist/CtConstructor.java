package javassist;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

/**
 * A constructor or the class initializer (static initializer) of a class.
 *
 * @see CtClass#getDeclaredConstructors()
 * @see CtNewConstructor
 */
public final class CtConstructor extends CtBehavior {
    /**
     * Makes a view over a method_info of the given class.
     */
    protected CtConstructor(MethodInfo minfo, CtClass declaring) {
        super(declaring, minfo);
    }

    /**
     * Makes a public constructor without a body. Give it a body with
     * {@link #setBody(String)} before adding it to a class.
     *
     * @param parameters    the parameter types (none if null).
     * @param declaring     the class that the constructor is going to be added to.
     */
    public CtConstructor(CtClass[] parameters, CtClass declaring) {
        this((MethodInfo) null, declaring);
        ConstPool cp = declaring.getClassFile2().getConstPool();
        String desc = Descriptor.ofConstructor(parameters);
        methodInfo = new MethodInfo(cp, MethodInfo.nameInit, desc);
        setModifiers(Modifier.PUBLIC);
    }

    /**
     * Makes a copy of <code>src</code> for the class <code>declaring</code>. Class names in
     * the copy are replaced by the map; the class of <code>src</code> becomes
     * <code>declaring</code>, and the super constructor call goes to the superclass of
     * <code>declaring</code>.
     *
     * @param map       the map of class names, or null.
     */
    public CtConstructor(CtConstructor src, CtClass declaring, ClassMap map)
            throws CannotCompileException {
        this((MethodInfo) null, declaring);
        CtMethod helper = new CtMethod(null, declaring);
        helper.copy(src, true, map);
        methodInfo = helper.getMethodInfo2();
    }

    /**
     * Returns true if this is a constructor.
     */
    public boolean isConstructor() {
        return methodInfo.isConstructor();
    }

    /**
     * Returns true if this is the class initializer.
     */
    public boolean isClassInitializer() {
        return methodInfo.isStaticInitializer();
    }

    /**
     * Returns the name of the class (of the class initializer: <code>"&lt;clinit&gt;"</code>).
     */
    @Override
    public String getName() {
        if (methodInfo.isStaticInitializer())
            return MethodInfo.nameClinit;
        else
            return declaringClass.getSimpleName();
    }

    /**
     * Returns the name with the declaring class and the parameter types.
     */
    @Override
    public String getLongName() {
        return getDeclaringClass().getName()
               + (isConstructor() ? Descriptor.toString(getSignature())
                                  : ("." + MethodInfo.nameClinit + "()"));
    }

    /**
     * Returns true if the body only calls <code>super()</code> (a constructor) or does
     * nothing (the class initializer).
     */
    @Override
    public boolean isEmpty() {
        CodeAttribute ca = getMethodInfo2().getCodeAttribute();
        if (ca == null)
            return false;

        ConstPool cp = getMethodInfo2().getConstPool();
        CodeIterator it = ca.iterator();
        try {
            int pos, desc;
            int op0 = it.byteAt(it.next());
            return op0 == Opcode.RETURN
                || (op0 == Opcode.ALOAD_0
                    && it.byteAt(pos = it.next()) == Opcode.INVOKESPECIAL
                    && (desc = cp.isConstructor(getSuperclassName(), it.u16bitAt(pos + 1))) != 0
                    && "()V".equals(cp.getUtf8Info(desc))
                    && it.byteAt(it.next()) == Opcode.RETURN
                    && !it.hasNext());
        }
        catch (BadBytecode e) {}
        return false;
    }

    private String getSuperclassName() {
        return declaringClass.getClassFile2().getSuperclass();
    }

    /**
     * Returns true if this constructor calls a constructor of the superclass (not
     * <code>this(...)</code>).
     */
    public boolean callsSuper() throws CannotCompileException {
        CodeAttribute codeAttr = methodInfo.getCodeAttribute();
        if (codeAttr != null) {
            CodeIterator it = codeAttr.iterator();
            try {
                int index = it.skipSuperConstructor();
                return index >= 0;
            }
            catch (BadBytecode e) {
                throw new CannotCompileException(e);
            }
        }

        return false;
    }

    /**
     * Sets the body, given as Java source text. With null, the body only calls
     * <code>super()</code> (or does nothing, for the class initializer).
     */
    @Override
    public void setBody(String src) throws CannotCompileException {
        if (src == null) {
            if (isClassInitializer())
                src = ";";
            else
                src = "super();";
        }

        super.setBody(src);
    }

    /**
     * Replaces the body by a copy of the body of <code>src</code>. Class names are replaced
     * by the map, and the class of <code>src</code> becomes the declaring class.
     */
    public void setBody(CtConstructor src, ClassMap map) throws CannotCompileException {
        setBody0(src.declaringClass, src.methodInfo, declaringClass, methodInfo, map);
    }
}
