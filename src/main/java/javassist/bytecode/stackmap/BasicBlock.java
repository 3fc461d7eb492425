package javassist.bytecode.stackmap;

import java.util.ArrayList;
import java.util.List;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.CodeIterator;
import javassist.bytecode.ExceptionTable;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.Opcode;

/**
 * A basic block: a run of instructions that is entered only at its first instruction and left
 * only after its last one. Blocks also start and end where the ranges of the exception table do,
 * so that a block lies either wholly inside or wholly outside each range.
 */
public class BasicBlock {
    /** The index of the first instruction. */
    protected int position;
    /** The length of the block in bytes. */
    protected int length;
    /** The number of edges coming in: from the exits of blocks and from the catch edges. */
    protected int incoming;
    /** The blocks that control can go to from the end of this block; null if none. */
    protected BasicBlock[] exit;
    /** The handlers that catch exceptions thrown in this block, in exception table order. */
    protected Catch toCatch;

    /**
     * Makes a block starting at the given index.
     */
    protected BasicBlock(int pos) {
        position = pos;
        length = 0;
        incoming = 0;
    }

    /* Returns the block that starts at pos. */
    static BasicBlock find(BasicBlock[] blocks, int pos) throws BadBytecode {
        // blocks must be sorted by position, as make returns them, and pos must be the exact start
        // of a block.
        int low = 0, high = blocks.length - 1;
        while (low <= high) {
            // The unsigned shift keeps the midpoint right even if low + high passes
            // Integer.MAX_VALUE.
            int mid = (low + high) >>> 1;
            int p = blocks[mid].position;
            if (p == pos)
                return blocks[mid];
            else if (p < pos)
                low = mid + 1;
            else
                high = mid - 1;
        }

        // A target that falls inside a block rather than at its start ends here.
        throw new BadBytecode("no block starts at " + pos);
    }

    /**
     * A handler of exceptions thrown in a block; the handlers of a block form a list.
     */
    public static class Catch {
        /** The next handler, or null. */
        public Catch next;
        /** The block that starts the handler. */
        public BasicBlock body;
        /** The constant pool index of the caught class, or 0 for any. */
        public int typeIndex;

        Catch(BasicBlock body, int typeIndex, Catch next) {
            this.body = body;
            this.typeIndex = typeIndex;
            this.next = next;
        }
    }

    @Override
    public String toString() {
        StringBuffer sbuf = new StringBuffer();
        // The simple name is used so that blocks made by a Maker subclass show their own class.
        String cname = this.getClass().getName();
        int i = cname.lastIndexOf('.');
        sbuf.append(i < 0 ? cname : cname.substring(i + 1));
        sbuf.append("[");
        toString2(sbuf);
        sbuf.append("]");
        return sbuf.toString();
    }

    /**
     * Appends the position, the length, the number of incoming edges, the exits and the
     * handlers to the buffer.
     */
    protected void toString2(StringBuffer sbuf) {
        sbuf.append("at ").append(position).append(", ")
            .append(length).append(" bytes, ").append(incoming)
            .append(" incoming; goes to");
        if (exit != null)
            for (BasicBlock b: exit)
                sbuf.append(' ').append(b.position);

        sbuf.append("; handlers");
        Catch th = toCatch;
        while (th != null) {
            sbuf.append(' ').append(th.body.position).append(" (cp ")
                .append(th.typeIndex).append(')');
            th = th.next;
        }
    }

    /**
     * Splits code into basic blocks. Subclasses may make blocks of their own class by
     * overriding <code>makeBlock</code> and <code>makeArray</code>.
     */
    public static class Maker {
        /**
         * Makes a block starting at <code>pos</code>.
         */
        protected BasicBlock makeBlock(int pos) {
            return new BasicBlock(pos);
        }

        /**
         * Makes an array for <code>size</code> blocks.
         */
        protected BasicBlock[] makeArray(int size) {
            return new BasicBlock[size];
        }

