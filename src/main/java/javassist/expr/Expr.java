package javassist.expr;

import java.util.ArrayList;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.ExceptionsAttribute;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

/**
 * An expression found in a method body: the instruction at a code position together with the
 * method and class that hold it. {@link ExprEditor} hands one to the user for each expression it
 * meets; calling {@link #replace(String)} rewrites the code in place.
 */
public abstract class Expr implements Opcode {
    /** Position of the instruction in the code array. */
    int currentPos;
    /** Iterator over the code of {@link #thisMethod}; edits go through it. */
    CodeIterator iterator;
    /** The class that declares the method holding this expression. */
    CtClass thisClass;
    /** The method holding this expression. */
    MethodInfo thisMethod;
    /** Set once the code was changed for this expression. */
    boolean edited;
    /** Locals and operand stack that the code put in by an edit needs. */
    int maxLocals, maxStack;

    /**
     * Makes an expression for the instruction at <code>pos</code>.
     *
     * @param pos           the position of the instruction.
     * @param i             the iterator over the method's code.
     * @param declaring     the class declaring the method.
     * @param m             the method holding the instruction.
     */
    protected Expr(int pos, CodeIterator i, CtClass declaring, MethodInfo m) {
        currentPos = pos;
        iterator = i;
        thisClass = declaring;
        thisMethod = m;
    }

    /**
     * Returns the constant pool of the enclosing class.
     */
    protected final ConstPool getConstPool() {
        return thisMethod.getConstPool();
    }

    /**
     * Returns true if the enclosing method is static.
     */
    protected final boolean withinStatic() {
        return (thisMethod.getAccessFlags() & AccessFlag.STATIC) != 0;
    }

    /**
     * Returns the method or constructor that holds this expression.
     */
    public CtBehavior where() {
        // Matched by identity first, since the MethodInfo is normally the one a behavior of this
        // class holds.
        CtBehavior[] behaviors = thisClass.getDeclaredBehaviors();
        for (CtBehavior b : behaviors)
            if (b.getMethodInfo2() == thisMethod)
                return b;

        // The static initializer is checked on its own here.
        CtConstructor init = thisClass.getClassInitializer();
        if (init != null && init.getMethodInfo2() == thisMethod)
            return init;

        // The MethodInfo may have been replaced; fall back on name and descriptor.
        for (CtBehavior b : behaviors) {
            MethodInfo mi = b.getMethodInfo2();
            if (mi.getName().equals(thisMethod.getName())
                    && mi.getDescriptor().equals(thisMethod.getDescriptor()))
                return b;
        }

        // Reached when neither identity nor name and descriptor find the method.
        throw new RuntimeException(thisClass.getName() + " no longer has "
                                   + thisMethod.getName());
    }

    /**
     * Returns the source line number of this expression, or a negative value if it is unknown.
     */
    public int getLineNumber() {
        return thisMethod.getLineNumber(currentPos);
    }

    /**
     * Returns the source file holding this expression, or null if it is unknown.
     */
    public String getFileName() {
        ClassFile cf = thisClass.getClassFile2();
        if (cf == null)
            return null;
        else
            return cf.getSourceFile();
    }

    /**
     * Returns the exceptions that this expression may throw: the types caught by the
     * try-catch blocks around it and the types the enclosing method declares to throw.
     */
    public CtClass[] mayThrow() {
        ClassPool pool = thisClass.getClassPool();
        ConstPool cp = thisMethod.getConstPool();
        List<CtClass> list = new ArrayList<CtClass>();
        try {
            CodeAttribute ca = thisMethod.getCodeAttribute();
            ExceptionTable et = ca.getExceptionTable();
            int pos = currentPos;
            int n = et.size();
            for (int i = 0; i < n; i++)
                if (et.startPc(i) <= pos && pos < et.endPc(i)) {
                    int t = et.catchType(i);
                    // Catch type 0 is a catch-all handler, as for finally, and names no class.
                    if (t > 0)
                        addClass(list, pool.get(cp.getClassInfo(t)));
                }
        }
        catch (NotFoundException e) {
            // a caught type that cannot be found is left out
        }

        ExceptionsAttribute ea = thisMethod.getExceptionsAttribute();
        if (ea != null) {
            String[] exceptions = ea.getExceptions();
            if (exceptions != null)
                for (String name : exceptions)
                    try {
                        // Each declared name is looked up on its own, so one that cannot be found
                        // does not drop the others.
                        addClass(list, pool.get(name));
                    }
                    catch (NotFoundException e) {
                        // left out as above
                    }
        }

        return list.toArray(new CtClass[list.size()]);
    }

