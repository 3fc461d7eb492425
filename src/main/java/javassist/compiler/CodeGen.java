/*
 * Turns statement and expression trees into JVM bytecode by visiting each node. An expression
 * leaves its value on the operand stack and its static type in exprType, and a statement sets
 * hasReturned to tell whether control can fall off its end. Before compiling a binary, conditional
 * or comparison expression, the code learns operand types by compiling them into a throwaway
 * buffer, caching results per node, so conversions can be emitted as each operand is pushed.
 * Conditions compile to lists of jumps that are patched once their targets are known. Loops and
 * switches keep a stack of break and continue jump lists, and try-finally and synchronized keep a
 * stack of exit code that break, continue and return inline. Member access, increments, type
 * resolution and class look-up are left to a subclass.
 */
package javassist.compiler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

import javassist.CtClass;
import javassist.bytecode.Bytecode;
import javassist.bytecode.Opcode;
import javassist.compiler.ast.ASTList;
import javassist.compiler.ast.ASTree;
import javassist.compiler.ast.ArrayInit;
import javassist.compiler.ast.AssignExpr;
import javassist.compiler.ast.BinExpr;
import javassist.compiler.ast.CondExpr;
import javassist.compiler.ast.Declarator;
import javassist.compiler.ast.DoubleConst;
import javassist.compiler.ast.Expr;
import javassist.compiler.ast.IntConst;
import javassist.compiler.ast.Keyword;
import javassist.compiler.ast.Pair;
import javassist.compiler.ast.Stmnt;
import javassist.compiler.ast.StringL;
import javassist.compiler.ast.Symbol;
import javassist.compiler.ast.Visitor;

/**
 * Generates bytecode for statements and for the expressions that need no member look-up.
 * After an expression is visited, {@link #exprType} holds its type (null for the null literal).
 * The type of an expression that has not been compiled yet is found by compiling it into a
 * scratch buffer ({@link #typeOf}); the result is cached per tree node.
 */
public abstract class CodeGen extends Visitor implements Opcode, TokenId {
    /** The code being generated. */
    protected Bytecode bytecode;
    /** The type of the last expression; null for the null literal. */
    protected CtClass exprType;
    /** True when control cannot reach the end of the last statement. */
    protected boolean hasReturned;
    /** The return type of the method being compiled (void if unknown). */
    protected CtClass returnType = CtClass.voidType;
    /** True when compiling the body of a static method. */
    public boolean inStaticMethod;
    /** The local variables in scope. */
    protected SymbolTable scope = new SymbolTable();
    /** True while an expression is compiled only to learn its type. */
    protected boolean dryRun;

    /**
     * Types per tree node, keyed by identity so two equal-looking nodes stay apart. Both
     * compileExpr and typeOf fill it, and a null value is a real entry meaning the null literal.
     */
    private IdentityHashMap<ASTree, CtClass> typeCache = new IdentityHashMap<ASTree, CtClass>();
    /**
     * Resolved type of each declarator, so resolveType runs at most once per declarator object.
     * Entries made by defineVariable are put here directly and are never resolved.
     */
    private IdentityHashMap<Declarator, CtClass> declTypes = new IdentityHashMap<Declarator, CtClass>();
    /**
     * Enclosing loops and switches, innermost last; atBreak searches it from the end, and each
     * statement pops what it pushed.
     */
    private List<JumpTarget> targets = new ArrayList<JumpTarget>();
    /**
     * Pending exit code of the enclosing try-finally and synchronized statements, innermost last.
     * Break, continue and return inline entries from the end down to the depth recorded by their
     * destination.
     */
    private List<FinallyCode> finallies = new ArrayList<FinallyCode>();

    /** A loop or switch that break (and, for a loop, continue) jump out of. */
    private static class JumpTarget {
        /**
         * Set for a switch, which continue passes over on its way to the nearest loop.
         */
        boolean isSwitch;
        /**
         * Size of finallies when the target was pushed, so a jump to this target inlines only the
         * finally code entered inside the loop or switch.
         */
        int finallyDepth;
        /**
         * Positions of the GOTOs emitted by break, patched to the first instruction after the
         * statement.
         */
        List<Integer> breaks = new ArrayList<Integer>();
        /**
         * Positions of the GOTOs emitted by continue, patched to the test of a while, the test of
         * a do, or the update of a for.
         */
        List<Integer> continues = new ArrayList<Integer>();
    }

    /** Code run when control leaves a try-finally or synchronized statement early. */
    private interface FinallyCode {
        /**
         * Emits the exit code inline at the current position; runFinallies calls it with finallies
         * cut back to the entries outside this one.
         */
        void gen() throws CompileError;
    }

    /**
     * Makes a code generator writing into {@code b}.
     */
    public CodeGen(Bytecode b) {
        bytecode = b;
    }

    /**
     * Sets the type of the expression just compiled.
     */
    public void setType(CtClass type) {
        exprType = type;
    }

    /**
     * Returns the local variables in scope.
     */
    public SymbolTable getScope() {
        return scope;
    }

    /**
     * Sets the return type of the method being compiled.
     */
    public void setReturnType(CtClass t) {
        // Null is stored as void, so atReturn then accepts only a bare return.
        returnType = t == null ? CtClass.voidType : t;
    }

    /**
     * Resolves the type named by a declarator.
     */
    protected abstract CtClass resolveType(int tokenType, String className, int dim)
        throws CompileError;

    /**
     * Returns the array type with the given component type.
     */
    protected abstract CtClass arrayOf(CtClass component, int dim) throws CompileError;

    /**
     * Returns the class with the given Java name.
     */
    protected abstract CtClass lookupClass(String javaName) throws CompileError;

    /**
     * Returns the component type of an array type.
     */
    protected static CtClass componentOf(CtClass array) throws CompileError {
        // A component class that cannot be found surfaces as a CompileError wrapping the
        // NotFoundException.
        try {
            return array.getComponentType();
        }
        catch (javassist.NotFoundException e) {
            throw new CompileError(e);
        }
    }

    /* ---------------- local variables ---------------- */

    /**
     * Returns the type of a declared variable.
     */
    protected CtClass typeOfDecl(Declarator d) throws CompileError {
        // Resolution happens on the first call; later calls for the same declarator object return
        // the cached type.
        CtClass t = declTypes.get(d);
        if (t == null) {
            t = resolveType(d.getType(), d.getClassName(), d.getArrayDim());
            declTypes.put(d, t);
        }

        return t;
    }

    /**
     * Allocates a local variable of the given type and declares it under {@code name} (when not
     * null).
     *
     * @return the local variable index.
     */
    public int declareVariable(CtClass type, String name) {
        // New slots always start at the current maxLocals, and long and double take two. With
        // maxLocals 3, a long gets index 3 and maxLocals becomes 5, while an int would leave it at
        // 4. With a null name the slot is reserved but cannot be reached by name, which is how the
        // temporaries for return values, caught throwables and locks are made.
        int var = bytecode.getMaxLocals();
        bytecode.setMaxLocals(var + (isWide(type) ? 2 : 1));
        if (name != null)
            defineVariable(type, name, var);

        return var;
    }

    /**
     * Declares {@code name} as a local variable of the given type at index {@code var}.
     */
    public void defineVariable(CtClass type, String name, int var) {
        // The VOID token is only a placeholder: the real type goes into declTypes so typeOfDecl
        // returns it without calling resolveType. Appending to the current scope makes the name
        // last until the enclosing scope is restored.
        Declarator d = new Declarator(VOID, 0);
        d.setVariable(new Symbol(name));
        d.setLocalVar(var);
        declTypes.put(d, type);
        scope.append(name, d);
    }

    /* ---------------- type helpers ---------------- */

    /** True for long and double. */
    protected static boolean isWide(CtClass t) {
        return t == CtClass.longType || t == CtClass.doubleType;
    }

    /** True for a reference type or the null type. */
    protected static boolean isRef(CtClass t) {
        // The null literal has type null, so it counts as a reference in every check that uses
        // this.
        return t == null || !t.isPrimitive();
    }

