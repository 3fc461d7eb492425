package javassist;

import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.ExceptionsAttribute;
import javassist.bytecode.MethodInfo;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;
import javassist.expr.ExprEditor;

/**
 * A method or constructor: the common part of {@link CtMethod} and {@link CtConstructor}.
 */
public abstract class CtBehavior extends CtMember {
    /** The method_info structure of this behavior. */
    protected MethodInfo methodInfo;

    /**
     * Makes a behavior of the given class over the given method_info.
     */
    protected CtBehavior(CtClass clazz, MethodInfo minfo) {
        super(clazz);
        methodInfo = minfo;
    }

    /**
     * Returns the method_info structure for changing it. The declaring class must not be
     * frozen.
     */
    public MethodInfo getMethodInfo() {
        // Handing out the structure counts as a change, so a frozen class is refused here.
        declaringClass.checkModify();
        return methodInfo;
    }

    /**
     * Returns the method_info structure, for reading only.
     */
    public MethodInfo getMethodInfo2() {
        // No frozen check is made; callers must not change the result.
        return methodInfo;
    }

    /**
     * Returns the modifiers (see {@link Modifier}).
     */
    @Override
    public int getModifiers() {
        return AccessFlag.toModifier(methodInfo.getAccessFlags());
    }

    /**
     * Sets the modifiers (see {@link Modifier}).
     */
    public void setModifiers(int mod) {
        declaringClass.checkModify();
        methodInfo.setAccessFlags(AccessFlag.of(mod));
    }

    /**
     * Returns the method descriptor, such as <code>"(I)V"</code>.
     */
    @Override
    public String getSignature() {
        return methodInfo.getDescriptor();
    }

    /**
     * Returns the parameter types.
     */
    public CtClass[] getParameterTypes() throws NotFoundException {
        return Descriptor.getParameterTypes(methodInfo.getDescriptor(),
                                            declaringClass.getClassPool());
    }

    /**
     * Returns the result type (void for a constructor).
     */
    CtClass getReturnType0() throws NotFoundException {
        return Descriptor.getReturnType(methodInfo.getDescriptor(),
                                        declaringClass.getClassPool());
    }

    /**
     * Returns the exceptions in the <code>throws</code> clause.
     */
    public CtClass[] getExceptionTypes() throws NotFoundException {
        String[] exceptions;
        ExceptionsAttribute ea = methodInfo.getExceptionsAttribute();
        if (ea == null)
            exceptions = null;
        else
            exceptions = ea.getExceptions();

        // With no exceptions attribute, null is passed on and an empty array comes back.
        return declaringClass.getClassPool().get(exceptions);
    }

    /**
     * Sets the exceptions in the <code>throws</code> clause (none if null or empty).
     */
    public void setExceptionTypes(CtClass[] types) throws NotFoundException {
        declaringClass.checkModify();
        // The attribute is removed rather than left empty.
        if (types == null || types.length == 0) {
            methodInfo.removeExceptionsAttribute();
            return;
        }

        String[] names = new String[types.length];
        for (int i = 0; i < types.length; i++)
            names[i] = types[i].getName();

        ExceptionsAttribute ea = methodInfo.getExceptionsAttribute();
        if (ea == null) {
            // A new attribute shares the method's constant pool, where the class names will be
            // entered.
            ea = new ExceptionsAttribute(methodInfo.getConstPool());
            methodInfo.setExceptionsAttribute(ea);
        }

        ea.setExceptions(names);
    }

    /**
     * Sets the body, given as Java source text: a block such as <code>"{ return $1; }"</code>
     * or a single statement. Within it, <code>$0</code>, <code>$1</code>, ... are this and the
     * parameters.
     *
     * @param src   the source text, or null for an empty body (constructors only call
     *              <code>super()</code>).
     */
    public void setBody(String src) throws CannotCompileException {
        setBody(src, null, null);
    }

    /**
     * Sets the body, given as Java source text. Within it, <code>$proceed</code> names
     * <code>delegateObj.delegateMethod</code>.
     */
    public void setBody(String src, String delegateObj, String delegateMethod)
            throws CannotCompileException {
        CtClass cc = declaringClass;
        cc.checkModify();
        try {
            Javac jv = new Javac(cc);
            // delegateObj is used only when delegateMethod is given.
            if (delegateMethod != null)
                jv.recordProceed(delegateObj, delegateMethod);

            Bytecode b = jv.compileBody(this, src);
            methodInfo.setCodeAttribute(b.toCodeAttribute());
            // A method that now has a body can no longer be abstract.
            methodInfo.setAccessFlags(methodInfo.getAccessFlags() & ~AccessFlag.ABSTRACT);
            // The new code needs a fresh stack map.
            methodInfo.rebuildStackMapIf6(cc.getClassPool(), cc.getClassFile2());
        }
        catch (CompileError e) {
            throw new CannotCompileException(e);
        }
        catch (BadBytecode e) {
            throw new CannotCompileException(e);
        }
    }

    /**
     * Changes the body by the converter.
     */
    public void instrument(CodeConverter converter) throws CannotCompileException {
        declaringClass.checkModify();
        // The converter writes its new entries into the method's own constant pool.
        ConstPool cp = methodInfo.getConstPool();
        converter.doit(getDeclaringClass(), methodInfo, cp);
    }

    /**
     * Changes the body by the editor.
     */
    public void instrument(ExprEditor editor) throws CannotCompileException {
        declaringClass.checkModify();
        editor.doit(declaringClass, methodInfo);
    }
}