    private static void addClass(List<CtClass> list, CtClass c) {
        // Keeps a type that is both caught and declared from appearing twice.
        if (!list.contains(c))
            list.add(c);
    }

    /**
     * Checks that a replacement statement stores the value of the expression in
     * <code>$_</code> when the expression has a value.
     *
     * @param retType   the type of the expression's value.
     * @param prog      the replacement source text.
     * @return true if the source mentions <code>$_</code>.
     * @throws CannotCompileException if the value is needed but never stored.
     */
    static boolean checkResultValue(CtClass retType, String prog)
        throws CannotCompileException
    {
        // This is a plain text search, so "$_" inside a string literal or a comment also counts.
        boolean hasIt = prog.indexOf("$_") >= 0;
        if (!hasIt && retType != CtClass.voidType)
            throw new CannotCompileException("the replacement must assign $_");

        return hasIt;
    }

    /**
     * Emits code that pops the operands of the expression into local variables. The
     * parameters go to the variables from <code>regno + 1</code> on, in order, and the
     * target object to <code>regno</code>; for a static call, <code>regno</code> gets null.
     *
     * @param params        the types of the operands on the stack, the last on top.
     * @param isStaticCall  true if there is no target object below the operands.
     * @param regno         the first local variable to use.
     * @param bytecode      where the code is emitted.
     */
    static void storeStack(CtClass[] params, boolean isStaticCall, int regno,
                           Bytecode bytecode)
    {
        int n = params.length;
        int[] slots = new int[n];
        // regno holds the target, so parameters start at regno + 1. Example: params (int, long)
        // and regno 5 put the int in 6 and the long in 7 and 8, and var ends at 9.
        int var = regno + 1;
        for (int i = 0; i < n; i++) {
            slots[i] = var;
            var += (params[i] == CtClass.longType || params[i] == CtClass.doubleType) ? 2 : 1;
        }

        // The last operand is on top of the stack, so the stores run from last to first. The
        // target is stored after all of them.
        for (int i = n - 1; i >= 0; i--)
            bytecode.addStore(slots[i], params[i]);

        // With no target on the stack, null is pushed so regno is still assigned.
        if (isStaticCall)
            bytecode.addOpcode(ACONST_NULL);

        bytecode.addAstore(regno);
        // Only raised, so a larger need already set on the bytecode is kept.
        if (bytecode.getMaxLocals() < var)
            bytecode.setMaxLocals(var);
    }

    /**
     * Replaces the <code>size</code> bytes of code at <code>pos</code> with the given code,
     * making room for it if it is longer, and records the locals and stack it needs.
     *
     * @param pos       the position of the replaced instruction.
     * @param bytecode  the new code; its exception table is added too.
     * @param size      the length of the replaced instruction.
     */
    protected void replace0(int pos, Bytecode bytecode, int size) throws BadBytecode {
        byte[] code = bytecode.get();
        edited = true;
        int gap = code.length - size;
        // The old bytes become NOPs first, so when the new code is shorter, what is left of the
        // old instruction does nothing.
        for (int i = 0; i < size; i++)
            iterator.writeByte(NOP, pos + i);

        // With false, a branch to pos lands at the start of the gap, that is on the new code. The
        // returned position is where the new code is written.
        if (gap > 0)
            pos = iterator.insertGapAt(pos, gap, false).position;

        iterator.write(code, pos);
        // The new entries go to the front of the table, ahead of enclosing handlers, with their
        // positions shifted by pos.
        iterator.insert(bytecode.getExceptionTable(), pos);
        // Only the last edit's needs are kept here; doit takes the maximum over all expressions.
        maxLocals = bytecode.getMaxLocals();
        maxStack = bytecode.getMaxStack();
    }

    /**
     * Replaces this expression with the bytecode compiled from the given statement.
     *
     * @param statement     a Java statement or a block.
     */
    public abstract void replace(String statement) throws CannotCompileException;
}
