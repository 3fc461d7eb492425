package javassist.bytecode.analysis;

import javassist.bytecode.CodeIterator;
import javassist.bytecode.Opcode;

/**
 * Decoding of the control transfer instructions, shared by the analyzer and the subroutine
 * scanner.
 */
final class Util implements Opcode {
    private Util() {}

    /**
     * Returns true for an instruction after which control never reaches the next one:
     * an unconditional jump, a switch, a return, athrow and ret. jsr is not one of them.
     */
    static boolean isEnd(int op) {
        // IRETURN..RETURN covers every return opcode. jsr is left out because control comes back
        // after it.
        return op == GOTO || op == GOTO_W || op == TABLESWITCH || op == LOOKUPSWITCH
               || (op >= IRETURN && op <= RETURN) || op == ATHROW || op == RET;
    }

    /**
     * Returns true for jsr and jsr_w.
     */
    static boolean isJsr(int op) {
        return op == JSR || op == JSR_W;
    }

    /**
     * Returns true for ret, also when it comes after wide.
     */
    static boolean isRet(CodeIterator iter, int pos) {
        int op = iter.byteAt(pos);
        // After wide, the opcode it modifies is at pos+1.
        return op == RET || op == WIDE && iter.byteAt(pos + 1) == RET;
    }

    /**
     * Returns the branch targets of the instruction at pos: the target of a conditional or
     * unconditional jump or of a jsr, every target of a switch (the default first), or an
     * empty array for any other instruction.
     */
    static int[] targets(CodeIterator iter, int pos) {
        int op = iter.byteAt(pos);
        // IFEQ..JSR spans the conditional jumps, goto and jsr. All of them use a signed 16-bit
        // offset from the instruction's own start.
        if ((op >= IFEQ && op <= JSR) || op == IFNULL || op == IFNONNULL)
            return new int[] { pos + iter.s16bitAt(pos + 1) };

        if (op == GOTO_W || op == JSR_W)
            return new int[] { pos + iter.s32bitAt(pos + 1) };

        if (op == TABLESWITCH) {
            // Operands start at the next multiple of 4 after the opcode. Positions 4 through 7 all
            // give base 8.
            int base = (pos & ~3) + 4;
            int low = iter.s32bitAt(base + 4);
            int high = iter.s32bitAt(base + 8);
            // The layout is default, low, high, then high-low+1 offsets from base+12. For example,
            // low 0 and high 2 give 4 entries, default first.
            int[] t = new int[high - low + 2];
            t[0] = pos + iter.s32bitAt(base);
            for (int i = 1; i < t.length; i++)
                t[i] = pos + iter.s32bitAt(base + 8 + 4 * i);

            return t;
        }

        if (op == LOOKUPSWITCH) {
            int base = (pos & ~3) + 4;
            int npairs = iter.s32bitAt(base + 4);
            // The layout is default, npairs, then (match, offset) pairs from base+8. The offset of
            // pair i-1 sits at base+8*i+4.
            int[] t = new int[npairs + 1];
            t[0] = pos + iter.s32bitAt(base);
            for (int i = 1; i < t.length; i++)
                t[i] = pos + iter.s32bitAt(base + 8 * i + 4);

            return t;
        }

        return new int[0];
    }
}
