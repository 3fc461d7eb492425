package javassist.compiler;

/**
 * The type checker handed to a {@link ProceedHandler}: it learns the type of
 * <code>$proceed(...)</code> from the handler.
 */
public class JvstTypeChecker extends TypeChecker {
    /**
     * Makes a type checker for {@code gen}.
     */
    public JvstTypeChecker(JvstCodeGen gen) {
        super(gen);
    }
}
