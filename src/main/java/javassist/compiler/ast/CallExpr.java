package javassist.compiler.ast;

import javassist.compiler.CompileError;
import javassist.compiler.MemberResolver;

/**
 * A method call: the first operand names the method (a {@link Symbol}, a member access or a
 * keyword such as super) and the second is the argument list.
 */
public class CallExpr extends Expr {
    private static final long serialVersionUID = 1L;

    private transient MemberResolver.Method method;

    private CallExpr(ASTree _head, ASTList _tail) {
        super(CALL, _head, _tail);
        method = null;
    }

    /**
     * Makes a call of {@code target} with the given arguments (null for none).
     */
    public static CallExpr makeCall(ASTree target, ASTree args) {
        return new CallExpr(target, new ASTList(args));
    }

    /** Records the method the type checker resolved. */
    public void setMethod(MemberResolver.Method m) {
        method = m;
    }

    /** Returns the method the type checker resolved, or null. */
    public MemberResolver.Method getMethod() {
        return method;
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atCallExpr(this);
    }
}
