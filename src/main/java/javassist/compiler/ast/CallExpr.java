package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * A method call: the first operand names the method (a {@link Symbol}, a member access or a
 * keyword such as super) and the second is the argument list.
 */
public class CallExpr extends Expr {
    private static final long serialVersionUID = 1L;

    private CallExpr(ASTree _head, ASTList _tail) {
        super(CALL, _head, _tail);
    }

    /**
     * Makes a call of {@code target} with the given arguments (null for none).
     */
    public static CallExpr makeCall(ASTree target, ASTree args) {
        // The argument list becomes the second operand; with no arguments the tail still exists
        // and holds null, so oprand2 returns null.
        return new CallExpr(target, new ASTList(args));
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atCallExpr(this);
    }
}
