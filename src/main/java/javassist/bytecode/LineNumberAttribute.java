package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * The <code>LineNumberTable</code> attribute: a list of code offsets, each with the source line it
 * begins.
 */
public class LineNumberAttribute extends AttributeInfo {
    /**
     * Attribute name under which this kind is stored.
     */
    public static final String tag = "LineNumberTable";

    LineNumberAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    private LineNumberAttribute(ConstPool cp, byte[] i) {
        super(cp, tag, i);
    }

    /**
     * Returns how many entries the table has.
     */
    public int tableLength() {
        // Layout: a u16 count, then 4-byte entries, each a start offset followed by a line number.
        return ByteArray.readU16bit(info, 0);
    }

    /**
     * Returns the code offset at which entry <code>nth</code> begins.
     *
     * @param nth  entry number, from 0.
     */
    public int startPc(int nth) {
        // Entry nth begins at byte 2 + 4 * nth. Example: nth 1 has its offset at 6 and its line at
        // 8.
        return ByteArray.readU16bit(info, nth * 4 + 2);
    }

    /**
     * Returns the source line of entry <code>nth</code>.
     *
     * @param nth  entry number, from 0.
     */
    public int lineNumber(int nth) {
        return ByteArray.readU16bit(info, nth * 4 + 4);
    }

    /**
     * Finds the source line for a code offset: the line of the entry that starts closest before or
     * at <code>pc</code>.
     *
     * @param pc  an offset into the bytecode.
     * @return the line, or -1 if every entry starts after <code>pc</code>.
     */
    public int toLineNumber(int pc) {
        int n = tableLength();
        int best = -1;
        int line = -1;
        for (int i = 0; i < n; i++) {
            int start = startPc(i);
            // Scans every entry, since no order is assumed. When starts are equal, the first one
            // wins because the test is strict. Example: (0,10), (5,12), (9,15) with pc 7 gives 12.
            if (start <= pc && start > best) {
                best = start;
                line = lineNumber(i);
            }
        }

        return line;
    }

    /**
     * Copies this table into <code>newCp</code>; it holds no class names, so the map is not used.
     *
     * @param newCp       the pool for the copy.
     * @param classnames  ignored.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        // Clones the bytes so the two attributes never share one array.
        return new LineNumberAttribute(newCp, info.clone());
    }

    /*
     * Shifts the start offsets after gapLength bytes were inserted at where: offsets past where
     * move, and so does one equal to where when exclusive is set.
     */
    void shiftPc(int where, int gapLength, boolean exclusive) {
        int n = tableLength();
        for (int i = 0; i < n; i++) {
            int pos = i * 4 + 2;
            int pc = ByteArray.readU16bit(info, pos);
            // Example with where 4 and gapLength 2: start 6 becomes 8. Start 4 becomes 6 only when
            // exclusive is set.
            if (pc > where || (exclusive && pc == where))
                ByteArray.write16bit(pc + gapLength, info, pos);
        }
    }
}