    /** True for java.lang.String. */
    protected static boolean isString(CtClass t) {
        return t != null && "java.lang.String".equals(t.getName());
    }

    /** True for a primitive numeric type (char included, boolean excluded). */
    protected static boolean isNumeric(CtClass t) {
        // Null is excluded too, so the null literal fails numeric checks.
        return t != null && t.isPrimitive() && t != CtClass.booleanType && t != CtClass.voidType;
    }

    /**
     * Returns 'I', 'J', 'F', 'D', 'A' (reference) or 'V' for a type.
     */
    protected static char kind(CtClass t) {
        // byte, short, char, boolean and int all fall to the final 'I', since the JVM computes
        // them as int.
        if (t == null || !t.isPrimitive())
            return 'A';
        else if (t == CtClass.longType)
            return 'J';
        else if (t == CtClass.floatType)
            return 'F';
        else if (t == CtClass.doubleType)
            return 'D';
        else if (t == CtClass.voidType)
            return 'V';
        else
            return 'I';
    }

    /**
     * Binary numeric promotion.
     */
    protected static CtClass promote(CtClass a, CtClass b) {
        // Any pair without double, float or long yields int, so byte + char, short + short and
        // char + char all promote to int. Operands are not checked here; callers reject
        // non-numeric types first.
        if (a == CtClass.doubleType || b == CtClass.doubleType)
            return CtClass.doubleType;
        else if (a == CtClass.floatType || b == CtClass.floatType)
            return CtClass.floatType;
        else if (a == CtClass.longType || b == CtClass.longType)
            return CtClass.longType;
        else
            return CtClass.intType;
    }

    /**
     * Emits the conversion of the value on the stack from {@code from} to {@code to}. Between
     * reference types nothing is emitted.
     */
    protected void convert(CtClass from, CtClass to) throws CompileError {
        // A void or null target emits nothing and checks nothing.
        if (to == null || to == CtClass.voidType)
            return;

        boolean fromRef = isRef(from);
        boolean toRef = isRef(to);
        // No checkcast is emitted between references, and their assignability is not tested here.
        if (fromRef && toRef)
            return;
        else if (fromRef || toRef || from == CtClass.voidType)
            throw new CompileError("cannot convert " + typeName(from) + " to " + typeName(to));

        // boolean converts only to itself and emits nothing; it shares the int representation but
        // takes part in no numeric conversion.
        if (from == CtClass.booleanType || to == CtClass.booleanType) {
            if (from != to)
                throw new CompileError("cannot convert " + typeName(from) + " to " + typeName(to));
            return;
        }

        char k1 = kind(from);
        char k2 = kind(to);
        // A change of stack category emits one conversion instruction: double to byte first emits
        // D2I here, then I2B below.
        if (k1 != k2) {
            int op = convOpcode(k1, k2);
            bytecode.addOpcode(op);
        }

        // Narrowing inside the int category: int to char gets I2C and short to byte gets I2B. byte
        // to short emits nothing because every byte value already fits in a short, and widening to
        // int emits nothing either.
        if (k2 == 'I' && to != from) {
            if (to == CtClass.byteType)
                bytecode.addOpcode(I2B);
            else if (to == CtClass.charType)
                bytecode.addOpcode(I2C);
            else if (to == CtClass.shortType && from != CtClass.byteType)
                bytecode.addOpcode(I2S);
        }
    }

    private static int convOpcode(char from, char to) {
        // Both kinds are among I, J, F and D and differ, because convert filters references, void
        // and equal kinds first, so the default case can only be the pair DF.
        String s = "" + from + to;
        switch (s) {
        case "IJ": return I2L;
        case "IF": return I2F;
        case "ID": return I2D;
        case "JI": return L2I;
        case "JF": return L2F;
        case "JD": return L2D;
        case "FI": return F2I;
        case "FJ": return F2L;
        case "FD": return F2D;
        case "DI": return D2I;
        case "DJ": return D2L;
        default: return D2F;
        }
    }

    /** Returns the name of a type for messages. */
    protected static String typeName(CtClass t) {
        return t == null ? "null" : t.getName();
    }

    /**
     * Emits a pop of a value of the given type.
     */
    protected void popValue(CtClass t) {
        // void leaves nothing on the stack; long and double occupy two words and need POP2.
        if (t == CtClass.voidType)
            return;
        bytecode.addOpcode(isWide(t) ? POP2 : POP);
    }

    /* ---------------- expressions: entry points ---------------- */

    /**
     * Compiles an expression, leaving its value on the stack and its type in {@link #exprType}.
     */
    public void compileExpr(ASTree expr) throws CompileError {
        // Recording the type lets a later typeOf on the same node skip its dry run.
        expr.accept(this);
        typeCache.put(expr, exprType);
    }

    /**
     * Returns the type of an expression without emitting code for it.
     */
    public CtClass typeOf(ASTree expr) throws CompileError {
        // containsKey rather than a null check on get, because null is a valid cached result for
        // the null literal.
        if (typeCache.containsKey(expr))
            return typeCache.get(expr);

        Bytecode saved = bytecode;
        boolean savedDry = dryRun;
        CtClass savedType = exprType;
        // The scratch buffer uses the same constant pool, so constants added while finding the
        // type stay in the pool; only the emitted bytes are thrown away.
        Bytecode scratch = new Bytecode(saved.getConstPool(), 0, 0);
        // Starting from the real maxLocals gives any slot declared during the dry run the number
        // it would get in the real code, without raising the real maxLocals.
        scratch.setMaxLocals(saved.getMaxLocals());
        bytecode = scratch;
        dryRun = true;
        try {
            expr.accept(this);
        }
        finally {
            // Restored in finally so a CompileError thrown during the dry run still leaves the
            // real buffer and flag in place.
            bytecode = saved;
            dryRun = savedDry;
        }

        CtClass t = exprType;
        // The caller's exprType is put back, so calling typeOf between compiling an operand and
        // reading its type does not disturb it.
        exprType = savedType;
        typeCache.put(expr, t);
        return t;
    }

    /**
     * Compiles an expression and converts its value to {@code type}.
     */
    protected void compileExpr(ASTree expr, CtClass type) throws CompileError {
        // An array initializer is accepted only here, where the target type is known; elsewhere
        // atArrayInit throws.
        if (expr instanceof ArrayInit) {
            if (type == null || !type.isArray())
                throw new CompileError("an array initializer needs an array type");
            atArrayInitOf((ArrayInit)expr, type);
            exprType = type;
            return;
        }

        compileExpr(expr);
        // The check only separates primitives from references; convert then emits any widening or
        // narrowing, so assigning an int expression to a byte emits I2B, which keeps the low eight
        // bits.
        checkAssignable(exprType, type);
        convert(exprType, type);
        // exprType becomes the target type, not the expression's own type, so callers see the type
        // of the converted value.
        exprType = type;
    }

    /**
     * Throws if a value of type {@code from} cannot be assigned to {@code to}.
     */
    protected void checkAssignable(CtClass from, CtClass to) throws CompileError {
        // Any value goes to void. A reference target accepts a reference or null but no primitive;
        // a primitive target rejects references and null. Subtyping between references is not
        // tested.
        if (to == CtClass.voidType)
            return;

        if (isRef(to)) {
            if (from != null && from.isPrimitive())
                throw new CompileError("cannot convert " + typeName(from) + " to " + typeName(to));
        }
        else if (isRef(from))
            throw new CompileError("cannot convert " + typeName(from) + " to " + typeName(to));
    }

    /**
     * Compiles an array initializer of the given array type.
     */
    protected void atArrayInitOf(ArrayInit init, CtClass arrayType) throws CompileError {
        // The array reference stays on the stack throughout: each element duplicates it, pushes
        // index and value, and stores. For {7, 8} as int[] the code is: push 2, newarray int, dup,
        // push 0, push 7, iastore, dup, push 1, push 8, iastore. Nested initializers work because
        // compileExpr with an array component type comes back here.
        CtClass comp = componentOf(arrayType);
        int n = init.size();
        bytecode.addIconst(n);
        newArray(comp);
        ASTList list = init;
        for (int i = 0; i < n; i++) {
            bytecode.addOpcode(DUP);
            bytecode.addIconst(i);
            compileExpr(list.head(), comp);
            bytecode.addOpcode(arrayStoreOpcode(comp));
            list = list.tail();
        }
    }

