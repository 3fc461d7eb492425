package javassist.bytecode;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Map;

/**
 * <code>LineNumberTable_attribute</code>: pairs of a code position and a source line number.
 */
public class LineNumberAttribute extends AttributeInfo {
    /**
     * The name of this attribute <code>"LineNumberTable"</code>.
     */
    public static final String tag = "LineNumberTable";

    LineNumberAttribute(ConstPool cp, int n, DataInputStream in) throws IOException {
        super(cp, n, in);
    }

    private LineNumberAttribute(ConstPool cp, byte[] i) {
        super(cp, tag, i);
    }

    /**
     * Returns <code>line_number_table_length</code>. This represents the number of entries in
     * the <code>line_number_table[]</code> array.
     */
    public int tableLength() {
        return ByteArray.readU16bit(info, 0);
    }

    /**
     * Returns <code>line_number_table[nth].start_pc</code>. This represents the index into the
     * code array at which the code for a new line in the original source file begins.
     *
     * @param nth               the n-th entry.
     */
    public int startPc(int nth) {
        return ByteArray.readU16bit(info, nth * 4 + 2);
    }

    /**
     * Returns <code>line_number_table[nth].line_number</code>. This represents the
     * corresponding line number in the original source file.
     *
     * @param nth               the n-th entry.
     */
    public int lineNumber(int nth) {
        return ByteArray.readU16bit(info, nth * 4 + 4);
    }

    /**
     * Returns the line number corresponding to the specified bytecode: the line of the entry
     * with the greatest <code>start_pc</code> not after <code>pc</code>.
     *
     * @param pc        the index into the code array.
     * @return -1 if no entry starts at or before <code>pc</code>.
     */
    public int toLineNumber(int pc) {
        int n = tableLength();
        int best = -1;
        int line = -1;
        for (int i = 0; i < n; i++) {
            int start = startPc(i);
            if (start <= pc && start > best) {
                best = start;
                line = lineNumber(i);
            }
        }

        return line;
    }

    /**
     * Makes a copy.
     *
     * @param newCp     the constant pool table used by the new copy.
     * @param classnames        should be null.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        return new LineNumberAttribute(newCp, info.clone());
    }

    /*
     * Moves the start_pc values after a gap of gapLength bytes was opened at where. A position
     * p moves if p > where, or if p == where and exclusive is true.
     */
    void shiftPc(int where, int gapLength, boolean exclusive) {
        int n = tableLength();
        for (int i = 0; i < n; i++) {
            int pos = i * 4 + 2;
            int pc = ByteArray.readU16bit(info, pos);
            if (pc > where || (exclusive && pc == where))
                ByteArray.write16bit(pc + gapLength, info, pos);
        }
    }
}
