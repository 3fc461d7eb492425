package javassist.compiler;

import javassist.CtClass;
import javassist.compiler.ast.ASTList;
import javassist.compiler.ast.ASTree;

/**
 * Finds the types of expressions for a code generator. An expression's type is learnt by
 * compiling it into a scratch buffer, so the rules are the code generator's own.
 */
public class TypeChecker {
    /** The code generator whose rules give the types. */
    protected MemberCodeGen codeGen;
    /** The type found last; null for the null literal. */
    protected CtClass exprType;

    /**
     * Makes a type checker for {@code gen}.
     */
    public TypeChecker(MemberCodeGen gen) {
        codeGen = gen;
    }

    /**
     * Returns the type of an expression.
     */
    public CtClass typeOf(ASTree expr) throws CompileError {
        // Every call overwrites the type found, so getType reflects only the latest expression
        // checked.
        exprType = codeGen.typeOf(expr);
        return exprType;
    }

    /**
     * Sets the type found.
     */
    public void setType(CtClass type) {
        exprType = type;
    }

    /**
     * Returns the type found last.
     */
    public CtClass getType() {
        return exprType;
    }

    /**
     * Finds the types of the arguments: a type id (a primitive type keyword, CLASS or NULL),
     * the array dimension and, for a class type, the JVM class name of each.
     */
    public void atMethodArgs(ASTList args, int[] types, int[] dims, String[] cnames)
        throws CompileError {
        CtClass[] found = codeGen.argTypes(args);
        // Stops at the shorter of the found types and the output arrays, so extra arguments are
        // skipped rather than written past the arrays' end.
        for (int i = 0; i < found.length && i < types.length; i++)
            MemberCodeGen.setTypeInfo(found[i], types, dims, cnames, i);
    }

    /**
     * Finds the method called and sets the type found to its return type.
     *
     * @return the method.
     */
    public MemberResolver.Method atMethodCallCore(CtClass targetClass, String mname, ASTList args)
        throws CompileError {
        CtClass[] types = codeGen.argTypes(args);
        MemberResolver.Method m = codeGen.getResolver().lookupMethod(targetClass, mname, types);
        // A failed lookup throws, leaving the type found unchanged.
        if (m == null)
            throw new CompileError("no matching method: " + targetClass.getName() + "." + mname);

        // The type found comes from the return type in the method descriptor, so it is set only
        // after a successful lookup.
        exprType = codeGen.getResolver().returnType(m.info.getDescriptor());
        return m;
    }
}
