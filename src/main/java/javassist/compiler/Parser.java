/*
 * Recursive-descent parser that turns tokens from the lexer into syntax trees for a class member,
 * a statement or an expression. Parsing moves forward with lex.get() and makes decisions with
 * lex.lookAhead(n), so the lexer's position is the only state the methods share and each call must
 * come at the point in the token stream where its construct begins. A member is read in two calls:
 * parseMember1 parses modifiers, the type and the name, and then parseMethod2 parses a method's
 * body. Expressions go from assignment to conditional to binary precedence climbing, then to
 * unary, cast, postfix and primary forms, each level calling the next tighter one.
 */
package javassist.compiler;

import javassist.compiler.ast.ASTList;
import javassist.compiler.ast.ASTree;
import javassist.compiler.ast.ArrayInit;
import javassist.compiler.ast.AssignExpr;
import javassist.compiler.ast.BinExpr;
import javassist.compiler.ast.CallExpr;
import javassist.compiler.ast.CastExpr;
import javassist.compiler.ast.CondExpr;
import javassist.compiler.ast.Declarator;
import javassist.compiler.ast.DoubleConst;
import javassist.compiler.ast.Expr;
import javassist.compiler.ast.FieldDecl;
import javassist.compiler.ast.InstanceOfExpr;
import javassist.compiler.ast.IntConst;
import javassist.compiler.ast.Keyword;
import javassist.compiler.ast.Member;
import javassist.compiler.ast.MethodDecl;
import javassist.compiler.ast.NewExpr;
import javassist.compiler.ast.Pair;
import javassist.compiler.ast.Stmnt;
import javassist.compiler.ast.StringL;
import javassist.compiler.ast.Symbol;

/**
 * Reads source text through {@link Lex} and builds the syntax tree of a member declaration, a
 * statement or an expression. Class names are kept as written (dotted); the code generator
 * resolves them.
 */
public final class Parser implements TokenId {
    /**
     * Every parse method advances this lexer, so the order of calls must follow the order of the
     * tokens.
     */
    private Lex lex;

    /**
     * Makes a parser reading from {@code lex}.
     */
    public Parser(Lex lex) {
        this.lex = lex;
    }

    /**
     * Returns true if tokens are left.
     */
    public boolean hasMore() {
        // A negative look-ahead marks the end of input, as parseBlock and parseSwitch also assume.
        return lex.lookAhead() >= 0;
    }

    /**
     * Parses a field declaration, or the head of a method or constructor declaration (without
     * its body).
     */
    public ASTList parseMember1(SymbolTable tbl) throws CompileError {
        // Modifiers come first, so the look-ahead checks below see the type or the name.
        ASTList mods = parseMemberMods();
        Declarator d;
        boolean isConstructor = false;
        // An identifier followed directly by '(' has no return type, so it is a constructor, for
        // example "Foo(int x)". It gets a VOID declarator with no array dimensions, whereas "int
        // foo()" goes through parseFormalType.
        if (lex.lookAhead() == Identifier && lex.lookAhead(1) == '(') {
            d = new Declarator(VOID, 0);
            isConstructor = true;
        }
        else
            d = parseFormalType(tbl);

        // For a constructor this consumes the class name, which is then replaced by
        // MethodDecl.initName.
        if (lex.get() != Identifier)
            throw new SyntaxError(lex);

        String name = isConstructor ? MethodDecl.initName : lex.getString();
        d.setVariable(new Symbol(name));
        // '(' after the name makes a method; anything else is treated as a field.
        if (isConstructor || lex.lookAhead() == '(')
            return parseMethod1(tbl, mods, d);
        return parseField(tbl, mods, d);
    }

    /**
     * Only one declarator with an optional initializer is accepted; "int a, b;" reaches the ','
     * branch and gets a specific error.
     */
    private FieldDecl parseField(SymbolTable tbl, ASTList mods, Declarator d) throws CompileError {
        if (lex.lookAhead() == '=') {
            lex.get();
            d.setInitializer(parseExpression(tbl));
        }
        int c = lex.get();
        if (c == ';')
            return new FieldDecl(mods, new ASTList(d));
        else if (c == ',')
            throw new CompileError("declare one field at a time", lex);
        else
            throw new SyntaxError(lex);
    }