        /**
         * Splits the code of a method into blocks, in the order of their positions.
         *
         * @return the blocks, or null if the method has no code.
         */
        public BasicBlock[] make(MethodInfo minfo) throws BadBytecode {
            CodeAttribute ca = minfo.getCodeAttribute();
            if (ca == null)
                return null;

            CodeIterator ci = ca.iterator();
            return make(ci, 0, ci.getCodeLength(), ca.getExceptionTable());
        }

        /**
         * Splits the code from <code>begin</code> to <code>end</code> into blocks, in the order
         * of their positions. Exception table entries outside the range are ignored.
         */
        public BasicBlock[] make(CodeIterator ci, int begin, int end, ExceptionTable et)
            throws BadBytecode
        {
            // The array has one slot past end, because a fall-through off the last instruction, or
            // an exception range ending at end, marks end itself. Blocks are made only below end.
            boolean[] starts = new boolean[end + 1];
            List<Integer> insns = new ArrayList<Integer>();
            starts[begin] = true;
            ci.move(begin);
            // An instruction starting at or beyond end is not scanned, so only [begin, end) is
            // split.
            while (ci.hasNext() && ci.lookAhead() < end) {
                int pos = ci.next();
                insns.add(pos);
                int next = ci.lookAhead();
                int op = ci.byteAt(pos);
                int[] targets = targets(ci, pos, op);
                if (targets != null) {
                    for (int t: targets)
                        mark(starts, t, begin, end, pos);

                    // After any branch, even goto, the next instruction starts a block, since
                    // control leaves the current one there.
                    mark(starts, next, begin, end, pos);
                }
                else if (isEnd(op))
                    mark(starts, next, begin, end, pos);
            }

            int n = et == null ? 0 : et.size();
            for (int i = 0; i < n; i++) {
                int s = et.startPc(i), e = et.endPc(i), h = et.handlerPc(i);
                // An entry counts only if its range and handler lie within [begin, end). Marking
                // start, end and handler puts every block wholly inside or outside each range.
                if (begin <= s && s < end && begin < e && e <= end && begin <= h && h < end) {
                    starts[s] = starts[e] = starts[h] = true;
                }
            }

            List<BasicBlock> list = new ArrayList<BasicBlock>();
            for (int p = begin; p < end; p++)
                if (starts[p])
                    list.add(makeBlock(p));

            BasicBlock[] blocks = makeArray(list.size());
            for (int i = 0; i < blocks.length; i++) {
                blocks[i] = list.get(i);
                // Each block runs to the next start, and the last one runs to end. For example,
                // starts 0, 5 and 9 with end 12 give lengths 5, 4 and 3.
                int blockEnd = i + 1 < blocks.length ? list.get(i + 1).position : end;
                blocks[i].length = blockEnd - blocks[i].position;
            }

            // the last instruction of each block decides its exits
            int k = 0;
            // insns and blocks are both in position order, so k only moves forward. last is the
            // last instruction that starts before the block ends, or -1 if none does.
            for (int i = 0; i < blocks.length; i++) {
                BasicBlock b = blocks[i];
                int blockEnd = b.position + b.length;
                int last = -1;
                while (k < insns.size() && insns.get(k) < blockEnd)
                    last = insns.get(k++);

                BasicBlock next = i + 1 < blocks.length ? blocks[i + 1] : null;
                setExits(ci, blocks, b, last, next);
            }

            // Walking the table backwards while prepending leaves each handler list in table
            // order, and the first matching handler is the one that catches.
            for (int i = n - 1; i >= 0; i--) {
                int s = et.startPc(i), e = et.endPc(i), h = et.handlerPc(i);
                if (begin <= s && s < end && begin < e && e <= end && begin <= h && h < end) {
                    BasicBlock handler = find(blocks, h);
                    for (BasicBlock b: blocks)
                        if (s <= b.position && b.position < e) {
                            b.toCatch = new Catch(handler, et.catchType(i), b.toCatch);
                            // The handler gets one incoming edge for each block its range covers.
                            handler.incoming++;
                        }
                }
            }

            return blocks;
        }

