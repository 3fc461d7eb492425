package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * An integer, long or character literal.
 */
public class IntConst extends ASTree {
    private static final long serialVersionUID = 1L;

    /** The value. */
    protected long value;
    /** The token id: IntConstant, LongConstant or CharConstant. */
    protected int type;

    /**
     * Makes a literal of the given token id.
     */
    public IntConst(long v, int tokenId) {
        value = v;
        // The value is held as a long for all three kinds; the token id tells them apart.
        type = tokenId;
    }

    /** Returns the value. */
    public long get() {
        return value;
    }

    /** Returns the token id of the literal. */
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // A character literal prints as its numeric code, so 'A' prints as 65.
        return Long.toString(value);
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atIntConst(this);
    }
}