    /**
     * Emits the creation of a one-dimensional array whose length is on the stack.
     */
    protected void newArray(CtClass comp) throws CompileError {
        // Primitive components use NEWARRAY with the class-file element codes from 4 for boolean
        // to 11 for long; void has no code and is rejected.
        if (comp.isPrimitive()) {
            int atype;
            if (comp == CtClass.booleanType)
                atype = 4;
            else if (comp == CtClass.charType)
                atype = 5;
            else if (comp == CtClass.floatType)
                atype = 6;
            else if (comp == CtClass.doubleType)
                atype = 7;
            else if (comp == CtClass.byteType)
                atype = 8;
            else if (comp == CtClass.shortType)
                atype = 9;
            else if (comp == CtClass.intType)
                atype = 10;
            else if (comp == CtClass.longType)
                atype = 11;
            else
                throw new CompileError("cannot make an array of this type");

            bytecode.addOpcode(NEWARRAY);
            bytecode.add(atype);
        }
        else {
            bytecode.addOpcode(ANEWARRAY);
            // Reference components, including array types of a multi-dimensional array, go through
            // ANEWARRAY with a class entry for the component.
            bytecode.addIndex(bytecode.getConstPool().addClassInfo(comp));
        }
    }

    /** Returns the xALOAD opcode for an element type. */
    protected static int arrayLoadOpcode(CtClass t) {
        // boolean and byte arrays share BALOAD; int and anything not listed fall to IALOAD.
        if (isRef(t))
            return AALOAD;
        else if (t == CtClass.booleanType || t == CtClass.byteType)
            return BALOAD;
        else if (t == CtClass.charType)
            return CALOAD;
        else if (t == CtClass.shortType)
            return SALOAD;
        else if (t == CtClass.longType)
            return LALOAD;
        else if (t == CtClass.floatType)
            return FALOAD;
        else if (t == CtClass.doubleType)
            return DALOAD;
        else
            return IALOAD;
    }

    /** Returns the xASTORE opcode for an element type. */
    protected static int arrayStoreOpcode(CtClass t) {
        // Store opcodes follow the same order as loads at a fixed distance, so CALOAD plus the gap
        // gives CASTORE.
        return arrayLoadOpcode(t) + (IASTORE - IALOAD);
    }

    @Override
    public void atArrayInit(ArrayInit init) throws CompileError {
        throw new CompileError("an array initializer cannot be used here");
    }

    /* ---------------- literals ---------------- */

    @Override
    public void atIntConst(IntConst c) throws CompileError {
        long v = c.get();
        int type = c.getType();
        if (type == LongConstant) {
            // Only 0L and 1L have one-byte constant opcodes; any other long goes through the
            // constant pool with LDC2_W.
            if (v == 0 || v == 1)
                bytecode.addOpcode(v == 0 ? LCONST_0 : LCONST_1);
            else
                bytecode.addLdc2w(v);
            exprType = CtClass.longType;
        }
        else {
            bytecode.addIconst((int)v);
            // A char literal keeps type char, so 'a' appended to a string uses append(C), while
            // 'a' + 'b' is still promoted to int by atBinExpr.
            exprType = type == CharConstant ? CtClass.charType : CtClass.intType;
        }
    }

    @Override
    public void atDoubleConst(DoubleConst c) throws CompileError {
        double v = c.get();
        if (c.getType() == FloatConstant) {
            // The constant is narrowed to float first so the tests below look at the value that
            // will actually be pushed.
            float f = (float)v;
            // The 1 / f test separates +0.0f from -0.0f: both equal 0.0f, but 1 / -0.0f is
            // negative infinity, so negative zero skips FCONST_0 and goes to the constant pool.
            if (f == 0.0f && 1 / f > 0)
                bytecode.addOpcode(FCONST_0);
            else if (f == 1.0f)
                bytecode.addOpcode(FCONST_1);
            else if (f == 2.0f)
                bytecode.addOpcode(FCONST_2);
            else
                bytecode.addLdc(bytecode.getConstPool().addFloatInfo(f));
            exprType = CtClass.floatType;
        }
        else {
            // The same sign-of-zero test; there is no DCONST_2, so 2.0 and every other double go
            // through LDC2_W.
            if (v == 0.0 && 1 / v > 0)
                bytecode.addOpcode(DCONST_0);
            else if (v == 1.0)
                bytecode.addOpcode(DCONST_1);
            else
                bytecode.addLdc2w(v);
            exprType = CtClass.doubleType;
        }
    }

    @Override
    public void atStringL(StringL s) throws CompileError {
        bytecode.addLdc(s.get());
        exprType = lookupClass("java.lang.String");
    }

    /**
     * Compiles true, false and null; this and super are handled by subclasses.
     */
    @Override
    public void atKeyword(Keyword k) throws CompileError {
        int t = k.get();
        if (t == TRUE || t == FALSE) {
            // true and false become int 1 and 0, the JVM form of a boolean.
            bytecode.addIconst(t == TRUE ? 1 : 0);
            exprType = CtClass.booleanType;
        }
        else if (t == NULL) {
            bytecode.addOpcode(ACONST_NULL);
            // A null exprType marks the null literal, which isRef and checkAssignable let through
            // to any reference.
            exprType = null;
        }
        else
            throw new CompileError("this keyword cannot be used here");
    }

    /* ---------------- operators ---------------- */

    private static boolean isComparison(int op) {
        return op == EQ || op == NEQ || op == '<' || op == '>' || op == LE || op == GE;
    }

    private static boolean isLogical(int op) {
        return op == ANDAND || op == OROR;
    }

    @Override
    public void atBinExpr(BinExpr expr) throws CompileError {
        int op = expr.getOperator();
        // Comparisons and && or || are compiled as branches and then turned into 1 or 0 by
        // booleanValue.
        if (isComparison(op) || isLogical(op)) {
            booleanValue(expr);
            return;
        }

        ASTree left = expr.oprand1();
        ASTree right = expr.oprand2();
        // Both operand types come from dry runs before any real code is emitted, so each operand
        // can be converted right after it is pushed.
        CtClass t1 = typeOf(left);
        CtClass t2 = typeOf(right);
        // Concatenation applies when either side is a String, as in 1 + "x", and no numeric check
        // is made.
        if (op == '+' && (isString(t1) || isString(t2))) {
            atStringConcat(expr);
            return;
        }

        // A shift takes its type from the left operand alone: long << int is long, and int << long
        // stays int with the count converted by L2I. promote with int just returns the
        // unary-promoted left type.
        if (op == LSHIFT || op == RSHIFT || op == ARSHIFT) {
            CtClass t = promote(unaryPromote(t1), CtClass.intType);
            checkNumeric(t1, op);
            checkNumeric(t2, op);
            if (kind(t1) == 'F' || kind(t1) == 'D' || kind(t2) == 'F' || kind(t2) == 'D')
                throw new CompileError("a shift needs integer operands");

            compileExpr(left, t == CtClass.longType ? CtClass.longType : CtClass.intType);
            compileExpr(right, CtClass.intType);
            emitArith(op, t == CtClass.longType ? CtClass.longType : CtClass.intType);
            exprType = t == CtClass.longType ? CtClass.longType : CtClass.intType;
            return;
        }

        CtClass t;
        // boolean & | ^ operate on the 0 and 1 int values with IAND, IOR or IXOR, since
        // kind(boolean) is 'I' in emitArith.
        if (t1 == CtClass.booleanType && t2 == CtClass.booleanType
            && (op == '&' || op == '|' || op == '^'))
            t = CtClass.booleanType;
        else {
            checkNumeric(t1, op);
            checkNumeric(t2, op);
            // For example int * long gives long, and the int operand gets I2L right after it is
            // pushed.
            t = promote(t1, t2);
        }

        compileExpr(left, t);
        compileExpr(right, t);
        emitArith(op, t);
        exprType = t;
    }

