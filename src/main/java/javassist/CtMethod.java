package javassist;

import javassist.bytecode.Bytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;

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
        // The method_info starts as null because the descriptor must go into the declaring class's
        // constant pool; it is assigned two lines below.
        this(null, declaring);
        ConstPool cp = declaring.getClassFile2().getConstPool();
        String desc = Descriptor.ofMethod(returnType, parameters);
        methodInfo = new MethodInfo(cp, mname, desc);
        // ABSTRACT marks that there is no body yet.
        setModifiers(Modifier.PUBLIC | Modifier.ABSTRACT);
    }

    @Override
    public int hashCode() {
        // Built from the same string as equals, so equal methods have equal hash codes.
        return getStringRep().hashCode();
    }

    /**
     * Returns true if the other object is a method of a class of the same name with the same
     * name and descriptor.
     */
    @Override
    public boolean equals(Object obj) {
        // The CtClass objects are not compared, so methods of two same-named classes from
        // different pools are equal.
        return obj instanceof CtMethod
               && ((CtMethod) obj).getStringRep().equals(getStringRep());
    }

    final String getStringRep() {
        // For example "java.lang.String.length()I".
        return declaringClass.getName() + "." + methodInfo.getName() + methodInfo.getDescriptor();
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
         * Makes a <code>String</code> constant.
         */
        public static ConstParameter string(String s) {
            return new StringConstParameter(s);
        }

        /**
         * Package-private, so constants come only from the factory methods above.
         */
        ConstParameter() {}

        /**
         * Pushes the constant and returns the stack words it takes.
         */
        int compile(Bytecode code) throws CannotCompileException {
            // The base class stands for no constant: nothing is pushed and no stack words are
            // needed.
            return 0;
        }

        /**
         * Returns the descriptor of the called method: it takes the arguments and the
         * constant and returns an Object.
         */
        String descriptor() {
            // An int constant gives "([Ljava/lang/Object;I)Ljava/lang/Object;".
            return "([Ljava/lang/Object;" + typeDescriptor() + ")Ljava/lang/Object;";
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
            return "([Ljava/lang/Object;" + typeDescriptor() + ")V";
        }

        /**
         * Returns the descriptor of the constant's type, empty when there is no constant.
         */
        String typeDescriptor() {
            // Empty, so with no constant descriptor() equals defaultDescriptor() and
            // constDescriptor() equals defaultConstDescriptor().
            return "";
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
            // An int takes one stack word.
            return 1;
        }

        @Override
        String typeDescriptor() {
            return "I";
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
            // A String reference also takes one stack word.
            return 1;
        }

        @Override
        String typeDescriptor() {
            return "Ljava/lang/String;";
        }
    }
}
