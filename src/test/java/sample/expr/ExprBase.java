package sample.expr;

/**
 * Superclass of {@link ExprSample}; its constructor is the target of a super(...) call.
 */
public class ExprBase {
    public String tag;

    public ExprBase(String tag) {
        // Set only here; ExprSample always passes "base".
        this.tag = tag;
    }
}
