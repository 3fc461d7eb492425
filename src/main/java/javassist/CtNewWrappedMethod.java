package javassist;

import java.util.Map;

import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.ConstPool;
import javassist.bytecode.DuplicateMemberException;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.bytecode.SyntheticAttribute;

/**
 * Builds methods whose body passes the arguments, as an <code>Object[]</code>, to a copy of
 * another method (see {@link CtNewMethod#wrapped}).
 */
class CtNewWrappedMethod {
    /**
     * The names of the private copies are this prefix followed by a number from the class; a
     * number already in use is skipped.
     */
    private static final String wrappedBodyPrefix = "wrappedBody$";

    /**
     * Makes the wrapping method. See {@link CtNewMethod#wrapped}.
     */
    public static CtMethod wrapped(CtClass returnType, String mname,
                                   CtClass[] parameterTypes, CtClass[] exceptionTypes,
                                   CtMethod body, CtMethod.ConstParameter constParam,
                                   CtClass declaring) throws CannotCompileException {
        CtMethod mt = new CtMethod(returnType, mname, parameterTypes, declaring);
        // The wrapper gets a body here, so abstract is dropped. The static bit of the body carries
        // over, so the wrapper is static exactly when the body is.
        mt.setModifiers(body.getModifiers() & ~Modifier.ABSTRACT);
        try {
            mt.setExceptionTypes(exceptionTypes);
        }
        catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }

