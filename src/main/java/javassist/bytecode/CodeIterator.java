package javassist.bytecode;

import java.util.ArrayList;
import java.util.List;

/**
 * An iterator over the instructions of a <code>Code</code> attribute. Besides reading and
 * writing the code in place, it opens gaps in the code; branch offsets, switch padding, the
 * exception table, the line number and local variable tables and the stack maps are kept right.
 * A 16-bit branch whose offset no longer fits is widened; since that adds a branch target, the
 * stack map must then be rebuilt by the caller.
 */
public class CodeIterator implements Opcode {
    /** The <code>Code</code> attribute whose code this iterator walks. */
    protected CodeAttribute codeAttr;
    /** The code array of {@link #codeAttr}, read and written in place. */
    protected byte[] bytecode;
    /** The index where the walk stops; <code>hasNext()</code> is false once it is reached. */
    protected int endPos;
    /** The index of the instruction that <code>next()</code> returns. */
    protected int currentPos;
    /** The index of the marked instruction; it moves with that instruction when gaps open. */
    protected int mark;

    /**
     * Makes an iterator over the code of the given attribute, placed at the first instruction.
     */
    protected CodeIterator(CodeAttribute ca) {
        codeAttr = ca;
        // getCode returns the array itself, so writes through this iterator change ca's code
        // directly.
        bytecode = ca.getCode();
        begin();
    }

    /**
     * Moves to the first instruction.
     */
    public void begin() {
        currentPos = mark = 0;
        endPos = getCodeLength();
    }

    /**
     * Moves to the given index; the next call to <code>next()</code> returns it.
     */
    public void move(int index) {
        currentPos = index;
    }

    /**
     * Sets a mark on the instruction at the given index. The mark follows that instruction when
     * code is inserted.
     */
    public void setMark(int index) {
        mark = index;
    }

    /**
     * Returns the index that the mark is on.
     */
    public int getMark() {
        return mark;
    }

    /**
     * Returns the <code>Code</code> attribute that this iterator walks.
     */
    public CodeAttribute get() {
        return codeAttr;
    }

    /**
     * Returns the length of the code in bytes.
     */
    public int getCodeLength() {
        return bytecode.length;
    }

    /**
     * Returns the unsigned byte at the given index.
     */
    public int byteAt(int index) {
        return bytecode[index] & 0xff;
    }

    /**
     * Returns the signed byte at the given index.
     */
    public int signedByteAt(int index) {
        return bytecode[index];
    }

    /**
     * Writes a byte at the given index.
     */
    public void writeByte(int value, int index) {
        bytecode[index] = (byte)value;
    }

    /**
     * Returns the unsigned 16-bit value at the given index.
     */
    public int u16bitAt(int index) {
        return ByteArray.readU16bit(bytecode, index);
    }

    /**
     * Returns the signed 16-bit value at the given index.
     */
    public int s16bitAt(int index) {
        return ByteArray.readS16bit(bytecode, index);
    }

    /**
     * Writes a 16-bit value at the given index.
     */
    public void write16bit(int value, int index) {
        ByteArray.write16bit(value, bytecode, index);
    }

    /**
     * Returns the signed 32-bit value at the given index.
     */
    public int s32bitAt(int index) {
        return ByteArray.read32bit(bytecode, index);
    }

    /**
     * Writes a 32-bit value at the given index.
     */
    public void write32bit(int value, int index) {
        ByteArray.write32bit(value, bytecode, index);
    }

    /**
     * Copies the given bytes into the code, starting at the given index.
     */
    public void write(byte[] code, int index) {
        System.arraycopy(code, 0, bytecode, index, code.length);
    }

    /**
     * Returns true if there is another instruction to visit.
     */
    public boolean hasNext() {
        return currentPos < endPos;
    }

    /**
     * Returns the index of the next instruction and moves past it.
     */
    public int next() throws BadBytecode {
        int pos = currentPos;
        currentPos = nextOpcode(bytecode, pos);
        return pos;
    }

    /**
     * Returns the index of the instruction that <code>next()</code> would return, without
     * moving.
     */
    public int lookAhead() {
        return currentPos;
    }