        private void setExits(CodeIterator ci, BasicBlock[] blocks, BasicBlock b, int last,
                              BasicBlock next)
            throws BadBytecode
        {
            // A block holding no instruction start gets no exits, and exit stays null.
            if (last < 0)
                return;

            int op = ci.byteAt(last);
            int[] targets = targets(ci, last, op);
            List<BasicBlock> exits = new ArrayList<BasicBlock>();
            if (targets != null) {
                for (int t: targets)
                    exits.add(find(blocks, t));

                // Conditional branches, jsr and jsr_w also continue to the next block; goto and
                // the switches never fall through.
                boolean jumps = op == Opcode.GOTO || op == Opcode.GOTO_W
                                || op == Opcode.TABLESWITCH || op == Opcode.LOOKUPSWITCH;
                if (!jumps && next != null)
                    exits.add(next);
            }
            else if (!isEnd(op) && next != null)
                exits.add(next);

            if (exits.size() > 0) {
                b.exit = exits.toArray(new BasicBlock[exits.size()]);
                // A switch naming the same target twice lists it twice and counts two incoming
                // edges.
                for (BasicBlock e: b.exit)
                    e.incoming++;
            }
        }

        private static void mark(boolean[] starts, int pos, int begin, int end, int from)
            throws BadBytecode
        {
            // pos equal to end is accepted, so falling off the last instruction does not fail;
            // that slot is then ignored.
            if (pos < begin || pos > end)
                throw new BadBytecode("the branch at " + from + " leaves the code");

            starts[pos] = true;
        }

        /* Returns true for the instructions after which control never falls through and that
         * name no target: the returns, athrow and ret. */
        private static boolean isEnd(int op) {
            // This range test relies on the opcodes ireturn through return being consecutive.
            return (Opcode.IRETURN <= op && op <= Opcode.RETURN) || op == Opcode.ATHROW
                   || op == Opcode.RET;
        }

        /* The branch targets of a branch or switch instruction, or null for other ones. */
        static int[] targets(CodeIterator ci, int pos, int op) {
            // IFEQ through JSR covers the if branches, goto and jsr, all with a signed 16-bit
            // offset from pos.
            if ((Opcode.IFEQ <= op && op <= Opcode.JSR) || op == Opcode.IFNULL
                || op == Opcode.IFNONNULL)
                return new int[] { pos + ci.s16bitAt(pos + 1) };
            else if (op == Opcode.GOTO_W || op == Opcode.JSR_W)
                return new int[] { pos + ci.s32bitAt(pos + 1) };
            else if (op == Opcode.TABLESWITCH) {
                // The operands start at the next multiple of 4 after the opcode byte: pos 5 gives
                // 8, and pos 8 gives 12. The first operand is the default offset.
                int index2 = (pos & ~3) + 4;
                int low = ci.s32bitAt(index2 + 4);
                int high = ci.s32bitAt(index2 + 8);
                // t[0] is the default target, followed by one target per key from low to high; low
                // 2 and high 4 give four targets in all.
                int n = high - low + 1;
                int[] t = new int[n + 1];
                t[0] = pos + ci.s32bitAt(index2);
                for (int i = 0; i < n; i++)
                    t[i + 1] = pos + ci.s32bitAt(index2 + 12 + i * 4);

                return t;
            }
            else if (op == Opcode.LOOKUPSWITCH) {
                int index2 = (pos & ~3) + 4;
                // Each pair is a match key then its offset, so the offsets sit at index2 + 12 plus
                // 8 per pair.
                int npairs = ci.s32bitAt(index2 + 4);
                int[] t = new int[npairs + 1];
                t[0] = pos + ci.s32bitAt(index2);
                for (int i = 0; i < npairs; i++)
                    t[i + 1] = pos + ci.s32bitAt(index2 + 12 + i * 8);

                return t;
            }
            else
                return null;
        }
    }
}
