/*
 * Base type for syntax-tree nodes. It supplies empty child accessors, a visitor hook that every
 * subclass must implement, and a bracketed text form built from a per-class tag.
 */
package javassist.compiler.ast;

import java.io.Serializable;

import javassist.compiler.CompileError;

/*
 * 抽象语法树
 */
public abstract class ASTree implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Leaf nodes inherit this null, so tree walkers must check for a missing child.
     */
    public ASTree getLeft() {
        return null;
    }

    public ASTree getRight() {
        return null;
    }

    /**
     * Ignored unless overridden, so setting a child on a leaf has no effect.
     */
    public void setLeft(ASTree _left) {
    }

    public void setRight(ASTree _right) {
    }

    public abstract void accept(Visitor v) throws CompileError;

    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append((char)openChar);
        sbuf.append(getTag());
        sbuf.append((char)closeChar);
        return sbuf.toString();
    }

    /**
     * Keeps the class name from afterDot past the last dotChar; lastIndexOf yields -1 when none
     * occurs.
     */
    protected String getTag() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf(dotChar) + afterDot);
    }
    /** '<' */
    private static int openChar = Integer.reverse(1006632960);
    /** '>' */
    private static int closeChar = (507904 >>> 141) | (507904 << ~141 + 1);
    /** '.' */
    private static int dotChar = Integer.reverse((int)((1946157056L << 0) & 0xffffffff));
    /** 1 */
    private static int afterDot = Integer.reverse((int)((0x80000000L << 0) & 0xffffffff));
}