    /**
     * Builds the method head. The trailing null in the list leaves a slot for the body, which
     * parseMethod2 fills through sublist(4).
     */
    private MethodDecl parseMethod1(SymbolTable tbl, ASTList mods, Declarator d) throws CompileError {
        if (lex.get() != '(')
            throw new SyntaxError(lex);

        ASTList parms = null;
        // With "()" the parameter list stays null.
        if (lex.lookAhead() != ')')
            while (true) {
                parms = ASTList.append(parms, parseFormalParam(tbl));
                int t = lex.lookAhead();
                if (t == ',')
                    lex.get();
                else if (t == ')')
                    break;
                else
                    throw new SyntaxError(lex);
            }

        // The loop above exits only after peeking ')', so this consumes it.
        lex.get();  // ')'
        // Brackets after the parameter list add to the return type's dimensions, for example "int
        // f()[]" returns int[].
        d.addArrayDim(parseArrayDimension());
        ASTList throwsList = null;
        if (lex.lookAhead() == THROWS) {
            lex.get();
            while (true) {
                // Each thrown type is a dotted class name, and the names are separated by commas.
                throwsList = ASTList.append(throwsList, parseClassType(tbl));
                if (lex.lookAhead() == ',')
                    lex.get();
                else
                    break;
            }
        }

        return new MethodDecl(mods, new ASTList(d, ASTList.make(parms, throwsList, null)));
    }

    /**
     * Parses the body of a method declared by {@link #parseMember1}: a block, or ';' for none.
     */
    public MethodDecl parseMethod2(SymbolTable tbl, MethodDecl md) throws CompileError {
        // The lexer must be positioned just after the head parsed by parseMember1. A ';' leaves
        // the body null, as for an abstract or native method.
        Stmnt body = null;
        if (lex.lookAhead() == ';')
            lex.get();
        else {
            body = parseBlock(tbl);
            if (body == null)
                body = new Stmnt(BLOCK);
        }

        // Puts the body into the slot that parseMethod1 left as null.
        md.sublist(4).setHead(body);
        return md;
    }

    /**
     * Each modifier is prepended, so the list holds them in reverse source order: "public static"
     * becomes (static, public).
     */
    private ASTList parseMemberMods() {
        ASTList list = null;
        while (true) {
            int t = lex.lookAhead();
            if (t == ABSTRACT || t == FINAL || t == PUBLIC || t == PROTECTED || t == PRIVATE
                || t == SYNCHRONIZED || t == STATIC || t == VOLATILE || t == TRANSIENT
                || t == STRICT || t == NATIVE)
                list = new ASTList(new Keyword(lex.get()), list);
            else
                break;
        }

        return list;
    }

    /**
     * VOID is accepted here so that method return types parse. The dimensions after the type are
     * counted, for example "String[][]" gives 2.
     */
    private Declarator parseFormalType(SymbolTable tbl) throws CompileError {
        int t = lex.lookAhead();
        if (isBuiltinType(t) || t == VOID) {
            lex.get();
            int dim = parseArrayDimension();
            return new Declarator(t, dim);
        }
        ASTList name = parseClassType(tbl);
        int dim = parseArrayDimension();
        return new Declarator(toDottedName(name), dim);
    }

    /**
     * The eight primitive type keywords; void is handled separately by the callers that allow it.
     */
    private static boolean isBuiltinType(int t) {
        return t == BOOLEAN || t == BYTE || t == CHAR || t == SHORT || t == INT || t == LONG
               || t == FLOAT || t == DOUBLE;
    }

    /**
     * A leading final is consumed and not recorded in the declarator.
     */
    private Declarator parseFormalParam(SymbolTable tbl) throws CompileError {
        if (lex.lookAhead() == FINAL)
            lex.get();
        Declarator d = parseFormalType(tbl);
        if (lex.get() != Identifier)
            throw new SyntaxError(lex);
        d.setVariable(new Symbol(lex.getString()));
        // Brackets after the name add to those after the type, so "int[] a[]" gives 2 dimensions.
        d.addArrayDim(parseArrayDimension());
        return d;
    }

    /**
     * Parses a statement.
     */
    public Stmnt parseStatement(SymbolTable tbl) throws CompileError {
        // The first token alone chooses the kind of statement; anything not matched here is a
        // declaration or an expression.
        int t = lex.lookAhead();
        if (t == '{')
            return parseBlock(tbl);
        else if (t == ';') {
            lex.get();
            return new Stmnt(BLOCK);
        }
        else if (t == Identifier && lex.lookAhead(1) == ':') {
            lex.get();  // label
            lex.get();  // ':'
            return parseStatement(tbl);
        }
        else if (t == IF)
            return parseIf(tbl);
        else if (t == WHILE)
            return parseWhile(tbl);
        else if (t == DO)
            return parseDo(tbl);
        else if (t == FOR)
            return parseFor(tbl);
        else if (t == TRY)
            return parseTry(tbl);
        else if (t == SWITCH)
            return parseSwitch(tbl);
        else if (t == SYNCHRONIZED)
            return parseSynchronized(tbl);
        else if (t == RETURN)
            return parseReturn(tbl);
        else if (t == THROW)
            return parseThrow(tbl);
        else if (t == BREAK || t == CONTINUE)
            return parseBreak(tbl);
        else
            return parseDeclarationOrExpression(tbl, false);
    }

