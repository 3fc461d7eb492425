package javassist.compiler;

import javassist.CannotCompileException;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMember;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.BadBytecode;
import javassist.bytecode.Bytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.Descriptor;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;
import javassist.compiler.ast.ASTList;
import javassist.compiler.ast.ASTree;
import javassist.compiler.ast.CallExpr;
import javassist.compiler.ast.Declarator;
import javassist.compiler.ast.FieldDecl;
import javassist.compiler.ast.Keyword;
import javassist.compiler.ast.MethodDecl;
import javassist.compiler.ast.Stmnt;
import javassist.compiler.ast.Symbol;

/**
 * The source compiler: compiles a member declaration, a method body, a statement or an
 * expression written in Java for a class.
 */
public class Javac {
    private JvstCodeGen gen;
    private SymbolTable stable;
    private Bytecode bytecode;
    private CtClass thisClass;

    /**
     * Makes a compiler for code of {@code thisClass}, writing into a new bytecode buffer.
     */
    public Javac(CtClass thisClass) {
        // Max stack and max locals start at 0 and grow as code is emitted.
        this(new Bytecode(thisClass.getClassFile2().getConstPool(), 0, 0), thisClass);
    }

    /**
     * Makes a compiler for code of {@code thisClass}, writing into {@code b}.
     */
    public Javac(Bytecode b, CtClass thisClass) {
        this.thisClass = thisClass;
        gen = new JvstCodeGen(b, thisClass, thisClass.getClassPool());
        stable = new SymbolTable();
        bytecode = b;
    }

    /**
     * Returns the bytecode the compiler writes into.
     */
    public Bytecode getBytecode() {
        return bytecode;
    }

    /**
     * Compiles the declaration of a field, method or constructor.
     *
     * @return a {@link CtField}, {@link CtMethod} or {@link CtConstructor}, not yet added to
     *         the class.
     */
    public CtMember compile(String src) throws CompileError {
        Parser p = new Parser(new Lex(src));
        ASTList mem = p.parseMember1(stable);
        try {
            if (mem instanceof FieldDecl)
                return compileField((FieldDecl)mem);

            MethodDecl md = (MethodDecl)mem;
            md = p.parseMethod2(stable, md);
            // Text after the method declaration is rejected, so a source holds exactly one member.
            if (p.hasMore())
                throw new CompileError("unexpected text follows the declaration");

            return compileMethod(md);
        }
        catch (CannotCompileException e) {
            throw new CompileError(e.getMessage());
        }
    }

    private CtField compileField(FieldDecl fd) throws CompileError, CannotCompileException {
        Declarator d = fd.getDeclarator();
        // An initializer is rejected here, since the field made here carries no initial value.
        if (d.getInitializer() != null)
            throw new CompileError("give the initial value through addField, not in the source: "
                                   + d.getVariable().get());

        CtField f = new CtField(gen.resolveType(d.getType(), d.getClassName(), d.getArrayDim()),
                                d.getVariable().get(), thisClass);
        f.setModifiers(modifiers(fd.getModifiers()));
        return f;
    }

    private CtBehavior compileMethod(MethodDecl md) throws CompileError, CannotCompileException {
        int mod = modifiers(md.getModifiers());
        ASTList plist = md.getParams();
        // The arrays are sized from the list length, and i fills them in declaration order.
        CtClass[] params = new CtClass[ASTList.length(plist)];
        String[] names = new String[params.length];
        int i = 0;
        for (ASTList a = plist; a != null; a = a.tail()) {
            Declarator d = (Declarator)a.head();
            params[i] = gen.resolveType(d.getType(), d.getClassName(), d.getArrayDim());
            names[i++] = d.getVariable().get();
        }

        // An empty throws list gives an empty array.
        CtClass[] exceptions = new CtClass[ASTList.length(md.getThrows())];
        i = 0;
        for (ASTList a = md.getThrows(); a != null; a = a.tail())
            exceptions[i++] = gen.resolveClass((ASTList)a.head());

        CtBehavior method;
        Declarator r = md.getReturn();
        CtClass rtype;
        if (md.isConstructor()) {
            method = new CtConstructor(params, thisClass);
            rtype = CtClass.voidType;
        }
        else {
            rtype = gen.resolveType(r.getType(), r.getClassName(), r.getArrayDim());
            method = new CtMethod(rtype, r.getVariable().get(), params, thisClass);
        }

        Stmnt body = md.getBody();
        // A method with no body that is not native becomes abstract, so "void f();" gives an
        // abstract method.
        if (body == null && !Modifier.isNative(mod))
            mod |= Modifier.ABSTRACT;

        method.setModifiers(mod);
        try {
            method.setExceptionTypes(exceptions);
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }

        if (body != null) {
            boolean isStatic = Modifier.isStatic(mod);
            gen.setThisMethod(method.getMethodInfo2());
            // $0 is recorded as thisClass only for an instance method, and the parameters start at
            // local 0. The source names are recorded too, so the body can use them.
            gen.recordParams(params, isStatic, thisClass, !isStatic, 0, names);
            setReturnType(rtype);
            compileBody0(body, md.isConstructor());
            MethodInfo minfo = method.getMethodInfo();
            minfo.setCodeAttribute(bytecode.toCodeAttribute());
            try {
                // The stack map is rebuilt only for class files of Java 6 or later, which need it
                // for verification. It must follow setCodeAttribute so it sees the new code.
                minfo.rebuildStackMapIf6(thisClass.getClassPool(), thisClass.getClassFile2());
            }
            catch (BadBytecode e) {
                throw new CompileError(e.getMessage());
            }
        }

        return method;
    }

