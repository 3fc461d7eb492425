package javassist.bytecode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The exception handler table of a <code>Code</code> attribute.
 */
public class ExceptionTable implements Cloneable {
    /**
     * Mirrors one row of the class file's exception table: four unsigned 16-bit values. A
     * catchType of 0 catches every throwable.
     */
    private static class ExceptionTableEntry {
        int startPc;
        int endPc;
        int handlerPc;
        int catchType;

        ExceptionTableEntry(int start, int end, int handle, int type) {
            startPc = start;
            endPc = end;
            handlerPc = handle;
            catchType = type;
        }
    }

    private ConstPool constPool;
    private List<ExceptionTableEntry> entries;

    /**
     * Makes an empty table.
     *
     * @param cp  the pool that the catch types refer to.
     */
    public ExceptionTable(ConstPool cp) {
        constPool = cp;
        entries = new ArrayList<ExceptionTableEntry>();
    }

    /* Reads the entry count and then the entries. */
    ExceptionTable(ConstPool cp, DataInputStream in) throws IOException {
        constPool = cp;
        // The count is an unsigned 16-bit value, so a table holds at most 65535 entries.
        int length = in.readUnsignedShort();
        List<ExceptionTableEntry> list = new ArrayList<ExceptionTableEntry>(length);
        for (int i = 0; i < length; ++i) {
            int start = in.readUnsignedShort();
            int end = in.readUnsignedShort();
            int handle = in.readUnsignedShort();
            int type = in.readUnsignedShort();
            list.add(new ExceptionTableEntry(start, end, handle, type));
        }

        entries = list;
    }

    /**
     * Returns a copy whose entries are separate objects, so changing one table leaves the other
     * alone.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone shares constPool and the entries list. The list is replaced here so edits
        // through one table never reach the other.
        ExceptionTable r = (ExceptionTable)super.clone();
        r.entries = new ArrayList<ExceptionTableEntry>();
        for (ExceptionTableEntry e: entries)
            r.entries.add(new ExceptionTableEntry(e.startPc, e.endPc, e.handlerPc, e.catchType));

        return r;
    }

    /**
     * Returns how many entries the table has.
     */
    public int size() {
        return entries.size();
    }

    /**
     * Returns where the range covered by entry <code>nth</code> starts.
     *
     * @param nth  entry number, from 0.
     */
    public int startPc(int nth) {
        return entries.get(nth).startPc;
    }

    /**
     * Changes where the range covered by entry <code>nth</code> starts.
     *
     * @param nth    entry number, from 0.
     * @param value  the new offset.
     */
    public void setStartPc(int nth, int value) {
        entries.get(nth).startPc = value;
    }

    /**
     * Returns where the range covered by entry <code>nth</code> ends (exclusive).
     *
     * @param nth  entry number, from 0.
     */
    public int endPc(int nth) {
        return entries.get(nth).endPc;
    }

    /**
     * Changes where the range covered by entry <code>nth</code> ends.
     *
     * @param nth    entry number, from 0.
     * @param value  the new offset.
     */
    public void setEndPc(int nth, int value) {
        entries.get(nth).endPc = value;
    }

    /**
     * Returns the offset of the handler code of entry <code>nth</code>.
     *
     * @param nth  entry number, from 0.
     */
    public int handlerPc(int nth) {
        return entries.get(nth).handlerPc;
    }

    /**
     * Changes the offset of the handler code of entry <code>nth</code>.
     *
     * @param nth    entry number, from 0.
     * @param value  the new offset.
     */
    public void setHandlerPc(int nth, int value) {
        entries.get(nth).handlerPc = value;
    }

    /**
     * Returns the caught class of entry <code>nth</code>.
     *
     * @param nth  entry number, from 0.
     * @return the pool index of the class, or 0 when the handler catches everything.
     */
    public int catchType(int nth) {
        return entries.get(nth).catchType;
    }

