/*
 * Turns parsed expressions that name variables, fields, methods, classes and arrays into JVM
 * bytecode in the shared Bytecode buffer, leaving the static type of each compiled expression in
 * exprType for the caller to read. Types come from the MemberResolver built over the class pool,
 * and names resolve in a fixed order: local scope, then a field of thisClass, then a class name.
 * Reads and writes of fields and arrays meet in getField/putField and in the prepareLValue, load
 * and store trio, whose stack duplications let assignments and ++/-- leave their value as the
 * expression result. Calls go from atCallExpr through findMethod to atMethodCallCore, which picks
 * the invoke instruction. Private members of another class with the same outer class are reached
 * through accessors from one AccessorMaker per class, shared by all generators.
 */
package javassist.compiler;

import java.util.Map;
import java.util.WeakHashMap;

import javassist.CtClass;
import javassist.CtField;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.bytecode.Bytecode;
import javassist.bytecode.ConstPool;
import javassist.bytecode.Descriptor;
import javassist.bytecode.FieldInfo;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;
import javassist.compiler.ast.ASTList;
import javassist.compiler.ast.ASTree;
import javassist.compiler.ast.AssignExpr;
import javassist.compiler.ast.CallExpr;
import javassist.compiler.ast.CastExpr;
import javassist.compiler.ast.Declarator;
import javassist.compiler.ast.Expr;
import javassist.compiler.ast.InstanceOfExpr;
import javassist.compiler.ast.Keyword;
import javassist.compiler.ast.Member;
import javassist.compiler.ast.NewExpr;
import javassist.compiler.ast.Symbol;

/**
 * Generates code for the expressions that refer to classes and members: names, field accesses,
 * method calls, object and array creation, casts and assignments.
 */
public class MemberCodeGen extends CodeGen {
    /** Finds classes and members. */
    protected MemberResolver resolver;
    /** The class the code belongs to. */
    protected CtClass thisClass;
    /** The method the code belongs to, or null. */
    protected MethodInfo thisMethod;

    /**
     * Static and shared by every generator on every thread, so it is guarded by synchronizing on
     * the map itself; being a WeakHashMap, an entry goes away once its CtClass key is no longer
     * strongly reachable.
     */
    private static final Map<CtClass, AccessorMaker> accessorMakers
        = new WeakHashMap<CtClass, AccessorMaker>();

    /**
     * Makes a code generator for code of class {@code cc} written into {@code b}.
     */
    public MemberCodeGen(Bytecode b, CtClass cc, javassist.ClassPool cp) {
        super(b);
        // Each generator gets its own resolver over the given pool, and all class, field and
        // method lookups below go through it.
        resolver = new MemberResolver(cp);
        thisClass = cc;
        // Stays null until setThisMethod is called; nothing in this class reads it.
        thisMethod = null;
    }

    /**
     * Records the method the code belongs to.
     */
    public void setThisMethod(MethodInfo m) {
        thisMethod = m;
    }

    /**
     * Returns the member resolver.
     */
    public MemberResolver getResolver() {
        return resolver;
    }

    /**
     * Returns the super class of the class the code belongs to.
     */
    protected CtClass getSuperclass() throws CompileError {
        try {
            // A class with no superclass gives null here, which is turned into a CompileError like
            // a lookup failure, so callers never get null.
            CtClass s = thisClass.getSuperclass();
            if (s == null)
                throw new CompileError("cannot find the superclass of " + thisClass.getName());
            return s;
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }
    }

    /* ---------------- types ---------------- */

    @Override
    protected CtClass lookupClass(String javaName) throws CompileError {
        return resolver.lookupClass(javaName);
    }

    @Override
    protected CtClass arrayOf(CtClass component, int dim) throws CompileError {
        // Dimension 0 returns the component unchanged, so arrayOf is safe to call for non-array
        // types too.
        if (dim == 0)
            return component;

        // Builds the Java-style array name and looks it up; for example java.lang.String with dim
        // 2 becomes "java.lang.String[][]".
        StringBuilder sb = new StringBuilder(component.getName());
        for (int i = 0; i < dim; i++)
            sb.append("[]");

        return lookupClass(sb.toString());
    }

    @Override
    protected CtClass resolveType(int tokenType, String className, int dim) throws CompileError {
        CtClass base;
        // A CLASS token is resolved as a source class name relative to thisClass; any other token
        // must be a primitive keyword, or primitive() throws.
        if (tokenType == CLASS) {
            base = resolveClass(className);
        }
        else
            base = primitive(tokenType);

        return arrayOf(base, dim);
    }

    /**
     * Returns the class a source name refers to.
     */
    protected CtClass resolveClass(String name) throws CompileError {
        // The name is resolved in the context of thisClass, so names relative to that class are
        // found; a failed lookup becomes a CompileError instead of a null result.
        CtClass c = resolver.resolveClassName(name, thisClass);
        if (c == null)
            throw new CompileError("class not found: " + name);
        return c;
    }

    /**
     * Returns the class a list of names refers to.
     */
    protected CtClass resolveClass(ASTList name) throws CompileError {
        return resolveClass(Parser.toDottedName(name));
    }

    /**
     * Returns the primitive type for a type keyword.
     */
    protected static CtClass primitive(int tokenType) throws CompileError {
        // Maps a type keyword token to the shared CtClass primitive constant; VOID is accepted
        // here, so callers that cannot take void must reject it themselves.
        switch (tokenType) {
        case BOOLEAN: return CtClass.booleanType;
        case BYTE: return CtClass.byteType;
        case CHAR: return CtClass.charType;
        case SHORT: return CtClass.shortType;
        case INT: return CtClass.intType;
        case LONG: return CtClass.longType;
        case FLOAT: return CtClass.floatType;
        case DOUBLE: return CtClass.doubleType;
        case VOID: return CtClass.voidType;
        default:
            throw new CompileError("unknown type id " + tokenType);
        }
    }

