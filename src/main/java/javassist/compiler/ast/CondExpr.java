package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * The conditional expression {@code cond ? then : else}.
 */
public class CondExpr extends ASTList {
    private static final long serialVersionUID = 1L;

    /**
     * Makes a conditional expression.
     */
    public CondExpr(ASTree cond, ASTree thenp, ASTree elsep) {
        // Always built as three elements; thenExpr and elseExpr rely on the tail and its tail
        // being non-null, which this constructor sets up.
        super(cond, new ASTList(thenp, new ASTList(elsep)));
    }

    /** Returns the condition. */
    public ASTree condExpr() {
        return head();
    }

    /** Returns the value when the condition holds. */
    public ASTree thenExpr() {
        return tail().head();
    }

    /** Returns the value when the condition fails. */
    public ASTree elseExpr() {
        return tail().tail().head();
    }

    @Override
    public String getTag() {
        return "cond";
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atCondExpr(this);
    }
}