    /**
     * byte, short, char and any other type that is not wide become int; callers check that the
     * type is numeric separately.
     */
    private static CtClass unaryPromote(CtClass t) {
        if (t == CtClass.longType || t == CtClass.floatType || t == CtClass.doubleType)
            return t;
        return CtClass.intType;
    }

    private void checkNumeric(CtClass t, int op) throws CompileError {
        // Operators below 128 are single characters and print as themselves, such as '*'; other
        // tokens print as their numeric id.
        if (!isNumeric(t))
            throw new CompileError("operator "
                                   + (op < 128 ? String.valueOf((char)op) : String.valueOf(op))
                                   + " cannot take " + typeName(t));
    }

    /**
     * Emits the arithmetic instruction for {@code op} on operands of type {@code t}.
     */
    protected void emitArith(int op, CtClass t) throws CompileError {
        int base;
        // Compound assignments and increments share the base opcode of their plain operator, so
        // the same mapping serves +, += and ++.
        switch (op) {
        case '+': case PLUS_E: case PLUSPLUS: base = IADD; break;
        case '-': case MINUS_E: case MINUSMINUS: base = ISUB; break;
        case '*': case MUL_E: base = IMUL; break;
        case '/': case DIV_E: base = IDIV; break;
        case '%': case MOD_E: base = IREM; break;
        case LSHIFT: case LSHIFT_E: base = ISHL; break;
        case RSHIFT: case RSHIFT_E: base = ISHR; break;
        case ARSHIFT: case ARSHIFT_E: base = IUSHR; break;
        case '&': case AND_E: base = IAND; break;
        case '|': case OR_E: base = IOR; break;
        case '^': case EXOR_E: base = IXOR; break;
        default:
            throw new CompileError("unknown operator");
        }

        char k = kind(t);
        boolean bitwise = base == IAND || base == IOR || base == IXOR || base == ISHL
                          || base == ISHR || base == IUSHR;
        if (bitwise) {
            // the int and long forms are next to each other: IAND, LAND
            if (k == 'F' || k == 'D')
                throw new CompileError("a bitwise operator needs an integer, not " + typeName(t));
            // For long, base + 1 selects LAND, LOR, LXOR, LSHL, LSHR or LUSHR.
            bytecode.addOpcode(base + (k == 'J' ? 1 : 0));
        }
        else  // the int, long, float and double forms follow each other: IADD .. DADD
            bytecode.addOpcode(base + "IJFD".indexOf(k));
    }

    /**
     * Compiles a string concatenation with a StringBuilder.
     */
    protected void atStringConcat(BinExpr expr) throws CompileError {
        // Builds new StringBuilder(), appends each operand and calls toString, leaving one String.
        // Because appendOperand flattens, "a" + 1 + 2 appends "a", 1 and 2 to one builder and
        // yields "a12", while 1 + 2 + "a" adds the ints first and yields "3a".
        String sb = "java.lang.StringBuilder";
        bytecode.addNew(sb);
        bytecode.addOpcode(DUP);
        bytecode.addInvokespecial(sb, "<init>", "()V");
        appendOperand(expr.oprand1());
        appendOperand(expr.oprand2());
        bytecode.addInvokevirtual(sb, "toString", "()Ljava/lang/String;");
        exprType = lookupClass("java.lang.String");
    }

    private void appendOperand(ASTree e) throws CompileError {
        // A nested + joins the same builder only when one of its own operands is a String;
        // otherwise it is compiled as a single value, keeping numeric addition.
        if (e instanceof BinExpr && ((BinExpr)e).getOperator() == '+') {
            BinExpr b = (BinExpr)e;
            if (isString(typeOf(b.oprand1())) || isString(typeOf(b.oprand2()))) {
                appendOperand(b.oprand1());
                appendOperand(b.oprand2());
                return;
            }
        }

        compileExpr(e);
        CtClass t = exprType;
        if (t == CtClass.voidType)
            throw new CompileError("cannot append a void value to a string");

        // Strings use append(String); other references and the null literal use append(Object).
        String desc = isString(t) ? "Ljava/lang/String;" : valueDescriptor(t);
        bytecode.addInvokevirtual("java.lang.StringBuilder", "append",
                                  "(" + desc + ")Ljava/lang/StringBuilder;");
    }

    /**
     * Returns the descriptor of the parameter that String.valueOf or StringBuilder.append
     * takes for a value of type {@code t}: a primitive one, or Object.
     */
    protected static String valueDescriptor(CtClass t) {
        // byte, short and int map to I, as there is no narrower append or valueOf overload; null,
        // the type of the null literal, maps to Object.
        if (t == CtClass.booleanType)
            return "Z";
        else if (t == CtClass.charType)
            return "C";
        else if (t == CtClass.longType)
            return "J";
        else if (t == CtClass.floatType)
            return "F";
        else if (t == CtClass.doubleType)
            return "D";
        else if (t != null && t.isPrimitive())
            return "I";
        else
            return "Ljava/lang/Object;";
    }

    /**
     * Compiles a boolean-valued branch expression into 1 or 0 on the stack.
     */
    protected void booleanValue(ASTree expr) throws CompileError {
        // The branch jumps when false; the fall-through pushes 1 and jumps over the 0. For int a <
        // b: if_icmpge L0, iconst_1, goto L1, L0: iconst_0, L1. The depth is reset before iconst_0
        // because the 1 was pushed only on the other path, so both paths meet with one int.
        List<Integer> jumps = compileBranch(expr, false);
        int depth = bytecode.getStackDepth();
        bytecode.addIconst(1);
        int pc = emitJump(Opcode.GOTO);
        patch(jumps, bytecode.currentPc());
        bytecode.setStackDepth(depth);
        bytecode.addIconst(0);
        patch(pc, bytecode.currentPc());
        exprType = CtClass.booleanType;
    }

    /**
     * Emits a jump instruction with an offset to be patched.
     *
     * @return the position of the instruction.
     */
    protected int emitJump(int opcode) {
        // Each jump emitted here is three bytes, the opcode plus a 16-bit offset written later by
        // patch.
        int pc = bytecode.currentPc();
        bytecode.addOpcode(opcode);
        bytecode.addIndex(0);
        return pc;
    }

    /** Sets the target of the jump at {@code pc}. */
    protected void patch(int pc, int target) {
        // Offsets are relative to the jump's own opcode: a jump at 10 to 25 gets 15, and a
        // backward jump from 30 to a loop top at 4 gets -26.
        bytecode.write16bit(pc + 1, target - pc);
    }

    /** Sets the target of the jumps at the given positions. */
    protected void patch(List<Integer> pcs, int target) {
        for (int pc: pcs)
            patch(pc, target);
    }

