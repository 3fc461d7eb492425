package javassist.compiler;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtPrimitiveType;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Descriptor;
import javassist.compiler.ast.ASTList;
import javassist.compiler.ast.ASTree;
import javassist.compiler.ast.AssignExpr;
import javassist.compiler.ast.CallExpr;
import javassist.compiler.ast.CastExpr;
import javassist.compiler.ast.Declarator;
import javassist.compiler.ast.Member;
import javassist.compiler.ast.Symbol;

/**
 * Code generator that knows the <code>$</code> names of source given to the library:
 * <code>$0</code>, <code>$1</code>.., <code>$args</code>, <code>$$</code>, <code>$_</code>,
 * <code>$r</code>, <code>$w</code>, <code>$proceed</code>, <code>$type</code>,
 * <code>$sig</code> and <code>$class</code>.
 */
public class JvstCodeGen extends MemberCodeGen {
    /** The name of the parameter array. */
    public static final String paramArrayName = "$args";
    /** The name of the parameter list. */
    public static final String paramListName = "$$";
    /** The name of the result variable. */
    public static final String resultVarName = "$_";
    /** The name of the cast to the result type. */
    public static final String returnCastName = "$r";
    /** The name of the cast to a wrapper type. */
    public static final String wrapperCastName = "$w";
    /** The name of the original code. */
    public static final String proceedName = "$proceed";
    /** The name of the result type object. */
    public static final String dollarTypeName = "$type";
    /** The name of the parameter type objects. */
    public static final String sigName = "$sig";
    /** The name of the class object. */
    public static final String clazzName = "$class";

    private CtClass[] paramTypeList = null;
    private int paramVarBase = 0;
    private CtClass dollarType = null;
    private CtClass typeOfDollarType = null;
    private ProceedHandler procHandler = null;
    private JvstTypeChecker typeChecker;

    /**
     * Makes a code generator for code of class {@code cc} written into {@code b}.
     */
    public JvstCodeGen(Bytecode b, CtClass cc, ClassPool cp) {
        super(b, cc, cp);
        typeChecker = new JvstTypeChecker(this);
    }

    /**
     * Records the parameters: <code>$0</code> (when {@code use0}) at local {@code varNo} with
     * type {@code target}, then <code>$1</code>.. after it; also named parameters when
     * {@code names} is not null.
     *
     * @return the local variable index after the parameters.
     */
    public int recordParams(CtClass[] params, boolean isStatic, CtClass target, boolean use0,
                            int varNo, String[] names) throws CompileError {
        paramTypeList = params;
        inStaticMethod = isStatic;
        int var = varNo;
        if (use0) {
            if (target != null)
                defineVariable(target, "$0", var);
            ++var;
        }

        paramVarBase = var;
        for (int i = 0; i < params.length; i++) {
            defineVariable(params[i], "$" + (i + 1), var);
            if (names != null && names[i] != null)
                defineVariable(params[i], names[i], var);
            var += isWide(params[i]) ? 2 : 1;
        }

        if (bytecode.getMaxLocals() < var)
            bytecode.setMaxLocals(var);

        return var;
    }

    /**
     * Records the type of <code>$r</code> and <code>$type</code>.
     */
    public void setDollarType(CtClass t) {
        dollarType = t;
        typeOfDollarType = t;
    }

    /**
     * Records the type of <code>$type</code> only.
     */
    public void setDollarTypeOnly(CtClass t) {
        typeOfDollarType = t;
    }

    /**
     * Records the handler of <code>$proceed</code>.
     */
    public void setProceedHandler(ProceedHandler h) {
        procHandler = h;
    }

    /* ---------------- $ names ---------------- */

    @Override
    public void atSymbol(Symbol s) throws CompileError {
        String name = s.get();
        if (scope.lookup(name) == null) {
            if (paramArrayName.equals(name)) {
                compileParamArray();
                return;
            }
            else if (sigName.equals(name)) {
                callDesc("getParams", Descriptor.ofMethod(dollarType == null ? CtClass.voidType
                                                                             : dollarType,
                                                          paramTypes()), true);
                return;
            }
            else if (dollarTypeName.equals(name)) {
                callDesc("getType", Descriptor.of(typeOfDollarType == null ? CtClass.voidType
                                                                           : typeOfDollarType),
                         false);
                return;
            }
            else if (clazzName.equals(name)) {
                callDesc("getClazz", thisClass.getName(), false);
                return;
            }
            else if (paramListName.equals(name))
                throw new CompileError("$$ can only be used as the arguments of a call");
        }

        super.atSymbol(s);
    }

    /* Pushes what runtime.Desc's method gives for the string: a Class, or a Class[] if array. */
    private void callDesc(String method, String arg, boolean array) throws CompileError {
        bytecode.addLdc(arg);
        bytecode.addInvokestatic("javassist.runtime.Desc", method,
                                 array ? "(Ljava/lang/String;)[Ljava/lang/Class;"
                                       : "(Ljava/lang/String;)Ljava/lang/Class;");
        exprType = lookupClass(array ? "java.lang.Class[]" : "java.lang.Class");
    }

    private CtClass[] paramTypes() {
        return paramTypeList == null ? new CtClass[0] : paramTypeList;
    }

    /* new Object[] { $1, $2, ... } with primitive values wrapped */
    private void compileParamArray() throws CompileError {
        CtClass[] params = paramTypes();
        bytecode.addIconst(params.length);
        bytecode.addAnewarray("java.lang.Object");
        int var = paramVarBase;
        for (int i = 0; i < params.length; i++) {
            bytecode.addOpcode(DUP);
            bytecode.addIconst(i);
            bytecode.addLoad(var, params[i]);
            wrap(params[i]);
            bytecode.addOpcode(AASTORE);
            var += isWide(params[i]) ? 2 : 1;
        }

        exprType = lookupClass("java.lang.Object[]");
    }

