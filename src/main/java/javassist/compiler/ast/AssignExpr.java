package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * An assignment, plain or compound (its operator is the assignment token).
 */
public class AssignExpr extends Expr {
    private static final long serialVersionUID = 1L;

    private AssignExpr(int op, ASTree _head, ASTList _tail) {
        super(op, _head, _tail);
    }

    /**
     * Makes the expression {@code oprand1 op oprand2}.
     */
    public static AssignExpr makeAssign(int op, ASTree oprand1, ASTree oprand2) {
        // The right operand is wrapped in a one-element list so that oprand2 finds it as the head
        // of the tail.
        return new AssignExpr(op, oprand1, new ASTList(oprand2));
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atAssignExpr(this);
    }
}
