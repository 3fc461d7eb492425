package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * A float or double literal.
 */
public class DoubleConst extends ASTree {
    private static final long serialVersionUID = 1L;

    /** The value. */
    protected double value;
    /** The token id: FloatConstant or DoubleConstant. */
    protected int type;

    /**
     * Makes a literal of the given token id.
     */
    public DoubleConst(double v, int tokenId) {
        value = v;
        // The token id, not the value, tells a float from a double literal; the value is held as a
        // double for both.
        type = tokenId;
    }

    /** Returns the value. */
    public double get() {
        return value;
    }

    /** Returns the token id of the literal. */
    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // Prints as a double even for a float literal, so the text does not show the token id.
        return Double.toString(value);
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atDoubleConst(this);
    }
}