    /**
     * Moves to the instruction right after the call to <code>super()</code> or
     * <code>this()</code> in a constructor and returns the index of that call, or -1 if there is
     * none.
     */
    public int skipConstructor() throws BadBytecode {
        return skipSuperConstructor0(-1);
    }

    /**
     * Moves to the instruction right after the call to <code>super()</code> in a constructor and
     * returns the index of that call, or -1 if there is none.
     */
    public int skipSuperConstructor() throws BadBytecode {
        return skipSuperConstructor0(0);
    }

    /**
     * Moves to the instruction right after the call to <code>this()</code> in a constructor and
     * returns the index of that call, or -1 if there is none.
     */
    public int skipThisConstructor() throws BadBytecode {
        return skipSuperConstructor0(1);
    }

    /* skipThis: -1 either call, 0 only super(), 1 only this(). A call to a constructor is the
     * one of the receiver when no object made by "new" still waits for its own constructor.
     */
    private int skipSuperConstructor0(int skipThis) throws BadBytecode {
        begin();
        ConstPool cp = codeAttr.getConstPool();
        String thisClassName = cp.getClassName();
        int nested = 0;
        while (hasNext()) {
            int index = next();
            int c = byteAt(index);
            if (c == NEW)
                ++nested;
            else if (c == INVOKESPECIAL) {
                int mref = u16bitAt(index + 1);
                if (cp.getMethodrefName(mref).equals(MethodInfo.nameInit))
                    if (--nested < 0) {
                        if (skipThis < 0)
                            return index;

                        String cname = cp.getMethodrefClassName(mref);
                        // skipThis 1 wants a call on this class, 0 a call on another class; the
                        // other kind ends the search with -1.
                        if (cname.equals(thisClassName) == (skipThis > 0))
                            return index;
                        else
                            break;
                    }
            }
        }

        // On failure the iterator goes back to the start instead of staying at the end.
        begin();
        return -1;
    }

    /**
     * Inserts the given code before the next instruction. A branch to that instruction now
     * jumps to the inserted code. The iterator stays on the same next instruction.
     *
     * @return the index of the inserted code.
     */
    public int insert(byte[] code) throws BadBytecode {
        return insert0(currentPos, code, false);
    }

    /**
     * Inserts the given code before the instruction at <code>pos</code>. A branch to that
     * instruction now jumps to the inserted code.
     */
    public void insert(int pos, byte[] code) throws BadBytecode {
        insertAt(pos, code);
    }

    /**
     * Inserts the given code before the instruction at <code>pos</code>. A branch to that
     * instruction now jumps to the inserted code.
     *
     * @return the index of the inserted code.
     */
    public int insertAt(int pos, byte[] code) throws BadBytecode {
        return insert0(pos, code, false);
    }

    /**
     * Inserts the given code before the next instruction. A branch to that instruction still
     * jumps to it, past the inserted code.
     *
     * @return the index of the inserted code.
     */
    public int insertEx(byte[] code) throws BadBytecode {
        return insert0(currentPos, code, true);
    }

    /**
     * Inserts the given code before the instruction at <code>pos</code>. A branch to that
     * instruction still jumps to it, past the inserted code.
     *
     * @return the index of the inserted code.
     */
    public int insertExAt(int pos, byte[] code) throws BadBytecode {
        return insert0(pos, code, true);
    }

    private int insert0(int pos, byte[] code, boolean exclusive) throws BadBytecode {
        int len = code.length;
        if (len <= 0)
            return pos;

        Gap gap = insertGapAt(pos, len, exclusive);
        // A gap made longer for switch padding keeps the inserted code at its end, after NOPs.
        int p = gap.position + gap.length - len;
        write(code, p);
        return p;
    }

    /**
     * Inserts a gap of NOPs before the next instruction. A branch to that instruction now jumps
     * to the gap. The gap may be longer than asked for, to keep switch padding.
     *
     * @return the index of the gap.
     */
    public int insertGap(int length) throws BadBytecode {
        return insertGapAt(currentPos, length, false).position;
    }

    /**
     * Inserts a gap of NOPs before the instruction at <code>pos</code>. A branch to that
     * instruction now jumps to the gap.
     *
     * @return the length of the inserted gap, which may be longer than asked for.
     */
    public int insertGap(int pos, int length) throws BadBytecode {
        return insertGapAt(pos, length, false).length;
    }

