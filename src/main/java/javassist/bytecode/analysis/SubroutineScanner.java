package javassist.bytecode.analysis;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javassist.bytecode.CodeIterator;
import javassist.bytecode.Opcode;

/**
 * Finds the subroutines of a method body (the code that jsr instructions call), which
 * instructions belong to each, and which local variables each one touches.
 */
final class SubroutineScanner implements Opcode {
    private final CodeIterator iter;
    private final int[] next;
    /**
     * Kept in start order, so walks run in that order. An instruction reached by several
     * subroutines is owned by the one with the lowest start.
     */
    private final Map<Integer, Subroutine> subroutines = new TreeMap<Integer, Subroutine>();
    /**
     * Keyed by identity, since Subroutine does not override equals.
     */
    private final Map<Subroutine, List<Subroutine>> nested = new HashMap<Subroutine, List<Subroutine>>();
    private Subroutine[] owners;

    /**
     * @param iter  an iterator over the code.
     * @param next  for each instruction position, the position of the instruction after it.
     */
    SubroutineScanner(CodeIterator iter, int[] next) {
        this.iter = iter;
        this.next = next;
    }

    /**
     * Returns, for each position, the subroutine whose body holds the instruction there, or
     * null outside every subroutine. The array is null if the code has no jsr at all.
     */
    Subroutine[] scan() {
        // Only instruction starts have a non-zero next. Operand bytes are skipped.
        for (int pos = 0; pos < next.length; pos++)
            if (next[pos] > 0 && Util.isJsr(iter.byteAt(pos))) {
                int target = Util.targets(iter, pos)[0];
                Subroutine sub = subroutines.get(target);
                if (sub == null) {
                    sub = new Subroutine(target);
                    subroutines.put(target, sub);
                }

                sub.addCaller(pos);
            }

        // Callers must handle null, which means the code has no jsr.
        if (subroutines.isEmpty())
            return null;

        owners = new Subroutine[next.length];
        for (Subroutine sub: subroutines.values())
            walk(sub);

        // a subroutine touches what the ones it calls touch, however deep
        boolean changed = true;
        // Repeats until no subroutine gains a local. If A calls B and B calls C, one pass in the
        // wrong order would miss C's locals in A. The loop ends because the bit sets only grow.
        while (changed) {
            changed = false;
            for (Map.Entry<Subroutine, List<Subroutine>> e: nested.entrySet())
                for (Subroutine inner: e.getValue())
                    changed |= e.getKey().accessAll(inner);
        }

        return owners;
    }

    /**
     * Returns the subroutine starting at the given position, once {@link #scan()} has run.
     */
    Subroutine subroutineAt(int start) {
        return subroutines.get(start);
    }

    private void walk(Subroutine sub) {
        List<Subroutine> calls = new ArrayList<Subroutine>();
        nested.put(sub, calls);
        BitSet seen = new BitSet();
        Deque<Integer> work = new ArrayDeque<Integer>();
        work.push(sub.start());
        while (!work.isEmpty()) {
            int pos = work.pop();
            // Skips targets outside the code, positions inside an instruction, and positions
            // already seen. The seen set keeps loops from running forever.
            if (pos < 0 || pos >= next.length || next[pos] == 0 || seen.get(pos))
                continue;

            seen.set(pos);
            // The first subroutine walked keeps ownership of a shared instruction.
            if (owners[pos] == null)
                owners[pos] = sub;

            recordAccess(sub, pos);
            int op = iter.byteAt(pos);
            // The callee's body is left to its own walk. Control resumes after the jsr once the
            // callee returns.
            if (Util.isJsr(op)) {
                calls.add(subroutines.get(Util.targets(iter, pos)[0]));
                work.push(next[pos]);
            }
            else {
                for (int t: Util.targets(iter, pos))
                    work.push(t);

                // ret and the other end instructions stop this path. Their branch targets were
                // already pushed.
                if (!Util.isEnd(op) && !Util.isRet(iter, pos))
                    work.push(next[pos]);
            }
        }
    }

    private void recordAccess(Subroutine sub, int pos) {
        int op = iter.byteAt(pos);
        int index;
        // After wide, the real opcode is at pos+1 and a 16-bit index at pos+2.
        if (op == WIDE) {
            op = iter.byteAt(pos + 1);
            index = iter.u16bitAt(pos + 2);
        }
        else if ((op >= ILOAD && op <= ALOAD) || (op >= ISTORE && op <= ASTORE)
                 || op == IINC || op == RET)
            index = iter.byteAt(pos + 1);
        else if (op >= ILOAD_0 && op <= ALOAD_3) {
            // The short forms run in groups of four per type: iload_0..3, lload_0..3, then fload,
            // dload and aload. For example, lload_2 is ILOAD_0+6, which gives index 2 and op
            // ILOAD+1, that is lload.
            index = (op - ILOAD_0) % 4;
            op = ILOAD + (op - ILOAD_0) / 4;
        }
        else if (op >= ISTORE_0 && op <= ASTORE_3) {
            index = (op - ISTORE_0) % 4;
            op = ISTORE + (op - ISTORE_0) / 4;
        }
        else
            return;

        sub.access(index);
        // long and double take two slots, so index+1 is touched too.
        if (op == LLOAD || op == DLOAD || op == LSTORE || op == DSTORE)
            sub.access(index + 1);
    }
}
