package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * Visits the nodes of a syntax tree: each node's {@code accept} calls the {@code at} method for
 * its kind. The methods here do nothing.
 */
public class Visitor {
    /** Visits a plain list. */
    public void atASTList(ASTList n) throws CompileError {}
    /** Visits a pair. */
    public void atPair(Pair n) throws CompileError {}
    /** Visits a field declaration. */
    public void atFieldDecl(FieldDecl n) throws CompileError {}
    /** Visits a method or constructor declaration. */
    public void atMethodDecl(MethodDecl n) throws CompileError {}
    /** Visits a statement. */
    public void atStmnt(Stmnt n) throws CompileError {}
    /** Visits a declarator. */
    public void atDeclarator(Declarator n) throws CompileError {}
    /** Visits an assignment. */
    public void atAssignExpr(AssignExpr n) throws CompileError {}
    /** Visits a conditional expression. */
    public void atCondExpr(CondExpr n) throws CompileError {}
    /** Visits a binary expression. */
    public void atBinExpr(BinExpr n) throws CompileError {}
    /** Visits a unary, member or array access expression. */
    public void atExpr(Expr n) throws CompileError {}
    /** Visits a method call. */
    public void atCallExpr(CallExpr n) throws CompileError {}
    /** Visits a cast. */
    public void atCastExpr(CastExpr n) throws CompileError {}
    /** Visits an instanceof expression. */
    public void atInstanceOfExpr(InstanceOfExpr n) throws CompileError {}
    /** Visits a new expression. */
    public void atNewExpr(NewExpr n) throws CompileError {}
    /** Visits a name. */
    public void atSymbol(Symbol n) throws CompileError {}
    /** Visits a member name. */
    public void atMember(Member n) throws CompileError {}
    /** Visits a declared variable. */
    public void atVariable(Variable n) throws CompileError {}
    /** Visits a keyword such as this, super, true, false or null. */
    public void atKeyword(Keyword n) throws CompileError {}
    /** Visits a string literal. */
    public void atStringL(StringL n) throws CompileError {}
    /** Visits an integer, long or character literal. */
    public void atIntConst(IntConst n) throws CompileError {}
    /** Visits a float or double literal. */
    public void atDoubleConst(DoubleConst n) throws CompileError {}
    /** Visits an array initializer. */
    public void atArrayInit(ArrayInit n) throws CompileError {}
}
