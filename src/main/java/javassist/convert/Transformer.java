package javassist.convert;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ConstPool;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

/**
 * One rewriting step of a {@link javassist.CodeConverter}. Transformers form a chain; for each
 * method, the converter initializes every transformer, hands each instruction to every
 * transformer in turn through {@link #transform}, then asks for the locals and stack the
 * rewritten code needs and calls {@link #clean()}.
 */
public abstract class Transformer implements Opcode {
    /**
     * Null ends the chain. Each transformer sees every instruction after the one before it in the
     * chain.
     */
    private Transformer next;

    /**
     * Makes a transformer followed by <code>t</code> in the chain.
     *
     * @param t     the next transformer, or null.
     */
    public Transformer(Transformer t) {
        // The chain is fixed at construction; there is no setter.
        next = t;
    }

    /**
     * Returns the next transformer in the chain, or null.
     */
    public Transformer getNext() {
        return next;
    }

    /**
     * Called before the code attribute of a method is transformed.
     * The default implementation does nothing.
     *
     * @param cp        the constant pool of the class.
     * @param attr      the code attribute.
     */
    public void initialize(ConstPool cp, CodeAttribute attr) {}

    /**
     * Called before a method is transformed.
     * The default implementation calls {@link #initialize(ConstPool, CodeAttribute)}.
     *
     * @param cp        the constant pool of the class.
     * @param clazz     the class declaring the method.
     * @param minfo     the method.
     */
    public void initialize(ConstPool cp, CtClass clazz, MethodInfo minfo)
        throws CannotCompileException
    {
        // Passes the method's code attribute, which is null for a method without code. A subclass
        // that needs the class or the method itself overrides this form instead.
        initialize(cp, minfo.getCodeAttribute());
    }

    /**
     * Called after a method was transformed, to drop what belongs to that method.
     * The default implementation does nothing.
     */
    public void clean() {}

    /**
     * Transforms the instruction at <code>pos</code>, if it is one this transformer changes.
     *
     * @param clazz     the class declaring the method.
     * @param pos       the position of the instruction.
     * @param it        the iterator over the code; it has just returned <code>pos</code>.
     * @param cp        the constant pool of the class.
     * @return the position of the instruction that the next transformer should look at.
     */
    public abstract int transform(CtClass clazz, int pos, CodeIterator it, ConstPool cp)
        throws CannotCompileException, BadBytecode;

    /**
     * Returns the number of local variables that the rewritten code needs beyond the
     * method's own.
     */
    public int extraLocals() { return 0; }

    /**
     * Returns the operand stack depth that the rewritten code needs beyond the method's own.
     */
    public int extraStack() { return 0; }
}
