package javassist;

/**
 * A node of the singly linked list of class paths that {@link ClassPoolTail} searches.
 */
final class ClassPathList {
    /** The next node, or null at the end of the list. */
    ClassPathList next;

    /** The class path held by this node. */
    ClassPath path;

    /**
     * Makes a node.
     *
     * @param p     the class path.
     * @param n     the next node.
     */
    ClassPathList(ClassPath p, ClassPathList n) {
        // The node points at n, so a list grows by putting new nodes in front.
        next = n;
        path = p;
    }
}