    /**
     * Keywords not listed are ignored, so an unknown modifier adds no bit.
     */
    private static int modifiers(ASTList mods) {
        int m = 0;
        for (ASTList a = mods; a != null; a = a.tail()) {
            switch (((Keyword)a.head()).get()) {
            case TokenId.STATIC: m |= Modifier.STATIC; break;
            case TokenId.FINAL: m |= Modifier.FINAL; break;
            case TokenId.SYNCHRONIZED: m |= Modifier.SYNCHRONIZED; break;
            case TokenId.ABSTRACT: m |= Modifier.ABSTRACT; break;
            case TokenId.PUBLIC: m |= Modifier.PUBLIC; break;
            case TokenId.PROTECTED: m |= Modifier.PROTECTED; break;
            case TokenId.PRIVATE: m |= Modifier.PRIVATE; break;
            case TokenId.VOLATILE: m |= Modifier.VOLATILE; break;
            case TokenId.TRANSIENT: m |= Modifier.TRANSIENT; break;
            case TokenId.STRICT: m |= Modifier.STRICT; break;
            case TokenId.NATIVE: m |= Modifier.NATIVE; break;
            default: break;
            }
        }

        return m;
    }

    private void setReturnType(CtClass rtype) {
        // The declared return type also sets the type of $r and $_.
        gen.setReturnType(rtype);
        gen.setDollarType(rtype);
    }

    /*
     * Compiles a method body. A constructor body not starting with this(...) or super(...)
     * gets a call of super().
     */
    private void compileBody0(Stmnt body, boolean isCons) throws CompileError {
        // A constructor whose body does not start with this(...) or super(...) gets aload_0 and a
        // call of the superclass no-argument constructor before the body, so the object is
        // initialized before any use of this.
        if (isCons && !callsSuperOrThis(body)) {
            bytecode.addAload(0);
            gen.atMethodCallCore(gen.getSuperclass(), MethodInfo.nameInit, null, false, true, -1,
                                 null);
        }

        gen.atStmnt(body);
        // Falling off the end is legal only for void. There a RETURN is added; otherwise compiling
        // fails.
        if (!gen.hasReturned) {
            if (gen.returnType == CtClass.voidType) {
                bytecode.addOpcode(javassist.bytecode.Opcode.RETURN);
                gen.hasReturned = true;
            }
            else
                throw new CompileError("missing return statement at the end of the method");
        }
    }

    private static boolean callsSuperOrThis(Stmnt body) {
        // Only a block is checked, so a constructor body that is a single statement always gets
        // the super() call.
        if (body.getOperator() != TokenId.BLOCK)
            return false;

        ASTree first = body.head();
        if (first instanceof Stmnt && ((Stmnt)first).getOperator() == TokenId.EXPR) {
            ASTree e = ((Stmnt)first).head();
            // This(...) and super(...) are the calls whose target is a keyword. Any other call as
            // the first statement still gets the implicit super().
            return e instanceof CallExpr && ((CallExpr)e).oprand1() instanceof Keyword;
        }

        return false;
    }