    /**
     * Emits code that jumps when the boolean expression is {@code onTrue}, and falls through
     * otherwise.
     *
     * @return the positions of the jumps to patch.
     */
    protected List<Integer> compileBranch(ASTree expr, boolean onTrue) throws CompileError {
        // Short-circuit operators produce only jumps, never a 0 or 1 value, so nested && and || in
        // a condition push nothing.
        List<Integer> jumps = new ArrayList<Integer>();
        if (expr instanceof BinExpr) {
            BinExpr b = (BinExpr)expr;
            int op = b.getOperator();
            if (op == ANDAND || op == OROR) {
                boolean isAnd = op == ANDAND;
                // When the operator and the jump sense disagree, each operand jumps to the same
                // target on its own: a && b jumping on false jumps if a is false or if b is false.
                if (isAnd != onTrue) {
                    // a && b jumping when false, or a || b jumping when true
                    jumps.addAll(compileBranch(b.oprand1(), onTrue));
                    jumps.addAll(compileBranch(b.oprand2(), onTrue));
                }
                else {
                    // Otherwise the first operand needs a local escape: for a || b jumping on
                    // false, a jumps past b when true, then b jumps to the target when false; the
                    // skip lands right after b's test.
                    List<Integer> skip = compileBranch(b.oprand1(), !onTrue);
                    jumps.addAll(compileBranch(b.oprand2(), onTrue));
                    patch(skip, bytecode.currentPc());
                }

                exprType = CtClass.booleanType;
                return jumps;
            }
            else if (isComparison(op)) {
                jumps.add(compileCompare(b, onTrue));
                exprType = CtClass.booleanType;
                return jumps;
            }
        }
        else if (expr instanceof Expr && !(expr instanceof AssignExpr)
                 && ((Expr)expr).getOperator() == '!') {
            // ! emits no code of its own; it flips the jump sense, so !(a < b) jumping on false
            // becomes a < b jumping on true.
            jumps.addAll(compileBranch(((Expr)expr).oprand1(), !onTrue));
            exprType = CtClass.booleanType;
            return jumps;
        }

        // Any other expression, such as a variable or a call, is pushed as 0 or 1 and tested
        // against zero.
        compileExpr(expr);
        if (exprType != CtClass.booleanType)
            throw new CompileError("a boolean is needed here");

        jumps.add(emitJump(onTrue ? IFNE : IFEQ));
        exprType = CtClass.booleanType;
        return jumps;
    }

    private int compileCompare(BinExpr b, boolean onTrue) throws CompileError {
        int op = b.getOperator();
        // a NaN operand makes <, <=, >, >= false: xCMPG for < and <=, xCMPL for > and >=, chosen
        // before the operator is negated
        boolean cmpg = op == '<' || op == LE;
        // For the false sense the operator is complemented, so a < b jumping on false tests a >=
        // b. With floats FCMPG pushes 1 when either side is NaN, so IFGE is taken and NaN counts
        // as not less.
        if (!onTrue)
            op = negate(op);

        CtClass t1 = typeOf(b.oprand1());
        CtClass t2 = typeOf(b.oprand2());
        // References and the null literal compare by identity with IF_ACMPEQ or IF_ACMPNE;
        // ordering operators and mixed reference and primitive pairs are rejected.
        if (isRef(t1) || isRef(t2)) {
            if (!(isRef(t1) && isRef(t2)) || (op != EQ && op != NEQ))
                throw new CompileError("cannot compare " + typeName(t1)
                                       + " with " + typeName(t2));

            compileExpr(b.oprand1());
            compileExpr(b.oprand2());
            return emitJump(op == EQ ? IF_ACMPEQ : IF_ACMPNE);
        }

        CtClass t;
        // Two booleans compare as their 0 and 1 int values; ordering them or comparing a boolean
        // with a number is rejected.
        if (t1 == CtClass.booleanType || t2 == CtClass.booleanType) {
            if (t1 != t2 || (op != EQ && op != NEQ))
                throw new CompileError("a boolean can only be compared with == or != to a boolean");
            t = CtClass.intType;
        }
        else
            t = promote(t1, t2);

        compileExpr(b.oprand1());
        // A boolean operand is converted to its own type because convert rejects boolean to int,
        // and boolean to boolean emits nothing. For int against double, the int gets I2D here.
        convert(exprType, t == CtClass.intType && t1 == CtClass.booleanType ? t1 : t);
        compileExpr(b.oprand2());
        convert(exprType, t == CtClass.intType && t2 == CtClass.booleanType ? t2 : t);
        char k = kind(t);
        // ints use the fused IF_ICMP form; the index selects, say, IF_ICMPGE for >=.
        if (k == 'I')
            return emitJump(IF_ICMPEQ + compareIndex(op));

        // long, float and double are first reduced to -1, 0 or 1 by a compare instruction, then
        // tested against zero, e.g. LCMP then IFLT for <.
        if (k == 'J')
            bytecode.addOpcode(LCMP);
        else if (k == 'F')
            bytecode.addOpcode(cmpg ? FCMPG : FCMPL);
        else
            bytecode.addOpcode(cmpg ? DCMPG : DCMPL);

        return emitJump(IFEQ + compareIndex(op));
    }

    /* index from EQ: eq, ne, lt, ge, gt, le */
    private static int compareIndex(int op) {
        // The index is added to both IFEQ and IF_ICMPEQ, so GE gives IFEQ + 3, which is IFGE.
        switch (op) {
        case EQ: return 0;
        case NEQ: return 1;
        case '<': return 2;
        case GE: return 3;
        case '>': return 4;
        default: return 5;  // LE
        }
    }

    /**
     * An exact logical complement for ints, longs and references; for floats the NaN case is
     * settled by the cmpg choice made on the original operator.
     */
    private static int negate(int op) {
        switch (op) {
        case EQ: return NEQ;
        case NEQ: return EQ;
        case '<': return GE;
        case GE: return '<';
        case '>': return LE;
        default: return '>';  // LE
        }
    }

    @Override
    public void atCondExpr(CondExpr expr) throws CompileError {
        CtClass t1 = typeOf(expr.thenExpr());
        CtClass t2 = typeOf(expr.elseExpr());
        CtClass t;
        // Result type: equal types as they are; two numerics promoted, so char and int give int;
        // the null literal with another type gives that type; two references a common supertype; a
        // primitive with a reference is an error.
        if (t1 == t2)
            t = t1;
        else if (isNumeric(t1) && isNumeric(t2))
            t = promote(t1, t2);
        else if (t1 == null)
            t = t2;
        else if (t2 == null)
            t = t1;
        else if (isRef(t1) && isRef(t2))
            t = commonSuper(t1, t2);
        else
            throw new CompileError("the two branches of ?: have unrelated types");

        // Same shape as booleanValue: the condition jumps on false to the else branch, each branch
        // converts to the result type, and the depth is reset before the else branch because the
        // then value was pushed only on the other path.
        List<Integer> jumps = compileBranch(expr.condExpr(), false);
        int depth = bytecode.getStackDepth();
        compileExpr(expr.thenExpr(), t);
        int pc = emitJump(Opcode.GOTO);
        patch(jumps, bytecode.currentPc());
        bytecode.setStackDepth(depth);
        compileExpr(expr.elseExpr(), t);
        patch(pc, bytecode.currentPc());
        exprType = t;
    }

    /**
     * Returns a common supertype of two reference types.
     */
    protected CtClass commonSuper(CtClass a, CtClass b) throws CompileError {
        try {
            // Only a direct subtype relation is used; otherwise the answer is java.lang.Object
            // even when a closer shared superclass exists, so Integer and Long give Object.
            if (a.subtypeOf(b))
                return b;
            else if (b.subtypeOf(a))
                return a;
        }
        catch (javassist.NotFoundException e) {
            throw new CompileError(e);
        }

        return lookupClass("java.lang.Object");
    }

    /**
     * Compiles unary operators, prefix and postfix increments, member and array accesses.
     */
    @Override
    public void atExpr(Expr expr) throws CompileError {
        int op = expr.getOperator();
        if (op == '!') {
            booleanValue(expr);
            return;
        }
        else if (op == NEG || op == '+' || op == '~') {
            ASTree e = expr.oprand1();
            // byte, short and char operands are widened to int first, so -b for a byte b is an
            // int; the numeric check uses the unpromoted type.
            CtClass t = unaryPromote(typeOf(e));
            checkNumeric(typeOf(e), op);
            compileExpr(e, t);
            // INEG, LNEG, FNEG and DNEG are consecutive, so kind selects the form; unary + emits
            // nothing after the promotion.
            if (op == NEG)
                bytecode.addOpcode(INEG + "IJFD".indexOf(kind(t)));
            else if (op == '~') {
                // There is no bitwise-not instruction, so ~x is computed as x ^ -1; ~5 is 5 ^ -1 =
                // -6.
                if (kind(t) == 'I') {
                    bytecode.addIconst(-1);
                    bytecode.addOpcode(IXOR);
                }
                else if (kind(t) == 'J') {
                    bytecode.addLdc2w(-1L);
                    bytecode.addOpcode(LXOR);
                }
                else
                    throw new CompileError("~ needs an integer operand");
            }

            exprType = t;
            return;
        }
        else if (op == PLUSPLUS || op == MINUSMINUS) {
            // A postfix ++ or -- has its operand in oprand2 with oprand1 null; the prefix form
            // uses oprand1.
            boolean isPost = expr.oprand1() == null;
            ASTree target = isPost ? expr.oprand2() : expr.oprand1();
            atIncrement(op, target, isPost);
            return;
        }

        // Member and array accesses, and any other operator, go to the subclass.
        atOtherExpr(expr);
    }