    /* ---------------- names ---------------- */

    @Override
    public void atKeyword(Keyword k) throws CompileError {
        int t = k.get();
        if (t == THIS) {
            if (inStaticMethod)
                throw new CompileError("a static method has no this");
            // In an instance method local 0 holds the receiver, so this is compiled as aload_0
            // typed as thisClass.
            bytecode.addAload(0);
            exprType = thisClass;
        }
        else if (t == SUPER)
            throw new CompileError("super must be followed by . or (");
        else
            super.atKeyword(k);
    }

    @Override
    public void atSymbol(Symbol s) throws CompileError {
        String name = s.get();
        // Locals are looked up first, so a local variable hides a field with the same name.
        Declarator d = scope.lookup(name);
        if (d != null) {
            CtClass t = typeOfDecl(d);
            bytecode.addLoad(d.getLocalVar(), t);
            exprType = t;
            return;
        }

        // Only thisClass (through the resolver) is searched for an unqualified field, and an
        // unknown name raises NoFieldException, which carries the symbol.
        CtField f = resolver.lookupField(thisClass, name);
        if (f == null)
            throw new NoFieldException(name, s);

        boolean isStatic = javassist.Modifier.isStatic(f.getModifiers());
        if (!isStatic) {
            if (inStaticMethod)
                throw new CompileError("a static method cannot use " + name);
            // An instance field read needs the receiver under it, so this is pushed before
            // getField emits getfield or calls an accessor.
            bytecode.addAload(0);
        }

        getField(f, isStatic);
    }

    @Override
    public void atMember(javassist.compiler.ast.Member m) throws CompileError {
        // A Member is a kind of Symbol, so a bare member name is compiled exactly like a simple
        // name.
        atSymbol(m);
    }

    /*
     * If the expression is a (dotted) name that is neither a variable nor a field, returns the
     * class it names; otherwise null.
     */
    private CtClass tryClassName(ASTree e) throws CompileError {
        // Only chains of plain names can be class names; anything else, such as a call or an array
        // access, gives null at once.
        String name = dottedName(e);
        if (name == null)
            return null;

        int i = name.indexOf('.');
        String first = i < 0 ? name : name.substring(0, i);
        // If the first segment is a local or a field of thisClass, the whole chain is a field
        // access, not a class; for "java.util.List" this holds only when nothing called java is in
        // scope.
        if (scope.lookup(first) != null || resolver.lookupField(thisClass, first) != null)
            return null;

        return resolver.resolveClassName(name, thisClass);
    }

    private static String dottedName(ASTree e) {
        // A plain Symbol gives its own text; a Member on its own is not a name start, since it
        // only appears to the right of a dot.
        if (e instanceof Symbol && !(e instanceof Member))
            return ((Symbol)e).get();
        else if (e instanceof Expr && ((Expr)e).getOperator() == '.' && !(e instanceof CallExpr)) {
            Expr ex = (Expr)e;
            String left = dottedName(ex.oprand1());
            // Recurses down the left side and appends the member, so a.b.c built as ((a . b) . c)
            // gives "a.b.c"; a trailing .class stops the chain, so X.class is never taken for a
            // class named class.
            if (left != null && ex.oprand2() instanceof Member
                && !"class".equals(((Member)ex.oprand2()).get()))
                return left + "." + ((Member)ex.oprand2()).get();
        }

        return null;
    }

    /* ---------------- fields ---------------- */

    private static boolean isPrivate(int mod) {
        // Tests the private bit of the access flags.
        return (mod & AccessFlag.PRIVATE) != 0;
    }

    /* True if a private member of c must be reached through an accessor. An interface can hold
     * no package-private static accessor, so its private members are called directly, as its
     * nestmates do.
     */
    private boolean needsAccessor(CtClass c, int mod) {
        // Direct access is used for non-private members, for members of thisClass itself (matched
        // by identity or by name) and for interface members.
        if (!isPrivate(mod) || c == thisClass || c.getName().equals(thisClass.getName())
            || c.isInterface())
            return false;

        // Two classes count as nested in the same outer class when the text before the first '$'
        // matches; for example thisClass "p.Outer$Inner" and c "p.Outer" both give "p.Outer", so a
        // private member of p.Outer is read through an accessor.
        return outerName(c.getName()).equals(outerName(thisClass.getName()));
    }

    private static String outerName(String name) {
        int i = name.indexOf('$');
        return i < 0 ? name : name.substring(0, i);
    }

    /**
     * Returns the accessor maker of a class.
     */
    protected static AccessorMaker getAccessorMaker(CtClass c) {
        // Get-or-create under the lock, so two threads never build two makers for one class and
        // all accessors for a class come from one maker.
        synchronized (accessorMakers) {
            AccessorMaker m = accessorMakers.get(c);
            if (m == null) {
                m = new AccessorMaker(c);
                accessorMakers.put(c, m);
            }
            return m;
        }
    }

