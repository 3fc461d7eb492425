package javassist.compiler.ast;

import javassist.compiler.CompileError;
import javassist.compiler.TokenId;

/**
 * The type and name of a variable, parameter, field or method, with an optional initializer.
 * The head is the name ({@link Symbol}) and the second element the initializer.
 */
public class Declarator extends ASTList implements TokenId {
    private static final long serialVersionUID = 1L;

    /** The type id: a primitive type keyword, VOID or CLASS. */
    protected int varType;
    /** The number of array dimensions. */
    protected int arrayDim;
    /** The local variable index, or -1. */
    protected int localVar;
    /** The class name in JVM form (a/b/C) when the type is CLASS. */
    protected String qualifiedClass;

    /**
     * Makes a declarator of a primitive type (or void).
     */
    public Declarator(int type, int dim) {
        super(null);
        varType = type;
        arrayDim = dim;
        // -1 marks a declarator not yet given a local variable slot.
        localVar = -1;
        qualifiedClass = null;
    }

    /**
     * Makes a declarator of a class type given by its JVM name.
     */
    public Declarator(String jvmClassName, int dim) {
        // The type id is CLASS, set by the other constructor before the class name is stored.
        this(CLASS, dim);
        qualifiedClass = jvmClassName;
    }

    /**
     * Makes a declarator with every property given.
     */
    public Declarator(int type, String jvmClassName, int dim, int var, Symbol sym) {
        super(null);
        varType = type;
        arrayDim = dim;
        localVar = var;
        qualifiedClass = jvmClassName;
        setLeft(sym);
        // Adds a second element holding null, so the initializer slot exists and getInitializer
        // returns null until one is set.
        append(this, null);
    }

    /**
     * Returns a copy of this type with another name, dimension and initializer.
     */
    public Declarator make(Symbol sym, int dim, ASTree init) {
        // Dimensions add up: from an int[] declarator (1) and dim 2 the copy is int[][][] (3). The
        // copy gets no local variable slot.
        Declarator d = new Declarator(varType, qualifiedClass, arrayDim + dim, -1, sym);
        d.setInitializer(init);
        return d;
    }

    /** Returns the type id. */
    public int getType() {
        return varType;
    }

    /** Returns the number of array dimensions. */
    public int getArrayDim() {
        return arrayDim;
    }

    /** Adds array dimensions. */
    public void addArrayDim(int d) {
        arrayDim += d;
    }

    /** Returns the JVM class name, or null for a primitive type. */
    public String getClassName() {
        return qualifiedClass;
    }

    /** Returns the variable name. */
    public Symbol getVariable() {
        return (Symbol)getLeft();
    }

    /** Sets the variable name. */
    public void setVariable(Symbol sym) {
        setLeft(sym);
    }

    /** Returns the initializer, or null. */
    public ASTree getInitializer() {
        ASTList t = tail();
        return t == null ? null : t.head();
    }

    /** Sets the initializer. */
    public void setInitializer(ASTree init) {
        // A declarator from the two-argument constructors has no tail; the initializer slot is
        // made on first use.
        if (tail() == null)
            setTail(new ASTList(init));
        else
            tail().setHead(init);
    }

    /** Sets the local variable index. */
    public void setLocalVar(int n) {
        localVar = n;
    }

    /** Returns the local variable index, or -1. */
    public int getLocalVar() {
        return localVar;
    }

    @Override
    public String getTag() {
        return "declarator";
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atDeclarator(this);
    }
}
