package javassist;

import java.util.Arrays;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodInfo;
import javassist.convert.TransformAccessArrayField;
import javassist.convert.TransformAfter;
import javassist.convert.TransformBefore;
import javassist.convert.TransformNew;
import javassist.convert.TransformNewClass;
import javassist.convert.TransformReadField;
import javassist.convert.TransformWriteField;
import javassist.convert.Transformer;

/**
 * Simple translator of method bodies: it redirects object creation, field reads, array
 * accesses and method calls. Each call of a <code>replace</code>/<code>insert</code> method
 * adds one rewriting step; {@link CtClass#instrument(CodeConverter)} or
 * {@link CtBehavior#instrument(CodeConverter)} applies all the steps.
 *
 * <pre>
 * CodeConverter conv = new CodeConverter();
 * conv.replaceNew(point, factory, "make");
 * cc.instrument(conv);
 * </pre>
 */
public class CodeConverter {
    /** The chain of transformers, the last added first. */
    protected Transformer transformers = null;

    /**
     * Makes a converter that changes nothing yet.
     */
    public CodeConverter() {}

    /**
     * Turns every creation of a <code>newClass</code> into a call to a static method:
     * <code>new NewClass(args)</code> becomes <code>calledClass.calledMethod(args)</code>. The
     * static method takes the constructor's parameters and returns a
     * <code>newClass</code>.
     *
     * @param newClass      the class whose creation is redirected.
     * @param calledClass   the class declaring the static method.
     * @param calledMethod  the name of the static method.
     */
    public void replaceNew(CtClass newClass, CtClass calledClass, String calledMethod) {
        // Each new transformer wraps the chain so far and becomes its head, so the step added last
        // runs first at each instruction.
        transformers = new TransformNew(transformers, newClass.getName(),
                                        calledClass.getName(), calledMethod);
    }

    /**
     * Makes every <code>new oldClass(args)</code> create a <code>newClass</code> instead,
     * with the constructor of the same descriptor.
     *
     * @param oldClass      the class whose creation is redirected.
     * @param newClass      the class created instead.
     */
    public void replaceNew(CtClass oldClass, CtClass newClass) {
        transformers = new TransformNewClass(transformers, oldClass.getName(),
                                             newClass.getName());
    }

    /**
     * Turns every read of the field into a call to a static method. The method takes the
     * object whose field is read (null for a static field, passed as
     * <code>java.lang.Object</code> then) and returns the field's type.
     *
     * @param field         the field whose reads are redirected.
     * @param calledClass   the class declaring the static method.
     * @param calledMethod  the name of the static method.
     */
    public void replaceFieldRead(CtField field, CtClass calledClass, String calledMethod) {
        transformers = new TransformReadField(transformers, field, calledClass.getName(),
                                              calledMethod);
    }

    /**
     * Turns every write of the field into a call to a static method. The method takes the
     * object whose field is written (null for a static field, passed as
     * <code>java.lang.Object</code> then) and the new value, and returns void.
     *
     * @param field         the field whose writes are redirected.
     * @param calledClass   the class declaring the static method.
     * @param calledMethod  the name of the static method.
     */
    public void replaceFieldWrite(CtField field, CtClass calledClass, String calledMethod) {
        transformers = new TransformWriteField(transformers, field, calledClass.getName(),
                                               calledMethod);
    }

    /**
     * Turns every array element read and write into a call to a static method of
     * <code>calledClass</code>. A read method takes the array (as
     * <code>java.lang.Object</code>) and the index and returns the element; a write method
     * also takes the new value and returns void. <code>names</code> gives the method names.
     *
     * @param calledClass   the class declaring the static methods.
     * @param names         the names of the static methods, by element type.
     */
    public void replaceArrayAccess(CtClass calledClass, ArrayAccessReplacementMethodNames names)
        throws NotFoundException
    {
        // The constructor may throw NotFoundException, which is passed on unchanged.
        transformers = new TransformAccessArrayField(transformers, calledClass.getName(), names);
    }

    /**
     * Inserts a call to <code>beforeMethod</code> before every call to
     * <code>origMethod</code>. <code>beforeMethod</code> is static, returns void and takes the
     * target object (unless <code>origMethod</code> is static) followed by the arguments of
     * <code>origMethod</code>.
     *
     * @param origMethod    the method whose calls are found.
     * @param beforeMethod  the method called before them.
     * @throws CannotCompileException if <code>beforeMethod</code> does not have those
     *                                parameters or is not static.
     */
    public void insertBeforeMethod(CtMethod origMethod, CtMethod beforeMethod)
        throws CannotCompileException
    {
        insertMethod(origMethod, beforeMethod, false);
    }