    /* Reads a field; for an instance field the object is on the stack. */
    private void getField(CtField f, boolean isStatic) throws CompileError {
        CtClass declaring = f.getDeclaringClass();
        FieldInfo finfo = f.getFieldInfo2();
        String desc = finfo.getDescriptor();
        // The declaring class, not the class used in the source, decides whether an accessor is
        // needed and which class the getter or getfield names.
        if (needsAccessor(declaring, finfo.getAccessFlags())) {
            MethodInfo m = getAccessorMaker(declaring).getFieldGetter(finfo, isStatic);
            // The getter is called as a static method of the declaring class, using the descriptor
            // the maker returns.
            bytecode.addInvokestatic(declaring, m.getName(), m.getDescriptor());
        }
        else if (isStatic)
            bytecode.addGetstatic(declaring, f.getName(), desc);
        else
            bytecode.addGetfield(declaring, f.getName(), desc);

        // The result type comes from the field descriptor, so "[I" gives int[] whichever route the
        // read took.
        exprType = resolver.descToClass(desc);
    }

    /* Writes a field; the object (if any) and the value are on the stack. */
    private void putField(CtField f, boolean isStatic) throws CompileError {
        // Mirrors getField, but leaves exprType alone: callers such as atAssignExpr set it after
        // the store.
        CtClass declaring = f.getDeclaringClass();
        FieldInfo finfo = f.getFieldInfo2();
        String desc = finfo.getDescriptor();
        if (needsAccessor(declaring, finfo.getAccessFlags())) {
            MethodInfo m = getAccessorMaker(declaring).getFieldSetter(finfo, isStatic);
            bytecode.addInvokestatic(declaring, m.getName(), m.getDescriptor());
        }
        else if (isStatic)
            bytecode.addPutstatic(declaring, f.getName(), desc);
        else
            bytecode.addPutfield(declaring, f.getName(), desc);
    }

    private CtField findField(CtClass c, String name, ASTree expr) throws CompileError {
        // Looks the name up in class c through the resolver and throws NoFieldException with the
        // source expression rather than returning null.
        CtField f = resolver.lookupField(c, name);
        if (f == null)
            throw new NoFieldException(name, expr);
        return f;
    }

    /**
     * Compiles member accesses (a.b, C.b, super.b, a.length, C.class) and array accesses.
     */
    @Override
    protected void atOtherExpr(Expr expr) throws CompileError {
        int op = expr.getOperator();
        if (op == ARRAY) {
            // typeOf finds the type without emitting code, so a non-array is rejected before any
            // bytecode for it is written.
            CtClass t = typeOf(expr.oprand1());
            if (t == null || !t.isArray())
                throw new CompileError("this value is not an array");
            compileExpr(expr.oprand1());
            // The index is compiled with a conversion to int before the element load opcode is
            // chosen from the component type.
            compileExpr(expr.oprand2(), CtClass.intType);
            CtClass comp = componentOf(t);
            bytecode.addOpcode(arrayLoadOpcode(comp));
            exprType = comp;
        }
        else if (op == '.') {
            ASTree left = expr.oprand1();
            String name = ((Symbol)expr.oprand2()).get();
            // ".class" is checked before any other reading of the left side, since the left side
            // of X.class is a type, not a value.
            if ("class".equals(name)) {
                atClassLiteral(left);
                return;
            }

            if (left instanceof Keyword && ((Keyword)left).get() == SUPER) {
                if (inStaticMethod)
                    throw new CompileError("a static method has no super");
                // super.f looks in the direct superclass; an instance field needs the receiver
                // from local 0, which is why static methods are refused above.
                CtField f = findField(getSuperclass(), name, expr);
                boolean isStatic = javassist.Modifier.isStatic(f.getModifiers());
                if (!isStatic)
                    bytecode.addAload(0);
                getField(f, isStatic);
                return;
            }

            // A dotted class name on the left allows only static fields, since there is no object
            // to read from.
            CtClass c = tryClassName(left);
            if (c != null) {
                CtField f = findField(c, name, expr);
                if (!javassist.Modifier.isStatic(f.getModifiers()))
                    throw new CompileError("field needs an object: " + name);
                getField(f, true);
                return;
            }

            // The left side is compiled only after the super and class-name forms are ruled out,
            // so its value is on the stack from here on.
            compileExpr(left);
            CtClass t = exprType;
            if (t == null || t.isPrimitive())
                throw new CompileError("cannot read member " + name);

            // Arrays expose only length, read with arraylength as an int.
            if (t.isArray()) {
                if (!"length".equals(name))
                    throw new NoFieldException(name, expr);
                bytecode.addOpcode(ARRAYLENGTH);
                exprType = CtClass.intType;
                return;
            }

            CtField f = findField(t, name, expr);
            boolean isStatic = javassist.Modifier.isStatic(f.getModifiers());
            // A static field named through an object: the object is still evaluated, for its side
            // effects, and then popped before getstatic.
            if (isStatic)
                bytecode.addOpcode(POP);
            getField(f, isStatic);
        }
        else
            throw new CompileError("expression kind " + op + " cannot be compiled");
    }

    private void atClassLiteral(ASTree left) throws CompileError {
        CtClass c;
        // A Declarator on the left names a type directly, covering primitive and array types such
        // as int[].class.
        if (left instanceof Declarator) {
            Declarator d = (Declarator)left;
            c = resolveType(d.getType(), d.getClassName(), d.getArrayDim());
        }
        else {
            c = tryClassName(left);
            if (c == null)
                throw new CompileError("class not found: " + dottedName(left));
        }

        if (c.isPrimitive()) {
            // A primitive has no class constant, so its Class object is read from the wrapper's
            // static TYPE field, for example java.lang.Integer.TYPE for int.
            String wrapper = ((javassist.CtPrimitiveType)c).getWrapperName();
            bytecode.addGetstatic(wrapper, "TYPE", "Ljava/lang/Class;");
        }
        else
            bytecode.addLdc(bytecode.getConstPool().addClassInfo(c));

        exprType = lookupClass("java.lang.Class");
    }

