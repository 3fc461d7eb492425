package javassist.expr;

import java.util.ArrayList;
import java.util.List;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

/**
 * Visits the expressions of method bodies. For each method it walks the code and calls an
 * <code>edit()</code> method for every object creation, array creation, method call,
 * <code>super()</code>/<code>this()</code> call, <code>instanceof</code>, cast and exception
 * handler it finds. A subclass overrides the <code>edit()</code> methods it needs and may
 * replace the expression there; the default methods do nothing.
 *
 * <pre>
 * cc.instrument(new ExprEditor() {
 *     public void edit(MethodCall m) throws CannotCompileException {
 *         if (m.getMethodName().equals("log"))
 *             m.replace("{ if ($1 != null) $proceed($$); }");
 *     }
 * });
 * </pre>
 *
 * @see javassist.CtClass#instrument(ExprEditor)
 * @see javassist.CtBehavior#instrument(ExprEditor)
 */
public class ExprEditor {
    /**
     * Makes an editor; a subclass usually holds all the state it needs.
     */
    public ExprEditor() {}

    /** A <code>new</code> instruction whose constructor call has not been reached yet. */
    private static final class PendingNew {
        final int pos;
        final String type;

        PendingNew(int pos, String type) {
            this.pos = pos;
            this.type = type;
        }
    }

    /**
     * Walks the body of the given method and calls <code>edit()</code> for each expression.
     * After the edits, it updates the maximum stack depth and locals and rebuilds the stack
     * map.
     *
     * @param clazz     the class declaring the method.
     * @param minfo     the method.
     * @return true if the code was changed.
     */
    public boolean doit(CtClass clazz, MethodInfo minfo) throws CannotCompileException {
        CodeAttribute codeAttr = minfo.getCodeAttribute();
        // Abstract and native methods have no code, so there is nothing to edit.
        if (codeAttr == null)
            return false;

        CodeIterator iterator = codeAttr.iterator();
        ConstPool cp = minfo.getConstPool();
        // NEW instructions whose constructor call is still ahead, innermost last.
        List<PendingNew> pending = new ArrayList<PendingNew>();
        boolean edited = false;
        int maxLocals = 0;
        int maxStack = 0;
        try {
            while (iterator.hasNext()) {
                int pos = iterator.next();
                Expr expr = loopBody(pos, iterator, clazz, minfo, cp, pending);
                // Only an edited expression's needs count toward the new maxima.
                if (expr != null && expr.edited) {
                    edited = true;
                    maxLocals = Math.max(maxLocals, expr.maxLocals);
                    maxStack = Math.max(maxStack, expr.maxStack);
                }
            }
        }
        catch (BadBytecode e) {
            throw new CannotCompileException(e);
        }

        // Entries that the edits above add to the table are not handlers of the original code.
        ExceptionTable et = codeAttr.getExceptionTable();
        // n is read once, so entries that edit(h) adds in this loop are not visited either.
        int n = et.size();
        for (int i = 0; i < n; i++) {
            Handler h = new Handler(et, i, iterator, clazz, minfo);
            edit(h);
            if (h.edited) {
                edited = true;
                maxLocals = Math.max(maxLocals, h.maxLocals);
                maxStack = Math.max(maxStack, h.maxStack);
            }
        }

        if (edited) {
            // Only raised, since the method may already need more locals than any edit.
            if (codeAttr.getMaxLocals() < maxLocals)
                codeAttr.setMaxLocals(maxLocals);

            // The inserted code runs on top of at most the old maximum depth.
            codeAttr.setMaxStack(codeAttr.getMaxStack() + maxStack);
            try {
                // The edits shift code positions and change the stack, so the stack map frames are
                // rebuilt.
                minfo.rebuildStackMapIf6(clazz.getClassPool(), clazz.getClassFile2());
            }
            catch (BadBytecode e) {
                throw new CannotCompileException(e.getMessage(), e);
            }
        }

        return edited;
    }