    /**
     * Parses '{' statements '}' into one BLOCK node; an empty block yields a BLOCK node with no
     * children.
     */
    private Stmnt parseBlock(SymbolTable tbl) throws CompileError {
        if (lex.get() != '{')
            throw new SyntaxError(lex);

        Stmnt body = new Stmnt(BLOCK);
        ASTList list = null;
        while (lex.lookAhead() != '}') {
            // End of input before '}' is reported as a missing brace rather than as a generic
            // syntax error.
            if (lex.lookAhead() < 0)
                throw new CompileError("missing }", lex);
            list = ASTList.append(list, parseStatement(tbl));
        }

        lex.get();  // '}'
        // The BLOCK node takes over the head and tail of the first list cell, so its children are
        // the statements in order.
        if (list != null) {
            body.setHead(list.head());
            body.setTail(list.tail());
        }

        return body;
    }

    private Stmnt parseIf(SymbolTable tbl) throws CompileError {
        int t = lex.get();  // IF
        ASTree expr = parseParExpression(tbl);
        Stmnt thenp = parseStatement(tbl);
        Stmnt elsep = null;
        // The innermost parseIf checks for ELSE first, so a dangling else binds to the nearest if.
        if (lex.lookAhead() == ELSE) {
            lex.get();
            elsep = parseStatement(tbl);
        }

        return Stmnt.make(t, expr, thenp, elsep);
    }

    private Stmnt parseWhile(SymbolTable tbl) throws CompileError {
        int t = lex.get();  // WHILE
        ASTree expr = parseParExpression(tbl);
        Stmnt body = parseStatement(tbl);
        return Stmnt.make(t, expr, body);
    }

    /**
     * The tree keeps source order: the body comes first, then the condition.
     */
    private Stmnt parseDo(SymbolTable tbl) throws CompileError {
        int t = lex.get();  // DO
        Stmnt body = parseStatement(tbl);
        if (lex.get() != WHILE)
            throw new SyntaxError(lex);

        ASTree expr = parseParExpression(tbl);
        if (lex.get() != ';')
            throw new SyntaxError(lex);

        return Stmnt.make(t, body, expr);
    }

    /**
     * The tree is (init, condition, update, body), and any of the first three may be null.
     */
    private Stmnt parseFor(SymbolTable tbl) throws CompileError {
        int t = lex.get();  // FOR
        if (lex.get() != '(')
            throw new SyntaxError(lex);

        Stmnt expr1;
        // parseDeclarationOrExpression consumes the first ';' itself, so only the empty case
        // consumes it here.
        if (lex.lookAhead() == ';') {
            lex.get();
            expr1 = null;
        }
        else
            expr1 = parseDeclarationOrExpression(tbl, true);

        ASTree expr2 = null;
        if (lex.lookAhead() != ';')
            expr2 = parseExpression(tbl);

        if (lex.get() != ';')
            throw new CompileError("expected ;", lex);

        Stmnt expr3 = null;
        // The update part is a comma list that is not ended by ';', and it is followed directly by
        // ')'.
        if (lex.lookAhead() != ')')
            expr3 = parseExprList(tbl);

        if (lex.get() != ')')
            throw new CompileError("expected )", lex);

        Stmnt body = parseStatement(tbl);
        return new Stmnt(t, expr1, new ASTList(expr2, new ASTList(expr3, new ASTList(body))));
    }

    /**
     * Each case or default group becomes Stmnt(op, label, stmts), with a null label for default.
     * All groups are chained under one BLOCK body.
     */
    private Stmnt parseSwitch(SymbolTable tbl) throws CompileError {
        int t = lex.get();  // SWITCH
        ASTree expr = parseParExpression(tbl);
        if (lex.get() != '{')
            throw new SyntaxError(lex);

        Stmnt body = new Stmnt(BLOCK);
        ASTList labels = null;
        while (lex.lookAhead() != '}') {
            int op = lex.get();
            ASTree label = null;
            if (op == CASE)
                label = parseExpression(tbl);
            else if (op != DEFAULT)
                throw new CompileError("a switch block must start with case or default", lex);

            if (lex.get() != ':')
                throw new SyntaxError(lex);

            Stmnt stmts = new Stmnt(BLOCK);
            ASTList list = null;
            // A group's statements run until the next case, default or '}'; a group with none gets
            // an empty BLOCK.
            while (true) {
                int u = lex.lookAhead();
                if (u == CASE || u == DEFAULT || u == '}')
                    break;
                // End of input inside a switch body stops the loop with a syntax error.
                if (u < 0)
                    throw new SyntaxError(lex);
                list = ASTList.append(list, parseStatement(tbl));
            }

            if (list != null) {
                stmts.setHead(list.head());
                stmts.setTail(list.tail());
            }

            labels = ASTList.append(labels, Stmnt.make(op, label, stmts));
        }

        lex.get();  // '}'
        if (labels != null) {
            body.setHead(labels.head());
            body.setTail(labels.tail());
        }

        return Stmnt.make(t, expr, body);
    }