    /* ---------------- assignments ---------------- */

    private static final int LV_LOCAL = 0, LV_STATIC = 1, LV_FIELD = 2, LV_ARRAY = 3;

    /** The target of an assignment. */
    private static class LValue {
        /**
         * Which of the LV_ constants this target is; it decides what prepareLValue left on the
         * stack: nothing for a local or static field, the object for an instance field, and the
         * array and index for an element.
         */
        int kind;
        int var;
        CtClass type;
        CtField field;
    }

    /* Emits the object or array and index of the target and describes it. */
    private LValue prepareLValue(ASTree target) throws CompileError {
        // Emits code only for the parts of the target that come before the value (object, or array
        // and index) and records how to load and store the rest.
        LValue lv = new LValue();
        if (target instanceof Symbol && !(target instanceof Member)) {
            String name = ((Symbol)target).get();
            Declarator d = scope.lookup(name);
            if (d != null) {
                lv.kind = LV_LOCAL;
                lv.var = d.getLocalVar();
                lv.type = typeOfDecl(d);
                return lv;
            }

            // An unqualified name that is not a local must be a field of thisClass; unlike reads,
            // the field type comes from resolver.fieldType.
            CtField f = findField(thisClass, name, target);
            lv.field = f;
            lv.type = resolver.fieldType(f);
            if (javassist.Modifier.isStatic(f.getModifiers()))
                lv.kind = LV_STATIC;
            else {
                if (inStaticMethod)
                    throw new CompileError("a static method cannot use " + name);
                bytecode.addAload(0);
                lv.kind = LV_FIELD;
            }

            return lv;
        }
        else if (target instanceof Expr && !(target instanceof CallExpr)) {
            Expr e = (Expr)target;
            // For an element target the array and the int index are pushed now, so they are the
            // two stack words under the value at store time.
            if (e.getOperator() == ARRAY) {
                CtClass t = typeOf(e.oprand1());
                if (t == null || !t.isArray())
                    throw new CompileError("this value is not an array");
                compileExpr(e.oprand1());
                compileExpr(e.oprand2(), CtClass.intType);
                lv.kind = LV_ARRAY;
                lv.type = componentOf(t);
                return lv;
            }
            else if (e.getOperator() == '.') {
                ASTree left = e.oprand1();
                String name = ((Symbol)e.oprand2()).get();
                CtField f;
                CtClass c = null;
                // Three ways to find the field: super looks in the superclass, a class name in
                // that class, and any other left side in its static type, which must be a
                // non-array reference.
                boolean isSuper = left instanceof Keyword && ((Keyword)left).get() == SUPER;
                if (isSuper)
                    f = findField(getSuperclass(), name, target);
                else if ((c = tryClassName(left)) != null)
                    f = findField(c, name, target);
                else {
                    // typeOf does not emit code, so the left side is compiled at most once, below,
                    // and only when its value is needed.
                    CtClass t = typeOf(left);
                    if (t == null || t.isPrimitive() || t.isArray())
                        throw new CompileError("cannot assign to " + name);
                    f = findField(t, name, target);
                }

                lv.field = f;
                lv.type = resolver.fieldType(f);
                if (javassist.Modifier.isStatic(f.getModifiers())) {
                    if (c == null && !isSuper) {
                        // A static field reached through an expression still evaluates that
                        // expression, then discards it, so its side effects happen before the
                        // right side runs.
                        compileExpr(left);
                        bytecode.addOpcode(POP);
                    }
                    lv.kind = LV_STATIC;
                }
                else {
                    // Writing an instance field through a class name has no object to write into.
                    if (c != null)
                        throw new CompileError("field needs an object: " + name);
                    if (isSuper)
                        bytecode.addAload(0);
                    else
                        compileExpr(left);
                    lv.kind = LV_FIELD;
                }

                return lv;
            }
        }

        // Calls, literals and other expressions cannot be assigned to.
        throw new CompileError("the left side cannot be assigned to");
    }

    private void load(LValue lv) throws CompileError {
        switch (lv.kind) {
        case LV_LOCAL:
            bytecode.addLoad(lv.var, lv.type);
            break;
        case LV_STATIC:
            getField(lv.field, true);
            break;
        case LV_FIELD:
            getField(lv.field, false);
            break;
        default:
            // Array case: expects the array and index already on the stack, as dupPrefix left
            // them, and uses the load opcode of the element type.
            bytecode.addOpcode(arrayLoadOpcode(lv.type));
        }

        // The loaded value has the target's declared type, which compound assignments and ++/--
        // start from.
        exprType = lv.type;
    }

    private void store(LValue lv) throws CompileError {
        switch (lv.kind) {
        case LV_LOCAL:
            bytecode.addStore(lv.var, lv.type);
            break;
        case LV_STATIC:
            putField(lv.field, true);
            break;
        case LV_FIELD:
            putField(lv.field, false);
            break;
        default:
            // Array case: the stack must hold array, index and value, in that order.
            bytecode.addOpcode(arrayStoreOpcode(lv.type));
        }
    }

    private static int prefixSize(LValue lv) {
        // Counts the stack words under the value: 0 for a local or static field, 1 for an object
        // reference, 2 for array plus index.
        return lv.kind == LV_FIELD ? 1 : lv.kind == LV_ARRAY ? 2 : 0;
    }

    private void dupPrefix(LValue lv) {
        int n = prefixSize(lv);
        // The prefix is copied so load can use one copy to read the old value while store still
        // has the other.
        if (n == 1)
            bytecode.addOpcode(DUP);
        else if (n == 2)
            bytecode.addOpcode(DUP2);
    }

