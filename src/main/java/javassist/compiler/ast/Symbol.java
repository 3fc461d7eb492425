package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * An identifier.
 */
public class Symbol extends ASTree {
    private static final long serialVersionUID = 1L;

    /** The name. */
    protected String identifier;

    /**
     * Makes a symbol with the given name.
     */
    public Symbol(String sym) {
        identifier = sym;
    }

    /**
     * Returns the name.
     */
    public String get() {
        return identifier;
    }

    @Override
    public String toString() {
        // The bare name is returned, so a list holding this symbol prints the name without quotes.
        return identifier;
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atSymbol(this);
    }
}