    /**
     * Inserts a gap of NOPs before the next instruction. A branch to that instruction still
     * jumps to it, past the gap.
     *
     * @return the index of the gap.
     */
    public int insertExGap(int length) throws BadBytecode {
        return insertGapAt(currentPos, length, true).position;
    }

    /**
     * Inserts a gap of NOPs before the instruction at <code>pos</code>. A branch to that
     * instruction still jumps to it, past the gap.
     *
     * @return the length of the inserted gap, which may be longer than asked for.
     */
    public int insertExGap(int pos, int length) throws BadBytecode {
        return insertGapAt(pos, length, true).length;
    }

    /**
     * The position and length of a gap made by <code>insertGapAt</code>.
     */
    public static class Gap {
        /** The index of the first byte of the gap. */
        public int position;
        /** The length of the gap. */
        public int length;
    }

    /**
     * Inserts a gap of NOPs before the instruction at <code>pos</code>. With
     * <code>exclusive</code> true, a branch to that instruction still jumps to it; otherwise it
     * jumps to the gap. Branch offsets, switch padding, the exception table, the line number and
     * local variable tables, the stack maps, and this iterator's position, mark and end are
     * updated. When the code after <code>pos</code> holds a switch, the gap is made a multiple of
     * four bytes long, so that no switch padding changes.
     *
     * @return the position and actual length of the gap.
     */
    public Gap insertGapAt(int pos, int length, boolean exclusive) throws BadBytecode {
        Gap gap = new Gap();
        if (length <= 0) {
            gap.position = pos;
            gap.length = 0;
            return gap;
        }

        // A multiple of 4 leaves every later switch at the same position modulo 4 as far as the
        // gap goes; a length of 5 becomes 8.
        if (hasSwitchFrom(bytecode, pos))
            length = (length + 3) & ~3;

        Layout layout = new Layout(bytecode, pos, length, exclusive);
        byte[] newcode = layout.emit();
        // Offsets in the attributes shift one primitive gap at a time, from the last to the first,
        // so that each shift sees the positions it was computed from.
        List<int[]> shifts = layout.shifts();
        for (int i = shifts.size() - 1; i >= 0; i--) {
            int[] s = shifts.get(i);
            updateAttributes(s[0], s[1], s[2] != 0);
        }

        // Positions are mapped with the layout, whose tables hold old positions.
        currentPos = layout.mapInstruction(currentPos);
        mark = layout.mapInstruction(mark);
        endPos = layout.mapInstruction(endPos);
        bytecode = newcode;
        codeAttr.setCode(newcode);
        gap.position = layout.gapStart;
        gap.length = length;
        return gap;
    }

    private static boolean hasSwitchFrom(byte[] code, int pos) throws BadBytecode {
        // Instruction starts are known only by decoding from the beginning, so the walk starts at
        // 0 though only switches at or after pos count.
        int i = 0;
        while (i < code.length) {
            int op = code[i] & 0xff;
            if (i >= pos && (op == TABLESWITCH || op == LOOKUPSWITCH))
                return true;

            i = nextOpcode(code, i);
        }

        return false;
    }

    private void updateAttributes(int where, int gapLength, boolean exclusive) {
        codeAttr.getExceptionTable().shiftPc(where, gapLength, exclusive);
        AttributeInfo ai = codeAttr.getAttribute(LineNumberAttribute.tag);
        if (ai instanceof LineNumberAttribute)
            ((LineNumberAttribute)ai).shiftPc(where, gapLength, exclusive);

        ai = codeAttr.getAttribute(LocalVariableAttribute.tag);
        if (ai instanceof LocalVariableAttribute)
            ((LocalVariableAttribute)ai).shiftPc(where, gapLength, exclusive);

        ai = codeAttr.getAttribute(LocalVariableAttribute.typeTag);
        if (ai instanceof LocalVariableAttribute)
            ((LocalVariableAttribute)ai).shiftPc(where, gapLength, exclusive);

        ai = codeAttr.getAttribute(StackMapTable.tag);
        if (ai instanceof StackMapTable)
            ((StackMapTable)ai).shiftPc(where, gapLength, exclusive);

        ai = codeAttr.getAttribute(StackMap.tag);
        if (ai instanceof StackMap)
            ((StackMap)ai).shiftPc(where, gapLength, exclusive);
    }