    private void dupValueUnderPrefix(LValue lv) {
        int n = prefixSize(lv);
        // Puts a copy of the value below the prefix so it outlives the store as the expression's
        // result; for an int field [obj, v] becomes [v, obj, v] after dup_x1, and for a long
        // element [arr, idx, v] becomes [v, arr, idx, v] after dup2_x2.
        if (isWide(lv.type))
            bytecode.addOpcode(n == 0 ? DUP2 : n == 1 ? DUP2_X1 : DUP2_X2);
        else
            bytecode.addOpcode(n == 0 ? DUP : n == 1 ? DUP_X1 : DUP_X2);
    }

    @Override
    public void atAssignExpr(AssignExpr expr) throws CompileError {
        int op = expr.getOperator();
        ASTree right = expr.oprand2();
        // The target's prefix is emitted first, so the left side is evaluated before the right
        // side, as Java requires.
        LValue lv = prepareLValue(expr.oprand1());
        if (op == '=') {
            // Plain = compiles the right side converted to the target's type.
            compileExpr(right, lv.type);
        }
        else {
            // Compound assignment reads the current value with a copy of the prefix, keeping the
            // original prefix for the store.
            dupPrefix(lv);
            load(lv);
            CtClass rt = typeOf(right);
            // String += turns the old value with String.valueOf(Object), which gives "null" for a
            // null reference, then appends the right side's string form with concat.
            if (op == PLUS_E && isString(lv.type)) {
                bytecode.addInvokestatic("java.lang.String", "valueOf",
                                         "(Ljava/lang/Object;)Ljava/lang/String;");
                compileExpr(right);
                toStringValue(exprType);
                bytecode.addInvokevirtual("java.lang.String", "concat",
                                          "(Ljava/lang/String;)Ljava/lang/String;");
            }
            else {
                CtClass t;
                boolean shift = op == LSHIFT_E || op == RSHIFT_E || op == ARSHIFT_E;
                // Booleans combined by &=, |= or ^= are handled as 0/1 ints, so int arithmetic
                // gives the right result.
                if (lv.type == CtClass.booleanType && rt == CtClass.booleanType
                    && (op == AND_E || op == OR_E || op == EXOR_E))
                    t = CtClass.intType;
                else if (!isNumeric(lv.type) || !isNumeric(rt))
                    throw new CompileError("operand types do not fit this compound assignment");
                else if (shift)
                    t = lv.type == CtClass.longType ? CtClass.longType : CtClass.intType;
                else
                    t = promote(lv.type, rt);

                // The old value is converted to the working type t; a boolean target is converted
                // as int, which is already its form on the stack.
                convert(lv.type == CtClass.booleanType ? CtClass.intType : lv.type, t);
                // A boolean right side is already a 0/1 int, so it is compiled without conversion.
                if (rt == CtClass.booleanType)
                    compileExpr(right);
                else
                    compileExpr(right, shift ? CtClass.intType : t);
                emitArith(op, t);
                // The result is narrowed back to the target type, the implicit cast Java applies
                // to compound assignment; for example a short target computed in int is converted
                // back to short before the store.
                if (lv.type != CtClass.booleanType)
                    convert(t, lv.type);
            }
        }

        // Done after the arithmetic and before the store, so the assignment expression leaves the
        // stored value behind.
        dupValueUnderPrefix(lv);
        store(lv);
        exprType = lv.type;
    }

    /* Converts the value on the stack to a String with String.valueOf. */
    private void toStringValue(CtClass t) throws CompileError {
        // The String.valueOf overload is picked from the stack value's descriptor given by
        // valueDescriptor.
        bytecode.addInvokestatic("java.lang.String", "valueOf",
                                 "(" + valueDescriptor(t) + ")Ljava/lang/String;");
    }

    @Override
    protected void atIncrement(int op, ASTree target, boolean isPost) throws CompileError {
        LValue lv = prepareLValue(target);
        // ++ and -- accept only numeric targets; boolean and reference targets are refused before
        // any arithmetic is emitted.
        if (!isNumeric(lv.type))
            throw new CompileError("++ and -- need a numeric variable");

        // An int local changes in place with iinc, which leaves the stack untouched; a post form
        // loads the old value first, a pre form loads the new value afterwards.
        if (lv.kind == LV_LOCAL && lv.type == CtClass.intType) {
            if (isPost)
                bytecode.addLoad(lv.var, lv.type);
            // iinc has one-byte operands, so locals above 255 need the wide form, with a two-byte
            // index and a two-byte increment.
            if (lv.var > 255) {
                bytecode.addOpcode(WIDE);
                bytecode.addOpcode(IINC);
                bytecode.addIndex(lv.var);
                bytecode.addIndex(op == PLUSPLUS ? 1 : -1);
            }
            else {
                bytecode.addOpcode(IINC);
                bytecode.add(lv.var);
                bytecode.add(op == PLUSPLUS ? 1 : -1);
            }
            if (!isPost)
                bytecode.addLoad(lv.var, lv.type);
            exprType = lv.type;
            return;
        }

        // Any other target uses load, add or subtract one, then store, with the same prefix
        // copying as compound assignment.
        dupPrefix(lv);
        load(lv);
        if (isPost)
            dupValueUnderPrefix(lv);

        // byte, short, char and int are computed as int; long, float and double keep their own
        // type. For char c, c++ loads the char, adds int 1 and converts the sum back to char
        // before storing.
        CtClass t = lv.type == CtClass.longType || lv.type == CtClass.floatType
                    || lv.type == CtClass.doubleType ? lv.type : CtClass.intType;
        convert(lv.type, t);
        // The constant 1 is pushed in the kind of t: iconst for I, lconst_1 for J, fconst_1 for F,
        // and dconst_1 otherwise.
        char k = kind(t);
        if (k == 'I')
            bytecode.addIconst(1);
        else if (k == 'J')
            bytecode.addOpcode(LCONST_1);
        else if (k == 'F')
            bytecode.addOpcode(FCONST_1);
        else
            bytecode.addOpcode(DCONST_1);

        emitArith(op, t);
        convert(t, lv.type);
        // The pre form copies the new value after the narrowing conversion, so the result has the
        // target's type.
        if (!isPost)
            dupValueUnderPrefix(lv);

        store(lv);
        exprType = lv.type;
    }