    /**
     * The guarded body must be a braced block, not a single statement.
     */
    private Stmnt parseSynchronized(SymbolTable tbl) throws CompileError {
        int t = lex.get();  // SYNCHRONIZED
        ASTree expr = parseParExpression(tbl);
        Stmnt body = parseBlock(tbl);
        return Stmnt.make(t, expr, body);
    }

    /**
     * Each catch becomes a Pair of the parameter declarator and its block. Catches are read while
     * CATCH follows, and then an optional finally is read.
     */
    private Stmnt parseTry(SymbolTable tbl) throws CompileError {
        lex.get();  // TRY
        Stmnt block = parseBlock(tbl);
        ASTList catchList = null;
        while (lex.lookAhead() == CATCH) {
            lex.get();  // CATCH
            if (lex.get() != '(')
                throw new SyntaxError(lex);

            Declarator d = parseFormalParam(tbl);
            if (lex.get() != ')')
                throw new SyntaxError(lex);

            Stmnt b = parseBlock(tbl);
            catchList = ASTList.append(catchList, new Pair(d, b));
        }

        Stmnt finallyBlock = null;
        if (lex.lookAhead() == FINALLY) {
            lex.get();  // FINALLY
            finallyBlock = parseBlock(tbl);
        }

        // A bare "try { }" is rejected here.
        if (catchList == null && finallyBlock == null)
            throw new CompileError("a try needs a catch or a finally", lex);

        return Stmnt.make(TRY, block, catchList, finallyBlock);
    }

    /**
     * The return value is optional: "return;" leaves the left side unset.
     */
    private Stmnt parseReturn(SymbolTable tbl) throws CompileError {
        int t = lex.get();  // RETURN
        Stmnt s = new Stmnt(t);
        if (lex.lookAhead() != ';')
            s.setLeft(parseExpression(tbl));

        if (lex.get() != ';')
            throw new CompileError("expected ;", lex);

        return s;
    }

    private Stmnt parseThrow(SymbolTable tbl) throws CompileError {
        int t = lex.get();  // THROW
        ASTree expr = parseExpression(tbl);
        if (lex.get() != ';')
            throw new CompileError("expected ;", lex);

        return new Stmnt(t, expr);
    }

    /**
     * Only unlabeled break and continue are accepted.
     */
    private Stmnt parseBreak(SymbolTable tbl) throws CompileError {
        int t = lex.get();  // BREAK or CONTINUE
        Stmnt s = new Stmnt(t);
        if (lex.lookAhead() == Identifier)
            throw new CompileError("break and continue cannot name a label", lex);

        if (lex.get() != ';')
            throw new CompileError("expected ;", lex);

        return s;
    }

    /*
     * A declaration of local variables or an expression statement, ended by ';'. For the first
     * part of a for statement, expressions may be separated by ','.
     */
    private Stmnt parseDeclarationOrExpression(SymbolTable tbl, boolean exprList) throws CompileError {
        // Any number of leading final keywords is skipped before the decision is made.
        int t = lex.lookAhead();
        while (t == FINAL) {
            lex.get();
            t = lex.lookAhead();
        }

        // A primitive type not followed by '.' starts a declaration, as in "int x = 1;".
        // "int.class" instead falls through to the expression path, where parsePrimaryExpr handles
        // the class literal.
        if (isBuiltinType(t) && lex.lookAhead(1) != '.') {
            lex.get();
            int dim = parseArrayDimension();
            return parseDeclarators(tbl, new Declarator(t, dim));
        }
        else if (t == Identifier) {
            // A type shape followed by another identifier is a declaration. For "java.util.List
            // xs;", nextIsClassType(0) returns 5 and token 5 is xs. For "a.b = 3;" it returns 3,
            // and token 3 is '=', so the statement is parsed as an expression.
            int i = nextIsClassType(0);
            if (i >= 0 && lex.lookAhead(i) == Identifier) {
                ASTList name = parseClassType(tbl);
                int dim = parseArrayDimension();
                return parseDeclarators(tbl, new Declarator(toDottedName(name), dim));
            }
        }

        Stmnt expr;
        // Only the init part of a for statement allows comma-separated expressions.
        if (exprList)
            expr = parseExprList(tbl);
        else
            expr = new Stmnt(EXPR, parseExpression(tbl));

        if (lex.get() != ';')
            throw new CompileError("expected ;", lex);

        return expr;
    }

