package javassist.compiler;

import javassist.bytecode.Bytecode;
import javassist.compiler.ast.ASTList;

/**
 * Compiles a call of <code>$proceed</code>: the code that does what the replaced expression
 * did.
 */
public interface ProceedHandler {
    /**
     * Emits the code of <code>$proceed(args)</code> and sets its type with
     * {@link JvstCodeGen#setType}.
     */
    void doit(JvstCodeGen gen, Bytecode b, ASTList args) throws CompileError;

    /**
     * Tells the type checker the type of <code>$proceed(args)</code>.
     */
    void setReturnType(JvstTypeChecker c, ASTList args) throws CompileError;
}
