package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * A field declaration: the modifier list, then the declarator (with the initializer, if any).
 */
public class FieldDecl extends ASTList {
    private static final long serialVersionUID = 1L;

    /**
     * Makes a field declaration.
     */
    public FieldDecl(ASTree _head, ASTList _tail) {
        super(_head, _tail);
    }

    /** Returns the modifier list. */
    public ASTList getModifiers() {
        return (ASTList)getLeft();
    }

    /** Returns the declarator. */
    public Declarator getDeclarator() {
        // The declarator is the head of the tail, so a field declaration must be built with a
        // non-null tail.
        return (Declarator)tail().head();
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atFieldDecl(this);
    }
}