    /* ---------------- casts ---------------- */

    @Override
    public void atCastExpr(CastExpr expr) throws CompileError {
        // The target type is resolved before the operand is compiled, so an unknown class fails
        // before any code for the operand is written.
        CtClass target = castTarget(expr);
        compileExpr(expr.getOprand());
        castTo(exprType, target);
        exprType = target;
    }

    /**
     * Returns the type a cast or instanceof names.
     */
    protected CtClass castTarget(CastExpr expr) throws CompileError {
        // Takes a CastExpr, and atInstanceOfExpr passes its InstanceOfExpr here too; the array
        // dimension is applied to the base type in both cases.
        if (expr.getType() == CLASS)
            return arrayOf(resolveClass(expr.getClassName()), expr.getArrayDim());
        return arrayOf(primitive(expr.getType()), expr.getArrayDim());
    }

    /**
     * Emits a cast of the value on the stack.
     */
    protected void castTo(CtClass from, CtClass to) throws CompileError {
        // Reference casts need a reference source; checkcast is emitted only when the resolver
        // cannot prove the source is assignable to the target, and a null source type skips it.
        if (isRef(to)) {
            if (!isRef(from))
                throw new CompileError("cannot cast " + typeName(from) + " to " + typeName(to));
            if (from != null && !resolver.isAssignable(from, to))
                bytecode.addCheckcast(to);
        }
        else {
            // Primitive casts refuse a reference source and any cast between boolean and another
            // primitive; the rest become conversion opcodes, for example int to byte.
            if (isRef(from) || (from == CtClass.booleanType) != (to == CtClass.booleanType))
                throw new CompileError("cannot cast " + typeName(from) + " to " + typeName(to));
            convert(from, to);
        }
    }

    @Override
    public void atInstanceOfExpr(InstanceOfExpr expr) throws CompileError {
        CtClass target = castTarget(expr);
        compileExpr(expr.getOprand());
        // The operand must be a reference; the instanceof opcode takes a two-byte constant-pool
        // index of the target class.
        if (!isRef(exprType))
            throw new CompileError("instanceof needs an object");
        bytecode.addOpcode(Opcode.INSTANCEOF);
        bytecode.addIndex(bytecode.getConstPool().addClassInfo(target));
        exprType = CtClass.booleanType;
    }

    /* ---------------- object and array creation ---------------- */

    @Override
    public void atNewExpr(NewExpr expr) throws CompileError {
        if (expr.isArray()) {
            atNewArray(expr);
            return;
        }

        CtClass c = resolveClass(expr.getClassName());
        // Interfaces and abstract classes are refused before new is emitted.
        if (c.isInterface() || javassist.Modifier.isAbstract(c.getModifiers()))
            throw new CompileError(c.getName() + " is abstract, so it has no instances");

        bytecode.addNew(c);
        // One reference is used up by the constructor call and the copy left behind is the new
        // object.
        bytecode.addOpcode(DUP);
        // Constructors always go through atMethodCallCore as special calls with the name <init>,
        // so overloads and private constructors are handled there.
        atMethodCallCore(c, MethodInfo.nameInit, expr.getArguments(), false, true, -1, null);
        exprType = c;
    }

    private void atNewArray(NewExpr expr) throws CompileError {
        CtClass base;
        if (expr.getClassName() != null)
            base = resolveClass(expr.getClassName());
        else
            base = primitive(expr.getArrayType());

        ASTList sizes = expr.getArraySize();
        // Every bracket counts toward the dimension, with or without a length, so new int[3][]
        // gives dim 2 and type int[][].
        int dim = ASTList.length(sizes);
        CtClass type = arrayOf(base, dim);
        // An initializer gives the whole array, so no lengths are compiled.
        if (expr.getInitializer() != null) {
            atArrayInitOf(expr.getInitializer(), type);
            exprType = type;
            return;
        }

        int given = 0;
        // Lengths are compiled as ints until the first empty bracket; only leading lengths may be
        // given.
        for (ASTList s = sizes; s != null && s.head() != null; s = s.tail()) {
            compileExpr(s.head(), CtClass.intType);
            ++given;
        }

        // With one length a one-dimensional array of the component is made, for example new
        // int[3][] builds a three-slot array of int[]; with more, multianewarray makes all the
        // given levels at once, as in new int[2][3].
        if (given == 0)
            throw new CompileError("the first array length must be given");
        else if (given == 1)
            newArray(componentOf(type));
        else
            bytecode.addMultiNewarray(type, given);

        exprType = type;
    }

    /* ---------------- method calls ---------------- */

    /**
     * Returns the number of arguments.
     */
    public int getMethodArgsLength(ASTList args) {
        // JvstCodeGen overrides this and the next three methods to replace $$ with $1, $2, ...
        // before counting, typing or compiling.
        return ASTList.length(args);
    }

