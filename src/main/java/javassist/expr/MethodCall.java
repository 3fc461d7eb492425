package javassist.expr;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.MethodInfo;
import javassist.compiler.CompileError;
import javassist.compiler.Javac;

/**
 * A call of a method (<code>invokevirtual</code>, <code>invokespecial</code>,
 * <code>invokestatic</code> or <code>invokeinterface</code>) found by an {@link ExprEditor}.
 */
public class MethodCall extends Expr {
    /**
     * Made by {@link ExprEditor} for the call at <code>pos</code>.
     */
    protected MethodCall(int pos, CodeIterator i, CtClass declaring, MethodInfo m) {
        super(pos, i, declaring, m);
    }

    /** Index of the Methodref or InterfaceMethodref the call names. */
    private int getMemberIndex() {
        // The method index sits in the two bytes after the opcode for all four invoke opcodes; for
        // invokeinterface the count and zero bytes come after it.
        return iterator.u16bitAt(currentPos + 1);
    }

    private int getNameAndType(ConstPool cp) {
        return cp.getMemberNameAndType(getMemberIndex());
    }

    /**
     * Returns the class of the target object, the class named by the call.
     */
    protected CtClass getCtClass() throws NotFoundException {
        return thisClass.getClassPool().get(getClassName());
    }

    /**
     * Returns the name of the class named by the call. For a call on an array, it is the
     * array type's name, such as <code>java.lang.String[]</code>.
     */
    public String getClassName() {
        ConstPool cp = getConstPool();
        String cname = cp.getClassInfo(cp.getMemberClass(getMemberIndex()));
        // An array class entry holds a descriptor such as "[Ljava/lang/String;", not a dotted
        // name, so it is converted to "java.lang.String[]" before the class pool sees it.
        if (cname.charAt(0) == '[')
            cname = Descriptor.toClassName(Descriptor.toJvmName(cname));

        return cname;
    }

    /**
     * Returns the name of the called method.
     */
    public String getMethodName() {
        ConstPool cp = getConstPool();
        return cp.getUtf8Info(cp.getNameAndTypeName(getNameAndType(cp)));
    }

    /**
     * Returns the called method.
     */
    public CtMethod getMethod() throws NotFoundException {
        return getCtClass().getMethod(getMethodName(), getSignature());
    }

    /**
     * Returns the method descriptor of the called method, such as
     * <code>(Ljava/lang/String;)I</code>.
     */
    public String getSignature() {
        ConstPool cp = getConstPool();
        return cp.getUtf8Info(cp.getNameAndTypeDescriptor(getNameAndType(cp)));
    }

    /**
     * Returns true if the call is an <code>invokespecial</code> of a method of another class
     * than the enclosing one, that is, a call through <code>super</code>.
     */
    public boolean isSuper() {
        // An invokespecial that names the enclosing class itself, such as a call of its own
        // private method, is not a super call.
        return iterator.byteAt(currentPos) == INVOKESPECIAL
               && !where().getDeclaringClass().getName().equals(getClassName());
    }

    /**
     * Replaces the call with the bytecode compiled from the given statement.
     * <code>$0</code> is the target object (null for a static method), <code>$1</code>...
     * the arguments, <code>$_</code> the result and <code>$proceed</code> the original
     * method.
     *
     * @param statement     a Java statement or a block.
     */
    @Override
    public void replace(String statement) throws CannotCompileException {
        thisClass.getClassFile();   // checks that the class may be modified
        ConstPool constPool = getConstPool();
        int pos = currentPos;
        int index = getMemberIndex();
        int c = iterator.byteAt(pos);
        int opcodeSize;
        // replace0 overwrites exactly opcodeSize bytes. invokeinterface takes five (opcode, index,
        // count, zero); the other three take three.
        if (c == INVOKEINTERFACE)
            opcodeSize = 5;
        else if (c == INVOKESTATIC || c == INVOKESPECIAL || c == INVOKEVIRTUAL)
            opcodeSize = 3;
        else
            throw new CannotCompileException("the instruction here calls no method");

        // The raw class entry is used here, unlike in getClassName, so an array target keeps its
        // descriptor form.
        String classname = constPool.getClassInfo(constPool.getMemberClass(index));
        String methodname = getMethodName();
        String signature = getSignature();
        Javac jc = new Javac(thisClass);
        ClassPool cp = thisClass.getClassPool();
        CodeAttribute ca = iterator.get();
        try {
            CtClass[] params = Descriptor.getParameterTypes(signature, cp);
            CtClass retType = Descriptor.getReturnType(signature, cp);
            // The target and arguments go into new locals starting at the current max_locals, so
            // the caller's own variables are not overwritten.
            int paramVar = ca.getMaxLocals();
            jc.recordParams(classname, params, true, paramVar, withinStatic());
            int retVar = jc.recordReturnType(retType, true);
            if (c == INVOKESTATIC)
                jc.recordStaticProceed(classname, methodname);
            else if (c == INVOKESPECIAL)
                jc.recordSpecialProceed("$0", classname, methodname, signature, index);
            else
                jc.recordProceed("$0", methodname);

            checkResultValue(retType, statement);
            Bytecode bytecode = jc.getBytecode();
            // The target and arguments are still on the operand stack at this point. storeStack
            // pops them into the locals named $0, $1 and so on. For invokestatic there is no
            // target to pop.
            storeStack(params, c == INVOKESTATIC, paramVar, bytecode);
            jc.recordLocalVariables(ca, pos);
            // $_ starts as the zero of its type, so it has a value even if the statement never
            // assigns it.
            if (retType != CtClass.voidType) {
                bytecode.addConstZero(retType);
                bytecode.addStore(retVar, retType);
            }

            jc.compileStmnt(statement);
            // The final value of $_ is pushed back, so the operand stack ends as it would after
            // the original call.
            if (retType != CtClass.voidType)
                bytecode.addLoad(retVar, retType);

            replace0(pos, bytecode, opcodeSize);
        }
        catch (CompileError e) { throw new CannotCompileException(e); }
        catch (NotFoundException e) { throw new CannotCompileException(e); }
        catch (BadBytecode e) { throw new CannotCompileException("damaged code", e); }
    }
}