    /**
     * Compiles member and array accesses.
     */
    protected abstract void atOtherExpr(Expr expr) throws CompileError;

    /**
     * Compiles a prefix or postfix increment or decrement.
     */
    protected abstract void atIncrement(int op, ASTree target, boolean isPost) throws CompileError;

    /* ---------------- statements ---------------- */

    /**
     * Compiles a statement.
     */
    @Override
    public void atStmnt(Stmnt st) throws CompileError {
        // A null statement is empty and leaves hasReturned as it was.
        if (st == null)
            return;

        int op = st.getOperator();
        switch (op) {
        case BLOCK:
            atBlock(st);
            break;
        case EXPR: {
            ASTree e = st.head();
            compileExpr(e);
            // The statement's value is discarded: one or two words by type, nothing for void.
            popValue(exprType);
            hasReturned = false;
            break;
        }
        case DECL:
            atDeclarations(st);
            break;
        case IF:
            atIf(st);
            break;
        case WHILE:
            atWhile(st);
            break;
        case DO:
            atDo(st);
            break;
        case FOR:
            atFor(st);
            break;
        case SWITCH:
            atSwitch(st);
            break;
        case BREAK:
        case CONTINUE:
            atBreak(op);
            break;
        // Opcode and TokenId both define RETURN, so the token must be qualified.
        case TokenId.RETURN:
            atReturn(st.head());
            break;
        case THROW:
            compileExpr(st.head());
            // The null literal passes this check; ATHROW of null raises a NullPointerException at
            // run time.
            if (!isRef(exprType))
                throw new CompileError("throw needs an object");
            bytecode.addOpcode(ATHROW);
            hasReturned = true;
            break;
        case TRY:
            atTry(st);
            break;
        case SYNCHRONIZED:
            atSynchronized(st);
            break;
        default:
            throw new CompileError("statement kind " + op + " cannot be compiled");
        }
    }

    private void atBlock(ASTList list) throws CompileError {
        // Each block gets a child scope, restored even after a CompileError, so its declarations
        // end at the closing brace.
        SymbolTable saved = scope;
        scope = new SymbolTable(saved);
        try {
            hasReturned = false;
            while (list != null) {
                ASTree s = list.head();
                list = list.tail();
                if (s == null)
                    continue;
                // A statement after one that cannot complete normally is rejected, such as one
                // following return or break in the same block. An empty block leaves hasReturned
                // false.
                if (hasReturned)
                    throw new CompileError("this statement can never run");
                s.accept(this);
            }
        }
        finally {
            scope = saved;
        }
    }

    private void atDeclarations(ASTList list) throws CompileError {
        while (list != null) {
            Declarator d = (Declarator)list.head();
            list = list.tail();
            CtClass type = typeOfDecl(d);
            String name = d.getVariable().get();
            ASTree init = d.getInitializer();
            // The initializer is compiled before the name is appended to the scope, so it cannot
            // refer to the variable it initializes.
            if (init != null)
                compileExpr(init, type);

            // Slots are taken only after the initializer, so temporaries it allocates come first.
            // In long a = 1, b; with maxLocals 4, a takes slots 4 and 5 and b takes 6 and 7; only
            // a is stored.
            int var = bytecode.getMaxLocals();
            bytecode.setMaxLocals(var + (isWide(type) ? 2 : 1));
            d.setLocalVar(var);
            scope.append(name, d);
            if (init != null)
                bytecode.addStore(var, type);
        }

        // A declaration statement always completes normally.
        hasReturned = false;
    }

    private void atIf(Stmnt st) throws CompileError {
        ASTree cond = st.head();
        Stmnt thenp = (Stmnt)st.tail().head();
        Stmnt elsep = (Stmnt)st.tail().tail().head();
        // The depth before the condition is restored where the false jumps land, so whatever the
        // then branch tracked does not carry over.
        int depth = bytecode.getStackDepth();
        List<Integer> jumps = compileBranch(cond, false);
        hasReturned = false;
        atStmnt(thenp);
        boolean thenReturned = hasReturned;
        // Without else, control reaches the end through the false jump, so the if can complete.
        if (elsep == null) {
            patch(jumps, bytecode.currentPc());
            bytecode.setStackDepth(depth);
            hasReturned = false;
        }
        else {
            int pc = -1;
            // If the then branch cannot complete, no GOTO over the else branch is emitted; pc
            // stays -1 and nothing is patched.
            if (!thenReturned)
                pc = emitJump(Opcode.GOTO);

            patch(jumps, bytecode.currentPc());
            bytecode.setStackDepth(depth);
            hasReturned = false;
            atStmnt(elsep);
            if (pc >= 0)
                patch(pc, bytecode.currentPc());

            // The if cannot complete only when neither branch can, for example when both end in
            // return.
            hasReturned = thenReturned && hasReturned;
        }
    }

    private static boolean isTrueLiteral(ASTree e) {
        return e instanceof Keyword && ((Keyword)e).get() == TRUE;
    }

    private JumpTarget pushTarget(boolean isSwitch) {
        JumpTarget t = new JumpTarget();
        t.isSwitch = isSwitch;
        // Records how many finally entries are active now; a jump to this target inlines only
        // those pushed later.
        t.finallyDepth = finallies.size();
        targets.add(t);
        return t;
    }

    private void popTarget() {
        targets.remove(targets.size() - 1);
    }

    private void atWhile(Stmnt st) throws CompileError {
        ASTree cond = st.head();
        Stmnt body = (Stmnt)st.tail().head();
        // Layout: top, a test jumping out on false, the body, GOTO top, end. A continue jumps back
        // to top and re-tests.
        int top = bytecode.currentPc();
        List<Integer> exits = isTrueLiteral(cond) ? new ArrayList<Integer>()
                                                  : compileBranch(cond, false);
        JumpTarget t = pushTarget(false);
        hasReturned = false;
        atStmnt(body);
        popTarget();
        // The backward GOTO is omitted when the body cannot fall through, such as a body ending in
        // return.
        if (!hasReturned)
            patch(emitJump(Opcode.GOTO), top);

        patch(t.continues, top);
        int end = bytecode.currentPc();
        patch(exits, end);
        patch(t.breaks, end);
        // The loop cannot complete only without any exit: while (true) with no break gives true,
        // and any real condition or break gives false.
        hasReturned = exits.isEmpty() && t.breaks.isEmpty();
    }

    private void atDo(Stmnt st) throws CompileError {
        Stmnt body = (Stmnt)st.head();
        ASTree cond = st.tail().head();
        // Layout: top, the body, the landing point of continues, a test jumping to top on true,
        // end.
        int top = bytecode.currentPc();
        JumpTarget t = pushTarget(false);
        hasReturned = false;
        atStmnt(body);
        popTarget();
        // The test is reachable if the body falls through or a continue exists; otherwise it is
        // never compiled.
        boolean condReachable = !hasReturned || !t.continues.isEmpty();
        patch(t.continues, bytecode.currentPc());
        boolean forever = isTrueLiteral(cond);
        if (condReachable) {
            if (forever)
                patch(emitJump(Opcode.GOTO), top);
            else
                patch(compileBranch(cond, true), top);
        }

        patch(t.breaks, bytecode.currentPc());
        // do { return; } while (x) cannot complete, nor can do { ... } while (true) without break;
        // any break makes it completable.
        hasReturned = t.breaks.isEmpty() && (forever || !condReachable);
    }