    /**
     * Each expression becomes an EXPR statement in its own BLOCK cell, and concat chains the cells
     * in source order. The method stops at the first token that is not ',' and does not consume
     * any terminator.
     */
    private Stmnt parseExprList(SymbolTable tbl) throws CompileError {
        Stmnt expr = null;
        while (true) {
            Stmnt e = new Stmnt(EXPR, parseExpression(tbl));
            expr = (Stmnt)ASTList.concat(expr, new Stmnt(BLOCK, e));
            if (lex.lookAhead() == ',')
                lex.get();
            else
                return expr;
        }
    }

    /**
     * Each name gets its own DECL statement made from the shared declarator by d.make, with its
     * own extra dimensions and initializer. For "int a, b[] = {1};" this gives two DECL cells, and
     * b has one extra dimension. The method consumes the closing ';' itself.
     */
    private Stmnt parseDeclarators(SymbolTable tbl, Declarator d) throws CompileError {
        Stmnt decl = null;
        while (true) {
            if (lex.get() != Identifier)
                throw new SyntaxError(lex);

            Symbol sym = new Symbol(lex.getString());
            int dim = parseArrayDimension();
            ASTree init = null;
            if (lex.lookAhead() == '=') {
                lex.get();
                init = parseInitializer(tbl);
            }

            Declarator d2 = d.make(sym, dim, init);
            decl = (Stmnt)ASTList.concat(decl, new Stmnt(DECL, d2));
            // Any token other than ';' or ',' after a declarator is reported as a missing ';'.
            int t = lex.get();
            if (t == ';')
                return decl;
            else if (t != ',')
                throw new CompileError("expected ;", lex);
        }
    }

    /**
     * A brace starts a nested array initializer, so "{{1}, {2}}" recurses once per level.
     */
    private ASTree parseInitializer(SymbolTable tbl) throws CompileError {
        if (lex.lookAhead() == '{')
            return parseArrayInitializer(tbl);
        else
            return parseExpression(tbl);
    }

    /**
     * "{}" gives an ArrayInit with a null head. A trailing comma is allowed: in "{1, 2,}" the ','
     * is consumed, '}' is peeked and the loop breaks.
     */
    private ArrayInit parseArrayInitializer(SymbolTable tbl) throws CompileError {
        lex.get();  // '{'
        if (lex.lookAhead() == '}') {
            lex.get();
            return new ArrayInit(null);
        }

        ArrayInit init = new ArrayInit(parseInitializer(tbl));
        while (lex.lookAhead() == ',') {
            lex.get();
            if (lex.lookAhead() == '}')
                break;
            ASTList.append(init, parseInitializer(tbl));
        }

        if (lex.get() != '}')
            throw new SyntaxError(lex);

        return init;
    }

    /**
     * Parses the parenthesized condition used by if, while, do, switch and synchronized.
     */
    private ASTree parseParExpression(SymbolTable tbl) throws CompileError {
        if (lex.get() != '(')
            throw new SyntaxError(lex);

        ASTree expr = parseExpression(tbl);
        if (lex.get() != ')')
            throw new SyntaxError(lex);

        return expr;
    }

    /**
     * Parses an expression.
     */
    public ASTree parseExpression(SymbolTable tbl) throws CompileError {
        // The recursion on the right makes assignment right-associative: "a = b = c" becomes a =
        // (b = c). The left side is any conditional expression, and it is not checked to be
        // assignable here.
        ASTree left = parseConditionalExpr(tbl);
        if (!isAssignOp(lex.lookAhead()))
            return left;

        int t = lex.get();
        ASTree right = parseExpression(tbl);
        return AssignExpr.makeAssign(t, left, right);
    }

    private static boolean isAssignOp(int t) {
        return t == '=' || t == MOD_E || t == AND_E || t == MUL_E || t == PLUS_E || t == MINUS_E
               || t == DIV_E || t == EXOR_E || t == OR_E || t == LSHIFT_E || t == RSHIFT_E
               || t == ARSHIFT_E;
    }