    /**
     * Inserts a call to <code>afterMethod</code> after every call to <code>origMethod</code>.
     * <code>afterMethod</code> takes the same parameters as for
     * {@link #insertBeforeMethod(CtMethod, CtMethod)}.
     *
     * @param origMethod    the method whose calls are found.
     * @param afterMethod   the method called after them.
     * @throws CannotCompileException if <code>afterMethod</code> does not have those
     *                                parameters or is not static.
     */
    public void insertAfterMethod(CtMethod origMethod, CtMethod afterMethod)
        throws CannotCompileException
    {
        insertMethod(origMethod, afterMethod, true);
    }

    private void insertMethod(CtMethod origMethod, CtMethod newMethod, boolean after)
        throws CannotCompileException
    {
        try {
            // A NotFoundException while the method types are resolved is wrapped, so callers see
            // only CannotCompileException.
            transformers = after ? new TransformAfter(transformers, origMethod, newMethod)
                                 : new TransformBefore(transformers, origMethod, newMethod);
        }
        catch (NotFoundException e) {
            throw new CannotCompileException(e);
        }
    }

    /**
     * Runs the chain of transformers over the code of a method, then mends the maximum
     * stack depth and locals and rebuilds the stack map.
     *
     * @param clazz     the class declaring the method.
     * @param minfo     the method.
     * @param cp        the constant pool of the class.
     */
    protected void doit(CtClass clazz, MethodInfo minfo, ConstPool cp)
        throws CannotCompileException
    {
        CodeAttribute codeAttr = minfo.getCodeAttribute();
        // A method without code, such as an abstract or native one, and an empty converter are
        // left alone.
        if (codeAttr == null || transformers == null)
            return;

        // The code is copied because the transformers edit it in place, and the comparison below
        // needs the original bytes.
        byte[] oldCode = codeAttr.getCode().clone();
        Transformer t;
        int locals = 0;
        int stack = 0;
        try {
            // Every transformer is set up for this method before any instruction is visited.
            for (t = transformers; t != null; t = t.getNext())
                t.initialize(cp, clazz, minfo);

            CodeIterator iterator = codeAttr.iterator();
            while (iterator.hasNext()) {
                int pos = iterator.next();
                // Each transformer works from the position returned by the one before it, so code
                // one inserts shifts where the next one looks.
                for (t = transformers; t != null; t = t.getNext())
                    pos = t.transform(clazz, pos, iterator, cp);
            }

            for (t = transformers; t != null; t = t.getNext()) {
                // The largest need of any one transformer is added, not the sum of them all.
                locals = Math.max(locals, t.extraLocals());
                stack = Math.max(stack, t.extraStack());
            }

            // Unchanged code keeps its max values and stack map as they are.
            if (Arrays.equals(oldCode, codeAttr.getCode()))
                return;     // nothing was changed

            codeAttr.setMaxLocals(codeAttr.getMaxLocals() + locals);
            // The computed depth may exceed the old maximum plus the extra, so the larger value is
            // kept.
            codeAttr.setMaxStack(Math.max(codeAttr.getMaxStack() + stack,
                                          codeAttr.computeMaxStack()));
            // Rewritten code no longer matches the old stack map, so it is rebuilt.
            minfo.rebuildStackMapIf6(clazz.getClassPool(), clazz.getClassFile2());
        }
        catch (BadBytecode e) {
            throw new CannotCompileException(e.getMessage(), e);
        }
        finally {
            // Cleanup runs even after a failure or the early return when nothing changed.
            for (t = transformers; t != null; t = t.getNext())
                t.clean();
        }
    }

    /**
     * The names of the static methods that replace array element reads and writes; see
     * {@link CodeConverter#replaceArrayAccess(CtClass, ArrayAccessReplacementMethodNames)}.
     * Reads take <code>(Object array, int index)</code> and return the element; writes take
     * <code>(Object array, int index, value)</code> and return void.
     */
    public interface ArrayAccessReplacementMethodNames {
        /** Returns the name of the method replacing a byte or boolean element read. */
        String byteOrBooleanRead();

        /** Returns the name of the method replacing a byte or boolean element write. */
        String byteOrBooleanWrite();

        /** Returns the name of the method replacing a char element read. */
        String charRead();

        /** Returns the name of the method replacing a char element write. */
        String charWrite();

        /** Returns the name of the method replacing a double element read. */
        String doubleRead();

        /** Returns the name of the method replacing a double element write. */
        String doubleWrite();

        /** Returns the name of the method replacing a float element read. */
        String floatRead();

        /** Returns the name of the method replacing a float element write. */
        String floatWrite();

        /** Returns the name of the method replacing an int element read. */
        String intRead();

        /** Returns the name of the method replacing an int element write. */
        String intWrite();

        /** Returns the name of the method replacing a long element read. */
        String longRead();

        /** Returns the name of the method replacing a long element write. */
        String longWrite();

        /** Returns the name of the method replacing an object element read. */
        String objectRead();

        /** Returns the name of the method replacing an object element write. */
        String objectWrite();

        /** Returns the name of the method replacing a short element read. */
        String shortRead();

        /** Returns the name of the method replacing a short element write. */
        String shortWrite();
    }
}