    private void atFor(Stmnt st) throws CompileError {
        Stmnt init = (Stmnt)st.head();
        ASTList rest = st.tail();
        ASTree cond = rest.head();
        Stmnt update = (Stmnt)rest.tail().head();
        Stmnt body = (Stmnt)rest.tail().tail().head();
        // A child scope keeps the variables of the init part local to the loop.
        SymbolTable saved = scope;
        scope = new SymbolTable(saved);
        try {
            if (init != null)
                atStmnt(init);

            int top = bytecode.currentPc();
            // A missing condition is treated like true: no test and no exit jumps.
            List<Integer> exits = cond == null || isTrueLiteral(cond)
                                  ? new ArrayList<Integer>() : compileBranch(cond, false);
            JumpTarget t = pushTarget(false);
            hasReturned = false;
            atStmnt(body);
            popTarget();
            // Continues jump to the update, not the test; if neither the body's end nor any
            // continue reaches it, the update and the backward GOTO are not emitted.
            boolean updateReachable = !hasReturned || !t.continues.isEmpty();
            patch(t.continues, bytecode.currentPc());
            if (updateReachable) {
                hasReturned = false;
                if (update != null)
                    atStmnt(update);

                patch(emitJump(Opcode.GOTO), top);
            }

            int end = bytecode.currentPc();
            patch(exits, end);
            patch(t.breaks, end);
            // As with while, for (;;) without break cannot complete.
            hasReturned = exits.isEmpty() && t.breaks.isEmpty();
        }
        finally {
            scope = saved;
        }
    }

    private void atSwitch(Stmnt st) throws CompileError {
        ASTree expr = st.head();
        Stmnt body = (Stmnt)st.tail().head();
        // The key stays on the stack for LOOKUPSWITCH, which pops it.
        compileExpr(expr);
        CtClass t = exprType;
        if (t == CtClass.longType || t == CtClass.floatType || t == CtClass.doubleType
            || t == CtClass.booleanType || isRef(t))
            throw new CompileError("cannot switch on a value of type " + typeName(t));

        // Two passes over the labels: the first counts case labels and notes a default, the second
        // records the case values in source order.
        int n = 0;
        boolean hasDefault = false;
        for (ASTList list = body; list != null; list = list.tail()) {
            Stmnt label = (Stmnt)list.head();
            if (label == null)
                continue;
            if (label.getOperator() == CASE)
                ++n;
            else
                hasDefault = true;
        }

        int[] keys = new int[n];
        int k = 0;
        for (ASTList list = body; list != null; list = list.tail()) {
            Stmnt label = (Stmnt)list.head();
            if (label != null && label.getOperator() == CASE)
                keys[k++] = caseValue(label.head());
        }

        // LOOKUPSWITCH needs its keys in ascending order, and sorting puts duplicates side by
        // side, so case 3 written twice is caught when sorted[i] equals sorted[i - 1].
        int[] sorted = keys.clone();
        Arrays.sort(sorted);
        for (int i = 1; i < n; i++)
            if (sorted[i] == sorted[i - 1])
                throw new CompileError("case value used twice: " + sorted[i]);

        // opPc is the position of the LOOKUPSWITCH opcode, the base of every offset in its table.
        int opPc = bytecode.currentPc();
        // The depth excludes the key, which LOOKUPSWITCH pops; each label starts at this depth.
        int depth = bytecode.getStackDepth() - 1;
        bytecode.addOpcode(LOOKUPSWITCH);
        // The operands must start at an offset from the start of the code that is a multiple of
        // four, so up to three zero bytes follow the opcode; with the opcode at 9, two bytes are
        // added and the default offset sits at 12.
        while (bytecode.currentPc() % 4 != 0)
            bytecode.add(0);

        // The default offset and each pair's offset are written as 0 now and filled in as labels
        // are reached.
        int defaultPos = bytecode.currentPc();
        bytecode.add32bit(0);
        bytecode.add32bit(n);
        int pairsPos = bytecode.currentPc();
        for (int i = 0; i < n; i++) {
            bytecode.add32bit(sorted[i]);
            bytecode.add32bit(0);
        }

        // Depth is reset at each label because control reaches labels by jump from the switch.
        bytecode.setStackDepth(depth);
        JumpTarget target = pushTarget(true);
        SymbolTable saved = scope;
        scope = new SymbolTable(saved);
        k = 0;
        boolean lastReturned = false;
        try {
            for (ASTList list = body; list != null; list = list.tail()) {
                Stmnt label = (Stmnt)list.head();
                if (label == null)
                    continue;

                int pc = bytecode.currentPc();
                bytecode.setStackDepth(depth);
                if (label.getOperator() == CASE) {
                    // keys[k] is this label's value in source order; its sorted slot locates its
                    // pair, each pair being 8 bytes with the offset in the second word. With cases
                    // 5 then 1, sorted is [1, 5], so case 5 writes at pairsPos + 12.
                    int slot = Arrays.binarySearch(sorted, keys[k++]);
                    bytecode.write32bit(pairsPos + slot * 8 + 4, pc - opPc);
                }
                else
                    bytecode.write32bit(defaultPos, pc - opPc);

                hasReturned = false;
                // Groups are laid out one after another with no jumps between them, so a group
                // that completes falls through into the next.
                Stmnt stmts = (Stmnt)label.tail().head();
                for (ASTList s = stmts; s != null; s = s.tail()) {
                    ASTree stmt = s.head();
                    if (stmt == null)
                        continue;
                    // As in a block, a statement after one that cannot complete is rejected within
                    // a group.
                    if (hasReturned)
                        throw new CompileError("this statement can never run");
                    stmt.accept(this);
                }

                // Only the last group decides whether control falls out of the switch, since
                // earlier groups fall into later ones.
                lastReturned = hasReturned;
            }
        }
        finally {
            // Scope and jump target are restored even if compiling a group fails.
            scope = saved;
            popTarget();
        }

        int end = bytecode.currentPc();
        // Without a default, unmatched keys jump straight to the end.
        if (!hasDefault)
            bytecode.write32bit(defaultPos, end - opPc);

        patch(target.breaks, end);
        bytecode.setStackDepth(depth);
        // The switch cannot complete only with a default, since otherwise unmatched keys pass
        // through, a last group that cannot complete, and no break.
        hasReturned = hasDefault && lastReturned && target.breaks.isEmpty();
    }

    private int caseValue(ASTree e) throws CompileError {
        // Only int and char literals are accepted; a long literal or any other expression is
        // rejected.
        if (e instanceof IntConst && ((IntConst)e).getType() != LongConstant)
            return (int)((IntConst)e).get();

        throw new CompileError("case values must be int or char literals");
    }

    private void atBreak(int op) throws CompileError {
        JumpTarget target = null;
        // Searching innermost first, break stops at the nearest loop or switch while continue
        // skips switches, so continue inside a switch inside a loop reaches the loop.
        for (int i = targets.size() - 1; i >= 0; i--) {
            JumpTarget t = targets.get(i);
            if (op == BREAK || !t.isSwitch) {
                target = t;
                break;
            }
        }

        if (target == null)
            throw new CompileError((op == BREAK ? "break" : "continue")
                                   + " is only allowed inside a loop");

        // Finally code of statements between here and the target runs before the jump, innermost
        // first.
        runFinallies(target.finallyDepth);
        // The GOTO is patched later by the statement owning the target: to its end for break, to
        // its continue point for continue.
        int pc = emitJump(Opcode.GOTO);
        if (op == BREAK)
            target.breaks.add(pc);
        else
            target.continues.add(pc);

        // Control never falls past a break or continue.
        hasReturned = true;
    }

    /*
     * Inlines the finally code of the statements being left, innermost first, down to the
     * given depth of the finally stack.
     */
    private void runFinallies(int downTo) throws CompileError {
        List<FinallyCode> saved = finallies;
        try {
            // Each entry runs with finallies cut to the entries outside it, so a nested
            // try-finally compiled inside it sees only the enclosing ones. With entries [A, B, C]
            // and downTo 1, C runs with [A, B], then B with [A]; A is not run. The full list is
            // restored afterwards.
            for (int i = saved.size() - 1; i >= downTo; i--) {
                finallies = new ArrayList<FinallyCode>(saved.subList(0, i));
                saved.get(i).gen();
            }
        }
        finally {
            finallies = saved;
        }
    }