    /**
     * The branches are parsed with parseExpression, so they may contain assignments or nested
     * conditionals.
     */
    private ASTree parseConditionalExpr(SymbolTable tbl) throws CompileError {
        ASTree cond = parseBinaryExpr(tbl, 1);
        if (lex.lookAhead() == '?') {
            lex.get();
            ASTree thenExpr = parseExpression(tbl);
            if (lex.get() != ':')
                throw new CompileError("expected :", lex);

            ASTree elseExpr = parseExpression(tbl);
            return new CondExpr(cond, thenExpr, elseExpr);
        }

        return cond;
    }

    /**
     * A higher number binds tighter. A result of 0 means the token is not a binary operator, which
     * ends the loop in parseBinaryExpr; '?', ')' and the assignment operators all give 0.
     */
    private static int precedence(int t) {
        switch (t) {
        case OROR:
            return 1;
        case ANDAND:
            return 2;
        case '|':
            return 3;
        case '^':
            return 4;
        case '&':
            return 5;
        case EQ:
        case NEQ:
            return 6;
        case '<':
        case '>':
        case LE:
        case GE:
        case INSTANCEOF:
            return 7;
        case LSHIFT:
        case RSHIFT:
        case ARSHIFT:
            return 8;
        case '+':
        case '-':
            return 9;
        case '*':
        case '/':
        case '%':
            return 10;
        default:
            return 0;
        }
    }

    /**
     * Precedence climbing: the right operand is parsed with p + 1, so operators of equal
     * precedence group to the left. For "a - b - c", the inner call reads b, stops at '-' because
     * 9 < 10, and builds (a - b), and then the loop adds c. For "a + b * c", the inner call at
     * level 10 takes b * c.
     */
    private ASTree parseBinaryExpr(SymbolTable tbl, int minPrec) throws CompileError {
        ASTree left = parseUnaryExpr(tbl);
        while (true) {
            int t = lex.lookAhead();
            int p = precedence(t);
            if (p == 0 || p < minPrec)
                return left;

            lex.get();
            // The right side of instanceof is a type, not an expression, so it does not recurse
            // into parseBinaryExpr.
            if (t == INSTANCEOF)
                left = parseInstanceOf(tbl, left);
            else {
                ASTree right = parseBinaryExpr(tbl, p + 1);
                left = BinExpr.makeBin(t, left, right);
            }
        }
    }

    /**
     * The target type is either a primitive with dimensions or a dotted class name with
     * dimensions.
     */
    private ASTree parseInstanceOf(SymbolTable tbl, ASTree expr) throws CompileError {
        int t = lex.lookAhead();
        if (isBuiltinType(t)) {
            lex.get();
            int dim = parseArrayDimension();
            return new InstanceOfExpr(t, dim, expr);
        }

        ASTList name = parseClassType(tbl);
        int dim = parseArrayDimension();
        return new InstanceOfExpr(name, dim, expr);
    }

    /**
     * A '-' directly before a numeric literal folds into one negative constant instead of a NEG
     * node. "-5" becomes IntConst(-5, IntConstant), and a negated char literal is typed as
     * IntConstant.
     */
    private ASTree parseUnaryExpr(SymbolTable tbl) throws CompileError {
        int t;
        switch (lex.lookAhead()) {
        case '+':
        case '-':
            t = lex.get();
            if (t == '-') {
                int t2 = lex.lookAhead();
                if (t2 == IntConstant || t2 == LongConstant || t2 == CharConstant) {
                    lex.get();
                    return new IntConst(-lex.getLong(), t2 == CharConstant ? IntConstant : t2);
                }
                else if (t2 == DoubleConstant || t2 == FloatConstant) {
                    lex.get();
                    return new DoubleConst(-lex.getDouble(), t2);
                }
                // Any other operand gets an explicit NEG node.
                return Expr.make(NEG, parseUnaryExpr(tbl));
            }
            return Expr.make('+', parseUnaryExpr(tbl));
        case '!':
        case '~':
        case PLUSPLUS:
        case MINUSMINUS:
            t = lex.get();
            return Expr.make(t, parseUnaryExpr(tbl));
        // '(' may start a cast or a parenthesized expression; parseCast decides by looking ahead.
        case '(':
            return parseCast(tbl);
        default:
            return parsePostfix(tbl);
        }
    }