    /**
     * Returns the types of the arguments without emitting code.
     */
    protected CtClass[] argTypes(ASTList args) throws CompileError {
        // Types are found with typeOf, so no code is emitted; the result is what findMethod
        // matches overloads against.
        CtClass[] types = new CtClass[ASTList.length(args)];
        int i = 0;
        for (ASTList a = args; a != null; a = a.tail())
            types[i++] = typeOf(a.head());

        return types;
    }

    /**
     * Compiles the arguments, converting each to its parameter type.
     */
    protected void atMethodArgs(ASTList args, CtClass[] params) throws CompileError {
        // a $proceed of a super or private call reaches here unchecked
        if (ASTList.length(args) != params.length)
            throw new CompileError("expected " + params.length + " arguments, got "
                                   + ASTList.length(args));

        // Each argument is converted to the matching parameter type, in order.
        int i = 0;
        for (ASTList a = args; a != null; a = a.tail())
            compileExpr(a.head(), params[i++]);
    }

    /**
     * Compiles the arguments and records the type of each: a type id (a primitive type
     * keyword or CLASS), the array dimension and, for a class type, the JVM class name.
     */
    public void atMethodArgs(ASTList args, int[] types, int[] dims, String[] cnames)
        throws CompileError {
        // Arguments are compiled without target types; each one's exprType is recorded at index i
        // of the three arrays, which must be at least as long as the list.
        int i = 0;
        for (ASTList a = args; a != null; a = a.tail()) {
            compileExpr(a.head());
            setTypeInfo(exprType, types, dims, cnames, i++);
        }
    }

    /**
     * Stores a type as a type id, an array dimension and a JVM class name.
     */
    static void setTypeInfo(CtClass t, int[] types, int[] dims, String[] cnames, int i)
        throws CompileError {
        int dim = 0;
        // Array levels are stripped one at a time; int[][] gives dim 2 and component int.
        while (t != null && t.isArray()) {
            ++dim;
            t = componentOf(t);
        }

        dims[i] = dim;
        if (t == null) {
            // A null type, as for a null literal, is recorded as NULL with no class name.
            types[i] = NULL;
            cnames[i] = null;
        }
        else if (t.isPrimitive()) {
            char c = ((javassist.CtPrimitiveType)t).getDescriptor();
            // The primitive's descriptor character picks the token by position in "ZBCSIJFDV"; 'J'
            // at index 5 gives LONG. Any other character falls back to INT.
            types[i] = "ZBCSIJFDV".indexOf(c) >= 0
                       ? new int[] { BOOLEAN, BYTE, CHAR, SHORT, INT, LONG, FLOAT, DOUBLE, VOID }
                                   ["ZBCSIJFDV".indexOf(c)]
                       : INT;
            cnames[i] = null;
        }
        else {
            types[i] = CLASS;
            // Class names are stored in JVM form, so java.lang.String becomes java/lang/String.
            cnames[i] = Descriptor.toJvmName(t.getName());
        }
    }

    @Override
    public void atCallExpr(CallExpr expr) throws CompileError {
        ASTree target = expr.oprand1();
        ASTList args = (ASTList)expr.oprand2();
        if (target instanceof Keyword) {
            int t = ((Keyword)target).get();
            // this(...) calls a constructor of thisClass and any other keyword is taken as
            // super(...), calling a constructor of the superclass on the receiver in local 0.
            CtClass c = t == THIS ? thisClass : getSuperclass();
            if (inStaticMethod)
                throw new CompileError("a static method cannot call this() or super()");
            bytecode.addAload(0);
            atMethodCallCore(c, MethodInfo.nameInit, args, false, true, -1, null);
            return;
        }
        else if (target instanceof Member) {
            String name = ((Member)target).get();
            // An unqualified call is looked up in thisClass; a private method that thisClass
            // itself declares is called with invokespecial, others with invokestatic or
            // invokevirtual.
            MemberResolver.Method m = findMethod(thisClass, name, args);
            if (m.isStatic())
                atMethodCallCore(thisClass, name, args, true, false, -1, m);
            else {
                if (inStaticMethod)
                    throw new CompileError("a static method cannot use " + name);
                bytecode.addAload(0);
                atMethodCallCore(thisClass, name, args, false,
                                 isPrivate(m.info.getAccessFlags()) && m.declaring == thisClass,
                                 -1, m);
            }

            return;
        }
        else if (target instanceof Expr && ((Expr)target).getOperator() == '.') {
            Expr e = (Expr)target;
            ASTree left = e.oprand1();
            String name = ((Symbol)e.oprand2()).get();
            // super.m() names the superclass: an instance method gets the receiver from local 0
            // and invokespecial, a static one plain invokestatic.
            if (left instanceof Keyword && ((Keyword)left).get() == SUPER) {
                if (inStaticMethod)
                    throw new CompileError("a static method has no super");
                CtClass sup = getSuperclass();
                MemberResolver.Method m = findMethod(sup, name, args);
                if (!m.isStatic())
                    bytecode.addAload(0);
                atMethodCallCore(sup, name, args, m.isStatic(), !m.isStatic(), -1, m);
                return;
            }

            // A class name on the left allows only static methods.
            CtClass c = tryClassName(left);
            if (c != null) {
                MemberResolver.Method m = findMethod(c, name, args);
                if (!m.isStatic())
                    throw new CompileError("method needs an object: " + name);
                atMethodCallCore(c, name, args, true, false, -1, m);
                return;
            }

            // The left side's type is found without emitting code, so the method is resolved
            // before the receiver is compiled.
            CtClass t = typeOf(left);
            if (t == null || t.isPrimitive())
                throw new CompileError("cannot call a method on " + typeName(t) + ": " + name);

            MemberResolver.Method m = findMethod(t, name, args);
            compileExpr(left);
            // A static method called through an object still evaluates the object and then pops
            // it.
            if (m.isStatic())
                bytecode.addOpcode(POP);
            atMethodCallCore(t, name, args, m.isStatic(), false, -1, m);
            return;
        }

        throw new CompileError("this is not something that can be called");
    }