    /**
     * Makes the expression for the instruction at <code>pos</code>, if it is one that is
     * edited, and passes it to <code>edit()</code>.
     */
    private Expr loopBody(int pos, CodeIterator iterator, CtClass clazz, MethodInfo minfo,
                          ConstPool cp, List<PendingNew> pending)
        throws CannotCompileException
    {
        int c = iterator.byteAt(pos);
        Expr expr = null;
        // Recorded now and reported later, together with this position, when its constructor call
        // is reached.
        if (c == Opcode.NEW) {
            pending.add(new PendingNew(pos, cp.getClassInfo(iterator.u16bitAt(pos + 1))));
        }
        else if (c == Opcode.INVOKESPECIAL && MethodInfo.nameInit.equals(cp.getUtf8Info(
                     cp.getNameAndTypeName(cp.getMemberNameAndType(iterator.u16bitAt(pos + 1)))))) {
            String cname = cp.getClassInfo(cp.getMemberClass(iterator.u16bitAt(pos + 1)));
            // Without a matching pending new, the call is treated as super() or this() in a
            // constructor. Anywhere else, no edit() is called for it.
            PendingNew newOp = takeNew(pending, cname);
            if (newOp != null) {
                NewExpr ne = new NewExpr(pos, iterator, clazz, minfo, cname, newOp.pos);
                edit(ne);
                expr = ne;
            }
            else if (minfo.isConstructor()) {
                ConstructorCall cc = new ConstructorCall(pos, iterator, clazz, minfo);
                edit(cc);
                expr = cc;
            }
        }
        else if (c == Opcode.INVOKESPECIAL || c == Opcode.INVOKEVIRTUAL
                 || c == Opcode.INVOKESTATIC || c == Opcode.INVOKEINTERFACE) {
            MethodCall mc = new MethodCall(pos, iterator, clazz, minfo);
            edit(mc);
            expr = mc;
        }
        else if (c == Opcode.NEWARRAY || c == Opcode.ANEWARRAY
                 || c == Opcode.MULTIANEWARRAY) {
            NewArray na = new NewArray(pos, iterator, clazz, minfo, c);
            edit(na);
            expr = na;
        }
        else if (c == Opcode.INSTANCEOF) {
            Instanceof io = new Instanceof(pos, iterator, clazz, minfo);
            edit(io);
            expr = io;
        }
        else if (c == Opcode.CHECKCAST) {
            Cast cast = new Cast(pos, iterator, clazz, minfo);
            edit(cast);
            expr = cast;
        }

        // Null when the instruction is not one that edit() is called for.
        return expr;
    }

    /**
     * Removes and returns the latest pending <code>new</code> of the given class: constructor
     * calls close the <code>new</code> instructions in the reverse order of their opening.
     */
    private static PendingNew takeNew(List<PendingNew> pending, String cname) {
        // Example: new A(new A()) runs NEW at p1, then NEW at p2. The inner <init> takes p2, and
        // the outer <init> then takes p1.
        for (int i = pending.size() - 1; i >= 0; i--)
            if (pending.get(i).type.equals(cname))
                return pending.remove(i);

        // No pending new of this class.
        return null;
    }

    /**
     * Called for each object creation (<code>new</code> with its constructor call).
     * Does nothing unless overridden.
     *
     * @param e         the creation.
     */
    public void edit(NewExpr e) throws CannotCompileException {}

    /**
     * Called for each array creation. Does nothing unless overridden.
     *
     * @param a         the creation.
     */
    public void edit(NewArray a) throws CannotCompileException {}

    /**
     * Called for each method call. Does nothing unless overridden.
     *
     * @param m         the call.
     */
    public void edit(MethodCall m) throws CannotCompileException {}

    /**
     * Called for each <code>super()</code> or <code>this()</code> call in a constructor.
     * Does nothing unless overridden.
     *
     * @param c         the call.
     */
    public void edit(ConstructorCall c) throws CannotCompileException {}

    /**
     * Called for each <code>instanceof</code> test. Does nothing unless overridden.
     *
     * @param i         the test.
     */
    public void edit(Instanceof i) throws CannotCompileException {}

    /**
     * Called for each cast (<code>checkcast</code>). Does nothing unless overridden.
     *
     * @param c         the cast.
     */
    public void edit(Cast c) throws CannotCompileException {}

    /**
     * Called for each exception handler. Does nothing unless overridden.
     *
     * @param h         the handler.
     */
    public void edit(Handler h) throws CannotCompileException {}
}
