package javassist.compiler;

import java.util.HashMap;

import javassist.compiler.ast.Declarator;

/**
 * Local variables in scope: a name maps to its declarator. A nested scope links to the
 * enclosing one.
 */
public final class SymbolTable extends HashMap<String, Declarator> {
    private static final long serialVersionUID = 1L;

    private SymbolTable parent;

    /**
     * Makes an outermost scope.
     */
    public SymbolTable() {
        this(null);
    }

    /**
     * Makes a scope nested in {@code p}.
     */
    public SymbolTable(SymbolTable p) {
        super();
        parent = p;
    }

    /**
     * Finds a variable in this scope or an enclosing one.
     *
     * @return the declarator, or null.
     */
    public Declarator lookup(String name) {
        Declarator found = get(name);
        // A name declared here hides the same name in enclosing scopes; the search moves outward
        // only when this scope has no entry.
        if (found == null && parent != null)
            return parent.lookup(name);
        return found;
    }

    /**
     * Declares a variable in this scope.
     */
    public void append(String name, Declarator value) {
        // Declaring a name again in the same scope replaces the earlier declarator; no duplicate
        // is reported.
        put(name, value);
    }
}