    /**
     * Copies the entries of the given exception table to the head of this code's table, with
     * their offsets moved by <code>offset</code>.
     */
    public void insert(ExceptionTable et, int offset) {
        // Handlers are searched in table order, so entries at the head are tried before the
        // existing ones.
        codeAttr.getExceptionTable().add(0, et, offset);
    }

    /**
     * Appends the given code at the end. The iterator's end does not move, so the appended code
     * is not visited.
     *
     * @return the index of the appended code.
     */
    public int append(byte[] code) {
        int size = getCodeLength();
        int len = code.length;
        if (len <= 0)
            return size;

        appendGap(len);
        System.arraycopy(code, 0, bytecode, size, len);
        return size;
    }

    /**
     * Appends a gap of NOPs at the end.
     *
     * @return the index of the gap.
     */
    public int appendGap(int gapLength) {
        byte[] code = bytecode;
        int codeLength = code.length;
        // New bytes are 0, the NOP opcode. Nothing follows the old end, so no offsets in the
        // tables move, and endPos stays put.
        byte[] newcode = new byte[codeLength + gapLength];
        System.arraycopy(code, 0, newcode, 0, codeLength);
        bytecode = newcode;
        codeAttr.setCode(newcode);
        return codeLength;
    }

    /**
     * Copies the entries of the given exception table to the end of this code's table, with
     * their offsets moved by <code>offset</code>.
     */
    public void append(ExceptionTable et, int offset) {
        ExceptionTable table = codeAttr.getExceptionTable();
        table.add(table.size(), et, offset);
    }

