package javassist.compiler.ast;

import javassist.compiler.CompileError;
import javassist.compiler.TokenId;

/**
 * An expression with an operator: a unary operator, a member access or an array access. The
 * operands are the elements of the list.
 */
public class Expr extends ASTList implements TokenId {
    private static final long serialVersionUID = 1L;

    /** The operator id: a character or a {@link TokenId} constant. */
    protected int operatorId;

    /**
     * Makes an expression with the given operands.
     */
    public Expr(int op, ASTree _head, ASTList _tail) {
        super(_head, _tail);
        // Ids below 128 are single-character operators; larger ids are TokenId constants.
        operatorId = op;
    }

    /**
     * Makes an expression with one operand.
     */
    public Expr(int op, ASTree _head) {
        super(_head);
        operatorId = op;
    }

    /**
     * Makes an expression with two operands.
     */
    public static Expr make(int op, ASTree oprand1, ASTree oprand2) {
        return new Expr(op, oprand1, new ASTList(oprand2));
    }

    /**
     * Makes an expression with one operand.
     */
    public static Expr make(int op, ASTree oprand1) {
        return new Expr(op, oprand1);
    }

    /** Returns the operator id. */
    public int getOperator() {
        return operatorId;
    }

    /** Returns the first operand. */
    public ASTree oprand1() {
        return getLeft();
    }

    /** Returns the second operand, or null. */
    public ASTree oprand2() {
        ASTList t = tail();
        // A one-operand expression has no tail, so the second operand is null.
        return t == null ? null : t.head();
    }

    /** Returns the operator as text. */
    public String getName() {
        int id = operatorId;
        // A character operator prints as itself; any other id prints as "op" plus the id, so 362
        // gives op362.
        if (id < 128)
            return String.valueOf((char)id);
        return "op" + id;
    }

    @Override
    protected String getTag() {
        return "expr " + getName();
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atExpr(this);
    }
}