    private ASTree parseCast(SymbolTable tbl) throws CompileError {
        int t = lex.lookAhead(1);
        // For a primitive cast, the tokens after the type must be "[]" pairs followed by ')', as
        // in "(int[]) x".
        if (isBuiltinType(t) && nextIsBuiltinCast()) {
            lex.get();  // '('
            lex.get();  // primitive type
            int dim = parseArrayDimension();
            if (lex.get() != ')')
                throw new CompileError("expected )", lex);

            return new CastExpr(t, dim, parseUnaryExpr(tbl));
        }
        else if (t == Identifier && nextIsClassCast()) {
            lex.get();  // '('
            ASTList name = parseClassType(tbl);
            int dim = parseArrayDimension();
            if (lex.get() != ')')
                throw new CompileError("expected )", lex);

            return new CastExpr(name, dim, parseUnaryExpr(tbl));
        }
        else
            return parsePostfix(tbl);
    }

    /**
     * Starts at index 2, just past '(' and the primitive type. For "(int[][])", index 2 is '[' and
     * index 3 is ']', index 4 is '[' and index 5 is ']', and index 6 is ')', so it returns true.
     */
    private boolean nextIsBuiltinCast() {
        int i = 2;
        int t;
        while ((t = lex.lookAhead(i)) == '[')
            if (lex.lookAhead(++i) != ']')
                return false;
            else
                ++i;

        return t == ')';
    }

    private boolean nextIsClassCast() {
        // Index 1 is the token just past '('.
        int i = nextIsClassType(1);
        if (i < 0 || lex.lookAhead(i) != ')')
            return false;

        int t = lex.lookAhead(i + 1);
        // '+' and '-' are left out of this list, so a parenthesized name followed by them is read
        // as a binary expression.
        return t == '(' || t == NULL || t == StringL || t == Identifier || t == THIS
               || t == SUPER || t == NEW || t == TRUE || t == FALSE || t == LongConstant
               || t == IntConstant || t == CharConstant || t == DoubleConstant
               || t == FloatConstant || t == '!' || t == '~';
    }

    /*
     * Looks for Identifier ('.' Identifier)* ('[' ']')* starting at look-ahead i. Returns the
     * look-ahead index after it, or -1.
     */
    private int nextIsClassType(int i) {
        // Only looks ahead and consumes nothing. For "a.b[] x" starting at 0: the dotted name ends
        // at index 3, one "[]" pair moves it to 5, and 5 is returned.
        if (lex.lookAhead(i) != Identifier)
            return -1;

        ++i;
        while (lex.lookAhead(i) == '.') {
            if (lex.lookAhead(i + 1) != Identifier)
                return -1;
            i += 2;
        }

        while (lex.lookAhead(i) == '[') {
            if (lex.lookAhead(i + 1) != ']')
                return -1;
            i += 2;
        }

        return i;
    }

    /**
     * Consumes only complete "[]" pairs. A '[' followed by anything else, as in "a[0]", is left
     * for parsePostfix; with no pairs the result is 0.
     */
    private int parseArrayDimension() throws CompileError {
        int arrayDim = 0;
        while (lex.lookAhead() == '[') {
            if (lex.lookAhead(1) != ']')
                break;
            lex.get();
            lex.get();
            ++arrayDim;
        }

        return arrayDim;
    }

    /**
     * Reads Identifier ('.' Identifier)*. A '.' not followed by an identifier is left unconsumed
     * for the caller.
     */
    private ASTList parseClassType(SymbolTable tbl) throws CompileError {
        ASTList list = null;
        while (true) {
            if (lex.get() != Identifier)
                throw new SyntaxError(lex);

            list = ASTList.append(list, new Symbol(lex.getString()));
            if (lex.lookAhead() == '.' && lex.lookAhead(1) == Identifier)
                lex.get();
            else
                break;
        }

        return list;
    }

    /**
     * Joins a list of names with dots.
     */
    static String toDottedName(ASTList name) {
        StringBuilder sb = new StringBuilder();
        while (name != null) {
            sb.append(((Symbol)name.head()).get());
            name = name.tail();
            if (name != null)
                sb.append('.');
        }

        return sb.toString();
    }

    /**
     * Applies suffixes left to right until none match, so "a.b(c)[0]++" nests call, then index,
     * then increment. A postfix ++ or -- has a null left operand and the operand on the right,
     * which is how it differs from the prefix form built in parseUnaryExpr.
     */
    private ASTree parsePostfix(SymbolTable tbl) throws CompileError {
        ASTree expr = parsePrimaryExpr(tbl);
        while (true) {
            int t = lex.lookAhead();
            if (t == '[') {
                lex.get();
                ASTree index = parseExpression(tbl);
                if (lex.get() != ']')
                    throw new CompileError("expected ]", lex);

                expr = Expr.make(ARRAY, expr, index);
            }
            else if (t == PLUSPLUS || t == MINUSMINUS) {
                t = lex.get();
                expr = Expr.make(t, null, expr);
            }
            else if (t == '.') {
                lex.get();
                t = lex.get();
                // "x.class" becomes a member access named class.
                if (t == CLASS)
                    expr = Expr.make('.', expr, new Member("class"));
                else if (t == Identifier) {
                    String name = lex.getString();
                    // A name followed by '(' makes a method call on that member; otherwise it is a
                    // field access.
                    if (lex.lookAhead() == '(')
                        expr = CallExpr.makeCall(Expr.make('.', expr, new Member(name)),
                                                 parseArgumentList(tbl));
                    else
                        expr = Expr.make('.', expr, new Member(name));
                }
                else
                    throw new CompileError("expected a name after .", lex);
            }
            else
                return expr;
        }
    }

