package javassist.compiler.ast;

import javassist.compiler.CompileError;

/**
 * A linked list of syntax trees. The head is the left child and the rest of the list is the
 * right child.
 */
public class ASTList extends ASTree {
    private static final long serialVersionUID = 1L;

    private ASTree left;
    private ASTList right;

    /**
     * Makes a list whose first element is {@code _head} followed by {@code _tail}.
     */
    public ASTList(ASTree _head, ASTList _tail) {
        left = _head;
        right = _tail;
    }

    /**
     * Makes a list of one element.
     */
    public ASTList(ASTree _head) {
        left = _head;
        right = null;
    }

    /**
     * Makes a list of three elements.
     */
    public static ASTList make(ASTree e1, ASTree e2, ASTree e3) {
        return new ASTList(e1, new ASTList(e2, new ASTList(e3)));
    }

    @Override
    public ASTree getLeft() {
        return left;
    }

    @Override
    public ASTree getRight() {
        return right;
    }

    @Override
    public void setLeft(ASTree _left) {
        left = _left;
    }

    /**
     * Returns the first element.
     */
    public ASTree head() {
        return left;
    }

    /**
     * Replaces the first element.
     */
    public void setHead(ASTree _head) {
        left = _head;
    }

    /**
     * Returns the rest of the list, or null.
     */
    public ASTList tail() {
        return right;
    }

    /**
     * Replaces the rest of the list.
     */
    public void setTail(ASTList _tail) {
        right = _tail;
    }

    @Override
    public void accept(Visitor v) throws CompileError {
        v.atASTList(this);
    }

    @Override
    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("(<");
        sbuf.append(getTag());
        sbuf.append('>');
        ASTList list = this;
        while (list != null) {
            sbuf.append(' ');
            // A null element prints as "-" so empty slots stay visible; a list of a, null and b
            // prints as (<tag> a - b).
            ASTree a = list.left;
            sbuf.append(a == null ? "-" : a.toString());
            list = list.right;
        }
        sbuf.append(')');
        return sbuf.toString();
    }

    /**
     * Returns the number of elements.
     */
    public int length() {
        return length(this);
    }

    /**
     * Returns the number of elements of a list; 0 for null.
     */
    public static int length(ASTList list) {
        if (list == null)
            return 0;
        int n = 0;
        // Counts nodes, not non-null heads: three nodes whose middle head is null still give
        // length 3.
        while (list != null) {
            list = list.right;
            ++n;
        }
        return n;
    }

    /**
     * Returns the sub list starting at the {@code nth} element (0 is this list), or null.
     */
    public ASTList sublist(int nth) {
        ASTList list = this;
        // An nth past the end gives null; a zero or negative nth gives this list.
        while (nth-- > 0 && list != null)
            list = list.right;
        return list;
    }

    /**
     * Appends an element to the end of a list.
     *
     * @return {@code a} itself, or a new list when {@code a} is null.
     */
    public static ASTList append(ASTList a, ASTree b) {
        // Each append walks to the last node, so building a list of n elements this way takes time
        // growing with n squared.
        return concat(a, new ASTList(b));
    }

    /**
     * Joins two lists. The first list is changed.
     */
    public static ASTList concat(ASTList a, ASTList b) {
        if (a == null)
            return b;
        ASTList list = a;
        // The last node of a is linked to b itself, so later changes to b also show through a.
        while (list.right != null)
            list = list.right;
        list.right = b;
        return a;
    }
}
