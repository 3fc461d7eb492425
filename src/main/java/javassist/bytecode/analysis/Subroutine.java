package javassist.bytecode.analysis;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * A subroutine that jsr instructions call: where it starts, the jsr instructions that call it,
 * and the local variables that its body (with the subroutines it calls in turn) reads or
 * writes.
 */
class Subroutine {
    private final int start;
    private final List<Integer> callers = new ArrayList<Integer>();
    private final BitSet access = new BitSet();

    /**
     * Makes a subroutine starting at the given position.
     */
    Subroutine(int start) {
        this.start = start;
    }

    /**
     * Returns the position of the first instruction of the subroutine.
     */
    int start() {
        return start;
    }

    /**
     * Only the scanner's single pass over positions calls this, so each jsr is recorded once.
     */
    void addCaller(int pos) {
        callers.add(pos);
    }

    /**
     * Returns the positions of the jsr instructions that call this subroutine.
     */
    List<Integer> callers() {
        return callers;
    }

    /**
     * Marks one slot. The second slot of a long or double is marked by a separate call.
     */
    void access(int index) {
        access.set(index);
    }

    /**
     * Adds the locals that the given subroutine touches; returns true if that added any.
     */
    boolean accessAll(Subroutine nested) {
        // Comparing counts tells whether anything new came in. The scanner repeats its merging
        // until no call returns true.
        int before = access.cardinality();
        access.or(nested.access);
        return access.cardinality() != before;
    }

    /**
     * Returns true if the subroutine reads or writes the local variable at the given index.
     */
    boolean isAccessed(int index) {
        return access.get(index);
    }
}
