package javassist.bytecode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;

import javassist.CannotCompileException;

/**
 * The <code>StackMap</code> attribute of a <code>Code</code> attribute, the form that J2ME CLDC
 * preverifiers write: for each listed bytecode offset, all local variable types and all operand
 * stack types. The verification type tags are those of {@link StackMapTable}.
 */
public class StackMap extends AttributeInfo {
    /**
     * The name of this attribute, <code>"StackMap"</code>.
     */
    public static final String tag = "StackMap";

    /** The tag of <code>Top_variable_info</code>. */
    public static final int TOP = StackMapTable.TOP;
    /** The tag of <code>Integer_variable_info</code>. */
    public static final int INTEGER = StackMapTable.INTEGER;
    /** The tag of <code>Float_variable_info</code>. */
    public static final int FLOAT = StackMapTable.FLOAT;
    /** The tag of <code>Double_variable_info</code>. */
    public static final int DOUBLE = StackMapTable.DOUBLE;
    /** The tag of <code>Long_variable_info</code>. */
    public static final int LONG = StackMapTable.LONG;
    /** The tag of <code>Null_variable_info</code>. */
    public static final int NULL = StackMapTable.NULL;
    /** The tag of <code>UninitializedThis_variable_info</code>. */
    public static final int THIS = StackMapTable.THIS;
    /** The tag of <code>Object_variable_info</code>. */
    public static final int OBJECT = StackMapTable.OBJECT;
    /** The tag of <code>Uninitialized_variable_info</code>. */
    public static final int UNINIT = StackMapTable.UNINIT;

    StackMap(ConstPool cp, byte[] newInfo) {
        super(cp, tag, newInfo);
    }

    StackMap(ConstPool cp, int name_id, DataInputStream in) throws IOException {
        super(cp, name_id, in);
    }

    /**
     * Returns the number of entries.
     */
    public int numOfEntries() {
        // The contents begin with the u2 entry count; an attribute with no entries is just these
        // two bytes.
        return ByteArray.readU16bit(info, 0);
    }

    /**
     * Makes a copy whose class entries are copied into the given constant pool.
     */
    @Override
    public AttributeInfo copy(ConstPool newCp, Map<String,String> classnames) {
        final ConstPool src = constPool;
        Writer w = new Writer();
        new Rewriter(info) {
            @Override
            int typeData(int tag, int data) {
                // Only OBJECT data is a constant pool index; UNINIT data is a code offset and is
                // kept as it is.
                return tag == OBJECT ? src.copy(data, newCp, classnames) : data;
            }
        }.doit(w);
        return w.toStackMap(newCp);
    }

    /* Reads the entries and writes each one again through hooks that may change it. */
    static class Rewriter {
        final byte[] info;

        Rewriter(byte[] data) {
            info = data;
        }

        /**
         * Each entry holds an absolute offset, then its locals, then its stack, and the output
         * keeps this order.
         */
        void doit(Writer w) {
            int n = ByteArray.readU16bit(info, 0);
            w.write16bit(n);
            int pos = 2;
            for (int i = 0; i < n; i++) {
                w.write16bit(offset(ByteArray.readU16bit(info, pos)));
                pos = types(w, pos + 2, false);
                pos = types(w, pos, true);
            }
        }

        /**
         * Reads the whole list first because the count of kept items must be written before the
         * items. Returns the position just past the list in the input, which differs from the
         * output length when items are dropped.
         */
        private int types(Writer w, int pos, boolean isStack) {
            int num = ByteArray.readU16bit(info, pos);
            pos += 2;
            int[] tags = new int[num];
            int[] data = new int[num];
            for (int k = 0; k < num; k++) {
                tags[k] = info[pos] & 0xff;
                // OBJECT and UNINIT items take three bytes (the tag and a u2), every other tag
                // takes one byte, and data stays 0 for the rest.
                if (tags[k] == OBJECT || tags[k] == UNINIT) {
                    data[k] = ByteArray.readU16bit(info, pos + 1);
                    pos += 3;
                }
                else
                    pos++;
            }

            int kept = 0;
            for (int k = 0; k < num; k++)
                if (keep(tags[k], data[k], isStack))
                    kept++;

            w.write16bit(kept);
            for (int k = 0; k < num; k++)
                if (keep(tags[k], data[k], isStack))
                    w.writeVerifyTypeInfo(tags[k], typeData(tags[k], data[k]));

            return pos;
        }