    private ASTree parsePrimaryExpr(SymbolTable tbl) throws CompileError {
        // The first token is consumed before the switch, so each case begins with its second
        // token.
        int t = lex.get();
        switch (t) {
        case THIS:
        case SUPER:
            // this(...) and super(...) become calls on the keyword itself.
            if (lex.lookAhead() == '(')
                return CallExpr.makeCall(new Keyword(t), parseArgumentList(tbl));
            return new Keyword(t);
        case TRUE:
        case FALSE:
        case NULL:
            return new Keyword(t);
        case Identifier:
            String name = lex.getString();
            // An unqualified name followed by '(' is a call on a Member; a bare name stays a
            // Symbol.
            if (lex.lookAhead() == '(')
                return CallExpr.makeCall(new Member(name), parseArgumentList(tbl));
            return new Symbol(name);
        case IntConstant:
        case CharConstant:
        case LongConstant:
            return new IntConst(lex.getLong(), t);
        case FloatConstant:
        case DoubleConstant:
            return new DoubleConst(lex.getDouble(), t);
        case StringL:
            return new StringL(lex.getString());
        case NEW:
            return parseNew(tbl);
        case '(':
            ASTree expr = parseExpression(tbl);
            if (lex.get() == ')')
                return expr;
            else
                throw new CompileError("expected )", lex);
        default:
            // A class literal on a primitive or void type, for example "int[].class", becomes '.'
            // applied to Declarator(INT, 1) and the member class. Because of &&, if the first
            // token is not '.', the second one is not consumed before the error.
            if (isBuiltinType(t) || t == VOID) {
                int dim = parseArrayDimension();
                if (lex.get() == '.' && lex.get() == CLASS)
                    return Expr.make('.', new Declarator(t, dim), new Member("class"));
            }

            throw new SyntaxError(lex);
        }
    }

    /**
     * A primitive type must be an array creation. A class name followed by '(' is a constructor
     * call and one followed by '[' is an object array; any other token is a syntax error.
     */
    private NewExpr parseNew(SymbolTable tbl) throws CompileError {
        ArrayInit init = null;
        int t = lex.lookAhead();
        if (isBuiltinType(t)) {
            lex.get();
            ASTList size = parseArraySize(tbl);
            if (lex.lookAhead() == '{')
                init = parseArrayInitializer(tbl);

            return new NewExpr(t, size, init);
        }
        else if (t == Identifier) {
            ASTList name = parseClassType(tbl);
            t = lex.lookAhead();
            if (t == '(') {
                ASTList args = parseArgumentList(tbl);
                return new NewExpr(name, args);
            }
            else if (t == '[') {
                ASTList size = parseArraySize(tbl);
                if (lex.lookAhead() == '{')
                    init = parseArrayInitializer(tbl);

                return NewExpr.makeObjectArray(name, size, init);
            }
        }

        throw new SyntaxError(lex);
    }

    /**
     * Each bracket pair adds one entry, and empty brackets add null, so "new int[3][]" gives (3,
     * null).
     */
    private ASTList parseArraySize(SymbolTable tbl) throws CompileError {
        ASTList list = null;
        while (lex.lookAhead() == '[') {
            lex.get();
            ASTree size = null;
            if (lex.lookAhead() != ']')
                size = parseExpression(tbl);

            if (lex.get() != ']')
                throw new CompileError("expected ]", lex);

            list = ASTList.append(list, size);
        }

        return list;
    }

    /**
     * Consumes both parentheses; "()" returns null, and each argument is a full expression,
     * assignments included.
     */
    private ASTList parseArgumentList(SymbolTable tbl) throws CompileError {
        if (lex.get() != '(')
            throw new CompileError("expected (", lex);

        ASTList list = null;
        if (lex.lookAhead() != ')')
            while (true) {
                list = ASTList.append(list, parseExpression(tbl));
                if (lex.lookAhead() == ',')
                    lex.get();
                else
                    break;
            }

        if (lex.get() != ')')
            throw new CompileError("expected )", lex);

        return list;
    }
}