    /**
     * Compiles a body (a block or a statement) for {@code method}. <code>$0</code>,
     * <code>$1</code>.. and <code>$args</code> name the parameters.
     *
     * @return the bytecode with max stack and max locals set.
     */
    public Bytecode compileBody(CtBehavior method, String src) throws CompileError {
        try {
            int mod = method.getModifiers();
            boolean isStatic = Modifier.isStatic(mod);
            CtClass[] params = method.getParameterTypes();
            CtClass rtype;
            boolean isCons = method instanceof CtConstructor;
            if (method instanceof CtMethod)
                rtype = ((CtMethod)method).getReturnType();
            else
                rtype = CtClass.voidType;

            gen.setThisMethod(method.getMethodInfo2());
            gen.recordParams(params, isStatic, thisClass, !isStatic, 0, null);
            setReturnType(rtype);
            // A class initializer is a CtConstructor, but it must not call a superclass
            // constructor, so it is compiled like a method.
            if (isCons && ((CtConstructor)method).isClassInitializer())
                isCons = false;

            Parser p = new Parser(new Lex(src));
            Stmnt s = p.parseStatement(stable);
            if (p.hasMore())
                throw new CompileError("a method or constructor body must be a block in braces");

            compileBody0(s, isCons);
            return bytecode;
        }
        catch (NotFoundException e) {
            throw new CompileError(e);
        }
    }

    /**
     * Records the parameters of a method: <code>$0</code> at local 0 unless static, then
     * <code>$1</code>.. and <code>$args</code>.
     *
     * @return the local variable index after the parameters.
     */
    public int recordParams(CtClass[] params, boolean isStatic) throws CompileError {
        return gen.recordParams(params, isStatic, thisClass, !isStatic, 0, null);
    }

    /**
     * Records the parameters stored from local {@code varNo}: <code>$0</code> of class
     * {@code target} first when {@code use0}, then <code>$1</code>...
     *
     * @return the local variable index after the parameters.
     */
    public int recordParams(String target, CtClass[] params, boolean use0, int varNo,
                            boolean isStatic) throws CompileError {
        CtClass t = null;
        if (use0 && target != null)
            t = gen.lookupClass(target);

        return gen.recordParams(params, isStatic, t, use0, varNo, null);
    }

    /**
     * Records the local variables visible at {@code pc} from the local variable table.
     *
     * @return false if the code has no local variable table.
     */
    public boolean recordLocalVariables(CodeAttribute ca, int pc) throws CompileError {
        LocalVariableAttribute va
            = (LocalVariableAttribute)ca.getAttribute(LocalVariableAttribute.tag);
        if (va == null)
            return false;

        int n = va.tableLength();
        for (int i = 0; i < n; i++) {
            int start = va.startPc(i);
            int len = va.codeLength(i);
            // The range is half-open: an entry with start 4 and length 10 covers pc 4 to 13.
            if (start <= pc && pc < start + len) {
                String name = va.variableName(i);
                // A name already in scope keeps its first definition, so a repeated entry for the
                // same name is ignored.
                if (gen.getScope().lookup(name) == null)
                    gen.defineVariable(gen.getResolver().descToClass(va.descriptor(i)), name,
                                       va.index(i));
            }
        }

        return true;
    }

    /**
     * Records the type of <code>$r</code>, <code>$type</code> and <code>$_</code>, and makes
     * the variable <code>$_</code> when {@code useResultVar}.
     *
     * @return the local variable index of <code>$_</code>, or -1.
     */
    public int recordReturnType(CtClass type, boolean useResultVar) throws CompileError {
        gen.setDollarType(type);
        gen.setReturnType(type);
        // $_ is made only when useResultVar is set; otherwise -1 is returned and no local is used.
        if (useResultVar && type != CtClass.voidType)
            return gen.declareVariable(type, JvstCodeGen.resultVarName);

        // With a void type, $_ is still made, typed as Object.
        if (useResultVar)
            return gen.declareVariable(gen.lookupClass("java.lang.Object"),
                                       JvstCodeGen.resultVarName);

        return -1;
    }

    /**
     * Records the type of <code>$type</code>.
     */
    public void recordType(CtClass t) {
        gen.setDollarTypeOnly(t);
    }

    /**
     * Makes a local variable of the given type and name.
     *
     * @return its index.
     */
    public int recordVariable(CtClass type, String name) throws CompileError {
        return gen.declareVariable(type, name);
    }

    /**
     * Makes <code>$proceed</code> compile through {@code h}.
     */
    public void recordProceed(ProceedHandler h) {
        gen.setProceedHandler(h);
    }