    /**
     * Inserts the entries of <code>table</code> at position <code>index</code>, moving their code
     * offsets by <code>offset</code>.
     *
     * @param index   where the entries go (from 0).
     * @param offset  amount added to every code offset copied.
     */
    public void add(int index, ExceptionTable table, int offset) {
        int len = table.size();
        // Walks the source from the last entry back, inserting each one at the same index. The
        // copied entries therefore keep their order. Example: source A, B inserted at 2 puts B at
        // 2, then A at 2, giving A, B.
        while (--len >= 0) {
            ExceptionTableEntry e = table.entries.get(len);
            // Goes through the checked add, so an entry whose range is empty is skipped rather
            // than copied.
            add(index, e.startPc + offset, e.endPc + offset, e.handlerPc + offset, e.catchType);
        }
    }

    /**
     * Inserts an entry at position <code>index</code>. An empty range (start not before end) is
     * ignored.
     *
     * @param index    where the entry goes (from 0).
     * @param start    start of the covered range
     * @param end      end of the covered range (exclusive)
     * @param handler  offset of the handler
     * @param type     pool index of the caught class, or 0
     */
    public void add(int index, int start, int end, int handler, int type) {
        // An entry with start >= end is dropped silently, with no exception. The entry count can
        // then stay the same after a call.
        if (start < end)
            entries.add(index, new ExceptionTableEntry(start, end, handler, type));
    }

    /**
     * Adds an entry after the last one. An empty range (start not before end) is ignored.
     *
     * @param start    start of the covered range
     * @param end      end of the covered range (exclusive)
     * @param handler  offset of the handler
     * @param type     pool index of the caught class, or 0
     */
    public void add(int start, int end, int handler, int type) {
        // Same rule as the indexed add: an empty range is skipped silently.
        if (start < end)
            entries.add(new ExceptionTableEntry(start, end, handler, type));
    }

    /**
     * Deletes entry <code>index</code>.
     *
     * @param index  entry number, from 0.
     */
    public void remove(int index) {
        entries.remove(index);
    }

    /**
     * Returns a copy whose catch types are copied into <code>newCp</code>, renaming classes through
     * the map.
     *
     * @param newCp       the pool for the copy.
     * @param classnames  old to new class names (slash form), or null.
     */
    public ExceptionTable copy(ConstPool newCp, Map<String,String> classnames) {
        ExceptionTable et = new ExceptionTable(newCp);
        ConstPool srcCp = constPool;
        for (ExceptionTableEntry e: entries) {
            // The catch class is added to newCp, so its index can differ from the old one. Code
            // offsets are copied unchanged.
            int type = srcCp.copy(e.catchType, newCp, classnames);
            et.add(e.startPc, e.endPc, e.handlerPc, type);
        }

        return et;
    }

    /*
     * Shifts code offsets after gapLength bytes were inserted at where: offsets past where move,
     * and so does one equal to where when exclusive is set.
     */
    void shiftPc(int where, int gapLength, boolean exclusive) {
        // The handler offset moves too, so it still points at the same instruction after the
        // insertion.
        for (ExceptionTableEntry e: entries) {
            e.startPc = shiftPc(e.startPc, where, gapLength, exclusive);
            e.endPc = shiftPc(e.endPc, where, gapLength, exclusive);
            e.handlerPc = shiftPc(e.handlerPc, where, gapLength, exclusive);
        }
    }

    private static int shiftPc(int pc, int where, int gapLength, boolean exclusive) {
        // Example with where 10 and gapLength 3: pc 11 becomes 14. Pc 10 becomes 13 only when
        // exclusive is set. Pc 9 stays.
        if (pc > where || (exclusive && pc == where))
            pc += gapLength;

        return pc;
    }

    void write(DataOutputStream out) throws IOException {
        // writeShort keeps only the low 16 bits, so every value must stay within 0..65535 to be
        // written faithfully.
        out.writeShort(size());
        for (ExceptionTableEntry e: entries) {
            out.writeShort(e.startPc);
            out.writeShort(e.endPc);
            out.writeShort(e.handlerPc);
            out.writeShort(e.catchType);
        }
    }
}
