package javassist;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

/**
 * A method of a class.
 *
 * @see CtClass#getDeclaredMethods()
 * @see CtNewMethod
 */
public final class CtMethod extends CtBehavior {
    /**
     * Makes a view over a method_info of the given class.
     */
    CtMethod(MethodInfo minfo, CtClass declaring) {
        super(declaring, minfo);
    }

    /**
     * Makes a public abstract method without a body. Give it a body with
     * {@link #setBody(String)} before adding it to a class that is not abstract.
     *
     * @param returnType    the result type.
     * @param mname         the name.
     * @param parameters    the parameter types (none if null).
     * @param declaring     the class that the method is going to be added to.
     */
    public CtMethod(CtClass returnType, String mname, CtClass[] parameters,
                    CtClass declaring) {
        this(null, declaring);
        ConstPool cp = declaring.getClassFile2().getConstPool();
        String desc = Descriptor.ofMethod(returnType, parameters);
        methodInfo = new MethodInfo(cp, mname, desc);
        setModifiers(Modifier.PUBLIC | Modifier.ABSTRACT);
    }

    /**
     * Makes a copy of <code>src</code> for the class <code>declaring</code>. Class names in
     * the copy are replaced by the map; the class of <code>src</code> and its superclass
     * become <code>declaring</code> and its superclass unless the map says otherwise.
     *
     * @param map       the map of class names, or null.
     */
    public CtMethod(CtMethod src, CtClass declaring, ClassMap map)
            throws CannotCompileException {
        this(null, declaring);
        copy(src, false, map);
    }

    /**
     * Copies the method_info of <code>src</code> into this behavior's class.
     */
    void copy(CtBehavior src, boolean isCons, ClassMap map) throws CannotCompileException {
        CtClass declaring = declaringClass;
        MethodInfo srcInfo = src.methodInfo;
        CtClass srcClass = src.getDeclaringClass();
        ConstPool cp = declaring.getClassFile2().getConstPool();

        map = new ClassMap(map);
        map.put(srcClass.getName(), declaring.getName());
        try {
            boolean patch = false;
            CtClass srcSuper = srcClass.getSuperclass();
            CtClass destSuper = declaring.getSuperclass();
            String destSuperName = null;
            if (srcSuper != null && destSuper != null) {
                String srcSuperName = srcSuper.getName();
                destSuperName = destSuper.getName();
                if (!srcSuperName.equals(destSuperName)) {
                    if (srcSuperName.equals("java.lang.Object"))
                        patch = true;
                    else
                        map.putIfNone(srcSuperName, destSuperName);
                }
            }

            methodInfo = new MethodInfo(cp, srcInfo.getName(), srcInfo, map);
            if (isCons && patch)
                methodInfo.setSuperclass(destSuperName);
        }
        catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
        catch (BadBytecode e) {
            throw new CannotCompileException(e);
        }
        catch (RuntimeException e) {
            throw new CannotCompileException(e);
        }
    }

    @Override
    public int hashCode() {
        return getStringRep().hashCode();
    }

    /**
     * Returns true if the other object is a method of a class of the same name with the same
     * name and descriptor.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof CtMethod
               && ((CtMethod) obj).getStringRep().equals(getStringRep());
    }

    final String getStringRep() {
        return declaringClass.getName() + "." + methodInfo.getName() + methodInfo.getDescriptor();
    }

    /**
     * Returns the name with the declaring class and the parameter types.
     */
    @Override
    public String getLongName() {
        return getDeclaringClass().getName() + "." + getName()
               + Descriptor.toString(getSignature());
    }

    /**
     * Returns the name.
     */
    @Override
    public String getName() {
        return methodInfo.getName();
    }

    /**
     * Renames this method.
     */
    public void setName(String newname) {
        declaringClass.checkModify();
        methodInfo.setName(newname);
    }

    /**
     * Returns the result type.
     */
    public CtClass getReturnType() throws NotFoundException {
        return getReturnType0();
    }

    /**
     * Returns true if the body is empty: it only returns (the default value for a method
     * returning a value is not counted as empty).
     */
    @Override
    public boolean isEmpty() {
        CodeAttribute ca = getMethodInfo2().getCodeAttribute();
        if (ca == null)
            return (getModifiers() & Modifier.ABSTRACT) != 0;

        byte[] code = ca.getCode();
        return code.length == 1 && (code[0] & 0xff) == Opcode.RETURN;
    }

    /**
     * Replaces the body by a copy of the body of <code>src</code>. Class names are replaced
     * by the map, and the class of <code>src</code> becomes the declaring class.
     *
     * @param map   the map of class names, or null.
     */
    public void setBody(CtMethod src, ClassMap map) throws CannotCompileException {
        setBody0(src.declaringClass, src.methodInfo, declaringClass, methodInfo, map);
    }

    /**
     * A constant passed, besides the argument array, to the method that a wrapped method
     * calls. See {@link CtNewMethod#wrapped}.
     */
    public static class ConstParameter {
        /**
         * Makes an <code>int</code> constant.
         */
        public static ConstParameter integer(int i) {
            return new IntConstParameter(i);
        }

        /**
         * Makes a <code>long</code> constant.
         */
        public static ConstParameter integer(long i) {
            return new LongConstParameter(i);
        }

        /**
         * Makes a <code>String</code> constant.
         */
        public static ConstParameter string(String s) {
            return new StringConstParameter(s);
        }

        ConstParameter() {}

        /**
         * Pushes the constant and returns the stack words it takes.
         */
        int compile(Bytecode code) throws CannotCompileException {
            return 0;
        }

        /**
         * Returns the descriptor of the called method: it takes the arguments and the
         * constant and returns an Object.
         */
        String descriptor() {
            return defaultDescriptor();
        }

        /**
         * Returns the descriptor of the called method when there is no constant.
         */
        static String defaultDescriptor() {
            return "([Ljava/lang/Object;)Ljava/lang/Object;";
        }

        /**
         * Returns the descriptor of the super constructor that a wrapped constructor calls:
         * it takes the arguments and the constant.
         */
        String constDescriptor() {
            return defaultConstDescriptor();
        }

        /**
         * Returns the descriptor of that super constructor when there is no constant.
         */
        static String defaultConstDescriptor() {
            return "([Ljava/lang/Object;)V";
        }
    }

    static class IntConstParameter extends ConstParameter {
        int param;

        IntConstParameter(int i) {
            param = i;
        }

        @Override
        int compile(Bytecode code) throws CannotCompileException {
            code.addIconst(param);
            return 1;
        }

        @Override
        String descriptor() {
            return "([Ljava/lang/Object;I)Ljava/lang/Object;";
        }

        @Override
        String constDescriptor() {
            return "([Ljava/lang/Object;I)V";
        }
    }

    static class LongConstParameter extends ConstParameter {
        long param;

        LongConstParameter(long l) {
            param = l;
        }

        @Override
        int compile(Bytecode code) throws CannotCompileException {
            code.addLdc2w(param);
            return 2;
        }

        @Override
        String descriptor() {
            return "([Ljava/lang/Object;J)Ljava/lang/Object;";
        }

        @Override
        String constDescriptor() {
            return "([Ljava/lang/Object;J)V";
        }
    }

    static class StringConstParameter extends ConstParameter {
        String param;

        StringConstParameter(String s) {
            param = s;
        }

        @Override
        int compile(Bytecode code) throws CannotCompileException {
            code.addLdc(param);
            return 1;
        }

        @Override
        String descriptor() {
            return "([Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
        }

        @Override
        String constDescriptor() {
            return "([Ljava/lang/Object;Ljava/lang/String;)V";
        }
    }
}