    /**
     * Compiles a return statement; {@code expr} is null for none.
     */
    protected void atReturn(ASTree expr) throws CompileError {
        CtClass rtype = returnType;
        if (expr == null) {
            if (rtype != CtClass.voidType)
                throw new CompileError("this method must return a value");
            // A bare return leaves every enclosing statement, so all finally entries run, down to
            // depth 0.
            runFinallies(0);
            bytecode.addOpcode(Opcode.RETURN);
        }
        else {
            if (rtype == CtClass.voidType)
                throw new CompileError("a void method returns no value");

            // The value is computed and converted to the return type before any finally code runs.
            compileExpr(expr, rtype);
            // With finally code pending, the value waits in a fresh unnamed local while the
            // finally code runs and is reloaded just before the return instruction.
            if (!finallies.isEmpty()) {
                int var = declareVariable(rtype, null);
                bytecode.addStore(var, rtype);
                runFinallies(0);
                bytecode.addLoad(var, rtype);
            }

            bytecode.addReturn(rtype);
        }

        hasReturned = true;
    }

    private void atTry(Stmnt st) throws CompileError {
        Stmnt block = (Stmnt)st.head();
        ASTList catchList = (ASTList)st.tail().head();
        final Stmnt fin = (Stmnt)st.tail().tail().head();
        // Layout: try block, finally copy and GOTO done; each catch handler with its body, finally
        // copy and GOTO done; then a catch-any handler that stores the throwable, runs the finally
        // block and rethrows; done.
        int depth = bytecode.getStackDepth();
        List<int[]> ranges = new ArrayList<int[]>();
        List<Integer> done = new ArrayList<Integer>();
        int finDepth = finallies.size();
        // Pushed before the try block so any break, continue or return inside it or inside a catch
        // body inlines the finally block.
        if (fin != null)
            finallies.add(new FinallyCode() {
                @Override
                public void gen() throws CompileError {
                    // The finally block must complete normally; hasReturned is saved and restored
                    // so the exit being compiled still counts as not completing.
                    boolean r = hasReturned;
                    hasReturned = false;
                    atStmnt(fin);
                    if (hasReturned)
                        throw new CompileError("a finally block may not jump or return");
                    hasReturned = r;
                }
            });

        int start = bytecode.currentPc();
        hasReturned = false;
        atStmnt(block);
        // end is taken before the inlined finally copy, so exceptions thrown by that copy are
        // caught neither by these handlers nor by the catch-any handler.
        int end = bytecode.currentPc();
        boolean tryReturned = hasReturned;
        if (!tryReturned) {
            if (fin != null)
                runFinallies(finDepth);
            done.add(emitJump(Opcode.GOTO));
        }

        ranges.add(new int[] { start, end });
        // An empty try block covers no code, so no catch handler is emitted and the catch bodies
        // are not compiled.
        if (start < end)
            for (ASTList list = catchList; list != null; list = list.tail()) {
                Pair p = (Pair)list.head();
                Declarator d = (Declarator)p.getLeft();
                Stmnt body = (Stmnt)p.getRight();
                CtClass type = typeOfDecl(d);
                // Each catch covers the same range; entries are added in source order, which is
                // the order the JVM searches them.
                int handler = bytecode.currentPc();
                bytecode.addExceptionHandler(start, end, handler,
                                             bytecode.getConstPool().addClassInfo(type));
                // A handler starts with the depth at try entry plus the thrown object, which is
                // stored into a fresh one-slot local bound to the catch parameter.
                bytecode.setStackDepth(depth + 1);
                SymbolTable saved = scope;
                scope = new SymbolTable(saved);
                try {
                    int var = bytecode.getMaxLocals();
                    bytecode.setMaxLocals(var + 1);
                    d.setLocalVar(var);
                    scope.append(d.getVariable().get(), d);
                    bytecode.addAstore(var);
                    hasReturned = false;
                    atStmnt(body);
                }
                finally {
                    scope = saved;
                }

                // The catch body's range, again without its finally copy, is recorded for the
                // catch-any handler.
                ranges.add(new int[] { handler, bytecode.currentPc() });
                if (!hasReturned) {
                    if (fin != null)
                        runFinallies(finDepth);
                    done.add(emitJump(Opcode.GOTO));
                }
            }

        if (fin != null) {
            // Removed before the catch-any handler so the finally block compiled there is not
            // inlined into itself.
            finallies.remove(finallies.size() - 1);
            int handler = bytecode.currentPc();
            boolean any = false;
            // One catch-any entry per non-empty range, all pointing at one handler; type 0 catches
            // any throwable.
            for (int[] r: ranges)
                if (r[0] < r[1]) {
                    bytecode.addExceptionHandler(r[0], r[1], handler, 0);
                    any = true;
                }

            if (any) {
                bytecode.setStackDepth(depth + 1);
                // The throwable waits in an unnamed local across the finally block, then is
                // reloaded and rethrown.
                int var = declareVariable(lookupClass("java.lang.Throwable"), null);
                bytecode.addAstore(var);
                hasReturned = false;
                atStmnt(fin);
                if (hasReturned)
                    throw new CompileError("a finally block may not jump or return");
                bytecode.addAload(var);
                bytecode.addOpcode(ATHROW);
            }
        }

        patch(done, bytecode.currentPc());
        bytecode.setStackDepth(depth);
        // The try statement cannot complete only if no path reached done, e.g. a try block ending
        // in return whose catch bodies all throw.
        hasReturned = done.isEmpty();
    }

    private void atSynchronized(Stmnt st) throws CompileError {
        ASTree expr = st.head();
        Stmnt body = (Stmnt)st.tail().head();
        compileExpr(expr);
        if (!isRef(exprType) || exprType == null)
            throw new CompileError("synchronized needs an object");

        // The depth is taken before the lock object, which the monitor enter consumes.
        int depth = bytecode.getStackDepth() - 1;
        // The lock is kept in an unnamed local so every MONITOREXIT uses the object the expression
        // produced once.
        final int lock = declareVariable(lookupClass("java.lang.Object"), null);
        // DUP gives one copy to the local and one to MONITORENTER.
        bytecode.addOpcode(DUP);
        bytecode.addAstore(lock);
        bytecode.addOpcode(MONITORENTER);
        // Any break, continue or return leaving the body releases the monitor first through this
        // entry.
        finallies.add(new FinallyCode() {
            @Override
            public void gen() {
                bytecode.addAload(lock);
                bytecode.addOpcode(MONITOREXIT);
            }
        });

        int start = bytecode.currentPc();
        hasReturned = false;
        atStmnt(body);
        finallies.remove(finallies.size() - 1);
        int pc = -1;
        // On normal exit the monitor is released and a GOTO jumps over the handler; neither is
        // emitted when the body cannot complete.
        if (!hasReturned) {
            bytecode.addAload(lock);
            bytecode.addOpcode(MONITOREXIT);
            pc = emitJump(Opcode.GOTO);
        }

        int end = bytecode.currentPc();
        // The first entry covers the body and the normal-exit release; the second covers the
        // handler's own store, load and MONITOREXIT, so an exception there re-enters the same
        // handler and the release is tried again.
        if (start < end) {
            int handler = end;
            bytecode.setStackDepth(depth + 1);
            int var = declareVariable(lookupClass("java.lang.Throwable"), null);
            bytecode.addAstore(var);
            bytecode.addAload(lock);
            bytecode.addOpcode(MONITOREXIT);
            int hend = bytecode.currentPc();
            bytecode.addAload(var);
            bytecode.addOpcode(ATHROW);
            bytecode.addExceptionHandler(start, end, handler, 0);
            bytecode.addExceptionHandler(handler, hend, handler, 0);
        }

        if (pc >= 0)
            patch(pc, bytecode.currentPc());

        bytecode.setStackDepth(depth);
        // The statement completes normally only if its body does.
        hasReturned = pc < 0;
    }
}