    private static final int[] opcodeLength = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 3, 2, 3, // 0-19
        3, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 20-39
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 1, // 40-59
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 60-79
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 80-99
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, // 100-119
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 1, 1, 1, 1, 1, 1, 1, // 120-139
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3, 3, 3, 3, 3, 3, 3, // 140-159
        3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 0, 0, 1, 1, 1, 1, 1, 1, 3, 3, // 160-179
        3, 3, 3, 3, 3, 5, 5, 3, 2, 3, 1, 1, 3, 3, 1, 1, 0, 4, 3, 3, // 180-199
        5, 5                                                        // 200-201
    };

    /**
     * Returns the index of the instruction that follows the one at <code>index</code>.
     */
    static int nextOpcode(byte[] code, int index) throws BadBytecode {
        int opcode;
        try {
            opcode = code[index] & 0xff;
        }
        catch (IndexOutOfBoundsException e) {
            throw new BadBytecode("index " + index + " lies outside the code");
        }

        if (opcode >= opcodeLength.length)
            throw new BadBytecode("no instruction has opcode " + opcode + " (at " + index + ")");

        int len = opcodeLength[opcode];
        // An entry of 0 sends the opcode to the variable-length cases below.
        if (len > 0)
            return index + len;
        else if (opcode == WIDE)
            return (code[index + 1] & 0xff) == IINC ? index + 6 : index + 4;
        else {
            // A switch opcode is followed by 0 to 3 padding bytes up to a multiple of 4 and a
            // 4-byte default offset; index2 is just past that default. Example: a lookupswitch at
            // 5 pads 6 and 7, holds its default at 8 to 11, and its pair count at 12.
            int index2 = (index & ~3) + 8;
            if (opcode == LOOKUPSWITCH) {
                int npairs = ByteArray.read32bit(code, index2);
                // 4 bytes for the pair count, then 8 bytes per match and offset pair.
                return index2 + npairs * 8 + 4;
            }
            else {
                int low = ByteArray.read32bit(code, index2);
                int high = ByteArray.read32bit(code, index2 + 4);
                // 8 bytes for low and high, then one 4-byte offset per value; low 0 and high 2
                // give index2 + 20.
                return index2 + (high - low + 1) * 4 + 8;
            }
        }
    }

    /* Is the opcode a branch with a 16-bit offset? */
    static boolean isShortBranch(int op) {
        // IFEQ to JSR is the run of conditional branches plus goto and jsr.
        return (IFEQ <= op && op <= JSR) || op == IFNULL || op == IFNONNULL;
    }

    /**
     * The new shape of the code after a gap is inserted: the new position of every instruction,
     * which 16-bit branches are widened, and where the gap ends up.
     */
    private static class Layout {
        final byte[] code;
        final int where, gapLength;
        final boolean exclusive;
        final int[] starts;          // old instruction positions, plus code.length at the end
        final int[] newStarts;       // new positions, same indexes
        final int[] oldToIndex;      // old position -> index into starts, or -1
        final boolean[] widened;
        int gapStart, newLength;

        Layout(byte[] code, int where, int gapLength, boolean exclusive) throws BadBytecode {
            this.code = code;
            this.where = where;
            this.gapLength = gapLength;
            this.exclusive = exclusive;
            int n = code.length;
            List<Integer> list = new ArrayList<Integer>();
            int i = 0;
            while (i < n) {
                list.add(i);
                i = nextOpcode(code, i);
            }

            list.add(n);
            int size = list.size();
            starts = new int[size];
            // One slot past the last byte, so that the code end, kept as the last entry of starts,
            // can be looked up too and a gap can go at the very end.
            oldToIndex = new int[n + 1];
            java.util.Arrays.fill(oldToIndex, -1);
            for (int k = 0; k < size; k++) {
                starts[k] = list.get(k);
                oldToIndex[starts[k]] = k;
            }

            if (where < 0 || where > n || oldToIndex[where] < 0)
                throw new BadBytecode("no instruction at " + where);

            newStarts = new int[size];
            widened = new boolean[size];
            boolean changed;
            // Widening one branch lengthens the code and can push another branch out of its 16-bit
            // range, so placement repeats until no new branch needs widening. A flag is never
            // cleared, so each pass that changes anything sets another one, and the loop ends.
            do {
                place();
                changed = false;
                for (int k = 0; k < size - 1; k++) {
                    int p = starts[k];
                    int op = code[p] & 0xff;
                    if (!widened[k] && isShortBranch(op)) {
                        int offset = mapTarget(p + ByteArray.readS16bit(code, p + 1)) - newStarts[k];
                        if (offset < Short.MIN_VALUE || Short.MAX_VALUE < offset) {
                            widened[k] = true;
                            changed = true;
                        }
                    }
                }
            } while (changed);
        }

        private void place() {
            int np = 0;
            for (int k = 0; k < starts.length; k++) {
                // The gap goes in front of the instruction at where, so that instruction starts
                // after it.
                if (starts[k] == where) {
                    gapStart = np;
                    np += gapLength;
                }

                newStarts[k] = np;
                if (k < starts.length - 1)
                    np += newSize(k, np);
            }

            newLength = np;
        }

        private int newSize(int k, int newPos) {
            int p = starts[k];
            int op = code[p] & 0xff;
            if (op == TABLESWITCH || op == LOOKUPSWITCH) {
                int oldSize = starts[k + 1] - p;
                // Padding depends on the position modulo 4. A switch at 5 has 2 pad bytes; moved
                // to 8 it needs 3, so it grows by one. It can also shrink by up to 3.
                int oldPad = 3 - (p & 3);
                int newPad = 3 - (newPos & 3);
                return oldSize - oldPad + newPad;
            }
            else if (widened[k])
                return (op == GOTO || op == JSR) ? 5 : 8;
            else
                return starts[k + 1] - p;
        }

        /* The new address of an old branch target. */
        int mapTarget(int target) throws BadBytecode {
            // A non-exclusive gap takes over the branches aimed at the instruction it was put
            // before.
            if (target == where && !exclusive)
                return gapStart;

            if (target < 0 || target >= oldToIndex.length || oldToIndex[target] < 0)
                throw new BadBytecode("a branch goes to " + target + ", inside an instruction");

            return newStarts[oldToIndex[target]];
        }

        /* The new position of an old instruction position (or of the code end). */
        int mapInstruction(int pos) {
            // Instruction starts, the code end included, map exactly. The instruction at where
            // maps past the gap, so the next instruction and the mark stay on the same
            // instruction.
            if (pos >= 0 && pos < oldToIndex.length && oldToIndex[pos] >= 0)
                return newStarts[oldToIndex[pos]];
            else if (pos >= where)
                return pos + newLength - code.length;
            else
                return pos;
        }

        /* The primitive gaps {where, length, exclusive} in ascending order. */
        List<int[]> shifts() {
            List<int[]> list = new ArrayList<int[]>();
            for (int k = 0; k < starts.length; k++) {
                if (starts[k] == where)
                    list.add(new int[] { where, gapLength, exclusive ? 1 : 0 });

                if (k < starts.length - 1) {
                    int oldSize = starts[k + 1] - starts[k];
                    int newSize = newStarts[k + 1] - newStarts[k]
                                  - (starts[k + 1] == where ? gapLength : 0);
                    if (newSize != oldSize)
                        list.add(new int[] { starts[k] + 1, newSize - oldSize, 0 });
                }
            }

            return list;
        }

        byte[] emit() throws BadBytecode {
            // Bytes not written below stay 0, the NOP opcode; this fills the gap and any new
            // switch padding.
            byte[] out = new byte[newLength];
            for (int k = 0; k < starts.length - 1; k++) {
                int p = starts[k];
                int np = newStarts[k];
                int op = code[p] & 0xff;
                if (isShortBranch(op)) {
                    int target = mapTarget(p + ByteArray.readS16bit(code, p + 1));
                    if (!widened[k]) {
                        out[np] = (byte)op;
                        ByteArray.write16bit(target - np, out, np + 1);
                    }
                    else if (op == GOTO || op == JSR) {
                        out[np] = (byte)(op == GOTO ? GOTO_W : JSR_W);
                        ByteArray.write32bit(target - np, out, np + 1);
                    }
                    else {
                        // if<cond> L  ==>  if<!cond> +8; goto_w L
                        int inverse;
                        if (op == IFNULL)
                            inverse = IFNONNULL;
                        else if (op == IFNONNULL)
                            inverse = IFNULL;
                        else
                            inverse = ((op - IFEQ) ^ 1) + IFEQ;

                        out[np] = (byte)inverse;
                        // 8 skips the 3-byte inverted branch and the 5-byte goto_w, so the false
                        // case falls through to the next instruction.
                        ByteArray.write16bit(8, out, np + 1);
                        out[np + 3] = (byte)GOTO_W;
                        // The goto_w offset is taken from its own position, np + 3.
                        ByteArray.write32bit(target - (np + 3), out, np + 4);
                    }
                }
                else if (op == GOTO_W || op == JSR_W) {
                    out[np] = (byte)op;
                    int target = mapTarget(p + ByteArray.read32bit(code, p + 1));
                    ByteArray.write32bit(target - np, out, np + 1);
                }
                else if (op == TABLESWITCH || op == LOOKUPSWITCH) {
                    out[np] = (byte)op;
                    // Where the default offset begins after padding, in the old and the new code.
                    // A switch moved from 5 to 8 reads its default at 8 and writes it at 12.
                    int src = (p & ~3) + 4;
                    int dest = (np & ~3) + 4;
                    // Switch offsets count from the switch opcode, so they are taken from p in the
                    // old code and from np in the new.
                    ByteArray.write32bit(mapTarget(p + ByteArray.read32bit(code, src)) - np, out, dest);
                    if (op == TABLESWITCH) {
                        int low = ByteArray.read32bit(code, src + 4);
                        int high = ByteArray.read32bit(code, src + 8);
                        ByteArray.write32bit(low, out, dest + 4);
                        ByteArray.write32bit(high, out, dest + 8);
                        int n = high - low + 1;
                        for (int j = 0; j < n; j++) {
                            int off = ByteArray.read32bit(code, src + 12 + j * 4);
                            ByteArray.write32bit(mapTarget(p + off) - np, out, dest + 12 + j * 4);
                        }
                    }
                    else {
                        int npairs = ByteArray.read32bit(code, src + 4);
                        ByteArray.write32bit(npairs, out, dest + 4);
                        for (int j = 0; j < npairs; j++) {
                            int s = src + 8 + j * 8;
                            int d = dest + 8 + j * 8;
                            ByteArray.write32bit(ByteArray.read32bit(code, s), out, d);
                            int off = ByteArray.read32bit(code, s + 4);
                            ByteArray.write32bit(mapTarget(p + off) - np, out, d + 4);
                        }
                    }
                }
                else
                    System.arraycopy(code, p, out, np, starts[k + 1] - p);
            }

            return out;
        }
    }
}