        int offset(int pos) {
            return pos;
        }

        int typeData(int tag, int data) {
            return data;
        }

        boolean keep(int tag, int data, boolean isStack) {
            return true;
        }
    }

    /**
     * Moves the offsets after a gap of <code>gapLength</code> bytes was opened in the code at
     * <code>where</code>. An entry at <code>where</code> moves only when <code>exclusive</code>
     * is true; the offset of a <code>new</code> at or after <code>where</code> always moves.
     */
    void shiftPc(int where, int gapLength, boolean exclusive) {
        Writer w = new Writer();
        new Rewriter(info) {
            @Override
            int offset(int pos) {
                // Offsets in this attribute are absolute, so each one moves alone. With where 10
                // and gapLength 3, an entry at 12 becomes 15, and an entry at 10 becomes 13 only
                // when exclusive is true.
                return (pos > where || (exclusive && pos == where)) ? pos + gapLength : pos;
            }

            @Override
            int typeData(int tag, int data) {
                // Unlike entry offsets, a new exactly at where moves even when exclusive is false.
                return (tag == UNINIT && data >= where) ? data + gapLength : data;
            }
        }.doit(w);
        set(w.toByteArray());
    }

    /**
     * Updates the entries after the <code>new</code> instruction at <code>where</code> (and the
     * <code>dup</code> after it) was removed from the code: the operand stacks lose the items that
     * the removed instruction made.
     */
    public void removeNew(int where) throws CannotCompileException {
        Writer w = new Writer();
        new Rewriter(info) {
            @Override
            boolean keep(int tag, int data, boolean isStack) {
                // Only stack items naming the new at where are dropped. Locals with that type and
                // all offsets stay, and types writes the smaller count.
                return !(isStack && tag == UNINIT && data == where);
            }
        }.doit(w);
        set(w.toByteArray());
    }

    /**
     * Prints the entries, one offset with its locals and stack items each.
     */
    public void print(PrintWriter out) {
        int n = ByteArray.readU16bit(info, 0);
        out.println("stack map, " + n + " offsets");
        int pos = 2;
        for (int i = 0; i < n; i++) {
            out.println("  @" + ByteArray.readU16bit(info, pos));
            pos = printTypes(out, pos + 2, "locals");
            pos = printTypes(out, pos, "stack items");
        }
    }

    private int printTypes(PrintWriter out, int pos, String kind) {
        int num = ByteArray.readU16bit(info, pos);
        pos += 2;
        out.println("    " + num + " " + kind + ":");
        for (int k = 0; k < num; k++) {
            int tag = info[pos] & 0xff;
            int data = 0;
            if (tag == OBJECT || tag == UNINIT) {
                data = ByteArray.readU16bit(info, pos + 1);
                pos += 3;
            }
            else
                pos++;

            out.println("      " + StackMapTable.typeString(constPool, tag, data));
        }

        return pos;
    }

    /**
     * Builds the contents of a <code>StackMap</code> attribute: the number of entries, then for
     * each entry its offset, the count and types of the locals, and the count and types of the
     * stack items.
     */
    public static class Writer {
        private ByteArrayOutputStream output;

        /**
         * Makes an empty writer.
         */
        public Writer() {
            output = new ByteArrayOutputStream();
        }

        /**
         * Returns the contents written so far.
         */
        public byte[] toByteArray() {
            return output.toByteArray();
        }

        /**
         * Returns a <code>StackMap</code> holding the contents written so far.
         */
        public StackMap toStackMap(ConstPool cp) {
            // This writer has no count header of its own, so the contents must begin with the u2
            // entry count, as Rewriter.doit writes it.
            return new StackMap(cp, output.toByteArray());
        }

        /**
         * Writes one verification type.
         *
         * @param data      a constant pool index for <code>OBJECT</code>, an offset for
         *                  <code>UNINIT</code>; not written for other tags.
         */
        public void writeVerifyTypeInfo(int tag, int data) {
            // ByteArrayOutputStream.write keeps only the low eight bits, so the tag must be below
            // 256.
            output.write(tag);
            if (tag == OBJECT || tag == UNINIT)
                write16bit(data);
        }

        /**
         * Writes an unsigned 16-bit value.
         */
        public void write16bit(int value) {
            // Big-endian; bits above the low 16 are dropped, so values must lie in 0 to 65535.
            output.write((value >>> 8) & 0xff);
            output.write(value & 0xff);
        }
    }
}
