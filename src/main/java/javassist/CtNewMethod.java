package javassist;

import javassist.bytecode.AccessFlag;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;

/**
 * Factory methods for making methods.
 *
 * @see CtClass#addMethod(CtMethod)
 */
public class CtNewMethod {
    /**
     * Compiles a method declared in Java source text, such as
     * <code>"public int twice(int x) { return x * 2; }"</code>, for the class
     * <code>declaring</code>.
     */
    public static CtMethod make(String src, CtClass declaring) throws CannotCompileException {
        // A Javac bound to declaring resolves names in the source against that class.
        Javac compiler = new Javac(declaring);
        try {
            CtMember obj = compiler.compile(src);
            if (obj instanceof CtMethod)
                return (CtMethod) obj;
        }
        catch (CompileError e) {
            throw new CannotCompileException(e);
        }

        // Reached when the source compiles to something other than a method.
        throw new CannotCompileException("the source does not declare a method");
    }

    /**
     * Makes a public method that returns the value of the field (a static method for a
     * static field). The method is made for the class that declares the field.
     */
    public static CtMethod getter(String methodName, CtField field)
            throws CannotCompileException {
        FieldInfo finfo = field.getFieldInfo2();
        String fieldType = finfo.getDescriptor();
        String desc = "()" + fieldType;
        // The method shares the field's constant pool, so it belongs in the class that declares
        // the field, which is the class given to it below.
        ConstPool cp = finfo.getConstPool();
        MethodInfo minfo = new MethodInfo(cp, methodName, desc);
        minfo.setAccessFlags(AccessFlag.PUBLIC);

        // A max stack of 2 holds a long or double value; the single local is the slot of this,
        // which a static getter leaves unused.
        Bytecode code = new Bytecode(cp, 2, 1);
        try {
            String fieldName = finfo.getName();
            // An instance field needs this as the receiver. A static field is read without one, so
            // the getter must itself be static.
            if ((finfo.getAccessFlags() & AccessFlag.STATIC) == 0) {
                code.addAload(0);
                code.addGetfield(Bytecode.THIS, fieldName, fieldType);
            }
            else {
                code.addGetstatic(Bytecode.THIS, fieldName, fieldType);
                // setAccessFlags replaces the flags set earlier, so PUBLIC has to be given again
                // here.
                minfo.setAccessFlags(AccessFlag.PUBLIC | AccessFlag.STATIC);
            }

            // The return instruction follows the field type, which must be found through the class
            // pool; a failure there becomes a CannotCompileException.
            code.addReturn(field.getType());
        }
        catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }

        minfo.setCodeAttribute(code.toCodeAttribute());
        CtClass cc = field.getDeclaringClass();
        return new CtMethod(minfo, cc);
    }

    /**
     * Makes a method whose body calls a copy of <code>body</code>, added to the class as a
     * private method. <code>body</code> must take an <code>Object[]</code> (the arguments of
     * the made method, primitive values wrapped) and, if <code>constParam</code> is given,
     * the constant; it returns an <code>Object</code>, which the made method unwraps or casts
     * to its result type. The made method gets the modifiers of <code>body</code> (without
     * <code>abstract</code>); a static <code>body</code> is called as a static method.
     *
     * @param exceptionTypes    the exceptions it throws, or null.
     * @param constParam        the constant, or null.
     */
    public static CtMethod wrapped(CtClass returnType, String mname,
                                   CtClass[] parameterTypes, CtClass[] exceptionTypes,
                                   CtMethod body, CtMethod.ConstParameter constParam,
                                   CtClass declaring) throws CannotCompileException {
        return CtNewWrappedMethod.wrapped(returnType, mname, parameterTypes, exceptionTypes,
                                          body, constParam, declaring);
    }
}