    /* Wraps the primitive value on the stack; sets exprType to the wrapper class. */
    private void wrap(CtClass t) throws CompileError {
        if (t == null || !t.isPrimitive()) {
            exprType = t;
            return;
        }

        if (t == CtClass.voidType) {
            bytecode.addOpcode(ACONST_NULL);
            exprType = lookupClass("java.lang.Object");
            return;
        }

        CtPrimitiveType pt = (CtPrimitiveType)t;
        String wrapper = pt.getWrapperName();
        bytecode.addInvokestatic(wrapper, "valueOf",
                                 "(" + pt.getDescriptor() + ")L" + wrapper.replace('.', '/') + ";");
        exprType = lookupClass(wrapper);
    }

    /* Unwraps the wrapper object on the stack into a value of primitive type t. */
    private void unwrap(CtClass t) throws CompileError {
        CtPrimitiveType pt = (CtPrimitiveType)t;
        String wrapper = pt.getWrapperName();
        bytecode.addCheckcast(wrapper);
        bytecode.addInvokevirtual(wrapper, pt.getGetMethodName(), pt.getGetMethodDescriptor());
        exprType = t;
    }

    @Override
    public void atCastExpr(CastExpr expr) throws CompileError {
        ASTList name = expr.getClassName();
        if (name != null && expr.getArrayDim() == 0 && name.tail() == null) {
            String n = ((Symbol)name.head()).get();
            if (returnCastName.equals(n)) {
                atCastToRtype(expr.getOprand());
                return;
            }
            else if (wrapperCastName.equals(n)) {
                compileExpr(expr.getOprand());
                wrap(exprType);
                return;
            }
        }

        super.atCastExpr(expr);
    }

    private void atCastToRtype(ASTree operand) throws CompileError {
        CtClass t = dollarType == null ? CtClass.voidType : dollarType;
        compileExpr(operand);
        CtClass from = exprType;
        if (t == CtClass.voidType) {
            popValue(from);
            exprType = CtClass.voidType;
        }
        else if (t.isPrimitive() && isRef(from)) {
            unwrap(t);
        }
        else if (!t.isPrimitive() && from != null && from.isPrimitive()) {
            wrap(from);
            castTo(exprType, t);
            exprType = t;
        }
        else {
            castTo(from, t);
            exprType = t;
        }
    }

    /**
     * Compiles an assignment; a void value assigned to <code>$_</code> (of a void expression)
     * is compiled and null stored instead.
     */
    @Override
    public void atAssignExpr(AssignExpr expr) throws CompileError {
        ASTree left = expr.oprand1();
        if (expr.getOperator() == '=' && left instanceof Symbol && !(left instanceof Member)
            && resultVarName.equals(((Symbol)left).get())
            && typeOf(expr.oprand2()) == CtClass.voidType) {
            Declarator d = scope.lookup(resultVarName);
            if (d != null && isRef(typeOfDecl(d))) {
                compileExpr(expr.oprand2());
                bytecode.addOpcode(ACONST_NULL);
                bytecode.addOpcode(DUP);
                bytecode.addAstore(d.getLocalVar());
                exprType = typeOfDecl(d);
                return;
            }
        }

        super.atAssignExpr(expr);
    }

    @Override
    public void atCallExpr(CallExpr expr) throws CompileError {
        ASTree target = expr.oprand1();
        if (target instanceof Member && proceedName.equals(((Member)target).get())) {
            if (procHandler == null)
                throw new CompileError("$proceed cannot be used in this code");

            ASTList args = (ASTList)expr.oprand2();
            if (dryRun) {
                procHandler.setReturnType(typeChecker, args);
                exprType = typeChecker.getType();
            }
            else
                procHandler.doit(this, bytecode, args);

            return;
        }

        super.atCallExpr(expr);
    }

    /* ---------------- $$ ---------------- */

    /* Replaces $$ in an argument list by $1, $2, ... */
    private ASTList expand(ASTList args) {
        boolean found = false;
        for (ASTList a = args; a != null; a = a.tail())
            if (isParamList(a.head()))
                found = true;

        if (!found)
            return args;

        ASTList result = null;
        for (ASTList a = args; a != null; a = a.tail())
            if (isParamList(a.head())) {
                int n = paramTypes().length;
                for (int i = 1; i <= n; i++)
                    result = ASTList.append(result, new Symbol("$" + i));
            }
            else
                result = ASTList.append(result, a.head());

        return result;
    }

    private boolean isParamList(ASTree e) {
        return e instanceof Symbol && !(e instanceof Member)
               && paramListName.equals(((Symbol)e).get()) && scope.lookup(paramListName) == null;
    }

    @Override
    public int getMethodArgsLength(ASTList args) {
        return ASTList.length(expand(args));
    }

    @Override
    protected CtClass[] argTypes(ASTList args) throws CompileError {
        return super.argTypes(expand(args));
    }

    @Override
    protected void atMethodArgs(ASTList args, CtClass[] params) throws CompileError {
        super.atMethodArgs(expand(args), params);
    }

    @Override
    public void atMethodArgs(ASTList args, int[] types, int[] dims, String[] cnames)
        throws CompileError {
        super.atMethodArgs(expand(args), types, dims, cnames);
    }

    /**
     * Compiles a call of {@code target.method(args)} for <code>$proceed</code>, where
     * {@code target} is source text (an expression or a class name).
     */
    void compileProceedCall(ASTree target, String method, ASTList args) throws CompileError {
        CallExpr call = CallExpr.makeCall(
            javassist.compiler.ast.Expr.make('.', target, new Member(method)), args);
        compileExpr(call);
    }
}