    private MemberResolver.Method findMethod(CtClass c, String name, ASTList args)
        throws CompileError {
        // Overloads are chosen by the static types of the arguments.
        CtClass[] types = argTypes(args);
        MemberResolver.Method m = resolver.lookupMethod(c, name, types);
        if (m == null) {
            // The error names the class, the method and the argument types, so a maintainer can
            // see which overload was missing.
            StringBuilder sb = new StringBuilder("no matching method: ");
            sb.append(c.getName()).append('.').append(name).append('(');
            for (int i = 0; i < types.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append(typeName(types[i]));
            }
            throw new CompileError(sb.append(')').toString());
        }

        return m;
    }

    /**
     * Compiles the arguments of a call and the call itself. The receiver, if any, is already
     * on the stack.
     *
     * @param targetClass   the class the method is called on.
     * @param mname         the method name ("&lt;init&gt;" for a constructor).
     * @param args          the arguments.
     * @param isStatic      true for a static method.
     * @param isSpecial     true for invokespecial (constructors, super calls, private methods).
     * @param aload0pos     not used (-1).
     * @param found         the method, or null to look it up here.
     */
    public void atMethodCallCore(CtClass targetClass, String mname, ASTList args,
                                 boolean isStatic, boolean isSpecial, int aload0pos,
                                 MemberResolver.Method found) throws CompileError {
        // Callers that resolved the method already pass it in, so the arguments are typed only
        // once.
        if (found == null)
            found = findMethod(targetClass, mname, args);

        MethodInfo minfo = found.info;
        String desc = minfo.getDescriptor();
        // Parameter types come from the chosen method's descriptor, and every argument is
        // converted to them.
        CtClass[] params = resolver.paramTypes(desc);
        CtClass declaring = found.declaring;
        int acc = minfo.getAccessFlags();
        boolean isCons = MethodInfo.nameInit.equals(mname);
        // Access to a private member of another class in the same nest goes through a generated
        // accessor in the declaring class.
        if (needsAccessor(declaring, acc)) {
            AccessorMaker maker = getAccessorMaker(declaring);
            if (isCons) {
                // A private constructor is reached through a constructor the maker adds with one
                // more parameter at the end; null is pushed for it after the real arguments.
                String consDesc = maker.getConstructor(declaring, desc, minfo);
                atMethodArgs(args, params);
                bytecode.addOpcode(ACONST_NULL);
                bytecode.addInvokespecial(declaring, MethodInfo.nameInit, consDesc);
                exprType = CtClass.voidType;
                return;
            }

            // An instance method accessor is static and takes the receiver as a new first
            // parameter, so "(I)V" in p.A becomes "(Lp/A;I)V"; the receiver already on the stack
            // fills it.
            String accDesc = (acc & AccessFlag.STATIC) != 0 ? desc
                             : Descriptor.insertParameter(declaring.getName(), desc);
            String accName = maker.getMethodAccessor(mname, desc, accDesc, minfo);
            atMethodArgs(args, params);
            bytecode.addInvokestatic(declaring, accName, accDesc);
            exprType = resolver.returnType(desc);
            return;
        }

        atMethodArgs(args, params);
        ConstPool cp = bytecode.getConstPool();
        // A method is compiled as static when the caller says so or when its own flags say so; a
        // static method of an interface needs the interface-method form of invokestatic.
        if (isStatic || (acc & AccessFlag.STATIC) != 0) {
            if (declaring.isInterface())
                bytecode.addInvokestatic(cp.addClassInfo(declaring), mname, desc, true);
            else
                bytecode.addInvokestatic(declaring, mname, desc);
        }
        else if (isSpecial || isCons) {
            // A constructor is invoked on targetClass, the class being built or this/super's
            // class, not on the declaring class of the found method.
            if (isCons)
                bytecode.addInvokespecial(targetClass, mname, desc);
            // an interface calling its own private method; super.m() of a default method names
            // the superclass, not an indirect superinterface
            else if (declaring.isInterface() && targetClass.isInterface())
                bytecode.addInvokespecial(true, cp.addClassInfo(declaring), mname, desc);
            else
                bytecode.addInvokespecial(isPrivate(acc) ? declaring : targetClass, mname, desc);
        }
        else if (targetClass.isInterface()) {
            // invokeinterface needs its argument size in words: 1 for the receiver plus 1 or 2 per
            // parameter, so (JI) gives 1 + 2 + 1 = 4.
            int count = 1;
            for (CtClass p: params)
                count += isWide(p) ? 2 : 1;
            bytecode.addInvokeinterface(targetClass, mname, desc, count);
        }
        else if (targetClass.isArray() && "clone".equals(mname) && params.length == 0) {
            // arrays answer clone() with their own type
            bytecode.addInvokevirtual(targetClass, mname, desc);
            // The descriptor of clone returns Object, so a checkcast restores the array type, and
            // exprType is that array type.
            bytecode.addCheckcast(targetClass);
            exprType = targetClass;
            return;
        }
        else
            bytecode.addInvokevirtual(targetClass.isArray() ? declaring : targetClass, mname, desc);

        // The result type comes from the descriptor's return type, which is void for constructors
        // and void methods.
        exprType = resolver.returnType(desc);
    }
}