    /**
     * Makes <code>$proceed(args)</code> mean <code>target.method(args)</code>; {@code target}
     * is source text.
     */
    public void recordProceed(String target, String method) throws CompileError {
        // A null target makes $proceed an unqualified call of the method. Otherwise the target
        // text is parsed once here and reused for every $proceed.
        final ASTree texpr = target == null ? null
                             : new Parser(new Lex(target)).parseExpression(stable);
        final String m = method;
        gen.setProceedHandler(new ProceedHandler() {
            @Override
            public void doit(JvstCodeGen g, Bytecode b, ASTList args) throws CompileError {
                // With no target, the call is compiled as a plain member call. Otherwise it is
                // compiled against the parsed target expression.
                if (texpr == null)
                    g.compileExpr(CallExpr.makeCall(new javassist.compiler.ast.Member(m), args));
                else
                    g.compileProceedCall(texpr, m, args);
            }

            @Override
            public void setReturnType(JvstTypeChecker c, ASTList args) throws CompileError {
                // The type check builds the same call shape as doit, so the checked type matches
                // the code emitted.
                ASTree call = texpr == null
                    ? CallExpr.makeCall(new javassist.compiler.ast.Member(m), args)
                    : CallExpr.makeCall(javassist.compiler.ast.Expr.make('.', texpr,
                                                    new javassist.compiler.ast.Member(m)), args);
                c.typeOf(call);
            }
        });
    }

    /**
     * Makes <code>$proceed(args)</code> mean the static call
     * <code>targetClass.method(args)</code>.
     */
    public void recordStaticProceed(String targetClass, String method) throws CompileError {
        ASTree target = null;
        for (String part: targetClass.replace('$', '.').split("\\."))
            target = target == null ? new Symbol(part)
                     : javassist.compiler.ast.Expr.make('.', target,
                                                         new javassist.compiler.ast.Member(part));

        final CtClass c = gen.lookupClass(targetClass);
        final String m = method;
        gen.setProceedHandler(new ProceedHandler() {
            @Override
            public void doit(JvstCodeGen g, Bytecode b, ASTList args) throws CompileError {
                g.atMethodCallCore(c, m, args, true, false, -1, null);
            }

            @Override
            public void setReturnType(JvstTypeChecker ch, ASTList args) throws CompileError {
                ch.atMethodCallCore(c, m, args);
            }
        });
    }

    /**
     * Makes <code>$proceed(args)</code> an invokespecial of the method at constant pool
     * index {@code methodIndex} on {@code target}.
     */
    public void recordSpecialProceed(String target, String classname, String methodname,
                                     String descriptor, int methodIndex) throws CompileError {
        final ASTree texpr = new Parser(new Lex(target)).parseExpression(stable);
        gen.lookupClass(classname);  // the class must exist
        final String desc = descriptor;
        final int index = methodIndex;
        gen.setProceedHandler(new ProceedHandler() {
            @Override
            public void doit(JvstCodeGen g, Bytecode b, ASTList args) throws CompileError {
                g.compileExpr(texpr);
                CtClass[] params = g.getResolver().paramTypes(desc);
                g.atMethodArgs(args, params);
                // The receiver from texpr goes first and the arguments follow it, the order
                // invokespecial needs.
                b.addOpcode(javassist.bytecode.Opcode.INVOKESPECIAL);
                b.addIndex(index);
                CtClass r = g.getResolver().returnType(desc);
                // Pops the receiver and the argument slots and pushes the result slots. For the
                // descriptor (IJ)D, paramSize is 3 (int 1, long 2), plus 1 for the receiver gives
                // -4, and the double result adds 2, so the stack shrinks by 2.
                b.growStack(-(Descriptor.paramSize(desc) + 1) + (r == CtClass.voidType ? 0
                            : r == CtClass.longType || r == CtClass.doubleType ? 2 : 1));
                g.setType(r);
            }

            @Override
            public void setReturnType(JvstTypeChecker ch, ASTList args) throws CompileError {
                ch.setType(ch.codeGen.getResolver().returnType(desc));
            }
        });
    }

    /**
     * Compiles a statement (or a block) into the bytecode.
     */
    public void compileStmnt(String src) throws CompileError {
        Parser p = new Parser(new Lex(src));
        while (p.hasMore()) {
            Stmnt s = p.parseStatement(stable);
            // A null statement is skipped and emits nothing.
            if (s != null) {
                // Each statement starts with the flag cleared, so only the flag from the last
                // statement compiled remains.
                gen.hasReturned = false;
                gen.atStmnt(s);
            }
        }
    }

    /**
     * Compiles an expression; its value is left on the stack.
     */
    public void compileExpr(String src) throws CompileError {
        ASTree e = parseExpr(src, stable);
        compileExpr(e);
    }

    /**
     * Parses an expression.
     */
    public static ASTree parseExpr(String src, SymbolTable st) throws CompileError {
        Parser p = new Parser(new Lex(src));
        return p.parseExpression(st);
    }

    /**
     * Compiles a parsed expression; its value is left on the stack.
     */
    public void compileExpr(ASTree e) throws CompileError {
        // A null expression emits nothing and leaves the stack unchanged.
        if (e != null)
            gen.compileExpr(e);
    }
}