        Bytecode code = makeBody(declaring, declaring.getClassFile2(), body, parameterTypes,
                                 returnType, constParam);
        MethodInfo minfo = mt.getMethodInfo2();
        minfo.setCodeAttribute(code.toCodeAttribute());
        return mt;
    }

    /**
     * Makes the code of a wrapping method.
     */
    static Bytecode makeBody(CtClass clazz, ClassFile classfile, CtMethod wrappedBody,
                             CtClass[] parameters, CtClass returnType,
                             CtMethod.ConstParameter cparam)
            throws CannotCompileException {
        // The wrapper took the body's modifiers, so this flag also tells whether the wrapper has a
        // this in local 0.
        boolean isStatic = Modifier.isStatic(wrappedBody.getModifiers());
        // Max stack and max locals start at zero and are set below, once the code is known.
        Bytecode code = new Bytecode(classfile.getConstPool(), 0, 0);
        int stacksize = makeBody0(clazz, classfile, wrappedBody, isStatic, parameters,
                                  returnType, cparam, code);
        code.setMaxStack(stacksize);
        // The locals cover this (unless static) and the parameter words. Nothing else is stored in
        // a local.
        code.setMaxLocals(isStatic, parameters, 0);
        return code;
    }

    /**
     * Appends to <code>code</code> the call of the copy of <code>wrappedBody</code> (added to
     * <code>clazz</code> if not yet there) with the argument array and the constant, and the
     * return of its result converted to <code>returnType</code>.
     *
     * @param isStatic      true if the method being made is static (no <code>this</code>).
     * @return the stack words the code needs.
     */
    protected static int makeBody0(CtClass clazz, ClassFile classfile,
                                   CtMethod wrappedBody, boolean isStatic,
                                   CtClass[] parameters, CtClass returnType,
                                   CtMethod.ConstParameter cparam, Bytecode code)
            throws CannotCompileException {
        // Only a CtClassType keeps the record of copied bodies that copyBodyInto needs.
        if (!(clazz instanceof CtClassType))
            throw new CannotCompileException("cannot add a method to " + clazz.getName());

        // this goes below the array so that the call to an instance copy has its receiver.
        if (!isStatic)
            code.addAload(0);

        // Parameters start at local 1 after this, or at local 0 in a static method.
        int stacksize = compileParameterList(code, parameters, (isStatic ? 0 : 1));
        int stacksize2;
        String desc;
        if (cparam == null) {
            stacksize2 = 0;
            // Without a constant nothing more is pushed, and the body must match the default
            // descriptor. A constant is pushed after the array, and its type becomes part of the
            // descriptor.
            desc = CtMethod.ConstParameter.defaultDescriptor();
        }
        else {
            stacksize2 = cparam.compile(code);
            desc = cparam.descriptor();
        }

        // The check comes before the copy, so a body with the wrong signature is never added to
        // the class.
        checkSignature(wrappedBody, desc);

        String bodyname;
        try {
            bodyname = copyBodyInto((CtClassType) clazz, classfile, wrappedBody);
        }
        catch (BadBytecode e) {
            throw new CannotCompileException(e);
        }

        // The copy is private, so an instance copy is called with invokespecial rather than
        // invokevirtual.
        if (Modifier.isStatic(wrappedBody.getModifiers()))
            code.addInvokestatic(Bytecode.THIS, bodyname, desc);
        else
            code.addInvokespecial(Bytecode.THIS, bodyname, desc);

        compileReturn(code, returnType);

        // this (if any), the argument array and the constant
        if (stacksize < stacksize2 + 2)
            stacksize = stacksize2 + 2;

        // compileParameterList always counts a receiver word, so for a static call this may be one
        // word more than needed.
        return stacksize;
    }

    private static void checkSignature(CtMethod wrappedBody, String descriptor)
            throws CannotCompileException {
        // Descriptors are compared as exact strings, so no widening is allowed: the parameters and
        // the result must be exactly those of the descriptor.
        if (!descriptor.equals(wrappedBody.getMethodInfo2().getDescriptor()))
            throw new CannotCompileException("the wrapped body has the wrong parameters or result: "
                    + wrappedBody.getDeclaringClass().getName() + '.'
                    + wrappedBody.getName());
    }

    /**
     * Adds a private copy of <code>src</code> to the class, once per class and source, and
     * returns its name.
     */
    private static String copyBodyInto(CtClassType clazz, ClassFile classfile, CtMethod src)
            throws BadBytecode, CannotCompileException {
        Map<CtMethod, String> bodies = clazz.wrappedBodies();
        // Copies are recorded per source method, so wrapping the same body twice in one class
        // reuses one copy.
        String bodyname = bodies.get(src);
        if (bodyname == null) {
            // Skips numbers whose names already belong to a method of the class file.
            do {
                bodyname = wrappedBodyPrefix + clazz.nextBodyNumber();
            } while (classfile.getMethod(bodyname) != null);

            ClassMap map = new ClassMap();
            // References to the body's declaring class in the copied code are changed to this
            // class.
            map.put(src.getDeclaringClass().getName(), clazz.getName());
            ConstPool cp = classfile.getConstPool();
            MethodInfo body;
            try {
                // Failures while copying the method come as unchecked exceptions and are turned
                // into CannotCompileException.
                body = new MethodInfo(cp, bodyname, src.getMethodInfo2(), map);
            }
            catch (RuntimeException e) {
                throw new CannotCompileException(e);
            }

            int acc = body.getAccessFlags();
            // The copy is made private so it can be called only from this class; the abstract bit
            // is cleared.
            body.setAccessFlags(AccessFlag.setPrivate(acc) & ~AccessFlag.ABSTRACT);
            // Marked synthetic because the copy has no counterpart in source.
            body.addAttribute(new SyntheticAttribute(cp));
            try {
                classfile.addMethod(body);
            }
            catch (DuplicateMemberException e) {
                throw new CannotCompileException(e);
            }

            // Recorded only after the method has been added, so a failed add leaves no entry
            // naming a missing method.
            bodies.put(src, bodyname);
        }

        return bodyname;
    }

    /**
     * Appends code that makes an <code>Object[]</code> of the parameters, which are in the
     * local variables from <code>regno</code>; primitive values are wrapped
     * (<code>Integer.valueOf</code> and so on).
     *
     * @return the stack words needed, counting one more word for an object below the array
     *         (the receiver of the call that takes it).
     */
    static int compileParameterList(Bytecode code, CtClass[] params, int regno) {
        // A null parameter list gives an empty array.
        int n = params == null ? 0 : params.length;
        code.addIconst(n);
        code.addOpcode(Opcode.ANEWARRAY);
        code.addIndex(code.getConstPool().addClassInfo("java.lang.Object"));
        int stacksize = 1;
        for (int i = 0; i < n; ++i) {
            code.addOpcode(Opcode.DUP);
            code.addIconst(i);
            CtClass type = params[i];
            int size;
            if (type.isPrimitive()) {
                CtPrimitiveType pt = (CtPrimitiveType) type;
                String wrapper = pt.getWrapperName();
                // addLoad returns the words the value takes: 2 for long and double, 1 otherwise.
                // The next parameter's local moves on by that much.
                size = code.addLoad(regno, type);
                // Boxes the value; for int the descriptor is "(I)Ljava/lang/Integer;".
                code.addInvokestatic(wrapper, "valueOf",
                        "(" + pt.getDescriptor() + ")L" + wrapper.replace('.', '/') + ";");
            }
            else {
                code.addAload(regno);
                size = 1;
            }

            regno += size;
            code.addOpcode(Opcode.AASTORE);
            // The stack peaks at the array, its copy, the index and the value: 3 + size. A long
            // gives 5, and a reference or int gives 4.
            if (stacksize < 3 + size)
                stacksize = 3 + size;
        }

        // The extra word is for the receiver, which may lie below the array.
        return stacksize + 1;
    }

    /**
     * Appends code that converts the <code>Object</code> on the stack to the type and
     * returns it (or drops it for void).
     */
    private static void compileReturn(Bytecode code, CtClass type) {
        if (type.isPrimitive()) {
            CtPrimitiveType pt = (CtPrimitiveType) type;
            if (pt != CtClass.voidType) {
                String wrapper = pt.getWrapperName();
                // The body returns Object, so it is cast to the wrapper and then unboxed. For int
                // this is checkcast Integer, intValue and ireturn. An object of another type
                // causes a ClassCastException at run time.
                code.addCheckcast(wrapper);
                code.addInvokevirtual(wrapper, pt.getGetMethodName(),
                                      pt.getGetMethodDescriptor());
                code.addOpcode(pt.getReturnOp());
            }
            else {
                // A void method drops the body's result.
                code.addOpcode(Opcode.POP);
                code.addOpcode(Opcode.RETURN);
            }
        }
        else {
            code.addCheckcast(type);
            code.addOpcode(Opcode.ARETURN);
        }
    }
}
