package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * The name of a field or method on the right of a member access.
 */
public class Member extends Symbol {
    private static final long serialVersionUID = 1L;

    /**
     * Makes a member name.
     */
    public Member(String name) {
        super(name);
    }

    /**
     * Stored like a Symbol; only this callback differs, so visitors can tell a member name from a
     * plain name.
     */
    @Override
    public void accept(Visitor v) throws CompileError {
        v.atMember(this);
    }
}
