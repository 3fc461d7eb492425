package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * A binary expression: arithmetic, comparison, logical or shift operator.
 */
public class BinExpr extends Expr {
    private static final long serialVersionUID = 1L;

    private BinExpr(int op, ASTree _head, ASTList _tail) {
        super(op, _head, _tail);
    }

    /**
     * Makes the expression {@code oprand1 op oprand2}.
     */
    public static BinExpr makeBin(int op, ASTree oprand1, ASTree oprand2) {
        // Operands are stored as the head and a one-element tail, the layout oprand1 and oprand2
        // read.
        return new BinExpr(op, oprand1, new ASTList(oprand2));
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atBinExpr(this);
    }
}
